// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One five-minute packet. The date is yyyy-MM-dd; packageNumber is the five-minute slot of the day, from 1. */
public class OriginData {
    private String date;
    private TimeData mTime;
    private int packageNumber;
    private int allPackage;
    private int rateValue;
    private int highValue;
    private int lowValue;
    private int stepValue;
    private int sportValue;
    private int wear;
    private double temperature;

    public OriginData() {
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

    public int getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(int packageNumber) {
        this.packageNumber = packageNumber;
    }

    public int getAllPackage() {
        return allPackage;
    }

    public void setAllPackage(int allPackage) {
        this.allPackage = allPackage;
    }

    public int getRateValue() {
        return rateValue;
    }

    public void setRateValue(int rateValue) {
        this.rateValue = rateValue;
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

    public int getWear() {
        return wear;
    }

    public void setWear(int wear) {
        this.wear = wear;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        return "OriginData{"
                + "date=" + date
                + ", mTime=" + mTime
                + ", packageNumber=" + packageNumber
                + ", allPackage=" + allPackage
                + ", rateValue=" + rateValue
                + ", highValue=" + highValue
                + ", lowValue=" + lowValue
                + ", stepValue=" + stepValue
                + ", sportValue=" + sportValue
                + ", wear=" + wear
                + ", temperature=" + temperature
                + "}";
    }
}
