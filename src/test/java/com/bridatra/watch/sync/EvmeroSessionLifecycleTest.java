/*
 * Checks that operations registered against a connection generation are completed with false when
 * the session ends. The session can end through invalidateSession, or through a physical
 * disconnect that names the current generation.
 */
package com.bridatra.watch.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.watch.sync.EvmeroSessionLifecycle.OperationKind;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EvmeroSessionLifecycleTest {

    @Test
    public void endingTheSessionFailsEveryPendingOperation() {
        EvmeroSessionLifecycle lifecycle = new EvmeroSessionLifecycle();
        List<Boolean> results = new ArrayList<>();
        lifecycle.beginPendingOperation(OperationKind.PERSON_PROFILE, lifecycle.beginConnection(), results::add);
        lifecycle.invalidateSession();
        assertEquals(List.of(false), results);

        long generation = lifecycle.beginConnection();
        lifecycle.beginPendingOperation(OperationKind.WOMEN_SETTING, generation, results::add);
        // A disconnect for an older generation is ignored and returns false, so the pending
        // operation stays open until the matching generation ends.
        assertFalse(lifecycle.invalidatePhysicalDisconnect(generation - 1));
        assertTrue(lifecycle.invalidatePhysicalDisconnect(generation));
        assertEquals(List.of(false, false), results);
    }
}
