/*
 * Starts a watch disconnect for a JS caller. With no active BLE session it resolves at once.
 * Otherwise it stores the outcome in the registry, arms a timeout, attaches it, and only then
 * calls the SDK starter. A timeout, a start failure and a failed timeout registration all end in
 * settle, which takes the outcome by token. Whichever of these comes first rejects the outcome,
 * and any later one finds nothing to act on.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.DisconnectDecision;
import com.bridatra.watch.sync.GuardedSdkInvocation;
import com.bridatra.watch.sync.EvmeroDeviceLifecyclePolicy;
import com.bridatra.watch.sync.WatchOperationToken;

/**
 * 断开请求注册后再启动 SDK，避免回调先于等待状态到达。
 */
public final class WatchDisconnectLauncher {
    private final WatchDisconnectRequestRegistry disconnectRegistry;
    private final SessionProbe sessionProbe;
    private final TimeoutRegistrar timeoutRegistrar;
    private final DisconnectCanceller disconnectCanceller;

    /**
     * 构造断开请求启动器。
     *
     * @param disconnectRegistry 断开请求注册表。
     * @param sessionProbe 会话读取器。
     * @param timeoutRegistrar 超时注册器。
     * @param disconnectCanceller 断开取消器。
     */
    public WatchDisconnectLauncher(
            WatchDisconnectRequestRegistry disconnectRegistry,
            SessionProbe sessionProbe,
            TimeoutRegistrar timeoutRegistrar,
            DisconnectCanceller disconnectCanceller
    ) {
        this.disconnectRegistry = disconnectRegistry;
        this.sessionProbe = sessionProbe;
        this.timeoutRegistrar = timeoutRegistrar;
        this.disconnectCanceller = disconnectCanceller;
    }

    /**
     * 立即解决无会话断开，或注册后启动真实 SDK 断开。
     *
     * @param disconnectToken 断开操作令牌。
     * @param outcome 断开请求结果。
     * @param disconnectStarter SDK 断开启动回调。
     * @return 断开发起结果。
     */
    public LaunchResult launch(
            WatchOperationToken disconnectToken,
            WatchDisconnectRequestRegistry.Outcome outcome,
            DisconnectStarter disconnectStarter
    ) {
        // The session check runs before registration, so a disconnect with no session never
        // occupies the registry slot and never reaches the canceller.
        if (EvmeroDeviceLifecyclePolicy.disconnectDecision(sessionProbe.hasActiveBleSession())
                == DisconnectDecision.SKIP_AS_SUCCESS) {
            outcome.resolve();
            return LaunchResult.RESOLVED_WITHOUT_SESSION;
        }

        // A refused registration returns BUSY and leaves outcome untouched, so the caller still
        // owns that callback and must complete it.
        if (!disconnectRegistry.register(disconnectToken, outcome)) {
            return LaunchResult.BUSY;
        }

        WatchTimeoutHandle timeoutHandle;
        try {
            timeoutHandle = timeoutRegistrar.register(() ->
                    timeout(disconnectToken)
            );
        } catch (RuntimeException exception) {
            // No timeout could be armed, so the request is rejected at once and the SDK is never
            // started. STARTED is still returned because the result has already gone out through
            // the callback.
            settle(
                    disconnectToken,
                    "发起断开手表失败，请重试",
                    WatchErrorCode.WATCH_DISCONNECT_FAILED
            );
            return LaunchResult.STARTED;
        }

        // The timeout handle is attached before the SDK is started, so it is already on the
        // registry entry when any SDK callback could take that entry.
        disconnectRegistry.attachTimeout(disconnectToken, timeoutHandle);
        GuardedSdkInvocation.invoke(
                () -> disconnectStarter.start(disconnectToken),
                () -> settle(
                        disconnectToken,
                        "发起断开手表失败，请重试",
                        WatchErrorCode.WATCH_DISCONNECT_FAILED
                )
        );
        return LaunchResult.STARTED;
    }

    private void timeout(WatchOperationToken disconnectToken) {
        settle(
                disconnectToken,
                "断开手表超时",
                WatchErrorCode.WATCH_DISCONNECT_TIMEOUT
        );
    }

    private void settle(
            WatchOperationToken disconnectToken,
            String message,
            String errorCode
    ) {
        // takeMatching removes the entry only for this token. Null means the request was already
        // finished or replaced, so a late timeout or failure does nothing.
        WatchDisconnectRequestRegistry.Outcome outcome =
                disconnectRegistry.takeMatching(disconnectToken);
        if (outcome == null) {
            return;
        }
        // Pending SDK callbacks for this token are cancelled before the JS side receives the
        // rejection.
        disconnectCanceller.cancel(disconnectToken);
        outcome.reject(
                message,
                WatchErrorCode.require(errorCode)
        );
    }

    /** 判断是否存在可安全调用 SDK 的会话。 */
    public interface SessionProbe {
        boolean hasActiveBleSession();
    }

    /** 注册断开超时任务。 */
    public interface TimeoutRegistrar {
        WatchTimeoutHandle register(Runnable timeoutAction);
    }

    public interface DisconnectCanceller {
        /** 取消当前有效令牌对应的 SDK 后续回调。 */
        void cancel(WatchOperationToken disconnectToken);
    }

    public enum LaunchResult {
        /** 无会话时已直接完成成功回调。 */
        RESOLVED_WITHOUT_SESSION,
        /** 请求已注册，结果经回调送达。 */
        STARTED,
        /** 已有断开请求占用唯一槽。 */
        BUSY
    }

    public interface DisconnectStarter {
        void start(WatchOperationToken disconnectToken);
    }
}
