// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.List;

/** The half-hour summaries of one day. */
public class OriginHalfHourData {
    private String date;
    private List<HalfHourRateData> halfHourRateDatas;
    private List<HalfHourBpData> halfHourBps;
    private List<HalfHourSportData> halfHourSportDatas;
    private int allStep;

    public OriginHalfHourData() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<HalfHourRateData> getHalfHourRateDatas() {
        return halfHourRateDatas;
    }

    public void setHalfHourRateDatas(List<HalfHourRateData> halfHourRateDatas) {
        this.halfHourRateDatas = halfHourRateDatas;
    }

    public List<HalfHourBpData> getHalfHourBps() {
        return halfHourBps;
    }

    public void setHalfHourBps(List<HalfHourBpData> halfHourBps) {
        this.halfHourBps = halfHourBps;
    }

    public List<HalfHourSportData> getHalfHourSportDatas() {
        return halfHourSportDatas;
    }

    public void setHalfHourSportDatas(List<HalfHourSportData> halfHourSportDatas) {
        this.halfHourSportDatas = halfHourSportDatas;
    }

    public int getAllStep() {
        return allStep;
    }

    public void setAllStep(int allStep) {
        this.allStep = allStep;
    }

    @Override
    public String toString() {
        return "OriginHalfHourData{"
                + "date=" + date
                + ", halfHourRateDatas=" + halfHourRateDatas
                + ", halfHourBps=" + halfHourBps
                + ", halfHourSportDatas=" + halfHourSportDatas
                + ", allStep=" + allStep
                + "}";
    }
}
