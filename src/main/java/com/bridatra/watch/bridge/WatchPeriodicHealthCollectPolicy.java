/*
 * Decides whether the periodic health collection should be scheduled, and whether one tick should
 * run. Each decision is true only when WatchSyncGatePolicy returns no rejection.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchVerificationState;

import java.util.concurrent.TimeUnit;

/** 手表插件五分钟周期采集的判定规则。 */
public final class WatchPeriodicHealthCollectPolicy {
    /**
     * 5 minutes is 300000 ms. The scheduler uses it as both the initial delay and the delay
     * between runs.
     */
    public static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private WatchPeriodicHealthCollectPolicy() {
    }

    public static boolean shouldSchedule(
            boolean bound,
            WatchBleState bleState,
            WatchVerificationState verificationState,
            WatchHandoverState handoverState
    ) {
        // Passes false for the in-progress flag, so a running health sync never blocks scheduling.
        // Only the tick check looks at it.
        return WatchSyncGatePolicy.evaluate(
                bound,
                bleState,
                verificationState,
                handoverState,
                false
        ) == null;
    }

    public static boolean shouldExecuteTick(
            boolean bound,
            WatchBleState bleState,
            WatchVerificationState verificationState,
            WatchHandoverState handoverState,
            boolean healthSyncRunning
    ) {
        // A tick is skipped when any gate fails, including when a sync is already running.
        return WatchSyncGatePolicy.evaluate(
                bound,
                bleState,
                verificationState,
                handoverState,
                healthSyncRunning
        ) == null;
    }
}
