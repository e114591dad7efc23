/*
 * Tests the policy that decides when the periodic health sweep is scheduled and when a tick runs,
 * plus the scheduler that keeps at most one schedule on its executor. shouldSchedule needs the
 * first flag true, a CONNECTED_READY link, a verified watch and no pending handover.
 * shouldExecuteTick adds that its last flag, true during a sync, must be false.
 */
package com.bridatra.watch.bridge;

import static com.bridatra.watch.bridge.WatchPeriodicHealthCollectPolicy.shouldExecuteTick;
import static com.bridatra.watch.bridge.WatchPeriodicHealthCollectPolicy.shouldSchedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchVerificationState;

import org.junit.Test;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class WatchPeriodicHealthCollectTest {
    /**
     * Each of these three constants is the one value of its state that allows the sweep. Every
     * assertion changes exactly one argument away from them.
     */
    private static final WatchBleState READY = WatchBleState.CONNECTED_READY;
    private static final WatchVerificationState VERIFIED = WatchVerificationState.VERIFIED;
    private static final WatchHandoverState SETTLED = WatchHandoverState.NONE;

    @Test
    public void theSweepRunsOnlyForABoundReadyVerifiedWatchAndSkipsATickDuringASync() {
        assertTrue(shouldSchedule(true, READY, VERIFIED, SETTLED));
        assertFalse(shouldSchedule(false, READY, VERIFIED, SETTLED));
        assertFalse(shouldSchedule(true, WatchBleState.WAITING_NOTIFY, VERIFIED, SETTLED));
        assertFalse(shouldSchedule(true, READY, WatchVerificationState.UNVERIFIED, SETTLED));
        assertFalse(shouldSchedule(true, READY, VERIFIED, WatchHandoverState.PENDING_RECONCILE));
        assertTrue(shouldExecuteTick(true, READY, VERIFIED, SETTLED, false));
        assertFalse(shouldExecuteTick(true, READY, VERIFIED, SETTLED, true));
    }

    @Test
    public void startingAgainKeepsOneScheduleAndAStopAllowsANewOne() {
        // A real executor whose queue shows how many schedules are pending. It is shut down in
        // finally so that no thread outlives the test.
        ScheduledThreadPoolExecutor executor = WatchTimeoutExecutorFactory.create();
        try {
            WatchPeriodicHealthCollectScheduler scheduler = new WatchPeriodicHealthCollectScheduler(executor);
            Runnable tick = () -> { };
            scheduler.start(tick);
            scheduler.start(tick);
            // The second start finds the scheduler already started and adds nothing, so exactly
            // one task is queued.
            assertEquals(1, executor.getQueue().size());
            scheduler.stop();
            assertFalse(scheduler.isStarted());
            // stop empties the queue, so the following start queues exactly one task again.
            assertEquals(0, executor.getQueue().size());
            scheduler.start(tick);
            assertTrue(scheduler.isStarted());
            assertEquals(1, executor.getQueue().size());
        } finally {
            executor.shutdownNow();
        }
    }
}
