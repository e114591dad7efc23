/*
 * Runs a collection task on a supplied executor with a fixed five-minute delay. It tracks the one
 * active future under a lock, so repeated start calls do not stack schedules and stop cancels the
 * task that was scheduled.
 */
package com.bridatra.watch.bridge;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 手表周期采集的平台无关调度器。
 *
 * <p>调度器只负责“是否已安排任务”与固定间隔调度，不包含任何业务判断。
 */
public final class WatchPeriodicHealthCollectScheduler {
    private final ScheduledExecutorService executor;
    private final Object scheduleLock = new Object();

    /**
     * Null while stopped; read and written only under scheduleLock.
     */
    private ScheduledFuture<?> activeTick;

    public WatchPeriodicHealthCollectScheduler(ScheduledExecutorService executor) {
        if (executor == null) {
            throw new IllegalArgumentException("周期采集调度器不能为空");
        }
        this.executor = executor;
    }

    /** 以固定间隔安排周期采集；已有有效 future 时保持原调度不变。 */
    public void start(Runnable collectTick) {
        if (collectTick == null) throw new IllegalArgumentException("周期采集任务不能为空");
        synchronized (scheduleLock) {
            // A future that was cancelled elsewhere counts as stopped, so start schedules again.
            // Otherwise the passed task is ignored, even if it differs from the scheduled one.
            if (activeTick != null && !activeTick.isCancelled()) return;
            // With a fixed delay, each run starts five minutes after the previous one finishes,
            // and the first run waits the full interval.
            activeTick = executor.scheduleWithFixedDelay(
                    collectTick,
                    WatchPeriodicHealthCollectPolicy.INTERVAL_MILLIS,
                    WatchPeriodicHealthCollectPolicy.INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /** cancel(false) 不中断正在执行的采集闭包。 */
    public void stop() {
        synchronized (scheduleLock) {
            if (activeTick == null) return;
            activeTick.cancel(false);
            activeTick = null;
        }
    }

    public boolean isStarted() {
        synchronized (scheduleLock) {
            return activeTick != null && !activeTick.isCancelled();
        }
    }
}
