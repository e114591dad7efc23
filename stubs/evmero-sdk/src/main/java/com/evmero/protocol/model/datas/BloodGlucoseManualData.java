// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EBloodGlucoseRisk;

/** A blood glucose (mmol/L) measured on demand; timeStamp is epoch seconds. */
public class BloodGlucoseManualData {
    private int timeStamp;
    private int version;
    private double bloodGlucoseValue;
    private EBloodGlucoseRisk risk;

    public BloodGlucoseManualData() {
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

    public double getBloodGlucoseValue() {
        return bloodGlucoseValue;
    }

    public void setBloodGlucoseValue(double bloodGlucoseValue) {
        this.bloodGlucoseValue = bloodGlucoseValue;
    }

    public EBloodGlucoseRisk getRisk() {
        return risk;
    }

    public void setRisk(EBloodGlucoseRisk risk) {
        this.risk = risk;
    }

    @Override
    public String toString() {
        return "BloodGlucoseManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", bloodGlucoseValue=" + bloodGlucoseValue
                + ", risk=" + risk
                + "}";
    }
}
