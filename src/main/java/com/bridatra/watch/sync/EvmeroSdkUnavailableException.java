package com.bridatra.watch.sync;

/** Thrown when the Evmero SDK AAR is not integrated. */
public final class EvmeroSdkUnavailableException extends IllegalStateException {

    /**
     * Unchecked, so callers need not declare it. The message is fixed.
     */
    public EvmeroSdkUnavailableException() {
        super("未集成 Evmero SDK AAR，无法读取手表数据");
    }
}
