/*
 * Keeps wearer handover submissions in a per-account outbox and drains it over HTTP.
 * enqueueHandoverSubmission writes a PENDING entry whose activation time is stored as an ISO-8601
 * UTC instant. submitPendingForAccount later reads up to five pending entries for the account and
 * posts each one to its member's handover endpoint. It records SUBMITTED or RETRY on each entry,
 * along with the attempt time, retry count and error. Submitted rows are then deleted, and the
 * boolean result tells the caller whether work is still left for a later run.
 */
package com.bridatra.watch.wearer;

import android.util.Log;

import com.google.gson.Gson;
import com.bridatra.watch.model.WearerHandoverOutboxEntry;
import com.bridatra.watch.storage.HandoverSubmissionStatus;
import com.bridatra.watch.storage.WearerHandoverOutboxDao;
import com.bridatra.watch.upload.WatchApiUrlFactory;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import okhttp3.OkHttpClient;

public final class HandoverOutboxSubmitter {

    private static final String LOG_TAG = "HandoverOutboxSubmitter";
    private static final String PROFILE_SYNCED = "SYNCED";
    private static final String PROFILE_SYNC_SKIPPED = "SKIPPED_PROFILE_INCOMPLETE";
    /**
     * Caps how many entries one call to submitPendingForAccount sends, so a large backlog is
     * spread over several runs.
     */
    private static final int MAX_ENTRIES_PER_RUN = 5;
    /**
     * Renders epoch milliseconds as a UTC instant, e.g. 1,000 ms becomes 1970-01-01T00:00:01Z.
     */
    private static final DateTimeFormatter ACTIVATED_AT_FORMATTER =
            DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC);

    private final WearerHandoverOutboxDao outboxDao;
    private final WearerStateHttpClient wearerStateHttpClient;
    private final WatchApiUrlFactory watchApiUrlFactory;

    public HandoverOutboxSubmitter(
            WearerHandoverOutboxDao outboxDao,
            WearerStateHttpClient wearerStateHttpClient,
            WatchApiUrlFactory watchApiUrlFactory
    ) {
        this.outboxDao = outboxDao;
        this.wearerStateHttpClient = wearerStateHttpClient;
        this.watchApiUrlFactory = watchApiUrlFactory;
    }

    /**
     * Returns true while the account still has outstanding work: either an entry failed in this
     * run, or pending rows remain after cleanup. A blank account id returns false without touching
     * the DAO.
     */
    public boolean submitPendingForAccount(String accountId, String userAccessToken) {
        if (isBlank(accountId)) {
            return false;
        }
        // Without a token nothing is sent. The result only reports whether pending rows exist, so
        // the caller still learns that work is waiting.
        if (isBlank(userAccessToken)) {
            return outboxDao.countPendingByAccount(accountId) > 0;
        }

        List<WearerHandoverOutboxEntry> pendingEntries = outboxDao.selectPendingByAccount(accountId, MAX_ENTRIES_PER_RUN);
        boolean hasFailure = false;
        for (WearerHandoverOutboxEntry entry : pendingEntries) {
            // Skips any returned row whose account id differs from the requested one, so this
            // account's token is not sent with another account's entry.
            if (!accountId.equals(entry.getAccountId())) {
                continue;
            }
            if (!submitSingleEntry(entry, userAccessToken)) {
                hasFailure = true;
            }
        }
        // Removes rows marked SUBMITTED, including those updated in the loop above, before the
        // pending rows are recounted.
        outboxDao.deleteSubmittedByAccount(accountId);
        // The recount covers entries beyond the five fetched. With a backlog of seven, this
        // returns true even when all five sends succeed.
        return hasFailure || outboxDao.countPendingByAccount(accountId) > 0;
    }

    public void enqueueHandoverSubmission(
            String accountId,
            String memberId,
            String handoverTransactionId,
            String deviceId,
            String previousWearerSubjectId,
            String targetWearerSubjectId,
            long expectedVersion,
            long activatedAtMillis,
            String phoneSessionId,
            boolean profileSyncPending
    ) {
        // formatActivatedAt is evaluated first, so a non-positive activation time throws and
        // nothing is inserted. A true profileSyncPending stores SKIPPED_PROFILE_INCOMPLETE; a
        // false one stores SYNCED.
        WearerHandoverOutboxEntry entry = new WearerHandoverOutboxEntry(
                accountId,
                memberId,
                handoverTransactionId,
                deviceId,
                previousWearerSubjectId,
                targetWearerSubjectId,
                expectedVersion,
                formatActivatedAt(activatedAtMillis),
                phoneSessionId,
                profileSyncPending ? PROFILE_SYNC_SKIPPED : PROFILE_SYNCED,
                HandoverSubmissionStatus.PENDING,
                System.currentTimeMillis()
        );
        outboxDao.insertPending(entry);
    }

    /**
     * Sends one entry and writes the outcome back through updateEntry. Returns true only when the
     * HTTP call completed without an IOException. Other exceptions are not caught, so they leave
     * the entry unchanged and propagate out of submitPendingForAccount.
     */
    private boolean submitSingleEntry(WearerHandoverOutboxEntry entry, String userAccessToken) {
        // The timestamp is taken before the request, so lastAttemptAt marks when the attempt
        // started, for both outcomes.
        long now = System.currentTimeMillis();
        try {
            WearerStateHttpClient.WearerHandoverSubmissionRequest request =
                    new WearerStateHttpClient.WearerHandoverSubmissionRequest(
                            entry.getHandoverTransactionId(),
                            entry.getDeviceId(),
                            entry.getPreviousWearerSubjectId(),
                            entry.getTargetWearerSubjectId(),
                            entry.getExpectedVersion(),
                            entry.getActivatedAt(),
                            entry.getProfileSyncStatus()
                    );
            // The URL is built from the entry's own member id, so entries for different members in
            // one run go to different endpoints.
            wearerStateHttpClient.submitWearerHandover(
                    watchApiUrlFactory.wearerHandovers(entry.getMemberId()),
                    userAccessToken,
                    entry.getPhoneSessionId(),
                    entry.getHandoverTransactionId(),
                    request
            );
            entry.setSubmissionStatus(HandoverSubmissionStatus.SUBMITTED);
            entry.setLastAttemptAt(now);
            // Clears any error message left by an earlier RETRY attempt.
            entry.setLastErrorMessage(null);
            outboxDao.updateEntry(entry);
            logSubmitted(entry);
            return true;
        } catch (IOException exception) {
            Log.w(LOG_TAG, "交接 Outbox 提交失败，等待重试: " + entry.getHandoverTransactionId(), exception);
            // Marks the entry RETRY and increments its retry count, e.g. 2 becomes 3. The stored
            // message is the exception's message, which may be null.
            entry.setSubmissionStatus(HandoverSubmissionStatus.RETRY);
            entry.setLastAttemptAt(now);
            entry.setRetryCount(entry.getRetryCount() + 1);
            entry.setLastErrorMessage(exception.getMessage());
            outboxDao.updateEntry(entry);
            return false;
        }
    }

    private void logSubmitted(WearerHandoverOutboxEntry entry) {
        Log.i(LOG_TAG, "交接 Outbox 已提交: " + entry.getHandoverTransactionId());
    }

    /**
     * Zero or negative millis throw. Any positive value becomes the same UTC text form the outbox
     * stores.
     */
    public static String formatActivatedAt(long activatedAtMillis) {
        if (activatedAtMillis <= 0) {
            throw new IllegalArgumentException("activatedAtMillis 必须大于 0");
        }
        return ACTIVATED_AT_FORMATTER.format(Instant.ofEpochMilli(activatedAtMillis));
    }

    /**
     * Wraps a newly created OkHttpClient and Gson in WearerStateHttpClient, so each call builds
     * its own HTTP client.
     */
    public static HandoverOutboxSubmitter createDefault(
            WearerHandoverOutboxDao outboxDao,
            WatchApiUrlFactory watchApiUrlFactory
    ) {
        return new HandoverOutboxSubmitter(
                outboxDao,
                new WearerStateHttpClient(new OkHttpClient(), new Gson()),
                watchApiUrlFactory
        );
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
