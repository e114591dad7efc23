/*
 * Immutable pair of switch token and activation time, returned by WearerSwitchCoordinator.issue
 * and stored by WearerSwitchStateStore.savePending.
 */
package com.bridatra.watch.bridge;

public final class WearerSwitchTicket {
    private final String token;
    private final long wearerActivatedAt;

    public WearerSwitchTicket(String token, long wearerActivatedAt) {
        this.token = token;
        this.wearerActivatedAt = wearerActivatedAt;
    }

    public String getToken() {
        return token;
    }

    public long getWearerActivatedAt() {
        return wearerActivatedAt;
    }
}
