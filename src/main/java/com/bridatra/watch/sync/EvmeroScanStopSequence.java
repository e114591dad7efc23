package com.bridatra.watch.sync;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Requests an SDK scan stop, then publishes scan-finished only if this token
 * wins the settlement claim.
 */
public final class EvmeroScanStopSequence {

    private EvmeroScanStopSequence() {}

    public static boolean stopAndSettle(WatchOperationToken token,
            Runnable requestSdkStop,
            Predicate<WatchOperationToken> claimSettlement,
            Consumer<Boolean> publishFinished) {
        // A null token does nothing, not even the stop request.
        if (token == null) return false;
        // The stop is requested before the claim, so the scan is stopped even when the claim is
        // lost. Only the winner publishes.
        IsolatedCleanupRunner.runAll(requestSdkStop);
        if (!claimSettlement.test(token)) return false;
        publishFinished.accept(true);
        return true;
    }
}
