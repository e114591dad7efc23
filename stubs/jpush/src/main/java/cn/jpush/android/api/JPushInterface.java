// Stand-in for JPush's Android SDK, written from the app's callers, as a plain push service on the
// phone: init registers the device once (a random registration id, kept in the app's private
// preferences so later calls return it) and tells the app's receiver through onRegister, a moment
// later, as the service does. deliverNotification is the service side: a notification arriving
// from the push server is shown and reaches the app's receiver with its extras, and so does one
// the user opens.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.service.JPushMessageReceiver;

import java.security.SecureRandom;

/**
 * Registers the device once, after a short delay on the main looper, with a random 19-hex-digit id
 * kept in private preferences, whereas JPush gets the id from its server; deliverNotification
 * plays the server's part.
 */
public final class JPushInterface {
    private static final String PREFERENCES_NAME = "jpush_service";
    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final long REGISTRATION_DELAY_MILLIS = 300;
    private static final String CHANNEL_ID = "jpush";
    private static int nextNotificationId = 1;

    private JPushInterface() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (!getRegistrationID(app).isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!getRegistrationID(app).isEmpty()) {
                return;
            }
            String registrationId = newRegistrationId();
            preferences(app).edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
            send(app, new Intent().putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_REGISTER)
                    .putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, registrationId));
        }, REGISTRATION_DELAY_MILLIS);
    }

    /** The id given by init, or "" before the service has registered the device. */
    public static String getRegistrationID(Context context) {
        return preferences(context).getString(REGISTRATION_ID_KEY, "");
    }

    /** Removes every notification the service has shown for this app. */
    public static void clearAllNotifications(Context context) {
        // Cancels every notification the app has shown, whereas JPush clears only the ones its SDK
        // showed.
        notificationManager(context).cancelAll();
    }

    /**
     * The push service's side: a notification that arrived is shown in the status bar and handed
     * to the app; one the user opened is handed to the app.
     */
    public static void deliverNotification(Context context, String extras, boolean opened) {
        if (!opened) {
            NotificationManager manager = notificationManager(context);
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(nextNotificationId++, new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentText(extras)
                    .build());
        }
        send(context.getApplicationContext(), new Intent()
                .putExtra(JPushMessageReceiver.EXTRA_KIND,
                        opened ? JPushMessageReceiver.KIND_OPENED : JPushMessageReceiver.KIND_ARRIVED)
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, new NotificationMessage(extras)));
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void send(Context app, Intent intent) {
        app.sendBroadcast(intent.setAction(JPushMessageReceiver.ACTION).setPackage(app.getPackageName()));
    }

    private static String newRegistrationId() {
        byte[] bytes = new byte[10];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.substring(0, 19);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
