/*
 * Builds a one-thread scheduled executor that removes a cancelled task from its queue at once,
 * instead of keeping it until its delay passes.
 */
package com.bridatra.watch.bridge;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** 创建单线程的轻量超时调度器，取消的任务会立即移出队列。 */
public final class WatchTimeoutExecutorFactory {
    private WatchTimeoutExecutorFactory() { }

    public static ScheduledThreadPoolExecutor create() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
}
