// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.Arrays;

/** Heart rates measured on demand; timeStamp is epoch seconds. */
public class HeartRateManualData {
    private int timeStamp;
    private int version;
    private int[] rate;

    public HeartRateManualData() {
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

    public int[] getRate() {
        return rate;
    }

    public void setRate(int[] rate) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "HeartRateManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", rate=" + Arrays.toString(rate)
                + "}";
    }
}
