/*
 * Converts watch custom settings between the protocol's settings objects and Gson JSON, and
 * filters saved JSON against what the device supports. toJson writes a CustomSettingData as a flat
 * object of booleans, function-status names, unit names and two numbers, and toSdkCustomSetting
 * reads such an object back into a CustomSetting. capabilitySnapshot records only the status
 * fields. mergeWithCapabilities uses that record to strip, from a saved snapshot, the keys the
 * device marks UNSUPPORT before the snapshot is turned back into a setting. Status values travel
 * as enum names and fall back to UNSUPPORT when absent or unreadable.
 */
package com.bridatra.watch.preference;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.protocol.model.enums.EBloodFatUnit;
import com.evmero.protocol.model.enums.EBloodGlucoseUnit;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.EGsrUnit;
import com.evmero.protocol.model.enums.ETemperatureUnit;
import com.evmero.protocol.model.enums.EUricAcidUnit;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;

public final class WatchCustomSettingMapper {
    private WatchCustomSettingMapper() {
    }

    /**
     * Booleans, skinLevel and index are always written; each status and unit key appears only when
     * its getter returns non-null. On reading back, a missing status key becomes UNSUPPORT and a
     * missing unit leaves the setting's unit untouched.
     */
    public static JsonObject toJson(CustomSettingData data) {
        if (data == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("is24Hour", data.isIs24Hour());
        json.addProperty("haveMetricSystem", data.isHaveMetricSystem());
        json.addProperty("metricSystemValue", data.isMetricSystemValue());
        json.addProperty("openAutoHeartDetect", data.isOpenAutoHeartDetect());
        json.addProperty("openAutoBpDetect", data.isOpenAutoBpDetect());
        putStatus(json, "metricSystem", data.getMetricSystem());
        putStatus(json, "autoHeartDetect", data.getAutoHeartDetect());
        putStatus(json, "autoBpDetect", data.getAutoBpDetect());
        putStatus(json, "sportOverRemain", data.getSportOverRemain());
        putStatus(json, "voiceBpHeart", data.getVoiceBpHeart());
        putStatus(json, "findPhoneUi", data.getFindPhoneUi());
        putStatus(json, "secondsWatch", data.getSecondsWatch());
        putStatus(json, "lowSpo2hRemain", data.getLowSpo2hRemain());
        putStatus(json, "skin", data.getSkin());
        json.addProperty("skinLevel", data.getSkinLevel());
        putStatus(json, "autoHrv", data.getAutoHrv());
        putStatus(json, "autoIncall", data.getAutoIncall());
        putStatus(json, "disconnectRemind", data.getDisconnectRemind());
        putStatus(json, "sos", data.getSOS());
        putStatus(json, "ppg", data.getPpg());
        putStatus(json, "musicControl", data.getMusicControl());
        putStatus(json, "longClickLockScreen", data.getLongClickLockScreen());
        putStatus(json, "messageScreenLight", data.getMessageScreenLight());
        putStatus(json, "autoTemperatureDetect", data.getAutoTemperatureDetect());
        putStatus(json, "ecgAlwaysOpen", data.getEcgAlwaysOpen());
        putStatus(json, "bloodGlucoseDetection", data.getBloodGlucoseDetection());
        putStatus(json, "metDetect", data.getMETDetect());
        putStatus(json, "stressDetect", data.getStressDetect());
        putStatus(json, "bloodComponentDetect", data.getBloodComponentDetect());
        putStatus(json, "fallDetection", data.getFallDetection());
        // Units are stored by enum constant name so toSdkCustomSetting can restore them with
        // valueOf.
        if (data.getTemperatureUnit() != null) {
            json.addProperty("temperatureUnit", data.getTemperatureUnit().name());
        }
        if (data.getBloodGlucoseUnit() != null) {
            json.addProperty("bloodGlucoseUnit", data.getBloodGlucoseUnit().name());
        }
        if (data.getUricAcidUnit() != null) {
            json.addProperty("uricAcidUnit", data.getUricAcidUnit().name());
        }
        if (data.getBloodFatUnit() != null) {
            json.addProperty("bloodFatUnit", data.getBloodFatUnit().name());
        }
        if (data.getGsrUnit() != null) {
            json.addProperty("gsrUnit", data.getGsrUnit().name());
        }
        json.addProperty("index", data.getIndex());
        return json;
    }

    /**
     * Missing boolean keys read as false, and missing or unrecognised status keys read as
     * UNSUPPORT. The metricSystem, autoHeartDetect, autoBpDetect and fallDetection statuses,
     * skinLevel and index are not read here.
     */
    public static CustomSetting toSdkCustomSetting(JsonObject json) {
        if (json == null) {
            return null;
        }
        // The constructor arguments are positional: haveMetricSystem, metricSystemValue, is24Hour,
        // auto heart, then auto BP, which differs from the order toJson writes them; swapping two
        // would silently exchange the flags.
        CustomSetting setting = new CustomSetting(
                bool(json, "haveMetricSystem"),
                bool(json, "metricSystemValue"),
                bool(json, "is24Hour"),
                bool(json, "openAutoHeartDetect"),
                bool(json, "openAutoBpDetect")
        );
        setting.setIsOpenSportRemain(status(json, "sportOverRemain"));
        setting.setIsOpenVoiceBpHeart(status(json, "voiceBpHeart"));
        setting.setIsOpenFindPhoneUI(status(json, "findPhoneUi"));
        setting.setIsOpenStopWatch(status(json, "secondsWatch"));
        setting.setIsOpenSpo2hLowRemind(status(json, "lowSpo2hRemain"));
        setting.setIsOpenWearDetectSkin(status(json, "skin"));
        setting.setIsOpenAutoHRV(status(json, "autoHrv"));
        setting.setIsOpenAutoInCall(status(json, "autoIncall"));
        setting.setIsOpenDisconnectRemind(status(json, "disconnectRemind"));
        setting.setIsOpenSOS(status(json, "sos"));
        setting.setIsOpenPPG(status(json, "ppg"));
        setting.setIsOpenMusicControl(status(json, "musicControl"));
        setting.setIsOpenLongClickLockScreen(status(json, "longClickLockScreen"));
        setting.setIsOpenMessageScreenLight(status(json, "messageScreenLight"));
        setting.setIsOpenAutoTemperatureDetect(status(json, "autoTemperatureDetect"));
        setting.setEcgAlwaysOpen(status(json, "ecgAlwaysOpen"));
        setting.setIsOpenBloodGlucoseDetect(status(json, "bloodGlucoseDetection"));
        setting.setMETDetect(status(json, "metDetect"));
        setting.setStressDetect(status(json, "stressDetect"));
        setting.setIsOpenBloodComponentDetect(status(json, "bloodComponentDetect"));
        // Units have no fallback, unlike statuses: a present key whose value is not an exact
        // constant name makes valueOf throw IllegalArgumentException.
        if (json.has("temperatureUnit")) {
            setting.setTemperatureUnit(ETemperatureUnit.valueOf(json.get("temperatureUnit").getAsString()));
        }
        if (json.has("bloodGlucoseUnit")) {
            setting.setBloodGlucoseUnit(EBloodGlucoseUnit.valueOf(json.get("bloodGlucoseUnit").getAsString()));
        }
        if (json.has("uricAcidUnit")) {
            setting.setUricAcidUnit(EUricAcidUnit.valueOf(json.get("uricAcidUnit").getAsString()));
        }
        if (json.has("bloodFatUnit")) {
            setting.setBloodFatUnit(EBloodFatUnit.valueOf(json.get("bloodFatUnit").getAsString()));
        }
        if (json.has("gsrUnit")) {
            setting.setGsrUnit(EGsrUnit.valueOf(json.get("gsrUnit").getAsString()));
        }
        return setting;
    }

    // Drops saved keys that the device currently reports as unsupported.
    public static JsonObject mergeWithCapabilities(JsonObject snapshot, JsonObject capabilities) {
        if (snapshot == null) {
            return null;
        }
        // With no capabilities nothing is known to be unsupported, so all keys are kept, still in
        // a copy so the caller never gets back the instance it passed in.
        if (capabilities == null) {
            return snapshot.deepCopy();
        }
        JsonObject merged = snapshot.deepCopy();
        // Keys are read from the original snapshot while removals go to the copy, so the loop
        // never modifies the set it iterates; keys that capabilities does not mention are kept.
        for (String key : snapshot.keySet()) {
            if (!capabilities.has(key)) {
                continue;
            }
            // parseStatus also yields UNSUPPORT for a JSON null or an unknown name, so those
            // entries drop the key too. Example: snapshot {"sos": any status, "is24Hour": true}
            // with capabilities {"sos": "UNSUPPORT"} gives {"is24Hour": true}.
            if (parseStatus(capabilities.get(key)) == EFunctionStatus.UNSUPPORT) {
                merged.remove(key);
            }
        }
        return merged;
    }

    /**
     * Writes the same status keys as toJson and nothing else, shaped for the capabilities argument
     * of mergeWithCapabilities; null statuses are omitted, and that merge never removes a key that
     * capabilities lacks.
     */
    public static JsonObject capabilitySnapshot(CustomSettingData data) {
        if (data == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        putStatus(json, "metricSystem", data.getMetricSystem());
        putStatus(json, "autoHeartDetect", data.getAutoHeartDetect());
        putStatus(json, "autoBpDetect", data.getAutoBpDetect());
        putStatus(json, "sportOverRemain", data.getSportOverRemain());
        putStatus(json, "voiceBpHeart", data.getVoiceBpHeart());
        putStatus(json, "findPhoneUi", data.getFindPhoneUi());
        putStatus(json, "secondsWatch", data.getSecondsWatch());
        putStatus(json, "lowSpo2hRemain", data.getLowSpo2hRemain());
        putStatus(json, "skin", data.getSkin());
        putStatus(json, "autoHrv", data.getAutoHrv());
        putStatus(json, "autoIncall", data.getAutoIncall());
        putStatus(json, "disconnectRemind", data.getDisconnectRemind());
        putStatus(json, "sos", data.getSOS());
        putStatus(json, "ppg", data.getPpg());
        putStatus(json, "musicControl", data.getMusicControl());
        putStatus(json, "longClickLockScreen", data.getLongClickLockScreen());
        putStatus(json, "messageScreenLight", data.getMessageScreenLight());
        putStatus(json, "autoTemperatureDetect", data.getAutoTemperatureDetect());
        putStatus(json, "ecgAlwaysOpen", data.getEcgAlwaysOpen());
        putStatus(json, "bloodGlucoseDetection", data.getBloodGlucoseDetection());
        putStatus(json, "metDetect", data.getMETDetect());
        putStatus(json, "stressDetect", data.getStressDetect());
        putStatus(json, "bloodComponentDetect", data.getBloodComponentDetect());
        putStatus(json, "fallDetection", data.getFallDetection());
        return json;
    }

    /**
     * Skipping null keeps the key absent instead of writing a JSON null.
     */
    private static void putStatus(JsonObject json, String key, EFunctionStatus status) {
        if (status != null) {
            json.addProperty(key, status.name());
        }
    }

    private static EFunctionStatus status(JsonObject json, String key) {
        return parseStatus(json.get(key));
    }

    private static EFunctionStatus parseStatus(JsonElement element) {
        // A missing key (get returns null) and an explicit JSON null are treated alike.
        if (element == null || element.isJsonNull()) {
            return EFunctionStatus.UNSUPPORT;
        }
        // The catch covers both valueOf rejecting an unknown name and getAsString failing on an
        // array or object, so any malformed status becomes UNSUPPORT instead of an exception.
        try {
            return EFunctionStatus.valueOf(element.getAsString());
        } catch (RuntimeException ex) {
            return EFunctionStatus.UNSUPPORT;
        }
    }

    private static boolean bool(JsonObject json, String key) {
        // has is checked first because get returns null for a missing key, which counts as false.
        return json.has(key) && json.get(key).getAsBoolean();
    }
}
