// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EFunctionStatus;

/** What the watch reports about itself after the password check. */
public class FunctionDeviceSupportData {
    private int wathcDay;
    private int originProtcolVersion;
    private int sportmodelday;
    private EFunctionStatus sportModel;
    private EFunctionStatus multSportModel;

    public FunctionDeviceSupportData() {
    }

    public int getWathcDay() {
        return wathcDay;
    }

    public void setWathcDay(int wathcDay) {
        this.wathcDay = wathcDay;
    }

    public int getOriginProtcolVersion() {
        return originProtcolVersion;
    }

    public void setOriginProtcolVersion(int originProtcolVersion) {
        this.originProtcolVersion = originProtcolVersion;
    }

    public int getSportmodelday() {
        return sportmodelday;
    }

    public void setSportmodelday(int sportmodelday) {
        this.sportmodelday = sportmodelday;
    }

    public EFunctionStatus getSportModel() {
        return sportModel;
    }

    public void setSportModel(EFunctionStatus sportModel) {
        this.sportModel = sportModel;
    }

    public EFunctionStatus getMultSportModel() {
        return multSportModel;
    }

    public void setMultSportModel(EFunctionStatus multSportModel) {
        this.multSportModel = multSportModel;
    }

    @Override
    public String toString() {
        return "FunctionDeviceSupportData{"
                + "wathcDay=" + wathcDay
                + ", originProtcolVersion=" + originProtcolVersion
                + ", sportmodelday=" + sportmodelday
                + ", sportModel=" + sportModel
                + ", multSportModel=" + multSportModel
                + "}";
    }
}
