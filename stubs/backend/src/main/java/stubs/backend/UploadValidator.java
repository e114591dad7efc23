// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

/**
 * Checks one item of a watch-data batch (E9) against the upload contract the app builds
 * (WatchUploadRequestFactory): the rejection reason, or null for a valid item.
 */
final class UploadValidator {
    record Rejection(String reasonCode, String reasonMessage) {
    }

    /** Array name in the batch body → the recordType its items must carry (null: one of the point types). */
    static final Map<String, String> ARRAYS = Map.of(
            "metricPoints", "",
            "bloodPressures", "blood_pressure",
            "sleeps", "sleep",
            "activities", "activity_daily",
            "sportSessions", "sport_session");

    private static final Map<String, String> POINT_UNITS = Map.of(
            "heart_rate", "bpm", "hrv", "ms", "spo2", "%", "body_temperature", "℃", "blood_glucose", "mmol/L");
    private static final Set<String> OTHER_TYPES = Set.of("blood_pressure", "sleep", "activity_daily", "sport_session");
    private static final Set<String> SLEEP_DATA_VERSIONS = Set.of("evmero-basic-v1", "evmero-precision-v1");
    private static final int DAY_MINUTES = 24 * 60;
    private static final int WEEK_SECONDS = 7 * 24 * 60 * 60;

    private UploadValidator() {
    }

    static Rejection check(String arrayName, JsonObject item) {
        try {
            String recordType = recordType(arrayName, item);
            instant(item, "measuredAt");
            String sourceType = optText(item, "sourceType", "INVALID_VALUE");
            if (sourceType != null && !sourceType.equals("ble") && !sourceType.equals("manual")) {
                throw new Invalid("INVALID_VALUE", "sourceType must be ble or manual");
            }
            String algorithmVersion = optText(item, "algorithmVersion", "INVALID_VALUE");
            if (algorithmVersion != null && algorithmVersion.length() > 64) {
                throw new Invalid("INVALID_VALUE", "algorithmVersion longer than 64");
            }
            switch (recordType) {
                case "blood_pressure" -> bloodPressure(item);
                case "sleep" -> sleep(item);
                case "activity_daily" -> activity(item);
                case "sport_session" -> sportSession(item);
                default -> metricPoint(recordType, item);
            }
            return null;
        } catch (Invalid invalid) {
            return new Rejection(invalid.code, invalid.getMessage());
        }
    }

    private static String recordType(String arrayName, JsonObject item) {
        String recordType = optText(item, "recordType", "INVALID_RECORD_TYPE");
        if (recordType == null) {
            throw new Invalid("INVALID_RECORD_TYPE", "recordType is required");
        }
        String expected = ARRAYS.get(arrayName);
        boolean known = POINT_UNITS.containsKey(recordType) || OTHER_TYPES.contains(recordType);
        if (expected.isEmpty() ? POINT_UNITS.containsKey(recordType) : expected.equals(recordType)) {
            return recordType;
        }
        if (expected.isEmpty() && !known) {
            throw new Invalid("UNSUPPORTED_METRIC", "metric " + recordType + " is not supported");
        }
        throw new Invalid("INVALID_RECORD_TYPE", "recordType " + recordType + " does not belong in " + arrayName);
    }

    private static void metricPoint(String recordType, JsonObject item) {
        number(item, "value", 0, 10_000, "INVALID_VALUE");
        String unit = optText(item, "unit", "INVALID_UNIT");
        if (!POINT_UNITS.get(recordType).equals(unit)) {
            throw new Invalid("INVALID_UNIT", recordType + " unit must be " + POINT_UNITS.get(recordType));
        }
        if (present(item, "secondaryValue")) {
            number(item, "secondaryValue", 0, 10_000, "INVALID_VALUE");
        }
        packageFields(item);
        Boolean estimate = optBoolean(item, "isEstimate");
        boolean isEstimate = Boolean.TRUE.equals(estimate);
        if (recordType.equals("blood_glucose") != isEstimate) {
            throw new Invalid("INVALID_VALUE", recordType.equals("blood_glucose")
                    ? "blood_glucose must be marked isEstimate=true"
                    : "only blood_glucose may be an estimate");
        }
    }

    private static void bloodPressure(JsonObject item) {
        long systolic = integer(item, "systolic", 50, 300, "INVALID_VALUE");
        long diastolic = integer(item, "diastolic", 30, 200, "INVALID_VALUE");
        if (systolic <= diastolic) {
            throw new Invalid("INVALID_VALUE", "systolic must be greater than diastolic");
        }
        if (!"mmHg".equals(optText(item, "unit", "INVALID_UNIT"))) {
            throw new Invalid("INVALID_UNIT", "blood_pressure unit must be mmHg");
        }
        packageFields(item);
    }

    private static void sleep(JsonObject item) {
        Instant down = instant(item, "sleepDownAt");
        Instant up = instant(item, "sleepUpAt");
        if (!up.isAfter(down)) {
            throw new Invalid("INVALID_SLEEP_STRUCTURE", "sleepUpAt must be after sleepDownAt");
        }
        if (present(item, "sleepDate")) {
            date(item, "sleepDate", "INVALID_TIME");
        }
        integer(item, "totalMinutes", 0, DAY_MINUTES, "INVALID_SLEEP_STRUCTURE");
        for (String minutes : new String[] {"deepMinutes", "lightMinutes", "remMinutes", "awakeMinutes",
                "insomniaMinutes", "otherMinutes"}) {
            if (present(item, minutes)) {
                integer(item, minutes, 0, DAY_MINUTES, "INVALID_SLEEP_STRUCTURE");
            }
        }
        for (String small : new String[] {"wakeCount", "sleepQuality", "sleepTag", "accurateType"}) {
            if (present(item, small)) {
                integer(item, small, 0, 100, "INVALID_SLEEP_STRUCTURE");
            }
        }
        optText(item, "sleepLine", "INVALID_SLEEP_STRUCTURE");
        String dataVersion = optText(item, "dataVersion", "INVALID_SLEEP_STRUCTURE");
        if (dataVersion != null && !SLEEP_DATA_VERSIONS.contains(dataVersion)) {
            throw new Invalid("INVALID_SLEEP_STRUCTURE", "unknown sleep dataVersion " + dataVersion);
        }
        String extra = optText(item, "sleepExtraJson", "INVALID_SLEEP_STRUCTURE");
        if (extra != null && !isJsonObject(extra)) {
            throw new Invalid("INVALID_SLEEP_STRUCTURE", "sleepExtraJson must hold a JSON object");
        }
        optBoolean(item, "sleepPrecision");
    }

    private static void activity(JsonObject item) {
        date(item, "statDate", "INVALID_ACTIVITY");
        if (!present(item, "steps") && !present(item, "distanceKm") && !present(item, "caloriesKcal")
                && !present(item, "metMinutes")) {
            throw new Invalid("INVALID_ACTIVITY", "activity carries no measure");
        }
        if (present(item, "steps")) {
            integer(item, "steps", 0, 200_000, "INVALID_ACTIVITY");
        }
        if (present(item, "distanceKm")) {
            number(item, "distanceKm", 0, 1_000, "INVALID_ACTIVITY");
        }
        if (present(item, "caloriesKcal")) {
            number(item, "caloriesKcal", 0, 100_000, "INVALID_ACTIVITY");
        }
        if (present(item, "metMinutes")) {
            number(item, "metMinutes", 0, 20_000, "INVALID_ACTIVITY");
        }
    }

    private static void sportSession(JsonObject item) {
        Instant start = instant(item, "startAt");
        Instant stop = instant(item, "stopAt");
        if (stop.isBefore(start)) {
            throw new Invalid("INVALID_TIME", "stopAt is before startAt");
        }
        integer(item, "sportType", 0, 300, "INVALID_VALUE");
        integer(item, "sportDurationSec", 0, WEEK_SECONDS, "INVALID_VALUE");
        integer(item, "steps", 0, 200_000, "INVALID_VALUE");
        number(item, "distanceKm", 0, 1_000, "INVALID_VALUE");
        number(item, "caloriesKcal", 0, 100_000, "INVALID_VALUE");
        integer(item, "avgHeartRate", 0, 250, "INVALID_VALUE");
        integer(item, "pauseCount", 0, 10_000, "INVALID_VALUE");
        integer(item, "pauseTimeSec", 0, WEEK_SECONDS, "INVALID_VALUE");
        integer(item, "crc", Integer.MIN_VALUE, Integer.MAX_VALUE, "INVALID_VALUE");
    }

    /** packageDate and packageNumber come together or not at all. */
    private static void packageFields(JsonObject item) {
        boolean hasDate = present(item, "packageDate");
        if (hasDate != present(item, "packageNumber")) {
            throw new Invalid("INVALID_PACKAGE_FIELDS", "packageDate and packageNumber must come together");
        }
        if (hasDate) {
            date(item, "packageDate", "INVALID_PACKAGE_FIELDS");
            integer(item, "packageNumber", 0, Integer.MAX_VALUE, "INVALID_PACKAGE_FIELDS");
        }
    }

    private static boolean present(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull();
    }

    private static double number(JsonObject item, String field, double min, double max, String code) {
        JsonElement value = item.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new Invalid(code, field + " must be a number");
        }
        double number = value.getAsDouble();
        if (!Double.isFinite(number) || number < min || number > max) {
            throw new Invalid(code, field + " out of range [" + min + ", " + max + "]");
        }
        return number;
    }

    private static long integer(JsonObject item, String field, long min, long max, String code) {
        double number = number(item, field, min, max, code);
        if (number != Math.rint(number)) {
            throw new Invalid(code, field + " must be a whole number");
        }
        return (long) number;
    }

    private static String optText(JsonObject item, String field, String code) {
        if (!present(item, field)) {
            return null;
        }
        JsonElement value = item.get(field);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank()) {
            throw new Invalid(code, field + " must be a non-blank string");
        }
        return value.getAsString();
    }

    private static Boolean optBoolean(JsonObject item, String field) {
        if (!present(item, field)) {
            return null;
        }
        JsonElement value = item.get(field);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Invalid("INVALID_VALUE", field + " must be a boolean");
        }
        return value.getAsBoolean();
    }

    private static Instant instant(JsonObject item, String field) {
        String text = optText(item, field, "INVALID_TIME");
        try {
            return Instant.parse(text);
        } catch (RuntimeException e) {
            throw new Invalid("INVALID_TIME", field + " must be an ISO-8601 UTC instant");
        }
    }

    private static LocalDate date(JsonObject item, String field, String code) {
        String text = optText(item, field, code);
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            throw new Invalid(code, field + " must be a YYYY-MM-DD date");
        }
    }

    private static boolean isJsonObject(String text) {
        try {
            return JsonParser.parseString(text).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final class Invalid extends RuntimeException {
        final String code;

        Invalid(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }
}
