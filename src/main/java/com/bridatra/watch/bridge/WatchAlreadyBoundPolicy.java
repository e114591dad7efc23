/*
 * Pure decision used by bind: it returns true only when every condition for skipping the backend
 * request holds.
 */
package com.bridatra.watch.bridge;

/** 判断同一块手表已有效绑定时，bind 是否可以跳过后端绑定请求。 */
public final class WatchAlreadyBoundPolicy {
    private WatchAlreadyBoundPolicy() { }

    /**
     * Only the stored identity is trimmed: stored " W1 " matches incoming "W1", but incoming " W1"
     * does not. A null or blank stored identity always means the backend is called.
     */
    public static boolean shouldSkipBackendBind(
            boolean bound,
            boolean rebindRequired,
            boolean validCredential,
            String storedIdentity,
            String incomingIdentity
    ) {
        // Only a live binding of this very watch, with a usable credential and no rebind demand,
        // makes the backend call unnecessary. Both identities come from
        // WatchWearerDeviceIdentity.hardwareIdentity, so they compare as plain text.
        return bound
                && !rebindRequired
                && validCredential
                && storedIdentity != null
                && !storedIdentity.trim().isEmpty()
                && storedIdentity.trim().equals(incomingIdentity);
    }
}
