// Stand-in for BluetoothKit, written from the app's callers.

package com.inuker.bluetooth.library.search;

/** A device seen during a scan. */
public class SearchResult {
    public int rssi;

    private final String name;
    private final String address;

    /**
     * Takes a name and address, where BluetoothKit's takes a BluetoothDevice and the scan record
     * bytes.
     */
    public SearchResult(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "SearchResult{name=" + name + ", address=" + address + ", rssi=" + rssi + "}";
    }
}
