// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Kinds of on-demand measurements. The app requests them in declaration order; ALL stands for
 * every kind.
 */
public enum DeviceManualDataType {
    ALL,
    BLOOD_PRESSURE,
    HEART_RATE,
    BLOOD_GLUCOSE,
    BLOOD_OXYGEN,
    BODY_TEMPERATURE,
    HRV
}
