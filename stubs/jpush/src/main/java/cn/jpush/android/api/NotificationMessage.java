// Stand-in for JPush's Android SDK, written from the app's callers: a notification as the push
// service hands it to the app's receiver.
package cn.jpush.android.api;

import java.io.Serializable;

/**
 * Only extras here; JPush's message carries many more fields.
 */
public class NotificationMessage implements Serializable {
    /** The sender's custom fields, as a JSON object in text. */
    public String notificationExtras;

    public NotificationMessage(String notificationExtras) {
        this.notificationExtras = notificationExtras;
    }
}
