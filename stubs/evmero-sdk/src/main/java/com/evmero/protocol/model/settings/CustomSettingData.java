// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.enums.EBloodFatUnit;
import com.evmero.protocol.model.enums.EBloodGlucoseUnit;
import com.evmero.protocol.model.enums.ECustomStatus;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.EGsrUnit;
import com.evmero.protocol.model.enums.ETemperatureUnit;
import com.evmero.protocol.model.enums.EUricAcidUnit;

/** The watch's custom settings as read back. A status of UNSUPPORT, or a null unit, marks a setting the watch lacks. */
public class CustomSettingData {
    private ECustomStatus status;
    private boolean is24Hour;
    private boolean haveMetricSystem;
    private boolean metricSystemValue;
    private boolean openAutoHeartDetect;
    private boolean openAutoBpDetect;
    private EFunctionStatus metricSystem;
    private EFunctionStatus autoHeartDetect;
    private EFunctionStatus autoBpDetect;
    private EFunctionStatus sportOverRemain;
    private EFunctionStatus voiceBpHeart;
    private EFunctionStatus findPhoneUi;
    private EFunctionStatus secondsWatch;
    private EFunctionStatus lowSpo2hRemain;
    private EFunctionStatus skin;
    private EFunctionStatus autoHrv;
    private EFunctionStatus autoIncall;
    private EFunctionStatus disconnectRemind;
    private EFunctionStatus sos;
    private EFunctionStatus ppg;
    private EFunctionStatus musicControl;
    private EFunctionStatus longClickLockScreen;
    private EFunctionStatus messageScreenLight;
    private EFunctionStatus autoTemperatureDetect;
    private EFunctionStatus ecgAlwaysOpen;
    private EFunctionStatus bloodGlucoseDetection;
    private EFunctionStatus metDetect;
    private EFunctionStatus stressDetect;
    private EFunctionStatus bloodComponentDetect;
    private EFunctionStatus fallDetection;
    private int skinLevel;
    private int index;
    private ETemperatureUnit temperatureUnit;
    private EBloodGlucoseUnit bloodGlucoseUnit;
    private EUricAcidUnit uricAcidUnit;
    private EBloodFatUnit bloodFatUnit;
    private EGsrUnit gsrUnit;

    public CustomSettingData() {
    }

    public CustomSettingData(CustomSettingData other) {
        this.status = other.status;
        this.is24Hour = other.is24Hour;
        this.haveMetricSystem = other.haveMetricSystem;
        this.metricSystemValue = other.metricSystemValue;
        this.openAutoHeartDetect = other.openAutoHeartDetect;
        this.openAutoBpDetect = other.openAutoBpDetect;
        this.metricSystem = other.metricSystem;
        this.autoHeartDetect = other.autoHeartDetect;
        this.autoBpDetect = other.autoBpDetect;
        this.sportOverRemain = other.sportOverRemain;
        this.voiceBpHeart = other.voiceBpHeart;
        this.findPhoneUi = other.findPhoneUi;
        this.secondsWatch = other.secondsWatch;
        this.lowSpo2hRemain = other.lowSpo2hRemain;
        this.skin = other.skin;
        this.autoHrv = other.autoHrv;
        this.autoIncall = other.autoIncall;
        this.disconnectRemind = other.disconnectRemind;
        this.sos = other.sos;
        this.ppg = other.ppg;
        this.musicControl = other.musicControl;
        this.longClickLockScreen = other.longClickLockScreen;
        this.messageScreenLight = other.messageScreenLight;
        this.autoTemperatureDetect = other.autoTemperatureDetect;
        this.ecgAlwaysOpen = other.ecgAlwaysOpen;
        this.bloodGlucoseDetection = other.bloodGlucoseDetection;
        this.metDetect = other.metDetect;
        this.stressDetect = other.stressDetect;
        this.bloodComponentDetect = other.bloodComponentDetect;
        this.fallDetection = other.fallDetection;
        this.skinLevel = other.skinLevel;
        this.index = other.index;
        this.temperatureUnit = other.temperatureUnit;
        this.bloodGlucoseUnit = other.bloodGlucoseUnit;
        this.uricAcidUnit = other.uricAcidUnit;
        this.bloodFatUnit = other.bloodFatUnit;
        this.gsrUnit = other.gsrUnit;
    }

    public ECustomStatus getStatus() {
        return status;
    }

    public void setStatus(ECustomStatus status) {
        this.status = status;
    }

    public boolean isIs24Hour() {
        return is24Hour;
    }

    public void setIs24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    public boolean isHaveMetricSystem() {
        return haveMetricSystem;
    }

    public void setHaveMetricSystem(boolean haveMetricSystem) {
        this.haveMetricSystem = haveMetricSystem;
    }

    public boolean isMetricSystemValue() {
        return metricSystemValue;
    }

    public void setMetricSystemValue(boolean metricSystemValue) {
        this.metricSystemValue = metricSystemValue;
    }

    public boolean isOpenAutoHeartDetect() {
        return openAutoHeartDetect;
    }

    public void setOpenAutoHeartDetect(boolean openAutoHeartDetect) {
        this.openAutoHeartDetect = openAutoHeartDetect;
    }

    public boolean isOpenAutoBpDetect() {
        return openAutoBpDetect;
    }

    public void setOpenAutoBpDetect(boolean openAutoBpDetect) {
        this.openAutoBpDetect = openAutoBpDetect;
    }

    public EFunctionStatus getMetricSystem() {
        return metricSystem;
    }

    public void setMetricSystem(EFunctionStatus metricSystem) {
        this.metricSystem = metricSystem;
    }

    public EFunctionStatus getAutoHeartDetect() {
        return autoHeartDetect;
    }

    public void setAutoHeartDetect(EFunctionStatus autoHeartDetect) {
        this.autoHeartDetect = autoHeartDetect;
    }

    public EFunctionStatus getAutoBpDetect() {
        return autoBpDetect;
    }

    public void setAutoBpDetect(EFunctionStatus autoBpDetect) {
        this.autoBpDetect = autoBpDetect;
    }

    public EFunctionStatus getSportOverRemain() {
        return sportOverRemain;
    }

    public void setSportOverRemain(EFunctionStatus sportOverRemain) {
        this.sportOverRemain = sportOverRemain;
    }

    public EFunctionStatus getVoiceBpHeart() {
        return voiceBpHeart;
    }

    public void setVoiceBpHeart(EFunctionStatus voiceBpHeart) {
        this.voiceBpHeart = voiceBpHeart;
    }

    public EFunctionStatus getFindPhoneUi() {
        return findPhoneUi;
    }

    public void setFindPhoneUi(EFunctionStatus findPhoneUi) {
        this.findPhoneUi = findPhoneUi;
    }

    public EFunctionStatus getSecondsWatch() {
        return secondsWatch;
    }

    public void setSecondsWatch(EFunctionStatus secondsWatch) {
        this.secondsWatch = secondsWatch;
    }

    public EFunctionStatus getLowSpo2hRemain() {
        return lowSpo2hRemain;
    }

    public void setLowSpo2hRemain(EFunctionStatus lowSpo2hRemain) {
        this.lowSpo2hRemain = lowSpo2hRemain;
    }

    public EFunctionStatus getSkin() {
        return skin;
    }

    public void setSkin(EFunctionStatus skin) {
        this.skin = skin;
    }

    public EFunctionStatus getAutoHrv() {
        return autoHrv;
    }

    public void setAutoHrv(EFunctionStatus autoHrv) {
        this.autoHrv = autoHrv;
    }

    public EFunctionStatus getAutoIncall() {
        return autoIncall;
    }

    public void setAutoIncall(EFunctionStatus autoIncall) {
        this.autoIncall = autoIncall;
    }

    public EFunctionStatus getDisconnectRemind() {
        return disconnectRemind;
    }

    public void setDisconnectRemind(EFunctionStatus disconnectRemind) {
        this.disconnectRemind = disconnectRemind;
    }

    public EFunctionStatus getSOS() {
        return sos;
    }

    public void setSOS(EFunctionStatus sos) {
        this.sos = sos;
    }

    public EFunctionStatus getPpg() {
        return ppg;
    }

    public void setPpg(EFunctionStatus ppg) {
        this.ppg = ppg;
    }

    public EFunctionStatus getMusicControl() {
        return musicControl;
    }

    public void setMusicControl(EFunctionStatus musicControl) {
        this.musicControl = musicControl;
    }

    public EFunctionStatus getLongClickLockScreen() {
        return longClickLockScreen;
    }

    public void setLongClickLockScreen(EFunctionStatus longClickLockScreen) {
        this.longClickLockScreen = longClickLockScreen;
    }

    public EFunctionStatus getMessageScreenLight() {
        return messageScreenLight;
    }

    public void setMessageScreenLight(EFunctionStatus messageScreenLight) {
        this.messageScreenLight = messageScreenLight;
    }

    public EFunctionStatus getAutoTemperatureDetect() {
        return autoTemperatureDetect;
    }

    public void setAutoTemperatureDetect(EFunctionStatus autoTemperatureDetect) {
        this.autoTemperatureDetect = autoTemperatureDetect;
    }

    public EFunctionStatus getEcgAlwaysOpen() {
        return ecgAlwaysOpen;
    }

    public void setEcgAlwaysOpen(EFunctionStatus ecgAlwaysOpen) {
        this.ecgAlwaysOpen = ecgAlwaysOpen;
    }

    public EFunctionStatus getBloodGlucoseDetection() {
        return bloodGlucoseDetection;
    }

    public void setBloodGlucoseDetection(EFunctionStatus bloodGlucoseDetection) {
        this.bloodGlucoseDetection = bloodGlucoseDetection;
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

    public EFunctionStatus getBloodComponentDetect() {
        return bloodComponentDetect;
    }

    public void setBloodComponentDetect(EFunctionStatus bloodComponentDetect) {
        this.bloodComponentDetect = bloodComponentDetect;
    }

    public EFunctionStatus getFallDetection() {
        return fallDetection;
    }

    public void setFallDetection(EFunctionStatus fallDetection) {
        this.fallDetection = fallDetection;
    }

    public int getSkinLevel() {
        return skinLevel;
    }

    public void setSkinLevel(int skinLevel) {
        this.skinLevel = skinLevel;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    @Override
    public String toString() {
        return "CustomSettingData{"
                + "status=" + status
                + ", is24Hour=" + is24Hour
                + ", haveMetricSystem=" + haveMetricSystem
                + ", metricSystemValue=" + metricSystemValue
                + ", openAutoHeartDetect=" + openAutoHeartDetect
                + ", openAutoBpDetect=" + openAutoBpDetect
                + ", metricSystem=" + metricSystem
                + ", autoHeartDetect=" + autoHeartDetect
                + ", autoBpDetect=" + autoBpDetect
                + ", sportOverRemain=" + sportOverRemain
                + ", voiceBpHeart=" + voiceBpHeart
                + ", findPhoneUi=" + findPhoneUi
                + ", secondsWatch=" + secondsWatch
                + ", lowSpo2hRemain=" + lowSpo2hRemain
                + ", skin=" + skin
                + ", autoHrv=" + autoHrv
                + ", autoIncall=" + autoIncall
                + ", disconnectRemind=" + disconnectRemind
                + ", sos=" + sos
                + ", ppg=" + ppg
                + ", musicControl=" + musicControl
                + ", longClickLockScreen=" + longClickLockScreen
                + ", messageScreenLight=" + messageScreenLight
                + ", autoTemperatureDetect=" + autoTemperatureDetect
                + ", ecgAlwaysOpen=" + ecgAlwaysOpen
                + ", bloodGlucoseDetection=" + bloodGlucoseDetection
                + ", metDetect=" + metDetect
                + ", stressDetect=" + stressDetect
                + ", bloodComponentDetect=" + bloodComponentDetect
                + ", fallDetection=" + fallDetection
                + ", skinLevel=" + skinLevel
                + ", index=" + index
                + ", temperatureUnit=" + temperatureUnit
                + ", bloodGlucoseUnit=" + bloodGlucoseUnit
                + ", uricAcidUnit=" + uricAcidUnit
                + ", bloodFatUnit=" + bloodFatUnit
                + ", gsrUnit=" + gsrUnit
                + "}";
    }
}
