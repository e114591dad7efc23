// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Sex, as the app names it. */
public enum ESex {
    MAN,
    WOMEN
}
