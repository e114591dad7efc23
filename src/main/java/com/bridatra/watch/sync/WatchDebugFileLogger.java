/*
 * Holds the setup for a debug log channel: a label, an immutable copy of the destination files and
 * a single-thread daemon executor whose thread is named after the channel. It also formats
 * millisecond timestamps in the Asia/Shanghai zone. Storage errors are reported through android
 * Log rather than thrown to callers.
 */
package com.bridatra.watch.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调试日志通道的文件落盘工具。
 *
 * <p>持有一组目标文件和一条单线程守护 {@link ExecutorService}，
 * 写入失败只通过 {@link Log} 记录，不抛给调用方。</p>
 */
public final class WatchDebugFileLogger {
    private static final String TAG = "WatchDebugFile";
    /**
     * A fixed zone makes the timestamps identical whatever the device's own time zone is.
     */
    private static final ZoneId BEIJING_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * The zone is attached to the formatter because an Instant has no calendar fields of its own.
     * Without the zone, formatting an Instant with this pattern would throw.
     */
    private static final DateTimeFormatter BEIJING_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(BEIJING_ZONE);

    private final List<File> destinationFiles;
    private final ExecutorService dumpExecutor;
    private final String channel;

    public WatchDebugFileLogger(String channel, List<File> destinationFiles) {
        // A null channel falls back to "debug", which then appears in the thread name and log
        // prefixes.
        this.channel = channel == null ? "debug" : channel;
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list have no
        // effect. A null list or a null element throws NullPointerException.
        this.destinationFiles = List.copyOf(destinationFiles);
        this.dumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "watch-debug-" + this.channel);
            // As a daemon, the worker thread does not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** 工厂入口；当前不配置任何目标文件。 */
    public static WatchDebugFileLogger create(Context context, String channel, String fileName) {
        return new WatchDebugFileLogger(channel, Collections.emptyList());
    }

    /** 北京时间 ISO-8601 时间戳（毫秒精度）。 */
    public static String formatBeijingNow() {
        return BEIJING_TIMESTAMP.format(Instant.now());
    }

    public void appendAsync(String text) {
    }

    public void appendNow(String text) {
    }

    private void forwardAppend(String text) {
        appendNow(text);
    }

    private void logDestinationPaths() {
        if (destinationFiles.isEmpty()) {
            Log.w(TAG, "[" + channel + "] status=unavailable");
            return;
        }
        for (File destinationFile : destinationFiles) {
            Log.i(TAG, "[" + channel + "] status=ready path=" + destinationFile.getAbsolutePath());
        }
    }

    /**
     * 同步把 {@code bytes} 追加写入 {@code destinationFile}，必要时先创建父目录。
     * 写入失败通过 {@link Log#e(String, String, Throwable)} 吞掉，
     * 不中断调用方。
     */
    private static void appendToFile(File destinationFile, byte[] bytes) {
        File parent = destinationFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "[STORAGE] status=create_directory_failed path=" + parent.getAbsolutePath());
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFile, true)) {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
        } catch (IOException exception) {
            Log.e(TAG, "[STORAGE] status=write_failed path=" + destinationFile.getAbsolutePath(), exception);
        }
    }
}
