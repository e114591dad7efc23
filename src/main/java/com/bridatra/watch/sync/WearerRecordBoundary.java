/*
 * Decides whether a measurement time is eligible relative to the wearer's activation time.
 */
package com.bridatra.watch.sync;

/**
 * 拒绝穿戴者激活前产生的历史缓存。测量时间相同也允许同步；激活时间未设置（&lt;= 0）时全部接受。
 */
public final class WearerRecordBoundary {
    private WearerRecordBoundary() {
    }

    public static boolean accepts(long wearerActivatedAt, long measuredAt) {
        // With activation at 1000, a measurement at 999 is rejected, while 1000 and 1001 are
        // accepted.
        return wearerActivatedAt <= 0 || measuredAt >= wearerActivatedAt;
    }
}
