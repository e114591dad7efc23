// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.base;

/** Link changes of one watch: status 16 means connected, 32 disconnected. */
public interface IABleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
