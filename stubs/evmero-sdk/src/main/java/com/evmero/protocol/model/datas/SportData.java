// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** Today's step, distance (km) and calorie totals. */
public class SportData {
    private int step;
    private double dis;
    private double kcal;

    public SportData() {
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public double getDis() {
        return dis;
    }

    public void setDis(double dis) {
        this.dis = dis;
    }

    public double getKcal() {
        return kcal;
    }

    public void setKcal(double kcal) {
        this.kcal = kcal;
    }

    @Override
    public String toString() {
        return "SportData{"
                + "step=" + step
                + ", dis=" + dis
                + ", kcal=" + kcal
                + "}";
    }
}
