/*
 * Stores one pending outcome and its timeout handle under an operation token, so the outcome can
 * be taken, and therefore completed, at most once. register fills the slot only while it is empty.
 * attachTimeout and takeMatching act only for the token that is pending. takeAny empties the slot
 * whatever its token. All public methods synchronize on the instance, so the three fields always
 * change together.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.WatchOperationToken;

/** 以操作 token 保证每条 Promise 或 listener 请求至多被完成一次。 */
final class WatchPendingRequestSlot<O> {
    private O pendingOutcome;
    private WatchOperationToken pendingToken;
    private WatchTimeoutHandle pendingTimeoutHandle = WatchTimeoutHandle.NONE;

    synchronized boolean register(WatchOperationToken requestToken, O outcome) {
        // A second register while a request is pending fails instead of replacing it, so the old
        // outcome must be taken first.
        if (requestToken == null || outcome == null || pendingToken != null) return false;
        pendingToken = requestToken;
        pendingOutcome = outcome;
        pendingTimeoutHandle = WatchTimeoutHandle.NONE;
        return true;
    }

    synchronized boolean attachTimeout(
            WatchOperationToken requestToken,
            WatchTimeoutHandle timeoutHandle
    ) {
        if (timeoutHandle == null || !isPending(requestToken)) return false;
        pendingTimeoutHandle = timeoutHandle;
        return true;
    }

    synchronized O takeMatching(WatchOperationToken requestToken) {
        if (!isPending(requestToken)) return null;
        return takePending();
    }

    synchronized O takeAny() { return takePending(); }

    synchronized boolean isPending(WatchOperationToken requestToken) {
        return requestToken != null && requestToken.equals(pendingToken);
    }

    synchronized boolean hasPendingRequest() { return pendingToken != null; }

    /**
     * Called only from synchronized methods, so the lock is held here; returns null when the slot
     * is empty.
     */
    private O takePending() {
        O outcome = pendingOutcome;
        WatchTimeoutHandle timeoutHandle = pendingTimeoutHandle;
        pendingToken = null;
        pendingOutcome = null;
        pendingTimeoutHandle = WatchTimeoutHandle.NONE;
        // The fields are cleared before the timeout is cancelled, so a timeout that fires now
        // finds no matching token.
        IsolatedCleanupRunner.runAll(timeoutHandle::cancel);
        return outcome;
    }
}
