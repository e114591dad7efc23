/*
 * Sends device preference snapshots to and from a remote HTTP endpoint with a bearer token, using
 * an OkHttpClient. fetchSnapshot does a GET, saveSnapshot a PUT and reportApplyResult a POST, and
 * the two build methods assemble the maps that the PUT and POST send as JSON. Each call reads the
 * whole body and throws IOException on a non-2xx status. It then requires the JSON envelope to
 * carry code 0 and message "success". The two snapshot calls also parse the "data" object into an
 * immutable PreferenceSnapshotResponse.
 */
package com.bridatra.watch.preference;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 设备偏好快照 HTTP 客户端。
 */
public final class DevicePreferenceHttpClient {
    /**
     * Content type for the PUT and POST bodies that Gson serializes from the request maps.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final Gson gson;

    public DevicePreferenceHttpClient(OkHttpClient httpClient, Gson gson) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient 不能为空");
        this.gson = Objects.requireNonNull(gson, "gson 不能为空");
    }

    /**
     * 查询服务端快照。
     *
     * <p>命中返回 {@code configured=true} 与 {@code configDocument}；未命中返回 {@code configured=false}。</p>
     */
    public PreferenceSnapshotResponse fetchSnapshot(String endpointUrl, String userAccessToken) throws IOException {
        // requireText trims the url and token and throws IllegalArgumentException for null or
        // blank input before any request is built, so callers see an unchecked exception here
        // rather than IOException.
        Request request = new Request.Builder()
                .url(requireText(endpointUrl, "url"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .get()
                .build();
        // try-with-resources closes the response on every path, including the throws below, which
        // releases the connection.
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read before the status check so the stream is consumed, and a missing
            // body becomes "". An empty body later fails requireText inside parseSnapshotResponse
            // and surfaces as the "format invalid" IOException.
            String responseBody = response.body() == null ? "" : response.body().string();
            // isSuccessful accepts only 200–299. For example, a 404 throws IOException ending in
            // "HTTP 404", and the body text is dropped.
            if (!response.isSuccessful()) {
                throw new IOException("设备偏好查询失败，HTTP " + response.code());
            }
            return parseSnapshotResponse(responseBody);
        }
    }

    /**
     * 保存服务端快照（PUT）。
     */
    public PreferenceSnapshotResponse saveSnapshot(String endpointUrl, String userAccessToken, Map<String, Object> requestBody)
            throws IOException {
        Request request = new Request.Builder()
                .url(requireText(endpointUrl, "url"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .put(RequestBody.create(gson.toJson(requestBody), JSON_MEDIA_TYPE))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("设备偏好保存失败，HTTP " + response.code());
            }
            return parseSnapshotResponse(responseBody);
        }
    }

    /**
     * 写回结果上报（POST）。
     */
    public void reportApplyResult(String endpointUrl, String userAccessToken, Map<String, Object> requestBody)
            throws IOException {
        Request request = new Request.Builder()
                .url(requireText(endpointUrl, "url"))
                .header("Authorization", "Bearer " + requireText(userAccessToken, "userAccessToken"))
                .header("Accept", "application/json")
                .post(RequestBody.create(gson.toJson(requestBody), JSON_MEDIA_TYPE))
                .build();
        // The body is read before the status check and the response is closed by
        // try-with-resources, as in the snapshot calls.
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("设备偏好写回结果上报失败，HTTP " + response.code());
            }
            // Unlike the snapshot calls, this parse is not wrapped. A body that is not a JSON
            // object therefore raises Gson's unchecked exceptions instead of IOException.
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            ensureBusinessSuccess(root);
        }
    }

    /** 组装保存请求体。 */
    public Map<String, Object> buildSaveRequest(
            String vendorCode,
            String hardwareIdentity,
            JsonObject configDocument,
            String capabilitiesFingerprint,
            String firmwareVersion,
            String sourceDeviceId) {
        // The document's request map comes first. The keys put below replace any entries of the
        // same name already in it.
        Map<String, Object> payload = WatchDevicePreferenceDocument.toRequestMap(configDocument, gson);
        payload.put("vendorCode", vendorCode);
        payload.put("hardwareIdentity", hardwareIdentity);
        // Optional fields are added only when non-null, so the key is left out rather than sent as
        // a null value.
        if (capabilitiesFingerprint != null) {
            payload.put("capabilitiesFingerprint", capabilitiesFingerprint);
        }
        if (firmwareVersion != null) {
            payload.put("firmwareVersion", firmwareVersion);
        }
        if (sourceDeviceId != null) {
            payload.put("sourceDeviceId", sourceDeviceId);
        }
        return payload;
    }

    /** 组装回传请求体（用于 apply-result 上报写入结果）。 */
    public Map<String, Object> buildApplyResultRequest(
            String vendorCode,
            String hardwareIdentity,
            String applyStatus,
            Object applyErrorJson) {
        // LinkedHashMap keeps insertion order, so the serialized JSON lists keys in this order.
        // The first three are put even when null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("vendorCode", vendorCode);
        map.put("hardwareIdentity", hardwareIdentity);
        map.put("applyStatus", applyStatus);
        if (applyErrorJson != null) {
            map.put("applyErrorJson", applyErrorJson);
        }
        return map;
    }

    /**
     * Shared by fetch and save: it checks the envelope, then requires a "data" object and reads
     * its fields. Every failure comes out as IOException.
     */
    private PreferenceSnapshotResponse parseSnapshotResponse(String responseBody) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(requireText(responseBody, "responseBody")).getAsJsonObject();
            ensureBusinessSuccess(root);
            // getAsJsonObject returns null when "data" is absent. A non-object value throws
            // ClassCastException, which is caught below as a format error.
            JsonObject data = root.getAsJsonObject("data");
            if (data == null) {
                throw new IOException("设备偏好响应缺少 data");
            }
            // A missing "configured" counts as false.
            boolean configured = data.has("configured") && data.get("configured").getAsBoolean();
            // The document is kept only when configured is true and configJson is an object. For
            // example, configured=true with configJson null yields configured=true and a null
            // document.
            JsonObject configDocument = configured && data.has("configJson") && data.get("configJson").isJsonObject()
                    ? data.getAsJsonObject("configJson")
                    : null;
            String schemaVersion = readNullableText(data, "schemaVersion");
            String hardwareIdentity = readNullableText(data, "hardwareIdentity");
            return new PreferenceSnapshotResponse(configured, configDocument, schemaVersion, hardwareIdentity);
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("设备偏好响应格式非法", exception);
        }
    }

    /**
     * Both keys must be present, code must equal 0 and message must equal "success" exactly
     * (case-sensitive). For example, {"code":0,"message":"OK"} fails.
     */
    private static void ensureBusinessSuccess(JsonObject root) throws IOException {
        if (!root.has("code")
                || root.get("code").getAsInt() != 0
                || !root.has("message")
                || !"success".equals(root.get("message").getAsString())) {
            throw new IOException("设备偏好业务响应未成功");
        }
    }

    /**
     * Returns the trimmed string, or null when the field is absent, JSON null or blank. For
     * example, " v2 " becomes "v2".
     */
    private static String readNullableText(JsonObject data, String field) {
        if (data == null || !data.has(field) || data.get(field).isJsonNull()) {
            return null;
        }
        String value = data.get(field).getAsString();
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Returns the trimmed value, so callers use the trimmed url and token.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " 不能为空");
        }
        return value.trim();
    }

    /** 远端快照响应。 */
    public static final class PreferenceSnapshotResponse {
        private final boolean configured;
        private final JsonObject configDocument;
        private final String schemaVersion;
        private final String hardwareIdentity;

        PreferenceSnapshotResponse(
                boolean configured,
                JsonObject configDocument,
                String schemaVersion,
                String hardwareIdentity) {
            this.configured = configured;
            this.configDocument = configDocument;
            this.schemaVersion = schemaVersion;
            this.hardwareIdentity = hardwareIdentity;
        }

        public boolean isConfigured() {
            return configured;
        }

        public JsonObject getConfigDocument() {
            return configDocument;
        }

        public String getSchemaVersion() {
            return schemaVersion;
        }

        public String getHardwareIdentity() {
            return hardwareIdentity;
        }
    }
}
