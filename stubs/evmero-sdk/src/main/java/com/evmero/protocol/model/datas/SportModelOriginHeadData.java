// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** The head of one sport session. Times are in seconds, distance in km. */
public class SportModelOriginHeadData {
    private String date;
    private int sportType;
    private TimeData startTime;
    private TimeData stopTime;
    private int sportTime;
    private int sportDuration;
    private int stepCount;
    private double distance;
    private double kcals;
    private int averRate;
    private int pauseCount;
    private int pauseTime;
    private int crc;
    private int peisu;
    private int oxsporttimes;
    private int recordCount;
    private int dataType;

    public SportModelOriginHeadData() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSportType() {
        return sportType;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public TimeData getStartTime() {
        return startTime;
    }

    public void setStartTime(TimeData startTime) {
        this.startTime = startTime;
    }

    public TimeData getStopTime() {
        return stopTime;
    }

    public void setStopTime(TimeData stopTime) {
        this.stopTime = stopTime;
    }

    public int getSportTime() {
        return sportTime;
    }

    public void setSportTime(int sportTime) {
        this.sportTime = sportTime;
    }

    public int getSportDuration() {
        return sportDuration;
    }

    public void setSportDuration(int sportDuration) {
        this.sportDuration = sportDuration;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getKcals() {
        return kcals;
    }

    public void setKcals(double kcals) {
        this.kcals = kcals;
    }

    public int getAverRate() {
        return averRate;
    }

    public void setAverRate(int averRate) {
        this.averRate = averRate;
    }

    public int getPauseCount() {
        return pauseCount;
    }

    public void setPauseCount(int pauseCount) {
        this.pauseCount = pauseCount;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public int getPeisu() {
        return peisu;
    }

    public void setPeisu(int peisu) {
        this.peisu = peisu;
    }

    public int getOxsporttimes() {
        return oxsporttimes;
    }

    public void setOxsporttimes(int oxsporttimes) {
        this.oxsporttimes = oxsporttimes;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "SportModelOriginHeadData{"
                + "date=" + date
                + ", sportType=" + sportType
                + ", startTime=" + startTime
                + ", stopTime=" + stopTime
                + ", sportTime=" + sportTime
                + ", sportDuration=" + sportDuration
                + ", stepCount=" + stepCount
                + ", distance=" + distance
                + ", kcals=" + kcals
                + ", averRate=" + averRate
                + ", pauseCount=" + pauseCount
                + ", pauseTime=" + pauseTime
                + ", crc=" + crc
                + ", peisu=" + peisu
                + ", oxsporttimes=" + oxsporttimes
                + ", recordCount=" + recordCount
                + ", dataType=" + dataType
                + "}";
    }
}
