/*
 * Holds a backend-issued sync credential as an immutable value: account, member and wearer
 * identifiers, device id, sync token, expiry time and version. The constructor trims and validates
 * each text field and rejects versions below 1, so a constructed instance always has non-blank
 * trimmed ids. matchesOwnership compares a local record against the stored account and wearer.
 */
package com.bridatra.watch.security;

/**
 * 后端签发的设备同步凭证。
 */
public final class DeviceSyncCredential {

    /** 账号稳定标识。 */
    private final String accountId;

    /** 账号侧会员标识。 */
    private final String memberId;

    /** 佩戴者稳定标识。 */
    private final String wearerSubjectId;

    /** 设备逻辑标识。 */
    private final String deviceId;

    /** 设备同步令牌，用于刷新凭证时的 Bearer 鉴权。 */
    private final String deviceSyncToken;

    /** 凭证过期时间戳（毫秒）。 */
    private final long expiresAt;

    /** 凭证版本号，必须 >= 1。 */
    private final long credentialVersion;

    /** 手表会话标识。 */
    private final String phoneSessionId;

    /**
     * 构造函数。
     */
    public DeviceSyncCredential(
            String accountId,
            String memberId,
            String wearerSubjectId,
            String deviceId,
            String deviceSyncToken,
            long expiresAt,
            long credentialVersion,
            String phoneSessionId) {
        // Each text value is stored trimmed, so " a1 " is kept as "a1".
        this.accountId = requireText(accountId, "accountId");
        this.memberId = requireText(memberId, "memberId");
        this.wearerSubjectId = requireText(wearerSubjectId, "wearerSubjectId");
        this.deviceId = requireText(deviceId, "deviceId");
        this.deviceSyncToken = requireText(deviceSyncToken, "deviceSyncToken");
        // The expiry is not validated, so any long value, including one already in the past, is
        // accepted.
        this.expiresAt = expiresAt;
        // A version of 0 or below throws IllegalArgumentException.
        if (credentialVersion < 1L) {
            throw new IllegalArgumentException("credentialVersion 必须 >= 1");
        }
        this.credentialVersion = credentialVersion;
        this.phoneSessionId = requireText(phoneSessionId, "phoneSessionId");
    }

    public String getAccountId() { return accountId; }
    public String getMemberId() { return memberId; }
    public String getWearerSubjectId() { return wearerSubjectId; }
    public String getDeviceId() { return deviceId; }
    public String getDeviceSyncToken() { return deviceSyncToken; }
    public long getExpiresAt() { return expiresAt; }
    public long getCredentialVersion() { return credentialVersion; }
    public String getPhoneSessionId() { return phoneSessionId; }

    /**
     * 判断资料记录是否属于同一账号及佩戴者。
     *
     * @param recordAccountId 本地资料记录账号稳定标识
     * @param recordWearerSubjectId 本地资料记录佩戴者稳定标识
     * @return 同时匹配时为 true
     */
    public boolean matchesOwnership(String recordAccountId, String recordWearerSubjectId) {
        // The comparison is exact against the trimmed stored values, so a null or untrimmed
        // argument yields false; member ids are not compared.
        return accountId.equals(recordAccountId) && wearerSubjectId.equals(recordWearerSubjectId);
    }

    /**
     * Rejects null or blank text and returns the value trimmed.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
