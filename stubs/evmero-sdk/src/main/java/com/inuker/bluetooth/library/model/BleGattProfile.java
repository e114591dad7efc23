// Stand-in for BluetoothKit, written from the app's callers.

package com.inuker.bluetooth.library.model;

/** The services of a connected device; the app only receives it. */
public class BleGattProfile {
    /**
     * An empty profile with no services, unlike BluetoothKit's, which lists the connected device's
     * GATT services.
     */
    public BleGattProfile() {
    }
}
