/*
 * Registers or clears a member's push registration ID on the backend over HTTPS. register sends
 * the JSON body with POST and clear sends the same body with DELETE, both to a member-specific
 * endpoint with a bearer token. A request succeeds only when the HTTP status is 2xx and the JSON
 * reply has a numeric code equal to zero; every other outcome surfaces as an IOException.
 */
package com.bridatra.push;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class PushRegistrationHttpClient {

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 15000;

    void register(String memberId, String accessToken, String registrationId) throws IOException {
        execute("POST", buildEndpoint(memberId), accessToken, registrationId);
    }

    void clear(String memberId, String accessToken, String registrationId) throws IOException {
        execute("DELETE", buildEndpoint(memberId), accessToken, registrationId);
    }

    private void execute(
        String method,
        String endpoint,
        String accessToken,
        String registrationId
    ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            byte[] body = ("{\"registrationId\":\"" + escapeJson(registrationId) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Fixed-length streaming sends the exact body size up front instead of buffering the
            // whole request.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            // getResponseCode returns error statuses instead of throwing, so the range check below
            // is what rejects them.
            int statusCode = connection.getResponseCode();
            // 只把 2xx 视为成功。
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("推送登记接口返回 HTTP " + statusCode);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                JsonObject response = JsonParser
                    .parseString(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
                JsonElement code = response.get("code");
                // The BigDecimal comparison accepts 0 and 0.0 alike, while a string "0" or a
                // missing code fails.
                if (code == null || !code.isJsonPrimitive()
                    || !code.getAsJsonPrimitive().isNumber()
                    || code.getAsBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
                    throw new IOException("推送登记接口业务响应失败");
                }
            } catch (RuntimeException error) {
                throw new IOException("推送登记接口业务响应格式非法", error);
            }
        } finally {
            // disconnect runs on every path, including failures that happen before the request is
            // written.
            connection.disconnect();
        }
    }

    /**
     * Builds the member's push-registration URL after checking that the base address uses HTTPS on
     * the expected host, with the default port and no user info, query or fragment.
     */
    private String buildEndpoint(String memberId) {
        URI baseUri = URI.create("https://www.service.example/api");
        // 只信任指定主机的 HTTPS 地址，避免 Bearer Token 发往其他地址。
        if (!"https".equalsIgnoreCase(baseUri.getScheme())
            || !"www.service.example".equalsIgnoreCase(baseUri.getHost())
            || baseUri.getUserInfo() != null
            || baseUri.getQuery() != null
            || baseUri.getFragment() != null
            || (baseUri.getPort() != -1 && baseUri.getPort() != 443)) {
            throw new IllegalStateException("原生推送接口地址不可信");
        }
        // URLEncoder encodes a space as "+", which is replaced with "%20" because the value goes
        // into a path segment, so "a b/c" becomes "a%20b%2Fc".
        String encodedMemberId = URLEncoder
            .encode(memberId, StandardCharsets.UTF_8)
            .replace("+", "%20");
        return "https://www.service.example/api"
            + "/official/user-center/members/"
            + encodedMemberId
            + "/checkup/health-monitoring/device/push-registration";
    }

    /**
     * Uses the same escaping order as the notification store: backslashes first, then quotes.
     */
    private String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
