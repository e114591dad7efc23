// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.shareprence;

import android.content.Context;

import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.simulation.Capabilities;
import com.evmero.protocol.simulation.WatchLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The capability store: what the last watch to accept a password reported it can do. Before any
 * watch has, every flag is false, every number 0 and the manual kinds list null. The values stay
 * after the watch disconnects, until another watch accepts a password.
 */
public class VpSpGetUtil {
    private static final VpSpGetUtil INSTANCE = new VpSpGetUtil();

    private VpSpGetUtil() {
    }

    /** The context is not used. */
    public static VpSpGetUtil getVpSpVariInstance(Context context) {
        return INSTANCE;
    }

    private static Capabilities current() {
        return WatchLink.get().capabilities();
    }

    public int getOriginProtocolVersion() {
        return current().getOriginProtocolVersion();
    }

    public boolean isSupportRate() {
        return current().isSupportRate();
    }

    public boolean isSupportFivemiuteHeart() {
        return current().isSupportFivemiuteHeart();
    }

    public boolean isSupportBp() {
        return current().isSupportBp();
    }

    public boolean isSupportBumpBp() {
        return current().isSupportBumpBp();
    }

    public boolean isSupportFivemiuteBp() {
        return current().isSupportFivemiuteBp();
    }

    public boolean isSupportSpo2h() {
        return current().isSupportSpo2h();
    }

    public int getSpo2hType() {
        return current().getSpo2hType();
    }

    public boolean isSupportReadTempture() {
        return current().isSupportReadTempture();
    }

    /** 5 means the temperature comes inside the five-minute packets. */
    public int getTemperatureType() {
        return current().getTemperatureType();
    }

    public boolean isSupportCheckTemptureByApp() {
        return current().isSupportCheckTemptureByApp();
    }

    public boolean isSupportBloodGlucoseDetect() {
        return current().isSupportBloodGlucoseDetect();
    }

    public boolean isSupportHRV() {
        return current().isSupportHRV();
    }

    public boolean isSupportECG() {
        return current().isSupportECG();
    }

    public boolean isSupportCheckWear() {
        return current().isSupportCheckWear();
    }

    public boolean isSupportReadDeviceManual() {
        return current().isSupportReadDeviceManual();
    }

    /** A fresh copy each time; null when the watch declares no list. */
    public List<DeviceManualDataType> getSupportReadDeviceManual() {
        List<DeviceManualDataType> types = current().getSupportReadDeviceManualTypes();
        return types == null ? null : new ArrayList<>(types);
    }

    public boolean isSupportWomenSetting() {
        return current().isSupportWomenSetting();
    }

    public int getWomenTag() {
        return current().getWomenTag();
    }
}
