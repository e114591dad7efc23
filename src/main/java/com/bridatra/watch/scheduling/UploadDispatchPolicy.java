/*
 * Turns an upload's HTTP response into dispatch instructions. retryAfterDelayMillis converts a
 * Retry-After header into a wait in milliseconds. forHttpStatus maps the status code to an
 * immutable HttpDecision, whose flags tell the caller whether to release work for retry or
 * recovery, pause or stop credential work, report an assembly error, commit the response or allow
 * a delayed continuation. Both methods are stateless static functions, so callers may use them
 * from any thread and in any order.
 */
package com.bridatra.watch.scheduling;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class UploadDispatchPolicy {
    private UploadDispatchPolicy() {
    }

    /**
     * Returns 0 for a null, blank, non-positive or unparseable header, so callers can read 0 as no
     * server-requested wait. Surrounding whitespace is trimmed before either form is tried.
     */
    public static long retryAfterDelayMillis(String headerValue, long nowUnixTimeMillis) {
        if (headerValue == null || headerValue.trim().isEmpty()) {
            return 0L;
        }
        String value = headerValue.trim();
        try {
            // The delta-seconds form is tried first; for example "120" gives 120 * 1000 = 120000
            // ms.
            long seconds = Long.parseLong(value);
            // On overflow multiplyExact throws ArithmeticException, which the outer catch turns
            // into Long.MAX_VALUE instead of a wrapped negative delay.
            return seconds > 0L
                    ? Math.multiplyExact(seconds, 1000L)
                    : 0L;
        } catch (NumberFormatException ignored) {
            try {
                // Non-numeric values fall back to the RFC 1123 HTTP-date form. A date 30 s after
                // nowUnixTimeMillis yields 30000, and a past date is clamped to 0.
                long retryAt = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant()
                        .toEpochMilli();
                return Math.max(0L, retryAt - nowUnixTimeMillis);
            } catch (DateTimeParseException ignoredInner) {
                return 0L;
            }
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Checks run in order, and only 401 depends on credentialRefreshAvailable. Statuses matched by
     * no branch (1xx, 3xx, and 4xx other than 400, 401, 403, 408, 409 and 429) fall through to the
     * final plain retry.
     */
    public static HttpDecision forHttpStatus(int status, boolean credentialRefreshAvailable) {
        if (status == 401) {
            return credentialRefreshAvailable
                    ? HttpDecision.retryAfterCredentialRefresh()
                    : HttpDecision.pauseForCredential();
        }
        if (status == 403) {
            return HttpDecision.stopCredentialWork();
        }
        if (status == 400) {
            return HttpDecision.reportAssemblyError();
        }
        if (status == 408 || status == 409 || status == 429 || status >= 500) {
            // Only 409 and 429 permit a delayed continuation; 408 and 5xx release for retry
            // without one.
            return HttpDecision.retryWithLeaseRelease(status == 409 || status == 429);
        }
        if (status >= 200 && status < 300) {
            return HttpDecision.commitResponse();
        }
        return HttpDecision.retryWithLeaseRelease(false);
    }

    /**
     * Each factory sets at most one of releasesForRetry and releasesForRecovery, and
     * commitResponse sets neither. The constructor and factories are private, so instances come
     * only from forHttpStatus.
     */
    public static final class HttpDecision {
        private final boolean releasesForRetry;
        private final boolean releasesForRecovery;
        private final boolean pausesForCredential;
        private final boolean stopsCredentialWork;
        private final boolean rejectsHealthRecords;
        private final boolean allowsDelayedContinuation;
        private final boolean commitsResponse;
        private final boolean reportsAssemblyError;

        private HttpDecision(
                boolean releasesForRetry,
                boolean releasesForRecovery,
                boolean pausesForCredential,
                boolean stopsCredentialWork,
                boolean rejectsHealthRecords,
                boolean allowsDelayedContinuation,
                boolean commitsResponse,
                boolean reportsAssemblyError
        ) {
            this.releasesForRetry = releasesForRetry;
            this.releasesForRecovery = releasesForRecovery;
            this.pausesForCredential = pausesForCredential;
            this.stopsCredentialWork = stopsCredentialWork;
            this.rejectsHealthRecords = rejectsHealthRecords;
            this.allowsDelayedContinuation = allowsDelayedContinuation;
            this.commitsResponse = commitsResponse;
            this.reportsAssemblyError = reportsAssemblyError;
        }

        private static HttpDecision retryAfterCredentialRefresh() {
            return new HttpDecision(true, false, false, false, false, false, false, false);
        }

        private static HttpDecision pauseForCredential() {
            // Releases work in the same way as the refresh case, but adds the pause flag because
            // no refresh is available.
            return new HttpDecision(true, false, true, false, false, false, false, false);
        }

        private static HttpDecision stopCredentialWork() {
            // Releases for recovery rather than retry and halts credential work.
            return new HttpDecision(false, true, false, true, false, false, false, false);
        }

        private static HttpDecision reportAssemblyError() {
            // Releases for recovery and flags an assembly error instead of retrying the same
            // request.
            return new HttpDecision(false, true, false, false, false, false, false, true);
        }

        private static HttpDecision retryWithLeaseRelease(boolean allowsDelayedContinuation) {
            return new HttpDecision(true, false, false, false, false, allowsDelayedContinuation, false, false);
        }

        private static HttpDecision commitResponse() {
            return new HttpDecision(false, false, false, false, false, false, true, false);
        }

        public boolean releasesForRetry() {
            return releasesForRetry;
        }

        public boolean releasesForRecovery() {
            return releasesForRecovery;
        }

        public boolean pausesForCredential() {
            return pausesForCredential;
        }

        public boolean stopsCredentialWork() {
            return stopsCredentialWork;
        }

        public boolean rejectsHealthRecords() {
            return rejectsHealthRecords;
        }

        public boolean allowsDelayedContinuation() {
            return allowsDelayedContinuation;
        }

        public boolean commitsResponse() {
            return commitsResponse;
        }

        public boolean reportsAssemblyError() {
            return reportsAssemblyError;
        }
    }
}
