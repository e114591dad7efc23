/*
 * Keeps at most one pending password-verification outcome, tied to an operation token, and passes
 * every call to a single WatchPendingRequestSlot. A caller registers an outcome and may attach a
 * timeout. It then takes the outcome with the matching token and resolves or rejects it once.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.WatchOperationToken;

/** 单槽保存手表密码验证结果的 Promise，保证原生回跳只能完成当前验证 token。 */
public final class WatchPasswordVerificationRegistry {
    private final WatchPendingRequestSlot<Outcome> verificationSlot = new WatchPendingRequestSlot<>();

    public boolean register(WatchOperationToken verificationToken, Outcome outcome) {
        return verificationSlot.register(verificationToken, outcome);
    }

    public boolean attachTimeout(WatchOperationToken verificationToken, WatchTimeoutHandle timeoutHandle) {
        return verificationSlot.attachTimeout(verificationToken, timeoutHandle);
    }

    public Outcome takeMatching(WatchOperationToken verificationToken) {
        return verificationSlot.takeMatching(verificationToken);
    }

    /**
     * Ignores the token, for teardown, and returns null when nothing is pending.
     */
    public Outcome takeAny() { return verificationSlot.takeAny(); }

    public boolean isPending(WatchOperationToken verificationToken) {
        return verificationSlot.isPending(verificationToken);
    }

    public interface Outcome {
        void resolve(int verifyResult, int remainingChance);

        void reject(String errorMessage, String errorCode);
    }
}
