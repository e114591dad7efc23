/*
 * Pins which upload base URLs TrustedUploadEndpoint.validateAndNormalize accepts. Trusted
 * addresses come back with surrounding spaces and the trailing slash removed. Every other
 * candidate must end in IllegalArgumentException.
 */
package com.bridatra.watch.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TrustedUploadEndpointTest {

    @Test
    public void trustedAddressesAreAcceptedWithoutTheirTrailingSlash() {
        // Host case and the default port are checked, not rewritten.
        assertEquals("https://WWW.watchvendor.example:443/api",
                TrustedUploadEndpoint.validateAndNormalize(" https://WWW.watchvendor.example:443/api/ "));
        // The loopback address is accepted over http on port 18080. The list below shows that
        // neither the name localhost nor the ftp scheme on that port passes.
        assertEquals("http://127.0.0.1:18080/api", TrustedUploadEndpoint.validateAndNormalize("http://127.0.0.1:18080/api/"));
    }

    @Test
    public void everythingOutsideTheAllowListsIsRejected() {
        // Each entry breaks one rule: empty input, another host, the trusted host on another port
        // or over http, localhost instead of the loopback address, another scheme, user info, or a
        // fragment.
        String[] rejected = {
            "",
            "https://elsewhere.example/api",
            "https://www.watchvendor.example:8443/api",
            "http://www.watchvendor.example:18080/api",
            "http://localhost/api",
            "http://localhost:8080/api",
            "ftp://127.0.0.1:18080/api",
            "http://user@127.0.0.1:18080/api",
            "http://127.0.0.1:18080/api#part",
        };
        for (String url : rejected) {
            try {
                TrustedUploadEndpoint.validateAndNormalize(url);
                // fail throws AssertionError, which the catch below does not take, so one accepted
                // URL fails the test and ends the loop.
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
                // rejected, as it must be
            }
        }
    }
}
