/*
 * Holds in memory at most one pending permission to switch the watch from one wearer key to
 * another. issue creates it with a random UUID token, validate checks it without clearing it,
 * consume checks it and clears it, cancel clears it by token, and restore reinstates a saved one
 * when none is held. Every method synchronizes on the instance, so the check-then-set steps in
 * issue and consume cannot interleave across threads.
 */
package com.bridatra.watch.bridge;

import java.util.UUID;

/**
 * Coordinates the one-shot permission required to replace a watch-local wearer.
 */
public final class WearerSwitchCoordinator {
    private PendingSwitch pendingSwitch;

    /**
     * A null key on either side, or identical keys, means no switch is needed.
     */
    public synchronized boolean requiresPreparation(String currentWearerKey, String targetWearerKey) {
        return currentWearerKey != null
                && targetWearerKey != null
                && !currentWearerKey.equals(targetWearerKey);
    }

    public synchronized WearerSwitchTicket issue(
            String currentWearerKey,
            String targetWearerKey,
            long wearerActivatedAt) {
        // Rejections come in this order: identical or missing keys, then a non-positive activation
        // time, then an existing pending switch, which must be consumed or cancelled first.
        if (!requiresPreparation(currentWearerKey, targetWearerKey)) {
            throw new IllegalArgumentException("相同佩戴者不需要切换凭证");
        }
        if (wearerActivatedAt <= 0) {
            throw new IllegalArgumentException("wearerActivatedAt 必须大于零");
        }
        if (pendingSwitch != null) {
            throw new IllegalStateException("已有佩戴者切换等待提交");
        }
        String token = UUID.randomUUID().toString();
        pendingSwitch = new PendingSwitch(currentWearerKey, targetWearerKey, token, wearerActivatedAt);
        return new WearerSwitchTicket(token, wearerActivatedAt);
    }

    public synchronized long consume(String currentWearerKey, String targetWearerKey, String token) {
        // validate throws before the field is cleared, so a wrong token or key pair leaves the
        // pending switch in place for a correct retry.
        long wearerActivatedAt = validate(currentWearerKey, targetWearerKey, token);
        pendingSwitch = null;
        return wearerActivatedAt;
    }

    /**
     * Reads the pending permission without destroying it.
     */
    public synchronized long validate(String currentWearerKey, String targetWearerKey, String token) {
        PendingSwitch pending = pendingSwitch;
        if (pending == null) {
            throw new IllegalStateException("不存在待提交的佩戴者切换");
        }
        if (!pending.matches(currentWearerKey, targetWearerKey, token)) {
            throw new IllegalArgumentException("佩戴者切换凭证与当前上下文不匹配");
        }
        return pending.wearerActivatedAt;
    }

    /**
     * Restores a pending switch when none is currently held.
     */
    public synchronized void restore(
            String currentWearerKey,
            String targetWearerKey,
            String token,
            long wearerActivatedAt) {
        // An existing pending switch is kept even if it is for other keys, and the restored values
        // are dropped. Restored values are stored without the checks that issue applies.
        if (pendingSwitch == null) {
            pendingSwitch = new PendingSwitch(
                    currentWearerKey,
                    targetWearerKey,
                    token,
                    wearerActivatedAt);
        }
    }

    public synchronized void cancel(String token) {
        // A non-matching or null token leaves the pending switch untouched.
        if (pendingSwitch != null && pendingSwitch.token.equals(token)) {
            pendingSwitch = null;
        }
    }

    private static final class PendingSwitch {
        private final String currentWearerKey;
        private final String targetWearerKey;
        private final String token;
        private final long wearerActivatedAt;

        private PendingSwitch(
                String currentWearerKey,
                String targetWearerKey,
                String token,
                long wearerActivatedAt) {
            this.currentWearerKey = currentWearerKey;
            this.targetWearerKey = targetWearerKey;
            this.token = token;
            this.wearerActivatedAt = wearerActivatedAt;
        }

        private boolean matches(
                String currentWearerKey,
                String targetWearerKey,
                String token) {
            // All three values must match exactly, using case-sensitive string equality.
            return this.currentWearerKey.equals(currentWearerKey)
                    && this.targetWearerKey.equals(targetWearerKey)
                    && this.token.equals(token);
        }
    }
}
