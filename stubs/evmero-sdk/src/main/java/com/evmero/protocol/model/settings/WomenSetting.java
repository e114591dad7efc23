// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.ESex;
import com.evmero.protocol.model.enums.EWomenStatus;

/**
 * The women's health setting: the state, period length and cycle length in days, the first day of
 * the last period, and for the later states the due date or the baby's birthday and sex.
 */
public class WomenSetting {
    private final EWomenStatus womenStatus;
    private final int menseLength;
    private final int menesInterval;
    private final TimeData menesLasterday;
    private TimeData confinementDay;
    private TimeData babyBirthday;
    private ESex babySex;

    public WomenSetting(EWomenStatus womenStatus, Integer menseLength, Integer menesInterval, TimeData menesLasterday) {
        this.womenStatus = womenStatus;
        this.menseLength = menseLength == null ? 0 : menseLength;
        this.menesInterval = menesInterval == null ? 0 : menesInterval;
        this.menesLasterday = menesLasterday;
    }

    public EWomenStatus getWomenStatus() {
        return womenStatus;
    }

    public int getMenseLength() {
        return menseLength;
    }

    public int getMenesInterval() {
        return menesInterval;
    }

    public TimeData getMenesLasterday() {
        return menesLasterday;
    }

    public TimeData getConfinementDay() {
        return confinementDay;
    }

    public void setConfinementDay(TimeData confinementDay) {
        this.confinementDay = confinementDay;
    }

    public TimeData getBabyBirthday() {
        return babyBirthday;
    }

    public void setBabyBirthday(TimeData babyBirthday) {
        this.babyBirthday = babyBirthday;
    }

    public ESex getBabySex() {
        return babySex;
    }

    public void setBabySex(ESex babySex) {
        this.babySex = babySex;
    }

    @Override
    public String toString() {
        return "WomenSetting{womenStatus=" + womenStatus + ", menseLength=" + menseLength
                + ", menesInterval=" + menesInterval + ", menesLasterday=" + menesLasterday
                + ", confinementDay=" + confinementDay + ", babyBirthday=" + babyBirthday
                + ", babySex=" + babySex + "}";
    }
}
