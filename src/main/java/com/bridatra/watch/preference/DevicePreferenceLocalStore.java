/*
 * Keeps small per-device values in an app-private SharedPreferences file: the last known phone
 * language and a pending debounce flag. Each key is a fixed prefix plus the trimmed
 * hardwareIdentity, so every device gets its own entries. Writes use apply(), which commits to
 * disk asynchronously.
 */
package com.bridatra.watch.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Objects;

/**
 * 设备偏好相关的极小本地策略存储（防抖遗留标记、最后已知手机语言）。
 */
public final class DevicePreferenceLocalStore {
    private static final String PREF_NAME = "watch_device_preference_local";
    private static final String KEY_PENDING_DEBOUNCE_PREFIX = "debouncePending:";
    private static final String KEY_LAST_KNOWN_LANGUAGE_PREFIX = "lastKnownLanguage:";

    private final SharedPreferences preferences;

    public DevicePreferenceLocalStore(Context context) {
        // Uses the application context, so the store does not keep the caller's context alive.
        this.preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** 读取最后已知手机语言（有持久值则返回，无则 null）。 */
    public String getLastKnownLanguage(String hardwareIdentity) {
        return readNullable(KEY_LAST_KNOWN_LANGUAGE_PREFIX + normalizeKey(hardwareIdentity));
    }

    /** 保存最后已知手机语言。 */
    public void saveLastKnownLanguage(String hardwareIdentity, String language) {
        // A null or blank language is ignored, and the previously stored value stays.
        if (language == null || language.trim().isEmpty()) {
            return;
        }
        preferences.edit().putString(KEY_LAST_KNOWN_LANGUAGE_PREFIX + normalizeKey(hardwareIdentity), language.trim()).apply();
    }

    /** 优先持久化语言；否则依据系统 Locale 粗略映射。 */
    public String resolveLanguageFallback(String hardwareIdentity) {
        // A stored language wins. Otherwise the default locale decides: any "zh" locale (for
        // example zh_TW) gives "CHINA" and everything else gives "ENGLISH". The fallback is not
        // persisted.
        String cached = getLastKnownLanguage(hardwareIdentity);
        if (cached != null) {
            return cached;
        }
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "ENGLISH";
        }
        return "zh".equalsIgnoreCase(locale.getLanguage()) ? "CHINA" : "ENGLISH";
    }

    public boolean isDebouncePending(String hardwareIdentity) {
        // Defaults to false for a device that was never marked.
        return preferences.getBoolean(KEY_PENDING_DEBOUNCE_PREFIX + normalizeKey(hardwareIdentity), false);
    }

    public void markDebouncePending(String hardwareIdentity, boolean pending) {
        preferences.edit().putBoolean(KEY_PENDING_DEBOUNCE_PREFIX + normalizeKey(hardwareIdentity), pending).apply();
    }

    private String readNullable(String key) {
        String value = preferences.getString(key, null);
        // A stored blank string is treated as absent.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String normalizeKey(String hardwareIdentity) {
        // A null identity throws NullPointerException. " abc " and "abc" map to the same key.
        return Objects.requireNonNull(hardwareIdentity, "hardwareIdentity 不能为空").trim();
    }
}
