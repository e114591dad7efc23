// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One body temperature reading in degrees Celsius. */
public class TemptureData {
    private TimeData mTime;
    private double tempture;

    public TemptureData() {
    }

    public TimeData getmTime() {
        return mTime;
    }

    public void setmTime(TimeData mTime) {
        this.mTime = mTime;
    }

    public double getTempture() {
        return tempture;
    }

    public void setTempture(double tempture) {
        this.tempture = tempture;
    }

    @Override
    public String toString() {
        return "TemptureData{"
                + "mTime=" + mTime
                + ", tempture=" + tempture
                + "}";
    }
}
