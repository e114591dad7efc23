/*
 * Sends one watch data batch as a JSON POST and reports the HTTP outcome. upload serializes the
 * request with Gson and optionally hands the body to the payload logger. It then builds the
 * request with bearer-token, phone-session and idempotency headers and runs it synchronously on
 * the OkHttp client. Status, body and Retry-After are wrapped in an UploadHttpResult, which the
 * logger also records.
 */
package com.bridatra.watch.upload;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 手表数据的 HTTP 上传器。
 */
public final class WatchHttpUploader {
    private static final String PHONE_SESSION_HEADER = "X-Phone-Session-Id";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * May be null; in that case upload skips both the outgoing-body log and the result log.
     */
    private final WatchUploadPayloadFileLogger payloadFileLogger;

    public WatchHttpUploader(OkHttpClient httpClient, Gson gson) {
        this(httpClient, gson, null);
    }

    public WatchHttpUploader(OkHttpClient httpClient,
                             Gson gson,
                             WatchUploadPayloadFileLogger payloadFileLogger) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient 不能为空");
        this.gson = Objects.requireNonNull(gson, "gson 不能为空");
        this.payloadFileLogger = payloadFileLogger;
    }

    public UploadHttpResult upload(String uploadUrl,
                                   String deviceSyncToken,
                                   String phoneSessionId,
                                   WatchUploadRequest watchUploadRequest) throws IOException {
        // Serialization and logging run before the URL, token and session id are checked, so a
        // batch can be logged even when requireText then throws IllegalArgumentException.
        String requestJson = gson.toJson(watchUploadRequest);
        if (payloadFileLogger != null) {
            payloadFileLogger.logOutgoingBatch(uploadUrl, watchUploadRequest, requestJson);
        }
        RequestBody body = RequestBody.create(requestJson, JSON_MEDIA_TYPE);

        Request request = new Request.Builder()
                .url(requireText(uploadUrl, "uploadUrl"))
                .header("Authorization", "Bearer " + requireText(deviceSyncToken, "deviceSyncToken"))
                .header(PHONE_SESSION_HEADER, requireText(phoneSessionId, "phoneSessionId"))
                .header("Accept", "application/json")
                .header("Idempotency-Key", watchUploadRequest.getBatchId())
                .post(body)
                .build();

        // This is a blocking call. A network failure surfaces as IOException from execute and
        // skips the result log, and try-with-resources closes the response once the body has been
        // read.
        try (Response response = httpClient.newCall(request).execute()) {
            // The whole body is read into memory as a string, and a missing body becomes "".
            String responseBody = response.body() == null ? "" : response.body().string();
            // Non-2xx statuses do not throw: isSuccessful is true only for codes 200 to 299, and
            // the caller handles the rest. Retry-After is passed on raw and is null when the
            // header is absent.
            UploadHttpResult result = new UploadHttpResult(
                    response.code(),
                    response.isSuccessful(),
                    responseBody,
                    response.header("Retry-After"));
            if (payloadFileLogger != null) {
                payloadFileLogger.logHttpResult(
                        watchUploadRequest.getBatchId(),
                        result.getStatusCode(),
                        result.isSuccessful());
            }
            return result;
        }
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
