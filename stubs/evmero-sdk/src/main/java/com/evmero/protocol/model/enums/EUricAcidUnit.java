// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Uric acid unit. Placeholder constants: the app names none. */
public enum EUricAcidUnit {
    UMOL_L,
    MG_DL
}
