/*
 * Sends blocking JSON POST requests through the injected OkHttp client to bind a watch, reissue or
 * refresh its sync credential, unbind it, and revoke a credential. Bind, reissue, unbind and
 * revoke authenticate with a user access token, while refresh uses the device sync token held in
 * the current credential. Every response must first carry code 0 and message "success". Credential
 * responses then go through parseCredential, which combines the response data with account and
 * member ids from a WatchMemberContext to build a DeviceSyncCredential. Transport, HTTP, business
 * and format failures all surface as IOException, and blank inputs surface as
 * IllegalArgumentException.
 */
package com.bridatra.watch.security;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bridatra.watch.bridge.WatchMemberContext;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 通用 HTTP 设备绑定接口客户端。
 *
 * <p>职责边界：
 * <ul>
 *   <li>向后端提交 JSON 格式的设备绑定、凭证重新签发、刷新、解绑与撤销请求；</li>
 *   <li>使用临时用户访问令牌或设备同步令牌通过 Bearer header 鉴权；</li>
 *   <li>提交已验证的可信会话快照；</li>
 *   <li>解析 data.deviceId、data.deviceSyncToken、data.expiresAt（epoch ms，支持数字或 Instant 文本）、data.credentialVersion。</li>
 * </ul>
 * </p>
 *
 * <p>线程模型：所有请求方法都是阻塞方法，调用前必须先离开 Android 主线程。</p>
 */
public final class DeviceBindingHttpClient {

    /** 手表生命周期请求头。 */
    private static final String PHONE_SESSION_HEADER = "X-Phone-Session-Id";

    /** JSON 媒体类型。 */
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");

    /** OkHttp 客户端。 */
    private final OkHttpClient httpClient;

    /** JSON 解析器。 */
    private final Gson gson;

    /**
     * 构造函数。
     *
     * @param httpClient OkHttp 客户端，不能为空
     * @param gson      JSON 解析器，不能为空
     */
    public DeviceBindingHttpClient(OkHttpClient httpClient, Gson gson) {
        // Null dependencies fail here with NullPointerException, so every request method can use
        // both fields without checks.
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient 不能为空");
        this.gson = Objects.requireNonNull(gson, "gson 不能为空");
    }

    /**
     * 将可信会话绑定到后端，并返回同步凭证。
     *
     * <p><b>禁止在 Android 主线程调用。</b></p>
     *
     * @param bindUrl            绑定接口地址，不能为空
     * @param temporaryUserAccessToken 临时用户访问令牌
     * @param memberContext      会员标识映射，不能为空且必须包含完整佩戴者标识
     * @param verifiedSessionSnapshot 已验证的可信会话快照
     * @param expectedVersion 当前手表本地凭证版本，不能为负
     * @return 后端签发的设备同步凭证
     * @throws IOException 网络异常、HTTP 非 2xx、响应解析失败时抛出
     */
    public DeviceSyncCredential bind(
            String bindUrl,
            String temporaryUserAccessToken,
            WatchMemberContext memberContext,
            VerifiedEvmeroSessionSnapshot verifiedSessionSnapshot,
            long expectedVersion) throws IOException {
        // The null test short-circuits before hasCompleteWearerIdentity is called, and both
        // argument checks run before any payload is built or any network call is made.
        if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
            throw new IllegalArgumentException("绑定必须提供完整佩戴者上下文");
        }
        // Zero is accepted; only negative versions are rejected.
        if (expectedVersion < 0L) {
            throw new IllegalArgumentException("expectedVersion 不能为负");
        }
        // Each field is read from the snapshot, so a null snapshot throws NullPointerException
        // here rather than IOException.
        JsonObject payload = new JsonObject();
        payload.addProperty("deviceId", verifiedSessionSnapshot.getDeviceId());
        payload.addProperty("vendorCode", verifiedSessionSnapshot.getVendorCode());
        payload.addProperty("deviceName", verifiedSessionSnapshot.getDeviceName());
        payload.addProperty("model", verifiedSessionSnapshot.getModel());
        payload.addProperty("macAddress", verifiedSessionSnapshot.getMacAddress());
        payload.addProperty("firmwareVersion", verifiedSessionSnapshot.getFirmwareVersion());
        payload.addProperty("watchday", verifiedSessionSnapshot.getWatchday());
        payload.addProperty("expectedVersion", expectedVersion);
        // The capabilities are converted with toJsonTree, so they are sent as nested JSON rather
        // than as a quoted string.
        payload.add("capabilities", gson.toJsonTree(verifiedSessionSnapshot.capabilities()));
        RequestBody body = RequestBody.create(gson.toJson(payload), JSON_MEDIA_TYPE);

        // requireText throws IllegalArgumentException for a blank URL or token and sends the
        // trimmed value, so " abc " goes out as "Bearer abc".
        Request request = new Request.Builder()
                .url(requireText(bindUrl, "bindUrl"))
                .header("Authorization", "Bearer "
                        + requireText(temporaryUserAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .post(body)
                .build();

        // The call blocks until the response arrives, and try-with-resources closes the response
        // once the body has been read.
        try (Response response = httpClient.newCall(request).execute()) {
            // A missing body becomes "", which parseCredential later rejects as a format error.
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // The error text is capped so long bodies stay readable; a 300-character body
                // keeps only its first 240 characters, and newlines become spaces so the message
                // stays on one line.
                String message = responseBody.length() > 240
                        ? responseBody.substring(0, 240)
                        : responseBody;
                throw new IOException("设备绑定请求失败，HTTP "
                        + response.code()
                        + " expectedVersion=" + expectedVersion
                        + " body=" + message.replace('\n', ' '));
            }
            // The response's session header is passed on as the fallback in case the data object
            // has no phoneSessionId.
            return parseCredential(responseBody,
                    response.header(PHONE_SESSION_HEADER),
                    memberContext);
        }
    }

    /**
     * 使用临时用户访问令牌向后端申请重新签发凭证。
     *
     * @param reissueUrl 后端重新签发接口
     * @param temporaryUserAccessToken 手表当前账号的访问令牌
     * @param currentCredential 本机当前凭证
     * @return 后端签发的新凭证
     */
    public DeviceSyncCredential reissueCredential(
            String reissueUrl,
            String temporaryUserAccessToken,
            DeviceSyncCredential currentCredential) throws IOException {
        // The session id is checked before anything else, so a blank id fails without sending a
        // request.
        String sessionId = requireText(currentCredential.getPhoneSessionId(), "phoneSessionId");
        // A timestamp one hour before the current UTC time, formatted with its offset, so it ends
        // in "Z".
        String queueOldestCreatedAt = OffsetDateTime.now(ZoneOffset.UTC)
                .minusHours(1)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        JsonObject payload = new JsonObject();
        payload.addProperty("deviceId", currentCredential.getDeviceId());
        payload.addProperty("wearerSubjectId", currentCredential.getWearerSubjectId());
        payload.addProperty("queueOldestCreatedAt", queueOldestCreatedAt);
        payload.addProperty("phoneSessionId", sessionId);
        // The session id is sent both in the JSON body and in the lifecycle header.
        Request request = new Request.Builder()
                .url(requireText(reissueUrl, "reissueUrl"))
                .header("Authorization", "Bearer "
                        + requireText(temporaryUserAccessToken, "userAccessToken"))
                .header(PHONE_SESSION_HEADER, sessionId)
                .header("Accept", "application/json")
                .post(RequestBody.create(gson.toJson(payload), JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("同步凭证重新签发失败，HTTP " + response.code());
            }
            // The context carries the current credential's account, member and wearer ids, which
            // parseCredential uses for the new credential when the response does not supply them.
            WatchMemberContext context = new WatchMemberContext(currentCredential.getAccountId(),
                    currentCredential.getMemberId(), currentCredential.getWearerSubjectId(),
                    "account:" + currentCredential.getAccountId(), true, "unknown", "unknown",
                    null);
            return parseCredential(body, response.header(PHONE_SESSION_HEADER), context);
        }
    }

    /**
     * 使用旧凭证向后端滚动交换新凭证。
     *
     * @param refreshUrl 后端刷新接口
     * @param currentCredential 本机当前凭证
     * @return 后端新签发的凭证
     * @throws IOException 网络异常、HTTP 非 2xx、响应解析失败时抛出
     */
    public DeviceSyncCredential refreshCredential(
            String refreshUrl,
            DeviceSyncCredential currentCredential) throws IOException {
        // Refresh authenticates with the credential's own device sync token rather than a user
        // token, and it sends an empty JSON object as its body.
        Request request = new Request.Builder()
                .url(requireText(refreshUrl, "refreshUrl"))
                .header("Authorization", "Bearer "
                        + requireText(currentCredential.getDeviceSyncToken(), "deviceSyncToken"))
                .header(PHONE_SESSION_HEADER,
                        requireText(currentCredential.getPhoneSessionId(), "phoneSessionId"))
                .header("Accept", "application/json")
                .post(RequestBody.create("{}", JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("同步凭证刷新失败，HTTP " + response.code());
            }
            // Rebuilt from the old credential in the same way as in reissueCredential, so the
            // account and member ids carry over to the refreshed credential.
            WatchMemberContext context = new WatchMemberContext(currentCredential.getAccountId(),
                    currentCredential.getMemberId(), currentCredential.getWearerSubjectId(),
                    "account:" + currentCredential.getAccountId(), true, "unknown", "unknown",
                    null);
            return parseCredential(responseBody,
                    response.header(PHONE_SESSION_HEADER), context);
        }
    }

    /**
     * 执行解绑。
     *
     * @param unbindUrl 解绑接口地址
     * @param temporaryUserAccessToken 临时用户访问令牌
     * @return 后端返回的最近佩戴者线索
     */
    public DeviceUnbindResponse unbind(
            String unbindUrl,
            String temporaryUserAccessToken) throws IOException {
        // Unbind sends no session header, only the user token and an empty JSON body.
        Request request = new Request.Builder()
                .url(requireText(unbindUrl, "unbindUrl"))
                .header("Authorization", "Bearer "
                        + requireText(temporaryUserAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .post(RequestBody.create("{}", JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("设备解绑请求失败，HTTP " + response.code());
            }
            return parseUnbindResponse(responseBody);
        }
    }

    /**
     * 撤销凭证。
     *
     * @param revokeUrl 后端撤销接口地址
     * @param temporaryUserAccessToken 临时用户访问令牌
     */
    public void revokeCredential(
            String revokeUrl,
            String temporaryUserAccessToken) throws IOException {
        // Passing null means revoke sends no session header, and the response is only checked for
        // business success.
        executeSuccessfulPost(revokeUrl, temporaryUserAccessToken, null);
    }

    private void executeSuccessfulPost(
            String url,
            String temporaryUserAccessToken,
            String phoneSessionId) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(requireText(url, "endpointUrl"))
                .header("Authorization", "Bearer " + requireText(
                        temporaryUserAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .post(RequestBody.create("{}", JSON_MEDIA_TYPE));
        // A null or blank session id leaves the header out, and a non-blank one is sent trimmed.
        if (phoneSessionId != null && !phoneSessionId.trim().isEmpty()) {
            builder.header(PHONE_SESSION_HEADER, phoneSessionId.trim());
        }
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("设备生命周期请求失败，HTTP " + response.code());
            }
            // The body must still be a success envelope even though none of its data is read.
            ensureBusinessSuccess(responseBody);
        }
    }

    /**
     * 解析标准后端响应。
     *
     * @param responseBody 后端原始 JSON 响应
     * @param phoneSessionHeader 响应头中的 phoneSessionId，body 未提供时作为补充
     * @param memberContext 与本次请求对应的会员标识映射
     * @return 结构化同步凭证
     * @throws IOException 当响应非法或缺少关键字段时抛出
     */
    private DeviceSyncCredential parseCredential(
            String responseBody,
            String phoneSessionHeader,
            WatchMemberContext memberContext) throws IOException {
        try {
            // A body that is not a JSON object makes getAsJsonObject throw, and the
            // RuntimeException catch below turns that into an IOException.
            JsonObject root = JsonParser.parseString(requireText(responseBody, "responseBody"))
                    .getAsJsonObject();
            // The business result is checked before any data field is read, so a failure envelope
            // never reaches the field checks.
            ensureBusinessSuccess(root);
            JsonObject data = root.getAsJsonObject("data");
            // Only the presence of the four fields is checked here; their types and values are
            // checked as they are converted below.
            if (data == null
                    || !data.has("deviceId")
                    || !data.has("deviceSyncToken")
                    || !data.has("expiresAt")
                    || !data.has("credentialVersion")) {
                throw new IOException("设备绑定响应缺少同步凭证字段");
            }
            // The response's wearer id takes precedence, and the context's wearer id is used only
            // when the response field is absent, null or blank.
            String responseWearerSubjectId = readTextField(data, "wearerSubjectId");
            String wearerSubjectId = responseWearerSubjectId == null
                    ? memberContext.getWearerSubjectId()
                    : responseWearerSubjectId;
            // The session id in the body takes precedence over the response header.
            String responseSessionId = readTextField(data, "phoneSessionId");
            String phoneSessionId = responseSessionId == null
                    ? phoneSessionHeader
                    : responseSessionId;
            if (wearerSubjectId == null || phoneSessionId == null) {
                throw new IOException("设备绑定响应缺少归属字段或 phoneSessionId");
            }
            // The account and member ids always come from the context and never from the response.
            // The constructor's checks, such as version >= 1, throw IllegalArgumentException,
            // which is wrapped below.
            return new DeviceSyncCredential(
                    memberContext.getAccountId(),
                    memberContext.getMemberId(),
                    wearerSubjectId,
                    data.get("deviceId").getAsString(),
                    data.get("deviceSyncToken").getAsString(),
                    parseExpiresAt(data.get("expiresAt")),
                    parseCredentialVersion(data.get("credentialVersion")),
                    phoneSessionId);
        } catch (IOException exception) {
            // IOExceptions are rethrown unchanged so their specific messages are not replaced by
            // the generic wrapper below.
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("设备绑定响应格式非法", exception);
        }
    }

    /** 解析 credentialVersion：数字直接读取，文本必须全部为数字。 */
    private static long parseCredentialVersion(JsonElement value) {
        // A JSON null value passes the has() check in parseCredential, so it is rejected here.
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("credentialVersion 不能为空");
        }
        // A JSON number is returned as is. For example, 3 yields 3, and any value below 1 is later
        // rejected by the DeviceSyncCredential constructor.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsLong();
        }
        // Text is trimmed first, so " 7 " becomes 7, while "-3" or "v2" fails the digit check. "0"
        // passes the check here but is rejected by the credential constructor.
        String text = value.getAsString().trim();
        if (!text.matches("\\d+")) {
            throw new IllegalArgumentException("credentialVersion 必须是正整数");
        }
        return Long.parseLong(text);
    }

    /** 支持 epoch ms 数字，也支持 ISO Instant 文本。 */
    private static long parseExpiresAt(JsonElement value) {
        // A number is taken as epoch milliseconds without conversion.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsLong();
        }
        // Text must be an ISO instant such as one ending in "Z". Anything else makes Instant.parse
        // throw a RuntimeException, which parseCredential wraps as an IOException.
        return Instant.parse(value.getAsString()).toEpochMilli();
    }

    /**
     * Returns null for a field that is absent, JSON null or blank, and otherwise returns the
     * trimmed text, which lets callers fall back to another source.
     */
    private static String readTextField(JsonObject object, String fieldName) {
        if (object == null || !object.has(fieldName) || object.get(fieldName).isJsonNull()) {
            return null;
        }
        String value = object.get(fieldName).getAsString();
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Used when only the success envelope matters; empty or non-object bodies become IOException
     * instead of escaping as runtime errors.
     */
    private static void ensureBusinessSuccess(String responseBody) throws IOException {
        try {
            ensureBusinessSuccess(JsonParser.parseString(requireText(responseBody, "responseBody"))
                    .getAsJsonObject());
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("设备生命周期响应格式非法", exception);
        }
    }

    /**
     * Both conditions must hold, for example {"code":0,"message":"success"}. A code of 0 with the
     * message "ok" fails, and so does a missing code.
     */
    private static void ensureBusinessSuccess(JsonObject root) throws IOException {
        if (!root.has("code") || root.get("code").getAsInt() != 0
                || !root.has("message") || !"success".equals(root.get("message").getAsString())) {
            throw new IOException("设备生命周期业务响应未成功");
        }
    }

    /**
     * An unbind response needs only the success envelope; its data object is optional.
     */
    private static DeviceUnbindResponse parseUnbindResponse(String responseBody) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(requireText(responseBody, "responseBody"))
                    .getAsJsonObject();
            ensureBusinessSuccess(root);
            JsonObject data = root.getAsJsonObject("data");
            // With no data object, the result has null ids and sanitizeRequired set to false.
            if (data == null) {
                return DeviceUnbindResponse.empty();
            }
            // Each id falls back to null when it is absent or blank, and sanitizeRequired is true
            // only when the field is present and true.
            return new DeviceUnbindResponse(
                    readTextField(data, "lastActiveWearerSubjectId"),
                    readTextField(data, "lastActiveMemberId"),
                    data.has("sanitizeRequired")
                            && data.get("sanitizeRequired").getAsBoolean());
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("设备解绑响应格式非法", exception);
        }
    }

    /**
     * 校验非空文本。
     */
    private static String requireText(String value, String fieldName) {
        // Used for URLs, tokens, session ids and response bodies; returns the trimmed value and
        // throws IllegalArgumentException for null or blank input.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    /** 结构化解绑响应内容。 */
    public static final class DeviceUnbindResponse {
        private final String lastActiveWearerSubjectId;
        private final String lastActiveMemberId;
        private final boolean sanitizeRequired;

        public DeviceUnbindResponse(String lastActiveWearerSubjectId,
                                    String lastActiveMemberId,
                                    boolean sanitizeRequired) {
            this.lastActiveWearerSubjectId = lastActiveWearerSubjectId;
            this.lastActiveMemberId = lastActiveMemberId;
            this.sanitizeRequired = sanitizeRequired;
        }

        /**
         * Used when the unbind response carries no data object.
         */
        public static DeviceUnbindResponse empty() {
            return new DeviceUnbindResponse(null, null, false);
        }

        public String getLastActiveWearerSubjectId() { return lastActiveWearerSubjectId; }
        public String getLastActiveMemberId() { return lastActiveMemberId; }
        public boolean isSanitizeRequired() { return sanitizeRequired; }
    }
}
