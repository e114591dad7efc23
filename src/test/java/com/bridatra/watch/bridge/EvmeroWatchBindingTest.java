/*
 * Drives the EvmeroWatch binding lifecycle through WatchPhone and checks both the plugin's answers
 * and what BackendServer recorded. Each test starts from a fresh WatchPhone that already listens
 * for bindingState events. Most tests first call bindA1, which initializes member m1, connects and
 * verifies watch A1, binds it and waits until getStatus reports canSync. The tests then cover a
 * repeated bind, a bind by another member, the debounced women-setting save, unbind, a phone-only
 * clear, clearContext and logout. BackendServer's binding, credential and preference records tell
 * which steps reached the backend and which stayed on the phone.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

import java.util.List;

/** Bind, unbind, local clear, the debounced preference save, clearContext and logout against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EvmeroWatchBindingTest {

    /**
     * BackendServer.wearerState looks the watch up by this "evmero:"-prefixed identity rather than
     * by the bare address.
     */
    private static final String A1_IDENTITY = "evmero:" + WatchPhone.A1;
    /**
     * Options body carrying the user access token, for the calls that act on the backend: bind,
     * unbind and logout.
     */
    private static final String TOKEN = "{\"userAccessToken\":\"" + WatchPhone.TOKEN + "\"}";

    private WatchPhone watch;

    @Before
    public void start() {
        watch = new WatchPhone();
        // Listening starts before any call so that the bind's bindingState events are recorded;
        // bindingEvents reads back what was captured.
        watch.phone.listen("EvmeroWatch", "bindingState");
    }

    /** m1 with watch A1 connected, verified and bound; reconciliation has let it sync. */
    private JSONObject bindA1() {
        watch.initialize("m1");
        watch.connect(WatchPhone.A1, WatchPhone.A1_PASSWORD);
        return watch.bind();
    }

    private List<JSONObject> bindingEvents() {
        return watch.phone.events("EvmeroWatch.bindingState");
    }

    /**
     * The suffixes passed in end with a space, so a suffix matches only where the path ends and
     * not as the prefix of a longer path.
     */
    private long backendRequests(String suffix) {
        return BackendServer.requests().stream().filter(line -> line.contains(suffix)).count();
    }

    @Test
    public void bindStoresTheBindingInTheBackendAndReconciles() throws Exception {
        JSONObject bound = bindA1();

        assertTrue(bound.getBoolean("bound"));
        assertEquals(WatchPhone.A1, bound.getString("deviceId"));
        assertEquals(WatchPhone.A1, BackendServer.boundDeviceId("m1"));
        assertNotNull(BackendServer.deviceSyncToken("m1"));
        // The event is posted after bind answers, so the phone is pumped until one arrives before
        // it is read.
        watch.waitFor("a bindingState event", () -> !bindingEvents().isEmpty());
        assertTrue(bindingEvents().get(0).getBoolean("bound"));
        assertTrue(watch.ok("getStatus", "{}").getBoolean("bound"));
        // Reconciliation: the handover made m1's wearer active, and the preferences were fetched and applied.
        assertTrue(BackendServer.wearerState(A1_IDENTITY).contains("\"activeWearerSubjectId\":\"ws-m1\""));
        // The apply result can be reported after canSync turns true, which is why there is a
        // second wait here.
        watch.waitFor("the apply result reported", () -> BackendServer.lastApplyResult("m1") != null);
    }

    @Test
    public void aSecondBindOfTheSameBoundWatchSkipsTheBackend() throws Exception {
        bindA1();

        // bindA1 already bound A1 with a live credential, so the plugin answers bound without
        // sending another POST and the count of bind requests stays at one.
        assertTrue(watch.ok("bind", TOKEN).getBoolean("bound"));
        assertEquals(1, backendRequests("POST /api/official/user-center/members/m1/checkup/health-monitoring/device/bind "));
    }

    @Test
    public void anotherMemberCannotBindAWatchBoundToM1() throws Exception {
        bindA1();
        // clearContext drops m1's context on the phone but leaves the backend binding, so A1 is
        // still bound to m1 when m2 tries to bind it.
        watch.ok("clearContext", "{}");
        watch.ok("initialize", "{" + WatchPhone.context("m2") + "}");
        watch.connect(WatchPhone.A1, WatchPhone.A1_PASSWORD);

        // The refusal leaves both members' backend bindings as they were: m1 keeps A1 and m2 gets
        // none.
        assertEquals("DEVICE_BOUND_TO_OTHER_ACCOUNT", watch.error("bind", "{\"userAccessToken\":\"user-token-2\"}"));
        assertFalse(watch.ok("getStatus", "{}").getBoolean("bound"));
        assertEquals(WatchPhone.A1, BackendServer.boundDeviceId("m1"));
        assertNull(BackendServer.boundDeviceId("m2"));
    }

    @Test
    public void syncWomenSettingSavesTheDevicePreferencesAfterTheDebounce() throws Exception {
        bindA1();

        // The plugin answers synced at once, but the backend save is debounced: the preferences
        // are still null right after the call and appear only after the phone is pumped.
        assertTrue(watch.ok("syncWomenSetting", "{\"setting\":{\"status\":\"menes\",\"periodDays\":5,"
                + "\"cycleDays\":28,\"lastPeriodStart\":\"2026-12-01\"}}").getBoolean("synced"));
        assertNull("saved before the debounce ran out", BackendServer.preferences("m1"));
        watch.waitFor("the preferences saved in the backend", () -> BackendServer.preferences("m1") != null);
        assertTrue(BackendServer.preferences("m1").contains("\"customSetting\""));
    }

    @Test
    public void unbindSavesThePreferencesAndRemovesTheBinding() throws Exception {
        bindA1();

        // Unbind saves the preferences before it removes the binding, so preferences exist even
        // though syncWomenSetting was never called in this test.
        JSONObject unbound = watch.ok("unbind", TOKEN);
        assertTrue(unbound.getBoolean("unbound"));
        assertFalse(BackendServer.isBound("m1"));
        assertNotNull(BackendServer.preferences("m1"));
        assertFalse(watch.ok("getStatus", "{}").getBoolean("bound"));
        // Only the last bindingState event is checked, because the bind earlier emitted one with
        // bound true.
        watch.waitFor("a bindingState event bound:false", () -> !bindingEvents().get(bindingEvents().size() - 1).optBoolean("bound"));
    }

    @Test
    public void clearLocalBindingStateForgetsTheBindingOnThePhoneOnly() throws Exception {
        bindA1();

        // Forgets the binding and the pending uploads on the phone only. The backend binding for
        // m1 stays, as the last assertion shows.
        JSONObject cleared = watch.ok("clearLocalBindingState", "{}");
        assertTrue(cleared.getBoolean("cleared"));
        assertEquals("m1", cleared.getString("memberId"));
        assertFalse(watch.ok("getStatus", "{}").getBoolean("bound"));
        assertEquals(0, watch.ok("getPendingUploadCount", "{}").getInt("count"));
        assertTrue(BackendServer.isBound("m1"));
    }

    @Test
    public void clearContextDisconnectsAndClearsTheWearer() throws Exception {
        bindA1();

        JSONObject cleared = watch.ok("clearContext", "{}");
        assertTrue(cleared.getBoolean("cleared"));
        // clearContext reports that the previous member's data was persisted, ends the connection
        // and drops memberId from the status, while the backend binding survives.
        assertTrue(cleared.getBoolean("previousDataPersisted"));
        JSONObject status = watch.ok("getStatus", "{}");
        assertFalse(status.has("memberId"));
        assertFalse(status.getBoolean("connected"));
        assertTrue(BackendServer.isBound("m1"));
    }

    @Test
    public void logoutRevokesTheCredentialAndKeepsTheBinding() throws Exception {
        bindA1();

        JSONObject loggedOut = watch.ok("logout", TOKEN);
        assertTrue(loggedOut.getBoolean("loggedOut"));
        // Logout revokes the device sync credential, so deviceSyncToken becomes null, yet the
        // binding survives. finalSyncPersisted reports that a final sync was saved.
        assertTrue(loggedOut.getBoolean("finalSyncPersisted"));
        assertNull(BackendServer.deviceSyncToken("m1"));
        assertTrue(BackendServer.isBound("m1"));
        assertFalse(watch.ok("getStatus", "{}").getBoolean("connected"));
    }

    @Test
    public void unbindAndLogoutWithoutABinding() throws Exception {
        watch.initialize("m1");

        // Without a binding, unbind fails with WATCH_NOT_BOUND. Logout still succeeds but omits
        // finalSyncPersisted, and neither call sends an unbind or revoke request.
        assertEquals("WATCH_NOT_BOUND", watch.error("unbind", TOKEN));
        JSONObject loggedOut = watch.ok("logout", "{}");
        assertTrue(loggedOut.getBoolean("loggedOut"));
        assertFalse(loggedOut.has("finalSyncPersisted"));
        assertEquals(0, backendRequests("/unbind ") + backendRequests("/sync-credential/revoke "));
    }
}
