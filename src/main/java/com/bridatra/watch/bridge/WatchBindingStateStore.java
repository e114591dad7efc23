/*
 * Persists per-member binding state in private SharedPreferences. The keys are a prefix plus the
 * trimmed member ID, so " m1 " and "m1" share entries. Each member has a device ID, an optional
 * hardware identity and a rebind-required flag. save sets the device and clears the flag,
 * markRebindRequired removes device and hardware and sets the flag, and clear removes all three.
 * Writes use apply, so they show up in memory at once and reach disk in the background.
 */
package com.bridatra.watch.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/** Android local mirror of the provisioned member/device binding. */
public final class WatchBindingStateStore {
    private static final String PREFERENCES_NAME = "yishan_watch_binding_state";
    private static final String DEVICE_ID_KEY_PREFIX = "member-device:";
    private static final String HARDWARE_IDENTITY_KEY_PREFIX = "member-hardware:";
    private static final String REBIND_REQUIRED_KEY_PREFIX = "rebind-required:";

    private final SharedPreferences sharedPreferences;

    public WatchBindingStateStore(Context applicationContext) {
        // Resolves the application context, so the store does not hold on to an Activity passed
        // in.
        sharedPreferences = applicationContext
            .getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(String memberId, String deviceId) {
        save(memberId, deviceId, null);
    }

    public void save(String memberId, String deviceId, String hardwareIdentity) {
        String normalizedMemberId = requireText(memberId, "memberId");
        // Saving a device always lifts a pending rebind requirement for that member in the same
        // edit.
        SharedPreferences.Editor editor = sharedPreferences
            .edit()
            .putString(
                DEVICE_ID_KEY_PREFIX + normalizedMemberId,
                requireText(deviceId, "deviceId")
            )
            .remove(REBIND_REQUIRED_KEY_PREFIX + normalizedMemberId);
        // A null or blank hardware identity leaves any value stored earlier for this member
        // untouched.
        if (hardwareIdentity != null && !hardwareIdentity.trim().isEmpty()) {
            editor.putString(HARDWARE_IDENTITY_KEY_PREFIX + normalizedMemberId, hardwareIdentity.trim());
        }
        editor.apply();
    }

    public String load(String memberId) {
        // Null when nothing was saved, or after clear or markRebindRequired.
        return sharedPreferences.getString(DEVICE_ID_KEY_PREFIX + requireText(memberId, "memberId"), null);
    }

    public String loadHardwareIdentity(String memberId) {
        return sharedPreferences.getString(
            HARDWARE_IDENTITY_KEY_PREFIX + requireText(memberId, "memberId"),
            null
        );
    }

    public void clear(String memberId) {
        String normalizedMemberId = requireText(memberId, "memberId");
        sharedPreferences
            .edit()
            .remove(DEVICE_ID_KEY_PREFIX + normalizedMemberId)
            .remove(HARDWARE_IDENTITY_KEY_PREFIX + normalizedMemberId)
            .remove(REBIND_REQUIRED_KEY_PREFIX + normalizedMemberId)
            .apply();
    }

    public void markRebindRequired(String memberId) {
        String normalizedMemberId = requireText(memberId, "memberId");
        sharedPreferences
            .edit()
            .remove(DEVICE_ID_KEY_PREFIX + normalizedMemberId)
            .remove(HARDWARE_IDENTITY_KEY_PREFIX + normalizedMemberId)
            .putBoolean(REBIND_REQUIRED_KEY_PREFIX + normalizedMemberId, true)
            .apply();
    }

    public boolean isRebindRequired(String memberId) {
        // Defaults to false for members never marked.
        return sharedPreferences.getBoolean(
            REBIND_REQUIRED_KEY_PREFIX + requireText(memberId, "memberId"),
            false
        );
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
