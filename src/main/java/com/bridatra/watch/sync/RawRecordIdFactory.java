/*
 * Builds record IDs as lowercase hex SHA-256 of pipe-joined fields, with one layout per record
 * kind, so the same input always gives the same ID. Every text field is trimmed and must be
 * non-blank, three camelCase metric types are mapped to snake_case, and numeric times are
 * formatted as UTC text with milliseconds. Fixed literals such as "sleep" or "manual" separate
 * kinds whose other fields match.
 */
package com.bridatra.watch.sync;

import com.evmero.protocol.model.datas.TimeData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * 原始记录 ID 由业务字段确定性地哈希得出，相同输入始终得到相同 ID。
 * 它不是密钥，而是业务快照去重键。
 */
public final class RawRecordIdFactory {

    /**
     * Epoch millis 0 formats as 1970-01-01T00:00:00.000Z. A string measuredAt matches the TimeData
     * overload's ID only when it is in exactly this form.
     */
    private static final DateTimeFormatter UTC_MILLIS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC);

    private RawRecordIdFactory() {
    }

    public static String historicalMetric(String deviceId, String metricType,
                                          String packageDate, int packageIndex,
                                          String measuredAt) {
        // Example: deviceId " dev ", metricType "heartRate", packageDate "d", packageIndex 3 and
        // measuredAt "t" hash the text "dev|heart_rate|d|3|t".
        return sha256(requireText(deviceId, "deviceId") + "|"
                + canonicalMetricType(metricType) + "|"
                + requireText(packageDate, "packageDate") + "|"
                + packageIndex + "|"
                + requireText(measuredAt, "measuredAt"));
    }

    public static String historicalMetric(String deviceId, String metricType,
                                          String packageDate, TimeData time,
                                          int packageIndex) {
        // The time goes through EvmeroRecordPayloadFactory.measuredAtEpochMillis and this
        // formatter before delegating, so both overloads share one text layout.
        return historicalMetric(deviceId, metricType, packageDate, packageIndex,
                UTC_MILLIS_FORMATTER.format(Instant.ofEpochMilli(
                        EvmeroRecordPayloadFactory.measuredAtEpochMillis(time))));
    }

    public static String realtimeMetric(String deviceId, String metricType,
                                        String measuredAt) {
        return sha256(requireText(deviceId, "deviceId") + "|"
                + canonicalMetricType(metricType) + "|"
                + requireText(measuredAt, "measuredAt"));
    }

    public static String manualMetric(String deviceId, String metricType,
                                      long measuredAtEpochMilli) {
        // The "manual" literal keeps these IDs apart from realtimeMetric IDs with the same device,
        // type and formatted time.
        return sha256(requireText(deviceId, "deviceId") + "|"
                + canonicalMetricType(metricType) + "|manual|"
                + UTC_MILLIS_FORMATTER.format(Instant.ofEpochMilli(
                measuredAtEpochMilli)));
    }

    public static String bloodPressure(String deviceId, String packageDate,
                                       int packageIndex, String measuredAt) {
        return sha256(requireText(deviceId, "deviceId") + "|blood_pressure|"
                + requireText(packageDate, "packageDate") + "|" + packageIndex
                + "|" + requireText(measuredAt, "measuredAt"));
    }

    public static String sleep(String deviceId, String sleepDownAt, String sleepUpAt) {
        return sha256(requireText(deviceId, "deviceId") + "|sleep|"
                + requireText(sleepDownAt, "sleepDownAt") + "|"
                + requireText(sleepUpAt, "sleepUpAt"));
    }

    public static String dailyActivity(String deviceId, String statDate) {
        return sha256(requireText(deviceId, "deviceId")
                + "|activity_daily|" + requireText(statDate, "statDate"));
    }

    public static String sportSession(String deviceId, String startAtUtc,
                                      int sportType, int crc) {
        // sportType and crc enter as decimal text; for example, -1 becomes "-1".
        return sha256(requireText(deviceId, "deviceId") + "|sport_session|"
                + requireText(startAtUtc, "startAtUtc") + "|" + sportType + "|" + crc);
    }

    private static String canonicalMetricType(String metricType) {
        String type = requireText(metricType, "metricType");
        // Only these three names are rewritten and other text passes through, so "heartRate" and
        // "heart_rate" give the same ID.
        return switch (type) {
            case "heartRate" -> "heart_rate";
            case "bloodGlucose" -> "blood_glucose";
            case "bodyTemperature" -> "body_temperature";
            default -> type;
        };
    }

    public static String sha256(String canonicalText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The text is trimmed before hashing, so leading or trailing spaces do not change the
            // digest, and blank input throws.
            byte[] bytes = digest.digest(requireText(canonicalText, "canonicalText")
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte current : bytes) {
                // & 0xff maps the signed byte to 0–255 so that %02x always writes two digits; byte
                // -1 becomes "ff", and 32 bytes give 64 characters.
                output.append(String.format("%02x", current & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("当前 Android 环境不支持 SHA-256", exception);
        }
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        // Returning the trimmed value means every caller joins trimmed fields.
        return value.trim();
    }
}
