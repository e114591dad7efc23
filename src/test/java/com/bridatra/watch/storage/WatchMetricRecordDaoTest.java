/*
 * Tests the upload queue DAO on an in-memory Room database that is rebuilt for each test. Records
 * are inserted for one account, wearer and device, and every DAO call is filtered by that same
 * triple. A claim moves ready records to UPLOADING under a batch id, an owner and a lease
 * deadline. The batch then ends in one of three ways: an applied result, a release for retry, or
 * recovery once the lease has expired.
 */
package com.bridatra.watch.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.wearer.RecordOwnership;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The queue's claim and lease rules, on the app's own Room schema in memory. */
@RunWith(RobolectricTestRunner.class)
public class WatchMetricRecordDaoTest {
    private static final String ACCOUNT = "acc-1";
    private static final String WEARER = "ws-1";
    private static final String DEVICE = "D4:3A:2C:11:22:33";
    /**
     * Lease length added to now when claiming; the renewal check extends it to twice this.
     */
    private static final long LEASE = 60_000L;

    private WatchSyncDatabase database;
    private WatchMetricRecordDao dao;

    @Before
    public void open() {
        // Room refuses queries on the main thread by default, and Robolectric runs the test there,
        // so allowMainThreadQueries is required.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WatchSyncDatabase.class)
                .allowMainThreadQueries()
                .build();
        dao = database.watchMetricRecordDao();
    }

    @After
    public void close() {
        // Closing after each test discards the in-memory data, so every test starts from an empty
        // queue.
        database.close();
    }

    private static WatchMetricRecord record(String rawRecordId) {
        // Every record carries the same frozen ownership, matching the triple that the DAO queries
        // filter on.
        return WatchMetricRecord.createOwned(
                RecordOwnership.freeze(ACCOUNT, WEARER, DEVICE, "wk-1", "m1", null, 0L),
                rawRecordId, "spo2", 1_000L, "{\"value\":98.0,\"unit\":\"%\"}", "VALID", null);
    }

    private static WatchMetricRecord activity(String rawRecordId, int steps) {
        // The payload keeps a fixed stat day, so reusing a raw id with a new step count represents
        // a changed total for the same day.
        return WatchMetricRecord.createOwned(
                RecordOwnership.freeze(ACCOUNT, WEARER, DEVICE, "wk-1", "m1", null, 0L),
                rawRecordId, "activity_daily", 1_000L,
                "{\"statDate\":\"2026-01-01\",\"steps\":" + steps + "}", "VALID", null);
    }

    private List<String> queue(int count) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Zero-padded lowercase hex of 1, 2, 3 and so on gives distinct 64-character ids
            // shaped like real raw record ids.
            String id = String.format("%064x", i + 1);
            // A positive result means a new row was inserted; a duplicate returns zero or less.
            assertTrue(dao.insertIgnoreDuplicate(record(id)) > 0);
            ids.add(id);
        }
        return ids;
    }

    private ClaimedUploadBatch claim(String owner, long now, int limit) {
        // The lease deadline is now + LEASE; a null result means no ready record was left to
        // claim.
        return dao.claimNextUploadBatchByOwnership(ACCOUNT, WEARER, DEVICE, owner, now + LEASE, limit);
    }

    private static List<String> ids(ClaimedUploadBatch batch) {
        List<String> ids = new ArrayList<>();
        for (WatchMetricRecord record : batch.getMetricRecords()) {
            ids.add(record.getRawRecordId());
        }
        return ids;
    }

    @Test
    public void aRecordReadAgainIsQueuedOnceButChangedDailyTotalsAreQueuedAgain() {
        List<String> ids = queue(1);
        // Inserting the same raw id again is ignored, and only one ready record remains.
        assertTrue(dao.insertIgnoreDuplicate(record(ids.get(0))) <= 0);
        assertEquals(1, dao.countReadyRecordsByOwnership(ACCOUNT, WEARER, DEVICE));

        String day = String.format("%064x", 99);
        // Daily activity goes through upsert instead. After its batch is applied as uploaded, an
        // identical payload returns 0 and the row stays uploaded. A changed step count returns 1
        // and puts the row back to PENDING with the new payload.
        assertTrue(dao.upsertDailyActivity(activity(day, 100)) > 0);
        long now = System.currentTimeMillis();
        ClaimedUploadBatch batch = claim("worker-a", now, 10);
        dao.applyUploadResultByOwnership(ACCOUNT, WEARER, DEVICE, batch.getBatchId(), "worker-a",
                ids(batch), Map.of(), now);
        assertEquals(0, dao.upsertDailyActivity(activity(day, 100)));
        assertEquals(0, dao.countReadyRecordsByOwnership(ACCOUNT, WEARER, DEVICE));
        assertEquals(1, dao.upsertDailyActivity(activity(day, 250)));
        WatchMetricRecord requeued = dao.selectByRawRecordId(day);
        assertEquals(UploadStatus.PENDING, requeued.getUploadStatus());
        assertTrue(requeued.getPayloadJson().contains("250"));
    }

    @Test
    public void claimsTakeTheOldestReadyRecordsOnceUnderOneLease() {
        List<String> ids = queue(3);
        long now = System.currentTimeMillis();
        // With limit 2, the first claim takes the first two of three records. The second claim
        // gets only the remaining one under a new batch id, and a third claim finds nothing.
        ClaimedUploadBatch first = claim("worker-a", now, 2);
        assertEquals(ids.subList(0, 2), ids(first));
        ClaimedUploadBatch second = claim("worker-b", now, 2);
        assertEquals(ids.subList(2, 3), ids(second));
        assertNotEquals(first.getBatchId(), second.getBatchId());
        assertNull(claim("worker-c", now, 2));
        assertEquals(0, dao.countReadyRecordsByOwnership(ACCOUNT, WEARER, DEVICE));
        // Only the holder of a lease may renew it.
        assertEquals(0, dao.renewLeaseByOwnership(ACCOUNT, WEARER, DEVICE, first.getBatchId(), "worker-b",
                now + 2 * LEASE, now));
        // Renewal returns the number of rows it extended: zero for a worker that does not hold the
        // lease, and both rows for the holder.
        assertEquals(2, dao.renewLeaseByOwnership(ACCOUNT, WEARER, DEVICE, first.getBatchId(), "worker-a",
                now + 2 * LEASE, now));
    }

    @Test
    public void aBatchReleasedForRetryIsClaimedAgainUnderItsBatchId() {
        queue(2);
        long now = System.currentTimeMillis();
        ClaimedUploadBatch first = claim("worker-a", now, 10);
        // Releasing returns the number of rows made ready again. The next claim, by any worker,
        // reuses the same batch id and records, and retryCount has risen from 0 to 1.
        assertEquals(2, dao.releaseLeaseForRetryByOwnership(ACCOUNT, WEARER, DEVICE, first.getBatchId(),
                "worker-a", "HTTP 503", now));
        assertEquals(2, dao.countReadyRecordsByOwnership(ACCOUNT, WEARER, DEVICE));
        ClaimedUploadBatch retried = claim("worker-b", now, 10);
        assertEquals(first.getBatchId(), retried.getBatchId());
        assertEquals(ids(first), ids(retried));
        assertEquals(1, retried.getMetricRecords().get(0).getRetryCount());
    }

    @Test
    public void onlyExpiredLeasesAreRecovered() {
        queue(2);
        long now = System.currentTimeMillis();
        // This lease lasts only 10 ms, so at now + 11 it has expired while the live worker's full
        // lease has not; recovery therefore returns exactly one row.
        ClaimedUploadBatch expiring = dao.claimNextUploadBatchByOwnership(ACCOUNT, WEARER, DEVICE,
                "crashed-worker", now + 10, 1);
        claim("live-worker", now, 1);
        assertEquals(1, dao.recoverExpiredLeaseByOwnership(ACCOUNT, WEARER, DEVICE, now + 11, now + 11));
        // The recovered record is claimed again under its old batch id.
        ClaimedUploadBatch recovered = claim("next-worker", now, 10);
        assertEquals(expiring.getBatchId(), recovered.getBatchId());
        assertEquals(ids(expiring), ids(recovered));
    }

    @Test
    public void aResultIsAppliedOnlyByTheLeaseHolder() {
        List<String> ids = queue(2);
        long now = System.currentTimeMillis();
        ClaimedUploadBatch batch = claim("worker-a", now, 10);
        // A result from a worker that does not hold the lease changes nothing, and the rows stay
        // UPLOADING.
        dao.applyUploadResultByOwnership(ACCOUNT, WEARER, DEVICE, batch.getBatchId(), "stale-worker",
                ids, Map.of(), now);
        assertEquals(UploadStatus.UPLOADING, dao.selectByRawRecordId(ids.get(0)).getUploadStatus());

        // The map lists rejected ids with their reasons. Listed ids become REJECTED with that
        // message and the rest become UPLOADED; neither state is claimable again.
        dao.applyUploadResultByOwnership(ACCOUNT, WEARER, DEVICE, batch.getBatchId(), "worker-a",
                ids, Map.of(ids.get(1), "out of range"), now);
        assertEquals(UploadStatus.UPLOADED, dao.selectByRawRecordId(ids.get(0)).getUploadStatus());
        WatchMetricRecord rejected = dao.selectByRawRecordId(ids.get(1));
        assertEquals(UploadStatus.REJECTED, rejected.getUploadStatus());
        assertEquals("out of range", rejected.getLastErrorMessage());
        assertNull(claim("worker-b", now, 10));
    }
}
