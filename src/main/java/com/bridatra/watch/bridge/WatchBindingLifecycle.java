/*
 * Tracks the active member context plus the device ID and optional hardware identity bound under
 * it. Every public method is synchronized on the instance, so each transition and read sees all
 * three fields together. A member context must be set through initialize before markBound or
 * restoreBound, which otherwise throw IllegalStateException. unbind removes only the device, while
 * clearContext empties everything. Both return the scope that was bound, or null.
 */
package com.bridatra.watch.bridge;

/** Owns one mutable active account/member context and the bound device scope. */
public final class WatchBindingLifecycle {
    private WatchMemberContext memberContext;
    private String boundDeviceId;
    private String boundHardwareIdentity;

    /**
     * Rejects a null context or one without a complete wearer identity. For example, with wearer A
     * bound to device d1, initializing wearer B returns the scope (A's memberId, d1) with the
     * same-wearer flag false and the changed flag true. On the first call the scope is null and
     * both flags are false. The second argument is always false.
     */
    public synchronized WatchContextTransition initialize(WatchMemberContext nextContext) {
        if (nextContext == null) {
            throw new IllegalArgumentException("memberContext 不能为空");
        }
        if (!nextContext.hasCompleteWearerIdentity()) {
            throw new IllegalArgumentException("accountId 与 wearerSubjectId 为必填项");
        }
        WatchMemberContext previousContext = memberContext;
        boolean preservedContext = previousContext != null;
        boolean sameWearer = preservedContext
            && previousContext.getWearerSubjectId().equals(nextContext.getWearerSubjectId());
        boolean wearerChanged = preservedContext && !sameWearer;
        // Reported only when the wearer changed and a device was bound. Re-initializing the same
        // wearer keeps the binding and reports none.
        WatchBindingScope invalidatedBinding = wearerChanged && boundDeviceId != null
            ? new WatchBindingScope(previousContext.getMemberId(), boundDeviceId)
            : null;
        memberContext = nextContext;
        return new WatchContextTransition(
            invalidatedBinding,
            false,
            preservedContext && sameWearer,
            wearerChanged
        );
    }

    public synchronized void markBound(String deviceId) {
        markBound(deviceId, null);
    }

    /**
     * The device ID is trimmed and must not be blank. A blank or null hardware identity is stored
     * as null, replacing any earlier value.
     */
    public synchronized void markBound(String deviceId, String hardwareIdentity) {
        if (memberContext == null) {
            throw new IllegalStateException("尚未初始化成员");
        }
        boundDeviceId = requireText(deviceId, "deviceId");
        boundHardwareIdentity = blankToNull(hardwareIdentity);
    }

    /**
     * Identical to markBound, with the same checks.
     */
    public synchronized void restoreBound(String deviceId) {
        markBound(deviceId);
    }

    public synchronized void restoreBound(String deviceId, String hardwareIdentity) {
        markBound(deviceId, hardwareIdentity);
    }

    /**
     * Keeps the member context. Returns null when nothing is bound.
     */
    public synchronized WatchBindingScope unbind() {
        if (!isBound()) {
            return null;
        }
        WatchBindingScope binding = new WatchBindingScope(getMemberId(), boundDeviceId);
        boundDeviceId = null;
        boundHardwareIdentity = null;
        return binding;
    }

    public synchronized WatchBindingScope clearContext() {
        // Captured before clearing, so the caller learns which binding is being dropped.
        WatchBindingScope binding = currentBinding();
        memberContext = null;
        boundDeviceId = null;
        boundHardwareIdentity = null;
        return binding;
    }

    public synchronized WatchBindingSnapshot snapshot() {
        // Taken under the lock, so context, device and hardware identity come from one consistent
        // state.
        return new WatchBindingSnapshot(memberContext, boundDeviceId, boundHardwareIdentity);
    }

    public synchronized WatchBindingScope currentBinding() {
        return isBound() ? new WatchBindingScope(getMemberId(), boundDeviceId) : null;
    }

    public synchronized boolean isBound() {
        return memberContext != null && boundDeviceId != null;
    }

    public synchronized String getMemberId() {
        return memberContext == null ? null : memberContext.getMemberId();
    }

    public synchronized String getBoundDeviceId() {
        return boundDeviceId;
    }

    public synchronized String getBoundHardwareIdentity() {
        return boundHardwareIdentity;
    }

    public synchronized WatchMemberContext getMemberContext() {
        return memberContext;
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    private static String blankToNull(String value) {
        // Whitespace-only values become null, and other values are trimmed.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
