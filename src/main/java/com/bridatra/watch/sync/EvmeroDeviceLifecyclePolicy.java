/*
 * Two stateless checks: whether a disconnect should call the SDK or count as success without one,
 * and whether a callback's generation exactly equals the active one.
 */
package com.bridatra.watch.sync;

/** Pure lifecycle decisions for the Evmero adapter. */
public final class EvmeroDeviceLifecyclePolicy {

    private EvmeroDeviceLifecyclePolicy() {
    }

    public static DisconnectDecision disconnectDecision(boolean hasActiveBleSession) {
        return hasActiveBleSession ? DisconnectDecision.CALL_SDK : DisconnectDecision.SKIP_AS_SUCCESS;
    }

    public static boolean isCurrentGeneration(long callbackGeneration, long activeGeneration) {
        return callbackGeneration == activeGeneration;
    }
}
