/*
 * Formats plugin operation events as "op=<phase> <detail>" lines and hands each one to a
 * WatchDebugFileLogger for asynchronous appending. begin, ok and fail add ".begin", ".ok" or
 * ".fail" to the operation name.
 */
package com.bridatra.watch.bridge;

import android.content.Context;

import com.bridatra.watch.sync.WatchDebugFileLogger;

/** 统一追加插件操作生命周期日志。 */
public final class WatchPluginOpsFileLogger {

    /**
     * Passed with the "OPS" tag to WatchDebugFileLogger.create.
     */
    public static final String DUMP_FILE_NAME = "yishan-watch-plugin-ops.log";

    private final WatchDebugFileLogger fileLogger;

    public WatchPluginOpsFileLogger(WatchDebugFileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    public static WatchPluginOpsFileLogger create(Context context) {
        return new WatchPluginOpsFileLogger(
                WatchDebugFileLogger.create(context, "OPS", DUMP_FILE_NAME)
        );
    }

    public void log(String phase, String detail) {
        fileLogger.appendAsync(formatLine(phase, detail));
    }

    public void begin(String operation, String detail) {
        log(operation + ".begin", detail);
    }

    public void ok(String operation, String detail) {
        log(operation + ".ok", detail);
    }

    public void fail(String operation, String code, String message, String detail) {
        // Joins the non-blank parts in the order code, message, detail, with single spaces. Only
        // the message has its line breaks replaced. Example: code " E1 ", message "bad\nlink" and
        // a null detail give "op=connect.fail code=E1 message=bad link".
        StringBuilder builder = new StringBuilder();
        if (code != null && !code.isBlank()) {
            builder.append("code=").append(code.trim());
        }
        if (message != null && !message.isBlank()) {
            if (builder.length() > 0) builder.append(' ');
            builder.append("message=").append(sanitize(message));
        }
        if (detail != null && !detail.isBlank()) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(detail.trim());
        }
        // When every part is blank, null is passed, so the line is just "op=<operation>.fail".
        log(
                operation + ".fail",
                builder.length() == 0 ? null : builder.toString()
        );
    }

    private static String formatLine(String phase, String detail) {
        // A null phase gives an empty op value. The detail is trimmed but not sanitized, so line
        // breaks in it are kept.
        String op = phase == null ? "" : phase;
        if (detail == null || detail.isBlank()) return "op=" + op;
        return "op=" + op + " " + detail.trim();
    }

    private static String sanitize(String value) {
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
