// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.Arrays;

/** HRV values measured on demand (255 means no value); timeStamp is epoch seconds. */
public class HrvManualData {
    private int timeStamp;
    private int version;
    private int[] hrv;

    public HrvManualData() {
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int[] getHrv() {
        return hrv;
    }

    public void setHrv(int[] hrv) {
        this.hrv = hrv;
    }

    @Override
    public String toString() {
        return "HrvManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", hrv=" + Arrays.toString(hrv)
                + "}";
    }
}
