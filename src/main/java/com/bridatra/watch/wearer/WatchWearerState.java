/*
 * Immutable per-wearer status combining binding, BLE link, verification, handover phase and a busy
 * flag. ready builds a state that can sync. Each with method returns a copy that changes one field
 * and keeps the account and wearer subject ids. canSync is true only when all five conditions hold
 * at once.
 */
package com.bridatra.watch.wearer;

public final class WatchWearerState {
    private final String accountId;
    private final String wearerSubjectId;
    private final boolean bound;
    private final WatchBleState bleState;
    private final WatchVerificationState verificationState;
    private final WatchHandoverState handoverState;
    private final boolean bleOperationInProgress;

    private WatchWearerState(
            String accountId,
            String wearerSubjectId,
            boolean bound,
            WatchBleState bleState,
            WatchVerificationState verificationState,
            WatchHandoverState handoverState,
            boolean bleOperationInProgress
    ) {
        // Ids are trimmed and must not be blank. Every state enum must be non-null, so a with call
        // that passes null throws instead of producing a partial state.
        this.accountId = requireText(accountId, "accountId");
        this.wearerSubjectId = requireText(wearerSubjectId, "wearerSubjectId");
        this.bound = bound;
        this.bleState = requireState(bleState, "bleState");
        this.verificationState = requireState(verificationState, "verificationState");
        this.handoverState = requireState(handoverState, "handoverState");
        this.bleOperationInProgress = bleOperationInProgress;
    }

    /**
     * Bound, connected, verified, with no handover or BLE operation running, so canSync on this
     * state returns true.
     */
    public static WatchWearerState ready(String accountId, String wearerSubjectId) {
        return new WatchWearerState(
                accountId,
                wearerSubjectId,
                true,
                WatchBleState.CONNECTED_READY,
                WatchVerificationState.VERIFIED,
                WatchHandoverState.NONE,
                false
        );
    }

    public String getAccountId() {
        return accountId;
    }

    public String getWearerSubjectId() {
        return wearerSubjectId;
    }

    public boolean isBound() {
        return bound;
    }

    public WatchBleState getBleState() {
        return bleState;
    }

    public WatchVerificationState getVerificationState() {
        return verificationState;
    }

    public WatchHandoverState getHandoverState() {
        return handoverState;
    }

    public boolean isBleOperationInProgress() {
        return bleOperationInProgress;
    }

    /**
     * All five conditions must hold. For example, ready(...).withBleOperationInProgress(true)
     * returns false, as does any handover value other than NONE.
     */
    public boolean canSync() {
        return bound
                && bleState == WatchBleState.CONNECTED_READY
                && verificationState == WatchVerificationState.VERIFIED
                && handoverState == WatchHandoverState.NONE
                && !bleOperationInProgress;
    }

    public WatchWearerState withBound(boolean nextBound) {
        return copy(nextBound, bleState, verificationState, handoverState, bleOperationInProgress);
    }

    public WatchWearerState withBleState(WatchBleState nextBleState) {
        return copy(bound, nextBleState, verificationState, handoverState, bleOperationInProgress);
    }

    public WatchWearerState withVerificationState(WatchVerificationState nextVerificationState) {
        return copy(bound, bleState, nextVerificationState, handoverState, bleOperationInProgress);
    }

    public WatchWearerState withHandoverState(WatchHandoverState nextHandoverState) {
        return copy(bound, bleState, verificationState, nextHandoverState, bleOperationInProgress);
    }

    public WatchWearerState withBleOperationInProgress(boolean nextBleOperationInProgress) {
        return copy(bound, bleState, verificationState, handoverState, nextBleOperationInProgress);
    }

    /**
     * Shared by all the with methods. It goes back through the constructor, so the account and
     * wearer subject ids are validated and trimmed again, which leaves already-trimmed values
     * unchanged.
     */
    private WatchWearerState copy(
            boolean nextBound,
            WatchBleState nextBleState,
            WatchVerificationState nextVerificationState,
            WatchHandoverState nextHandoverState,
            boolean nextBleOperationInProgress
    ) {
        return new WatchWearerState(
                accountId,
                wearerSubjectId,
                nextBound,
                nextBleState,
                nextVerificationState,
                nextHandoverState,
                nextBleOperationInProgress
        );
    }

    /**
     * Trims the value and rejects null or whitespace-only text, e.g. " w1 " is stored as "w1".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    /**
     * Generic null check reused for the three enum fields.
     */
    private static <StateType> StateType requireState(StateType value, String fieldName) {
        if (value == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value;
    }
}
