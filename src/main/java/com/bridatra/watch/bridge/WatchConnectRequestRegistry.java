/*
 * Keeps the pending connect outcome and its timeout handle in one WatchPendingRequestSlot and
 * passes every call straight to it. takeMatching asks for the outcome of a given token, while
 * takeAny takes it regardless of token.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.WatchOperationToken;

/** Holds the pending connect outcome and its timeout, keyed by connect token. */
public final class WatchConnectRequestRegistry {

    private final WatchPendingRequestSlot<Outcome> connectSlot = new WatchPendingRequestSlot<>();

    public boolean register(WatchOperationToken connectToken, Outcome outcome) {
        return connectSlot.register(connectToken, outcome);
    }

    public boolean attachTimeout(WatchOperationToken connectToken, WatchTimeoutHandle timeoutHandle) {
        return connectSlot.attachTimeout(connectToken, timeoutHandle);
    }

    public Outcome takeMatching(WatchOperationToken connectToken) {
        return connectSlot.takeMatching(connectToken);
    }

    public Outcome takeAny() {
        return connectSlot.takeAny();
    }

    public boolean isPending(WatchOperationToken connectToken) {
        return connectSlot.isPending(connectToken);
    }

    /**
     * Completion callback for one connect request. resolve receives a JSON response string, and
     * reject receives a message and an error code.
     */
    public interface Outcome {
        void resolve(String responseJson);

        void reject(String message, String errorCode);
    }
}
