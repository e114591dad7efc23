package com.bridatra.watch.sync;

import android.content.Context;

/**
 * 设备功能采样写出器，每次功能调用记录一行 {@code op=<operation> <detail>}。
 *
 * <h2>不做的事</h2>
 * <ul>
 *   <li>不持有连接状态——这是采样器，不是状态仓库。</li>
 *   <li>不参与敏感值脱敏：caller 负责在传入 {@code detail} 前处理敏感字段。</li>
 * </ul>
 */
public final class WatchDeviceFunctionFileLogger {
    /** {@link #create(Context)} 传入的默认文件名。 */
    public static final String DUMP_FILE_NAME = "yishan-watch-device-function.log";

    private final WatchDebugFileLogger fileLogger;

    public WatchDeviceFunctionFileLogger(WatchDebugFileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    /** 工厂入口；通道标签为 {@code FUNC}，文件名为 {@link #DUMP_FILE_NAME}。 */
    public static WatchDeviceFunctionFileLogger create(Context context) {
        return new WatchDeviceFunctionFileLogger(
                WatchDebugFileLogger.create(context, "FUNC", DUMP_FILE_NAME)
        );
    }

    /**
     * 异步记录一次功能采样。
     *
     * @param operation 被调用方法名，如 {@code readBattery}；为 null 时记为空串
     * @param detail    附加说明；为 null 或空白时省略，否则去除首尾空白后追加
     */
    public void log(String operation, String detail) {
        // Formatting happens on the caller's thread, and the line is then handed to appendAsync.
        fileLogger.appendAsync(formatLine(operation, detail));
    }

    private static String formatLine(String operation, String detail) {
        StringBuilder builder = new StringBuilder();
        // A null operation still yields the "op=" prefix.
        builder.append("op=").append(operation == null ? "" : operation);
        // E.g. ("readBattery", "  87% ") gives "op=readBattery 87%"; a blank detail adds nothing.
        if (detail != null && !detail.isBlank()) {
            builder.append(' ').append(detail.trim());
        }
        return builder.toString();
    }
}
