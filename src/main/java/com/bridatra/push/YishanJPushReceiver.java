/*
 * Receives JPush callbacks and forwards registration ID changes and notification arrivals or opens
 * to the plugin's static entry points. Extras that fail route mapping are ignored. An opened
 * notification that no loaded plugin accepted is saved to PendingNotificationStore, to be emitted
 * later. Arrived notifications in that case are dropped.
 */
package com.bridatra.push;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public final class YishanJPushReceiver extends JPushMessageReceiver {
    @Override
    public void onRegister(Context context, String registrationId) {
        YishanJPushPlugin.onRegistrationIdChanged(registrationId);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        dispatchNotification(context, notificationMessage, false);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        dispatchNotification(context, notificationMessage, true);
    }

    private void dispatchNotification(
        Context context, NotificationMessage notificationMessage, boolean opened) {
        if (notificationMessage == null) {
            return;
        }
        NotificationRouteMapper.RouteMappingResult result =
            NotificationRouteMapper.mapNotificationExtras(notificationMessage.notificationExtras);
        if (!result.isValid()) {
            return;
        }
        boolean delivered = YishanJPushPlugin.dispatchNotification(result.getPayload(), opened);
        // Only taps are persisted. A notification that merely arrived while no plugin was loaded
        // is not kept.
        if (opened && !delivered) {
            PendingNotificationStore.save(context, result.getPayload());
        }
    }
}
