// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Blood fat unit. Placeholder constants: the app names none. */
public enum EBloodFatUnit {
    MMOL_L,
    MG_DL
}
