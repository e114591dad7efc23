/*
 * Holds one locally captured watch measurement together with a snapshot of who owned it at capture
 * time and its upload bookkeeping. The constructor trims every text field. Blank optional strings
 * become null, and blank required ones throw IllegalArgumentException. It also clamps retryCount,
 * leaseExpiresAt and retentionExpiresAt to zero or above. createOwned builds a new PENDING record
 * from a frozen RecordOwnership, while the full constructor takes every stored value, including
 * lease and error state. No method changes a field after construction.
 */
package com.bridatra.watch.model;

import com.bridatra.watch.storage.UploadStatus;
import com.bridatra.watch.wearer.RecordOwnership;

/**
 * 本地手表数据实体。
 * 同时记录采集时的归属快照（账号/受测者/成员/设备/交接事务）。
 */
public class WatchMetricRecord {

    /**
     * createOwned always passes 0 here.
     */
    private long id;
    /** 本地采集记录 ID。 */
    private String rawRecordId;
    /**
     * Optional, like the two fields below: a blank value is stored as null. hasFrozenOwnership
     * checks this field and wearerSubjectId, but not wearerKey.
     */
    private String accountId;
    private String wearerSubjectId;
    private String wearerKey;
    /** 成员 ID，必填。 */
    private String memberId;
    /**
     * Required: a null or blank device id makes the constructor throw.
     */
    private String deviceId;
    /**
     * Optional: null when the ownership snapshot carried no handover transaction.
     */
    private String handoverTransactionId;
    private String metricType;
    private long measuredAt;
    private String payloadJson;
    private String qualityStatus;
    private String algorithmVersion;
    /**
     * Never null after construction, because a null argument becomes PENDING.
     */
    private UploadStatus uploadStatus;
    /**
     * Never negative: the constructor raises, for example, -3 to 0.
     */
    private int retryCount;
    private String batchId;
    /** 上传领取者。 */
    private String leaseOwner;
    /** 上传领取过期时间，不小于 0。 */
    private long leaseExpiresAt;
    /**
     * Optional error details: blank text is stored as null, so a null check tells whether an error
     * was recorded.
     */
    private String lastErrorMessage;
    private String lastErrorCode;
    /**
     * Copied from the ownership snapshot by createOwned and clamped to zero or above.
     */
    private long retentionExpiresAt;
    /**
     * createOwned sets this and createdAt from the same clock reading, so both are equal on a new
     * record.
     */
    private long statusUpdatedAt;
    private long createdAt;

    /**
     * Required text fields go through requireText and throw with the field name when null or
     * blank. Optional ones go through trimToNull, so stored strings are either null or trimmed and
     * non-empty.
     */
    public WatchMetricRecord(long id, String rawRecordId, String accountId, String wearerSubjectId,
                             String wearerKey, String memberId, String deviceId,
                             String handoverTransactionId, String metricType, long measuredAt,
                             String payloadJson, String qualityStatus, String algorithmVersion,
                             UploadStatus uploadStatus, int retryCount, String batchId,
                             String leaseOwner, long leaseExpiresAt, String lastErrorMessage,
                             String lastErrorCode, long retentionExpiresAt, long statusUpdatedAt,
                             long createdAt) {
        this.id = id;
        this.rawRecordId = requireText(rawRecordId, "rawRecordId");
        this.accountId = trimToNull(accountId);
        this.wearerSubjectId = trimToNull(wearerSubjectId);
        this.wearerKey = trimToNull(wearerKey);
        this.memberId = requireText(memberId, "memberId");
        this.deviceId = requireText(deviceId, "deviceId");
        this.handoverTransactionId = trimToNull(handoverTransactionId);
        this.metricType = requireText(metricType, "metricType");
        this.measuredAt = measuredAt;
        this.payloadJson = requireText(payloadJson, "payloadJson");
        this.qualityStatus = requireText(qualityStatus, "qualityStatus");
        this.algorithmVersion = trimToNull(algorithmVersion);
        // Defaulting here makes isReadyToUpload true for a record built with a null status.
        this.uploadStatus = uploadStatus == null ? UploadStatus.PENDING : uploadStatus;
        // Clamping keeps stored counters and timestamps non-negative even when a caller passes
        // corrupted values.
        this.retryCount = Math.max(0, retryCount);
        this.batchId = trimToNull(batchId);
        this.leaseOwner = trimToNull(leaseOwner);
        this.leaseExpiresAt = Math.max(0L, leaseExpiresAt);
        this.lastErrorMessage = trimToNull(lastErrorMessage);
        this.lastErrorCode = trimToNull(lastErrorCode);
        this.retentionExpiresAt = Math.max(0L, retentionExpiresAt);
        this.statusUpdatedAt = statusUpdatedAt;
        this.createdAt = createdAt;
    }

    /**
     * 使用冻结后的归属快照创建新数据记录。
     */
    public static WatchMetricRecord createOwned(RecordOwnership ownership, String rawRecordId, String metricType,
                                                long measuredAt, String payloadJson, String qualityStatus,
                                                String algorithmVersion) {
        // Rejects both a missing snapshot and one that is not frozen, so every record built this
        // way carries a fixed owner.
        if (ownership == null || !ownership.isFrozenOwnership()) {
            throw new IllegalArgumentException("记录必须携带冻结归属");
        }
        String memberId = ownership.getMemberId();
        // Gives a permission-specific message for a null member id. A blank but non-null id passes
        // this check and is then rejected by requireText in the constructor.
        if (memberId == null) {
            throw new IllegalArgumentException("记录必须携带 memberId 权限上下文");
        }
        // A single reading is used so that statusUpdatedAt and createdAt match exactly.
        long now = System.currentTimeMillis();
        // A new record starts with id 0, PENDING status, zero retries, and no batch, lease or
        // error.
        return new WatchMetricRecord(
                0,
                rawRecordId,
                ownership.getAccountId(),
                ownership.getWearerSubjectId(),
                ownership.getWearerKey(),
                memberId,
                ownership.getDeviceId(),
                ownership.getHandoverTransactionId(),
                metricType,
                measuredAt,
                payloadJson,
                qualityStatus,
                algorithmVersion,
                UploadStatus.PENDING,
                0,
                null,
                null,
                0L,
                null,
                null,
                ownership.getRetentionExpiresAt(),
                now,
                now
        );
    }

    /**
     * 判断该记录是否携带冻结归属字段。
     */
    public boolean hasFrozenOwnership() {
        // Only these two fields count. A record with both set but no wearerKey still reports true.
        return accountId != null && wearerSubjectId != null;
    }

    /**
     * 判断该记录是否已分配上传批次。
     */
    public boolean hasBatchId() {
        return batchId != null;
    }

    /**
     * 判断该记录是否处于可上传状态（待上传或待重试）。
     */
    public boolean isReadyToUpload() {
        // Every other status, including null if a subclass ever set it, returns false.
        return uploadStatus == UploadStatus.PENDING || uploadStatus == UploadStatus.RETRY;
    }

    public long getId() {
        return id;
    }

    public String getRawRecordId() {
        return rawRecordId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getWearerSubjectId() {
        return wearerSubjectId;
    }

    public String getWearerKey() {
        return wearerKey;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHandoverTransactionId() {
        return handoverTransactionId;
    }

    public String getMetricType() {
        return metricType;
    }

    public long getMeasuredAt() {
        return measuredAt;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String getQualityStatus() {
        return qualityStatus;
    }

    public String getAlgorithmVersion() {
        return algorithmVersion;
    }

    public UploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getLeaseOwner() {
        return leaseOwner;
    }

    public long getLeaseExpiresAt() {
        return leaseExpiresAt;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public String getLastErrorCode() {
        return lastErrorCode;
    }

    public long getRetentionExpiresAt() {
        return retentionExpiresAt;
    }

    public long getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Trims the value first, so "  " is treated the same as null and throws "<fieldName> 不能为空".
     */
    private static String requireText(String value, String fieldName) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return trimmed;
    }

    /**
     * Returns the trimmed text, or null for null or whitespace-only input. For example, " ab "
     * gives "ab" and "   " gives null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
