package com.bridatra.watch.bridge;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bridatra.watch.preference.DevicePreferenceApplier;
import com.bridatra.watch.preference.DevicePreferenceDebouncer;
import com.bridatra.watch.preference.DevicePreferenceHttpClient;
import com.bridatra.watch.preference.DevicePreferenceLocalStore;
import com.bridatra.watch.preference.DevicePreferenceSnapshotReader;
import com.bridatra.watch.scheduling.WatchUploadScheduler;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.security.DeviceBindingHttpClient;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.bridatra.watch.wearer.HandoverOutboxSubmitter;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchSessionTokenHolder;
import com.bridatra.watch.wearer.WearerReconciliationCoordinator;
import com.bridatra.watch.wearer.WearerStateRepository;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

@CapacitorPlugin(
        name = "EvmeroWatch",
        permissions = {
            @Permission(
                    alias = "bluetooth",
                    strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
            ),
            @Permission(
                    alias = "location",
                    strings = {"android.permission.ACCESS_FINE_LOCATION"}
            )
        }
)
public final class EvmeroWatchPlugin extends Plugin {
    private EvmeroBleSession bleSession;
    private AndroidKeystoreCredentialStore credentialStore;
    private WatchBindingStateStore bindingStateStore;
    private DevicePreferenceLocalStore devicePreferenceLocalStore;
    private DevicePreferenceDebouncer devicePreferenceDebouncer;
    private WearerStateRepository wearerStateRepository;
    private final WatchUploadScheduler watchUploadScheduler = new WatchUploadScheduler();
    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
    private final WatchLifecycleTaskRunner lifecycleTaskRunner = new WatchLifecycleTaskRunner(lifecycleExecutor);
    private final AtomicReference<WatchWearerDeviceIdentity> verifiedDeviceIdentity = new AtomicReference<>();
    // Volatile because it is read from tasks on the lifecycle runner as well as from plugin calls.
    private volatile String sessionUserAccessToken;

    // Upload cancel, credential removal and metric deletion need the full account, wearer and
    // device triple, so they run only for a complete identity. The member's binding state is
    // cleared in every case.
    private void clearBindingScopeAfterUnbind(
            final WatchBindingScope bindingScope,
            final WatchMemberContext memberContext
    ) {
        if (memberContext != null && memberContext.hasCompleteWearerIdentity()) {
            watchUploadScheduler.cancel(getContext(), memberContext.getAccountId());
            credentialStore.clear(
                    memberContext.getAccountId(), memberContext.getWearerSubjectId(), bindingScope.getDeviceId());
            watchSyncDatabase().watchMetricRecordDao().deleteByOwnership(
                    memberContext.getAccountId(),
                    memberContext.getWearerSubjectId(),
                    bindingScope.getDeviceId()
            );
        }
        bindingStateStore.clear(bindingScope.getMemberId());
    }

    // Returns without touching anything, binding state included, when the member context is
    // incomplete. If the lifecycle holds no current binding, the device id stored for the member
    // is used, so artifacts of a binding restored from storage are cleared too.
    private void clearLocalBindingArtifacts(final WatchMemberContext memberContext) {
        if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
            return;
        }
        final String memberId = memberContext.getMemberId();
        WatchBindingScope bindingScope = bindingLifecycle.unbind();
        if (bindingScope == null) {
            final String storedDeviceId = bindingStateStore.load(memberId);
            if (!isBlank(storedDeviceId)) {
                bindingScope = new WatchBindingScope(memberId, storedDeviceId);
            }
        }
        watchUploadScheduler.cancel(getContext(), memberContext.getAccountId());
        if (bindingScope != null) {
            clearBindingScopeAfterUnbind(bindingScope, memberContext);
        } else {
            bindingStateStore.clear(memberId);
        }
    }

    // Drops only the sync credential. Binding state and stored metrics stay. bindingScope must be
    // non-null whenever the member identity is complete.
    private void revokeLocalSyncCredential(
            final WatchBindingScope bindingScope,
            final WatchMemberContext memberContext
    ) {
        if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
            return;
        }
        credentialStore.clear(
                memberContext.getAccountId(), memberContext.getWearerSubjectId(), bindingScope.getDeviceId());
    }

    // Blocks the calling thread for up to 15 seconds while the watch clears its data. It returns
    // true only when the callback reports Boolean.TRUE in time. A timeout, an interrupt, or a
    // callback of false or null all count as failure.
    private boolean clearDeviceDataAndWait() {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean clearedFlag = new AtomicBoolean();

        bleSession.clearDeviceData(cleared -> {
            clearedFlag.set(Boolean.TRUE.equals(cleared));
            latch.countDown();
        });

        try {
            // A callback that arrives after the timeout still sets the flag, but nothing reads it,
            // so a late success is still reported as false.
            if (!latch.await(15L, TimeUnit.SECONDS)) {
                return false;
            }
            return clearedFlag.get();
        } catch (final InterruptedException exception) {
            // Restore the interrupt flag so callers further up still see the interruption after
            // this returns false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 解绑前保存设备偏好到后端。
     *
     * @return true 表示偏好已成功保存（或无需保存，如身份字段缺失），false 表示保存失败
     */
    private boolean saveDevicePreferenceBeforeUnbind(
            final String userAccessToken,
            final String memberId,
            final WatchBindingSnapshot bindingSnapshot
    ) {
        // With no resolvable identity there is nothing to save. true is returned so the caller's
        // unbind is not blocked.
        final WatchWearerDeviceIdentity identity =
                resolvePreferenceDeviceIdentity(bindingSnapshot);
        if (identity == null) {
            logPluginOp("preference.save", "skip=missing-device-identity");
            return true;
        }
        try {
            final DevicePreferenceSnapshotReader snapshotReader = new DevicePreferenceSnapshotReader(
                    bleSession,
                    devicePreferenceLocalStore,
                    15L
            );
            final JsonObject deviceConfig = snapshotReader.readSnapshot(identity.getHardwareIdentity());
            final VerifiedEvmeroSessionSnapshot sessionSnapshot = bleSession.getVerifiedSessionSnapshot();
            final DevicePreferenceHttpClient httpClient =
                    new DevicePreferenceHttpClient(new OkHttpClient(), new Gson());
            httpClient.saveSnapshot(
                    apiUrlFactory().devicePreferences(memberId),
                    userAccessToken,
                    httpClient.buildSaveRequest(
                            resolveVendorCode(identity.getHardwareIdentity()),
                            identity.getHardwareIdentity(),
                            deviceConfig,
                            snapshotReader.fingerprintFromSnapshot(deviceConfig),
                            DevicePreferenceSnapshotReader.firmwareVersion(sessionSnapshot),
                            bindingSnapshot.getDeviceId()
                    )
            );
            // The language is cached only after the backend accepted the snapshot, so the local
            // hint never runs ahead of the saved preference.
            final String lastLang = deviceConfig.has("language") && !deviceConfig.get("language").isJsonNull()
                    ? deviceConfig.get("language").getAsString() : null;
            if (lastLang != null) {
                devicePreferenceLocalStore.saveLastKnownLanguage(identity.getHardwareIdentity(), lastLang);
            }
            logPluginOpOk("preference.save", "identity=" + identity.getHardwareIdentity() + " unbind=true");
            return true;
        } catch (final IOException exception) {
            logPluginOpFail(
                    "preference.save",
                    "PREFERENCE_SAVE_FAILED",
                    "解绑前保存设备偏好失败",
                    exception.getMessage()
            );
            return false;
        } catch (final RuntimeException exception) {
            logPluginOpFail(
                    "preference.save",
                    "PREFERENCE_READ_FAILED",
                    "解绑前读取设备偏好失败",
                    exception.getMessage()
            );
            return false;
        }
    }

    private void applyDevicePreferenceAfterReconcile(final WatchWearerDeviceIdentity deviceIdentity) {
        if (deviceIdentity == null) {
            return;
        }
        // Token and binding are captured here, before the task is queued, so the background task
        // keeps using them even if logout or unbind clears the fields meanwhile.
        final String userAccessToken = sessionUserAccessToken;
        final WatchBindingScope bindingScope = bindingLifecycle.currentBinding();
        if (isBlank(userAccessToken) || bindingScope == null) {
            logPluginOp("preference.apply", "skip=missing-token-or-binding");
            return;
        }
        // Only IOException is logged inside the task. The error handler passed to the runner
        // ignores what it receives, so other failures leave no log.
        lifecycleTaskRunner.submit(() -> {
            try {
                final DevicePreferenceHttpClient httpClient =
                        new DevicePreferenceHttpClient(new OkHttpClient(), new Gson());
                final DevicePreferenceHttpClient.PreferenceSnapshotResponse snapshot =
                        httpClient.fetchSnapshot(
                                apiUrlFactory().devicePreferences(
                                        bindingScope.getMemberId(),
                                        resolveVendorCode(deviceIdentity.getHardwareIdentity()),
                                        deviceIdentity.getHardwareIdentity()
                                ),
                                userAccessToken
                        );
                // An unconfigured backend snapshot is still reported as SKIPPED, so the backend
                // records an outcome for every reconcile.
                if (!snapshot.isConfigured() || snapshot.getConfigDocument() == null) {
                    logPluginOp("preference.apply", "skip=not-configured identity=" + deviceIdentity.getHardwareIdentity());
                    reportPreferenceApplyResult(httpClient, userAccessToken, bindingScope.getMemberId(),
                            deviceIdentity, "SKIPPED", null);
                    return;
                }
                final DevicePreferenceApplier applier = new DevicePreferenceApplier(
                        bleSession,
                        devicePreferenceLocalStore,
                        15L
                );
                final DevicePreferenceApplier.ApplyOutcome outcome =
                        applier.apply(deviceIdentity.getHardwareIdentity(), snapshot.getConfigDocument());
                // The result is reported before the language is cached. If reporting throws, the
                // local language hint is not updated.
                reportPreferenceApplyResult(httpClient, userAccessToken, bindingScope.getMemberId(),
                        deviceIdentity, outcome.getStatus(), outcome.toErrorJson());
                if (snapshot.getConfigDocument().has("language")
                        && !snapshot.getConfigDocument().get("language").isJsonNull()) {
                    devicePreferenceLocalStore.saveLastKnownLanguage(
                            deviceIdentity.getHardwareIdentity(),
                            snapshot.getConfigDocument().get("language").getAsString()
                    );
                }
                logPluginOpOk("preference.apply",
                        "identity=" + deviceIdentity.getHardwareIdentity()
                        + " status=" + outcome.getStatus());
            } catch (final IOException exception) {
                logPluginOpFail(
                        "preference.apply",
                        "PREFERENCE_APPLY_FAILED",
                        "重绑后写回设备偏好失败",
                        exception.getMessage()
                );
            }
        }, e -> {});
    }

    private void reportPreferenceApplyResult(
            final DevicePreferenceHttpClient httpClient,
            final String userAccessToken,
            final String memberId,
            final WatchWearerDeviceIdentity deviceIdentity,
            final String applyStatus,
            final Object applyErrorJson
    ) throws IOException {
        httpClient.reportApplyResult(
                apiUrlFactory().devicePreferenceApplyResult(memberId),
                userAccessToken,
                httpClient.buildApplyResultRequest(
                        resolveVendorCode(deviceIdentity.getHardwareIdentity()),
                        deviceIdentity.getHardwareIdentity(),
                        applyStatus,
                        applyErrorJson
                )
        );
    }

    // The vendor code is everything before the first colon, so "evmero:AA:BB" gives "evmero" even
    // though the rest also holds colons. A null identity or one without a colon falls back to
    // "evmero".
    private static String resolveVendorCode(final String hardwareIdentity) {
        if (hardwareIdentity == null || !hardwareIdentity.contains(":")) {
            return "evmero";
        }
        return hardwareIdentity.substring(0, hardwareIdentity.indexOf(':'));
    }

    // Reuses the pre-unbind save path. It needs a current binding, a token and a password-verified
    // BLE session. Its boolean result is ignored, so a failed debounced save is only logged.
    private void debouncedUpsertDevicePreference() {
        final WatchBindingScope bindingScope = bindingLifecycle.currentBinding();
        final String userAccessToken = sessionUserAccessToken;
        if (bindingScope == null
                || isBlank(userAccessToken)
                || !bleSession.isPasswordVerified()) {
            return;
        }
        final WatchBindingSnapshot bindingSnapshot = bindingLifecycle.snapshot();
        saveDevicePreferenceBeforeUnbind(
                userAccessToken,
                bindingScope.getMemberId(),
                bindingSnapshot
        );
    }

    // Blank identities are dropped. Trimming means "x" and " x " schedule the same key.
    void scheduleDevicePreferenceDebouncedSave(final String hardwareIdentity) {
        if (hardwareIdentity == null || hardwareIdentity.trim().isEmpty()) {
            return;
        }
        devicePreferenceDebouncer.schedule(hardwareIdentity.trim());
    }

    // The verified identity takes precedence. Otherwise one is built from the live BLE session.
    // Any RuntimeException while doing so yields null, which callers treat as "skip".
    private WatchWearerDeviceIdentity resolvePreferenceDeviceIdentity(
            final WatchBindingSnapshot bindingSnapshot
    ) {
        final WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity != null) {
            return deviceIdentity;
        }
        if (bindingSnapshot == null) {
            return null;
        }
        try {
            final VerifiedEvmeroSessionSnapshot sessionSnapshot =
                    bleSession.getVerifiedSessionSnapshot();
            return WatchWearerDeviceIdentity.of(
                    sessionSnapshot.getVendorCode(),
                    sessionSnapshot.getMacAddress(),
                    bindingSnapshot.getDeviceId()
            );
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    // userAccessToken must be non-null. The field and WatchSessionTokenHolder are set together,
    // because the handover flush reads the token from the holder rather than from this field.
    private void rememberSessionUserAccessToken(final String userAccessToken) {
        sessionUserAccessToken = userAccessToken.trim();
        WatchSessionTokenHolder.setUserAccessToken(sessionUserAccessToken);
    }

    private void clearSessionUserAccessToken() {
        sessionUserAccessToken = null;
        WatchSessionTokenHolder.clear();
    }

    // Stores the inverse. A persisted final sync (true) saves pending=false, and an unpersisted
    // one saves pending=true. Nothing is written without a verified device identity.
    private void markLogoutFinalSyncPending(final boolean finalSyncPersisted) {
        final WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity == null) {
            return;
        }
        wearerStateRepository.saveLogoutFinalSyncPending(
                deviceIdentity.getHardwareIdentity(),
                !finalSyncPersisted
        );
    }

    // Nothing is written without both a verified identity and an unbind response.
    private void persistUnbindSanitizeHint(
            final DeviceBindingHttpClient.DeviceUnbindResponse unbindResponse
    ) {
        final WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity == null || unbindResponse == null) {
            return;
        }
        wearerStateRepository.saveUnbindSanitizeHint(
                deviceIdentity.getHardwareIdentity(),
                unbindResponse.getLastActiveWearerSubjectId(),
                unbindResponse.isSanitizeRequired()
        );
    }

    // Without a verified identity, fixed defaults are written, so the JS result always carries all
    // three keys.
    private void appendDeviceMirrorFields(final JSObject result) {
        final WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity == null) {
            result.put("logoutFinalSyncPending", false);
            result.put("sanitizeRequired", false);
            result.put("lastActiveWearerSubjectId", null);
            return;
        }
        final WearerStateRepository.Snapshot snapshot =
                wearerStateRepository.readSnapshot(deviceIdentity.getHardwareIdentity());
        result.put("logoutFinalSyncPending", snapshot.isLogoutFinalSyncPending());
        result.put("sanitizeRequired", snapshot.isSanitizeRequired());
        result.put("lastActiveWearerSubjectId", snapshot.getLastActiveWearerSubjectId());
    }

    // Returns true only when the outbox row was enqueued and the flush left nothing pending. Only
    // then is the pending backend submission cleared, so a failed or partial flush can be retried
    // from the stored transaction. The enqueued row stays in the outbox either way.
    private boolean persistHandoverOutboxAfterActivation(
            final WatchWearerDeviceIdentity deviceIdentity,
            final WearerReconciliationCoordinator.Outcome outcome
    ) {
        final String txnId = outcome == null ? null : outcome.getHandoverTransactionId();
        final String idForLog = deviceIdentity == null ? null : deviceIdentity.getHardwareIdentity();
        logPluginOpBegin("handoverOutbox", "txnId=" + nullToDash(txnId) + " identity=" + nullToDash(idForLog));
        try {
            if (deviceIdentity == null || txnId == null) {
                logPluginOpFail("handoverOutbox", "WEARER_RECONCILIATION_FAILED", "缺少交接设备或事务标识", "step=validate txnId=" + nullToDash(txnId));
                return false;
            }
            final WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
            final WatchMemberContext memberContext = snapshot.getMemberContext();
            if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                logPluginOpFail("handoverOutbox", "WEARER_CONTEXT_INVALID", "缺少完整佩戴者上下文", "step=memberContext txnId=" + txnId);
                return false;
            }
            final WearerStateRepository.PendingHandoverTransaction pending =
                    wearerStateRepository.readPendingBackendSubmission(deviceIdentity.getHardwareIdentity());
            if (pending == null) {
                logPluginOpFail("handoverOutbox", "WEARER_RECONCILIATION_FAILED", "缺少待提交的后端交接事务", "step=readPending txnId=" + txnId);
                return false;
            }
            logPluginOp(
                    "handoverOutbox.stage",
                    "step=pendingLoaded txnId=" + pending.getTransactionId()
                            + " expectedVersion=" + pending.getExpectedVersion()
                            + " deviceId=" + pending.getDeviceId()
            );
            // The outbox entry needs a phone session id from the stored credential. Without one,
            // nothing is enqueued and the pending transaction is kept.
            final String phoneSessionId = loadPhoneSessionId(memberContext, snapshot.getDeviceId());
            if (phoneSessionId == null) {
                Log.w("EvmeroWatchPlugin", "缺少 phoneSessionId，无法创建交接 Outbox");
                logPluginOpFail("handoverOutbox", "WEARER_RECONCILIATION_FAILED", "缺少 phoneSessionId", "step=credential txnId=" + txnId);
                return false;
            }
            final HandoverOutboxSubmitter submitter =
                    HandoverOutboxSubmitter.createDefault(
                            watchSyncDatabase().wearerHandoverOutboxDao(),
                            apiUrlFactory()
                    );
            submitter.enqueueHandoverSubmission(
                    memberContext.getAccountId(),
                    snapshot.getMemberId(),
                    pending.getTransactionId(),
                    pending.getDeviceId(),
                    pending.getPreviousWearerSubjectId(),
                    pending.getTargetWearerSubjectId(),
                    pending.getExpectedVersion(),
                    outcome.getActivatedAt(),
                    phoneSessionId,
                    outcome.isProfileSyncPending()
            );
            logPluginOp("handoverOutbox.stage", "step=enqueued txnId=" + txnId + " accountId=" + memberContext.getAccountId());
            final boolean stillPending = submitter.submitPendingForAccount(
                    memberContext.getAccountId(),
                    WatchSessionTokenHolder.getUserAccessToken()
            );
            logPluginOp("handoverOutbox.stage", "step=flushed txnId=" + txnId + " remainingPending=" + stillPending);
            // An upload is scheduled even when the flush left work pending.
            scheduleUploadForBindingSnapshot(bindingLifecycle.snapshot());
            if (stillPending) {
                logPluginOpFail("handoverOutbox", "WEARER_RECONCILIATION_FAILED", "交接 Outbox 已保存但服务端提交尚未完成", "step=flush txnId=" + txnId);
                return false;
            }
            wearerStateRepository.clearPendingBackendSubmission(deviceIdentity.getHardwareIdentity());
            logPluginOpOk("handoverOutbox", "txnId=" + txnId + " remainingPending=" + stillPending);
            return true;
        } catch (final RuntimeException exception) {
            Log.e("EvmeroWatchPlugin", "创建或提交佩戴者交接 Outbox 失败", exception);
            logPluginOpFail(
                    "handoverOutbox",
                    "LOCAL_DATABASE_ERROR",
                    "创建或提交佩戴者交接 Outbox 失败",
                    "step=exception txnId=" + nullToDash(txnId) + " exception=" + exception.getClass().getSimpleName()
                            + " message=" + nullToDash(exception.getMessage())
            );
            return false;
        }
    }

    // Runs only when the mirror is authoritative, needs no sanitize, has no handover in progress,
    // and has a version of at least 1. The authoritative version is passed as the cut-off for
    // deleting pending outbox rows.
    private void cleanupSupersededHandoverOutbox(
            final WatchBindingSnapshot bindingSnapshot,
            final WearerAuthorityMirror authorityMirror
    ) {
        if (bindingSnapshot == null
                || authorityMirror == null
                || !authorityMirror.isAuthoritative()
                || authorityMirror.isSanitizeRequired()
                || authorityMirror.getHandoverState() != WatchHandoverState.NONE
                || authorityMirror.getVersion() < 1L) {
            return;
        }
        final WatchMemberContext memberContext = bindingSnapshot.getMemberContext();
        if (memberContext == null
                || isBlank(memberContext.getAccountId())
                || isBlank(bindingSnapshot.getDeviceId())) {
            return;
        }
        try {
            // Cleanup is best-effort. A database failure is logged and swallowed so the caller
            // carries on.
            final int deleted = watchSyncDatabase().wearerHandoverOutboxDao()
                    .deleteSupersededPending(
                            memberContext.getAccountId(),
                            bindingSnapshot.getDeviceId(),
                            authorityMirror.getVersion()
                    );
            if (deleted > 0) {
                logPluginOpOk(
                        "handoverOutbox.cleanup",
                        "deleted=" + deleted
                                + " authoritativeVersion=" + authorityMirror.getVersion()
                                + " deviceId=" + bindingSnapshot.getDeviceId()
                );
            }
        } catch (final RuntimeException exception) {
            Log.w("EvmeroWatchPlugin", "清理过期佩戴者交接 Outbox 失败", exception);
            logPluginOpFail(
                    "handoverOutbox.cleanup",
                    "LOCAL_DATABASE_ERROR",
                    "清理过期佩戴者交接 Outbox 失败",
                    "authoritativeVersion=" + authorityMirror.getVersion()
                            + " exception=" + exception.getClass().getSimpleName()
                            + " message=" + nullToDash(exception.getMessage())
            );
        }
    }

}
