/*
 * Cancels a scheduled timeout. NONE does nothing and stands in when no timeout is attached.
 */
package com.bridatra.watch.bridge;

/** 抽象平台调度句柄，使单槽请求状态不依赖 Android API。 */
@FunctionalInterface
public interface WatchTimeoutHandle {
    WatchTimeoutHandle NONE = () -> {
        // 未安排超时时无需取消。
    };

    void cancel();
}
