/*
 * Checks WatchMemberContext's constructor rules. Required fields are trimmed, and an owner's blank
 * aiUserId becomes null. A missing required field, or a non-owner without an aiUserId, throws
 * IllegalArgumentException.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WatchMemberContextTest {

    @Test
    public void requiredFieldsAreTrimmedAndABlankAiUserIdIsNoneForTheOwner() {
        // For the owner, the blank aiUserId yields null rather than an error.
        WatchMemberContext context = new WatchMemberContext(" acc ", "m1", "ws", "wk", true, "sn", "fam", "  ");
        assertEquals("acc", context.getAccountId());
        assertNull(context.getAiUserId());
    }

    @Test
    public void aMissingFieldOrAFamilyMemberWithoutAiUserIdIsRejected() {
        assertRejected(() -> new WatchMemberContext("acc", "m1", " ", "wk", true, "sn", "fam", null));
        assertRejected(() -> new WatchMemberContext("acc", "m1", "ws", "wk", true, null, "fam", null));
        // A non-owner with a blank aiUserId is rejected, unlike the owner in the test above.
        assertRejected(() -> new WatchMemberContext("acc", "m1", "ws", "wk", false, "sn", "fam", " "));
    }

    private static void assertRejected(Runnable construction) {
        try {
            construction.run();
            fail("an incomplete context was accepted");
        } catch (IllegalArgumentException expected) {
            // rejected, as it must be
        }
    }
}
