// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to a member resource: {prefix}/official/user-center/members/{memberId}/checkup/health-monitoring{suffix}. */
final class ApiRequest {
    final String method;
    final String memberId;
    final String suffix;
    final int bodyBytes;
    private final Map<String, String> query;
    private final Headers headers;
    private final String body;

    ApiRequest(String method, String memberId, String suffix, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.memberId = memberId;
        this.suffix = suffix;
        this.query = parseQuery(rawQuery);
        this.headers = headers;
        this.bodyBytes = body.length;
        this.body = new String(body, StandardCharsets.UTF_8);
    }

    /** Trimmed header value, or null when absent or blank. */
    String header(String name) {
        String value = headers.getFirst(name);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    String bearer() {
        String value = header("Authorization");
        if (value == null || !value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = value.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    String requireQuery(String name) {
        String value = query.get(name);
        if (value == null || value.isBlank()) {
            throw ApiException.badRequest("query parameter " + name + " is required");
        }
        return value.trim();
    }

    /** The body as a JSON object; anything else is a 400. */
    JsonObject json() {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw ApiException.badRequest("request body must be a JSON object");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException malformed) {
                throw ApiException.badRequest("malformed query string");
            }
        }
        return values;
    }
}
