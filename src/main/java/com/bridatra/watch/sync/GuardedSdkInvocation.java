/*
 * Runs an SDK call and turns any RuntimeException into a false result after running the fallback,
 * whose own RuntimeException is absorbed by IsolatedCleanupRunner.
 */
package com.bridatra.watch.sync;

/**
 * 真实 SDK 调用可能抛出 RuntimeException。操作层在这里隔离异常；
 * 失败后执行调用方提供的同步清理回调，并返回 false。
 */
public final class GuardedSdkInvocation {

    private GuardedSdkInvocation() {
    }

    public static boolean invoke(Runnable sdkInvocation, Runnable failureFallback) {
        try {
            sdkInvocation.run();
            return true;
        } catch (RuntimeException exception) {
            IsolatedCleanupRunner.runAll(failureFallback);
            return false;
        }
    }
}
