// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Risk level of a manual blood glucose reading. The app never names this type (it only calls
 * name() on it), so both the type name and its constants are placeholders.
 */
public enum EBloodGlucoseRisk {
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
