// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.FunctionSocailMsgData;

/** Which social message reminders the watch supports. */
public interface ISocialMsgDataListener {
    void onSocialMsgSupportDataChange(FunctionSocailMsgData data);

    void onSocialMsgSupportDataChange2(FunctionSocailMsgData data);
}
