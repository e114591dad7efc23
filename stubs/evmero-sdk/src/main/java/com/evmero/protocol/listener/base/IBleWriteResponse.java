// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.base;

/** Whether a command reached the watch: 0 means it did, anything else is a failure code. */
@FunctionalInterface
public interface IBleWriteResponse {
    void onResponse(int code);
}
