/*
 * Computes a fixed 30-day retention deadline from a logout time. The DAO then stamps that deadline
 * on an account's records, or deletes the account's expired records. Blank account ids and
 * non-positive times are rejected first.
 */
package com.bridatra.watch.wearer;

import com.bridatra.watch.storage.WatchMetricRecordDao;

public final class AccountQueuePolicy {
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The L suffixes keep the
     * product in long arithmetic.
     */
    public static final long LOGOUT_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    public long calculateRetentionExpiresAt(long logoutAtMillis) {
        if (logoutAtMillis <= 0) {
            throw new IllegalArgumentException("logoutAtMillis 必须大于 0");
        }
        // Example: a logout at 1,000 ms yields an expiry of 2,592,001,000 ms.
        return logoutAtMillis + LOGOUT_RETENTION_MILLIS;
    }

    public int applyLogoutRetention(WatchMetricRecordDao dao, String accountId, long logoutAtMillis) {
        requireAccountId(accountId);
        return dao.setRetentionExpiresAtByAccount(
                accountId,
                calculateRetentionExpiresAt(logoutAtMillis),
                logoutAtMillis
        );
    }

    public int purgeExpiredRecords(WatchMetricRecordDao dao, String accountId, long nowMillis) {
        requireAccountId(accountId);
        if (nowMillis <= 0) {
            throw new IllegalArgumentException("nowMillis 必须大于 0");
        }
        return dao.deleteExpiredRetentionByAccount(accountId, nowMillis);
    }

    private static String requireAccountId(String accountId) {
        String normalized = WearerReconciliationPolicy.trimToNull(accountId);
        if (normalized == null) {
            throw new IllegalArgumentException("accountId 不能为空");
        }
        return normalized;
    }
}
