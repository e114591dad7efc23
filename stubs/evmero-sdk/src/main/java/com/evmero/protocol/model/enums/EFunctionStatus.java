// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Whether the watch has a function and whether it is on. These four are the ones the app names;
 * their names are stored in JSON, and any further constants of the real SDK are unknown here.
 */
public enum EFunctionStatus {
    SUPPORT,
    SUPPORT_OPEN,
    SUPPORT_CLOSE,
    UNSUPPORT
}
