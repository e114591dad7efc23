/*
 * Empties the connect, password-verification, disconnect and health-sync slots, then rejects each
 * outcome it found with the same message and code.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.IsolatedCleanupRunner;

/** 统一清空所有挂起的 JS 请求并逐一拒绝。 */
public final class WatchPendingRequestTeardown {
    private WatchPendingRequestTeardown() {
    }

    public static void rejectAll(
            WatchConnectRequestRegistry connectRegistry,
            WatchPasswordVerificationRegistry verificationRegistry,
            WatchDisconnectRequestRegistry disconnectRegistry,
            WatchHealthSyncState healthSyncState,
            String errorMessage,
            String errorCode
    ) {
        // The code is resolved before any slot is taken.
        String rejectionCode = WatchErrorCode.require(errorCode);
        WatchConnectRequestRegistry.Outcome connect = connectRegistry.takeAny();
        WatchPasswordVerificationRegistry.Outcome verification = verificationRegistry.takeAny();
        WatchDisconnectRequestRegistry.Outcome disconnect = disconnectRegistry.takeAny();
        WatchHealthSyncState.Outcome healthSync = healthSyncState.finishAny();
        // All four slots are emptied before any reject runs, so a reject callback that registers a
        // new request does not have that request swept up here. An empty slot is passed to
        // IsolatedCleanupRunner as a null entry.
        IsolatedCleanupRunner.runAll(
                connect == null ? null : () -> connect.reject(errorMessage, rejectionCode),
                verification == null ? null : () -> verification.reject(errorMessage, rejectionCode),
                disconnect == null ? null : () -> disconnect.reject(errorMessage, rejectionCode),
                healthSync == null ? null : () -> healthSync.reject(errorMessage, rejectionCode)
        );
    }
}
