/*
 * Immutable value that gives the WebView the previous binding and three flags after a binding or
 * wearer switch: whether to reconnect, whether the old connection was kept, and whether the wearer
 * changed. The constructor stores all four as given. It checks neither for null nor how the flags
 * combine, so the code that builds it decides which combinations occur.
 */
package com.bridatra.watch.bridge;

/**
 * 绑定或 wearer 切换时返回给 WebView 继续业务流程所需的最小判断信息。
 */
public final class WatchContextTransition {
    private final WatchBindingScope previousBinding;
    private final boolean reconnectRequired;
    private final boolean connectionPreserved;
    private final boolean wearerChanged;

    /**
     * @param reconnectRequired 是否需要重新连接手表。
     * @param connectionPreserved 切换后旧连接是否保留。
     */
    public WatchContextTransition(
            WatchBindingScope previousBinding,
            boolean reconnectRequired,
            boolean connectionPreserved,
            boolean wearerChanged
    ) {
        this.previousBinding = previousBinding;
        this.reconnectRequired = reconnectRequired;
        this.connectionPreserved = connectionPreserved;
        this.wearerChanged = wearerChanged;
    }

    public WatchBindingScope getPreviousBinding() {
        return previousBinding;
    }

    public boolean isReconnectRequired() {
        return reconnectRequired;
    }

    public boolean isConnectionPreserved() {
        return connectionPreserved;
    }

    public boolean isWearerChanged() {
        return wearerChanged;
    }
}
