/*
 * Holds at most one queue under the instance monitor. install swaps in a new queue and hands back
 * whatever the caller must now shut down, and take empties the slot.
 */
package com.bridatra.watch.sync;

import java.util.function.BooleanSupplier;

/**
 * 序列化安装/取出健康同步写队列引用。
 */
public final class HealthSyncQueueSlot {

    private ShutdownableQueue activeQueue;

    public synchronized ShutdownableQueue install(ShutdownableQueue queue,
            BooleanSupplier syncStillValid) {
        if (queue == null) {
            throw new IllegalArgumentException("健康写队列不能为空");
        }
        ShutdownableQueue previousQueue = activeQueue;
        // When the sync is no longer valid, the slot is emptied. The old and the refused queues
        // are then returned together as one queue, whose shutdown runs each of them in isolation.
        if (!syncStillValid.getAsBoolean()) {
            activeQueue = null;
            return abandon(previousQueue, queue);
        }
        activeQueue = queue;
        return previousQueue;
    }

    public synchronized ShutdownableQueue take() {
        ShutdownableQueue queue = activeQueue;
        activeQueue = null;
        return queue;
    }

    private static ShutdownableQueue abandon(ShutdownableQueue replacedQueue,
            ShutdownableQueue refusedQueue) {
        // With no previous queue, the refused queue itself is returned, so the caller still shuts
        // it down.
        if (replacedQueue == null) {
            return refusedQueue;
        }
        return () -> IsolatedCleanupRunner.runAll(
                replacedQueue::shutdown,
                refusedQueue::shutdown);
    }

    public interface ShutdownableQueue {
        void shutdown();
    }
}
