/*
 * Carries one wearer handover that still has to be submitted. It holds identity fields that are
 * fixed at construction and submission bookkeeping that changes through setters. The constructor
 * trims all text. Every field except previousWearerSubjectId must be non-blank, and a blank value
 * throws IllegalArgumentException. A null status becomes PENDING. id is not a constructor
 * argument, so it stays 0 until setId is called. After construction only id, submissionStatus,
 * lastAttemptAt, retryCount and lastErrorMessage can change.
 */
package com.bridatra.watch.model;

import com.bridatra.watch.storage.HandoverSubmissionStatus;

/**
 * 待提交的佩戴方切换事务记录。
 */
public final class WearerHandoverOutboxEntry {

    /** 本地记录 ID */
    private long id;

    /** 账号 ID */
    private String accountId;

    /** 成员 ID */
    private String memberId;

    /** 事务 ID */
    private String handoverTransactionId;

    /** 设备 ID */
    private String deviceId;

    /** 切换前受测者 ID */
    private String previousWearerSubjectId;

    /** 切换后受测者 ID */
    private String targetWearerSubjectId;

    /** 预期版本号 */
    private long expectedVersion;

    /** 激活时间 */
    private String activatedAt;

    /** 手机端会话 ID */
    private String phoneSessionId;

    /** 档案同步状态 */
    private String profileSyncStatus;

    /** 提交状态 */
    private HandoverSubmissionStatus submissionStatus;

    /** 创建时间戳 */
    private long createdAt;

    /** 最后尝试时间戳 */
    private long lastAttemptAt;

    /** 重试次数 */
    private int retryCount;

    /** 最后一次失败原因 */
    private String lastErrorMessage;

    /**
     * Rejects blank required text with the field name in the message, so a bad entry fails here
     * rather than when it is submitted.
     */
    public WearerHandoverOutboxEntry(String accountId,
                                     String memberId,
                                     String handoverTransactionId,
                                     String deviceId,
                                     String previousWearerSubjectId,
                                     String targetWearerSubjectId,
                                     long expectedVersion,
                                     String activatedAt,
                                     String phoneSessionId,
                                     String profileSyncStatus,
                                     HandoverSubmissionStatus submissionStatus,
                                     long createdAt) {
        this.accountId = requireText(accountId, "accountId");
        this.memberId = requireText(memberId, "memberId");
        this.handoverTransactionId = requireText(handoverTransactionId, "handoverTransactionId");
        this.deviceId = requireText(deviceId, "deviceId");
        // This is the only optional text field: a blank or null value is stored as null.
        this.previousWearerSubjectId = trimToNull(previousWearerSubjectId);
        this.targetWearerSubjectId = requireText(targetWearerSubjectId, "targetWearerSubjectId");
        // Stored as given, with no range check.
        this.expectedVersion = expectedVersion;
        // Checked only for non-blank text and never parsed, so any non-empty string is accepted.
        this.activatedAt = requireText(activatedAt, "activatedAt");
        this.phoneSessionId = requireText(phoneSessionId, "phoneSessionId");
        this.profileSyncStatus = requireText(profileSyncStatus, "profileSyncStatus");
        // Ensures a new entry always has a status even when the caller passes null.
        this.submissionStatus = submissionStatus == null ? HandoverSubmissionStatus.PENDING : submissionStatus;
        this.createdAt = createdAt;
        // Both counters start at zero whatever status was passed, so code rebuilding a stored
        // entry must restore them with setLastAttemptAt and setRetryCount.
        this.lastAttemptAt = 0L;
        this.retryCount = 0;
    }

    public long getId() {
        return id;
    }

    /**
     * The only way to set the local id, since the constructor leaves it at 0.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getHandoverTransactionId() {
        return handoverTransactionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPreviousWearerSubjectId() {
        return previousWearerSubjectId;
    }

    public String getTargetWearerSubjectId() {
        return targetWearerSubjectId;
    }

    public long getExpectedVersion() {
        return expectedVersion;
    }

    public String getActivatedAt() {
        return activatedAt;
    }

    public String getPhoneSessionId() {
        return phoneSessionId;
    }

    public String getProfileSyncStatus() {
        return profileSyncStatus;
    }

    public HandoverSubmissionStatus getSubmissionStatus() {
        return submissionStatus;
    }

    public void setSubmissionStatus(HandoverSubmissionStatus submissionStatus) {
        this.submissionStatus = submissionStatus;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastAttemptAt() {
        return lastAttemptAt;
    }

    /**
     * Stored as given, with no comparison to createdAt.
     */
    public void setLastAttemptAt(long lastAttemptAt) {
        this.lastAttemptAt = lastAttemptAt;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Trims the message and stores null for blank input, so passing "" or null clears the last
     * error.
     */
    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = trimToNull(lastErrorMessage);
    }

    /**
     * Turns null or whitespace-only input into an IllegalArgumentException naming the field, and
     * returns the trimmed text otherwise.
     */
    private static String requireText(String value, String fieldName) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return trimmed;
    }

    /**
     * Returns the trimmed text, or null when the input is null or only whitespace.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
