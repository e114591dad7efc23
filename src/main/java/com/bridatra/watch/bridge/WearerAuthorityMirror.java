/*
 * Immutable snapshot of the active wearer as the bridge knows it, built only through its
 * factories. authoritative marks the snapshot readable and authoritative and may carry sanitize
 * and handover flags. local is readable but not authoritative and has no pending cleanup.
 * unavailable is unreadable, has no wearer and has version 0. WearerReconciliationPlan accepts
 * only snapshots that are both readable and authoritative.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.wearer.WatchHandoverState;

/**
 * Mirror of the wearer ownership state. The active wearer subject may be absent.
 */
public final class WearerAuthorityMirror {
    private final boolean readable;
    private final String activeWearerSubjectId;
    private final String activeWearerKey;
    private final long version;
    private final boolean authoritative;
    private final boolean sanitizeRequired;
    private final WatchHandoverState handoverState;

    private WearerAuthorityMirror(
            boolean readable,
            String activeWearerSubjectId,
            String activeWearerKey,
            long version,
            boolean authoritative,
            boolean sanitizeRequired,
            WatchHandoverState handoverState) {
        this.readable = readable;
        // Blank or whitespace-only identifiers are stored as null, so each getter returns either a
        // trimmed value or null, and callers test for absence with null alone.
        this.activeWearerSubjectId = trimToNull(activeWearerSubjectId);
        this.activeWearerKey = trimToNull(activeWearerKey);
        this.version = version;
        this.authoritative = authoritative;
        this.sanitizeRequired = sanitizeRequired;
        // A null handover state is replaced by NONE, so requiresSanitizeCompletion and its callers
        // never see null.
        this.handoverState = handoverState == null ? WatchHandoverState.NONE : handoverState;
    }

    /**
     * Shorthand for an authoritative snapshot with no sanitize requirement and handover state
     * NONE.
     */
    public static WearerAuthorityMirror authoritative(
            String activeWearerSubjectId,
            String activeWearerKey,
            long version) {
        return authoritative(
                activeWearerSubjectId,
                activeWearerKey,
                version,
                false,
                WatchHandoverState.NONE);
    }

    public static WearerAuthorityMirror authoritative(
            String activeWearerSubjectId,
            String activeWearerKey,
            long version,
            boolean sanitizeRequired,
            WatchHandoverState handoverState) {
        return new WearerAuthorityMirror(
                true,
                activeWearerSubjectId,
                activeWearerKey,
                version,
                true,
                sanitizeRequired,
                handoverState);
    }

    public static WearerAuthorityMirror local(
            String activeWearerSubjectId,
            String activeWearerKey,
            long version) {
        return new WearerAuthorityMirror(
                true,
                activeWearerSubjectId,
                activeWearerKey,
                version,
                false,
                false,
                WatchHandoverState.NONE);
    }

    public static WearerAuthorityMirror unavailable() {
        return new WearerAuthorityMirror(false, null, null, 0L, false, false, WatchHandoverState.NONE);
    }

    public boolean isAuthoritative() {
        return authoritative;
    }

    public boolean isReadable() {
        return readable;
    }

    public String getActiveWearerSubjectId() {
        return activeWearerSubjectId;
    }

    public String getActiveWearerKey() {
        return activeWearerKey;
    }

    public long getVersion() {
        return version;
    }

    public boolean isSanitizeRequired() {
        return sanitizeRequired;
    }

    public WatchHandoverState getHandoverState() {
        return handoverState;
    }

    /**
     * True when the sanitize flag is set or the handover state is anything other than NONE. An
     * unfinished handover therefore needs completion even when sanitizeRequired is false.
     */
    public boolean requiresSanitizeCompletion() {
        return sanitizeRequired || handoverState != WatchHandoverState.NONE;
    }

    private static String trimToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
