// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One night of sleep. The date is the day the sleep ends on. */
public class SleepData {
    private String date;
    private TimeData sleepDown;
    private TimeData sleepUp;
    private String sleepLine;
    private int allSleepTime;
    private int deepSleepTime;
    private int lowSleepTime;
    private int wakeCount;
    private int sleepQulity;
    private int cali_flag;

    public SleepData() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TimeData getSleepDown() {
        return sleepDown;
    }

    public void setSleepDown(TimeData sleepDown) {
        this.sleepDown = sleepDown;
    }

    public TimeData getSleepUp() {
        return sleepUp;
    }

    public void setSleepUp(TimeData sleepUp) {
        this.sleepUp = sleepUp;
    }

    public String getSleepLine() {
        return sleepLine;
    }

    public void setSleepLine(String sleepLine) {
        this.sleepLine = sleepLine;
    }

    public int getAllSleepTime() {
        return allSleepTime;
    }

    public void setAllSleepTime(int allSleepTime) {
        this.allSleepTime = allSleepTime;
    }

    public int getDeepSleepTime() {
        return deepSleepTime;
    }

    public void setDeepSleepTime(int deepSleepTime) {
        this.deepSleepTime = deepSleepTime;
    }

    public int getLowSleepTime() {
        return lowSleepTime;
    }

    public void setLowSleepTime(int lowSleepTime) {
        this.lowSleepTime = lowSleepTime;
    }

    public int getWakeCount() {
        return wakeCount;
    }

    public void setWakeCount(int wakeCount) {
        this.wakeCount = wakeCount;
    }

    public int getSleepQulity() {
        return sleepQulity;
    }

    public void setSleepQulity(int sleepQulity) {
        this.sleepQulity = sleepQulity;
    }

    public int getCali_flag() {
        return cali_flag;
    }

    public void setCali_flag(int cali_flag) {
        this.cali_flag = cali_flag;
    }

    @Override
    public String toString() {
        return "SleepData{"
                + "date=" + date
                + ", sleepDown=" + sleepDown
                + ", sleepUp=" + sleepUp
                + ", sleepLine=" + sleepLine
                + ", allSleepTime=" + allSleepTime
                + ", deepSleepTime=" + deepSleepTime
                + ", lowSleepTime=" + lowSleepTime
                + ", wakeCount=" + wakeCount
                + ", sleepQulity=" + sleepQulity
                + ", cali_flag=" + cali_flag
                + "}";
    }
}
