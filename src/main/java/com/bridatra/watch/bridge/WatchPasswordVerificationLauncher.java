/*
 * Starts watch password verification for a JS caller. It registers the outcome, arms a timeout,
 * attaches the handle and then invokes the SDK starter, in that order, so a fast SDK callback
 * already finds the pending entry. A timeout, a failed timeout registration and a start failure
 * all go through settle. settle takes the outcome by token, calls the canceller for that token and
 * rejects, and any later arrival finds no entry and does nothing.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.GuardedSdkInvocation;
import com.bridatra.watch.sync.WatchOperationToken;

/**
 * 先注册验证请求再启动 SDK，避免成功回调比等待状态更早到达。
 */
public final class WatchPasswordVerificationLauncher {
    private final WatchPasswordVerificationRegistry verificationRegistry;
    private final TimeoutRegistrar timeoutRegistrar;
    private final VerificationCanceller verificationCanceller;

    /**
     * 构造密码验证启动器。
     *
     * @param verificationRegistry 密码验证注册表。
     * @param timeoutRegistrar 超时注册器。
     * @param verificationCanceller 验证取消器。
     */
    public WatchPasswordVerificationLauncher(
            WatchPasswordVerificationRegistry verificationRegistry,
            TimeoutRegistrar timeoutRegistrar,
            VerificationCanceller verificationCanceller
    ) {
        this.verificationRegistry = verificationRegistry;
        this.timeoutRegistrar = timeoutRegistrar;
        this.verificationCanceller = verificationCanceller;
    }

    /**
     * 注册密码验证请求并启动校验器。
     *
     * @param verificationToken 验证操作令牌。
     * @param outcome 验证请求结果。
     * @param verificationStarter SDK 密码验证启动回调。
     * @return 是否已注册新的密码验证请求。
     */
    public boolean launch(
            WatchOperationToken verificationToken,
            WatchPasswordVerificationRegistry.Outcome outcome,
            VerificationStarter verificationStarter
    ) {
        // A refused registration returns false and leaves outcome unfinished, so the caller must
        // answer the JS request itself.
        if (!verificationRegistry.register(verificationToken, outcome)) {
            return false;
        }

        WatchTimeoutHandle timeoutHandle;
        try {
            timeoutHandle = timeoutRegistrar.register(() ->
                    timeout(verificationToken)
            );
        } catch (RuntimeException exception) {
            settle(
                    verificationToken,
                    "发起手表密码验证失败，请重试",
                    WatchErrorCode.WATCH_PASSWORD_VERIFY_FAILED
            );
            // Returns true even though the request was already rejected. true means the outcome is
            // now handled here, not that the SDK started.
            return true;
        }

        verificationRegistry.attachTimeout(verificationToken, timeoutHandle);
        // settle is passed as the second action to GuardedSdkInvocation.invoke, and it rejects
        // this token's request with the verify-failed code.
        GuardedSdkInvocation.invoke(
                () -> verificationStarter.start(verificationToken),
                () -> settle(
                        verificationToken,
                        "发起手表密码验证失败，请重试",
                        WatchErrorCode.WATCH_PASSWORD_VERIFY_FAILED
                )
        );

        return true;
    }

    private void timeout(WatchOperationToken verificationToken) {
        settle(
                verificationToken,
                "密码验证超时",
                WatchErrorCode.WATCH_PASSWORD_VERIFY_TIMEOUT
        );
    }

    private void settle(
            WatchOperationToken verificationToken,
            String message,
            String errorCode
    ) {
        WatchPasswordVerificationRegistry.Outcome outcome =
                verificationRegistry.takeMatching(verificationToken);
        // Null means the token was already settled or replaced, so nothing is cancelled or
        // rejected twice.
        if (outcome == null) {
            return;
        }
        verificationCanceller.cancel(verificationToken);
        outcome.reject(message, WatchErrorCode.require(errorCode));
    }

    /** 注册密码验证超时任务。 */
    public interface TimeoutRegistrar {
        WatchTimeoutHandle register(Runnable timeoutAction);
    }

    public interface VerificationCanceller {
        /** 取消当前有效令牌对应的 SDK 后续回调。 */
        void cancel(WatchOperationToken verificationToken);
    }

    public interface VerificationStarter {
        void start(WatchOperationToken verificationToken);
    }
}
