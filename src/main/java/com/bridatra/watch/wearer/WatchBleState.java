package com.bridatra.watch.wearer;

/**
 * BLE connection phases; WatchWearerState.canSync accepts only CONNECTED_READY.
 */
public enum WatchBleState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    WAITING_NOTIFY,
    CONNECTED_READY,
    DISCONNECTING
}
