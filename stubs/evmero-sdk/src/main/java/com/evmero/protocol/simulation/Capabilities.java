// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a watch can do, from the "capabilities" object of its entry in the watch file. Every key is
 * the VpSpGetUtil getter's name without "is"/"get" (e.g. "supportReadTempture", "temperatureType");
 * an absent flag is false, an absent number 0, and an absent "supportReadDeviceManualTypes" list
 * reads as null.
 */
public final class Capabilities {
    /** What the capability store reports before any watch has passed the password check. */
    public static final Capabilities NONE = new Capabilities(new JsonObject(), 0);

    private final int originProtocolVersion;
    private final boolean supportRate;
    private final boolean supportFivemiuteHeart;
    private final boolean supportBp;
    private final boolean supportBumpBp;
    private final boolean supportFivemiuteBp;
    private final boolean supportSpo2h;
    private final int spo2hType;
    private final boolean supportReadTempture;
    private final int temperatureType;
    private final boolean supportCheckTemptureByApp;
    private final boolean supportBloodGlucoseDetect;
    private final boolean supportHRV;
    private final boolean supportECG;
    private final boolean supportCheckWear;
    private final boolean supportReadDeviceManual;
    private final List<DeviceManualDataType> supportReadDeviceManualTypes;
    private final boolean supportWomenSetting;
    private final int womenTag;

    Capabilities(JsonObject json, int originProtocolVersion) {
        this.originProtocolVersion = originProtocolVersion;
        supportRate = Json.bool(json, "supportRate", false);
        supportFivemiuteHeart = Json.bool(json, "supportFivemiuteHeart", false);
        supportBp = Json.bool(json, "supportBp", false);
        supportBumpBp = Json.bool(json, "supportBumpBp", false);
        supportFivemiuteBp = Json.bool(json, "supportFivemiuteBp", false);
        supportSpo2h = Json.bool(json, "supportSpo2h", false);
        spo2hType = Json.integer(json, "spo2hType", 0);
        supportReadTempture = Json.bool(json, "supportReadTempture", false);
        temperatureType = Json.integer(json, "temperatureType", 0);
        supportCheckTemptureByApp = Json.bool(json, "supportCheckTemptureByApp", false);
        supportBloodGlucoseDetect = Json.bool(json, "supportBloodGlucoseDetect", false);
        supportHRV = Json.bool(json, "supportHRV", false);
        supportECG = Json.bool(json, "supportECG", false);
        supportCheckWear = Json.bool(json, "supportCheckWear", false);
        supportReadDeviceManual = Json.bool(json, "supportReadDeviceManual", false);
        if (Json.has(json, "supportReadDeviceManualTypes")) {
            List<DeviceManualDataType> types = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("supportReadDeviceManualTypes")) {
                types.add(Json.constant(DeviceManualDataType.class, element.getAsString()));
            }
            supportReadDeviceManualTypes = Collections.unmodifiableList(types);
        } else {
            supportReadDeviceManualTypes = null;
        }
        supportWomenSetting = Json.bool(json, "supportWomenSetting", false);
        womenTag = Json.integer(json, "womenTag", 0);
    }

    /** Whether the watch keeps on-demand measurements of this kind. */
    public boolean keepsManual(DeviceManualDataType type) {
        if (!supportReadDeviceManual) {
            return false;
        }
        // An empty or absent list, or one holding ALL, declares every kind.
        return supportReadDeviceManualTypes == null
                || supportReadDeviceManualTypes.isEmpty()
                || supportReadDeviceManualTypes.contains(DeviceManualDataType.ALL)
                || supportReadDeviceManualTypes.contains(type);
    }

    public int getOriginProtocolVersion() {
        return originProtocolVersion;
    }

    public boolean isSupportRate() {
        return supportRate;
    }

    public boolean isSupportFivemiuteHeart() {
        return supportFivemiuteHeart;
    }

    public boolean isSupportBp() {
        return supportBp;
    }

    public boolean isSupportBumpBp() {
        return supportBumpBp;
    }

    public boolean isSupportFivemiuteBp() {
        return supportFivemiuteBp;
    }

    public boolean isSupportSpo2h() {
        return supportSpo2h;
    }

    public int getSpo2hType() {
        return spo2hType;
    }

    public boolean isSupportReadTempture() {
        return supportReadTempture;
    }

    public int getTemperatureType() {
        return temperatureType;
    }

    public boolean isSupportCheckTemptureByApp() {
        return supportCheckTemptureByApp;
    }

    public boolean isSupportBloodGlucoseDetect() {
        return supportBloodGlucoseDetect;
    }

    public boolean isSupportHRV() {
        return supportHRV;
    }

    public boolean isSupportECG() {
        return supportECG;
    }

    public boolean isSupportCheckWear() {
        return supportCheckWear;
    }

    public boolean isSupportReadDeviceManual() {
        return supportReadDeviceManual;
    }

    public List<DeviceManualDataType> getSupportReadDeviceManualTypes() {
        return supportReadDeviceManualTypes;
    }

    public boolean isSupportWomenSetting() {
        return supportWomenSetting;
    }

    public int getWomenTag() {
        return womenTag;
    }
}
