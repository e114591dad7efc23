/*
 * Checks how UploadResponseInterpreter turns an upload reply body into per-record outcomes, given
 * the batch id it expects and the rawRecordIds that were submitted. response builds the whole
 * reply envelope and rejection builds one entry of rejectedItems. Each refused case changes one
 * field of an otherwise good reply, and any reply that does not match the submission must throw
 * MalformedUploadResponseException.
 */
package com.bridatra.watch.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.List;

public class UploadResponseInterpreterTest {
    /**
     * A and B are two distinct 64-character rawRecordIds, and SUBMITTED lists them in that order.
     */
    private static final String A = "a".repeat(64);
    private static final String B = "b".repeat(64);
    private static final List<String> SUBMITTED = List.of(A, B);

    /**
     * code is spliced in unquoted, so a caller can send a non-integer such as 0.0. rejectedItems
     * must already be JSON, as built by rejection.
     */
    private static String response(String code, String batchId, int accepted, int rejected, String rejectedItems) {
        return "{\"code\":" + code + ",\"message\":\"success\",\"requestId\":\"req-1\",\"serverTime\":\"2026-01-01T00:00:00Z\","
                + "\"data\":{\"batchId\":\"" + batchId + "\",\"acceptedCount\":" + accepted + ",\"updatedCount\":0,"
                + "\"rejectedCount\":" + rejected + ",\"rejectedItems\":[" + rejectedItems + "],"
                + "\"credentialReissueRequired\":false}}";
    }

    private static String rejection(String rawRecordId, String reasonCode) {
        return "{\"rawRecordId\":\"" + rawRecordId + "\",\"reasonCode\":\"" + reasonCode
                + "\",\"reasonMessage\":\"out of range\"}";
    }

    @Test
    public void recordsNotRejectedAreUploadedAndRejectedOnesKeepTheirReason() {
        // The reply counts one accepted and one rejected and names only B. A, submitted but not
        // rejected, is therefore expected as UPLOADED, and B's reason is read from reasonMessage,
        // not reasonCode.
        UploadBusinessResult result = new UploadResponseInterpreter()
                .parse(response("0", "batch-1", 1, 1, rejection(B, "INVALID_VALUE")), "batch-1", SUBMITTED);
        assertEquals(UploadRecordOutcome.UPLOADED, result.outcomeFor(A));
        assertNull(result.rejectionReasonFor(A));
        assertEquals(UploadRecordOutcome.REJECTED, result.outcomeFor(B));
        assertEquals("out of range", result.rejectionReasonFor(B));
    }

    @Test
    public void aResponseThatCannotConfirmTheBatchIsRefused() {
        UploadResponseInterpreter interpreter = new UploadResponseInterpreter();
        // Each body differs from a good two-record reply in one way. In order: a code of 0.0, the
        // wrong batchId, counts that add up to one instead of two, a rejection for an id that was
        // never submitted, reasonCode TOO_LATE where the accepted case used INVALID_VALUE, and an
        // extra top-level key.
        for (String body : List.of(
                response("0.0", "batch-1", 2, 0, ""),
                response("0", "batch-2", 2, 0, ""),
                response("0", "batch-1", 1, 0, ""),
                response("0", "batch-1", 1, 1, rejection("c".repeat(64), "INVALID_VALUE")),
                response("0", "batch-1", 1, 1, rejection(B, "TOO_LATE")),
                response("0", "batch-1", 2, 0, "").replace("\"code\":0,", "\"code\":0,\"extra\":1,"))) {
            // The body is the assertion message, so a failure shows which case was wrongly
            // accepted.
            assertThrows(body, MalformedUploadResponseException.class,
                    () -> interpreter.parse(body, "batch-1", SUBMITTED));
        }
    }
}
