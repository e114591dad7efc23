/*
 * Immutable copy of a member context, device ID and hardware identity, with null-safe accessors
 * that delegate to the context. It counts as bound only when both context and device ID are
 * non-null, and toBindingScope returns null otherwise. The constructors are package-private, so
 * instances are built inside this package, for example by WatchBindingLifecycle.snapshot.
 */
package com.bridatra.watch.bridge;

/** Immutable view of the member context and current device binding state. */
public final class WatchBindingSnapshot {
    private final WatchMemberContext memberContext;
    private final String deviceId;
    private final String hardwareIdentity;

    /**
     * Leaves the hardware identity null.
     */
    WatchBindingSnapshot(WatchMemberContext memberContext, String deviceId) {
        this(memberContext, deviceId, null);
    }

    WatchBindingSnapshot(
        WatchMemberContext memberContext,
        String deviceId,
        String hardwareIdentity
    ) {
        this.memberContext = memberContext;
        this.deviceId = deviceId;
        this.hardwareIdentity = hardwareIdentity;
    }

    public WatchMemberContext getMemberContext() {
        return memberContext;
    }

    public String getMemberId() {
        return memberContext == null ? null : memberContext.getMemberId();
    }

    public String getWearerKey() {
        return memberContext == null ? null : memberContext.getWearerKey();
    }

    public String getWearerSubjectId() {
        return memberContext == null ? null : memberContext.getWearerSubjectId();
    }

    public String getAccountId() {
        return memberContext == null ? null : memberContext.getAccountId();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHardwareIdentity() {
        return hardwareIdentity;
    }

    public boolean isBound() {
        return memberContext != null && deviceId != null;
    }

    public WatchBindingScope toBindingScope() {
        return isBound() ? new WatchBindingScope(getMemberId(), deviceId) : null;
    }
}
