/*
 * Checks the raw JSON extras of an opened push notification and turns them into a route for the
 * health-alert screen. mapNotificationExtras accepts only an object with exactly four string
 * fields: type, memberId, eventId and route. type and route must equal fixed constants, and both
 * IDs must match a restricted pattern. Any other input, including malformed JSON, yields an
 * invalid result carrying ERROR_PUSH_PAYLOAD_INVALID instead of an exception.
 */
package com.bridatra.push;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class NotificationRouteMapper {

    public static final String WATCH_HEALTH_ALERT_TYPE = "watch_health_alert";
    public static final String HEALTH_ALERT_ROUTE = "smart-exam/health-monitoring/alerts";
    public static final String ERROR_PUSH_PAYLOAD_INVALID = "PUSH_PAYLOAD_INVALID";
    /**
     * Allows one to 128 characters, each a letter, digit, dot, underscore, colon or hyphen;
     * "m-01:a" matches, but "m 01" does not.
     */
    private static final String ID_PATTERN = "[A-Za-z0-9._:-]{1,128}";

    private NotificationRouteMapper() {
    }

    public static RouteMappingResult mapNotificationExtras(String rawExtras) {
        if (isBlank(rawExtras)) {
            return RouteMappingResult.invalid();
        }
        try {
            JsonElement parsed = JsonParser.parseString(rawExtras);
            if (!parsed.isJsonObject()) {
                return RouteMappingResult.invalid();
            }
            JsonObject object = parsed.getAsJsonObject();
            // Missing, non-string or blank fields come back as null and fail the checks below,
            // because equals and isSafeIdentifier both reject null.
            String type = getRequiredString(object, "type");
            String memberId = getRequiredString(object, "memberId");
            String eventId = getRequiredString(object, "eventId");
            String route = getRequiredString(object, "route");
            // The size check rejects any extra key, so an otherwise valid object with a fifth
            // field is refused.
            if (object.size() != 4 || !WATCH_HEALTH_ALERT_TYPE.equals(type)) {
                return RouteMappingResult.invalid();
            }
            if (!isSafeIdentifier(memberId) || !isSafeIdentifier(eventId) || !HEALTH_ALERT_ROUTE.equals(route)) {
                return RouteMappingResult.invalid();
            }
            // The payload always carries the constant route rather than the string from the input,
            // although the two are equal at this point.
            return RouteMappingResult.valid(new NotificationOpenedPayload(memberId, eventId, HEALTH_ALERT_ROUTE));
        } catch (RuntimeException ignored) {
            return RouteMappingResult.invalid();
        }
    }

    private static String getRequiredString(JsonObject object, String fieldName) {
        JsonElement element = object.get(fieldName);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        // Values are trimmed, so " m1 " is checked and stored as "m1".
        String value = element.getAsString().trim();
        return isBlank(value) ? null : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean isSafeIdentifier(String value) {
        return value != null && value.matches(ID_PATTERN);
    }

    /**
     * Exactly one of payload and errorCode is set, and isValid tests only the payload.
     */
    public static final class RouteMappingResult {
        private final NotificationOpenedPayload payload;
        private final String errorCode;

        private RouteMappingResult(NotificationOpenedPayload payload, String errorCode) {
            this.payload = payload;
            this.errorCode = errorCode;
        }

        private static RouteMappingResult valid(NotificationOpenedPayload payload) {
            return new RouteMappingResult(payload, null);
        }

        private static RouteMappingResult invalid() {
            return new RouteMappingResult(null, ERROR_PUSH_PAYLOAD_INVALID);
        }

        public boolean isValid() {
            return payload != null;
        }

        public NotificationOpenedPayload getPayload() {
            return payload;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    public static final class NotificationOpenedPayload {
        private final String memberId;
        private final String eventId;
        private final String route;

        private NotificationOpenedPayload(String memberId, String eventId, String route) {
            this.memberId = memberId;
            this.eventId = eventId;
            this.route = route;
        }

        public String getMemberId() {
            return memberId;
        }

        public String getEventId() {
            return eventId;
        }

        public String getRoute() {
            return route;
        }
    }
}
