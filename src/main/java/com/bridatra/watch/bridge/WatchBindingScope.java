/*
 * Immutable member-and-device pair. The constructor trims both values and throws
 * IllegalArgumentException for null or blank input, so every instance holds two non-empty trimmed
 * IDs.
 */
package com.bridatra.watch.bridge;

/** One device binding under one member identity. */
public final class WatchBindingScope {
    private final String memberId;
    private final String deviceId;

    public WatchBindingScope(String memberId, String deviceId) {
        this.memberId = requireText(memberId, "memberId");
        this.deviceId = requireText(deviceId, "deviceId");
    }

    public String getMemberId() {
        return memberId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
