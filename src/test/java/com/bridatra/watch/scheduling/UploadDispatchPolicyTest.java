/*
 * Exercises the upload dispatch rules. forHttpStatus maps an HTTP status and a boolean to an
 * HttpDecision made of action flags. retryAfterDelayMillis turns a Retry-After value, given either
 * as seconds or as an HTTP date, into a wait in milliseconds relative to now.
 */
package com.bridatra.watch.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.watch.scheduling.UploadDispatchPolicy.HttpDecision;

import org.junit.Test;

public class UploadDispatchPolicyTest {

    @Test
    public void eachUploadStatusLeadsToItsAction() {
        assertTrue(UploadDispatchPolicy.forHttpStatus(200, true).commitsResponse());

        // A 401 with the flag false both releases the batch for retry and pauses for a credential;
        // with the flag true the pause is dropped.
        HttpDecision stillUnauthorized = UploadDispatchPolicy.forHttpStatus(401, false);
        assertTrue(stillUnauthorized.releasesForRetry());
        assertTrue(stillUnauthorized.pausesForCredential());
        assertFalse(UploadDispatchPolicy.forHttpStatus(401, true).pausesForCredential());

        // A 403 stops credential work and releases the batch for recovery.
        HttpDecision forbidden = UploadDispatchPolicy.forHttpStatus(403, false);
        assertTrue(forbidden.stopsCredentialWork());
        assertTrue(forbidden.releasesForRecovery());

        // A 400 is reported as an assembly error and, unlike a 401, does not wait for a
        // credential.
        HttpDecision badRequest = UploadDispatchPolicy.forHttpStatus(400, false);
        assertTrue(badRequest.reportsAssemblyError());
        assertFalse(badRequest.pausesForCredential());

        // Among the statuses tested, only 409 and 429 allow delayed continuation.
        for (int status : new int[] {409, 429}) {
            assertTrue(UploadDispatchPolicy.forHttpStatus(status, false).allowsDelayedContinuation());
        }
        // Not-found, timeout and server errors fall back to a plain retry release, with every
        // other action off.
        for (int status : new int[] {404, 408, 500, 503}) {
            HttpDecision decision = UploadDispatchPolicy.forHttpStatus(status, false);
            assertTrue(decision.releasesForRetry());
            assertFalse(decision.allowsDelayedContinuation());
            assertFalse(decision.commitsResponse() || decision.pausesForCredential()
                    || decision.stopsCredentialWork() || decision.reportsAssemblyError());
        }
    }

    @Test
    public void retryAfterIsReadAsSecondsOrAsADate() {
        long now = 1_767_225_600_000L; // Thu, 01 Jan 2026 00:00:00 GMT
        // Seconds are trimmed before parsing: " 120 " gives 120 × 1000 = 120000 ms.
        assertEquals(120_000L, UploadDispatchPolicy.retryAfterDelayMillis(" 120 ", now));
        // A date is measured from now: ninety seconds after now gives 90000 ms.
        assertEquals(90_000L, UploadDispatchPolicy.retryAfterDelayMillis("Thu, 01 Jan 2026 00:01:30 GMT", now));
        // A date in the past, negative seconds and unparseable text all clamp to 0, meaning no
        // wait.
        assertEquals(0L, UploadDispatchPolicy.retryAfterDelayMillis("Wed, 31 Dec 2025 23:00:00 GMT", now));
        assertEquals(0L, UploadDispatchPolicy.retryAfterDelayMillis("-5", now));
        assertEquals(0L, UploadDispatchPolicy.retryAfterDelayMillis("soon", now));
        // Long.MAX_VALUE / 10 seconds times 1000 overflows a long, so the result saturates at
        // Long.MAX_VALUE instead of wrapping negative.
        assertEquals(Long.MAX_VALUE, UploadDispatchPolicy.retryAfterDelayMillis(String.valueOf(Long.MAX_VALUE / 10), now));
    }
}
