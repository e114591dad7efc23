// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EPwdStatus;

public class PwdData {
    private EPwdStatus mStatus;

    public PwdData() {
    }

    public EPwdStatus getmStatus() {
        return mStatus;
    }

    public void setmStatus(EPwdStatus mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public String toString() {
        return "PwdData{"
                + "mStatus=" + mStatus
                + "}";
    }
}
