package com.bridatra.watch.wearer;

/**
 * Handover phases; canSync requires NONE, so every other value blocks syncing.
 */
public enum WatchHandoverState {
    NONE,
    PENDING_RECONCILE,
    SYNCING_PREVIOUS,
    CLEARING_DEVICE,
    ACTIVATING_TARGET,
    FAILED
}
