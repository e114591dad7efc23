/*
 * Keeps the state of one watch connection: three generation counters (connection, verification,
 * health sync), the active scan, connect, disconnect, verification and health-sync tokens, the
 * values reported by a successful password verification, and at most one pending operation per
 * OperationKind. Callers start work with a begin method and keep the generation, token,
 * GenerationSnapshot or PendingOperation it returns. Later they pass it back to an isCurrent,
 * claim, cancel or complete method, which succeeds only if no newer begin, cancel or invalidation
 * has happened in between. Invalidation bumps all three counters, clears every token and pending
 * slot, and returns an Invalidation holding the displaced tokens and failure Completions. The
 * non-synchronized invalidate methods deliver those Completions after the monitor is released.
 */
package com.bridatra.watch.sync;

import com.bridatra.watch.bridge.WatchTimeoutHandle;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Tracks one watch session through generation counters and operation tokens. Every method that
 * reads or changes the state is synchronized, so a callback can compare a generation or token it
 * captured earlier with the current state and drop its result if it no longer matches.
 */
public final class EvmeroSessionLifecycle {

    /**
     * Selects which of the four pending-operation slots an operation occupies; each kind allows
     * one operation in flight at a time.
     */
    public enum OperationKind {
        PERSON_PROFILE,
        CLEAR_DEVICE_DATA,
        WOMEN_SETTING,
        DEVICE_PREFERENCE
    }

    /**
     * Handle returned by beginPendingOperation; attaching a timeout and completing both compare it
     * by identity with the slot for its kind, so only the exact stored instance can settle that
     * slot.
     */
    public static final class PendingOperation {
        private final OperationKind operationKind;
        private final long connectionGeneration;
        private final Consumer<Boolean> completionCallback;
        /**
         * Set by attachPendingOperationTimeout and reset to NONE before the old handle is
         * cancelled, so a later cancellation of this operation does not reach the same handle
         * again.
         */
        private WatchTimeoutHandle timeoutHandle = WatchTimeoutHandle.NONE;

        private PendingOperation(
                OperationKind operationKind,
                long connectionGeneration,
                Consumer<Boolean> completionCallback
        ) {
            this.operationKind = operationKind;
            this.connectionGeneration = connectionGeneration;
            this.completionCallback = completionCallback;
        }
    }

    /**
     * Copy of the three counters taken by snapshotGenerations; isCurrentVerification and
     * isCurrentHealthSync compare its fields with the live counters.
     */
    public static final class GenerationSnapshot {
        private final long connectionGeneration;
        private final long verificationGeneration;
        private final long healthSyncGeneration;

        private GenerationSnapshot(
                long connectionGeneration,
                long verificationGeneration,
                long healthSyncGeneration
        ) {
            this.connectionGeneration = connectionGeneration;
            this.verificationGeneration = verificationGeneration;
            this.healthSyncGeneration = healthSyncGeneration;
        }

        public long getConnectionGeneration() {
            return connectionGeneration;
        }
    }

    /**
     * Pairs a callback with its result while the lock is held; deliver runs the callback later,
     * outside the lock.
     */
    public static final class Completion {
        private final Consumer<Boolean> completionCallback;
        private final boolean success;
        private final AtomicBoolean delivered = new AtomicBoolean();

        private Completion(Consumer<Boolean> completionCallback, boolean success) {
            this.completionCallback = completionCallback;
            this.success = success;
        }

        public void deliver() {
            // compareAndSet lets only the first deliver call invoke the callback, even if the same
            // Completion is delivered twice or from several threads.
            if (delivered.compareAndSet(false, true)) {
                completionCallback.accept(success);
            }
        }
    }

    /**
     * Result of ending a session: the generation that ended, one failure Completion per slot that
     * was occupied (null for an empty slot), and the verification, connect and disconnect tokens
     * that were active, each possibly null.
     */
    public static final class Invalidation {
        private final long terminatedConnectionGeneration;
        private final Completion profileFailure;
        private final Completion clearFailure;
        private final Completion womenFailure;
        private final Completion devicePreferenceFailure;
        private final WatchOperationToken cancelledVerificationToken;
        private final WatchOperationToken abandonedConnectToken;
        private final WatchOperationToken abandonedDisconnectToken;

        private Invalidation(
                long terminatedConnectionGeneration,
                Completion profileFailure,
                Completion clearFailure,
                Completion womenFailure,
                Completion devicePreferenceFailure,
                WatchOperationToken cancelledVerificationToken,
                WatchOperationToken abandonedConnectToken,
                WatchOperationToken abandonedDisconnectToken
        ) {
            this.terminatedConnectionGeneration = terminatedConnectionGeneration;
            this.profileFailure = profileFailure;
            this.clearFailure = clearFailure;
            this.womenFailure = womenFailure;
            this.devicePreferenceFailure = devicePreferenceFailure;
            this.cancelledVerificationToken = cancelledVerificationToken;
            this.abandonedConnectToken = abandonedConnectToken;
            this.abandonedDisconnectToken = abandonedDisconnectToken;
        }

        public void deliverPendingFailures() {
            // Passes all four deliver actions, with null in place of each empty slot, to
            // IsolatedCleanupRunner.runAll in the order profile, clear, women, device preference.
            IsolatedCleanupRunner.runAll(
                    profileFailure == null ? null : profileFailure::deliver,
                    clearFailure == null ? null : clearFailure::deliver,
                    womenFailure == null ? null : womenFailure::deliver,
                    devicePreferenceFailure == null ? null : devicePreferenceFailure::deliver
            );
        }

        public long getTerminatedConnectionGeneration() {
            return terminatedConnectionGeneration;
        }

        public WatchOperationToken getCancelledVerificationToken() {
            return cancelledVerificationToken;
        }

        public WatchOperationToken getAbandonedConnectToken() {
            return abandonedConnectToken;
        }

        public WatchOperationToken getAbandonedDisconnectToken() {
            return abandonedDisconnectToken;
        }
    }

    /**
     * Bumped by beginConnection and by every invalidation; any generation captured earlier then
     * stops matching, so pending operations and callbacks from an older connection are treated as
     * stale.
     */
    private long connectionGeneration;
    /**
     * Bumped when a verification starts, completes or is cancelled, and on every connection
     * change, so a late reply for an older attempt fails isCurrentVerification.
     */
    private long verificationGeneration;
    /**
     * Bumped when a health sync starts or is cancelled and on every connection change;
     * completeHealthSync does not bump it.
     */
    private long healthSyncGeneration;
    /**
     * This field and the four below hold what the last successful completePasswordVerification
     * reported; resetVerifiedSnapshot zeroes them on each new connection and each invalidation.
     */
    private boolean passwordVerified;
    private int watchDay;
    private int originProtocolVersion;
    private boolean sportModelSupported;
    private int sportModelDay;
    /**
     * One slot per OperationKind; while a slot is non-null, beginPendingOperation refuses another
     * operation of that kind.
     */
    private PendingOperation pendingProfileOperation;
    private PendingOperation pendingClearOperation;
    private PendingOperation pendingWomenOperation;
    private PendingOperation pendingDevicePreferenceOperation;
    /**
     * Tokens of the operations in progress, null when none; the claim and match methods compare
     * with equals, so a token equal to the stored one settles it.
     */
    private WatchOperationToken activeVerificationToken;
    private WatchOperationToken activeHealthSyncToken;
    private WatchOperationToken activeScanToken;
    private WatchOperationToken activeConnectToken;
    private WatchOperationToken activeDisconnectToken;

    /**
     * Starts a connection without a connect token, so claimConnectSettlement returns false until a
     * later beginConnection stores one.
     */
    public synchronized long beginConnection() {
        return beginConnection(null);
    }

    /**
     * Bumps all three counters and drops the verification and health-sync tokens so callbacks from
     * the previous connection are rejected. Unlike invalidation it leaves the scan and disconnect
     * tokens and the pending slots untouched, and it replaces any earlier connect token without
     * returning it. Example: counters at 3, 5 and 4 become 4, 6 and 5, and 4 is returned.
     */
    public synchronized long beginConnection(WatchOperationToken connectToken) {
        connectionGeneration++;
        verificationGeneration++;
        healthSyncGeneration++;
        activeVerificationToken = null;
        activeHealthSyncToken = null;
        activeConnectToken = connectToken;
        resetVerifiedSnapshot();
        return connectionGeneration;
    }

    public synchronized boolean claimConnectSettlement(WatchOperationToken connectToken) {
        // Succeeds only for the token given to the latest beginConnection and only once, because
        // the slot is cleared on success; a repeated claim, a stale token or null returns false.
        if (connectToken == null || !connectToken.equals(activeConnectToken)) {
            return false;
        }
        activeConnectToken = null;
        return true;
    }

    /**
     * Removes and returns the active connect token, or null if there is none, so a later
     * claimConnectSettlement with that token fails.
     */
    public synchronized WatchOperationToken takeAbandonedConnectToken() {
        WatchOperationToken token = activeConnectToken;
        activeConnectToken = null;
        return token;
    }

    public synchronized long beginPasswordVerification(WatchOperationToken verificationToken) {
        // A null token throws IllegalArgumentException. Only the verification counter is bumped
        // and passwordVerified is cleared; watchDay and the other verified values stay until a new
        // connection or invalidation resets them.
        if (verificationToken == null) {
            throw new IllegalArgumentException("密码验证必须携带 operation token");
        }
        verificationGeneration++;
        activeVerificationToken = verificationToken;
        passwordVerified = false;
        return verificationGeneration;
    }

    public synchronized void beginScan(WatchOperationToken scanToken) {
        if (scanToken == null) {
            throw new IllegalArgumentException("扫描必须携带 operation token");
        }
        // A new scan replaces any earlier scan token, so the earlier scan's claim and
        // isCurrentScan check then fail; scans have no generation counter.
        activeScanToken = scanToken;
    }

    public synchronized boolean claimScanSettlement(WatchOperationToken scanToken) {
        if (scanToken == null || !scanToken.equals(activeScanToken)) {
            return false;
        }
        activeScanToken = null;
        return true;
    }

    public synchronized boolean isCurrentScan(WatchOperationToken scanToken) {
        return scanToken != null && scanToken.equals(activeScanToken);
    }

    /**
     * 返回当前扫描 token。
     */
    public synchronized WatchOperationToken currentScanToken() {
        return activeScanToken;
    }

    public synchronized long beginHealthSync(WatchOperationToken healthSyncToken) {
        if (healthSyncToken == null) {
            throw new IllegalArgumentException("健康同步必须携带 operation token");
        }
        healthSyncGeneration++;
        activeHealthSyncToken = healthSyncToken;
        return healthSyncGeneration;
    }

    public synchronized boolean completeHealthSync(GenerationSnapshot expectedGenerations) {
        // Requires an active health-sync token plus matching connection and health-sync counters.
        // The token is cleared without bumping the counter, so the same snapshot still passes
        // isCurrentHealthSync afterwards, while a second completeHealthSync returns false.
        if (activeHealthSyncToken == null || !isCurrentHealthSync(expectedGenerations)) {
            return false;
        }
        activeHealthSyncToken = null;
        return true;
    }

    public synchronized long beginDisconnect(WatchOperationToken disconnectToken) {
        if (disconnectToken == null) {
            throw new IllegalArgumentException("断开请求必须携带 operation token");
        }
        // Stores the token and returns the current connection generation unchanged; starting a
        // disconnect does not invalidate anything here.
        activeDisconnectToken = disconnectToken;
        return connectionGeneration;
    }

    public synchronized boolean claimDisconnectSettlement(WatchOperationToken disconnectToken) {
        // Same one-time claim rule as for connect: only the stored token succeeds, and the slot is
        // cleared so a second claim fails.
        if (disconnectToken == null || !disconnectToken.equals(activeDisconnectToken)) {
            return false;
        }
        activeDisconnectToken = null;
        return true;
    }

    public synchronized WatchOperationToken takeAbandonedDisconnectToken() {
        WatchOperationToken token = activeDisconnectToken;
        activeDisconnectToken = null;
        return token;
    }

    /**
     * Not synchronized itself: the pending failures are delivered after the monitor is released.
     */
    public void invalidateSession() {
        invalidateSessionAndTakePendingCompletions().deliverPendingFailures();
    }

    public synchronized Invalidation invalidateSessionAndTakePendingCompletions() {
        // Captured before incrementing so the Invalidation reports the generation that just ended,
        // e.g. 7 while the counter moves to 8.
        long terminatedGeneration = connectionGeneration;
        connectionGeneration++;
        verificationGeneration++;
        healthSyncGeneration++;
        resetVerifiedSnapshot();
        // Verification, disconnect and connect tokens are handed back in the Invalidation; the
        // health-sync and scan tokens are just dropped.
        WatchOperationToken cancelledVerificationToken = activeVerificationToken;
        activeVerificationToken = null;
        activeHealthSyncToken = null;
        activeScanToken = null;
        WatchOperationToken abandonedDisconnectToken = activeDisconnectToken;
        activeDisconnectToken = null;
        WatchOperationToken abandonedConnectToken = activeConnectToken;
        activeConnectToken = null;
        // takeFailure cancels each attached timeout while the lock is held but only builds the
        // failure Completion; the callbacks run later through deliverPendingFailures.
        Completion profileFailure = takeFailure(pendingProfileOperation);
        Completion clearFailure = takeFailure(pendingClearOperation);
        Completion womenFailure = takeFailure(pendingWomenOperation);
        Completion devicePreferenceFailure = takeFailure(pendingDevicePreferenceOperation);
        pendingProfileOperation = null;
        pendingClearOperation = null;
        pendingWomenOperation = null;
        pendingDevicePreferenceOperation = null;
        return new Invalidation(
                terminatedGeneration,
                profileFailure,
                clearFailure,
                womenFailure,
                devicePreferenceFailure,
                cancelledVerificationToken,
                abandonedConnectToken,
                abandonedDisconnectToken
        );
    }

    /**
     * Returns false and delivers nothing when the callback belongs to an older connection;
     * otherwise the session ends and failures are delivered outside the monitor.
     */
    public boolean invalidatePhysicalDisconnect(long callbackConnectionGeneration) {
        Invalidation invalidation =
                invalidatePhysicalDisconnectAndTakePendingCompletions(callbackConnectionGeneration);
        if (invalidation == null) {
            return false;
        }
        invalidation.deliverPendingFailures();
        return true;
    }

    public synchronized Invalidation invalidatePhysicalDisconnectAndTakePendingCompletions(
            long callbackConnectionGeneration
    ) {
        // A mismatch means a newer connection already exists, so a late physical-disconnect
        // callback leaves it untouched.
        if (callbackConnectionGeneration != connectionGeneration) {
            return null;
        }
        return invalidateSessionAndTakePendingCompletions();
    }

    public synchronized boolean cancelPasswordVerification(WatchOperationToken verificationToken) {
        // Only the active verification token cancels; bumping the counter makes any reply carrying
        // the old snapshot fail isCurrentVerification, while passwordVerified is left as it is.
        if (verificationToken == null || !verificationToken.equals(activeVerificationToken)) {
            return false;
        }
        verificationGeneration++;
        activeVerificationToken = null;
        return true;
    }

    public synchronized void cancelHealthSync() {
        // Unconditional: bumps the counter even when no health sync is active.
        healthSyncGeneration++;
        activeHealthSyncToken = null;
    }

    public synchronized boolean cancelHealthSyncMatching(WatchOperationToken healthSyncToken) {
        if (healthSyncToken == null || !healthSyncToken.equals(activeHealthSyncToken)) {
            return false;
        }
        healthSyncGeneration++;
        activeHealthSyncToken = null;
        return true;
    }

    public synchronized boolean cancelHealthSyncMatching(GenerationSnapshot expectedGenerations) {
        // Cancels by snapshot instead of token and succeeds even when no health-sync token is
        // active, as long as both counters still match.
        if (!isCurrentHealthSync(expectedGenerations)) {
            return false;
        }
        healthSyncGeneration++;
        activeHealthSyncToken = null;
        return true;
    }

    public synchronized GenerationSnapshot snapshotGenerations() {
        return new GenerationSnapshot(
                connectionGeneration,
                verificationGeneration,
                healthSyncGeneration
        );
    }

    public synchronized boolean isCurrentConnection(long expectedGeneration) {
        return expectedGeneration == connectionGeneration;
    }

    public synchronized boolean isCurrentVerification(
            GenerationSnapshot expectedGenerations,
            WatchOperationToken expectedVerificationToken
    ) {
        // Both arguments are required; the connection and verification counters must equal the
        // live ones and the token must equal the active one. After a completion or cancellation
        // the active token is null, so this returns false.
        return expectedGenerations != null
                && expectedVerificationToken != null
                && expectedGenerations.connectionGeneration == connectionGeneration
                && expectedGenerations.verificationGeneration == verificationGeneration
                && expectedVerificationToken.equals(activeVerificationToken);
    }

    public synchronized boolean isCurrentHealthSync(GenerationSnapshot expectedGenerations) {
        return expectedGenerations != null
                && expectedGenerations.connectionGeneration == connectionGeneration
                && expectedGenerations.healthSyncGeneration == healthSyncGeneration;
    }

    public synchronized boolean completePasswordVerification(
            GenerationSnapshot expectedGenerations,
            WatchOperationToken expectedVerificationToken,
            int verifiedWatchDay,
            int verifiedOriginProtocolVersion,
            boolean verifiedSportModelSupported,
            int verifiedSportModelDay
    ) {
        if (!isCurrentVerification(expectedGenerations, expectedVerificationToken)) {
            return false;
        }
        passwordVerified = true;
        watchDay = verifiedWatchDay;
        originProtocolVersion = verifiedOriginProtocolVersion;
        sportModelSupported = verifiedSportModelSupported;
        // A negative day is stored as 0, e.g. -3 becomes 0; the other values are stored as given.
        sportModelDay = Math.max(0, verifiedSportModelDay);
        // Bumping the counter and clearing the token makes a duplicate reply for the same attempt
        // return false.
        verificationGeneration++;
        activeVerificationToken = null;
        return true;
    }

    public synchronized PendingOperation beginPendingOperation(
            OperationKind operationKind,
            long expectedConnectionGeneration,
            Consumer<Boolean> completionCallback
    ) {
        // A null kind, a null callback or a stale generation returns null, so no operation can be
        // queued for a connection that has already ended.
        if (operationKind == null
                || completionCallback == null
                || expectedConnectionGeneration != connectionGeneration) {
            return null;
        }
        // Built before the slot check; if the slot is taken the object is dropped, null is
        // returned, and the caller's callback is neither stored nor invoked.
        PendingOperation operation = new PendingOperation(
                operationKind,
                expectedConnectionGeneration,
                completionCallback
        );
        if (operationKind == OperationKind.PERSON_PROFILE) {
            if (pendingProfileOperation != null) {
                return null;
            }
            pendingProfileOperation = operation;
            return operation;
        }
        if (operationKind == OperationKind.CLEAR_DEVICE_DATA) {
            if (pendingClearOperation != null) {
                return null;
            }
            pendingClearOperation = operation;
            return operation;
        }
        if (operationKind == OperationKind.WOMEN_SETTING) {
            if (pendingWomenOperation != null) {
                return null;
            }
            pendingWomenOperation = operation;
            return operation;
        }
        // Among the current constants only DEVICE_PREFERENCE reaches this point; any other kind
        // returns null here.
        if (operationKind != OperationKind.DEVICE_PREFERENCE) {
            return null;
        }
        if (pendingDevicePreferenceOperation != null) {
            return null;
        }
        pendingDevicePreferenceOperation = operation;
        return operation;
    }

    public synchronized boolean attachPendingOperationTimeout(
            PendingOperation pendingOperation,
            WatchTimeoutHandle timeoutHandle
    ) {
        // The timeout is stored only while the operation still occupies its slot; after completion
        // or invalidation this returns false and the handle is not stored. A handle attached
        // earlier to the same operation is overwritten without being cancelled.
        if (pendingOperation == null || timeoutHandle == null) {
            return false;
        }
        if (pendingOperation.operationKind == OperationKind.PERSON_PROFILE) {
            if (pendingProfileOperation != pendingOperation) {
                return false;
            }
        } else if (pendingOperation.operationKind == OperationKind.CLEAR_DEVICE_DATA) {
            if (pendingClearOperation != pendingOperation) {
                return false;
            }
        } else if (pendingOperation.operationKind == OperationKind.WOMEN_SETTING) {
            if (pendingWomenOperation != pendingOperation) {
                return false;
            }
        } else if (pendingOperation.operationKind == OperationKind.DEVICE_PREFERENCE) {
            if (pendingDevicePreferenceOperation != pendingOperation) {
                return false;
            }
        } else {
            return false;
        }
        pendingOperation.timeoutHandle = timeoutHandle;
        return true;
    }

    public synchronized Completion completePendingOperation(
            PendingOperation pendingOperation,
            boolean success
    ) {
        // An operation from an older connection returns null here even if it still occupies its
        // slot, which can happen after beginConnection because that method does not clear the
        // slots.
        if (pendingOperation == null
                || pendingOperation.connectionGeneration != connectionGeneration) {
            return null;
        }
        if (pendingOperation.operationKind == OperationKind.PERSON_PROFILE) {
            if (pendingProfileOperation != pendingOperation) {
                return null;
            }
            pendingProfileOperation = null;
        } else if (pendingOperation.operationKind == OperationKind.CLEAR_DEVICE_DATA) {
            if (pendingClearOperation != pendingOperation) {
                return null;
            }
            pendingClearOperation = null;
        } else if (pendingOperation.operationKind == OperationKind.WOMEN_SETTING) {
            if (pendingWomenOperation != pendingOperation) {
                return null;
            }
            pendingWomenOperation = null;
        } else if (pendingOperation.operationKind == OperationKind.DEVICE_PREFERENCE) {
            if (pendingDevicePreferenceOperation != pendingOperation) {
                return null;
            }
            pendingDevicePreferenceOperation = null;
        } else {
            return null;
        }
        // The slot is freed before the timeout is cancelled and the Completion is built; the
        // callback runs only when the caller invokes deliver on the result.
        cancelPendingOperationTimeout(pendingOperation);
        return new Completion(pendingOperation.completionCallback, success);
    }

    /**
     * All three can-sync checks are the same: the generation must match and a password
     * verification must have succeeded on this connection.
     */
    public synchronized boolean canSyncPersonProfile(long expectedConnectionGeneration) {
        return expectedConnectionGeneration == connectionGeneration && passwordVerified;
    }

    public synchronized boolean canSyncWomenSetting(long expectedConnectionGeneration) {
        return expectedConnectionGeneration == connectionGeneration && passwordVerified;
    }

    public synchronized boolean canSyncDevicePreference(long expectedConnectionGeneration) {
        return expectedConnectionGeneration == connectionGeneration && passwordVerified;
    }

    public synchronized long getConnectionGeneration() {
        return connectionGeneration;
    }

    public synchronized boolean isPasswordVerified() {
        return passwordVerified;
    }

    public synchronized int getWatchDay() {
        return watchDay;
    }

    public synchronized int getOriginProtocolVersion() {
        return originProtocolVersion;
    }

    public synchronized boolean isSportModelSupported() {
        return sportModelSupported;
    }

    public synchronized int getSportModelDay() {
        return sportModelDay;
    }

    /**
     * Called under the monitor, only from beginConnection and invalidation.
     */
    private void resetVerifiedSnapshot() {
        passwordVerified = false;
        watchDay = 0;
        originProtocolVersion = 0;
        sportModelSupported = false;
        sportModelDay = 0;
    }

    /**
     * Returns a failure Completion for an occupied slot after cancelling its timeout, or null for
     * an empty slot.
     */
    private Completion takeFailure(PendingOperation pendingOperation) {
        if (pendingOperation == null) {
            return null;
        }
        cancelPendingOperationTimeout(pendingOperation);
        return new Completion(pendingOperation.completionCallback, false);
    }

    private void cancelPendingOperationTimeout(PendingOperation pendingOperation) {
        WatchTimeoutHandle timeout = pendingOperation.timeoutHandle;
        pendingOperation.timeoutHandle = WatchTimeoutHandle.NONE;
        // The handle is cancelled through IsolatedCleanupRunner.runAll while the monitor is still
        // held.
        IsolatedCleanupRunner.runAll(timeout::cancel);
    }
}
