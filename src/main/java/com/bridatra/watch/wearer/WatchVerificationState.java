package com.bridatra.watch.wearer;

/**
 * Verification phases; WatchWearerState.canSync requires VERIFIED before syncing is allowed.
 */
public enum WatchVerificationState {
    UNVERIFIED,
    VERIFYING,
    VERIFIED
}
