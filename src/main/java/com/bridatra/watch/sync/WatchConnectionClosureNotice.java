/*
 * Delivers a connection-closed callback with the ended connection's generation and device address,
 * isolated through IsolatedCleanupRunner.
 */
package com.bridatra.watch.sync;

/**
 * 通知监听方一次连接已终止；回调经 {@link IsolatedCleanupRunner} 执行，全部成功时返回 true。
 */
public final class WatchConnectionClosureNotice {
    private WatchConnectionClosureNotice() {
    }

    public static boolean notifyClosed(
            long terminatedConnectionGeneration,
            String deviceAddress,
            ClosureListener closureListener
    ) {
        // A missing listener reports false, the same result as a failed callback.
        if (closureListener == null) return false;
        // The result is true only when runAll returns 0.
        return IsolatedCleanupRunner.runAll(
                () -> closureListener.onConnectionClosed(terminatedConnectionGeneration, deviceAddress)
        ) == 0;
    }

    public interface ClosureListener {
        void onConnectionClosed(long connectionGeneration, String deviceAddress);
    }
}
