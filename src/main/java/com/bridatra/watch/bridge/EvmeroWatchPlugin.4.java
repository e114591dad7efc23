package com.bridatra.watch.bridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.gson.Gson;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.security.DeviceBindingHttpClient;
import com.bridatra.watch.security.DeviceSyncCredential;
import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.bridatra.watch.upload.WatchApiUrlFactory;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WearerStateHttpClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

@CapacitorPlugin(name = "EvmeroWatch", permissions = {
        @Permission(
                alias = "bluetooth",
                strings = {
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT"
                }
        ),
        @Permission(
                alias = "location",
                strings = "android.permission.ACCESS_FINE_LOCATION"
        )
})
public final class EvmeroWatchPlugin extends Plugin {

    // Result of the backend bind call: the wearer-state version used and the issued credential.
    private static final class BindHttpResult {
        private final long expectedVersion;
        private final DeviceSyncCredential credential;

        private BindHttpResult(long expectedVersion, DeviceSyncCredential credential) {
            this.expectedVersion = expectedVersion;
            this.credential = credential;
        }
    }

    private WatchBindingStateStore bindingStateStore;
    private EvmeroBleSession bleSession;
    private AndroidKeystoreCredentialStore credentialStore;
    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
    private final WatchLifecycleTaskRunner lifecycleTaskRunner = new WatchLifecycleTaskRunner(lifecycleExecutor);
    private final WatchNotifyChannelState notifyChannelState = new WatchNotifyChannelState();
    private final WatchConnectRequestRegistry connectRequestRegistry = new WatchConnectRequestRegistry();
    private final WatchPasswordVerificationRegistry passwordVerificationRegistry =
            new WatchPasswordVerificationRegistry();
    private final WatchDisconnectRequestRegistry disconnectRequestRegistry =
            new WatchDisconnectRequestRegistry();
    private final AtomicReference<WatchHandoverState> handoverState =
            new AtomicReference<>(WatchHandoverState.NONE);
    private final AtomicReference<WatchWearerDeviceIdentity> verifiedDeviceIdentity =
            new AtomicReference<>();
    private final AtomicReference<WatchBindingSnapshot> previousWearerRecordOwner =
            new AtomicReference<>();
    private final AtomicReference<WatchPersonProfile> latestPersonProfile =
            new AtomicReference<>();
    private final AtomicBoolean bindingJustEstablished = new AtomicBoolean(false);
    private final AtomicBoolean profileSyncPending = new AtomicBoolean(false);
    private final AtomicLong contextTransitionGeneration = new AtomicLong();
    // Set on the calling thread in clearContext and cleared inside lifecycle tasks, so it is
    // volatile.
    private volatile boolean contextTransitionInProgress;
    private long currentWearerActivatedAt;

    // Only the task whose generation is still current may clear the in-progress flag. A
    // clearContext superseded by a later one returns false and leaves the flag set for the newer
    // task to clear.
    private boolean completeContextTransition(long generation) {
        if (contextTransitionGeneration.get() != generation) {
            return false;
        }
        contextTransitionInProgress = false;
        return true;
    }

    // Each registry is emptied with takeAny before any reject runs, so a pending request cannot
    // also be completed by a late BLE callback. A null entry means that registry had nothing
    // pending.
    private void rejectPendingBleCallsForContextChange() {
        WatchConnectRequestRegistry.Outcome connectOutcome = connectRequestRegistry.takeAny();
        WatchPasswordVerificationRegistry.Outcome passwordOutcome = passwordVerificationRegistry.takeAny();
        WatchDisconnectRequestRegistry.Outcome disconnectOutcome = disconnectRequestRegistry.takeAny();
        IsolatedCleanupRunner.runAll(
                connectOutcome == null ? null : () -> connectOutcome.reject(
                        "佩戴者已切换，旧连接请求已取消",
                        "WATCH_CONTEXT_CHANGED"
                ),
                passwordOutcome == null ? null : () -> passwordOutcome.reject(
                        "佩戴者已切换，旧密码验证已取消",
                        "WATCH_CONTEXT_CHANGED"
                ),
                disconnectOutcome == null ? null : () -> disconnectOutcome.reject(
                        "佩戴者上下文正在切换",
                        "WATCH_CONTEXT_CHANGED"
                )
        );
    }

    @PluginMethod
    public void clearContext(PluginCall call) {
        logPluginOp("clearContext", null);
        // The generation is bumped before the flag is raised. A task queued by an earlier
        // clearContext then sees a mismatch and rejects instead of clearing.
        long generation = contextTransitionGeneration.incrementAndGet();
        contextTransitionInProgress = true;
        lifecycleTaskRunner.submit(() -> {
            WatchBindingSnapshot clearingSnapshot = bindingLifecycle.snapshot();
            boolean hasDeviceData = notifyChannelState.isNotifyChannelReady();
            // A final sync runs only when a binding exists and the notify channel is ready.
            // Otherwise nothing is on the watch to save and the step counts as a success.
            boolean preDisconnectSyncSuccess = !clearingSnapshot.isBound()
                    || !hasDeviceData
                    || performFinalSyncAndWait(clearingSnapshot);
            finishAnyHealthSyncWithError("WATCH_CONTEXT_CHANGED", "佩戴者上下文已清除");
            // With no ready notify channel the disconnect step is skipped entirely and only local
            // state is cleared.
            if (!hasDeviceData) {
                if (!completeContextTransition(generation)) {
                    call.reject("清理请求已被后续上下文切换替代", "WATCH_CONTEXT_CHANGED");
                    return;
                }
                clearLocalWearerContext();
                call.resolve(clearContextResult(true));
                publishWearerState();
                return;
            }
            // Reset before disconnecting so late notifications from the current connection are not
            // taken as the old wearer's data.
            notifyChannelState.resetForContextChange(bleSession.getConnectionGeneration());
            // Callers still waiting on connect, password or disconnect are rejected before the
            // disconnect, so they do not stay pending through it.
            rejectPendingBleCallsForContextChange();
            boolean disconnected = disconnectWearerAndWait();
            // Reset again with the generation read after the disconnect, because the disconnect
            // can move the connection generation on.
            notifyChannelState.resetForContextChange(bleSession.getConnectionGeneration());
            // A newer clearContext owns the transition now, so this one rejects without touching
            // local state.
            if (!completeContextTransition(generation)) {
                call.reject("清理请求已被后续上下文切换替代", "WATCH_CONTEXT_CHANGED");
                return;
            }
            // On a failed or timed-out disconnect the transition is still marked complete, but the
            // local wearer context is kept.
            if (!disconnected) {
                call.reject("清除佩戴者上下文时断开手表失败或超时", "WATCH_DISCONNECT_FAILED");
                return;
            }
            clearLocalWearerContext();
            // previousDataPersisted carries the outcome of the pre-disconnect final sync.
            call.resolve(clearContextResult(preDisconnectSyncSuccess));
            publishWearerState();
        }, contextTransitionFallback(
                call,
                generation,
                "清除佩戴者上下文失败，已保留原上下文"
        ));
    }

    // Resets every per-wearer field to its initial value. This includes the session token and the
    // verified identity, so nothing from the old wearer carries over.
    private void clearLocalWearerContext() {
        bindingLifecycle.clearContext();
        clearSessionUserAccessToken();
        previousWearerRecordOwner.set(null);
        latestPersonProfile.set(null);
        bindingJustEstablished.set(false);
        profileSyncPending.set(false);
        handoverState.set(WatchHandoverState.NONE);
        verifiedDeviceIdentity.set(null);
        currentWearerActivatedAt = 0;
    }

    // Always reports cleared=true. Callers learn whether the old wearer's data was saved only
    // through previousDataPersisted.
    private JSObject clearContextResult(boolean previousDataPersisted) {
        JSObject result = new JSObject();
        result.put("cleared", true);
        result.put("previousDataPersisted", previousDataPersisted);
        return result;
    }

    @PluginMethod
    public void bind(PluginCall call) {
        logPluginOpBegin("bind", "hasToken=" + !isBlank(call.getString("userAccessToken")));
        if (!ensureContextTransitionComplete(call, "bind")) {
            return;
        }
        String userAccessToken = call.getString("userAccessToken");

        // Checked on the calling thread so a missing member fails fast. The full wearer identity
        // is checked again inside the task against a fresh snapshot.
        if (bindingLifecycle.getMemberId() == null) {
            logPluginOpFail("bind", "INVALID_ARGUMENT", "请先调用 initialize 设置成员", null);
            call.reject("请先调用 initialize 设置成员", "INVALID_ARGUMENT");
            return;
        }
        if (isBlank(userAccessToken)) {
            logPluginOpFail("bind", "INVALID_ARGUMENT", "userAccessToken 为必填项", null);
            call.reject("userAccessToken 为必填项", "INVALID_ARGUMENT");
            return;
        }

        lifecycleTaskRunner.submit(() -> {
            try {
                rememberSessionUserAccessToken(userAccessToken);
                WatchMemberContext memberContext = bindingLifecycle.snapshot().getMemberContext();
                if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                    logPluginOpFail("bind", "INVALID_ARGUMENT", "缺少完整佩戴者上下文", null);
                    call.reject("缺少完整佩戴者上下文", "INVALID_ARGUMENT");
                    return;
                }
                VerifiedEvmeroSessionSnapshot sessionSnapshot = bleSession.getVerifiedSessionSnapshot();
                // Boolean.TRUE.equals treats a null value the same as false.
                boolean forceBackendBind =
                        Boolean.TRUE.equals(call.getBoolean("forceBackendBind", false));
                // Unless forced, a watch already bound to this wearer resolves without a backend
                // call.
                if (!forceBackendBind
                        && trySkipBackendBindIfSameWatchAlreadyBound(
                                call,
                                memberContext,
                                sessionSnapshot
                        )) {
                    return;
                }
                if (forceBackendBind) {
                    logPluginOp("bind", "forceBackendBind=true skippedBackend=false");
                }
                String hardwareIdentity = WatchWearerDeviceIdentity.hardwareIdentity(
                        sessionSnapshot.getVendorCode(),
                        sessionSnapshot.getMacAddress()
                );
                // The lambda can run once per API endpoint tried. The expected version is
                // therefore fetched from the same endpoint that receives the bind.
                BindHttpResult bindResult = withApiEndpointFallback("bind", urlFactory -> {
                    long expectedVersion = resolveExpectedVersionForBind(
                            memberContext,
                            sessionSnapshot,
                            userAccessToken,
                            urlFactory
                    );
                    DeviceSyncCredential credential = new DeviceBindingHttpClient(
                            new OkHttpClient(),
                            new Gson()
                    ).bind(
                            urlFactory.bindDevice(memberContext.getMemberId()),
                            userAccessToken,
                            memberContext,
                            sessionSnapshot,
                            expectedVersion
                    );
                    return new BindHttpResult(expectedVersion, credential);
                });
                DeviceSyncCredential credential = bindResult.credential;
                // The credential is stored before the binding is marked and persisted, so a
                // recorded binding never lacks its credential.
                credentialStore.save(credential);
                bindingLifecycle.markBound(credential.getDeviceId(), hardwareIdentity);
                bindingStateStore.save(memberContext.getMemberId(), credential.getDeviceId(), hardwareIdentity);
                bindingJustEstablished.set(true);

                JSObject result = new JSObject();
                result.put("memberId", memberContext.getMemberId());
                result.put("deviceId", credential.getDeviceId());
                result.put("bound", true);
                logPluginOpOk("bind", "deviceId=" + credential.getDeviceId()
                        + " expectedVersion=" + bindResult.expectedVersion
                        + " skippedBackend=false");
                call.resolve(result);
                notifyBindingState(true, memberContext.getMemberId(), credential.getDeviceId());
                // Runs after the call has resolved, so reconciling and syncing do not delay the
                // bind result.
                reconcileConnectedWearerThenSync();
            } catch (IOException exception) {
                // A null exception message falls back to the generic failure text, which never
                // matches the other-account check.
                String rawMessage = exception.getMessage() == null
                        ? "设备绑定请求失败"
                        : exception.getMessage();
                // The other-account case is recognised by either the error code or the localized
                // text appearing in the server message.
                boolean isOtherAccount = rawMessage.contains("DEVICE_BOUND_TO_OTHER_ACCOUNT")
                        || rawMessage.contains("已绑定其他账户");
                String errorCode = isOtherAccount ? "DEVICE_BOUND_TO_OTHER_ACCOUNT" : "DEVICE_BIND_FAILED";
                String friendlyMessage = isOtherAccount
                        ? "该手表已被其他账户绑定，请解绑后重试。"
                        : "设备绑定请求失败";
                logPluginOpFail("bind", errorCode, rawMessage, null);
                call.reject(friendlyMessage, errorCode, exception);
            }
        }, callFallback(call, "设备绑定失败", "DEVICE_BIND_FAILED", "bind"));
    }

    // A wearer state that does not exist yet (HTTP 404) binds against version 0.
    private long resolveExpectedVersionForBind(
            WatchMemberContext memberContext,
            VerifiedEvmeroSessionSnapshot sessionSnapshot,
            String userAccessToken,
            WatchApiUrlFactory urlFactory
    ) throws IOException {
        String hardwareIdentity = WatchWearerDeviceIdentity.hardwareIdentity(
                sessionSnapshot.getVendorCode(),
                sessionSnapshot.getMacAddress()
        );
        String wearerStateUrl = urlFactory.wearerState(
                memberContext.getMemberId(),
                sessionSnapshot.getVendorCode(),
                hardwareIdentity
        );
        try {
            long expectedVersion = new WearerStateHttpClient(
                    new OkHttpClient(),
                    new Gson()
            ).fetchWearerState(wearerStateUrl, userAccessToken).getVersion();
            logPluginOpOk("bind.version", "identity=" + hardwareIdentity
                    + " expectedVersion=" + expectedVersion);
            return expectedVersion;
        } catch (IOException exception) {
            // A null message becomes empty and is rethrown. Only a message containing "HTTP 404"
            // maps to version 0.
            String message = exception.getMessage() == null ? "" : exception.getMessage();
            if (!message.contains("HTTP 404")) {
                throw exception;
            }
            logPluginOpOk("bind.version", "identity=" + hardwareIdentity
                    + " expectedVersion=0 reason=device-not-found");
            return 0;
        }
    }

    @PluginMethod
    public void unbind(PluginCall call) {
        logPluginOpBegin("unbind", "hasToken=" + !isBlank(call.getString("userAccessToken")));
        if (!ensureContextTransitionComplete(call, "unbind")) {
            return;
        }
        String userAccessToken = call.getString("userAccessToken");
        WatchBindingScope beforeScope = bindingLifecycle.currentBinding();
        // Without a local binding this plugin cannot unbind. The caller is told to unbind through
        // the server instead.
        if (beforeScope == null) {
            logPluginOpFail("unbind", "WATCH_NOT_BOUND", "本机无手表绑定记录，请由前端走服务端解绑", null);
            call.reject("本机无手表绑定记录，请由前端走服务端解绑", "WATCH_NOT_BOUND");
            return;
        }
        if (isBlank(userAccessToken)) {
            logPluginOpFail("unbind", "INVALID_ARGUMENT", "userAccessToken 为必填项", null);
            call.reject("userAccessToken 为必填项", "INVALID_ARGUMENT");
            return;
        }
        lifecycleTaskRunner.submit(() -> {
            try {
                rememberSessionUserAccessToken(userAccessToken);
                WatchBindingSnapshot bindingSnapshot = bindingLifecycle.snapshot();
                WatchMemberContext memberContext = bindingSnapshot.getMemberContext();
                if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                    call.reject("缺少完整佩戴者上下文", "INVALID_ARGUMENT");
                    return;
                }
                // Device-side steps run only while the watch is connected and password-verified.
                // Each failing step rejects before the backend unbind, so local binding state is
                // kept.
                if (notifyChannelState.isNotifyChannelReady() && bleSession.isPasswordVerified()) {
                    finishAnyHealthSyncWithError("WATCH_CONTEXT_CHANGED", "解绑前停止进行中的健康同步");
                    // The final sync comes first so data still on the watch is saved before
                    // preferences are saved and the device is cleared.
                    if (!performFinalSyncAndWait(bindingSnapshot)) {
                        call.reject("最终读 Room 失败，已保留本地绑定状态", "LOCAL_DATABASE_ERROR");
                        return;
                    }
                    if (!saveDevicePreferenceBeforeUnbind(userAccessToken, beforeScope.getMemberId(), bindingSnapshot)) {
                        call.reject("解绑前保存设备偏好失败，已保留本地绑定状态", "PREFERENCE_SAVE_FAILED");
                        return;
                    }
                    if (!clearDeviceDataAndWait()) {
                        call.reject("清理手表失败，已保留本地绑定状态", "DEVICE_CLEAR_FAILED");
                        return;
                    }
                }
                // The backend unbind happens only after the device-side steps. If it fails, an
                // IOException keeps the local binding intact.
                DeviceBindingHttpClient.DeviceUnbindResponse unbindResponse = withApiEndpointFallback(
                        "unbind",
                        urlFactory -> new DeviceBindingHttpClient(
                                new OkHttpClient(),
                                new Gson()
                        ).unbind(urlFactory.unbindDevice(beforeScope.getMemberId()), userAccessToken)
                );
                // The local unbind may find no binding left. In that case the scope captured
                // before the task ran is cleared instead.
                WatchBindingScope localScope = bindingLifecycle.unbind();
                clearBindingScopeAfterUnbind(localScope == null ? beforeScope : localScope, memberContext);
                persistUnbindSanitizeHint(unbindResponse);
                JSObject result = new JSObject();
                result.put("unbound", true);
                result.put("sanitizeRequired", unbindResponse.isSanitizeRequired());
                result.put("lastActiveWearerSubjectId", unbindResponse.getLastActiveWearerSubjectId());
                call.resolve(result);
                // Listeners are notified only after the call has resolved, using the scope
                // captured before unbinding.
                notifyBindingState(false, beforeScope.getMemberId(), beforeScope.getDeviceId());
                publishWearerState();
                refreshPeriodicHealthCollect();
                logPluginOpOk("unbind", "unbound=true");
            } catch (IOException exception) {
                logPluginOpFail(
                        "unbind",
                        "DEVICE_UNBIND_FAILED",
                        "设备解绑失败，已保留本地绑定状态",
                        null
                );
                call.reject(
                        "设备解绑失败，已保留本地绑定状态",
                        "DEVICE_UNBIND_FAILED",
                        exception
                );
            }
        }, callFallback(call, "设备解绑失败，已保留本地绑定状态", "DEVICE_UNBIND_FAILED", "unbind"));
    }

    @PluginMethod
    public void clearLocalBindingState(PluginCall call) {
        logPluginOpBegin("clearLocalBindingState", "");
        if (!ensureContextTransitionComplete(call, "clearLocalBindingState")) {
            return;
        }
        // Only local binding artifacts are removed here. No backend request is made, and the
        // server-side binding is not touched.
        lifecycleTaskRunner.submit(() -> {
            try {
                WatchMemberContext memberContext = bindingLifecycle.snapshot().getMemberContext();
                if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                    logPluginOpFail("clearLocalBindingState", "INVALID_ARGUMENT", "请先调用 initialize 设置成员", null);
                    call.reject("请先调用 initialize 设置成员", "INVALID_ARGUMENT");
                    return;
                }
                clearLocalBindingArtifacts(memberContext);
                JSObject result = new JSObject();
                result.put("cleared", true);
                result.put("memberId", memberContext.getMemberId());
                notifyBindingState(false, memberContext.getMemberId(), null);
                publishWearerState();
                refreshPeriodicHealthCollect();
                logPluginOpOk("clearLocalBindingState", "memberId=" + memberContext.getMemberId());
                call.resolve(result);
            } catch (RuntimeException exception) {
                logPluginOpFail("clearLocalBindingState", "WEARER_CONTEXT_INVALID", exception.getMessage(), null);
                call.reject("清理本机绑定状态失败", "WEARER_CONTEXT_INVALID", exception);
            }
        }, callFallback(call, "清理本机绑定状态失败", "WEARER_CONTEXT_INVALID", "clearLocalBindingState"));
    }

}
