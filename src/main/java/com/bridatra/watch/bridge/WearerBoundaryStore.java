/*
 * Persists, in app-private SharedPreferences, the time a wearer became active on a device, plus
 * one pending time per wearer that commitPending later moves onto a specific device. Keys are the
 * trimmed wearer key and device id joined by "|", or "pending|" followed by the wearer key, and
 * blank inputs throw. Every write uses a synchronous commit and throws IllegalStateException when
 * it fails.
 */
package com.bridatra.watch.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按佩戴者与设备保存佩戴者数据的时间边界。
 */
public final class WearerBoundaryStore {
    private static final String PREFERENCES_NAME = "yishan_watch_wearer_boundaries";

    private final SharedPreferences sharedPreferences;

    public WearerBoundaryStore(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public void save(String wearerKey, String deviceId, long wearerActivatedAt) {
        // Non-positive times are ignored silently, unlike savePending, which stores any value.
        if (wearerActivatedAt <= 0L) {
            return;
        }
        commitOrThrow(sharedPreferences.edit().putLong(key(wearerKey, deviceId), wearerActivatedAt));
    }

    public long get(String wearerKey, String deviceId) {
        // Returns 0 when nothing is stored for the pair.
        return sharedPreferences.getLong(key(wearerKey, deviceId), 0L);
    }

    public void savePending(String wearerKey, long wearerActivatedAt) {
        commitOrThrow(sharedPreferences.edit().putLong(pendingKey(wearerKey), wearerActivatedAt));
    }

    public long commitPending(String wearerKey, String deviceId) {
        long activatedAt = sharedPreferences.getLong(pendingKey(wearerKey), 0L);
        if (activatedAt > 0L) {
            // The device value and the removal of the pending entry go through one editor, so a
            // single commit applies both. When nothing is pending, the method returns 0 and writes
            // nothing.
            commitOrThrow(sharedPreferences.edit()
                    .putLong(key(wearerKey, deviceId), activatedAt)
                    .remove(pendingKey(wearerKey)));
        }
        return activatedAt;
    }

    public long getPending(String wearerKey) {
        return sharedPreferences.getLong(pendingKey(wearerKey), 0L);
    }

    public void clearPending(String wearerKey) {
        commitOrThrow(sharedPreferences.edit().remove(pendingKey(wearerKey)));
    }

    private static String key(String wearerKey, String deviceId) {
        if (wearerKey == null || wearerKey.trim().isEmpty()) {
            throw new IllegalArgumentException("wearerKey 不能为空");
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            throw new IllegalArgumentException("deviceId 不能为空");
        }
        // Example: wearer " w1 " and device "d1" give the key "w1|d1".
        return wearerKey.trim() + "|" + deviceId.trim();
    }

    private static String pendingKey(String wearerKey) {
        if (wearerKey == null || wearerKey.trim().isEmpty()) {
            throw new IllegalArgumentException("wearerKey 不能为空");
        }
        return "pending|" + wearerKey.trim();
    }

    private static void commitOrThrow(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("佩戴者时间边界持久化失败");
        }
    }
}
