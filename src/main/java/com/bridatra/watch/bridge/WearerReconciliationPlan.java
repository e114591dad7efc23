/*
 * Validates the member context, the connected device identity and the backend authority mirror in
 * a fixed order. It either records the first failing error code or builds a
 * WearerReconciliationCoordinator.Request. Exactly one of errorCode and request is non-null, and
 * isExecutable tells callers which.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.wearer.WearerReconciliationCoordinator;

/**
 * Converts live Bridge facts into one immutable reconciliation request.
 */
public final class WearerReconciliationPlan {
    private final String errorCode;
    private final WearerReconciliationCoordinator.Request request;

    private WearerReconciliationPlan(
            String errorCode,
            WearerReconciliationCoordinator.Request request) {
        this.errorCode = errorCode;
        this.request = request;
    }

    /**
     * Check order decides which error a caller sees: an invalid context wins over a disconnected
     * watch, which wins over a failed backend query.
     */
    public static WearerReconciliationPlan create(
            WatchMemberContext memberContext,
            WatchWearerDeviceIdentity deviceIdentity,
            WearerAuthorityMirror authorityMirror,
            WatchBindingSnapshot previousWearerRecordOwner,
            boolean bindingJustEstablished,
            WatchPersonProfile personProfile) {
        if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
            return rejected("WEARER_CONTEXT_INVALID");
        }
        if (deviceIdentity == null) {
            return rejected("WATCH_NOT_CONNECTED");
        }
        // Only the backend's own answer is authority; a local mirror is not passed on as one.
        if (authorityMirror == null || !authorityMirror.isReadable() || !authorityMirror.isAuthoritative()) {
            return rejected("WEARER_STATE_QUERY_FAILED");
        }

        String backendSubjectId = authorityMirror.getActiveWearerSubjectId();
        String localSubjectId = memberContext.getWearerSubjectId();
        // A backend with no active wearer is accepted only right after a binding is established;
        // otherwise the backend state counts as missing.
        if (backendSubjectId == null && !bindingJustEstablished) {
            return rejected("BACKEND_STATE_REQUIRED");
        }
        // When the backend names a different wearer than the local context, the plan proceeds only
        // if the previous binding on this same device belonged to that backend wearer. Example:
        // with backend "B" and local "A", a previous binding to "B" on this device id passes, but
        // one on another device is rejected.
        if (backendSubjectId != null
                && !backendSubjectId.equals(localSubjectId)
                && !ownsPreviousWearerRecords(
                previousWearerRecordOwner,
                backendSubjectId,
                deviceIdentity.getDeviceId())) {
            return rejected("BACKEND_STATE_REQUIRED");
        }

        // The request carries the local subject and wearer key alongside a backend snapshot copied
        // field by field from the mirror, so the coordinator sees both sides.
        return new WearerReconciliationPlan(
                null,
                WearerReconciliationCoordinator.Request.create(
                        deviceIdentity.getHardwareIdentity(),
                        memberContext.getAccountId(),
                        deviceIdentity.getDeviceId(),
                        localSubjectId,
                        memberContext.getWearerKey(),
                        WearerReconciliationCoordinator.BackendWearerSnapshot.of(
                                backendSubjectId,
                                authorityMirror.getActiveWearerKey(),
                                authorityMirror.getVersion(),
                                authorityMirror.isSanitizeRequired(),
                                authorityMirror.getHandoverState()),
                        personProfile));
    }

    private static boolean ownsPreviousWearerRecords(
            WatchBindingSnapshot previousWearerRecordOwner,
            String backendWearerSubjectId,
            String deviceId) {
        // Requires a bound snapshot. equals is called on the deviceId argument, so deviceIdentity
        // must supply a non-null device id.
        return previousWearerRecordOwner != null
                && previousWearerRecordOwner.isBound()
                && deviceId.equals(previousWearerRecordOwner.getDeviceId())
                && backendWearerSubjectId.equals(previousWearerRecordOwner.getWearerSubjectId());
    }

    public boolean isExecutable() {
        return errorCode == null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public WearerReconciliationCoordinator.Request getRequest() {
        return request;
    }

    /**
     * Rejected plans carry no request, so getRequest returns null whenever isExecutable is false.
     */
    private static WearerReconciliationPlan rejected(String errorCode) {
        return new WearerReconciliationPlan(WatchErrorCode.require(errorCode), null);
    }
}
