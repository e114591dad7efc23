// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Result of a women's setting read or write. The FAIL constants are placeholders: the app names
 * only the two SUCCESS ones.
 */
public enum EWomenOprateStatus {
    SETTING_SUCCESS,
    READ_SUCCESS,
    SETTING_FAIL,
    READ_FAIL
}
