// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Skin conductance (GSR) unit. Placeholder constants: the app names none. */
public enum EGsrUnit {
    MICROSIEMENS,
    LEVEL
}
