/*
 * Plain JUnit checks of NotificationRouteMapper.mapNotificationExtras: one well-formed health
 * alert maps to its payload, and each way of breaking it yields ERROR_PUSH_PAYLOAD_INVALID.
 */
package com.bridatra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotificationRouteMapperTest {

  private static final String ROUTE = "\"route\":\"smart-exam/health-monitoring/alerts\"";

  @Test
  public void aHealthAlertWithSafeIdsMapsToItsPayload() {
    NotificationRouteMapper.RouteMappingResult result = NotificationRouteMapper.mapNotificationExtras(
        "{\"type\":\"watch_health_alert\",\"memberId\":\" m_42:x \",\"eventId\":\"ev-1.2\"," + ROUTE + "}");
    assertTrue(result.isValid());
    assertEquals("m_42:x", result.getPayload().getMemberId());
    assertEquals("ev-1.2", result.getPayload().getEventId());
    assertEquals(NotificationRouteMapper.HEALTH_ALERT_ROUTE, result.getPayload().getRoute());
  }

  @Test
  public void anyDeviationIsInvalid() {
    // Each entry changes one thing: null, non-JSON, an array, another type, a space inside
    // memberId, a numeric eventId, another route, and an extra key.
    String[] extras = {
        null,
        "not json",
        "[]",
        "{\"type\":\"other\",\"memberId\":\"m1\",\"eventId\":\"e1\"," + ROUTE + "}",
        "{\"type\":\"watch_health_alert\",\"memberId\":\"m 1\",\"eventId\":\"e1\"," + ROUTE + "}",
        "{\"type\":\"watch_health_alert\",\"memberId\":\"m1\",\"eventId\":1," + ROUTE + "}",
        "{\"type\":\"watch_health_alert\",\"memberId\":\"m1\",\"eventId\":\"e1\",\"route\":\"elsewhere\"}",
        "{\"type\":\"watch_health_alert\",\"memberId\":\"m1\",\"eventId\":\"e1\"," + ROUTE + ",\"extra\":\"x\"}",
    };
    for (String extra : extras) {
      NotificationRouteMapper.RouteMappingResult result = NotificationRouteMapper.mapNotificationExtras(extra);
      assertFalse(extra, result.isValid());
      // All these failures share one error code, so callers cannot tell the cases apart.
      assertEquals(NotificationRouteMapper.ERROR_PUSH_PAYLOAD_INVALID, result.getErrorCode());
    }
  }
}
