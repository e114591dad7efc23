/*
 * Defines the storage contract for watch metric records and builds the upload queue's multi-step
 * flows from its single-purpose queries. A daily activity upsert inserts first; if no new row
 * results, it looks the record up by raw record id and replaces the payload only when the JSON
 * differs. An uploader claims a batch in four steps: it reads the next ready record, selects
 * records to retry or to batch anew, stamps them with a batch id and lease owner, and reads back
 * what that owner now holds. After an upload, the submitted raw ids are split into uploaded and
 * rejected and written back under the same batch and lease owner. Each flow exists twice, keyed
 * either by member and device or by account, wearer subject and device.
 */
package com.bridatra.watch.storage;

import com.bridatra.watch.model.WatchMetricRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface WatchMetricRecordDao {

    /**
     * A positive return is taken as a new row id; upsertDailyActivity treats zero or a negative
     * value as "already stored" and falls back to a lookup by raw record id.
     */
    long insertIgnoreDuplicate(WatchMetricRecord metricRecord);

    /**
     * Returns the new row id on insert, 1 when a stored row's payload was replaced and requeued,
     * and 0 when the payload is unchanged or no row exists for that raw id. For example, resending
     * the same daily total gives 0, while a higher step count for the same raw id gives 1.
     */
    default long upsertDailyActivity(WatchMetricRecord metricRecord) {
        // 每日活动为累计值：同一原始记录的负载发生变化时，替换负载并重新排队上传。
        long insertedId = insertIgnoreDuplicate(metricRecord);
        if (insertedId > 0) {
            return insertedId;
        }

        // If the insert stored nothing and no row is found under the raw id, the method returns 0
        // and does not retry the insert.
        WatchMetricRecord existingRecord = selectByRawRecordId(metricRecord.getRawRecordId());
        if (existingRecord == null) {
            return 0;
        }

        // Payloads are compared as exact strings, so any textual difference, even reordered JSON
        // fields, counts as a change and leads to a requeue.
        if (metricRecord.getPayloadJson().equals(existingRecord.getPayloadJson())) {
            return 0;
        }

        // The replacement is keyed only by raw record id and also writes the new measurement time
        // and quality status.
        int updatedRows = replaceDailyActivityPayloadAndRequeue(
                metricRecord.getRawRecordId(),
                metricRecord.getPayloadJson(),
                metricRecord.getMeasuredAt(),
                metricRecord.getQualityStatus()
        );
        // The affected row count becomes 1 or 0, so a caller never sees a count above 1.
        return updatedRows > 0 ? 1 : 0;
    }

    /**
     * Returns null when no record is ready or the selection comes back empty. Example: with
     * batchLimit 50, if the next ready record already carries batch id B, up to 50 records of B
     * are claimed again under B; if its batch id is null, up to 50 unbatched records are claimed
     * under a new UUID.
     */
    default ClaimedUploadBatch claimNextUploadBatch(
            String memberId,
            String deviceId,
            String leaseOwner,
            long leaseExpiresAt,
            int batchLimit
    ) {
        // Zero or negative limits are rejected before any query runs.
        if (batchLimit <= 0) {
            throw new IllegalArgumentException("batchLimit 必须大于零");
        }

        WatchMetricRecord nextRecord = selectNextReadyRecord(memberId, deviceId);
        if (nextRecord == null) {
            return null;
        }

        // 最早的待上传记录已属于某个批次时重试该批次，否则领取未分批记录并生成新的批次 ID
        String batchId = nextRecord.getBatchId();
        List<WatchMetricRecord> recordsToClaim;
        if (batchId == null) {
            recordsToClaim = selectUnbatchedReadyRecords(memberId, deviceId, batchLimit);
        } else {
            recordsToClaim = selectRetryRecordsForBatch(memberId, deviceId, batchId, batchLimit);
        }

        // A retry selection can come back empty even though a next record existed; the method then
        // returns null instead of claiming nothing.
        if (recordsToClaim.isEmpty()) {
            return null;
        }

        // A UUID is created only after the selection is known to be non-empty, so an empty poll
        // produces no batch id.
        if (batchId == null) {
            batchId = UUID.randomUUID().toString();
        }

        // claimRecords works on primary-key ids, not raw record ids, so the ids of the selected
        // rows are collected here.
        List<Long> recordIds = new ArrayList<>(recordsToClaim.size());
        for (WatchMetricRecord record : recordsToClaim) {
            recordIds.add(record.getId());
        }

        // The claim time comes from the device clock, separately from the lease expiry the caller
        // supplies. A row count that differs from the number selected means some rows changed
        // between the select and the claim, and the method throws instead of returning a partial
        // batch.
        int claimedRows = claimRecords(recordIds, batchId, leaseOwner, leaseExpiresAt, System.currentTimeMillis());
        if (claimedRows != recordIds.size()) {
            throw new IllegalStateException("领取上传记录时状态已变化");
        }

        // The batch is read back by batch id and lease owner rather than returning recordsToClaim,
        // so it reflects the rows as stored after the claim.
        return new ClaimedUploadBatch(batchId, selectClaimedRecords(memberId, deviceId, batchId, leaseOwner));
    }

    /**
     * Each submitted raw id without a rejection entry counts as uploaded and goes into one bulk
     * call; each rejection is written separately with its reason. Example: submitted [a, b, c]
     * with rejections {b: too old, z: bad} marks a and c as uploaded and b as rejected, and
     * ignores z.
     */
    default void applyUploadResult(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> submittedRawRecordIds,
            Map<String, String> rejectionReasonsByRawRecordId,
            long updatedAt
    ) {
        // A null or empty submission writes nothing, even if rejections were passed.
        if (submittedRawRecordIds == null || submittedRawRecordIds.isEmpty()) {
            return;
        }

        // A null rejection map means every submitted id counts as uploaded.
        Map<String, String> rejectedReasons = rejectionReasonsByRawRecordId == null
                ? Collections.emptyMap()
                : rejectionReasonsByRawRecordId;
        // The set is used only to check that a rejection belongs to this submission; the uploaded
        // list keeps submission order and any repeated ids.
        Set<String> submittedIds = new HashSet<>(submittedRawRecordIds);
        List<String> uploadedRawRecordIds = new ArrayList<>();
        for (String rawRecordId : submittedRawRecordIds) {
            if (!rejectedReasons.containsKey(rawRecordId)) {
                uploadedRawRecordIds.add(rawRecordId);
            }
        }

        // When every submitted id was rejected, the bulk uploaded call is skipped.
        if (!uploadedRawRecordIds.isEmpty()) {
            markUploadedByRawRecordIds(
                    memberId,
                    deviceId,
                    batchId,
                    leaseOwner,
                    uploadedRawRecordIds,
                    updatedAt
            );
        }

        for (Map.Entry<String, String> entry : rejectedReasons.entrySet()) {
            // Rejections for raw ids that were not submitted are skipped, so a stale reason cannot
            // mark a record outside this submission.
            if (!submittedIds.contains(entry.getKey())) {
                continue;
            }
            markRejectedByRawRecordId(
                    memberId,
                    deviceId,
                    batchId,
                    leaseOwner,
                    entry.getKey(),
                    entry.getValue(),
                    updatedAt
            );
        }
    }

    /**
     * Follows the same claim flow as claimNextUploadBatch, but the reads are scoped by account,
     * wearer subject and device. The claim itself still goes through the shared claimRecords,
     * which takes only row ids.
     */
    default ClaimedUploadBatch claimNextUploadBatchByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String leaseOwner,
            long leaseExpiresAt,
            int batchLimit
    ) {
        if (batchLimit <= 0) {
            throw new IllegalArgumentException("batchLimit 必须大于零");
        }

        WatchMetricRecord nextRecord = selectNextReadyRecordByOwnership(accountId, wearerSubjectId, deviceId);
        if (nextRecord == null) {
            return null;
        }

        // 最早的待上传记录已属于某个批次时重试该批次，否则领取未分批记录并生成新的批次 ID
        String batchId = nextRecord.getBatchId();
        List<WatchMetricRecord> recordsToClaim;
        if (batchId == null) {
            recordsToClaim = selectUnbatchedReadyRecordsByOwnership(
                    accountId,
                    wearerSubjectId,
                    deviceId,
                    batchLimit
            );
        } else {
            recordsToClaim = selectRetryRecordsForBatchByOwnership(
                    accountId,
                    wearerSubjectId,
                    deviceId,
                    batchId,
                    batchLimit
            );
        }

        if (recordsToClaim.isEmpty()) {
            return null;
        }

        if (batchId == null) {
            batchId = UUID.randomUUID().toString();
        }

        List<Long> recordIds = new ArrayList<>(recordsToClaim.size());
        for (WatchMetricRecord record : recordsToClaim) {
            recordIds.add(record.getId());
        }

        // The claimed-row count check is the same as in the member-keyed claim: any mismatch
        // throws.
        int claimedRows = claimRecords(recordIds, batchId, leaseOwner, leaseExpiresAt, System.currentTimeMillis());
        if (claimedRows != recordIds.size()) {
            throw new IllegalStateException("领取上传记录时状态已变化");
        }

        return new ClaimedUploadBatch(
                batchId,
                selectClaimedRecordsByOwnership(accountId, wearerSubjectId, deviceId, batchId, leaseOwner)
        );
    }

    /**
     * Mirrors applyUploadResult using the ownership-scoped mark calls; handling of null or empty
     * input and the split into uploaded and rejected ids are identical.
     */
    default void applyUploadResultByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> submittedRawRecordIds,
            Map<String, String> rejectionReasonsByRawRecordId,
            long updatedAt
    ) {
        if (submittedRawRecordIds == null || submittedRawRecordIds.isEmpty()) {
            return;
        }

        Map<String, String> rejectedReasons = rejectionReasonsByRawRecordId == null
                ? Collections.emptyMap()
                : rejectionReasonsByRawRecordId;
        Set<String> submittedIds = new HashSet<>(submittedRawRecordIds);
        List<String> uploadedRawRecordIds = new ArrayList<>();
        for (String rawRecordId : submittedRawRecordIds) {
            if (!rejectedReasons.containsKey(rawRecordId)) {
                uploadedRawRecordIds.add(rawRecordId);
            }
        }

        if (!uploadedRawRecordIds.isEmpty()) {
            markUploadedByRawRecordIdsForOwnership(
                    accountId,
                    wearerSubjectId,
                    deviceId,
                    batchId,
                    leaseOwner,
                    uploadedRawRecordIds,
                    updatedAt
            );
        }

        for (Map.Entry<String, String> entry : rejectedReasons.entrySet()) {
            if (!submittedIds.contains(entry.getKey())) {
                continue;
            }
            markRejectedByRawRecordIdForOwnership(
                    accountId,
                    wearerSubjectId,
                    deviceId,
                    batchId,
                    leaseOwner,
                    entry.getKey(),
                    entry.getValue(),
                    updatedAt
            );
        }
    }

    int countReadyRecords(String memberId, String deviceId);

    int countReadyRecordsByOwnership(String accountId, String wearerSubjectId, String deviceId);

    /**
     * upsertDailyActivity calls this after an insert stores nothing; a null result there makes the
     * upsert return 0.
     */
    WatchMetricRecord selectByRawRecordId(String rawRecordId);

    /**
     * upsertDailyActivity calls this only when the incoming payload string differs from the stored
     * one.
     */
    int replaceDailyActivityPayloadAndRequeue(
            String rawRecordId,
            String payloadJson,
            long measuredAt,
            String qualityStatus
    );

    /**
     * The batch id of the returned record decides whether a claim retries that batch or starts a
     * new one; a null result makes the claim return null.
     */
    WatchMetricRecord selectNextReadyRecord(String memberId, String deviceId);

    WatchMetricRecord selectNextReadyRecordByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId
    );

    /**
     * Receives the caller's batchLimit unchanged, so the claim flows do not cap the batch size
     * themselves.
     */
    List<WatchMetricRecord> selectUnbatchedReadyRecords(String memberId, String deviceId, int batchLimit);

    List<WatchMetricRecord> selectUnbatchedReadyRecordsByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            int batchLimit
    );

    List<WatchMetricRecord> selectRetryRecordsForBatch(
            String memberId,
            String deviceId,
            String batchId,
            int batchLimit
    );

    List<WatchMetricRecord> selectRetryRecordsForBatchByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            int batchLimit
    );

    /**
     * The claim flows pass the full id list of one selection and require the returned count to
     * equal that list's size.
     */
    int claimRecords(
            List<Long> recordIds,
            String batchId,
            String leaseOwner,
            long leaseExpiresAt,
            long claimedAtMillis
    );

    /**
     * Its result becomes the record list of the ClaimedUploadBatch returned to the uploader.
     */
    List<WatchMetricRecord> selectClaimedRecords(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner
    );

    List<WatchMetricRecord> selectClaimedRecordsByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner
    );

    /**
     * Receives in one call every submitted raw id that had no rejection entry, in submission
     * order.
     */
    int markUploadedByRawRecordIds(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> rawRecordIds,
            long updatedAt
    );

    int markUploadedByRawRecordIdsForOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> rawRecordIds,
            long updatedAt
    );

    /**
     * Called once for each rejected raw id that appears in the submitted list.
     */
    int markRejectedByRawRecordId(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String rawRecordId,
            String rejectionReason,
            long updatedAt
    );

    int markRejectedByRawRecordIdForOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String rawRecordId,
            String rejectionReason,
            long updatedAt
    );

    int releaseLeaseForRetry(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String lastErrorMessage,
            long updatedAt
    );

    int releaseLeaseForRetryByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String lastErrorMessage,
            long updatedAt
    );

    int releaseLeaseForUploadError(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String lastErrorCode,
            String lastErrorMessage,
            long updatedAt
    );

    int releaseLeaseForUploadErrorByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            String lastErrorCode,
            String lastErrorMessage,
            long updatedAt
    );

    int releaseUnsubmittedRecordsForRebatch(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> rawRecordIds,
            long updatedAt
    );

    int releaseUnsubmittedRecordsForRebatchByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            List<String> rawRecordIds,
            long updatedAt
    );

    int renewLease(
            String memberId,
            String deviceId,
            String batchId,
            String leaseOwner,
            long leaseExpiresAt,
            long updatedAt
    );

    int renewLeaseByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String batchId,
            String leaseOwner,
            long leaseExpiresAt,
            long updatedAt
    );

    int recoverExpiredLease(String memberId, String deviceId, long expiredBefore, long updatedAt);

    int recoverExpiredLeaseByOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            long expiredBefore,
            long updatedAt
    );

    int deleteByMemberAndDevice(String memberId, String deviceId);

    int deleteByOwnership(String accountId, String wearerSubjectId, String deviceId);

    int deleteExpiredRetentionByAccount(String accountId, long now);

    int setRetentionExpiresAtByAccount(
        String accountId,
        long retentionExpiresAt,
        long updatedAt
    );

    int countRecordsByAccount(String accountId);


    /**
     * 隔离缺少归属字段的旧版本记录
     */
    int quarantineLegacyRecordsMissingOwnership(
            String deviceId,
            String lastErrorCode,
            String lastErrorMessage,
            long updatedAt
    );

    /**
     * 清理指定时间之前已上传的数据
     */
    int deleteUploadedBefore(long cutoff);

    /**
     * 查询最近的上传失败记录
     */
    WatchMetricRecord selectLatestUploadError(String memberId, String deviceId);
}
