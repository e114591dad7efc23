/*
 * Maps an SDK password-check status to one of three outcomes: CHECK_FAIL means an invalid
 * password, CHECK_SUCCESS and CHECK_AND_TIME_SUCCESS mean accepted, and null or any other status
 * is ignored.
 */
package com.bridatra.watch.sync;

import com.evmero.protocol.model.enums.EPwdStatus;

/** Decides whether an SDK password-status callback represents an invalid credential. */
public final class EvmeroPasswordStatusPolicy {

    public enum Decision {
        INVALID_PASSWORD,
        ACCEPTED,
        IGNORED
    }

    private EvmeroPasswordStatusPolicy() {
    }

    public static Decision decide(EPwdStatus status) {
        if (status == null) return Decision.IGNORED;
        switch (status) {
            case CHECK_FAIL:
                return Decision.INVALID_PASSWORD;
            case CHECK_SUCCESS:
            case CHECK_AND_TIME_SUCCESS:
                return Decision.ACCEPTED;
            default:
                return Decision.IGNORED;
        }
    }
}
