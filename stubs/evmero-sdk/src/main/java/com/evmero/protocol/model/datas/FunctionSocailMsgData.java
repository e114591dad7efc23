// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** Which social message reminders the watch supports; the app ignores it. */
public class FunctionSocailMsgData {
    public FunctionSocailMsgData() {
    }

    @Override
    public String toString() {
        return "FunctionSocailMsgData{}";
    }
}
