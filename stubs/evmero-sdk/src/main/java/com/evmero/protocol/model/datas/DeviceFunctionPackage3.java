// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** A raw function package; the app only logs it and the simulated watch sends none. */
public class DeviceFunctionPackage3 {
    public DeviceFunctionPackage3() {
    }

    @Override
    public String toString() {
        return "DeviceFunctionPackage3{}";
    }
}
