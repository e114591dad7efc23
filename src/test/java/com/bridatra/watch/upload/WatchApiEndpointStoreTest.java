/*
 * Runs under Robolectric to get an application Context for WatchApiEndpointStore, which keeps its
 * candidate base URLs and active index there. The tests check the default list and the order and
 * deduplication of configured candidates. They also check how the active index is bounded by the
 * list size, and that one untrusted candidate makes configure throw without changing what was
 * stored.
 */
package com.bridatra.watch.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchApiEndpointStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configuredCandidatesAreStoredDedupedWithTheFirstActive() {
        // Before any configure call, the list holds a single default candidate.
        assertEquals(List.of("https://www.watchvendor.example/api"), WatchApiEndpointStore.loadCandidateBaseUrls(context));
        // parseFallbackUrls gets the primary URL and a comma-separated list. The blank entry is
        // dropped, and the last entry equals the primary once its trailing slash is gone, so it is
        // not added twice. Two candidates remain, with the primary first.
        WatchApiEndpointStore.configure(context, WatchApiEndpointStore.parseFallbackUrls(
                "http://127.0.0.1:18080/api", " http://localhost:18080/api, ,http://127.0.0.1:18080/api/"));
        assertEquals(List.of("http://127.0.0.1:18080/api", "http://localhost:18080/api"),
                WatchApiEndpointStore.loadCandidateBaseUrls(context));

        WatchApiEndpointStore.markActiveIndex(context, 1);
        // getActiveIndex is told the current list size, and the stored index 1 comes back because
        // it is below that size.
        assertEquals(1, WatchApiEndpointStore.getActiveIndex(context, 2));
        // An index past the end of a shorter list falls back to the first candidate.
        assertEquals(0, WatchApiEndpointStore.getActiveIndex(context, 1));
    }

    @Test
    public void oneUntrustedCandidateLeavesTheStoredListAsItWas() {
        WatchApiEndpointStore.configure(context, List.of("http://127.0.0.1:18080/api"));
        try {
            // The first candidate is one the other test stores successfully. Only the second is
            // untrusted, yet the whole call must fail and leave the earlier single-entry list in
            // place.
            WatchApiEndpointStore.configure(context, List.of("http://localhost:18080/api", "https://elsewhere.example"));
            fail("an untrusted candidate was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(List.of("http://127.0.0.1:18080/api"), WatchApiEndpointStore.loadCandidateBaseUrls(context));
        }
    }
}
