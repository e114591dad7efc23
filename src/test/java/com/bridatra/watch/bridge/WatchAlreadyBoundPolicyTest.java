/*
 * Checks WatchAlreadyBoundPolicy.shouldSkipBackendBind: the backend bind is skipped only when all
 * three flags have the values of the first case and the stored identity, after trimming, equals
 * the watch's.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WatchAlreadyBoundPolicyTest {

    private static final String WATCH = "evmero:D4:3A:2C:11:22:33";

    @Test
    public void onlyALiveBindingOfTheSameWatchWithAValidCredentialSkipsTheBackend() {
        // Surrounding spaces on the stored identity are trimmed away. Changing any single flag, a
        // null stored identity or a different watch each turn the skip off.
        assertTrue(WatchAlreadyBoundPolicy.shouldSkipBackendBind(true, false, true, " " + WATCH + " ", WATCH));
        assertFalse(WatchAlreadyBoundPolicy.shouldSkipBackendBind(false, false, true, WATCH, WATCH));
        assertFalse(WatchAlreadyBoundPolicy.shouldSkipBackendBind(true, true, true, WATCH, WATCH));
        assertFalse(WatchAlreadyBoundPolicy.shouldSkipBackendBind(true, false, false, WATCH, WATCH));
        assertFalse(WatchAlreadyBoundPolicy.shouldSkipBackendBind(true, false, true, null, WATCH));
        assertFalse(WatchAlreadyBoundPolicy.shouldSkipBackendBind(true, false, true, WATCH, "evmero:D4:3A:2C:44:55:66"));
    }
}
