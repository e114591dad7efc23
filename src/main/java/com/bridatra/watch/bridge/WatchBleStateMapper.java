/*
 * Reduces SDK connection state, the active operation and notify-channel readiness to one
 * wearer-facing BLE state. The checks run in a fixed order.
 */
package com.bridatra.watch.bridge;

import com.bridatra.watch.sync.EvmeroConnectionStateMachine;
import com.bridatra.watch.wearer.WatchBleState;

/** Maps SDK connection facts to the stable Watch BLE wearer states. */
public final class WatchBleStateMapper {

    private WatchBleStateMapper() {
    }

    public static WatchBleState map(
        EvmeroConnectionStateMachine.State connectionState,
        EvmeroConnectionStateMachine.Operation activeOperation,
        boolean notifyChannelReady
    ) {
        // A running disconnect wins even if the notify channel is still ready.
        if (activeOperation == EvmeroConnectionStateMachine.Operation.DISCONNECT) {
            return WatchBleState.DISCONNECTING;
        }
        if (notifyChannelReady) {
            return WatchBleState.CONNECTED_READY;
        }
        // Scanning is reported only when the notify channel is not ready.
        if (activeOperation == EvmeroConnectionStateMachine.Operation.SCAN) {
            return WatchBleState.SCANNING;
        }
        if (connectionState == null) {
            return WatchBleState.DISCONNECTED;
        }
        return switch (connectionState) {
            case CONNECTING -> WatchBleState.CONNECTING;
            case WAITING_NOTIFY -> WatchBleState.WAITING_NOTIFY;
            // An SDK state of CONNECTED_READY without a ready notify channel is still shown as
            // WAITING_NOTIFY. Only notifyChannelReady yields CONNECTED_READY.
            case CONNECTED_READY -> WatchBleState.WAITING_NOTIFY;
            default -> WatchBleState.DISCONNECTED;
        };
    }
}
