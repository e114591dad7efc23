/*
 * Tests the one-slot store for an opened notification in the application's shared preferences,
 * without starting the app.
 */
package com.bridatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingNotificationStoreTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void theLastSavedNotificationIsReturnedOnce() {
    // The second save replaces the first, so consume returns e2 once and then null.
    PendingNotificationStore.save(context, payload("m1", "e1"));
    PendingNotificationStore.save(context, payload("m1", "e2"));
    assertEquals("e2", PendingNotificationStore.consume(context).getEventId());
    assertNull(PendingNotificationStore.consume(context));
  }

  @Test
  public void aStoredValueThatFailsTheChecksIsDropped() {
    // Writes the stored keys directly, so a value with a space in member_id reaches consume
    // without passing through save.
    context.getSharedPreferences("yishan_jpush_notifications", Context.MODE_PRIVATE).edit()
        .putString("member_id", "m 1").putString("event_id", "e1").commit();
    // Both reads return null for the invalid value.
    assertNull(PendingNotificationStore.consume(context));
    assertNull(PendingNotificationStore.consume(context));
  }

  /**
   * Builds the payload through the mapper, so only values it accepts can be saved.
   */
  private static NotificationRouteMapper.NotificationOpenedPayload payload(String memberId, String eventId) {
    return NotificationRouteMapper.mapNotificationExtras("{\"type\":\"watch_health_alert\",\"memberId\":\""
        + memberId + "\",\"eventId\":\"" + eventId + "\",\"route\":\"" + NotificationRouteMapper.HEALTH_ALERT_ROUTE
        + "\"}").getPayload();
  }
}
