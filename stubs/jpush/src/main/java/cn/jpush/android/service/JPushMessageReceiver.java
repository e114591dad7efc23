// Stand-in for JPush's Android SDK, written from the app's callers. The push service reaches the
// app through this receiver, declared in the app's manifest for the action below; onReceive turns
// each broadcast into the callback the app overrides.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

/**
 * Dispatches only registration, arrival and opening, read from a string kind extra; a broadcast of
 * any other kind is ignored here, and JPush's receiver has many more callbacks.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.SERVICE_MESSAGE";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_REGISTRATION_ID = "registrationId";
    public static final String EXTRA_MESSAGE = "message";
    public static final String KIND_REGISTER = "register";
    public static final String KIND_ARRIVED = "arrived";
    public static final String KIND_OPENED = "opened";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_REGISTER.equals(kind)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (KIND_ARRIVED.equals(kind)) {
            onNotifyMessageArrived(context, (NotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        } else if (KIND_OPENED.equals(kind)) {
            onNotifyMessageOpened(context, (NotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }
}
