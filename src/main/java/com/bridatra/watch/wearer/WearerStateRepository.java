/*
 * Keeps a per-watch mirror of the active and target wearer in one private SharedPreferences file.
 * For each device scope it also holds up to two handover records: one in flight and one awaiting
 * backend submission. Every key is prefixed by a SHA-256 scope derived from the hardware identity.
 * A handover runs as beginHandoverTransaction, then savePreviousDataPersisted, saveDeviceCleared
 * and completeActivation, and clearPendingBackendSubmission then drops the moved record.
 * completeActivation moves the record to the backend-submission prefix in the same commit as the
 * new active wearer. Each public method is synchronized, and each writing method builds one editor
 * finished by commitOrThrow, so a call lands as one unit or throws.
 */
package com.bridatra.watch.wearer;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * <p>按设备作用域在 {@link SharedPreferences} 中持久化佩戴者状态镜像与交接事务。</p>
 *
 * <p>所有写入均通过 {@code commit()} 同步提交，提交失败时抛出 {@link IllegalStateException}。</p>
 */
public final class WearerStateRepository {
    /**
     * One file holds every device's data; devices are kept apart only by the hashed key prefix,
     * not by separate files.
     */
    private static final String PREFERENCES_NAME = "yishan_watch_wearer_state_v3";
    /**
     * This prefix and the next both use the same nine field names inside one device scope, so they
     * must stay distinct or the two records would overwrite each other.
     */
    private static final String TRANSACTION_PREFIX = "transaction.";
    private static final String BACKEND_SUBMISSION_PREFIX = "backendSubmission.";

    private final SharedPreferences preferences;

    /**
     * Resolves the preferences through the application context in private mode; only the
     * SharedPreferences handle is kept, not the context.
     */
    public WearerStateRepository(Context context) {
        this(context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        ));
    }

    /**
     * Package-private so code in the same package can supply its own SharedPreferences instance;
     * null is rejected at once instead of failing on the first read.
     */
    WearerStateRepository(SharedPreferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("preferences 不能为空");
        }
        this.preferences = preferences;
    }

    /**
     * Builds the mirror from independent keys: absent strings read as null, absent flags as false
     * and an absent version as 0, so a never-written device gives an all-empty Snapshot with
     * handoverState NONE.
     */
    public synchronized Snapshot readSnapshot(String hardwareIdentity) {
        String deviceScope = deviceScope(hardwareIdentity);
        return new Snapshot(
                readNullable(deviceScope, "activeWearerSubjectId"),
                readNullable(deviceScope, "activeWearerKey"),
                readNullable(deviceScope, "targetWearerSubjectId"),
                readNullable(deviceScope, "targetWearerKey"),
                readHandoverState(deviceScope),
                preferences.getBoolean(key(deviceScope, "profileSyncPending"), false),
                preferences.getBoolean(key(deviceScope, "logoutFinalSyncPending"), false),
                preferences.getBoolean(key(deviceScope, "sanitizeRequired"), false),
                readNullable(deviceScope, "lastActiveWearerSubjectId"),
                preferences.getLong(key(deviceScope, "version"), 0L)
        );
    }

    /**
     * Records the wearer to switch to without touching the active wearer or any transaction; a
     * null or blank value deletes its key instead of storing an empty string.
     */
    public synchronized void saveTargetWearer(
            String hardwareIdentity,
            String targetWearerSubjectId,
            String targetWearerKey
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        putNullable(editor, key(deviceScope, "targetWearerSubjectId"), targetWearerSubjectId);
        putNullable(editor, key(deviceScope, "targetWearerKey"), targetWearerKey);
        commitOrThrow(editor);
    }

    /**
     * Overwrites the active wearer and version as given, leaving target, flags and transaction
     * records alone; no comparison with the stored version is made here.
     */
    public synchronized void saveBackendAuthoritativeWearer(
            String hardwareIdentity,
            String activeWearerSubjectId,
            String activeWearerKey,
            long version
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        putNullable(editor, key(deviceScope, "activeWearerSubjectId"), activeWearerSubjectId);
        putNullable(editor, key(deviceScope, "activeWearerKey"), activeWearerKey);
        editor.putLong(key(deviceScope, "version"), version);
        commitOrThrow(editor);
    }

    public synchronized void saveProfileSyncPending(String hardwareIdentity, boolean profileSyncPending) {
        String deviceScope = deviceScope(hardwareIdentity);
        commitOrThrow(preferences.edit().putBoolean(key(deviceScope, "profileSyncPending"), profileSyncPending));
    }

    public synchronized void saveLogoutFinalSyncPending(
            String hardwareIdentity,
            boolean logoutFinalSyncPending
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        commitOrThrow(preferences.edit().putBoolean(key(deviceScope, "logoutFinalSyncPending"), logoutFinalSyncPending));
    }

    /**
     * Subject and flag go in one commit; a null or blank subject removes the
     * lastActiveWearerSubjectId key while the flag is still written.
     */
    public synchronized void saveUnbindSanitizeHint(
            String hardwareIdentity,
            String lastActiveWearerSubjectId,
            boolean sanitizeRequired
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        putNullable(editor, key(deviceScope, "lastActiveWearerSubjectId"), lastActiveWearerSubjectId);
        editor.putBoolean(key(deviceScope, "sanitizeRequired"), sanitizeRequired);
        commitOrThrow(editor);
    }

    /**
     * Drops only the backend-submission record written by completeActivation; handoverState and
     * any in-flight record stay as they are.
     */
    public synchronized void clearPendingBackendSubmission(String hardwareIdentity) {
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        removeTransaction(editor, deviceScope, BACKEND_SUBMISSION_PREFIX);
        commitOrThrow(editor);
    }

    /**
     * Writes the whole record under the transaction prefix and copies its stage into handoverState
     * in the same commit. A record already there is overwritten field by field, and null strings
     * remove their keys, so no stale field from it survives.
     */
    public synchronized void beginHandoverTransaction(
            String hardwareIdentity,
            PendingHandoverTransaction pendingTransaction
    ) {
        if (pendingTransaction == null) {
            throw new IllegalArgumentException("pendingTransaction 不能为空");
        }
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        writeTransaction(editor, deviceScope, TRANSACTION_PREFIX, pendingTransaction);
        editor.putString(key(deviceScope, "handoverState"), pendingTransaction.getStage().name());
        commitOrThrow(editor);
    }

    /**
     * Returns null when no in-flight handover is stored for this device.
     */
    public synchronized PendingHandoverTransaction readPendingHandoverTransaction(String hardwareIdentity) {
        return readTransaction(deviceScope(hardwareIdentity), TRANSACTION_PREFIX);
    }

    /**
     * Returns the record completeActivation set aside, or null once it has been cleared.
     */
    public synchronized PendingHandoverTransaction readPendingBackendSubmission(String hardwareIdentity) {
        return readTransaction(deviceScope(hardwareIdentity), BACKEND_SUBMISSION_PREFIX);
    }

    /**
     * Moves the in-flight record to CLEARING_DEVICE and keeps its activatedAt. The current stage
     * is not checked first, and the call throws IllegalStateException when no record exists.
     */
    public synchronized void savePreviousDataPersisted(String hardwareIdentity) {
        updatePendingStage(hardwareIdentity, WatchHandoverState.CLEARING_DEVICE, null);
    }

    /**
     * 0 is what start() stores and what readTransaction returns for a missing key, so accepting it
     * would look the same as never activated.
     */
    public synchronized void saveDeviceCleared(String hardwareIdentity, long activatedAt) {
        if (activatedAt <= 0L) {
            throw new IllegalArgumentException("activatedAt 必须大于 0");
        }
        updatePendingStage(hardwareIdentity, WatchHandoverState.ACTIVATING_TARGET, activatedAt);
    }

    /**
     * Only the device-level handoverState becomes FAILED; the stored record keeps its own stage
     * and is still returned by readPendingHandoverTransaction, so later stage updates still work
     * on it.
     */
    public synchronized void markHandoverFailed(String hardwareIdentity) {
        String deviceScope = deviceScope(hardwareIdentity);
        requirePendingTransaction(deviceScope);
        commitOrThrow(preferences.edit().putString(key(deviceScope, "handoverState"), WatchHandoverState.FAILED.name()));
    }

    /**
     * <p>将待处理交接事务的目标佩戴者写为当前佩戴者，并把事务转存为待提交后端的记录。</p>
     */
    public synchronized void completeActivation(
            String hardwareIdentity,
            String targetWearerSubjectId,
            String targetWearerKey,
            boolean profileSyncPending
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        // withTarget swaps in the validated caller target and keeps id, previous wearer, device,
        // expected version, stage and activatedAt; a blank subject throws before any editor
        // exists.
        PendingHandoverTransaction transaction = requirePendingTransaction(deviceScope).withTarget(
                requireNonBlank(targetWearerSubjectId, "targetWearerSubjectId"),
                targetWearerKey
        );
        // One editor carries every change, so the new active wearer, reset flags, NONE state and
        // moved record commit together or not at all. The version key is not written, so
        // Snapshot.getVersion still shows the last backend value.
        SharedPreferences.Editor editor = preferences.edit();
        putNullable(editor, key(deviceScope, "activeWearerSubjectId"), transaction.getTargetWearerSubjectId());
        putNullable(editor, key(deviceScope, "activeWearerKey"), transaction.getTargetWearerKey());
        putNullable(editor, key(deviceScope, "targetWearerSubjectId"), transaction.getTargetWearerSubjectId());
        putNullable(editor, key(deviceScope, "targetWearerKey"), transaction.getTargetWearerKey());
        editor.putBoolean(key(deviceScope, "profileSyncPending"), profileSyncPending);
        // Activation clears the sanitize flag but leaves lastActiveWearerSubjectId as it was.
        editor.putBoolean(key(deviceScope, "sanitizeRequired"), false);
        editor.putString(key(deviceScope, "handoverState"), WatchHandoverState.NONE.name());
        // The copy keeps the stage the in-flight record had, for example ACTIVATING_TARGET after
        // saveDeviceCleared, because withTarget does not change it.
        writeTransaction(editor, deviceScope, BACKEND_SUBMISSION_PREFIX, transaction);
        // The prefixes differ, so removing the in-flight fields cannot erase the copy written just
        // above.
        removeTransaction(editor, deviceScope, TRANSACTION_PREFIX);
        commitOrThrow(editor);
    }

    /**
     * Both records go and handoverState returns to NONE, but the active and target wearer mirror
     * is kept.
     */
    public synchronized void clearPendingHandoverTransaction(String hardwareIdentity) {
        String deviceScope = deviceScope(hardwareIdentity);
        SharedPreferences.Editor editor = preferences.edit();
        removeTransaction(editor, deviceScope, TRANSACTION_PREFIX);
        removeTransaction(editor, deviceScope, BACKEND_SUBMISSION_PREFIX);
        editor.putString(key(deviceScope, "handoverState"), WatchHandoverState.NONE.name());
        commitOrThrow(editor);
    }

    /**
     * Shared by both stage transitions: it rebuilds the in-flight record with the new stage and
     * rewrites all nine fields plus handoverState in one commit, while a null activatedAt keeps
     * the stored value via withStage.
     */
    private void updatePendingStage(
            String hardwareIdentity,
            WatchHandoverState stage,
            Long activatedAt
    ) {
        String deviceScope = deviceScope(hardwareIdentity);
        PendingHandoverTransaction transaction = requirePendingTransaction(deviceScope)
                .withStage(stage, activatedAt);
        SharedPreferences.Editor editor = preferences.edit();
        writeTransaction(editor, deviceScope, TRANSACTION_PREFIX, transaction);
        editor.putString(key(deviceScope, "handoverState"), stage.name());
        commitOrThrow(editor);
    }

    /**
     * Called before any editor is opened, so when no handover is in flight the caller gets
     * IllegalStateException and nothing is written.
     */
    private PendingHandoverTransaction requirePendingTransaction(String deviceScope) {
        PendingHandoverTransaction transaction = readTransaction(deviceScope, TRANSACTION_PREFIX);
        if (transaction == null) {
            throw new IllegalStateException("不存在可更新的佩戴者交接事务");
        }
        return transaction;
    }

    /**
     * <p>没有事务编号时返回 {@code null}；阶段值缺失或无法识别时按 {@code FAILED} 处理。</p>
     */
    private PendingHandoverTransaction readTransaction(
            String deviceScope,
            String transactionPrefix
    ) {
        // transactionId marks presence: without it, any other fields left under this prefix are
        // ignored.
        String transactionId = readNullable(deviceScope, transactionPrefix + "transactionId");
        if (transactionId == null) {
            return null;
        }
        String stageValue = preferences.getString(
                key(deviceScope, transactionPrefix + "stage"),
                WatchHandoverState.FAILED.name()
        );
        WatchHandoverState stage;
        try {
            stage = WatchHandoverState.valueOf(stageValue);
        } catch (IllegalArgumentException ignored) {
            stage = WatchHandoverState.FAILED;
        }
        // The constructor validates again, so a stored record with a missing or blank
        // targetWearerSubjectId or deviceId throws IllegalArgumentException here instead of
        // returning null; missing long fields read as 0.
        return new PendingHandoverTransaction(
                transactionId,
                readNullable(deviceScope, transactionPrefix + "previousAccountId"),
                readNullable(deviceScope, transactionPrefix + "previousWearerSubjectId"),
                readNullable(deviceScope, transactionPrefix + "targetWearerSubjectId"),
                readNullable(deviceScope, transactionPrefix + "targetWearerKey"),
                readNullable(deviceScope, transactionPrefix + "deviceId"),
                preferences.getLong(key(deviceScope, transactionPrefix + "expectedVersion"), 0L),
                stage,
                preferences.getLong(key(deviceScope, transactionPrefix + "activatedAt"), 0L)
        );
    }

    private void writeTransaction(
            SharedPreferences.Editor editor,
            String deviceScope,
            String transactionPrefix,
            PendingHandoverTransaction transaction
    ) {
        // putString is used directly because the constructor has already required a non-blank id.
        editor.putString(key(deviceScope, transactionPrefix + "transactionId"), transaction.getTransactionId());
        putNullable(
                editor,
                key(deviceScope, transactionPrefix + "previousAccountId"),
                transaction.getPreviousAccountId()
        );
        putNullable(
                editor,
                key(deviceScope, transactionPrefix + "previousWearerSubjectId"),
                transaction.getPreviousWearerSubjectId()
        );
        putNullable(
                editor,
                key(deviceScope, transactionPrefix + "targetWearerSubjectId"),
                transaction.getTargetWearerSubjectId()
        );
        putNullable(
                editor,
                key(deviceScope, transactionPrefix + "targetWearerKey"),
                transaction.getTargetWearerKey()
        );
        putNullable(editor, key(deviceScope, transactionPrefix + "deviceId"), transaction.getDeviceId());
        // Longs are always written, so an activatedAt of 0 is stored explicitly instead of being
        // removed.
        editor.putLong(key(deviceScope, transactionPrefix + "expectedVersion"), transaction.getExpectedVersion());
        editor.putString(key(deviceScope, transactionPrefix + "stage"), transaction.getStage().name());
        editor.putLong(key(deviceScope, transactionPrefix + "activatedAt"), transaction.getActivatedAt());
    }

    private void removeTransaction(
            SharedPreferences.Editor editor,
            String deviceScope,
            String transactionPrefix
    ) {
        // This list must match the nine fields writeTransaction and readTransaction use; a field
        // missing here would outlive a cleared record.
        for (String fieldName : new String[]{
                "transactionId",
                "previousAccountId",
                "previousWearerSubjectId",
                "targetWearerSubjectId",
                "targetWearerKey",
                "deviceId",
                "expectedVersion",
                "stage",
                "activatedAt"
        }) {
            editor.remove(key(deviceScope, transactionPrefix + fieldName));
        }
    }

    /**
     * <p>未保存时为 {@code NONE}，无法识别的值按 {@code FAILED} 处理。</p>
     */
    private WatchHandoverState readHandoverState(String deviceScope) {
        String state = preferences.getString(
                key(deviceScope, "handoverState"),
                WatchHandoverState.NONE.name()
        );
        try {
            return WatchHandoverState.valueOf(state);
        } catch (IllegalArgumentException ignored) {
            return WatchHandoverState.FAILED;
        }
    }

    /**
     * Each string read goes through trimToNull, so a blank stored value reads back as null, the
     * same as a key putNullable removed.
     */
    private String readNullable(String deviceScope, String fieldName) {
        return WearerReconciliationPolicy.trimToNull(
                preferences.getString(key(deviceScope, fieldName), null)
        );
    }

    /**
     * <p>写入去除首尾空白后的值；值为空或空白时删除该键。</p>
     */
    private static void putNullable(
            SharedPreferences.Editor editor,
            String preferenceKey,
            String value
    ) {
        String normalized = WearerReconciliationPolicy.trimToNull(value);
        if (normalized == null) {
            editor.remove(preferenceKey);
        } else {
            editor.putString(preferenceKey, normalized);
        }
    }

    /**
     * Example: a 64-hex scope and the field transaction.stage give scope + ".transaction.stage";
     * the scope is pure hex, so its own characters never contain the dot.
     */
    private static String key(String deviceScope, String fieldName) {
        return deviceScope + "." + fieldName;
    }

    /**
     * <p>以大写硬件标识的 SHA-256 十六进制摘要作为该设备的存储键前缀。</p>
     */
    private static String deviceScope(String hardwareIdentity) {
        // requireNonBlank trims, then upper-casing with the root locale makes " aa:bb " and
        // "AA:BB" hash to the same scope whatever the device locale is.
        String normalizedIdentity =
                requireNonBlank(hardwareIdentity, "hardwareIdentity").toUpperCase(Locale.ROOT);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizedIdentity.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes, so the scope is always 64 lowercase hex characters.
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // The & 0xff mask maps bytes to 0–255, so byte -1 prints as ff rather than a
                // sign-extended value.
                builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide SHA-256, so this branch only guards against a
            // nonconforming runtime.
            throw new IllegalStateException("运行环境缺少 SHA-256", ex);
        }
    }

    /**
     * Returns the normalized value so callers store and hash that form, not the raw input.
     */
    private static String requireNonBlank(String value, String fieldName) {
        String normalized = WearerReconciliationPolicy.trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return normalized;
    }

    /**
     * commit() is synchronous and returns false when the write fails; that false becomes
     * IllegalStateException, so a caller never continues as if the data were saved.
     */
    private static void commitOrThrow(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("佩戴状态镜像持久化失败");
        }
    }

    /**
     * <p>某一设备作用域下佩戴状态的只读快照。</p>
     */
    public static final class Snapshot {
        private final String activeWearerSubjectId;
        private final String activeWearerKey;
        private final String targetWearerSubjectId;
        private final String targetWearerKey;
        private final WatchHandoverState handoverState;
        private final boolean profileSyncPending;
        private final boolean logoutFinalSyncPending;
        private final boolean sanitizeRequired;
        private final String lastActiveWearerSubjectId;
        /**
         * Holds the value last passed to saveBackendAuthoritativeWearer, or 0 when none was saved.
         */
        private final long version;

        /**
         * Private, so only readSnapshot builds snapshots, and every string it passes has already
         * been through trimToNull.
         */
        private Snapshot(
                String activeWearerSubjectId,
                String activeWearerKey,
                String targetWearerSubjectId,
                String targetWearerKey,
                WatchHandoverState handoverState,
                boolean profileSyncPending,
                boolean logoutFinalSyncPending,
                boolean sanitizeRequired,
                String lastActiveWearerSubjectId,
                long version
        ) {
            this.activeWearerSubjectId = activeWearerSubjectId;
            this.activeWearerKey = activeWearerKey;
            this.targetWearerSubjectId = targetWearerSubjectId;
            this.targetWearerKey = targetWearerKey;
            this.handoverState = handoverState;
            this.profileSyncPending = profileSyncPending;
            this.logoutFinalSyncPending = logoutFinalSyncPending;
            this.sanitizeRequired = sanitizeRequired;
            this.lastActiveWearerSubjectId = lastActiveWearerSubjectId;
            this.version = version;
        }

        public String getActiveWearerSubjectId() {
            return activeWearerSubjectId;
        }

        public String getActiveWearerKey() {
            return activeWearerKey;
        }

        public String getTargetWearerSubjectId() {
            return targetWearerSubjectId;
        }

        public String getTargetWearerKey() {
            return targetWearerKey;
        }

        public WatchHandoverState getHandoverState() {
            return handoverState;
        }

        public boolean isProfileSyncPending() {
            return profileSyncPending;
        }

        public boolean isLogoutFinalSyncPending() {
            return logoutFinalSyncPending;
        }

        public boolean isSanitizeRequired() {
            return sanitizeRequired;
        }

        public String getLastActiveWearerSubjectId() {
            return lastActiveWearerSubjectId;
        }

        public long getVersion() {
            return version;
        }
    }

    /**
     * <p>不可变的佩戴者交接事务；阶段为空时按 {@code FAILED} 处理。</p>
     */
    public static final class PendingHandoverTransaction {
        private final String transactionId;
        private final String previousAccountId;
        private final String previousWearerSubjectId;
        private final String targetWearerSubjectId;
        private final String targetWearerKey;
        private final String deviceId;
        private final long expectedVersion;
        private final WatchHandoverState stage;
        private final long activatedAt;

        private PendingHandoverTransaction(
                String transactionId,
                String previousAccountId,
                String previousWearerSubjectId,
                String targetWearerSubjectId,
                String targetWearerKey,
                String deviceId,
                long expectedVersion,
                WatchHandoverState stage,
                long activatedAt
        ) {
            // Every creation path runs this constructor (start, withStage, withTarget and
            // readTransaction), so transactionId, targetWearerSubjectId and deviceId are never
            // blank in any instance.
            this.transactionId = requireNonBlank(transactionId, "transactionId");
            this.previousAccountId = WearerReconciliationPolicy.trimToNull(previousAccountId);
            this.previousWearerSubjectId =
                    WearerReconciliationPolicy.trimToNull(previousWearerSubjectId);
            this.targetWearerSubjectId =
                    requireNonBlank(targetWearerSubjectId, "targetWearerSubjectId");
            this.targetWearerKey = WearerReconciliationPolicy.trimToNull(targetWearerKey);
            this.deviceId = requireNonBlank(deviceId, "deviceId");
            this.expectedVersion = expectedVersion;
            this.stage = stage == null ? WatchHandoverState.FAILED : stage;
            // activatedAt is not checked here; saveDeviceCleared is where non-positive values are
            // rejected.
            this.activatedAt = activatedAt;
        }

        /**
         * <p>创建处于 {@code SYNCING_PREVIOUS} 阶段、尚未激活的新事务。</p>
         */
        public static PendingHandoverTransaction start(
                String transactionId,
                String previousAccountId,
                String previousWearerSubjectId,
                String targetWearerSubjectId,
                String targetWearerKey,
                String deviceId,
                long expectedVersion
        ) {
            // The only public way to make a record; activatedAt stays 0 until saveDeviceCleared
            // supplies a positive value.
            return new PendingHandoverTransaction(
                    transactionId,
                    previousAccountId,
                    previousWearerSubjectId,
                    targetWearerSubjectId,
                    targetWearerKey,
                    deviceId,
                    expectedVersion,
                    WatchHandoverState.SYNCING_PREVIOUS,
                    0L
            );
        }

        /**
         * <p>{@code nextActivatedAt} 为 {@code null} 时保留原激活时间。</p>
         */
        PendingHandoverTransaction withStage(WatchHandoverState nextStage, Long nextActivatedAt) {
            // Example: a CLEARING_DEVICE record with activatedAt 0 given (ACTIVATING_TARGET, 1700)
            // becomes ACTIVATING_TARGET with 1700; given (CLEARING_DEVICE, null) it keeps 0.
            return new PendingHandoverTransaction(
                    transactionId,
                    previousAccountId,
                    previousWearerSubjectId,
                    targetWearerSubjectId,
                    targetWearerKey,
                    deviceId,
                    expectedVersion,
                    nextStage,
                    nextActivatedAt == null ? activatedAt : nextActivatedAt
            );
        }

        PendingHandoverTransaction withTarget(String nextTargetWearerSubjectId, String nextTargetWearerKey) {
            // The new target passes through the constructor again, so a blank subject throws and a
            // blank key becomes null.
            return new PendingHandoverTransaction(
                    transactionId,
                    previousAccountId,
                    previousWearerSubjectId,
                    nextTargetWearerSubjectId,
                    nextTargetWearerKey,
                    deviceId,
                    expectedVersion,
                    stage,
                    activatedAt
            );
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getPreviousAccountId() {
            return previousAccountId;
        }

        public String getPreviousWearerSubjectId() {
            return previousWearerSubjectId;
        }

        public String getTargetWearerSubjectId() {
            return targetWearerSubjectId;
        }

        public String getTargetWearerKey() {
            return targetWearerKey;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public long getExpectedVersion() {
            return expectedVersion;
        }

        public WatchHandoverState getStage() {
            return stage;
        }

        public long getActivatedAt() {
            return activatedAt;
        }
    }
}
