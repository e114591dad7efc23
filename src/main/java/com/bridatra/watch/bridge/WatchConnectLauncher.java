/*
 * Registers the outcome under the connect token, arms a timeout, then starts the SDK connect.
 * Timeout and start failure both go through settle, which takes the outcome only if the registry
 * still matches that token. The first caller cancels the connect and rejects, and later callers
 * find nothing. Success handling is not in this class.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.GuardedSdkInvocation;
import com.bridatra.watch.sync.WatchOperationToken;

/**
 * Couples connect callback, timeout, and SDK start under one completion owner.
 *
 * <p>A stale timeout cannot settle a newer connect token.
 */
public final class WatchConnectLauncher {
    private final WatchConnectRequestRegistry connectRegistry;
    private final TimeoutRegistrar timeoutRegistrar;
    private final ConnectCanceller connectCanceller;

    public WatchConnectLauncher(
        WatchConnectRequestRegistry connectRegistry,
        TimeoutRegistrar timeoutRegistrar,
        ConnectCanceller connectCanceller
    ) {
        this.connectRegistry = connectRegistry;
        this.timeoutRegistrar = timeoutRegistrar;
        this.connectCanceller = connectCanceller;
    }

    public boolean launch(
        WatchOperationToken connectToken,
        WatchConnectRequestRegistry.Outcome outcome,
        ConnectStarter connectStarter
    ) {
        // Returns false when the registry refuses the token, so nothing is armed or started.
        if (!connectRegistry.register(connectToken, outcome)) {
            return false;
        }
        WatchTimeoutHandle handle;
        try {
            // If arming the timeout throws, the outcome is rejected at once and the SDK connect
            // never starts. The method still returns true, because the request was registered and
            // settled.
            handle = timeoutRegistrar.register(() -> timeout(connectToken));
        } catch (RuntimeException exception) {
            settle(connectToken, "连接手表失败，请重试", "WATCH_CONNECTION_FAILED");
            return true;
        }
        connectRegistry.attachTimeout(connectToken, handle);
        // The second action is the failure path handed to GuardedSdkInvocation and settles the
        // token as a failed connection.
        GuardedSdkInvocation.invoke(
            () -> connectStarter.start(connectToken),
            () -> settle(connectToken, "连接手表失败，请重试", "WATCH_CONNECTION_FAILED")
        );
        return true;
    }

    private void timeout(WatchOperationToken connectToken) {
        settle(connectToken, "连接手表超时", "WATCH_CONNECTION_TIMEOUT");
    }

    private void settle(WatchOperationToken connectToken, String message, String errorCode) {
        WatchConnectRequestRegistry.Outcome outcome =
            connectRegistry.takeMatching(connectToken);
        if (outcome == null) {
            return;
        }
        // Cancels before rejecting, so the SDK attempt is stopped when the caller hears the
        // failure.
        connectCanceller.cancel(connectToken);
        outcome.reject(message, WatchErrorCode.require(errorCode));
    }

    public interface TimeoutRegistrar {
        WatchTimeoutHandle register(Runnable action);
    }

    public interface ConnectStarter {
        void start(WatchOperationToken connectToken);
    }

    public interface ConnectCanceller {
        void cancel(WatchOperationToken connectToken);
    }
}
