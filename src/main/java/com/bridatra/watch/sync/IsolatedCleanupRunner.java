/*
 * Runs cleanup steps in order for the other sync classes.
 */
package com.bridatra.watch.sync;

/**
 * 同步清理步骤彼此隔离：任一步抛出 RuntimeException 后，后续步骤仍会执行。
 * 返回失败的步骤数。
 */
public final class IsolatedCleanupRunner {

    private IsolatedCleanupRunner() {
    }

    /**
     * A null array or a null step counts as no work, not as a failure. Only RuntimeException is
     * caught, so an Error stops the remaining steps.
     */
    public static int runAll(Runnable... cleanupSteps) {
        if (cleanupSteps == null) {
            return 0;
        }
        int failedCount = 0;
        for (Runnable cleanupStep : cleanupSteps) {
            if (cleanupStep == null) {
                continue;
            }
            try {
                cleanupStep.run();
            } catch (RuntimeException exception) {
                failedCount++;
            }
        }
        return failedCount;
    }
}
