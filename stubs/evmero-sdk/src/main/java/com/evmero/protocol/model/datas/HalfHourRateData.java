// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

public class HalfHourRateData {
    private String date;
    private TimeData time;
    private int rateValue;
    private int ecgCount;
    private int ppgCount;

    public HalfHourRateData() {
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

    public int getEcgCount() {
        return ecgCount;
    }

    public void setEcgCount(int ecgCount) {
        this.ecgCount = ecgCount;
    }

    public int getPpgCount() {
        return ppgCount;
    }

    public void setPpgCount(int ppgCount) {
        this.ppgCount = ppgCount;
    }

    @Override
    public String toString() {
        return "HalfHourRateData{"
                + "date=" + date
                + ", time=" + time
                + ", rateValue=" + rateValue
                + ", ecgCount=" + ecgCount
                + ", ppgCount=" + ppgCount
                + "}";
    }
}
