/*
 * Holds an immutable, validated description of a connected evmero watch: five identity strings, a
 * positive watchday value and seven capability flags. The constructor trims and checks each text
 * field, upper-cases the MAC address and rejects a non-positive watchday, so a built instance
 * never holds blank text. capabilities exposes the seven flags as a fresh ordered map.
 */
package com.bridatra.watch.sync;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VerifiedEvmeroSessionSnapshot {
    /**
     * The vendor code is fixed for every instance and is not a constructor argument.
     */
    private static final String VENDOR_CODE = "evmero";

    private final String deviceId;
    private final String deviceName;
    private final String model;
    private final String macAddress;
    private final String firmwareVersion;
    private final int watchday;
    private final boolean heartRateSupported;
    private final boolean spo2Supported;
    private final boolean bloodPressureSupported;
    private final boolean bodyTemperatureSupported;
    private final boolean bloodGlucoseSupported;
    private final boolean sleepSupported;
    private final boolean activitySupported;

    public VerifiedEvmeroSessionSnapshot(
            String deviceId,
            String deviceName,
            String model,
            String macAddress,
            String firmwareVersion,
            int watchday,
            boolean heartRateSupported,
            boolean spo2Supported,
            boolean bloodPressureSupported,
            boolean bodyTemperatureSupported,
            boolean bloodGlucoseSupported,
            boolean sleepSupported,
            boolean activitySupported
    ) {
        // Each text argument is stored trimmed, and a null or blank value aborts construction with
        // IllegalArgumentException naming the field.
        this.deviceId = requireText(deviceId, "deviceId");
        this.deviceName = requireText(deviceName, "deviceName");
        this.model = requireText(model, "model");
        // The MAC address is trimmed first and then upper-cased, so "aa:bb" and " AA:BB " are
        // stored identically.
        this.macAddress = requireText(macAddress, "macAddress").toUpperCase();
        this.firmwareVersion = requireText(firmwareVersion, "firmwareVersion");
        // Zero and negative watchday values are rejected, so getWatchday always returns at least
        // 1.
        if (watchday <= 0) {
            throw new IllegalArgumentException("watchday 必须大于零");
        }
        this.watchday = watchday;
        this.heartRateSupported = heartRateSupported;
        this.spo2Supported = spo2Supported;
        this.bloodPressureSupported = bloodPressureSupported;
        this.bodyTemperatureSupported = bodyTemperatureSupported;
        this.bloodGlucoseSupported = bloodGlucoseSupported;
        this.sleepSupported = sleepSupported;
        this.activitySupported = activitySupported;
    }

    public String getVendorCode() { return VENDOR_CODE; }
    public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public String getModel() { return model; }
    public String getMacAddress() { return macAddress; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public int getWatchday() { return watchday; }

    /**
     * A new LinkedHashMap is built on every call, so changes a caller makes do not reach the
     * snapshot. The keys come out in a fixed order from heartRate to activity.
     */
    public Map<String, Boolean> capabilities() {
        Map<String, Boolean> capabilities = new LinkedHashMap<>();
        capabilities.put("heartRate", heartRateSupported);
        capabilities.put("spo2", spo2Supported);
        capabilities.put("bloodPressure", bloodPressureSupported);
        capabilities.put("bodyTemperature", bodyTemperatureSupported);
        capabilities.put("bloodGlucose", bloodGlucoseSupported);
        capabilities.put("sleep", sleepSupported);
        capabilities.put("activity", activitySupported);
        return capabilities;
    }

    /**
     * Returns the trimmed value and throws IllegalArgumentException for null or whitespace-only
     * input.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " 不能为空");
        }
        return value.trim();
    }
}
