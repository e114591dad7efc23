/*
 * Keeps the IDs of one opened health-alert notification in private shared preferences so they can
 * be read once later. save overwrites any earlier pair. consume reads the pair, wipes the store
 * and rechecks the pair through NotificationRouteMapper before returning it.
 */
package com.bridatra.push;

import android.content.Context;
import android.content.SharedPreferences;

final class PendingNotificationStore {

    private static final String PREFERENCES_NAME = "yishan_jpush_notifications";
    private static final String MEMBER_ID_KEY = "member_id";
    private static final String EVENT_ID_KEY = "event_id";

    private PendingNotificationStore() {
    }

    static void save(
        Context context,
        NotificationRouteMapper.NotificationOpenedPayload payload
    ) {
        getPreferences(context)
            .edit()
            .putString(MEMBER_ID_KEY, payload.getMemberId())
            .putString(EVENT_ID_KEY, payload.getEventId())
            .apply();
    }

    static NotificationRouteMapper.NotificationOpenedPayload consume(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String memberId = preferences.getString(MEMBER_ID_KEY, null);
        String eventId = preferences.getString(EVENT_ID_KEY, null);
        // The store is cleared before the pair is checked, so each saved pair is handed out at
        // most once and even an invalid pair is discarded.
        preferences.edit().clear().apply();
        if (isBlank(memberId) || isBlank(eventId)) {
            return null;
        }
        // 这里复用 Mapper 作为持久载荷的统一校验边界。
        String rawExtras = "{\"type\":\""
            + NotificationRouteMapper.WATCH_HEALTH_ALERT_TYPE
            + "\",\"memberId\":\""
            + escapeJson(memberId)
            + "\",\"eventId\":\""
            + escapeJson(eventId)
            + "\",\"route\":\""
            + NotificationRouteMapper.HEALTH_ALERT_ROUTE
            + "\"}";
        // A pair that fails the mapper's checks, such as an ID containing a space, gives an
        // invalid result whose payload is null.
        return NotificationRouteMapper.mapNotificationExtras(rawExtras).getPayload();
    }

    static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String escapeJson(String value) {
        // Backslashes are escaped before quotes so that the backslashes added in front of quotes
        // are not doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
