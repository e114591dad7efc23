// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Where a watch face comes from. The app names these two; their names are stored in JSON, and any
 * further constants of the real SDK are unknown here.
 */
public enum EUIFromType {
    DEFAULT,
    CUSTOM
}
