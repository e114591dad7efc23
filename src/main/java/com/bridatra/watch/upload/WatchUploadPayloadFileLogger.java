/*
 * Writes readable records of upload traffic to a debug file through a WatchDebugFileLogger. Each
 * outgoing batch becomes one delimited block with the URL, identifiers, per-list item counts, the
 * body's UTF-8 byte size and the pretty-printed JSON. After the response, one result line keyed by
 * batch id is appended. Formatting is static and tolerates null inputs, so a partial request still
 * produces a block.
 */
package com.bridatra.watch.upload;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.bridatra.watch.sync.WatchDebugFileLogger;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Outgoing upload JSON body -> shared debug file (pretty-printed).
 */
public final class WatchUploadPayloadFileLogger {
    public static final String DUMP_FILE_NAME = "yishan-watch-upload-payload.log";

    /**
     * Used only to re-print the parsed body with indentation for the log. The string the uploader
     * sends is not changed by it.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private final WatchDebugFileLogger fileLogger;

    public WatchUploadPayloadFileLogger(WatchDebugFileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    /**
     * Convenience factory that logs under the "UPLOAD" tag into DUMP_FILE_NAME.
     */
    public static WatchUploadPayloadFileLogger create(Context context) {
        return new WatchUploadPayloadFileLogger(
                WatchDebugFileLogger.create(context, "UPLOAD", DUMP_FILE_NAME));
    }

    public void logOutgoingBatch(String uploadUrl, WatchUploadRequest request, String requestJson) {
        fileLogger.appendAsync(formatOutgoingBlock(uploadUrl, request, requestJson));
    }

    public void logHttpResult(String batchId, int statusCode, boolean successful) {
        fileLogger.appendAsync("result batchId=" + (batchId == null ? "" : batchId)
                + " http=" + statusCode
                + " ok=" + successful);
    }

    /**
     * Null lists count as 0 and null strings print as empty, so for example a request with null
     * sleeps yields "sleeps=0" in the counts line.
     */
    static String formatOutgoingBlock(String uploadUrl, WatchUploadRequest request, String requestJson) {
        String body = requestJson == null ? "" : requestJson;
        // Size is measured on the raw body, not on the pretty-printed text, so it matches the
        // string the uploader sends. For example, {"a":"é"} is 9 characters but 10 bytes, because
        // é takes two bytes in UTF-8.
        int bytes = body.getBytes(StandardCharsets.UTF_8).length;
        StringBuilder builder = new StringBuilder();
        builder.append("===============\n");
        builder.append("outgoing\n");
        builder.append("url=").append(uploadUrl == null ? "" : uploadUrl).append('\n');
        if (request != null) {
            builder.append("batchId=").append(nullToEmpty(request.getBatchId())).append('\n');
            builder.append("deviceId=").append(nullToEmpty(request.getDeviceId())).append('\n');
            builder.append("wearerSubjectId=").append(nullToEmpty(request.getWearerSubjectId())).append('\n');
            builder.append("counts")
                    .append(" metricPoints=").append(sizeOf(request.getMetricPoints()))
                    .append(" bloodPressures=").append(sizeOf(request.getBloodPressures()))
                    .append(" sleeps=").append(sizeOf(request.getSleeps()))
                    .append(" activities=").append(sizeOf(request.getActivities()))
                    .append(" sportSessions=").append(sizeOf(request.getSportSessions()))
                    .append(" bytes=").append(bytes)
                    .append('\n');
        } else {
            builder.append("bytes=").append(bytes).append('\n');
        }
        builder.append("payload:\n");
        builder.append(prettyJson(body));
        // The check looks at the raw body, while the pretty output does not end with a newline, so
        // one is normally added before the closing delimiter.
        if (!body.isEmpty() && !body.endsWith("\n")) {
            builder.append('\n');
        }
        builder.append("===============");
        return builder.toString();
    }

    private static String prettyJson(String requestJson) {
        // Blank input yields an empty payload section instead of a parse attempt.
        if (requestJson == null || requestJson.isBlank()) {
            return "";
        }
        try {
            JsonElement element = JsonParser.parseString(requestJson);
            return PRETTY_GSON.toJson(element);
        } catch (JsonSyntaxException | IllegalStateException ignored) {
            return requestJson;
        }
    }

    private static int sizeOf(List<?> values) {
        return values == null ? 0 : values.size();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
