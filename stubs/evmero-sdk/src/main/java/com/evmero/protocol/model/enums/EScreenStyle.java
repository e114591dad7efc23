// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Result of a screen style read or write. The FAIL constants are placeholders: the app names only
 * the two SUCCESS ones.
 */
public enum EScreenStyle {
    READ_SUCCESS,
    SETTING_SUCCESS,
    READ_FAIL,
    SETTING_FAIL
}
