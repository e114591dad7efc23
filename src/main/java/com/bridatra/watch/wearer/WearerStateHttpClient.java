/*
 * Wraps three authenticated JSON calls about a device's wearer: a GET that reads the current
 * state, a PUT that sets a target wearer, and a POST that submits a handover. Each call builds an
 * OkHttp request with a trimmed bearer token and runs it synchronously. A non-2xx status becomes
 * an IOException; otherwise the body text goes to one shared parser. The parser accepts only an
 * envelope whose code is 0 and message is "success", then maps its data object into an immutable
 * WearerStateResponse. The two nested request classes are serialized by the injected Gson as the
 * PUT and POST bodies.
 */
package com.bridatra.watch.wearer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 佩戴者状态 HTTP 客户端。
 *
 * 说明：
 * 1. 只负责调用接口并解析 JSON 结果。
 * 2. 这里不保存任何 token，也不直接操作页面。
 */
public final class WearerStateHttpClient {

    /**
     * Custom header for the phone session id; only the handover submission sends it.
     */
    private static final String PHONE_SESSION_HEADER = "X-Phone-Session-Id";

    /**
     * Content type for the Gson-serialized PUT and POST bodies.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;

    private final Gson gson;

    /**
     * Both collaborators are required up front, so a null fails here with NullPointerException
     * rather than on the first call; the instance keeps no other state of its own.
     */
    public WearerStateHttpClient(OkHttpClient httpClient, Gson gson) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient 不能为空");
        this.gson = Objects.requireNonNull(gson, "gson 不能为空");
    }

    /**
     * 查询当前设备的佩戴者状态。
     */
    public WearerStateResponse fetchWearerState(String wearerStateUrl, String userAccessToken) throws IOException {
        // URL and token are trimmed by requireText; a blank one throws IllegalArgumentException
        // before any network call, which a caller catching only IOException will not see.
        Request request = new Request.Builder()
                .url(requireText(wearerStateUrl, "wearerStateUrl"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .get()
                .build();
        // execute blocks the calling thread; try-with-resources closes the response and its body
        // on every path, including when an IOException is thrown.
        try (Response response = httpClient.newCall(request).execute()) {
            // A missing body becomes an empty string, which the parser then reports as a malformed
            // response.
            String responseText = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // The error body is cut to its first 240 characters, so a 1000-character error
                // page contributes only characters 0 to 239; newlines are then turned into spaces
                // to keep the message on one line.
                String preview = responseText.length() > 240 ? responseText.substring(0, 240) : responseText;
                throw new IOException("佩戴者状态查询失败，HTTP " + response.code() + " body=" + preview.replace('\n', ' '));
            }
            return parseWearerStateResponse(responseText);
        }
    }

    /**
     * 更新当前设备的目标佩戴者。
     */
    public WearerStateResponse updateWearerTarget(
            String wearerTargetUrl,
            String userAccessToken,
            WearerTargetUpdateRequest targetUpdateRequest
    ) throws IOException {
        // With Gson's default field naming, the body uses the keys deviceId, targetWearerSubjectId
        // and expectedVersion.
        Request request = new Request.Builder()
                .url(requireText(wearerTargetUrl, "wearerTargetUrl"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .put(RequestBody.create(gson.toJson(targetUpdateRequest), JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String responseText = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // Unlike the other two calls, this message carries only the status code and none
                // of the response body.
                throw new IOException("目标佩戴者更新失败，HTTP " + response.code());
            }
            return parseWearerStateResponse(responseText);
        }
    }

    /**
     * 提交当前设备的佩戴者交接结果。
     *
     * 说明：
     * 1. 交接事务 id 作为 Idempotency-Key 请求头发送。
     * 2. 这里只负责调用和解析，不负责保存业务真值。
     */
    public WearerStateResponse submitWearerHandover(
            String wearerHandoverUrl,
            String userAccessToken,
            String phoneSessionId,
            String handoverTransactionId,
            WearerHandoverSubmissionRequest handoverSubmissionRequest
    ) throws IOException {
        // This call also requires a phone session id and a transaction id; all five text inputs
        // are trimmed and must be non-blank. The transaction id is sent in the Idempotency-Key
        // header, and the body also carries it.
        Request request = new Request.Builder()
                .url(requireText(wearerHandoverUrl, "wearerHandoverUrl"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header(PHONE_SESSION_HEADER, requireText(phoneSessionId, "phoneSessionId"))
                .header("Idempotency-Key", requireText(handoverTransactionId, "handoverTransactionId"))
                .header("Accept", "application/json")
                .post(RequestBody.create(gson.toJson(handoverSubmissionRequest), JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String responseText = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                String preview = responseText.length() > 240 ? responseText.substring(0, 240) : responseText;
                throw new IOException("佩戴者交接提交失败，HTTP " + response.code() + " body=" + preview.replace('\n', ' '));
            }
            return parseWearerStateResponse(responseText);
        }
    }

    /**
     * 解析佩戴者状态响应。
     */
    private static WearerStateResponse parseWearerStateResponse(String responseBody) throws IOException {
        // Steps run in a fixed order: parse the text, check the envelope, then read data, so a
        // business failure is reported even when data is absent.
        try {
            // Blank text fails requireText, and a top-level array or primitive fails
            // getAsJsonObject; both are runtime exceptions turned into the malformed-response
            // IOException below.
            JsonObject root = JsonParser.parseString(requireText(responseBody, "responseBody")).getAsJsonObject();
            ensureBusinessSuccess(root);
            // Null only when the key is absent; a data value that is not an object, such as a
            // string or JSON null, makes the cast throw and is reported as malformed.
            JsonObject data = root.getAsJsonObject("data");
            if (data == null) {
                throw new IOException("佩戴者状态响应缺少 data");
            }
            // Optional text fields come back trimmed or as null. The two flags default to false
            // and version to 0 when their keys are missing, while a JSON null flag or version
            // throws and is reported as malformed.
            return new WearerStateResponse(
                    readNullableText(data, "deviceId"),
                    readNullableText(data, "bindingAccountId"),
                    readNullableText(data, "activeWearerSubjectId"),
                    readNullableText(data, "activeWearerKey"),
                    readNullableText(data, "targetWearerSubjectId"),
                    readNullableText(data, "targetWearerKey"),
                    readNullableText(data, "lastActiveMemberId"),
                    readNullableText(data, "lastActiveWearerSubjectId"),
                    parseHandoverState(data),
                    data.has("profileSyncPending") && data.get("profileSyncPending").getAsBoolean(),
                    data.has("sanitizeRequired") && data.get("sanitizeRequired").getAsBoolean(),
                    data.has("version") ? data.get("version").getAsLong() : 0L
            );
        } catch (IOException e) {
            // The two IOExceptions raised above keep their own messages; only runtime errors from
            // Gson or requireText are wrapped below, with the original kept as the cause.
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("佩戴者状态响应格式非法", e);
        }
    }

    /**
     * A missing, JSON null or blank handoverState maps to NONE. valueOf needs the exact,
     * case-sensitive constant name after trimming, and any other text maps to FAILED, so a
     * lowercase spelling of a valid name gives FAILED rather than an exception.
     */
    private static WatchHandoverState parseHandoverState(JsonObject data) {
        String handoverStateText = readNullableText(data, "handoverState");
        if (handoverStateText == null) {
            return WatchHandoverState.NONE;
        }
        try {
            return WatchHandoverState.valueOf(handoverStateText);
        } catch (IllegalArgumentException e) {
            return WatchHandoverState.FAILED;
        }
    }

    private static void ensureBusinessSuccess(JsonObject root) throws IOException {
        // Success needs code equal to 0 and message exactly "success"; code 0 with message "OK",
        // or with no message, fails. A non-numeric code makes getAsInt throw, which the caller
        // reports as malformed rather than as a business failure.
        if (root.has("code") && root.get("code").getAsInt() == 0 && root.has("message") && "success".equals(root.get("message").getAsString())) {
            return;
        }
        throw new IOException("佩戴者状态业务响应未成功");
    }

    /**
     * Returns null for a null object, a missing key, JSON null or whitespace-only text, and
     * otherwise the trimmed value, so " ab " becomes "ab". Numbers and booleans come back in their
     * string form; an object value throws.
     */
    private static String readNullableText(JsonObject jsonObject, String fieldName) {
        if (jsonObject == null || !jsonObject.has(fieldName) || jsonObject.get(fieldName).isJsonNull()) {
            return null;
        }
        String value = jsonObject.get(fieldName).getAsString();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Serves both arguments and response text: whitespace-only counts as empty, and the value used
     * afterwards is the trimmed one, so " abc " is used as "abc".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    /**
     * Immutable snapshot of one data object; any text field may be null, while handoverState never
     * is.
     */
    public static final class WearerStateResponse {
        private final String deviceId;

        private final String bindingAccountId;

        private final String activeWearerSubjectId;

        private final String activeWearerKey;

        private final String targetWearerSubjectId;

        private final String targetWearerKey;

        private final String lastActiveMemberId;

        private final String lastActiveWearerSubjectId;

        private final WatchHandoverState handoverState;

        private final boolean profileSyncPending;

        private final boolean sanitizeRequired;

        private final long version;

        /**
         * Package-private, so code outside this package cannot create instances; within this file
         * only the parser builds them.
         */
        WearerStateResponse(
                String deviceId,
                String bindingAccountId,
                String activeWearerSubjectId,
                String activeWearerKey,
                String targetWearerSubjectId,
                String targetWearerKey,
                String lastActiveMemberId,
                String lastActiveWearerSubjectId,
                WatchHandoverState handoverState,
                boolean profileSyncPending,
                boolean sanitizeRequired,
                long version
        ) {
            this.deviceId = deviceId;
            this.bindingAccountId = bindingAccountId;
            this.activeWearerSubjectId = activeWearerSubjectId;
            this.activeWearerKey = activeWearerKey;
            this.targetWearerSubjectId = targetWearerSubjectId;
            this.targetWearerKey = targetWearerKey;
            this.lastActiveMemberId = lastActiveMemberId;
            this.lastActiveWearerSubjectId = lastActiveWearerSubjectId;
            // Null is replaced by NONE, so getHandoverState never returns null.
            this.handoverState = handoverState == null ? WatchHandoverState.NONE : handoverState;
            this.profileSyncPending = profileSyncPending;
            this.sanitizeRequired = sanitizeRequired;
            this.version = version;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getBindingAccountId() {
            return bindingAccountId;
        }

        public String getActiveWearerSubjectId() {
            return activeWearerSubjectId;
        }

        public String getActiveWearerKey() {
            return activeWearerKey;
        }

        public String getTargetWearerSubjectId() {
            return targetWearerSubjectId;
        }

        public String getTargetWearerKey() {
            return targetWearerKey;
        }

        public String getLastActiveMemberId() {
            return lastActiveMemberId;
        }

        public String getLastActiveWearerSubjectId() {
            return lastActiveWearerSubjectId;
        }

        public WatchHandoverState getHandoverState() {
            return handoverState;
        }

        public boolean isProfileSyncPending() {
            return profileSyncPending;
        }

        public boolean isSanitizeRequired() {
            return sanitizeRequired;
        }

        public long getVersion() {
            return version;
        }
    }

    /**
     * 佩戴者交接提交请求。
     */
    public static final class WearerHandoverSubmissionRequest {
        /**
         * Gson serializes these fields, so the JSON uses fromWearerSubjectId and toWearerSubjectId
         * even though the constructor parameters are named previous and target.
         */
        private final String handoverTransactionId;

        private final String deviceId;

        private final String fromWearerSubjectId;

        private final String toWearerSubjectId;

        private final long expectedVersion;

        /**
         * Stored as the caller's trimmed text; no date format is checked here.
         */
        private final String activatedAt;

        private final String profileSyncStatus;

        private final boolean previousRecordsPersisted;

        private final boolean deviceSanitized;

        /**
         * Every text input except the previous wearer is trimmed and required; the previous wearer
         * may be null and is stored as given.
         */
        public WearerHandoverSubmissionRequest(
                String handoverTransactionId,
                String deviceId,
                String previousWearerSubjectId,
                String targetWearerSubjectId,
                long expectedVersion,
                String activatedAt,
                String profileSyncStatus
        ) {
            this.handoverTransactionId = requireText(handoverTransactionId, "handoverTransactionId");
            this.deviceId = requireText(deviceId, "deviceId");
            this.fromWearerSubjectId = previousWearerSubjectId;
            this.toWearerSubjectId = requireText(targetWearerSubjectId, "targetWearerSubjectId");
            this.expectedVersion = expectedVersion;
            this.activatedAt = requireText(activatedAt, "activatedAt");
            this.profileSyncStatus = requireText(profileSyncStatus, "profileSyncStatus");
            // Compares the arguments as passed: previous "s1" with target "s1" gives sameSubject
            // true and both flags false, while a null previous or previous "s2" gives both flags
            // true.
            boolean sameSubject = previousWearerSubjectId != null
                    && previousWearerSubjectId.equals(targetWearerSubjectId);
            this.previousRecordsPersisted = !sameSubject;
            this.deviceSanitized = !sameSubject;
        }

        public String getHandoverTransactionId() {
            return handoverTransactionId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getFromWearerSubjectId() {
            return fromWearerSubjectId;
        }

        public String getToWearerSubjectId() {
            return toWearerSubjectId;
        }

        /**
         * Returns the same value as getFromWearerSubjectId, under the constructor's parameter
         * name.
         */
        @Deprecated
        public String getPreviousWearerSubjectId() {
            return fromWearerSubjectId;
        }

        /**
         * Returns the same value as getToWearerSubjectId, under the constructor's parameter name.
         */
        @Deprecated
        public String getTargetWearerSubjectId() {
            return toWearerSubjectId;
        }

        public long getExpectedVersion() {
            return expectedVersion;
        }

        public String getActivatedAt() {
            return activatedAt;
        }

        /**
         * False only when the previous and target subjects were equal at construction.
         */
        public boolean isPreviousRecordsPersisted() {
            return previousRecordsPersisted;
        }

        public boolean isDeviceSanitized() {
            return deviceSanitized;
        }

        public String getProfileSyncStatus() {
            return profileSyncStatus;
        }
    }

    /**
     * 目标佩戴者更新请求。
     */
    public static final class WearerTargetUpdateRequest {
        private final String deviceId;

        private final String targetWearerSubjectId;

        private final long expectedVersion;

        /**
         * 创建新的目标更新请求。
         */
        public WearerTargetUpdateRequest(String deviceId, String targetWearerSubjectId, long expectedVersion) {
            // Both ids are trimmed and must be non-blank; expectedVersion is not range-checked, so
            // 0 or a negative value is sent unchanged.
            this.deviceId = requireText(deviceId, "deviceId");
            this.targetWearerSubjectId = requireText(targetWearerSubjectId, "targetWearerSubjectId");
            this.expectedVersion = expectedVersion;
        }

        /**
         * 返回设备 id。
         */
        public String getDeviceId() {
            return deviceId;
        }

        /**
         * 返回目标 subject id。
         */
        public String getTargetWearerSubjectId() {
            return targetWearerSubjectId;
        }

        /**
         * 返回期望版本号。
         */
        public long getExpectedVersion() {
            return expectedVersion;
        }
    }
}
