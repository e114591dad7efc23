/*
 * Pushes a device preference JSON snapshot to the watch over a BLE session, one section at a time:
 * language, custom setting, heart warning, screen style and dial. Each step blocks the calling
 * thread on a CountDownLatch until the SDK callback fires or timeoutSeconds passes. A failing step
 * adds a short error key to a shared list. A step returns true when it succeeded or had nothing to
 * apply. apply counts the true results and turns them into a FAILED, PARTIAL or SUCCESS
 * ApplyOutcome, whose toErrorJson reports the error keys with counts.
 */
package com.bridatra.watch.preference;

import android.util.Log;

import com.google.gson.JsonObject;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.evmero.protocol.model.enums.ELanguage;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.evmero.protocol.model.settings.HeartWaringSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * 将设备偏好快照应用到 SDK。
 * 逐字段执行，单字段失败不影响其他字段。
 */
public final class DevicePreferenceApplier {

    private static final String TAG = "WatchDevicePref";

    private final EvmeroBleSession bleSession;
    private final DevicePreferenceLocalStore localStore;
    /**
     * Applied to each wait separately. One apply call can wait up to six times (custom setting
     * waits twice), so a watch that never answers can block for about six times this value.
     */
    private final long timeoutSeconds;

    public DevicePreferenceApplier(EvmeroBleSession bleSession,
                                   DevicePreferenceLocalStore localStore,
                                   long timeoutSeconds) {
        this.bleSession = bleSession;
        this.localStore = localStore;
        this.timeoutSeconds = timeoutSeconds;
    }

    /** 应用偏好快照到手表 */
    public ApplyOutcome apply(String hardwareIdentity, JsonObject document) {
        // A null snapshot sends nothing to the watch and yields SKIPPED with the reason as its
        // only error.
        if (document == null) {
            return ApplyOutcome.skipped("快照为空");
        }
        // Fixed at five because every step counts, including steps whose section is absent, which
        // return true.
        int total = 5;
        int succeeded = 0;
        List<String> errors = new ArrayList<>();

        // The steps run one after another, so a slow or timed-out step delays every later one.
        if (applyLanguage(hardwareIdentity, document, errors)) {
            succeeded++;
        }
        if (applyCustomSetting(document, errors)) {
            succeeded++;
        }
        if (applyHeartWarning(document, errors)) {
            succeeded++;
        }
        if (applyScreenStyle(document, errors)) {
            succeeded++;
        }
        // In index mode the dial step calls applyScreenStyle again. The screen style can then be
        // sent twice, and a failure there adds "screenStyle" to errors twice.
        if (applyDial(document, errors)) {
            succeeded++;
        }

        // Because absent sections count as success, zero successes means every step failed. For
        // example, with three successes and errors ["heartWarning","dial:custom"], the result is
        // PARTIAL with 3 of 5.
        if (succeeded == 0) {
            return ApplyOutcome.failed(errors);
        }
        if (!errors.isEmpty()) {
            return ApplyOutcome.partial(errors, succeeded, total);
        }
        return ApplyOutcome.success();
    }

    /**
     * An explicit non-null "language" value wins. Otherwise the local store supplies a fallback
     * for this hardware identity, and if neither yields text the step counts as done without
     * sending anything.
     */
    private boolean applyLanguage(String hardwareIdentity, JsonObject document, List<String> errors) {
        String languageCode;
        if (document.has("language") && !document.get("language").isJsonNull()) {
            languageCode = document.get("language").getAsString();
        } else {
            languageCode = localStore.resolveLanguageFallback(hardwareIdentity);
        }
        if (languageCode == null || languageCode.trim().isEmpty()) {
            Log.i(TAG, "skip language: 无可用语言");
            return true;
        }
        try {
            // valueOf needs the exact enum constant name after trimming, so a differently cased
            // code throws and is recorded as "language:invalid".
            ELanguage language = ELanguage.valueOf(languageCode.trim());
            boolean ok = awaitBoolean(cb -> bleSession.settingDeviceLanguage(language, cb));
            if (ok) {
                // The last known language is saved only after the watch confirms, so a failed send
                // leaves the stored fallback unchanged.
                localStore.saveLastKnownLanguage(hardwareIdentity, language.name());
                return true;
            }
            errors.add("language");
            return false;
        } catch (IllegalArgumentException ex) {
            errors.add("language:invalid");
            return false;
        }
    }

    /**
     * Reads the watch's current custom setting data first, so the requested section can be merged
     * with what the device reports it supports before it is sent.
     */
    private boolean applyCustomSetting(JsonObject document, List<String> errors) {
        JsonObject section = WatchDevicePreferenceDocument.getSection(document, "customSetting");
        if (section == null) {
            return true;
        }
        AtomicReference<CustomSettingData> readRef = new AtomicReference<>();
        CountDownLatch readLatch = new CountDownLatch(1);
        bleSession.readCustomSettingData(data -> {
            readRef.set(data);
            readLatch.countDown();
        });
        // On timeout or interrupt the callback may not have run, and readRef then still holds null
        // when it is passed on.
        awaitLatch(readLatch, "apply.readCustomSetting");
        section = WatchCustomSettingMapper.mergeWithCapabilities(
                section,
                WatchCustomSettingMapper.capabilitySnapshot(readRef.get()));
        // A null mapped setting means nothing could be sent, which is recorded as
        // "customSetting:empty" rather than as an SDK failure.
        CustomSetting setting = WatchCustomSettingMapper.toSdkCustomSetting(section);
        if (setting == null) {
            errors.add("customSetting:empty");
            return false;
        }
        boolean ok = awaitBoolean(cb -> bleSession.changeCustomSetting(setting, cb));
        if (!ok) {
            errors.add("customSetting");
        }
        return ok;
    }

    private boolean applyHeartWarning(JsonObject document, List<String> errors) {
        JsonObject section = WatchDevicePreferenceDocument.getSection(document, "heartWarning");
        if (section == null) {
            return true;
        }
        // Missing keys fall back to 120 high, 45 low and enabled. For example, {"heartLow":50}
        // becomes high 120, low 50, open true.
        HeartWaringSetting setting = new HeartWaringSetting(
                section.has("heartHigh") ? section.get("heartHigh").getAsInt() : 120,
                section.has("heartLow") ? section.get("heartLow").getAsInt() : 45,
                !section.has("open") || section.get("open").getAsBoolean());
        boolean ok = awaitBoolean(cb -> bleSession.settingHeartWarning(setting, cb));
        if (!ok) {
            errors.add("heartWarning");
        }
        return ok;
    }

    private boolean applyScreenStyle(JsonObject document, List<String> errors) {
        JsonObject section = WatchDevicePreferenceDocument.getSection(document, "screenStyle");
        if (section == null) {
            return true;
        }
        // A missing index means 0, and a missing or unrecognised screenType falls back to DEFAULT
        // instead of failing the step.
        int index = section.has("screenIndex") ? section.get("screenIndex").getAsInt() : 0;
        EUIFromType uiType = EUIFromType.DEFAULT;
        if (section.has("screenType")) {
            try {
                uiType = EUIFromType.valueOf(section.get("screenType").getAsString());
            } catch (IllegalArgumentException ex) {
                uiType = EUIFromType.DEFAULT;
            }
        }
        EUIFromType finalUiType = uiType;
        boolean ok = awaitBoolean(cb -> bleSession.settingScreenStyle(index, finalUiType, cb));
        if (!ok) {
            errors.add("screenStyle");
        }
        return ok;
    }

    private boolean applyDial(JsonObject document, List<String> errors) {
        JsonObject section = WatchDevicePreferenceDocument.getSection(document, "dial");
        if (section == null) {
            return true;
        }
        // Only a mode of "custom", in any letter case, takes the custom branch. A missing mode or
        // any other value applies the dial through screenStyle.
        String mode = section.has("mode") ? section.get("mode").getAsString() : "index";
        if ("custom".equalsIgnoreCase(mode)) {
            String assetPath = section.has("assetPath") ? section.get("assetPath").getAsString() : null;
            EUIFromType uiType = EUIFromType.CUSTOM;
            if (section.has("uiFromType")) {
                try {
                    uiType = EUIFromType.valueOf(section.get("uiFromType").getAsString());
                } catch (IllegalArgumentException ex) {
                    uiType = EUIFromType.CUSTOM;
                }
            }
            // uiFromType is resolved before this check, but a missing or blank asset path still
            // fails the step with "dial:assetMissing" before anything is sent.
            if (assetPath == null || assetPath.trim().isEmpty()) {
                errors.add("dial:assetMissing");
                return false;
            }
            EUIFromType finalUiType = uiType;
            boolean ok = awaitBoolean(cb -> bleSession.applyCustomDialStream(finalUiType, assetPath, cb));
            if (!ok) {
                errors.add("dial:custom");
            }
            return ok;
        }
        // 索引表盘通过 screenStyle 应用
        return applyScreenStyle(document, errors);
    }

    /**
     * Turns a callback-style SDK call into a blocking result. The holder starts false, so a
     * timeout, an interrupt or a null callback value all count as failure.
     */
    private boolean awaitBoolean(Consumer<Consumer<Boolean>> operation) {
        AtomicBoolean holder = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        operation.accept(success -> {
            holder.set(Boolean.TRUE.equals(success));
            latch.countDown();
        });
        awaitLatch(latch, "apply.sdk");
        return holder.get();
    }

    /**
     * Logs and returns instead of throwing. After an interrupt the flag is set again, so each
     * later await in the same apply throws at once and its step fails quickly.
     */
    private void awaitLatch(CountDownLatch latch, String step) {
        try {
            boolean completed = latch.await(timeoutSeconds, TimeUnit.SECONDS);
            if (!completed) {
                Log.w(TAG, step + " 超时");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log.w(TAG, step + " 被中断");
        }
    }

    /** 应用结果 */
    public static final class ApplyOutcome {
        /**
         * One of "SUCCESS", "SKIPPED", "FAILED" or "PARTIAL", set only by the factory methods
         * below.
         */
        private final String status;
        private final List<String> errors;
        /** 已成功的字段数 */
        private final int succeeded;
        /** 尝试的字段总数 */
        private final int attempted;

        /**
         * Copies the caller's list into an unmodifiable one, so later changes to the list built up
         * in apply do not reach the outcome.
         */
        private ApplyOutcome(String status, List<String> errors, int succeeded, int attempted) {
            this.status = status;
            this.errors = errors == null
                    ? Collections.emptyList()
                    : List.copyOf(errors);
            this.succeeded = succeeded;
            this.attempted = attempted;
        }

        public static ApplyOutcome success() {
            // Counts are 0 and 0 here because a success carries no error report.
            return new ApplyOutcome("SUCCESS", Collections.emptyList(), 0, 0);
        }

        public static ApplyOutcome skipped(String reason) {
            return new ApplyOutcome("SKIPPED", List.of(reason), 0, 0);
        }

        public static ApplyOutcome failed(List<String> errors) {
            // attempted is the number of error keys but at least 1. succeeded is always 0.
            return new ApplyOutcome("FAILED", errors, 0, Math.max(errors.size(), 1));
        }

        public static ApplyOutcome partial(List<String> errors, int succeeded, int attempted) {
            return new ApplyOutcome("PARTIAL", errors, succeeded, attempted);
        }

        public String getStatus() {
            return status;
        }

        public List<String> getErrors() {
            return errors;
        }

        /**
         * Returns null when there are no errors, as for SUCCESS. A SKIPPED outcome still returns a
         * map holding its reason with 0 and 0 counts.
         */
        public Map<String, Object> toErrorJson() {
            if (errors.isEmpty()) {
                return null;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("errors", new ArrayList<>(errors));
            map.put("succeeded", succeeded);
            map.put("attempted", attempted);
            return map;
        }
    }
}
