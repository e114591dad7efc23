// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.base;

/** Result of opening the notify channel after the link: code 0 means ready. */
public interface INotifyResponse {
    void notifyState(int code);
}
