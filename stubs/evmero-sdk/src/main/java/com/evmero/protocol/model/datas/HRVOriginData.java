// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One HRV reading; 255 means no value. currentPackNumber is the minute of the day, from 1. */
public class HRVOriginData {
    private String date;
    private TimeData mTime;
    private int currentPackNumber;
    private int hrvValue;

    public HRVOriginData() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public void setmTime(TimeData mTime) {
        this.mTime = mTime;
    }

    public int getCurrentPackNumber() {
        return currentPackNumber;
    }

    public void setCurrentPackNumber(int currentPackNumber) {
        this.currentPackNumber = currentPackNumber;
    }

    public int getHrvValue() {
        return hrvValue;
    }

    public void setHrvValue(int hrvValue) {
        this.hrvValue = hrvValue;
    }

    @Override
    public String toString() {
        return "HRVOriginData{"
                + "date=" + date
                + ", mTime=" + mTime
                + ", currentPackNumber=" + currentPackNumber
                + ", hrvValue=" + hrvValue
                + "}";
    }
}
