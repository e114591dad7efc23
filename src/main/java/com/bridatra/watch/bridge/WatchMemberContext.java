/*
 * Immutable wearer identity that is validated entirely in the constructor. Every string except
 * aiUserId is trimmed and must not be blank. aiUserId is trimmed or turned into null, and it is
 * required when the wearer is not the owner. A bad value throws IllegalArgumentException before
 * the object can be used, so every constructed instance holds a full identity, which is why
 * hasCompleteWearerIdentity can return a constant.
 */
package com.bridatra.watch.bridge;

/**
 * 手表 wearer 身份。
 *
 * <p>除 aiUserId 外的字段都不能为空；非本人成员还必须携带 aiUserId，
 * 否则构造时直接拒绝。
 */
public final class WatchMemberContext {
    private final String accountId;
    private final String memberId;
    /** 不可为空。 */
    private final String wearerSubjectId;
    /** 不可为空。 */
    private final String wearerKey;
    private final boolean self;
    private final String deviceSn;
    private final String familyCode;
    private final String aiUserId;

    /**
     * 构造会话相关操作的完整成员上下文。
     *
     * @param selfMember 当前 wearer 是否为主人本人。
     */
    public WatchMemberContext(
            String accountId,
            String memberId,
            String wearerSubjectId,
            String wearerKey,
            boolean selfMember,
            String deviceSn,
            String familyCode,
            String aiUserId
    ) {
        // Fields are checked in this order, so when several are blank the exception names the
        // first one, such as accountId.
        this.accountId = requireText(accountId, "accountId");
        this.memberId = requireText(memberId, "memberId");
        this.wearerSubjectId = requireText(
                wearerSubjectId,
                "wearerSubjectId"
        );
        this.wearerKey = requireText(wearerKey, "wearerKey");
        this.self = selfMember;
        this.deviceSn = requireText(deviceSn, "deviceSn");
        this.familyCode = requireText(familyCode, "familyCode");
        // For example "  ai-7 " becomes "ai-7", while "   " and null both become null.
        this.aiUserId = normalizeOptional(aiUserId);
        // The self flag is tested against the normalized value, so a family member whose aiUserId
        // is only spaces fails here.
        if (!selfMember && this.aiUserId == null) {
            throw new IllegalArgumentException("家庭成员缺少 aiUserId");
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getWearerSubjectId() {
        return wearerSubjectId;
    }

    public String getWearerKey() {
        return wearerKey;
    }

    public boolean isSelf() {
        return self;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public String getFamilyCode() {
        return familyCode;
    }

    public String getAiUserId() {
        return aiUserId;
    }

    private static String requireText(String value, String fieldName) {
        String result = normalizeOptional(value);
        if (result == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return result;
    }

    /**
     * Blank means empty after trim, so a value made only of spaces or tabs counts as missing.
     */
    private static String normalizeOptional(String value) {
        return value == null || value.trim().isEmpty()
                ? null : value.trim();
    }

    /** 构造函数返回即代表所有身份字段都通过非空校验。 */
    public boolean hasCompleteWearerIdentity() {
        return true;
    }
}
