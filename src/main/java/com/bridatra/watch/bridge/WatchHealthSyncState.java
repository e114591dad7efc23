/*
 * Holds the pending watch read-and-upload flow in a single WatchPendingRequestSlot keyed by
 * operation token. A flow is registered with begin and gets its timeout through attachTimeout. It
 * is later removed with finishMatching, or with finishAny when no token is available, and whoever
 * removes the outcome completes it.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.WatchOperationToken;

/**
 * 维护一次手表读取和上传流程的等待状态。
 */
public final class WatchHealthSyncState {
    private final WatchPendingRequestSlot<Outcome> syncSlot =
            new WatchPendingRequestSlot<>();

    /** 注册一次新的读取和上传流程。 */
    public boolean begin(
            WatchOperationToken syncToken,
            Outcome outcome
    ) {
        return syncSlot.register(syncToken, outcome);
    }

    /** 为同步请求绑定超时任务。 */
    public boolean attachTimeout(
            WatchOperationToken syncToken,
            WatchTimeoutHandle timeoutHandle
    ) {
        return syncSlot.attachTimeout(syncToken, timeoutHandle);
    }

    /** 如果令牌仍有效，取出对应结果以便真实完成 JS 请求。 */
    public Outcome finishMatching(
            WatchOperationToken syncToken
    ) {
        return syncSlot.takeMatching(syncToken);
    }

    public Outcome finishAny() {
        return syncSlot.takeAny();
    }

    /**
     * True while the slot still holds a request, that is, from a successful begin until a finish
     * call takes it.
     */
    public boolean isRunning() {
        return syncSlot.hasPendingRequest();
    }

    public interface Outcome {
        /** 是否为自动触发的同步。 */
        default boolean isAutomatic() {
            return false;
        }

        /**
         * 报告同步成功。
         *
         * @param queuedRecordCount 已入队的同步记录数量。
         */
        void resolve(int queuedRecordCount);

        /** 报告同步失败。 */
        void reject(String message, String errorCode);

        /** 供内部不关心结果的读取使用的空处理器。 */
        static Outcome ignored(boolean automatic) {
            // resolve and reject do nothing here, so a flow begun with this outcome only reports
            // whether it was automatic.
            return new Outcome() {
                @Override
                public boolean isAutomatic() {
                    return automatic;
                }

                @Override
                public void resolve(int queuedRecordCount) {
                }

                @Override
                public void reject(String message, String errorCode) {
                }
            };
        }

        /**
         * Shared no-op outcome whose isAutomatic is false, because it is built with
         * ignored(false).
         */
        Outcome IGNORED = ignored(false);
    }
}
