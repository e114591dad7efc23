package com.bridatra.watch.sync;

import android.util.Log;

/**
 * 维乐手表 SDK 相关日志的统一封装。
 *
 * <p>各标签均以 {@code YishanWatch/} 为前缀，便于用 {@code adb logcat} 过滤。
 * {@link #i} 与 {@link #w} 为空实现，只有 {@link #e} 会输出，且 message 为 null 时不输出。</p>
 */
public final class WatchSdkLog {

    public static final String CONNECT = "YishanWatch/Connect";
    public static final String SYNC = "YishanWatch/Sync";
    public static final String QUEUE = "YishanWatch/Queue";
    public static final String ORIGIN = "YishanWatch/Origin";
    public static final String VERIFY = "YishanWatch/Verify";
    public static final String UPLOAD = "YishanWatch/Upload";
    public static final String SLEEP = "YishanWatch/Sleep";

    private WatchSdkLog() {
    }

    /** 仅保留诊断入口签名，统一禁用 SDK 常规 Info 日志。 */
    public static void i(String tag, String message) {
    }

    /**
     * Warnings are discarded just like info messages; only e reaches logcat.
     */
    public static void w(String tag, String message) {
    }

    public static void e(String tag, String message) {
        // A null message is dropped silently instead of being passed to Log.e.
        if (message == null) return;
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        if (message == null) return;
        Log.e(tag, message, tr);
    }

}
