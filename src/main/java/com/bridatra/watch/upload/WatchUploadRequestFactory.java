/*
 * Turns a batch of locally queued watch metric records into a WatchUploadRequest. create first
 * checks the batch arguments and that each record belongs to the batch's device and wearer. It
 * then parses each record's payloadJson and routes it by metric type to one of five DTO classes.
 * Each DTO's static from checks the payload against a closed field list, types and ranges. Its
 * toJson builds the outgoing object from baseJson plus its own fields, turning local times into
 * UTC strings in the batch time zone. Any invalid record throws and aborts the whole batch, so no
 * partial request is built.
 */
package com.bridatra.watch.upload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.sync.WatchMetricSourceType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** 将本地队列记录转换为上传契约。 */
public final class WatchUploadRequestFactory {
    /**
     * Accepts exactly 64 lowercase hex characters, so an uppercase digit or a 63-character ID
     * fails. It is checked in baseJson, so a bad ID surfaces only when toJson runs, after payload
     * validation has passed.
     */
    private static final Pattern RAW_RECORD_ID_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * Matches only the digit layout, four, two and two digits separated by hyphens; it does not
     * consult a calendar.
     */
    private static final Pattern LOCAL_DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

    /**
     * The private constructor keeps this a static-only helper.
     */
    private WatchUploadRequestFactory() {}

    /**
     * Validates the batch, then builds one JSON object per record. Checks run in a fixed order:
     * list non-empty, the four strings, credentialVersion, ownership of every record, zone ID,
     * then each payload in list order. The first failure throws and no request is returned, so a
     * caller never receives a batch with records silently dropped.
     */
    public static WatchUploadRequest create(String batchId,
                                            String deviceId,
                                            String timezone,
                                            String wearerSubjectId,
                                            long credentialVersion,
                                            List<WatchMetricRecord> metricRecords) {
        // A null or empty list is rejected before anything else, so an empty batch cannot be
        // built.
        if (metricRecords == null || metricRecords.isEmpty()) {
            throw new IllegalArgumentException("metricRecords 不能为空");
        }
        // Each identifier must be non-blank and at most 64 chars. A value with surrounding spaces
        // passes unchanged: " dev1" keeps its leading space.
        requireLength(batchId, "batchId", 64);
        requireLength(deviceId, "deviceId", 64);
        requireLength(timezone, "timezone", 64);
        requireLength(wearerSubjectId, "wearerSubjectId", 64);
        // Zero and negative versions are rejected; 1 is the smallest accepted value.
        if (credentialVersion < 1) {
            throw new IllegalArgumentException("credentialVersion 必须 >= 1");
        }
        // Ownership is checked for all records before any payload is parsed. A legacy record
        // without a subject therefore raises LegacyRecordWithoutSubjectException even if another
        // record's payload is also broken.
        validateOwnershipConsistency(deviceId, wearerSubjectId, metricRecords);

        // An unknown or malformed zone ID makes ZoneId.of throw DateTimeException. This one ZoneId
        // is handed to every DTO, so all local times in the batch are read in the same zone.
        ZoneId zoneId = ZoneId.of(timezone);
        // One list per upload section; records keep their input order within a section.
        List<JsonObject> metricPoints = new ArrayList<>();
        List<JsonObject> bloodPressures = new ArrayList<>();
        List<JsonObject> sleeps = new ArrayList<>();
        List<JsonObject> activities = new ArrayList<>();
        List<JsonObject> sportSessions = new ArrayList<>();
        for (WatchMetricRecord record : metricRecords) {
            // The payload must be a JSON object. Malformed text or a JSON array makes Gson throw
            // here, before any DTO check runs.
            JsonObject payload = JsonParser.parseString(record.getPayloadJson()).getAsJsonObject();
            // Each metric type maps to exactly one section. The five point types share
            // metricPoints and are told apart later by recordType.
            switch (record.getMetricType()) {
                case "heart_rate",
                        "hrv",
                        "spo2",
                        "body_temperature",
                        "blood_glucose" -> metricPoints.add(
                                MetricPointDto.from(record, payload, zoneId).toJson());
                case "blood_pressure" -> bloodPressures.add(
                        BloodPressureDto.from(record, payload, zoneId).toJson());
                case "sleep" -> sleeps.add(SleepDto.from(record, payload, zoneId).toJson());
                case "activity_daily" -> activities.add(
                        ActivityDto.from(record, payload, zoneId).toJson());
                case "sport_session" -> sportSessions.add(
                        SportSessionDto.from(record, payload, zoneId).toJson());
                // An unrecognized metric type fails the whole batch rather than being skipped.
                default -> throw new IllegalArgumentException(
                        "不支持的队列记录类型：" + record.getMetricType());
            }
        }

        // The argument order differs from create's parameters: timezone goes after
        // credentialVersion, not after deviceId.
        return new WatchUploadRequest(batchId,
                deviceId,
                wearerSubjectId,
                credentialVersion,
                timezone,
                metricPoints,
                bloodPressures,
                sleeps,
                activities,
                sportSessions);
    }
    /**
     * Same as the full create, but uses the JVM default zone ID, so local payload times are read
     * in whatever zone the host runs in. That ID must also pass the 64-character check.
     */
    public static WatchUploadRequest create(String batchId,
                                            String deviceId,
                                            String wearerSubjectId,
                                            long credentialVersion,
                                            List<WatchMetricRecord> metricRecords) {
        return create(batchId,
                deviceId,
                ZoneId.systemDefault().getId(),
                wearerSubjectId,
                credentialVersion,
                metricRecords);
    }


    /**
     * Checks each record in list order, and the first mismatch throws. The blank check comes
     * first, so a record missing its subject is reported as legacy rather than as a subject
     * mismatch.
     */
    private static void validateOwnershipConsistency(String deviceId,
                                                     String expectedWearerSubjectId,
                                                     List<WatchMetricRecord> metricRecords) {
        for (WatchMetricRecord record : metricRecords) {
            String accountId = record.getAccountId();
            String wearerSubjectId = record.getWearerSubjectId();
            // accountId only has to be present and non-blank; its value is not compared with
            // anything. The blank test trims, but the comparisons below use the raw strings.
            if (accountId == null || accountId.trim().isEmpty()
                    || wearerSubjectId == null || wearerSubjectId.trim().isEmpty()) {
                throw new LegacyRecordWithoutSubjectException(
                        record.getRawRecordId(), "旧记录缺少 wearerSubjectId，需映射或隔离，禁止上传");
            }
            // An exact, case-sensitive match; a record whose deviceId is null also fails here.
            if (!deviceId.equals(record.getDeviceId())) {
                throw new IllegalArgumentException("记录 deviceId 与批次 deviceId 不一致："
                        + record.getRawRecordId());
            }
            // Each record's wearer must equal the batch wearer exactly, so records for two
            // different wearers cannot share one batch.
            if (!expectedWearerSubjectId.equals(wearerSubjectId)) {
                throw new IllegalArgumentException("记录 wearerSubjectId 与凭证声明不一致："
                        + record.getRawRecordId());
            }
        }
    }
    /** 旧记录缺少受检者身份时禁止参与上传。 */
    public static final class LegacyRecordWithoutSubjectException
            extends RuntimeException {
        /**
         * Carries the raw record ID so a caller catching the exception can map or isolate that
         * single record, as the message asks.
         */
        private final String rawRecordId;

        /**
         * The constructor is package-private, so only code in this package can raise it.
         */
        LegacyRecordWithoutSubjectException(String rawRecordId, String message) {
            super(message);
            this.rawRecordId = rawRecordId;
        }

        public String getRawRecordId() {
            return rawRecordId;
        }
    }

    /**
     * Shared base for the five payload shapes. Each subclass's static from validates the payload
     * and only then constructs the DTO. toJson reads fields with getAsString and getAsBoolean and
     * relies on that validation having run, so DTOs should be built only through from.
     */
    private abstract static class UploadRecordDto {
        final WatchMetricRecord metricRecord;
        final JsonObject sourcePayload;
        final ZoneId sourceTimezone;

        UploadRecordDto(WatchMetricRecord metricRecord,
                        JsonObject sourcePayload,
                        ZoneId sourceTimezone) {
            this.metricRecord = metricRecord;
            this.sourcePayload = sourcePayload;
            this.sourceTimezone = sourceTimezone;
        }

        abstract JsonObject toJson();

        /**
         * Starts every output object with rawRecordId, recordType, and a measuredAt taken from the
         * record's epoch millis. Sleep, activity and sport DTOs later overwrite measuredAt with a
         * value derived from the payload. Gson's JsonObject keeps insertion order, so these keys
         * come first.
         */
        JsonObject baseJson(String recordType) {
            if (!RAW_RECORD_ID_PATTERN.matcher(metricRecord.getRawRecordId()).matches()) {
                throw new IllegalArgumentException("rawRecordId 必须是 64 位小写十六进制");
            }
            JsonObject object = new JsonObject();
            object.addProperty("rawRecordId", metricRecord.getRawRecordId());
            object.addProperty("recordType", recordType);
            object.addProperty("measuredAt", formatUtcMillis(metricRecord.getMeasuredAt()));
            // sourceType is optional; when present it must be a known, non-blank string. Only the
            // point and blood-pressure field lists permit it, so for other types requireOnlyFields
            // rejects it before this runs.
            if (sourcePayload.has("sourceType")) {
                requireTextField(sourcePayload, "sourceType");
                String sourceType = sourcePayload.get("sourceType").getAsString();
                if (!WatchMetricSourceType.isKnown(sourceType)) {
                    throw new IllegalArgumentException("未知 sourceType：" + sourceType);
                }
                object.addProperty("sourceType", sourceType);
            }
            // algorithmVersion comes from the record, not the payload. When non-null it must be
            // non-blank and at most 64 chars, so an empty string throws rather than being dropped.
            if (metricRecord.getAlgorithmVersion() != null) {
                requireLength(metricRecord.getAlgorithmVersion(), "algorithmVersion", 64);
                object.addProperty("algorithmVersion", metricRecord.getAlgorithmVersion());
            }
            return object;
        }

        /**
         * A closed-world check: any key outside the set fails, even one whose value is JSON null.
         * Being listed in the set does not make a key required.
         */
        static void requireOnlyFields(JsonObject sourcePayload, Set<String> allowedFields) {
            for (String fieldName : sourcePayload.keySet()) {
                if (!allowedFields.contains(fieldName)) {
                    throw new IllegalArgumentException("payloadJson 包含未知字段：" + fieldName);
                }
            }
        }

        /**
         * Treats a key holding JSON null the same as a missing key.
         */
        static JsonElement required(JsonObject sourcePayload, String fieldName) {
            JsonElement element = sourcePayload.get(fieldName);
            if (element == null || element.isJsonNull()) {
                throw new IllegalArgumentException("payloadJson 缺少字段：" + fieldName);
            }
            return element;
        }

        /**
         * Copies only JSON primitives, keeping booleans, numbers and strings in their own JSON
         * type; objects, arrays and JSON null are rejected. Numbers pass through as the parsed
         * Number, with no conversion to int or double.
         */
        static void copy(JsonObject targetPayload, String targetFieldName, JsonElement sourceValue) {
            if (sourceValue == null || !sourceValue.isJsonPrimitive()) {
                throw new IllegalArgumentException(targetFieldName + "必须是基础 JSON 类型");
            }
            if (sourceValue.getAsJsonPrimitive().isBoolean()) {
                targetPayload.addProperty(targetFieldName, sourceValue.getAsBoolean());
            } else if (sourceValue.getAsJsonPrimitive().isNumber()) {
                targetPayload.addProperty(targetFieldName, sourceValue.getAsNumber());
            } else if (sourceValue.getAsJsonPrimitive().isString()) {
                targetPayload.addProperty(targetFieldName, sourceValue.getAsString());
            } else {
                throw new IllegalArgumentException(targetFieldName + "类型非法");
            }
        }

        /**
         * The value must be a JSON number within inclusive bounds; a numeric string like "72" is
         * rejected. With bounds 0 to 10000, 10000 passes and 10000.5 fails, and NaN or infinity
         * also fail.
         */
        static void requireNumber(JsonObject sourcePayload, String fieldName, double min, double max) {
            JsonElement element = required(sourcePayload, fieldName);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException(fieldName + "必须是数值");
            }
            double numericValue = element.getAsDouble();
            if (!Double.isFinite(numericValue) || numericValue < min || numericValue > max) {
                throw new IllegalArgumentException(fieldName + "超出允许范围");
            }
        }

        /**
         * The range check runs first, then the fraction check. 72 and 72.0 pass because rint
         * leaves them unchanged, while 72.5 fails. Since the int bounds are checked as doubles, a
         * value that passes fits in an int for later getAsInt calls.
         */
        static void requireInteger(JsonObject sourcePayload, String fieldName, int min, int max) {
            requireNumber(sourcePayload, fieldName, min, max);
            if (sourcePayload.get(fieldName).getAsDouble()
                    != Math.rint(sourcePayload.get(fieldName).getAsDouble())) {
                throw new IllegalArgumentException(fieldName + "必须是整数");
            }
        }

        /**
         * Requires a JSON string with at least one non-whitespace character; a number such as 5 is
         * rejected even though Gson could read it as text.
         */
        static void requireTextField(JsonObject sourcePayload, String fieldName) {
            JsonElement element = required(sourcePayload, fieldName);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                    || element.getAsString().trim().isEmpty()) {
                throw new IllegalArgumentException(fieldName + "必须是非空字符串");
            }
        }

        /**
         * The optional helpers apply their check only when the key is present. A key present with
         * JSON null still fails as missing, so an explicit null is not treated as absent.
         */
        static void requireOptionalNumber(JsonObject sourcePayload, String fieldName, double min, double max) {
            if (sourcePayload.has(fieldName)) {
                requireNumber(sourcePayload, fieldName, min, max);
            }
        }

        static void requireOptionalInteger(JsonObject sourcePayload, String fieldName, int min, int max) {
            if (sourcePayload.has(fieldName)) {
                requireInteger(sourcePayload, fieldName, min, max);
            }
        }

        static void requireOptionalText(JsonObject sourcePayload, String fieldName) {
            if (sourcePayload.has(fieldName)) {
                requireTextField(sourcePayload, fieldName);
            }
        }

        /**
         * Checks the type only and does not require the key. Callers read the value with
         * getAsBoolean only after this has passed.
         */
        static void requireOptionalBoolean(JsonObject sourcePayload, String fieldName) {
            if (sourcePayload.has(fieldName)
                    && (!sourcePayload.get(fieldName).isJsonPrimitive()
                    || !sourcePayload.get(fieldName).getAsJsonPrimitive().isBoolean())) {
                throw new IllegalArgumentException(fieldName + "必须是布尔值");
            }
        }

        /**
         * Both keys must appear together, or neither. Presence is by key, so a payload with only
         * packageDate fails, and packageNumber must be a non-negative whole number.
         */
        static void requirePackageFieldsTogether(JsonObject sourcePayload) {
            boolean hasDate = sourcePayload.has("packageDate");
            boolean hasNumber = sourcePayload.has("packageNumber");
            if (hasDate != hasNumber) {
                throw new IllegalArgumentException("packageDate 和 packageNumber 必须同时提供");
            }
            if (hasDate) {
                requireTextField(sourcePayload, "packageDate");
                if (!LOCAL_DATE_PATTERN.matcher(sourcePayload.get("packageDate").getAsString()).matches()) {
                    throw new IllegalArgumentException("packageDate 必须为 YYYY-MM-DD");
                }
                requireInteger(sourcePayload, "packageNumber", 0, Integer.MAX_VALUE);
            }
        }

        /**
         * Always renders three fraction digits and a Z suffix in UTC; for example, 0 becomes
         * 1970-01-01T00:00:00.000Z.
         */
        static String formatUtcMillis(long epochMillis) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC)
                    .format(Instant.ofEpochMilli(epochMillis));
        }

        /**
         * Parses an ISO local date-time without offset, such as "2024-05-01T22:30:00", and
         * places it in the batch zone. Text that carries an offset or zone is rejected. In a DST
         * gap java.time moves the time forward by the gap length; in an overlap it takes the
         * earlier offset.
         */
        long localTimeToEpochMillis(String localTimeText, String fieldName) {
            // Example: "2024-05-01T22:30:00" in a zone at UTC+08:00 gives 2024-05-01T14:30:00Z.
            try {
                return LocalDateTime.parse(localTimeText)
                        .atZone(sourceTimezone)
                        .toInstant()
                        .toEpochMilli();
            } catch (RuntimeException exception) {
                // Any RuntimeException, including a parse failure or a null text, is rethrown as
                // IllegalArgumentException naming fieldName.
                throw new IllegalArgumentException(fieldName + "必须是 ISO8601 本地时间");
            }
        }
    }

    /**
     * Handles the five single-value types; its recordType is the metric type itself.
     */
    private static final class MetricPointDto extends UploadRecordDto {
        private MetricPointDto(WatchMetricRecord metricRecord,
                               JsonObject sourcePayload,
                               ZoneId sourceTimezone) {
            super(metricRecord, sourcePayload, sourceTimezone);
        }

        static MetricPointDto from(WatchMetricRecord metricRecord,
                                   JsonObject sourcePayload,
                                   ZoneId sourceTimezone) {
            // sourceType is listed here but checked in baseJson, not in this method.
            requireOnlyFields(sourcePayload, Set.of("value", "unit", "secondaryValue",
                    "packageDate", "packageNumber", "isEstimate", "sourceType"));
            // The same 0 to 10000 range applies to every point type; beyond the unit, nothing here
            // is specific to a type.
            requireNumber(sourcePayload, "value", 0, 10000);
            requireTextField(sourcePayload, "unit");
            // The unit must match the type character for character: heart_rate needs "bpm", so
            // "BPM" fails.
            String expectedUnit = switch (metricRecord.getMetricType()) {
                case "heart_rate" -> "bpm";
                case "spo2" -> "%";
                case "hrv" -> "ms";
                case "body_temperature" -> "℃";
                case "blood_glucose" -> "mmol/L";
                default -> throw new IllegalArgumentException("不支持的点值类型");
            };
            if (!expectedUnit.equals(sourcePayload.get("unit").getAsString())) {
                throw new IllegalArgumentException("点值单位与 recordType 不匹配");
            }
            requireOptionalNumber(sourcePayload, "secondaryValue", 0, 10000);
            requirePackageFieldsTogether(sourcePayload);
            // This type check must come before the getAsBoolean reads below, which assume a
            // boolean.
            requireOptionalBoolean(sourcePayload, "isEstimate");
            // blood_glucose must carry isEstimate true. Every other point type must omit it or set
            // it false, so heart_rate with isEstimate true fails.
            if ("blood_glucose".equals(metricRecord.getMetricType())) {
                if (!sourcePayload.has("isEstimate") || !sourcePayload.get("isEstimate").getAsBoolean()) {
                    throw new IllegalArgumentException("blood_glucose.isEstimate 必须为 true");
                }
            } else if (sourcePayload.has("isEstimate") && sourcePayload.get("isEstimate").getAsBoolean()) {
                throw new IllegalArgumentException("非血糖点值 isEstimate 必须为 false 或省略");
            }
            return new MetricPointDto(metricRecord, sourcePayload, sourceTimezone);
        }

        @Override
        JsonObject toJson() {
            // value and unit are kept as sent, and optional keys are copied only when present.
            // Set.of has no defined iteration order, so the order of those optional keys in the
            // JSON is not fixed.
            JsonObject object = baseJson(metricRecord.getMetricType());
            copy(object, "value", required(sourcePayload, "value"));
            copy(object, "unit", required(sourcePayload, "unit"));
            copyOptionalFields(object, sourcePayload,
                    Set.of("secondaryValue", "packageDate", "packageNumber", "isEstimate"));
            return object;
        }
    }

    private static final class BloodPressureDto extends UploadRecordDto {
        private BloodPressureDto(WatchMetricRecord metricRecord,
                                 JsonObject sourcePayload,
                                 ZoneId sourceTimezone) {
            super(metricRecord, sourcePayload, sourceTimezone);
        }

        static BloodPressureDto from(WatchMetricRecord metricRecord,
                                     JsonObject sourcePayload,
                                     ZoneId sourceTimezone) {
            requireOnlyFields(sourcePayload, Set.of("systolic", "diastolic", "unit",
                    "packageDate", "packageNumber", "sourceType"));
            // Both readings are whole numbers in inclusive ranges: systolic 50 to 300 and
            // diastolic 30 to 200.
            requireInteger(sourcePayload, "systolic", 50, 300);
            requireInteger(sourcePayload, "diastolic", 30, 200);
            // This runs after both integer checks, so getAsInt cannot drop a fraction. 120 over 80
            // passes, while 80 over 80 fails.
            if (sourcePayload.get("systolic").getAsInt()
                    <= sourcePayload.get("diastolic").getAsInt()) {
                throw new IllegalArgumentException("systolic 必须大于 diastolic");
            }
            requireTextField(sourcePayload, "unit");
            // Only this exact unit is accepted; "mmhg" fails.
            if (!"mmHg".equals(sourcePayload.get("unit").getAsString())) {
                throw new IllegalArgumentException("blood_pressure.unit 必须为 mmHg");
            }
            requirePackageFieldsTogether(sourcePayload);
            return new BloodPressureDto(metricRecord, sourcePayload, sourceTimezone);
        }

        @Override
        JsonObject toJson() {
            // recordType is fixed here, not taken from the record.
            JsonObject object = baseJson("blood_pressure");
            copy(object, "systolic", required(sourcePayload, "systolic"));
            copy(object, "diastolic", required(sourcePayload, "diastolic"));
            copy(object, "unit", required(sourcePayload, "unit"));
            copyOptionalFields(object, sourcePayload, Set.of("packageDate", "packageNumber"));
            return object;
        }
    }

    private static final class SleepDto extends UploadRecordDto {
        private SleepDto(WatchMetricRecord metricRecord,
                         JsonObject sourcePayload,
                         ZoneId sourceTimezone) {
            super(metricRecord, sourcePayload, sourceTimezone);
        }

        static SleepDto from(WatchMetricRecord metricRecord,
                             JsonObject sourcePayload,
                             ZoneId sourceTimezone) {
            // sourceType is absent from this list, so a sleep payload carrying it fails here.
            requireOnlyFields(sourcePayload, Set.of("statDate", "sleepDownAt", "sleepUpAt",
                    "totalMinutes", "deepSleepMinutes", "lightSleepMinutes", "wakeCount",
                    "sleepQuality", "sleepPrecision", "sleepLine", "remMinutes", "awakeMinutes",
                    "insomniaMinutes", "otherMinutes", "sleepTag", "accurateType", "dataVersion",
                    "sleepExtraJson"));
            // statDate is only checked as non-blank text; its format is not validated, and it is
            // emitted as sleepDate.
            requireOptionalText(sourcePayload, "statDate");
            requireTextField(sourcePayload, "sleepDownAt");
            requireTextField(sourcePayload, "sleepUpAt");
            // Each minute field is bounded by one day, 1440 minutes, on its own; totalMinutes is
            // not compared with the parts.
            requireInteger(sourcePayload, "totalMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "deepSleepMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "lightSleepMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "remMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "awakeMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "insomniaMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "otherMinutes", 0, 24 * 60);
            requireOptionalInteger(sourcePayload, "wakeCount", 0, 100);
            requireOptionalInteger(sourcePayload, "sleepQuality", 0, 100);
            requireOptionalInteger(sourcePayload, "sleepTag", 0, 100);
            requireOptionalInteger(sourcePayload, "accurateType", 0, 100);
            requireOptionalText(sourcePayload, "sleepLine");
            requireOptionalText(sourcePayload, "dataVersion");
            requireOptionalText(sourcePayload, "sleepExtraJson");
            requireOptionalBoolean(sourcePayload, "sleepPrecision");
            // The DTO is built before the time check because localTimeToEpochMillis needs the
            // instance's zone.
            SleepDto dto = new SleepDto(metricRecord, sourcePayload, sourceTimezone);
            // sleepUpAt is converted first, so if both times are malformed the error names
            // sleepUpAt.
            long end = dto.localTimeToEpochMillis(sourcePayload.get("sleepUpAt").getAsString(), "sleepUpAt");
            long start = dto.localTimeToEpochMillis(sourcePayload.get("sleepDownAt").getAsString(), "sleepDownAt");
            // The span must be strictly positive, so equal down and up times fail.
            if (end <= start) {
                throw new IllegalArgumentException("sleepUpAt 必须晚于 sleepDownAt");
            }
            return dto;
        }

        @Override
        JsonObject toJson() {
            JsonObject object = baseJson("sleep");
            // Several keys are renamed on output: statDate to sleepDate, deepSleepMinutes to
            // deepMinutes, and lightSleepMinutes to lightMinutes.
            copyOptional(object, "sleepDate", sourcePayload.get("statDate"));
            // The times are recomputed with the same zone used in from, so they give the same
            // instants. At UTC+08:00, down 2024-05-01T23:00:00 and up 2024-05-02T07:00:00 become
            // 2024-05-01T15:00:00.000Z and 2024-05-01T23:00:00.000Z.
            long start = localTimeToEpochMillis(sourcePayload.get("sleepDownAt").getAsString(), "sleepDownAt");
            long end = localTimeToEpochMillis(sourcePayload.get("sleepUpAt").getAsString(), "sleepUpAt");
            // measuredAt is replaced by the wake-up instant, overriding the record's own
            // timestamp.
            object.addProperty("measuredAt", formatUtcMillis(end));
            object.addProperty("sleepDownAt", formatUtcMillis(start));
            object.addProperty("sleepUpAt", formatUtcMillis(end));
            copy(object, "totalMinutes", required(sourcePayload, "totalMinutes"));
            copyOptional(object, "deepMinutes", sourcePayload.get("deepSleepMinutes"));
            copyOptional(object, "lightMinutes", sourcePayload.get("lightSleepMinutes"));
            copyOptional(object, "remMinutes", sourcePayload.get("remMinutes"));
            copyOptional(object, "awakeMinutes", sourcePayload.get("awakeMinutes"));
            copyOptional(object, "wakeCount", sourcePayload.get("wakeCount"));
            copyOptional(object, "sleepQuality", sourcePayload.get("sleepQuality"));
            copyOptional(object, "insomniaMinutes", sourcePayload.get("insomniaMinutes"));
            copyOptional(object, "otherMinutes", sourcePayload.get("otherMinutes"));
            copyOptional(object, "sleepTag", sourcePayload.get("sleepTag"));
            copyOptional(object, "accurateType", sourcePayload.get("accurateType"));
            copyOptional(object, "dataVersion", sourcePayload.get("dataVersion"));
            copyOptional(object, "sleepLine", sourcePayload.get("sleepLine"));
            // sleepExtraJson is passed on as a plain string; its contents are not parsed.
            copyOptional(object, "sleepExtraJson", sourcePayload.get("sleepExtraJson"));
            // sleepPrecision was checked as a boolean in from, so getAsBoolean here reads a real
            // boolean.
            if (sourcePayload.has("sleepPrecision")) {
                object.addProperty("sleepPrecision",
                        sourcePayload.get("sleepPrecision").getAsBoolean());
            }
            return object;
        }
    }

    private static final class ActivityDto extends UploadRecordDto {
        private ActivityDto(WatchMetricRecord metricRecord,
                            JsonObject sourcePayload,
                            ZoneId sourceTimezone) {
            super(metricRecord, sourcePayload, sourceTimezone);
        }

        static ActivityDto from(WatchMetricRecord metricRecord,
                                JsonObject sourcePayload,
                                ZoneId sourceTimezone) {
            // Daily activity accepts no sourceType or package fields.
            requireOnlyFields(sourcePayload, Set.of("statDate", "steps", "distanceKm",
                    "caloriesKcal", "metMinutes"));
            // statDate must be an ISO date such as 2024-05-01 for toJson to succeed, because
            // LocalDate.parse there is the only check of its format.
            requireTextField(sourcePayload, "statDate");
            // At least one of the four measures must be present, so a payload with only statDate
            // fails. Presence is by key, so a JSON null value counts here and then fails in the
            // optional check.
            if (!sourcePayload.has("steps") && !sourcePayload.has("distanceKm")
                    && !sourcePayload.has("caloriesKcal") && !sourcePayload.has("metMinutes")) {
                throw new IllegalArgumentException("活动记录缺少业务数值字段");
            }
            requireOptionalInteger(sourcePayload, "steps", 0, 200_000);
            requireOptionalNumber(sourcePayload, "distanceKm", 0, 1000);
            requireOptionalNumber(sourcePayload, "caloriesKcal", 0, 100_000);
            requireOptionalNumber(sourcePayload, "metMinutes", 0, 20_000);
            return new ActivityDto(metricRecord, sourcePayload, sourceTimezone);
        }

        @Override
        JsonObject toJson() {
            JsonObject object = baseJson("activity_daily");
            copy(object, "statDate", required(sourcePayload, "statDate"));
            // measuredAt becomes the last millisecond of statDate in the batch zone: 2024-05-01 at
            // UTC+08:00 gives 2024-05-01T15:59:59.999Z.
            long measuredAt = LocalDate.parse(sourcePayload.get("statDate").getAsString())
                    .atTime(23, 59, 59, 999_000_000)
                    .atZone(sourceTimezone)
                    .toInstant()
                    .toEpochMilli();
            object.addProperty("measuredAt", formatUtcMillis(measuredAt));
            copyOptionalFields(object, sourcePayload,
                    Set.of("steps", "distanceKm", "caloriesKcal", "metMinutes"));
            return object;
        }
    }

    private static final class SportSessionDto extends UploadRecordDto {
        private SportSessionDto(WatchMetricRecord metricRecord,
                                JsonObject sourcePayload,
                                ZoneId sourceTimezone) {
            super(metricRecord, sourcePayload, sourceTimezone);
        }

        static SportSessionDto from(WatchMetricRecord metricRecord,
                                    JsonObject sourcePayload,
                                    ZoneId sourceTimezone) {
            // Unlike the other shapes, every listed field here is required.
            requireOnlyFields(sourcePayload, Set.of("sportType", "startAt", "stopAt",
                    "sportDurationSec", "steps", "distanceKm", "caloriesKcal",
                    "avgHeartRate", "pauseCount", "pauseTimeSec", "crc"));
            requireInteger(sourcePayload, "sportType", 0, 300);
            requireTextField(sourcePayload, "startAt");
            requireTextField(sourcePayload, "stopAt");
            // Duration and pause time allow up to one week, 604800 seconds. Duration is not
            // compared with the start-to-stop span.
            requireInteger(sourcePayload, "sportDurationSec", 0, 7 * 24 * 60 * 60);
            requireInteger(sourcePayload, "steps", 0, 200_000);
            requireNumber(sourcePayload, "distanceKm", 0, 1000);
            requireNumber(sourcePayload, "caloriesKcal", 0, 100_000);
            requireInteger(sourcePayload, "avgHeartRate", 0, 250);
            requireInteger(sourcePayload, "pauseCount", 0, 10_000);
            requireInteger(sourcePayload, "pauseTimeSec", 0, 7 * 24 * 60 * 60);
            // crc accepts any whole number that fits in a Java int, negatives included: -1 passes
            // and 2147483648 fails.
            requireInteger(sourcePayload, "crc", Integer.MIN_VALUE, Integer.MAX_VALUE);
            SportSessionDto dto = new SportSessionDto(metricRecord, sourcePayload, sourceTimezone);
            // stopAt is converted first, so if both times are malformed the error names stopAt.
            long stop = dto.localTimeToEpochMillis(sourcePayload.get("stopAt").getAsString(), "stopAt");
            long start = dto.localTimeToEpochMillis(sourcePayload.get("startAt").getAsString(), "startAt");
            // Zero-length sessions pass, because a stop equal to the start is allowed.
            if (stop < start) {
                throw new IllegalArgumentException("stopAt 不能早于 startAt");
            }
            return dto;
        }

        @Override
        JsonObject toJson() {
            JsonObject object = baseJson("sport_session");
            long start = localTimeToEpochMillis(sourcePayload.get("startAt").getAsString(), "startAt");
            long stop = localTimeToEpochMillis(sourcePayload.get("stopAt").getAsString(), "stopAt");
            // measuredAt is replaced by the stop instant. Start and stop are emitted as UTC
            // strings, not as the payload's local text.
            object.addProperty("measuredAt", formatUtcMillis(stop));
            object.addProperty("startAt", formatUtcMillis(start));
            object.addProperty("stopAt", formatUtcMillis(stop));
            copy(object, "sportType", required(sourcePayload, "sportType"));
            copy(object, "sportDurationSec", required(sourcePayload, "sportDurationSec"));
            copy(object, "steps", required(sourcePayload, "steps"));
            copy(object, "distanceKm", required(sourcePayload, "distanceKm"));
            copy(object, "caloriesKcal", required(sourcePayload, "caloriesKcal"));
            copy(object, "avgHeartRate", required(sourcePayload, "avgHeartRate"));
            copy(object, "pauseCount", required(sourcePayload, "pauseCount"));
            copy(object, "pauseTimeSec", required(sourcePayload, "pauseTimeSec"));
            copy(object, "crc", required(sourcePayload, "crc"));
            return object;
        }
    }

    /**
     * Copies each named field that is present and skips missing keys. Output key order follows the
     * set's iteration order.
     */
    private static void copyOptionalFields(JsonObject targetPayload,
                                           JsonObject sourcePayload,
                                           Set<String> optionalFieldNames) {
        for (String fieldName : optionalFieldNames) {
            copyOptional(targetPayload, fieldName, sourcePayload.get(fieldName));
        }
    }

    /**
     * Only a missing key is skipped. A present value that is not a primitive, including JSON null,
     * still throws through copy.
     */
    private static void copyOptional(JsonObject targetPayload,
                                     String fieldName,
                                     JsonElement sourceValue) {
        if (sourceValue != null) {
            UploadRecordDto.copy(targetPayload, fieldName, sourceValue);
        }
    }

    /**
     * Length is counted in UTF-16 chars on the untrimmed value. Blank-only strings fail, while
     * leading or trailing spaces count toward the limit and are kept.
     */
    private static String requireLength(String value, String fieldName, int maximumLength) {
        if (value == null || value.trim().isEmpty() || value.length() > maximumLength) {
            throw new IllegalArgumentException(fieldName + " 长度必须为 1-" + maximumLength);
        }
        return value;
    }
}
