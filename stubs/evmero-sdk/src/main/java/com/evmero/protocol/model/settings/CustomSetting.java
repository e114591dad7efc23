// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.enums.EBloodFatUnit;
import com.evmero.protocol.model.enums.EBloodGlucoseUnit;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.EGsrUnit;
import com.evmero.protocol.model.enums.ETemperatureUnit;
import com.evmero.protocol.model.enums.EUricAcidUnit;

/**
 * Custom settings to write. A status left null, or given as SUPPORT or UNSUPPORT, and a unit left
 * null leave the watch's value as it is.
 */
public class CustomSetting {
    private final boolean haveMetricSystem;
    private final boolean metricSystemValue;
    private final boolean is24Hour;
    private final boolean openAutoHeartDetect;
    private final boolean openAutoBpDetect;
    private EFunctionStatus isOpenSportRemain;
    private EFunctionStatus isOpenVoiceBpHeart;
    private EFunctionStatus isOpenFindPhoneUI;
    private EFunctionStatus isOpenStopWatch;
    private EFunctionStatus isOpenSpo2hLowRemind;
    private EFunctionStatus isOpenWearDetectSkin;
    private EFunctionStatus isOpenAutoHRV;
    private EFunctionStatus isOpenAutoInCall;
    private EFunctionStatus isOpenDisconnectRemind;
    private EFunctionStatus isOpenSOS;
    private EFunctionStatus isOpenPPG;
    private EFunctionStatus isOpenMusicControl;
    private EFunctionStatus isOpenLongClickLockScreen;
    private EFunctionStatus isOpenMessageScreenLight;
    private EFunctionStatus isOpenAutoTemperatureDetect;
    private EFunctionStatus ecgAlwaysOpen;
    private EFunctionStatus isOpenBloodGlucoseDetect;
    private EFunctionStatus metDetect;
    private EFunctionStatus stressDetect;
    private EFunctionStatus isOpenBloodComponentDetect;
    private ETemperatureUnit temperatureUnit;
    private EBloodGlucoseUnit bloodGlucoseUnit;
    private EUricAcidUnit uricAcidUnit;
    private EBloodFatUnit bloodFatUnit;
    private EGsrUnit gsrUnit;

    public CustomSetting(boolean haveMetricSystem, boolean metricSystemValue, boolean is24Hour,
            boolean openAutoHeartDetect, boolean openAutoBpDetect) {
        this.haveMetricSystem = haveMetricSystem;
        this.metricSystemValue = metricSystemValue;
        this.is24Hour = is24Hour;
        this.openAutoHeartDetect = openAutoHeartDetect;
        this.openAutoBpDetect = openAutoBpDetect;
    }

    public boolean isHaveMetricSystem() {
        return haveMetricSystem;
    }

    public boolean isMetricSystemValue() {
        return metricSystemValue;
    }

    public boolean isIs24Hour() {
        return is24Hour;
    }

    public boolean isOpenAutoHeartDetect() {
        return openAutoHeartDetect;
    }

    public boolean isOpenAutoBpDetect() {
        return openAutoBpDetect;
    }

    public EFunctionStatus getIsOpenSportRemain() {
        return isOpenSportRemain;
    }

    public void setIsOpenSportRemain(EFunctionStatus isOpenSportRemain) {
        this.isOpenSportRemain = isOpenSportRemain;
    }

    public EFunctionStatus getIsOpenVoiceBpHeart() {
        return isOpenVoiceBpHeart;
    }

    public void setIsOpenVoiceBpHeart(EFunctionStatus isOpenVoiceBpHeart) {
        this.isOpenVoiceBpHeart = isOpenVoiceBpHeart;
    }

    public EFunctionStatus getIsOpenFindPhoneUI() {
        return isOpenFindPhoneUI;
    }

    public void setIsOpenFindPhoneUI(EFunctionStatus isOpenFindPhoneUI) {
        this.isOpenFindPhoneUI = isOpenFindPhoneUI;
    }

    public EFunctionStatus getIsOpenStopWatch() {
        return isOpenStopWatch;
    }

    public void setIsOpenStopWatch(EFunctionStatus isOpenStopWatch) {
        this.isOpenStopWatch = isOpenStopWatch;
    }

    public EFunctionStatus getIsOpenSpo2hLowRemind() {
        return isOpenSpo2hLowRemind;
    }

    public void setIsOpenSpo2hLowRemind(EFunctionStatus isOpenSpo2hLowRemind) {
        this.isOpenSpo2hLowRemind = isOpenSpo2hLowRemind;
    }

    public EFunctionStatus getIsOpenWearDetectSkin() {
        return isOpenWearDetectSkin;
    }

    public void setIsOpenWearDetectSkin(EFunctionStatus isOpenWearDetectSkin) {
        this.isOpenWearDetectSkin = isOpenWearDetectSkin;
    }

    public EFunctionStatus getIsOpenAutoHRV() {
        return isOpenAutoHRV;
    }

    public void setIsOpenAutoHRV(EFunctionStatus isOpenAutoHRV) {
        this.isOpenAutoHRV = isOpenAutoHRV;
    }

    public EFunctionStatus getIsOpenAutoInCall() {
        return isOpenAutoInCall;
    }

    public void setIsOpenAutoInCall(EFunctionStatus isOpenAutoInCall) {
        this.isOpenAutoInCall = isOpenAutoInCall;
    }

    public EFunctionStatus getIsOpenDisconnectRemind() {
        return isOpenDisconnectRemind;
    }

    public void setIsOpenDisconnectRemind(EFunctionStatus isOpenDisconnectRemind) {
        this.isOpenDisconnectRemind = isOpenDisconnectRemind;
    }

    public EFunctionStatus getIsOpenSOS() {
        return isOpenSOS;
    }

    public void setIsOpenSOS(EFunctionStatus isOpenSOS) {
        this.isOpenSOS = isOpenSOS;
    }

    public EFunctionStatus getIsOpenPPG() {
        return isOpenPPG;
    }

    public void setIsOpenPPG(EFunctionStatus isOpenPPG) {
        this.isOpenPPG = isOpenPPG;
    }

    public EFunctionStatus getIsOpenMusicControl() {
        return isOpenMusicControl;
    }

    public void setIsOpenMusicControl(EFunctionStatus isOpenMusicControl) {
        this.isOpenMusicControl = isOpenMusicControl;
    }

    public EFunctionStatus getIsOpenLongClickLockScreen() {
        return isOpenLongClickLockScreen;
    }

    public void setIsOpenLongClickLockScreen(EFunctionStatus isOpenLongClickLockScreen) {
        this.isOpenLongClickLockScreen = isOpenLongClickLockScreen;
    }

    public EFunctionStatus getIsOpenMessageScreenLight() {
        return isOpenMessageScreenLight;
    }

    public void setIsOpenMessageScreenLight(EFunctionStatus isOpenMessageScreenLight) {
        this.isOpenMessageScreenLight = isOpenMessageScreenLight;
    }

    public EFunctionStatus getIsOpenAutoTemperatureDetect() {
        return isOpenAutoTemperatureDetect;
    }

    public void setIsOpenAutoTemperatureDetect(EFunctionStatus isOpenAutoTemperatureDetect) {
        this.isOpenAutoTemperatureDetect = isOpenAutoTemperatureDetect;
    }

    public EFunctionStatus getEcgAlwaysOpen() {
        return ecgAlwaysOpen;
    }

    public void setEcgAlwaysOpen(EFunctionStatus ecgAlwaysOpen) {
        this.ecgAlwaysOpen = ecgAlwaysOpen;
    }

    public EFunctionStatus getIsOpenBloodGlucoseDetect() {
        return isOpenBloodGlucoseDetect;
    }

    public void setIsOpenBloodGlucoseDetect(EFunctionStatus isOpenBloodGlucoseDetect) {
        this.isOpenBloodGlucoseDetect = isOpenBloodGlucoseDetect;
    }

    public EFunctionStatus getMETDetect() {
        return metDetect;
    }

    public void setMETDetect(EFunctionStatus metDetect) {
        this.metDetect = metDetect;
    }

    public EFunctionStatus getStressDetect() {
        return stressDetect;
    }

    public void setStressDetect(EFunctionStatus stressDetect) {
        this.stressDetect = stressDetect;
    }

    public EFunctionStatus getIsOpenBloodComponentDetect() {
        return isOpenBloodComponentDetect;
    }

    public void setIsOpenBloodComponentDetect(EFunctionStatus isOpenBloodComponentDetect) {
        this.isOpenBloodComponentDetect = isOpenBloodComponentDetect;
    }

    public ETemperatureUnit getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(ETemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public EBloodGlucoseUnit getBloodGlucoseUnit() {
        return bloodGlucoseUnit;
    }

    public void setBloodGlucoseUnit(EBloodGlucoseUnit bloodGlucoseUnit) {
        this.bloodGlucoseUnit = bloodGlucoseUnit;
    }

    public EUricAcidUnit getUricAcidUnit() {
        return uricAcidUnit;
    }

    public void setUricAcidUnit(EUricAcidUnit uricAcidUnit) {
        this.uricAcidUnit = uricAcidUnit;
    }

    public EBloodFatUnit getBloodFatUnit() {
        return bloodFatUnit;
    }

    public void setBloodFatUnit(EBloodFatUnit bloodFatUnit) {
        this.bloodFatUnit = bloodFatUnit;
    }

    public EGsrUnit getGsrUnit() {
        return gsrUnit;
    }

    public void setGsrUnit(EGsrUnit gsrUnit) {
        this.gsrUnit = gsrUnit;
    }
}
