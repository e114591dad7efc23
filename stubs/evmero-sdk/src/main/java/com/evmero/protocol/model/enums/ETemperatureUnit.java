// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/** Temperature unit. Placeholder constants: the app names none. */
public enum ETemperatureUnit {
    CELSIUS,
    FAHRENHEIT
}
