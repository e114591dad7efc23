/*
 * Exercises the Bluetooth side of EvmeroWatch against the watches listed for the phone: scanning,
 * connecting, password verification, writing the person profile, and reading and writing the women
 * setting. Permissions are granted in start, so every test reaches the watch calls. Tests that
 * only need a verified watch use WatchPhone.connect, while tests that check the order of steps
 * call connect and verifyPassword themselves. WatchLink.get().connected exposes what the connected
 * watch received, so a written profile can be compared field by field.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.RecordingWebView;
import com.evmero.protocol.model.enums.ESex;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.simulation.WatchLink;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EvmeroWatchDeviceTest {

    /**
     * A complete menes setting, with period days, cycle days and last period start all present; a
     * menes setting with only periodDays is rejected as incomplete further down.
     */
    private static final String WOMEN_SETTING =
            "{\"setting\":{\"status\":\"menes\",\"periodDays\":6,\"cycleDays\":30,\"lastPeriodStart\":\"2026-12-01\"}}";

    private WatchPhone watch;

    @Before
    public void start() {
        watch = new WatchPhone();
        // Granting permissions up front keeps BLUETOOTH_PERMISSION_DENIED out of every test in
        // this class.
        watch.ok("requestPermissions", "{}");
    }

    @Test
    public void scanReportsTheWatchesInRangeUntilItEnds() throws Exception {
        // Both listeners are registered before startScan so that no event of the scan is missed.
        watch.phone.listen("EvmeroWatch", "deviceFound");
        watch.phone.listen("EvmeroWatch", "scanState");
        assertTrue(watch.ok("startScan", "{}").getBoolean("started"));
        // The scan ends by itself. The second scanState event is the stopped one, and by then both
        // watches in range have been reported, A1 before B2.
        watch.waitFor("the scan to end", () -> watch.phone.events("EvmeroWatch.scanState").size() >= 2);
        List<JSONObject> found = watch.phone.events("EvmeroWatch.deviceFound");
        assertEquals(2, found.size());
        assertEquals("Sim Watch A1", found.get(0).getString("name"));
        assertEquals(WatchPhone.A1, found.get(0).getString("address"));
        assertEquals(WatchPhone.B2, found.get(1).getString("address"));
        List<JSONObject> states = watch.phone.events("EvmeroWatch.scanState");
        assertEquals("started", states.get(0).getString("state"));
        assertEquals("stopped", states.get(1).getString("state"));
    }

    @Test
    public void connectResolvesOnNotifyReadyAndDisconnectIsReported() throws Exception {
        watch.phone.listen("EvmeroWatch", "connectionState");
        // connect answers once notifications are ready, so the status already reads
        // CONNECTED_READY straight after it.
        JSONObject connected = watch.ok("connect", "{\"address\":\"" + WatchPhone.A1 + "\"}");
        assertTrue(connected.getBoolean("notifyReady"));
        assertEquals(WatchPhone.A1, connected.getString("address"));
        assertEquals("CONNECTED_READY", watch.ok("getStatus", "{}").getString("bleState"));

        assertTrue(watch.ok("disconnect", "{}").getBoolean("disconnected"));
        // The disconnect is reported by an event after the call answers. Pumping 300 ms lets that
        // event arrive before the last connectionState and the bleState are read.
        watch.phone.pump(Duration.ofMillis(300));
        List<JSONObject> states = watch.phone.events("EvmeroWatch.connectionState");
        assertTrue(states.get(0).getBoolean("notifyReady"));
        assertFalse(states.get(states.size() - 1).getBoolean("connected"));
        assertEquals("DISCONNECTED", watch.ok("getStatus", "{}").getString("bleState"));
    }

    @Test
    public void aWatchOutOfRangeDoesNotConnect() throws Exception {
        // An address not in range fails with WATCH_CONNECTION_FAILED, while a missing address is
        // an argument error.
        assertEquals("WATCH_CONNECTION_FAILED", watch.error("connect", "{\"address\":\"AA:BB:CC:DD:EE:FF\"}"));
        assertEquals("INVALID_ARGUMENT", watch.error("connect", "{}"));
    }

    @Test
    public void verifyPasswordResolvesWithTheWatchDayAndProtocol() throws Exception {
        watch.phone.listen("EvmeroWatch", "passwordVerified");
        watch.ok("connect", "{\"address\":\"" + WatchPhone.A1 + "\"}");
        JSONObject verified = watch.ok("verifyPassword", "{\"password\":\"" + WatchPhone.A1_PASSWORD + "\"}");
        // watchDay and originProtocolVersion come from watch A1. The same watchDay appears both in
        // the answer and in the passwordVerified event.
        assertEquals(3, verified.getInt("watchDay"));
        assertEquals(3, verified.getInt("originProtocolVersion"));
        assertEquals(3, watch.phone.events("EvmeroWatch.passwordVerified").get(0).getInt("watchDay"));
        assertEquals("VERIFIED", watch.ok("getStatus", "{}").getString("verificationState"));
    }

    @Test
    public void verifyPasswordRejectsAWrongOrMalformedPasswordOrNoConnection() throws Exception {
        // Verification needs a connection. Once connected, a password containing a non-digit gives
        // INVALID_ARGUMENT, while a well-formed but wrong one gives WATCH_PASSWORD_INVALID.
        assertEquals("WATCH_NOT_CONNECTED", watch.error("verifyPassword", "{\"password\":\"1234\"}"));
        watch.ok("connect", "{\"address\":\"" + WatchPhone.A1 + "\"}");
        assertEquals("INVALID_ARGUMENT", watch.error("verifyPassword", "{\"password\":\"12a4\"}"));
        assertEquals("WATCH_PASSWORD_INVALID", watch.error("verifyPassword", "{\"password\":\"9999\"}"));
    }

    @Test
    public void syncPersonProfileWritesTheProfileToTheWatch() throws Exception {
        watch.connect(WatchPhone.A1, WatchPhone.A1_PASSWORD);
        // sex male maps to ESex.MAN and targetSteps maps to the watch's step aim. The second call
        // leaves targetSteps out, which makes the profile incomplete.
        assertTrue(watch.ok("syncPersonProfile", "{\"personProfile\":{\"sex\":\"male\",\"heightCm\":180,"
                + "\"weightKg\":75,\"age\":40,\"targetSteps\":10000}}").getBoolean("synced"));
        PersonInfoData person = WatchLink.get().connected.person;
        assertEquals(ESex.MAN, person.getSex());
        assertEquals(180, person.getHeight());
        assertEquals(10000, person.getStepAim());
        assertEquals("PERSON_PROFILE_INCOMPLETE", watch.error("syncPersonProfile",
                "{\"personProfile\":{\"sex\":\"male\",\"heightCm\":180,\"weightKg\":75,\"age\":40}}"));
    }

    @Test
    public void womenSettingWrittenIsWhatTheWatchReadsBack() throws Exception {
        watch.connect(WatchPhone.A1, WatchPhone.A1_PASSWORD);
        assertTrue(watch.ok("isSupportWomenSetting", "{}").getBoolean("supported"));
        // The values read back come from the watch, so they match only if the write reached it.
        assertTrue(watch.ok("syncWomenSetting", WOMEN_SETTING).getBoolean("synced"));
        JSONObject setting = watch.ok("readWomenSetting", "{}").getJSONObject("setting");
        assertEquals("menes", setting.getString("status"));
        assertEquals(6, setting.getInt("periodDays"));
        assertEquals(30, setting.getInt("cycleDays"));
        assertEquals("2026-12-01", setting.getString("lastPeriodStart"));
    }

    @Test
    public void womenSettingCallsRejectWhatTheWatchOrTheCodeDoesNotTake() throws Exception {
        watch.ok("connect", "{\"address\":\"" + WatchPhone.A1 + "\"}");
        // Reading needs a verified watch; a watch that is only connected gives WATCH_NOT_VERIFIED.
        assertEquals("WATCH_NOT_VERIFIED", watch.error("readWomenSetting", "{}"));
        watch.ok("verifyPassword", "{\"password\":\"" + WatchPhone.A1_PASSWORD + "\"}");
        // A status the code does not take gives WOMEN_STATUS_UNSUPPORTED, and a menes setting with
        // only periodDays gives WOMEN_SETTING_INCOMPLETE.
        assertEquals("WOMEN_STATUS_UNSUPPORTED", watch.error("syncWomenSetting", "{\"setting\":{\"status\":\"preing\"}}"));
        assertEquals("WOMEN_SETTING_INCOMPLETE",
                watch.error("syncWomenSetting", "{\"setting\":{\"status\":\"menes\",\"periodDays\":6}}"));

        watch.ok("disconnect", "{}");
        // B2 verifies with its own password and does not support the women setting, so reading
        // reports WOMEN_UNSUPPORTED rather than returning an empty setting.
        watch.ok("connect", "{\"address\":\"" + WatchPhone.B2 + "\"}");
        watch.ok("verifyPassword", "{\"password\":\"2580\"}");
        assertFalse(watch.ok("isSupportWomenSetting", "{}").getBoolean("supported"));
        assertEquals("WOMEN_UNSUPPORTED", watch.error("readWomenSetting", "{}"));
    }
}
