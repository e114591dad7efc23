/*
 * Builds Gson payload objects for watch metrics and decorates them with source-type or
 * historical-package fields, mutating and returning the same object. Text inputs pass through
 * requireText, which trims them and throws IllegalArgumentException on null or blank. Time helpers
 * turn SDK TimeData wall-clock fields into LocalDateTime, local text, epoch millis in the JVM
 * default zone, or a UTC string. Activity days instead use a zone given by the caller.
 */
package com.bridatra.watch.sync;

import com.google.gson.JsonObject;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.TimeData;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Converts the SDK's device-local wall-clock fields into the platform's UTC
 * instant only at the draft/envelope boundary.
 */
public final class EvmeroRecordPayloadFactory {

    /**
     * The pattern has no offset, so the text is plain device-local wall-clock time.
     */
    private static final DateTimeFormatter SDK_LOCAL_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private EvmeroRecordPayloadFactory() {}

    public static JsonObject sleep(SleepData data) {
        return EvmeroSleepPayloadBuilder.build(data);
    }

    public static JsonObject heartRate(int bpm) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", bpm);
        payload.addProperty("unit", "bpm");
        return payload;
    }

    public static JsonObject bloodPressure(int systolic, int diastolic) {
        JsonObject payload = new JsonObject();
        payload.addProperty("systolic", systolic);
        payload.addProperty("diastolic", diastolic);
        payload.addProperty("unit", "mmHg");
        return payload;
    }

    /** Daily activity totals; at least one value field is required. */
    public static JsonObject activityDaily(String statDateLocal, Integer steps,
            Double distanceKm, Double caloriesKcal, Double metMinutes) {
        JsonObject payload = new JsonObject();
        payload.addProperty("statDate", requireText(statDateLocal, "statDate"));
        if (steps != null) payload.addProperty("steps", steps);
        if (distanceKm != null) payload.addProperty("distanceKm", distanceKm);
        if (caloriesKcal != null) payload.addProperty("caloriesKcal", caloriesKcal);
        if (metMinutes != null) payload.addProperty("metMinutes", metMinutes);
        // Only null arguments are left out, so a payload with statDate alone throws, while steps
        // of 0 is accepted.
        if (!payload.has("steps") && !payload.has("distanceKm")
                && !payload.has("caloriesKcal") && !payload.has("metMinutes")) {
            throw new IllegalArgumentException("活动记录缺少业务数值字段");
        }
        return payload;
    }

    public static JsonObject sportSession(int sportType, String startedAtLocal, String endedAtLocal,
            int durationSeconds, int steps, double distanceKm, double caloriesKcal,
            int averageHeartRate, int pauseCount, int pauseSeconds, int crc) {
        // Start and stop text must be non-blank; numeric fields are written exactly as given, with
        // no range checks.
        JsonObject payload = new JsonObject();
        payload.addProperty("sportType", sportType);
        payload.addProperty("startAt", requireText(startedAtLocal, "startAtLocal"));
        payload.addProperty("stopAt", requireText(endedAtLocal, "stopAtLocal"));
        payload.addProperty("sportDurationSec", durationSeconds);
        payload.addProperty("steps", steps);
        payload.addProperty("distanceKm", distanceKm);
        payload.addProperty("caloriesKcal", caloriesKcal);
        payload.addProperty("avgHeartRate", averageHeartRate);
        payload.addProperty("pauseCount", pauseCount);
        payload.addProperty("pauseTimeSec", pauseSeconds);
        payload.addProperty("crc", crc);
        return payload;
    }

    public static JsonObject scalar(double value, String unit) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", value);
        payload.addProperty("unit", requireText(unit, "unit"));
        return payload;
    }

    /** The value is an SDK estimate; preserve that fact in the payload. */
    public static JsonObject bloodGlucose(double mmolPerLiter) {
        // The value is stored as a double, and the estimate flag is added on top of the scalar
        // fields.
        JsonObject payload = scalar(mmolPerLiter, "mmol/L");
        payload.addProperty("isEstimate", true);
        return payload;
    }

    /** Adds the historical package fields (packageDate/packageNumber). */
    public static JsonObject withHistoricalPackage(JsonObject payload, String packageDate,
            int packageNumber) {
        // The payload is modified in place and returned, so chained calls add to the same object.
        if (payload == null) throw new IllegalArgumentException("payload 不能为空");
        payload.addProperty("packageDate", requireText(packageDate, "packageDate"));
        payload.addProperty("packageNumber", packageNumber);
        return payload;
    }

    public static JsonObject withSourceType(JsonObject payload, String sourceType) {
        if (payload == null) throw new IllegalArgumentException("payload 不能为空");
        // The stored source type is whatever WatchMetricSourceType.requireKnown returns for the
        // input.
        payload.addProperty("sourceType", WatchMetricSourceType.requireKnown(sourceType));
        return payload;
    }

    public static LocalDateTime localDateTime(TimeData timeData) {
        if (timeData == null) throw new IllegalArgumentException("SDK 时间字段不能为空");
        // LocalDateTime.of throws DateTimeException for out-of-range fields, such as month 0 or
        // day 31 in a 30-day month.
        return LocalDateTime.of(timeData.getYear(), timeData.getMonth(), timeData.getDay(),
                timeData.getHour(), timeData.getMinute(), timeData.getSecond());
    }

    public static String localDateTimeText(TimeData timeData) {
        return localDateTime(timeData).format(SDK_LOCAL_TIME_FORMATTER);
    }

    public static long measuredAtEpochMillis(TimeData timeData) {
        // The result depends on the JVM default zone; for a wall-clock time in a daylight-saving
        // gap or overlap, java.time shifts forward or uses the earlier offset.
        return localDateTime(timeData).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static String utcTimestamp(TimeData timeData) {
        // The Z is a literal; formatting in UTC to millisecond precision keeps it accurate.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(measuredAtEpochMillis(timeData)));
    }

    /**
     * Activity history gives a calendar day rather than a time of day. Use the
     * caller's explicit zone and the day's last millisecond.
     */
    public static long activityMeasuredAtEpochMillis(String statDateLocal, ZoneId zoneId) {
        if (zoneId == null) throw new IllegalArgumentException("timezone 不能为空");
        // LocalDate.parse expects ISO yyyy-MM-dd text; the day's end at 23:59:59.999 in a UTC+8
        // zone becomes 15:59:59.999 UTC on the same day.
        return LocalDate.parse(requireText(statDateLocal, "statDate"))
                .atTime(23, 59, 59, 999_000_000)
                .atZone(zoneId)
                .toInstant()
                .toEpochMilli();
    }

    private static String requireText(String value, String field) {
        // Whitespace-only text counts as missing, and the trimmed value is what callers receive.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " 不能为空");
        }
        return value.trim();
    }
}
