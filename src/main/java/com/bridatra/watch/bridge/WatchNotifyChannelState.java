/*
 * Tracks whether the GATT notify channel is ready for the newest accepted connection generation.
 * Every method is synchronized. Each mark call refuses a generation below the accepted one and
 * returns false, so late callbacks from an older connection cannot set readiness.
 */
package com.bridatra.watch.bridge;

/**
 * 防止旧 GATT notify 回调把已断开连接标记为手表可用。
 */
public final class WatchNotifyChannelState {
    /**
     * Starts at Long.MIN_VALUE so the first generation ever reported is accepted.
     */
    private long acceptedConnectionGeneration = Long.MIN_VALUE;
    private boolean notifyChannelReady;

    /** 更新的连接代次到达时重置 notify 状态；旧代次回调被忽略。 */
    public synchronized boolean markGattConnected(long connectionGeneration) {
        if (isStale(connectionGeneration)) {
            return false;
        }
        // Only a strictly newer generation clears readiness, and a repeated connect for the same
        // generation keeps it. With 5 accepted and ready, 5 keeps it ready, 6 clears it, and 4 is
        // refused.
        if (connectionGeneration > acceptedConnectionGeneration) {
            notifyChannelReady = false;
        }
        acceptedConnectionGeneration = connectionGeneration;
        return true;
    }

    public synchronized boolean markNotifyReady(long connectionGeneration) {
        if (isStale(connectionGeneration)) {
            return false;
        }
        acceptedConnectionGeneration = connectionGeneration;
        notifyChannelReady = true;
        return true;
    }

    public synchronized boolean markChannelClosed(long connectionGeneration) {
        if (isStale(connectionGeneration)) {
            return false;
        }
        acceptedConnectionGeneration = connectionGeneration;
        notifyChannelReady = false;
        return true;
    }

    /** 上下文切换时调用，代次只增不减，旧回调不能复活状态。 */
    public synchronized void resetForContextChange(
            long connectionGeneration
    ) {
        // Math.max stops the generation from moving back: with 5 accepted, a reset to 3 stays at 5
        // but still clears readiness.
        acceptedConnectionGeneration = Math.max(
                acceptedConnectionGeneration,
                connectionGeneration
        );
        notifyChannelReady = false;
    }

    /** 仅根据当前连接代次内观测到的证据返回。 */
    public synchronized boolean isNotifyChannelReady() {
        return notifyChannelReady;
    }

    private boolean isStale(long connectionGeneration) {
        return connectionGeneration < acceptedConnectionGeneration;
    }
}
