// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

public class HalfHourSportData {
    private String date;
    private TimeData time;
    private int stepValue;
    private int sportValue;
    private double disValue;
    private double calValue;

    public HalfHourSportData() {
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

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getSportValue() {
        return sportValue;
    }

    public void setSportValue(int sportValue) {
        this.sportValue = sportValue;
    }

    public double getDisValue() {
        return disValue;
    }

    public void setDisValue(double disValue) {
        this.disValue = disValue;
    }

    public double getCalValue() {
        return calValue;
    }

    public void setCalValue(double calValue) {
        this.calValue = calValue;
    }

    @Override
    public String toString() {
        return "HalfHourSportData{"
                + "date=" + date
                + ", time=" + time
                + ", stepValue=" + stepValue
                + ", sportValue=" + sportValue
                + ", disValue=" + disValue
                + ", calValue=" + calValue
                + "}";
    }
}
