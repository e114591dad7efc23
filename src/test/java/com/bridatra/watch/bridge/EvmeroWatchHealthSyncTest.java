/*
 * Tests how records read from the bound watch are queued and uploaded to BackendServer, covering a
 * manual sync, credential recovery and the periodic sweep. bindAndWaitForRecords binds A1 for m1
 * and pumps past the 20 s at which A1's records exist. uploadedTypes and uploadRequestsSince then
 * read what the backend received. The two credential tests force a 401 on the first upload and
 * check the exact request sequence the plugin uses to recover. The sweep test reaches private
 * plugin members by reflection so that it can run one tick without waiting the full period.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Jobs 10 and 11: health sync and upload, and the periodic collection, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EvmeroWatchHealthSyncTest {

    /**
     * What the app maps from watch A1's records at 20 s: the five-minute packet gives blood
     * pressure and blood glucose (its heart rate comes from half-hour packets, of which there are
     * none, and the day's activity began before the bind, so the wearer boundary leaves it out),
     * then HRV, SpO2, temperature and the manual blood pressure.
     */
    private static final List<String> A1_RECORD_TYPES = List.of(
            "blood_glucose", "blood_pressure", "blood_pressure", "body_temperature", "hrv", "spo2");

    private WatchPhone watch;

    @Before
    public void start() {
        watch = new WatchPhone();
    }

    /** Binds A1 for member m1 and lets its records at 20 s be measured. */
    private void bindAndWaitForRecords() {
        watch.initialize("m1");
        watch.connect(WatchPhone.A1, WatchPhone.A1_PASSWORD);
        watch.bind();
        // Pumps 21 s, one second past the 20 s at which A1's records exist. The listeners are
        // registered after the pump, so only events of the sync under test are recorded.
        watch.phone.pump(Duration.ofSeconds(21));
        watch.phone.listen("EvmeroWatch", "syncState");
        watch.phone.listen("EvmeroWatch", "uploadState");
    }

    private static List<String> uploadedTypes() {
        // Sorted so that the comparison with A1_RECORD_TYPES does not depend on upload order.
        List<String> types = new ArrayList<>(BackendServer.uploadedRecords("m1").values());
        types.sort(null);
        return types;
    }

    /** The upload and credential requests served since {@code from}, as "suffix status". */
    private static List<String> uploadRequestsSince(int from) {
        List<String> requests = new ArrayList<>();
        // Reads only the lines from index from onward, so the requests made during the bind are
        // left out.
        for (String line : BackendServer.requests().subList(from, BackendServer.requests().size())) {
            if (line.contains("/watch-data/") || line.contains("/sync-credential/")) {
                // Takes the third space-separated field as the path and the fifth as the status.
                // The last path segment plus the status gives entries such as "batches 401".
                String path = line.split(" ")[2];
                requests.add(path.substring(path.lastIndexOf('/') + 1) + " " + line.split(" ")[4]);
            }
        }
        return requests;
    }

    @Test
    public void syncQueuesTheWatchRecordsAndUploadsEachOnce() throws Exception {
        bindAndWaitForRecords();

        JSONObject synced = watch.ok("sync", "{}");
        // Six records are queued, one per entry of A1_RECORD_TYPES; blood_pressure counts twice.
        assertEquals(A1_RECORD_TYPES.size(), synced.getInt("queuedRecordCount"));
        // automatic is false for a sync requested through the plugin call; the sweep sets it to
        // true.
        assertFalse(synced.getBoolean("automatic"));
        List<JSONObject> syncStates = watch.phone.events("EvmeroWatch.syncState");
        assertEquals("reading", syncStates.get(0).getString("state"));
        assertEquals("queued", syncStates.get(syncStates.size() - 1).getString("state"));
        List<JSONObject> uploadStates = watch.phone.events("EvmeroWatch.uploadState");
        assertEquals("success", uploadStates.get(uploadStates.size() - 1).getString("state"));
        assertEquals(A1_RECORD_TYPES, uploadedTypes());
        assertEquals(0, watch.ok("getPendingUploadCount", "{}").getInt("count"));

        // A second read finds nothing new, so records already uploaded are not queued again and
        // the uploaded set is unchanged.
        assertEquals(0, watch.ok("readAndQueueHealthData", "{}").getInt("queuedRecordCount"));
        assertEquals(A1_RECORD_TYPES, uploadedTypes());
    }

    @Test
    public void anExpiredCredentialIsRefreshedAndTheUploadStillLands() throws Exception {
        bindAndWaitForRecords();
        String expired = BackendServer.deviceSyncToken("m1");
        // expireCredentials returns how many credentials it expired; only m1's exists here.
        assertEquals(1, BackendServer.expireCredentials());
        int from = BackendServer.requests().size();

        assertEquals(A1_RECORD_TYPES.size(), watch.ok("sync", "{}").getInt("queuedRecordCount"));
        // The first upload gets 401, the plugin refreshes the credential and retries once, and the
        // refreshed token differs from the expired one.
        assertEquals(List.of("batches 401", "refresh 200", "batches 200"), uploadRequestsSince(from));
        assertNotEquals(expired, BackendServer.deviceSyncToken("m1"));
        assertEquals(A1_RECORD_TYPES, uploadedTypes());
    }

    @Test
    public void aCredentialThatCannotBeRefreshedIsReissuedWithTheUserToken() throws Exception {
        bindAndWaitForRecords();
        // The backend revokes the device credential (as logout does), so refresh is refused too.
        HttpURLConnection revoke = (HttpURLConnection) new URL(WatchPhone.API
                + "/official/user-center/members/m1/checkup/health-monitoring/device/sync-credential/revoke")
                .openConnection(Proxy.NO_PROXY);
        revoke.setRequestMethod("POST");
        revoke.setDoOutput(true);
        revoke.setRequestProperty("Authorization", "Bearer " + WatchPhone.TOKEN);
        revoke.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = revoke.getOutputStream()) {
            body.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, revoke.getResponseCode());
        int from = BackendServer.requests().size();

        assertEquals(A1_RECORD_TYPES.size(), watch.ok("sync", "{}").getInt("queuedRecordCount"));
        // With refresh also refused, the plugin reissues the credential using the user token, and
        // then the batch upload succeeds.
        assertEquals(List.of("batches 401", "refresh 401", "reissue 200", "batches 200"),
                uploadRequestsSince(from));
        assertEquals(A1_RECORD_TYPES, uploadedTypes());
    }

    /**
     * The sweep runs every 5 minutes; instead of waiting, the test checks that it is scheduled and
     * runs one tick as the scheduler would, by invoking the plugin's tick method.
     */
    @Test
    public void thePeriodicSweepUploadsNewRecordsWhileBoundAndConnected() throws Exception {
        bindAndWaitForRecords();
        // The plugin, its private scheduler field and its tick method are reached by reflection,
        // so renaming periodicHealthCollectScheduler or onPeriodicHealthCollectTick breaks this
        // test only when it runs.
        EvmeroWatchPlugin plugin = (EvmeroWatchPlugin) watch.phone.activity().getBridge()
                .getPlugin("EvmeroWatch").getInstance();
        Field schedulerField = EvmeroWatchPlugin.class.getDeclaredField("periodicHealthCollectScheduler");
        schedulerField.setAccessible(true);
        WatchPeriodicHealthCollectScheduler scheduler =
                (WatchPeriodicHealthCollectScheduler) schedulerField.get(plugin);
        // Binding a ready, verified watch has already started the sweep, as
        // WatchPeriodicHealthCollectPolicy.shouldSchedule allows.
        assertTrue(scheduler.isStarted());

        Method tick = EvmeroWatchPlugin.class.getDeclaredMethod("onPeriodicHealthCollectTick");
        tick.setAccessible(true);
        // The tick is invoked on the test thread, and the upload it starts is then waited for by
        // pumping the phone.
        tick.invoke(plugin);
        BooleanSupplier uploaded = () -> uploadedTypes().equals(A1_RECORD_TYPES)
                && !watch.phone.events("EvmeroWatch.uploadState").isEmpty();
        watch.waitFor("the sweep's upload", uploaded);
        JSONObject queued = watch.phone.events("EvmeroWatch.syncState").get(
                watch.phone.events("EvmeroWatch.syncState").size() - 1);
        assertEquals("queued", queued.getString("state"));
        // Events from the sweep carry automatic true, unlike those of a manual sync.
        assertTrue(queued.getBoolean("automatic"));
        assertTrue(watch.phone.events("EvmeroWatch.uploadState").get(0).getBoolean("automatic"));
        assertEquals(0, watch.ok("getPendingUploadCount", "{}").getInt("count"));

        watch.ok("disconnect", "{}");
        // Once the disconnect is noticed after the pump, the scheduler has stopped, since
        // shouldSchedule needs a CONNECTED_READY link.
        watch.phone.pump(Duration.ofMillis(300));
        assertFalse(scheduler.isStarted());
    }
}
