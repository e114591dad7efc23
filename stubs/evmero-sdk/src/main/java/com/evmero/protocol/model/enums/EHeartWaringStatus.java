// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Result of a heart-rate warning read or write. The FAIL constants are placeholders: the app names
 * only the three SUCCESS ones.
 */
public enum EHeartWaringStatus {
    READ_SUCCESS,
    OPEN_SUCCESS,
    CLOSE_SUCCESS,
    READ_FAIL,
    SETTING_FAIL
}
