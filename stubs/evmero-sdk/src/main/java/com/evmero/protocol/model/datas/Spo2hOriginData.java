// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One blood-oxygen reading; currentPackNumber is the minute of the day, from 1. */
public class Spo2hOriginData {
    private String date;
    private TimeData mTime;
    private int allPackNumner;
    private int currentPackNumber;
    private int oxygenValue;
    private int heartValue;
    private int sportValue;
    private int stepValue;
    private int apneaResult;
    private int isHypoxia;
    private int hypoxiaTime;
    private int hypopnea;
    private int cardiacLoad;
    private int hRVariation;
    private int respirationRate;
    private int temp1;

    public Spo2hOriginData() {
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

    public int getAllPackNumner() {
        return allPackNumner;
    }

    public void setAllPackNumner(int allPackNumner) {
        this.allPackNumner = allPackNumner;
    }

    public int getCurrentPackNumber() {
        return currentPackNumber;
    }

    public void setCurrentPackNumber(int currentPackNumber) {
        this.currentPackNumber = currentPackNumber;
    }

    public int getOxygenValue() {
        return oxygenValue;
    }

    public void setOxygenValue(int oxygenValue) {
        this.oxygenValue = oxygenValue;
    }

    public int getHeartValue() {
        return heartValue;
    }

    public void setHeartValue(int heartValue) {
        this.heartValue = heartValue;
    }

    public int getSportValue() {
        return sportValue;
    }

    public void setSportValue(int sportValue) {
        this.sportValue = sportValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getApneaResult() {
        return apneaResult;
    }

    public void setApneaResult(int apneaResult) {
        this.apneaResult = apneaResult;
    }

    public int getIsHypoxia() {
        return isHypoxia;
    }

    public void setIsHypoxia(int isHypoxia) {
        this.isHypoxia = isHypoxia;
    }

    public int getHypoxiaTime() {
        return hypoxiaTime;
    }

    public void setHypoxiaTime(int hypoxiaTime) {
        this.hypoxiaTime = hypoxiaTime;
    }

    public int getHypopnea() {
        return hypopnea;
    }

    public void setHypopnea(int hypopnea) {
        this.hypopnea = hypopnea;
    }

    public int getCardiacLoad() {
        return cardiacLoad;
    }

    public void setCardiacLoad(int cardiacLoad) {
        this.cardiacLoad = cardiacLoad;
    }

    public int gethRVariation() {
        return hRVariation;
    }

    public void sethRVariation(int hRVariation) {
        this.hRVariation = hRVariation;
    }

    public int getRespirationRate() {
        return respirationRate;
    }

    public void setRespirationRate(int respirationRate) {
        this.respirationRate = respirationRate;
    }

    public int getTemp1() {
        return temp1;
    }

    public void setTemp1(int temp1) {
        this.temp1 = temp1;
    }

    @Override
    public String toString() {
        return "Spo2hOriginData{"
                + "date=" + date
                + ", mTime=" + mTime
                + ", allPackNumner=" + allPackNumner
                + ", currentPackNumber=" + currentPackNumber
                + ", oxygenValue=" + oxygenValue
                + ", heartValue=" + heartValue
                + ", sportValue=" + sportValue
                + ", stepValue=" + stepValue
                + ", apneaResult=" + apneaResult
                + ", isHypoxia=" + isHypoxia
                + ", hypoxiaTime=" + hypoxiaTime
                + ", hypopnea=" + hypopnea
                + ", cardiacLoad=" + cardiacLoad
                + ", hRVariation=" + hRVariation
                + ", respirationRate=" + respirationRate
                + ", temp1=" + temp1
                + "}";
    }
}
