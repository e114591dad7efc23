/*
 * Builds an immutable watch identity from a vendor code, a MAC-style hardware serial and a device
 * id. The vendor code and serial are normalized into one "vendor:MAC" key. Each input is trimmed
 * and must not be blank, or IllegalArgumentException is thrown.
 */
package com.bridatra.watch.bridge;

import java.util.Locale;

/** 归一化的手表身份。 */
public final class WatchWearerDeviceIdentity {

    private final String hardwareIdentity;
    private final String deviceId;

    private WatchWearerDeviceIdentity(String hardwareIdentity, String deviceId) {
        this.hardwareIdentity = hardwareIdentity;
        this.deviceId = deviceId;
    }

    public static WatchWearerDeviceIdentity of(
            String vendorCode,
            String hardwareSerial,
            String deviceId
    ) {
        return new WatchWearerDeviceIdentity(
                hardwareIdentity(vendorCode, hardwareSerial),
                requireText(deviceId, "deviceId")
        );
    }

    /**
     * Example: vendor " Vnd " and serial "aa-bb-cc-dd-ee-ff" give "vnd:AA:BB:CC:DD:EE:FF".
     */
    public static String hardwareIdentity(String vendorCode, String hardwareSerial) {
        return normalizeVendor(vendorCode) + ":" + normalizeHardwareId(hardwareSerial);
    }

    public String getHardwareIdentity() {
        return hardwareIdentity;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private static String normalizeVendor(String vendorCode) {
        return requireText(vendorCode, "vendorCode").toLowerCase(Locale.ROOT);
    }

    private static String normalizeHardwareId(String hardwareSerial) {
        // Dashes become colons before either format check, so dashed and colon-separated serials
        // normalize to the same result.
        String normalized = requireText(hardwareSerial, "hardwareSerial")
                .toUpperCase(Locale.ROOT)
                .replace('-', ':');
        // Upper-casing first lets lower-case hex match these upper-case patterns. For example,
        // "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
        if (normalized.matches("^[0-9A-F]{12}$")) {
            // 无分隔符的 12 位十六进制按两位一组插入冒号
            StringBuilder grouped = new StringBuilder(17);
            for (int index = 0; index < normalized.length(); index += 2) {
                if (index > 0) grouped.append(':');
                grouped.append(normalized, index, index + 2);
            }
            return grouped.toString();
        }
        // Other forms, such as "AABB.CCDD.EEFF" or 11 hex digits, are rejected, and the untrimmed
        // input appears in the message.
        if (!normalized.matches("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")) {
            throw new IllegalArgumentException("hardwareSerial 不是合法 MAC: " + hardwareSerial);
        }
        return normalized;
    }

    /**
     * Returns the trimmed value. A value of only whitespace counts as empty.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
