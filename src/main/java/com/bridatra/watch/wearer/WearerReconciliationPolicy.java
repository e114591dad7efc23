/*
 * Decision rules that compare the backend's active wearer with a requested target, plus the
 * trimming helper the coordinator reuses. decide checks, in order: backend availability and a
 * non-blank target, presence of an active wearer, whether the two ids match, and whether cleanup
 * is still required.
 */
package com.bridatra.watch.wearer;

import androidx.annotation.Nullable;

public final class WearerReconciliationPolicy {

    private WearerReconciliationPolicy() {
    }

    public static WearerReconciliationDecision decide(
            @Nullable String activeWearerSubjectId,
            @Nullable String targetWearerSubjectId,
            boolean backendStateAvailable
    ) {
        // Assumes no cleanup flag and state NONE, so matching ids give SAME_WEARER.
        return decide(activeWearerSubjectId, targetWearerSubjectId, backendStateAvailable, false, WatchHandoverState.NONE);
    }

    public static WearerReconciliationDecision decide(
            @Nullable String activeWearerSubjectId,
            @Nullable String targetWearerSubjectId,
            boolean backendStateAvailable,
            boolean sanitizeRequired,
            @Nullable WatchHandoverState backendHandoverState
    ) {
        // Ids are compared after trimming, so active " w1 " matches target "w1".
        String targetSubjectId = trimToNull(targetWearerSubjectId);
        if (!backendStateAvailable || targetSubjectId == null) {
            return WearerReconciliationDecision.BACKEND_STATE_REQUIRED;
        }
        String activeSubjectId = trimToNull(activeWearerSubjectId);
        if (activeSubjectId == null) {
            return WearerReconciliationDecision.FIRST_ACTIVATION;
        }
        if (!activeSubjectId.equals(targetSubjectId)) {
            return WearerReconciliationDecision.HANDOVER_REQUIRED;
        }
        // Matching ids with the flag set or a non-NONE state give SANITIZE_REQUIRED rather than
        // SAME_WEARER.
        if (requiresSanitizeCompletion(sanitizeRequired, backendHandoverState)) {
            return WearerReconciliationDecision.SANITIZE_REQUIRED;
        }
        return WearerReconciliationDecision.SAME_WEARER;
    }

    /**
     * The flag alone forces cleanup. Otherwise any state other than null or NONE counts as
     * unfinished.
     */
    static boolean requiresSanitizeCompletion(
            boolean sanitizeRequired,
            @Nullable WatchHandoverState backendHandoverState
    ) {
        if (sanitizeRequired) {
            return true;
        }
        return backendHandoverState != null && backendHandoverState != WatchHandoverState.NONE;
    }

    @Nullable
    static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
