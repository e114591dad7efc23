// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.Arrays;

/** A five-minute packet of protocol version 3 and above. */
public class OriginData3 extends OriginData {
    private double bloodGlucose;
    private float met;
    private double baseTemperature;
    private int[] oxygens;
    private int[] ppgs;

    public OriginData3() {
    }

    public double getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(double bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    public float getMet() {
        return met;
    }

    public void setMet(float met) {
        this.met = met;
    }

    public double getBaseTemperature() {
        return baseTemperature;
    }

    public void setBaseTemperature(double baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public int[] getOxygens() {
        return oxygens;
    }

    public void setOxygens(int[] oxygens) {
        this.oxygens = oxygens;
    }

    public int[] getPpgs() {
        return ppgs;
    }

    public void setPpgs(int[] ppgs) {
        this.ppgs = ppgs;
    }

    @Override
    public String toString() {
        return "OriginData3{"
                + "bloodGlucose=" + bloodGlucose
                + ", met=" + met
                + ", baseTemperature=" + baseTemperature
                + ", oxygens=" + Arrays.toString(oxygens)
                + ", ppgs=" + Arrays.toString(ppgs)
                + ", " + super.toString()
                + "}";
    }
}
