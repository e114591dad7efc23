/*
 * Tracks a BLE link state and a single active operation under the instance monitor, so every read
 * and change is synchronized. tryStart claims the one operation slot, and finish releases it only
 * for the same operation. The mark methods move the state from CONNECTING through WAITING_NOTIFY
 * to CONNECTED_READY, while a connection failure or a disconnect drops it to DISCONNECTED. Callers
 * check hasActiveBleSession or canVerifyPassword before starting work.
 */
package com.bridatra.watch.sync;

/**
 * 跟踪 BLE 连接状态；同一时刻只允许一个操作进行。
 */
public final class EvmeroConnectionStateMachine {

    public enum Operation {
        NONE,
        SCAN,
        CONNECT,
        VERIFY_PASSWORD,
        SYNC_PERSON_PROFILE,
        CLEAR_DEVICE_DATA,
        SYNC_WOMEN_SETTING,
        SYNC_DEVICE_PREFERENCE,
        SYNC,
        DISCONNECT
    }

    public enum State {
        IDLE,
        CONNECTING,
        WAITING_NOTIFY,
        CONNECTED_READY,
        DISCONNECTED
    }

    private State state = State.IDLE;
    private Operation activeOperation = Operation.NONE;

    /**
     * Fails on null or NONE, or while any operation holds the slot; only CONNECT also changes
     * state, setting it to CONNECTING.
     */
    public synchronized boolean tryStart(Operation operation) {
        if (operation == null || operation == Operation.NONE
                || activeOperation != Operation.NONE) {
            return false;
        }
        activeOperation = operation;
        if (operation == Operation.CONNECT) {
            state = State.CONNECTING;
        }
        return true;
    }

    public synchronized void finish(Operation operation) {
        // A mismatched operation leaves the slot untouched, so a late finish from an older
        // operation cannot release a newer one.
        if (activeOperation == operation) {
            activeOperation = Operation.NONE;
        }
    }

    public synchronized Operation getActiveOperation() {
        return activeOperation;
    }

    public synchronized void forceReset() {
        activeOperation = Operation.NONE;
        state = State.DISCONNECTED;
    }

    public synchronized void markGattConnected() {
        // IDLE is accepted as well as CONNECTING, so a GATT connect still advances when
        // tryStart(CONNECT) was never called; from DISCONNECTED or any later state the call is
        // ignored.
        if (state == State.CONNECTING || state == State.IDLE) {
            state = State.WAITING_NOTIFY;
        }
    }

    public synchronized void markNotifySucceeded() {
        if (state == State.WAITING_NOTIFY) {
            state = State.CONNECTED_READY;
        }
    }

    public synchronized void markConnectionFailed() {
        // Clears the slot only when CONNECT holds it; any other running operation keeps its claim
        // even though the state becomes DISCONNECTED.
        if (activeOperation == Operation.CONNECT) {
            activeOperation = Operation.NONE;
        }
        state = State.DISCONNECTED;
    }

    public synchronized void markDisconnected() {
        activeOperation = Operation.NONE;
        state = State.DISCONNECTED;
    }

    public synchronized boolean canVerifyPassword() {
        return state == State.CONNECTED_READY;
    }

    public synchronized boolean hasActiveBleSession() {
        // DISCONNECTED always gives false. CONNECTING, WAITING_NOTIFY and CONNECTED_READY give
        // true. In IDLE the result is true only while an operation other than NONE or SCAN holds
        // the slot.
        return state != State.DISCONNECTED
                && (state == State.CONNECTING
                || state == State.WAITING_NOTIFY
                || state == State.CONNECTED_READY
                || activeOperation == Operation.CONNECT
                || activeOperation == Operation.VERIFY_PASSWORD
                || activeOperation == Operation.SYNC_PERSON_PROFILE
                || activeOperation == Operation.CLEAR_DEVICE_DATA
                || activeOperation == Operation.SYNC_WOMEN_SETTING
                || activeOperation == Operation.SYNC_DEVICE_PREFERENCE
                || activeOperation == Operation.SYNC
                || activeOperation == Operation.DISCONNECT);
    }

    public synchronized State getState() {
        return state;
    }
}
