/*
 * Builds a standard preference document by reading custom settings, heart-rate warning and screen
 * style from the watch session one after another. Each read blocks for up to timeoutSeconds. Each
 * result becomes its own section, and a read that fails or times out leaves its section out. The
 * language comes from the local store, not the watch. A SHA-256 fingerprint of the capabilities
 * section is stored in meta, and fingerprintFromSnapshot reads it back.
 */
package com.bridatra.watch.preference;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.evmero.protocol.model.datas.HeartWaringData;
import com.evmero.protocol.model.datas.ScreenStyleData;
import com.evmero.protocol.model.settings.CustomSettingData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 从手表 SDK 读取设备偏好快照并映射到标准 {@code configJson}。
 */
public final class DevicePreferenceSnapshotReader {
    private static final String TAG = "WatchDevicePref";

    private final EvmeroBleSession bleSession;
    private final DevicePreferenceLocalStore localStore;
    private final long timeoutSeconds;

    public DevicePreferenceSnapshotReader(
            EvmeroBleSession bleSession,
            DevicePreferenceLocalStore localStore,
            long timeoutSeconds) {
        this.bleSession = bleSession;
        this.localStore = localStore;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * 读取手表侧配置并写入标准文档（缺失字段不写）。
     */
    public JsonObject readSnapshot(String hardwareIdentity) {
        JsonObject document = WatchDevicePreferenceDocument.emptyDocument();
        JsonObject meta = new JsonObject();
        // meta is attached first and filled afterwards. The document holds the same JsonObject, so
        // the later additions appear in it.
        document.add("meta", meta);

        // The reads run sequentially, so readSnapshot can block for up to three times
        // timeoutSeconds.
        CustomSettingData custom = awaitCustomSetting();
        if (custom != null) {
            document.add("customSetting", WatchCustomSettingMapper.toJson(custom));
            JsonObject capabilities = WatchCustomSettingMapper.capabilitySnapshot(custom);
            meta.add("capabilities", capabilities);
        }

        HeartWaringData heartWarning = awaitHeartWarning();
        if (heartWarning != null) {
            JsonObject section = new JsonObject();
            section.addProperty("open", heartWarning.isOpen());
            section.addProperty("heartHigh", heartWarning.getHeartHigh());
            section.addProperty("heartLow", heartWarning.getHeartLow());
            document.add("heartWarning", section);
        }

        // Only the cached language is used. With nothing cached the document has no language key.
        String lastKnownLanguage = localStore.getLastKnownLanguage(hardwareIdentity);
        if (lastKnownLanguage != null) {
            document.addProperty("language", lastKnownLanguage);
        }

        ScreenStyleData screenStyle = awaitScreenStyle();
        if (screenStyle != null) {
            JsonObject style = new JsonObject();
            style.addProperty("screenIndex", screenStyle.getScreenIndex());
            if (screenStyle.getScreenType() != null) {
                style.addProperty("screenType", screenStyle.getScreenType().name());
            }
            WatchDevicePreferenceDocument.writeIntArray(style, "watchIdArr", screenStyle.getWatchIDArr());
            document.add("screenStyle", style);

            // The dial section is derived from the same screen style data, with mode fixed to
            // "index".
            JsonObject dial = new JsonObject();
            dial.addProperty("mode", "index");
            dial.addProperty("screenIndex", screenStyle.getScreenIndex());
            if (screenStyle.getScreenType() != null) {
                dial.addProperty("uiFromType", screenStyle.getScreenType().name());
            }
            document.add("dial", dial);
        }

        // Without custom settings, capabilities is null, fingerprint returns null and the property
        // is stored as JSON null.
        meta.addProperty("capabilitiesFingerprint", fingerprint(meta.getAsJsonObject("capabilities")));
        return document;
    }

    /** 从标准文档取能力指纹，缺失时按能力段重算。 */
    public String fingerprintFromSnapshot(JsonObject snapshot) {
        JsonObject meta = WatchDevicePreferenceDocument.getSection(snapshot, "meta");
        JsonElement stored = meta == null ? null : meta.get("capabilitiesFingerprint");
        if (stored != null && !stored.isJsonNull()) {
            // A stored fingerprint takes precedence. It is recomputed from the capabilities
            // section only when the key is absent or null.
            return stored.getAsString();
        }
        // Reached when the key is missing or JSON null. With no capabilities section either, the
        // result is null.
        JsonObject capabilities = meta == null ? null : WatchDevicePreferenceDocument.getSection(meta, "capabilities");
        return fingerprint(capabilities);
    }

    /**
     * The callback may run on another thread, and the AtomicReference hands its value back. After
     * a timeout this returns null unless the callback already ran, and a later callback is
     * ignored.
     */
    private CustomSettingData awaitCustomSetting() {
        AtomicReference<CustomSettingData> reference = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        bleSession.readCustomSettingData(data -> {
            reference.set(data);
            latch.countDown();
        });
        awaitLatch(latch, "readCustomSetting");
        return reference.get();
    }

    private HeartWaringData awaitHeartWarning() {
        AtomicReference<HeartWaringData> reference = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        bleSession.readHeartWarningSetting(data -> {
            reference.set(data);
            latch.countDown();
        });
        awaitLatch(latch, "readHeartWarning");
        return reference.get();
    }

    private ScreenStyleData awaitScreenStyle() {
        AtomicReference<ScreenStyleData> reference = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        bleSession.readScreenStyleData(data -> {
            reference.set(data);
            latch.countDown();
        });
        awaitLatch(latch, "readScreenStyle");
        return reference.get();
    }

    /**
     * A timeout or interrupt is only logged, and the caller continues with whatever the reference
     * holds.
     */
    private void awaitLatch(CountDownLatch latch, String step) {
        try {
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                Log.w(TAG, step + " 超时");
            }
        } catch (InterruptedException exception) {
            // Restoring the interrupt flag makes any later await throw at once, so the remaining
            // reads are skipped too.
            Thread.currentThread().interrupt();
            Log.w(TAG, step + " 被中断");
        }
    }

    /**
     * The hash covers capabilities.toString(), so the same values added in a different key order
     * give a different fingerprint. The 32-byte digest becomes 64 lowercase hex characters.
     */
    private static String fingerprint(JsonObject capabilities) {
        if (capabilities == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(capabilities.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String firmwareVersion(VerifiedEvmeroSessionSnapshot snapshot) {
        return snapshot == null ? null : snapshot.getFirmwareVersion();
    }
}
