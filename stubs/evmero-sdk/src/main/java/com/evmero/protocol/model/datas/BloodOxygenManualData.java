// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.Arrays;

/** Blood oxygen measured on demand; timeStamp is epoch seconds. */
public class BloodOxygenManualData {
    private int timeStamp;
    private int version;
    private int[] oxygen;

    public BloodOxygenManualData() {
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

    public int[] getOxygen() {
        return oxygen;
    }

    public void setOxygen(int[] oxygen) {
        this.oxygen = oxygen;
    }

    @Override
    public String toString() {
        return "BloodOxygenManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", oxygen=" + Arrays.toString(oxygen)
                + "}";
    }
}
