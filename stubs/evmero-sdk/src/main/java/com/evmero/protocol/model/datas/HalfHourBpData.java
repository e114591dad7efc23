// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

public class HalfHourBpData {
    private String date;
    private TimeData time;
    private int highValue;
    private int lowValue;

    public HalfHourBpData() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TimeData getTime() {
        return time;
    }

    public void setTime(TimeData time) {
        this.time = time;
    }

    public int getHighValue() {
        return highValue;
    }

    public void setHighValue(int highValue) {
        this.highValue = highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public void setLowValue(int lowValue) {
        this.lowValue = lowValue;
    }

    @Override
    public String toString() {
        return "HalfHourBpData{"
                + "date=" + date
                + ", time=" + time
                + ", highValue=" + highValue
                + ", lowValue=" + lowValue
                + "}";
    }
}
