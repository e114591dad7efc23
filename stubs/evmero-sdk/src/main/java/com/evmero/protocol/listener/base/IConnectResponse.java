// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.base;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** Result of opening the link: code 0 means connected. */
public interface IConnectResponse {
    void connectState(int code, BleGattProfile profile, boolean val);
}
