/*
 * Checks sync preconditions in a fixed priority order and returns the first one that fails as a
 * Rejection with an error code and message. It returns null when sync may proceed. The order is
 * handover, binding, BLE readiness, password verification, then a sync already running.
 * WatchPeriodicHealthCollectPolicy treats null as allowed.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchVerificationState;

/** 统一手表同步拒绝优先级，避免每个入口各自拼装错误文案和错误码。 */
public final class WatchSyncGatePolicy {
    private WatchSyncGatePolicy() { }

    public static Rejection evaluate(
            boolean bound,
            WatchBleState bleState,
            WatchVerificationState verificationState,
            WatchHandoverState handoverState,
            boolean healthSyncInProgress
    ) {
        // Handover is checked before binding, so during a handover even an unbound watch reports
        // WATCH_HANDOVER_IN_PROGRESS. The message depends on the stage.
        if (handoverState != WatchHandoverState.NONE) {
            return new Rejection("WATCH_HANDOVER_IN_PROGRESS", handoverRejectionMessage(handoverState));
        }
        if (!bound) return new Rejection("WATCH_NOT_BOUND", "设备尚未绑定，不能同步健康数据");
        if (bleState != WatchBleState.CONNECTED_READY) {
            return new Rejection("WATCH_NOT_CONNECTED", "手表尚未连接就绪，不能同步健康数据");
        }
        if (verificationState != WatchVerificationState.VERIFIED) {
            return new Rejection("WATCH_NOT_VERIFIED", "手表尚未完成密码验证，不能同步健康数据");
        }
        // Reached only when every other gate passes, so a busy sync is reported last.
        if (healthSyncInProgress) return new Rejection("SYNC_ALREADY_RUNNING", "已有健康数据同步正在执行");
        return null;
    }

    /** 按交接阶段返回拒绝文案，不包含任何手表标识。 */
    public static String handoverRejectionMessage(WatchHandoverState handoverState) {
        // A null state throws NullPointerException from the switch. NONE falls through to the
        // generic text, which evaluate never requests because it only calls this when the state is
        // not NONE.
        switch (handoverState) {
            case PENDING_RECONCILE: return "佩戴者对账尚未开始，请稍后重试";
            case SYNCING_PREVIOUS: return "正在保存上一位佩戴者的数据，请稍后重试";
            case CLEARING_DEVICE: return "正在清理手表历史数据，请稍后重试";
            case ACTIVATING_TARGET: return "正在激活当前佩戴者，请稍后重试";
            case FAILED: return "佩戴者交接失败，请重新连接手表以重试交接";
            case NONE:
            default: return "佩戴者交接未完成，暂不能同步健康数据";
        }
    }

    public static final class Rejection {
        private final String errorCode;
        private final String message;

        private Rejection(String errorCode, String message) {
            // Codes pass through the same WatchErrorCode.require check that teardown uses.
            this.errorCode = WatchErrorCode.require(errorCode);
            this.message = message;
        }

        public String getErrorCode() { return errorCode; }
        public String getMessage() { return message; }
    }
}
