// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.PwdData;

/** Answers to the password check. */
public interface IPwdDataListener {
    void onPwdDataChange(PwdData data);

    void onConnectionConfirmTimeout();
}
