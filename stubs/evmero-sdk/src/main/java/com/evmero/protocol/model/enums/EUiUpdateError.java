// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Why a watch face transfer failed. Placeholder constants: the app names none. */
public enum EUiUpdateError {
    NOT_CONNECTED,
    NOT_STARTED,
    FILE_NOT_FOUND,
    FILE_EMPTY
}
