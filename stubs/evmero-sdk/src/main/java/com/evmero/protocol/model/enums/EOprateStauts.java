// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Result of a write. OPRATE_FAIL is a placeholder: the app names only OPRATE_SUCCESS. */
public enum EOprateStauts {
    OPRATE_SUCCESS,
    OPRATE_FAIL
}
