// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** A blood pressure measured on demand; timeStamp is epoch seconds. */
public class BloodPressureManualData {
    private int timeStamp;
    private int version;
    private int measurementMode;
    private int heartRate;
    private int systolic;
    private int diastolic;
    private int testStatus;
    private int resultCredibility;

    public BloodPressureManualData() {
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMeasurementMode() {
        return measurementMode;
    }

    public void setMeasurementMode(int measurementMode) {
        this.measurementMode = measurementMode;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }

    public int getResultCredibility() {
        return resultCredibility;
    }

    public void setResultCredibility(int resultCredibility) {
        this.resultCredibility = resultCredibility;
    }

    @Override
    public String toString() {
        return "BloodPressureManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", measurementMode=" + measurementMode
                + ", heartRate=" + heartRate
                + ", systolic=" + systolic
                + ", diastolic=" + diastolic
                + ", testStatus=" + testStatus
                + ", resultCredibility=" + resultCredibility
                + "}";
    }
}
