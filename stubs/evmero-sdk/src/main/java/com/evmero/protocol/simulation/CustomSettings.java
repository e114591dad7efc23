// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.evmero.protocol.model.enums.EBloodFatUnit;
import com.evmero.protocol.model.enums.EBloodGlucoseUnit;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.EGsrUnit;
import com.evmero.protocol.model.enums.ETemperatureUnit;
import com.evmero.protocol.model.enums.EUricAcidUnit;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.google.gson.JsonObject;

/**
 * Reads a watch's custom settings from the file and applies a write to them. The file's
 * "customSetting" object uses the keys the app itself stores them under: the five booleans
 * (is24Hour, haveMetricSystem, metricSystemValue, openAutoHeartDetect, openAutoBpDetect), one
 * EFunctionStatus name per function (metricSystem, autoHeartDetect, ..., sos, metDetect,
 * fallDetection; absent means UNSUPPORT), skinLevel, index and the unit names (absent means the
 * watch has no such unit).
 */
public final class CustomSettings {
    private CustomSettings() {
    }

    static CustomSettingData fromJson(JsonObject json) {
        CustomSettingData data = new CustomSettingData();
        data.setIs24Hour(Json.bool(json, "is24Hour", true));
        data.setHaveMetricSystem(Json.bool(json, "haveMetricSystem", false));
        data.setMetricSystemValue(Json.bool(json, "metricSystemValue", false));
        data.setOpenAutoHeartDetect(Json.bool(json, "openAutoHeartDetect", false));
        data.setOpenAutoBpDetect(Json.bool(json, "openAutoBpDetect", false));
        data.setMetricSystem(status(json, "metricSystem"));
        data.setAutoHeartDetect(status(json, "autoHeartDetect"));
        data.setAutoBpDetect(status(json, "autoBpDetect"));
        data.setSportOverRemain(status(json, "sportOverRemain"));
        data.setVoiceBpHeart(status(json, "voiceBpHeart"));
        data.setFindPhoneUi(status(json, "findPhoneUi"));
        data.setSecondsWatch(status(json, "secondsWatch"));
        data.setLowSpo2hRemain(status(json, "lowSpo2hRemain"));
        data.setSkin(status(json, "skin"));
        data.setAutoHrv(status(json, "autoHrv"));
        data.setAutoIncall(status(json, "autoIncall"));
        data.setDisconnectRemind(status(json, "disconnectRemind"));
        data.setSOS(status(json, "sos"));
        data.setPpg(status(json, "ppg"));
        data.setMusicControl(status(json, "musicControl"));
        data.setLongClickLockScreen(status(json, "longClickLockScreen"));
        data.setMessageScreenLight(status(json, "messageScreenLight"));
        data.setAutoTemperatureDetect(status(json, "autoTemperatureDetect"));
        data.setEcgAlwaysOpen(status(json, "ecgAlwaysOpen"));
        data.setBloodGlucoseDetection(status(json, "bloodGlucoseDetection"));
        data.setMETDetect(status(json, "metDetect"));
        data.setStressDetect(status(json, "stressDetect"));
        data.setBloodComponentDetect(status(json, "bloodComponentDetect"));
        data.setFallDetection(status(json, "fallDetection"));
        data.setSkinLevel(Json.integer(json, "skinLevel", 0));
        data.setIndex(Json.integer(json, "index", 0));
        data.setTemperatureUnit(Json.constant(ETemperatureUnit.class, json, "temperatureUnit", null));
        data.setBloodGlucoseUnit(Json.constant(EBloodGlucoseUnit.class, json, "bloodGlucoseUnit", null));
        data.setUricAcidUnit(Json.constant(EUricAcidUnit.class, json, "uricAcidUnit", null));
        data.setBloodFatUnit(Json.constant(EBloodFatUnit.class, json, "bloodFatUnit", null));
        data.setGsrUnit(Json.constant(EGsrUnit.class, json, "gsrUnit", null));
        return data;
    }

    /**
     * Returns the settings after the write. A function the watch lacks stays UNSUPPORT, and a
     * requested status other than SUPPORT_OPEN or SUPPORT_CLOSE leaves the function as it was. The
     * metric system and the automatic heart-rate and blood-pressure detection follow their booleans
     * where the watch has them.
     */
    public static CustomSettingData apply(CustomSettingData current, CustomSetting change) {
        CustomSettingData next = new CustomSettingData(current);
        next.setIs24Hour(change.isIs24Hour());
        if (current.isHaveMetricSystem()) {
            next.setMetricSystemValue(change.isMetricSystemValue());
        }
        next.setMetricSystem(toggle(current.getMetricSystem(), change.isMetricSystemValue()));
        if (supported(current.getAutoHeartDetect())) {
            next.setOpenAutoHeartDetect(change.isOpenAutoHeartDetect());
            next.setAutoHeartDetect(toggle(current.getAutoHeartDetect(), change.isOpenAutoHeartDetect()));
        }
        if (supported(current.getAutoBpDetect())) {
            next.setOpenAutoBpDetect(change.isOpenAutoBpDetect());
            next.setAutoBpDetect(toggle(current.getAutoBpDetect(), change.isOpenAutoBpDetect()));
        }
        next.setSportOverRemain(merge(current.getSportOverRemain(), change.getIsOpenSportRemain()));
        next.setVoiceBpHeart(merge(current.getVoiceBpHeart(), change.getIsOpenVoiceBpHeart()));
        next.setFindPhoneUi(merge(current.getFindPhoneUi(), change.getIsOpenFindPhoneUI()));
        next.setSecondsWatch(merge(current.getSecondsWatch(), change.getIsOpenStopWatch()));
        next.setLowSpo2hRemain(merge(current.getLowSpo2hRemain(), change.getIsOpenSpo2hLowRemind()));
        next.setSkin(merge(current.getSkin(), change.getIsOpenWearDetectSkin()));
        next.setAutoHrv(merge(current.getAutoHrv(), change.getIsOpenAutoHRV()));
        next.setAutoIncall(merge(current.getAutoIncall(), change.getIsOpenAutoInCall()));
        next.setDisconnectRemind(merge(current.getDisconnectRemind(), change.getIsOpenDisconnectRemind()));
        next.setSOS(merge(current.getSOS(), change.getIsOpenSOS()));
        next.setPpg(merge(current.getPpg(), change.getIsOpenPPG()));
        next.setMusicControl(merge(current.getMusicControl(), change.getIsOpenMusicControl()));
        next.setLongClickLockScreen(merge(current.getLongClickLockScreen(), change.getIsOpenLongClickLockScreen()));
        next.setMessageScreenLight(merge(current.getMessageScreenLight(), change.getIsOpenMessageScreenLight()));
        next.setAutoTemperatureDetect(merge(current.getAutoTemperatureDetect(), change.getIsOpenAutoTemperatureDetect()));
        next.setEcgAlwaysOpen(merge(current.getEcgAlwaysOpen(), change.getEcgAlwaysOpen()));
        next.setBloodGlucoseDetection(merge(current.getBloodGlucoseDetection(), change.getIsOpenBloodGlucoseDetect()));
        next.setMETDetect(merge(current.getMETDetect(), change.getMETDetect()));
        next.setStressDetect(merge(current.getStressDetect(), change.getStressDetect()));
        next.setBloodComponentDetect(merge(current.getBloodComponentDetect(), change.getIsOpenBloodComponentDetect()));
        if (current.getTemperatureUnit() != null && change.getTemperatureUnit() != null) {
            next.setTemperatureUnit(change.getTemperatureUnit());
        }
        if (current.getBloodGlucoseUnit() != null && change.getBloodGlucoseUnit() != null) {
            next.setBloodGlucoseUnit(change.getBloodGlucoseUnit());
        }
        if (current.getUricAcidUnit() != null && change.getUricAcidUnit() != null) {
            next.setUricAcidUnit(change.getUricAcidUnit());
        }
        if (current.getBloodFatUnit() != null && change.getBloodFatUnit() != null) {
            next.setBloodFatUnit(change.getBloodFatUnit());
        }
        if (current.getGsrUnit() != null && change.getGsrUnit() != null) {
            next.setGsrUnit(change.getGsrUnit());
        }
        return next;
    }

    private static EFunctionStatus status(JsonObject json, String key) {
        return Json.constant(EFunctionStatus.class, json, key, EFunctionStatus.UNSUPPORT);
    }

    private static boolean supported(EFunctionStatus status) {
        return status != null && status != EFunctionStatus.UNSUPPORT;
    }

    private static EFunctionStatus merge(EFunctionStatus current, EFunctionStatus requested) {
        if (!supported(current)) {
            return current;
        }
        if (requested == EFunctionStatus.SUPPORT_OPEN || requested == EFunctionStatus.SUPPORT_CLOSE) {
            return requested;
        }
        return current;
    }

    private static EFunctionStatus toggle(EFunctionStatus current, boolean open) {
        if (!supported(current)) {
            return current;
        }
        return open ? EFunctionStatus.SUPPORT_OPEN : EFunctionStatus.SUPPORT_CLOSE;
    }
}
