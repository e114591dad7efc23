/*
 * Thin wrapper that keeps the pending disconnect outcome in a WatchPendingRequestSlot keyed by
 * operation token. WatchDisconnectLauncher registers the outcome, attaches its timeout, and takes
 * it back by token when it settles.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.WatchOperationToken;

/**
 * 跟踪唯一的断开手表 JS 回调。
 */
public final class WatchDisconnectRequestRegistry {
    private final WatchPendingRequestSlot<Outcome> disconnectSlot =
            new WatchPendingRequestSlot<>();

    /** 注册一个断开手表请求。 */
    public boolean register(
            WatchOperationToken disconnectToken,
            Outcome outcome
    ) {
        return disconnectSlot.register(disconnectToken, outcome);
    }

    /** 把已注册超时任务绑定到同一个断开请求。 */
    public boolean attachTimeout(
            WatchOperationToken disconnectToken,
            WatchTimeoutHandle timeoutHandle
    ) {
        return disconnectSlot.attachTimeout(disconnectToken, timeoutHandle);
    }

    /** 按令牌取出断开请求，旧令牌不会影响当前请求。 */
    public Outcome takeMatching(
            WatchOperationToken disconnectToken
    ) {
        return disconnectSlot.takeMatching(disconnectToken);
    }

    /** 在没有可校验真实 SDK 回调令牌时取出当前断开请求。 */
    public Outcome takeAny() {
        // Takes no token, so whichever request is pending is removed no matter which token started
        // it.
        return disconnectSlot.takeAny();
    }

    /** 判断指定令牌是否仍是活动断开请求。 */
    public boolean isPending(
            WatchOperationToken disconnectToken
    ) {
        return disconnectSlot.isPending(disconnectToken);
    }

    /**
     * Completion callback for the JS disconnect call. resolve is also used when no BLE session
     * existed.
     */
    public interface Outcome {
        void resolve();

        void reject(String message, String errorCode);
    }
}
