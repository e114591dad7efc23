/*
 * Checks that a wearer reconciliation plan is executable only when its mirror is authoritative; a
 * local mirror with identical wearer ids gives the WEARER_STATE_QUERY_FAILED code instead.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WearerReconciliationPlanTest {

    private static final WatchMemberContext MEMBER =
            new WatchMemberContext("acc", "m1", "ws", "wk", true, "sn", "fam", null);
    private static final WatchWearerDeviceIdentity WATCH =
            WatchWearerDeviceIdentity.of("evmero", "D4:3A:2C:11:22:33", "D4:3A:2C:11:22:33");

    @Test
    public void onlyTheBackendsAnswerIsTakenAsWearerAuthority() {
        assertTrue(plan(WearerAuthorityMirror.authoritative("ws", "wk", 1L)).isExecutable());
        assertEquals("WEARER_STATE_QUERY_FAILED",
                plan(WearerAuthorityMirror.local("ws", "wk", 1L)).getErrorCode());
    }

    /**
     * Fixes the member, the watch and the remaining arguments, so the mirror alone decides the
     * outcome.
     */
    private static WearerReconciliationPlan plan(WearerAuthorityMirror mirror) {
        return WearerReconciliationPlan.create(MEMBER, WATCH, mirror, null, false, null);
    }
}
