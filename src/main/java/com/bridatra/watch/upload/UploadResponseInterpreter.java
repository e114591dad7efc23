/*
 * Turns an upload response body into per-record outcomes, but only after checking the JSON field
 * by field. parse checks the top-level envelope, then data and the batch id, then the submitted
 * ids, then each rejected item. It then cross-checks the counts and marks every submitted id that
 * was not rejected as uploaded. The helpers throw MalformedUploadResponseException, and any other
 * RuntimeException raised inside parse is converted into one, so callers see a single exception
 * type for a bad response. No state is kept between calls.
 */
package com.bridatra.watch.upload;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** 按契约严格解析上传业务响应；任何响应形状异常都不能确认上传。 */
public final class UploadResponseInterpreter {
    /**
     * Ids must be exactly 64 lower-case hex characters, so upper-case hex is rejected.
     */
    private static final Pattern RAW_RECORD_ID_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * Closed set of reason codes. A rejected item with any other code fails the whole response.
     */
    private static final Set<String> REJECTION_REASON_CODES = Set.of(
            "RAW_RECORD_ID_MISMATCH", "INVALID_VALUE", "INVALID_UNIT", "INVALID_TIME",
            "INVALID_RECORD_TYPE", "INVALID_PACKAGE_FIELDS", "INVALID_SLEEP_STRUCTURE",
            "INVALID_ACTIVITY", "UNSUPPORTED_METRIC");

    public UploadBusinessResult parse(String responseBody, String expectedBatchId,
                                      List<String> submittedRawRecordIds) {
        try {
            // getAsJsonObject throws for a non-object root such as an array, and the outer catch
            // turns that into the generic format error.
            JsonObject root = JsonParser.parseString(requireText(responseBody)).getAsJsonObject();
            // The envelope must have exactly these five keys. data is checked separately once the
            // success fields pass.
            requireOnlyFields(root, Set.of("code", "message", "requestId", "serverTime", "data"), "响应顶层");
            boolean businessCodeZero = requireZeroIntegerCode(root);
            // message must equal success exactly after trimming. requestId and serverTime must be
            // non-blank strings, but their contents are not otherwise checked.
            if (!businessCodeZero || !"success".equals(requireString(root, "message"))
                    || requireString(root, "requestId").isEmpty()
                    || requireString(root, "serverTime").isEmpty()) {
                throw new MalformedUploadResponseException("上传业务响应未成功");
            }
            JsonObject data = requireObject(root, "data");
            requireOnlyFields(data, Set.of("batchId", "acceptedCount", "updatedCount", "rejectedCount",
                    "rejectedItems", "credentialReissueRequired"), "响应 data");
            // Both ids are trimmed and limited to 64 characters before the comparison, so
            // surrounding whitespace on either side does not count as a mismatch.
            if (!requireBatchId(expectedBatchId).equals(requireBatchId(requireString(data, "batchId")))) {
                throw new MalformedUploadResponseException("上传业务响应批次不匹配");
            }
            int acceptedCount = requireNonNegativeInteger(data, "acceptedCount");
            int updatedCount = requireNonNegativeInteger(data, "updatedCount");
            int rejectedCount = requireNonNegativeInteger(data, "rejectedCount");
            // Only the type is enforced. The flag must be a JSON boolean, and its value does not
            // affect the outcomes built here.
            requireBoolean(data, "credentialReissueRequired");
            JsonArray rejectedItems = requireArray(data, "rejectedItems");

            Map<String, UploadRecordOutcome> outcomes = new HashMap<>();
            Map<String, String> reasons = new HashMap<>();
            Set<String> submittedIdSet = new HashSet<>();
            // The submitted list is checked only after the response checks above, so a bad
            // response is reported before a missing submission.
            if (submittedRawRecordIds == null || submittedRawRecordIds.isEmpty()) {
                throw new MalformedUploadResponseException("缺少本批提交记录，无法确认上传结果");
            }
            for (String rawRecordId : submittedRawRecordIds) {
                // Each submitted id must match the pattern and appear once. This keeps
                // submittedIdSet.size() equal to the list size for the count check below.
                if (!submittedIdSet.add(requireRawRecordId(rawRecordId))) {
                    throw new MalformedUploadResponseException("本批提交记录包含重复 rawRecordId");
                }
            }

            Set<String> rejectedIdSet = new HashSet<>();
            for (JsonElement element : rejectedItems) {
                if (!element.isJsonObject()) {
                    throw new MalformedUploadResponseException("拒绝项格式非法");
                }
                JsonObject item = element.getAsJsonObject();
                requireOnlyFields(item, Set.of("rawRecordId", "reasonCode", "reasonMessage"), "拒绝项");
                String rawRecordId = requireRawRecordId(requireString(item, "rawRecordId"));
                // A rejected id must belong to this batch and appear only once. rejectedIdSet.add
                // returns false on a repeat.
                if (!submittedIdSet.contains(rawRecordId) || !rejectedIdSet.add(rawRecordId)) {
                    throw new MalformedUploadResponseException("拒绝项不属于本次提交或重复");
                }
                String reasonCode = requireString(item, "reasonCode");
                if (!REJECTION_REASON_CODES.contains(reasonCode)) {
                    throw new MalformedUploadResponseException("拒绝项 reasonCode 非法");
                }
                // reasonCode is only validated. The trimmed reasonMessage is what gets stored as
                // the reason.
                String reasonMessage = requireString(item, "reasonMessage");
                outcomes.put(rawRecordId, UploadRecordOutcome.REJECTED);
                reasons.put(rawRecordId, reasonMessage);
            }
            // Example: 10 submitted ids with 2 rejected items require rejectedCount 2 and
            // acceptedCount plus updatedCount equal to 8, such as 5 and 3. Any other split fails.
            if (rejectedCount != rejectedItems.size()
                    || acceptedCount + updatedCount + rejectedCount != submittedIdSet.size()) {
                throw new MalformedUploadResponseException("上传业务响应统计结果矛盾");
            }
            // Walks the original list, so every submitted id ends up with an outcome and
            // outcomeFor succeeds for each of them.
            for (String rawRecordId : submittedRawRecordIds) {
                if (!outcomes.containsKey(rawRecordId)) {
                    // 未被拒绝的记录均确认上传。
                    outcomes.put(rawRecordId, UploadRecordOutcome.UPLOADED);
                }
            }
            return new UploadBusinessResult(outcomes, reasons);
        } catch (MalformedUploadResponseException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new MalformedUploadResponseException("上传业务响应格式非法");
        }
    }

    private static String requireText(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new MalformedUploadResponseException("上传业务响应为空");
        }
        return value.trim();
    }

    /**
     * The value must be a JSON number that equals zero with no fractional digits. For example, 0
     * passes, while 0.0 fails because its scale is 1.
     */
    private static boolean requireZeroIntegerCode(JsonObject root) {
        JsonElement value = root.get("code");
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new MalformedUploadResponseException("code 必须是整数 0");
        }
        try {
            BigDecimal code = value.getAsBigDecimal();
            if (code.scale() > 0 || code.compareTo(BigDecimal.ZERO) != 0) {
                throw new MalformedUploadResponseException("code 必须是整数 0");
            }
            return true;
        } catch (NumberFormatException error) {
            throw new MalformedUploadResponseException("code 必须是整数 0");
        }
    }

    private static String requireBatchId(String value) {
        String trimmed = requireText(value);
        // Length is measured after trimming. requireText already rejects blank input, which gives
        // the 1 to 64 range.
        if (trimmed.length() > 64) {
            throw new MalformedUploadResponseException("batchId 长度必须为 1-64");
        }
        return trimmed;
    }

    private static String requireRawRecordId(String value) {
        String trimmed = requireText(value);
        if (!RAW_RECORD_ID_PATTERN.matcher(trimmed).matches()) {
            throw new MalformedUploadResponseException("rawRecordId 必须是 64 位小写十六进制");
        }
        return trimmed;
    }

    private static void requireOnlyFields(JsonObject object, Set<String> expected, String context) {
        // Set equality, so the object must hold exactly the expected keys, no more and no fewer.
        if (!object.keySet().equals(expected)) {
            throw new MalformedUploadResponseException(context + "字段缺失或包含未知字段");
        }
    }

    private static JsonObject requireObject(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonObject()) {
            throw new MalformedUploadResponseException(field + "必须是对象");
        }
        return value.getAsJsonObject();
    }

    private static JsonArray requireArray(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonArray()) {
            throw new MalformedUploadResponseException(field + "必须是数组");
        }
        return value.getAsJsonArray();
    }

    private static String requireString(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new MalformedUploadResponseException(field + "必须是非空字符串");
        }
        // JSON strings are trimmed and must be non-blank. A whitespace-only value fails with the
        // response-empty message rather than one naming the field.
        return requireText(value.getAsString());
    }

    private static int requireNonNegativeInteger(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new MalformedUploadResponseException(field + "必须是非负整数");
        }
        // Read as a double, so 3 and 3.0 both pass as 3, while 2.5, -1 and values above
        // Integer.MAX_VALUE fail.
        double number = value.getAsDouble();
        if (number < 0 || number != Math.rint(number) || number > Integer.MAX_VALUE) {
            throw new MalformedUploadResponseException(field + "必须是非负整数");
        }
        return (int) number;
    }

    private static boolean requireBoolean(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new MalformedUploadResponseException(field + "必须是布尔值");
        }
        return value.getAsBoolean();
    }
}
