/*
 * Immutable snapshot of who owns a metric record. Account, wearer subject and device are required;
 * wearer key, member id and handover transaction id are optional. Instances come only from freeze,
 * which trims the text fields and turns blank optional ones into null. matchesRecord decides
 * whether a stored record belongs to this owner.
 */
package com.bridatra.watch.wearer;

import com.bridatra.watch.model.WatchMetricRecord;

/**
 * 记录归属只读视图。
 */
public final class RecordOwnership {

    private final String accountId;
    private final String wearerSubjectId;
    private final String deviceId;
    private final String wearerKey;
    private final String memberId;
    private final String handoverTransactionId;
    private final long retentionExpiresAt;

    private RecordOwnership(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String wearerKey,
            String memberId,
            String handoverTransactionId,
            long retentionExpiresAt
    ) {
        // Required ids are trimmed and rejected when null or blank. Optional ids become null when
        // blank, so no getter returns an empty string.
        this.accountId = requireNonBlank(accountId, "accountId");
        this.wearerSubjectId = requireNonBlank(wearerSubjectId, "wearerSubjectId");
        this.deviceId = requireNonBlank(deviceId, "deviceId");
        this.wearerKey = trimToNull(wearerKey);
        this.memberId = trimToNull(memberId);
        this.handoverTransactionId = trimToNull(handoverTransactionId);
        // Negative retention times are clamped to 0, e.g. -5 becomes 0.
        this.retentionExpiresAt = Math.max(0L, retentionExpiresAt);
    }

    public static RecordOwnership freeze(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String wearerKey,
            String memberId,
            String handoverTransactionId,
            long retentionExpiresAt
    ) {
        return new RecordOwnership(
                accountId,
                wearerSubjectId,
                deviceId,
                wearerKey,
                memberId,
                handoverTransactionId,
                retentionExpiresAt
        );
    }

    /**
     * Returns false for a null record.
     */
    public boolean matchesRecord(WatchMetricRecord record) {
        if (record == null) {
            return false;
        }
        String recordAccountId = record.getAccountId();
        String recordWearerSubjectId = record.getWearerSubjectId();
        // A record carrying both an account id and a wearer subject id must match all three
        // required fields exactly. If either id is null, the check falls back to the
        // device-plus-member comparison below.
        if (recordAccountId != null && recordWearerSubjectId != null) {
            return accountId.equals(recordAccountId)
                    && wearerSubjectId.equals(recordWearerSubjectId)
                    && deviceId.equals(record.getDeviceId());
        }
        // In the fallback, device id and member id must both match. An owner without a member id
        // matches no record on this path.
        return deviceId.equals(record.getDeviceId())
                && memberId != null
                && memberId.equals(record.getMemberId());
    }

    /**
     * Constant true: every instance is built through freeze.
     */
    public boolean isFrozenOwnership() {
        return true;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getWearerSubjectId() {
        return wearerSubjectId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getWearerKey() {
        return wearerKey;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getHandoverTransactionId() {
        return handoverTransactionId;
    }

    public long getRetentionExpiresAt() {
        return retentionExpiresAt;
    }

    private static String requireNonBlank(String value, String fieldName) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return normalized;
    }

    /**
     * Trims the value and returns null for null or whitespace-only input, e.g. " a1 " becomes
     * "a1".
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
