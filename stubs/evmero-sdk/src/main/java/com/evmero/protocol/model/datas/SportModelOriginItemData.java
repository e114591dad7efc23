// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One minute of a sport session. */
public class SportModelOriginItemData {
    private String date;
    private TimeData time;
    private int rateValue;
    private int stepValue;

    public SportModelOriginItemData() {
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

    public int getRateValue() {
        return rateValue;
    }

    public void setRateValue(int rateValue) {
        this.rateValue = rateValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    @Override
    public String toString() {
        return "SportModelOriginItemData{"
                + "date=" + date
                + ", time=" + time
                + ", rateValue=" + rateValue
                + ", stepValue=" + stepValue
                + "}";
    }
}
