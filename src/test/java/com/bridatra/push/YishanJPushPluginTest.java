/*
 * Exercises the YishanJPush plugin end to end through a fresh PhoneHost per test. The tests cover
 * registration with BackendServer, argument and state checks, and answers to the notification
 * permission request. They also cover notification events reaching the web layer and clearing
 * shown notifications. errorCode asserts failure and returns error.code.
 */
package com.bridatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.bridatra.client.daxing.console.PhoneHost;
import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class YishanJPushPluginTest {

  /**
   * A valid health alert for member m1; %s is filled with the event id so each test can tell its
   * notifications apart.
   */
  private static final String ALERT = "{\"type\":\"watch_health_alert\",\"memberId\":\"m1\",\"eventId\":\"%s\","
      + "\"route\":\"smart-exam/health-monitoring/alerts\"}";

  private PhoneHost phone;

  @Before
  public void start() {
    phone = PhoneHost.start(line -> { });
  }

  @Test
  public void initializeRegistersTheServiceIdWithTheBackendAndClearRemovesIt() throws Exception {
    // The returned registrationId must be what BackendServer recorded for m1 and what
    // getRegistrationId later reports.
    JSONObject initialized = call("initialize", "{\"memberId\":\"m1\",\"userAccessToken\":\"t1\"}");
    String registrationId = initialized.getJSONObject("data").getString("registrationId");
    assertEquals(registrationId, BackendServer.pushRegistration("m1"));
    assertEquals(registrationId,
        call("getRegistrationId", "{}").getJSONObject("data").getString("registrationId"));

    // Clearing with the same member and token removes BackendServer's record for m1.
    assertTrue(call("clearAccountBinding", "{\"memberId\":\"m1\",\"userAccessToken\":\"t1\"}")
        .optBoolean("success"));
    assertNull(BackendServer.pushRegistration("m1"));
  }

  @Test
  public void callsWithoutTheirArgumentsOrBeforeRegistrationReject() throws Exception {
    // A missing memberId gives INVALID_ARGUMENT. Without a prior initialize, getRegistrationId is
    // unavailable and clearAccountBinding rejects even with both arguments.
    assertEquals("INVALID_ARGUMENT", errorCode(call("initialize", "{\"userAccessToken\":\"t1\"}")));
    assertEquals("PUSH_REGISTRATION_UNAVAILABLE", errorCode(call("getRegistrationId", "{}")));
    assertEquals("INVALID_ARGUMENT",
        errorCode(call("clearAccountBinding", "{\"memberId\":\"m1\",\"userAccessToken\":\"t1\"}")));
  }

  @Test
  public void notificationPermissionGrantedByTheUserResolvesGranted() throws Exception {
    // Granting is PhoneHost's default, so the dialog the plugin opens is answered granted during
    // the call's ticks.
    assertTrue(call("requestNotificationPermission", "{}").getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void notificationPermissionDeniedByTheUserRejects() throws Exception {
    // Set before the call so that the dialog the request opens is denied.
    phone.setUserGrantsPermissions(false);
    assertEquals("NOTIFICATION_PERMISSION_DENIED", errorCode(call("requestNotificationPermission", "{}")));
  }

  @Test
  public void notificationsReachTheWebLayerAndInvalidExtrasAreDropped() {
    // Listeners are registered first because PhoneHost records a reply as an event only when its
    // callback id belongs to a known listener.
    phone.listen("YishanJPush", "notificationOpened");
    phone.listen("YishanJPush", "notificationReceived");
    phone.pushNotification(String.format(ALERT, "e1"), true);
    phone.pushNotification(String.format(ALERT, "e2"), false);
    // Invalid extras, with a space in memberId, produce no event, so exactly one opened event
    // remains.
    phone.pushNotification("{\"type\":\"watch_health_alert\",\"memberId\":\"m 1\"}", true);

    List<JSONObject> opened = phone.events("YishanJPush.notificationOpened");
    assertEquals(1, opened.size());
    assertEquals("m1", opened.get(0).optString("memberId"));
    assertEquals("e1", opened.get(0).optString("eventId"));
    assertEquals("smart-exam/health-monitoring/alerts", opened.get(0).optString("route"));
    assertEquals("e2", phone.events("YishanJPush.notificationReceived").get(0).optString("eventId"));
  }

  @Test
  public void aNotificationOpenedWhileThePluginIsNotLoadedIsDeliveredOnLoad() {
    // The notification is opened while no screen exists. The listener is added after openApp,
    // since openApp forgets earlier listeners, and the pump lets the plugin deliver the
    // notification.
    phone.closeApp();
    phone.pushNotification(String.format(ALERT, "e3"), true);
    phone.openApp();
    phone.listen("YishanJPush", "notificationOpened");
    phone.pump(java.time.Duration.ofMillis(200));
    assertEquals("e3", phone.events("YishanJPush.notificationOpened").get(0).optString("eventId"));
  }

  @Test
  public void clearLocalNotificationsRemovesTheShownNotifications() throws Exception {
    // An arrived notification is shown: the NotificationManager shadow holds one until
    // clearLocalNotifications empties it.
    phone.pushNotification(String.format(ALERT, "e4"), false);
    Context context = phone.activity().getApplicationContext();
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(manager).getAllNotifications().size());

    assertTrue(call("clearLocalNotifications", "{}").optBoolean("success"));
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
  }

  private JSONObject call(String method, String options) throws Exception {
    return phone.call("YishanJPush", method, new JSONObject(options));
  }

  private static String errorCode(JSONObject answer) {
    assertFalse(answer.optBoolean("success"));
    return answer.optJSONObject("error").optString("code");
  }
}
