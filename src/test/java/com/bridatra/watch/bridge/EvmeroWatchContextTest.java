/*
 * Checks the calls that prepare EvmeroWatch before any watch is bound: the API endpoint, the
 * wearer context given to initialize, Bluetooth permissions, and two calls that only ever answer
 * with an error code. Each test gets a fresh WatchPhone, and no permission is granted until
 * requestPermissions is called. The PhoneHost's user can be set to refuse that request.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EvmeroWatchContextTest {

    private WatchPhone watch;

    @Before
    public void start() {
        watch = new WatchPhone();
    }

    @Test
    public void configureApiEndpointTakesTrustedUrlsOnly() throws Exception {
        // Only WatchPhone.API is accepted as the base URL. Any other base URL gives
        // INVALID_ARGUMENT, and so does a fallback pointing elsewhere, even when the base beside
        // it is accepted.
        assertTrue(watch.ok("configureApiEndpoint", "{\"apiBaseUrl\":\"" + WatchPhone.API + "\"}")
                .getBoolean("configured"));
        assertEquals("INVALID_ARGUMENT",
                watch.error("configureApiEndpoint", "{\"apiBaseUrl\":\"https://elsewhere.example/api\"}"));
        assertEquals("INVALID_ARGUMENT", watch.error("configureApiEndpoint",
                "{\"apiBaseUrl\":\"" + WatchPhone.API + "\",\"apiBaseUrlFallback\":\"http://localhost:8080/api\"}"));
    }

    @Test
    public void initializeSetsTheWearerContextThatTheStateCallsReport() throws Exception {
        // With nothing bound, initialize returns the status with bound false. The wearer fields
        // come straight from WatchPhone.context; for example, memberId m1 gives ws-m1 and acc-m1.
        JSONObject status = watch.initialize("m1");
        assertEquals("m1", status.getString("memberId"));
        assertFalse(status.getBoolean("bound"));

        JSONObject wearer = watch.ok("getWearerState", "{}");
        assertEquals("ws-m1", wearer.getString("wearerSubjectId"));
        assertEquals("acc-m1", wearer.getString("accountId"));
        assertEquals("DISCONNECTED", wearer.getString("bleState"));
        JSONObject full = watch.ok("getStatus", "{}");
        assertEquals("sn-1", full.getString("deviceSn"));
        assertEquals("idle", full.getString("syncState"));
        assertEquals(0, watch.ok("getPendingUploadCount", "{}").getInt("count"));
    }

    @Test
    public void initializeRejectsAnIncompleteContext() throws Exception {
        String context = WatchPhone.context("m1");
        // Dropping isSelf, or setting it to false while WatchPhone.context supplies no aiUserId,
        // makes the context incomplete. WatchMemberContextTest checks the same rule on the class
        // itself.
        assertEquals("INVALID_ARGUMENT",
                watch.error("initialize", "{" + context.replace("\"isSelf\":true,", "") + "}"));
        assertEquals("INVALID_ARGUMENT",
                watch.error("initialize", "{" + context.replace("\"isSelf\":true", "\"isSelf\":false") + "}"));
    }

    @Test
    public void bluetoothCallsNeedThePermissionsTheUserGrants() throws Exception {
        // No permission has been requested yet, so the scan is refused. After the user declines,
        // requestPermissions resolves with granted false instead of failing, and connect is
        // refused as well.
        assertEquals("BLUETOOTH_PERMISSION_DENIED", watch.error("startScan", "{}"));
        watch.phone.setUserGrantsPermissions(false);
        assertFalse(watch.ok("requestPermissions", "{}").getBoolean("granted"));
        assertEquals("BLUETOOTH_PERMISSION_DENIED", watch.error("connect", "{\"address\":\"" + WatchPhone.A1 + "\"}"));
    }

    @Test
    public void requestPermissionsResolvesGrantedWhenTheUserAgrees() throws Exception {
        assertTrue(watch.ok("requestPermissions", "{}").getBoolean("granted"));
        // stopScan succeeds even though no scan is running.
        assertTrue(watch.ok("stopScan", "{}").getBoolean("stopped"));
    }

    @Test
    public void retiredCallsRejectAsTheirCodeSays() throws Exception {
        // schedulePendingUploads and syncHistoricalData answer only with an error code,
        // WATCH_NOT_BOUND and INVALID_ARGUMENT respectively.
        assertEquals("WATCH_NOT_BOUND", watch.error("schedulePendingUploads", "{}"));
        assertEquals("INVALID_ARGUMENT", watch.error("syncHistoricalData", "{}"));
    }
}
