/*
 * Runs lifecycle cleanup tasks on an injected Executor. Any failure, whether the executor refuses
 * the task or the task throws, goes to an optional FailureHandler, and that handler itself runs
 * through IsolatedCleanupRunner.runAll.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.IsolatedCleanupRunner;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * 基础运行时清理任务统一复用的后台执行器。
 */
public final class WatchLifecycleTaskRunner {
    private final Executor lifecycleExecutor;

    /** 注入生命周期执行器。 */
    public WatchLifecycleTaskRunner(Executor lifecycleExecutor) {
        this.lifecycleExecutor = lifecycleExecutor;
    }

    /**
     * @param failureHandler 后台任务或提交阶段失败后的隔离清理处理器。
     */
    public void submit(Runnable task, FailureHandler failureHandler) {
        try {
            lifecycleExecutor.execute(() -> runGuarded(task, failureHandler));
        } catch (RejectedExecutionException exception) {
            // The task never ran, so a rejected submission calls the handler synchronously on the
            // caller's thread.
            handleFailure(failureHandler, exception);
        }
    }

    private static void runGuarded(
            Runnable task,
            FailureHandler failureHandler
    ) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            handleFailure(failureHandler, exception);
        } catch (Error error) {
            // Error 仍然向线程池暴露，但相关清理依然会被执行。
            handleFailure(failureHandler, error);
            // An Error is rethrown after cleanup so the executor still sees it. RuntimeExceptions
            // are swallowed once they have been handled.
            throw error;
        }
    }

    private static void handleFailure(
            FailureHandler failureHandler,
            Throwable failure
    ) {
        // With a null handler, failures are dropped silently.
        if (failureHandler == null) {
            return;
        }
        IsolatedCleanupRunner.runAll(() ->
                failureHandler.onFailure(failure)
        );
    }

    public interface FailureHandler {
        void onFailure(Throwable failure);
    }
}
