// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Result of the password check. */
public enum EPwdStatus {
    CHECK_FAIL,
    CHECK_SUCCESS,
    CHECK_AND_TIME_SUCCESS
}
