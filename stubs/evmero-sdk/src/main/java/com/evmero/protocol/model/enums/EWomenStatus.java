// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Women's health state: none, menstruation, preparing for pregnancy, pregnant, mother. */
public enum EWomenStatus {
    NONE,
    MENES,
    PREREADY,
    PREING,
    MAMAMI
}
