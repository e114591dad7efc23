/*
 * Starts one asynchronous SDK command on the current BLE session and routes every outcome through
 * the session lifecycle. Under sessionLock it checks the session, the caller's condition and the
 * state-machine slot, then registers a pending operation. Outside the lock it registers a timeout,
 * attaches it, and invokes the starter. Success, failure, timeout and thrown exceptions all go to
 * settle, where only a non-null Completion from the lifecycle releases the slot and delivers the
 * result.
 */
package com.bridatra.watch.sync;

import com.bridatra.watch.bridge.WatchTimeoutHandle;

import java.util.function.Consumer;

/**
 * 封装命令开始阶段的会话校验、pending 登记、timeout 注册及异步失败回滚。
 */
public final class PendingSdkOperationRunner {

    private final Object sessionLock;
    private final EvmeroSessionLifecycle sessionLifecycle;
    private final EvmeroConnectionStateMachine connectionStateMachine;
    private final TimeoutRegistrar timeoutRegistrar;

    public PendingSdkOperationRunner(
            Object sessionLock,
            EvmeroSessionLifecycle sessionLifecycle,
            EvmeroConnectionStateMachine connectionStateMachine,
            TimeoutRegistrar timeoutRegistrar
    ) {
        this.sessionLock = sessionLock;
        this.sessionLifecycle = sessionLifecycle;
        this.connectionStateMachine = connectionStateMachine;
        this.timeoutRegistrar = timeoutRegistrar;
    }

    public void run(
            EvmeroSessionLifecycle.OperationKind pendingKind,
            EvmeroConnectionStateMachine.Operation stateOperation,
            StartCondition startCondition,
            Consumer<Boolean> callback,
            SdkStarter starter
    ) {
        EvmeroSessionLifecycle.PendingOperation pending;
        synchronized (sessionLock) {
            // The generation is read inside the lock, so the start condition and the pending
            // registration both see the same connection.
            long generation = sessionLifecycle.getConnectionGeneration();
            if (!connectionStateMachine.hasActiveBleSession()
                    || !startCondition.isSatisfied(generation)
                    || !connectionStateMachine.tryStart(stateOperation)) {
                pending = null;
            } else {
                pending = sessionLifecycle.beginPendingOperation(
                        pendingKind, generation, callback);
                if (pending == null) {
                    connectionStateMachine.finish(stateOperation);
                }
            }
        }
        if (pending == null) {
            // A refusal reports false synchronously on the calling thread, outside the lock.
            callback.accept(false);
            return;
        }

        WatchTimeoutHandle timeoutHandle;
        try {
            timeoutHandle = timeoutRegistrar.register(
                    () -> settle(pending, false, stateOperation));
        } catch (RuntimeException exception) {
            // If timeout registration throws, settle releases the slot and delivers false, and the
            // SDK is never started.
            settle(pending, false, stateOperation);
            return;
        }
        // When the lifecycle does not accept the handle, the timer is cancelled here so it cannot
        // fire later; the SDK call still goes ahead.
        if (!attachTimeout(pending, timeoutHandle)) {
            timeoutHandle.cancel();
        }
        // A RuntimeException from the starter settles as failure. The starter's callback and the
        // timeout can also call settle, and each call goes through completePendingOperation.
        GuardedSdkInvocation.invoke(
                () -> starter.start(success -> settle(
                        pending, success, stateOperation)),
                () -> settle(pending, false, stateOperation));
    }

    private boolean attachTimeout(
            EvmeroSessionLifecycle.PendingOperation pending,
            WatchTimeoutHandle timeoutHandle
    ) {
        synchronized (sessionLock) {
            return sessionLifecycle.attachPendingOperationTimeout(
                    pending, timeoutHandle);
        }
    }

    private void settle(
            EvmeroSessionLifecycle.PendingOperation pending,
            boolean success,
            EvmeroConnectionStateMachine.Operation stateOperation
    ) {
        EvmeroSessionLifecycle.Completion completion;
        synchronized (sessionLock) {
            // deliver runs after sessionLock is released, so caller callbacks never run while the
            // lock is held.
            completion = sessionLifecycle.completePendingOperation(pending, success);
            if (completion != null) {
                connectionStateMachine.finish(stateOperation);
            }
        }
        if (completion != null) {
            completion.deliver();
        }
    }

    public interface StartCondition {
        boolean isSatisfied(long generation);
    }

    public interface SdkStarter {
        void start(Consumer<Boolean> callback);
    }

    public interface TimeoutRegistrar {
        WatchTimeoutHandle register(Runnable onTimeout);
    }
}
