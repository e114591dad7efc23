package com.bridatra.watch.bridge;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.gson.Gson;
import com.bridatra.watch.scheduling.WatchUploadScheduler;
import com.bridatra.watch.security.DeviceBindingHttpClient;
import com.bridatra.watch.storage.WatchMetricRecordDao;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.wearer.AccountQueuePolicy;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.enums.ESex;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/**
 * The aliases match the SDK split in requestPermissions. "bluetooth" is requested only on API 31+,
 * and "location" only below it.
 */
@CapacitorPlugin(
    name = "EvmeroWatch",
    permissions = {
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
    }
)
public final class EvmeroWatchPlugin extends Plugin {

    private EvmeroBleSession bleSession;
    private WatchConnectLauncher connectLauncher;
    private WatchPasswordVerificationLauncher passwordVerificationLauncher;
    private final WatchUploadScheduler watchUploadScheduler =
            new WatchUploadScheduler();
    private final AccountQueuePolicy accountQueuePolicy =
            new AccountQueuePolicy();
    private final WatchBindingLifecycle bindingLifecycle =
            new WatchBindingLifecycle();
    private final WatchLifecycleTaskRunner lifecycleTaskRunner =
            new WatchLifecycleTaskRunner(lifecycleExecutor);
    private final WatchNotifyChannelState notifyChannelState =
            new WatchNotifyChannelState();
    private final AtomicReference<WatchHandoverState>
            handoverState = new AtomicReference<>(
            WatchHandoverState.NONE);
    // NONE is used as the "no timeout" value instead of null, so callers can cancel without a null
    // check.
    private final AtomicReference<WatchTimeoutHandle>
            scanTimeoutHandle = new AtomicReference<>(
            WatchTimeoutHandle.NONE);

    @PluginMethod
    public void logout(PluginCall call) {
        // Only the presence of the token is logged, never its value.
        logPluginOp("logout",
                "hasToken=" + !isBlank(
                        call.getString("userAccessToken")));
        if (!ensureContextTransitionComplete(call)) {
            return;
        }
        String userAccessToken =
                call.getString("userAccessToken");
        WatchBindingScope previousScope =
                bindingLifecycle.currentBinding();
        // With no binding there is nothing to revoke. Logout succeeds without checking the access
        // token.
        if (previousScope == null) {
            call.resolve(new JSObject().put(
                    "loggedOut",
                    true
            ));
            return;
        }
        // The token is required only when a binding exists, because the remote revoke below needs
        // it.
        if (isBlank(userAccessToken)) {
            call.reject("userAccessToken 为必填项",
                    "INVALID_ARGUMENT");
            return;
        }
        // Work runs on the lifecycle runner. Failures that escape the lambda are reported through
        // callFallback with the same DEVICE_REVOKE_FAILED code as the IOException path.
        lifecycleTaskRunner.submit(() -> {
            try {
                rememberSessionUserAccessToken(
                        userAccessToken);
                WatchBindingSnapshot bindingSnapshot =
                        bindingLifecycle.snapshot();
                WatchMemberContext logoutMemberContext =
                        bindingSnapshot.getMemberContext();
                // Every retention, cancel and revoke step below is keyed by this context's account
                // id. A partial identity stops the logout before anything is changed.
                if (logoutMemberContext == null
                        || !logoutMemberContext
                        .hasCompleteWearerIdentity()) {
                    call.reject("缺少完整佩戴者上下文",
                            "INVALID_ARGUMENT");
                    return;
                }
                // Readiness is captured once, before anything is torn down. The disconnect below
                // changes it, so both later checks must use this snapshot rather than re-reading
                // the channel state.
                boolean liveChannelWasUsable =
                        notifyChannelState
                                .isNotifyChannelReady();
                // It defaults to true so that a logout without a usable channel or binding reports
                // no pending final sync. It becomes false only when performFinalSyncAndWait says
                // the sync did not persist.
                boolean finalSyncPersisted = true;
                if (liveChannelWasUsable
                        && bindingSnapshot.isBound()) {
                    // Any running health sync is ended with WATCH_CONTEXT_CHANGED first, so the
                    // final sync does not overlap it.
                    finishAnyHealthSyncWithError(
                            "WATCH_CONTEXT_CHANGED",
                            "退出前停止进行中的健康同步"
                    );
                    finalSyncPersisted =
                            performFinalSyncAndWait(
                                    bindingSnapshot);
                }
                if (liveChannelWasUsable) {
                    // The generation is read before the disconnect and read again after it,
                    // because disconnectWearerAndWait may change it. Resetting only once would
                    // leave the notify channel tied to a stale generation.
                    notifyChannelState
                            .resetForContextChange(
                                    bleSession
                                            .getConnectionGeneration());
                    disconnectWearerAndWait();
                    notifyChannelState
                            .resetForContextChange(
                                    bleSession
                                            .getConnectionGeneration());
                }
                long completedAt =
                        System.currentTimeMillis();
                WatchMetricRecordDao recordDao =
                        watchSyncDatabase()
                                .watchMetricRecordDao();
                // Logout retention is applied before expired records are purged. Both steps use
                // the same completedAt, so they agree on what "now" means.
                accountQueuePolicy
                        .applyLogoutRetention(
                                recordDao,
                                logoutMemberContext
                                        .getAccountId(),
                                completedAt
                        );
                accountQueuePolicy
                        .purgeExpiredRecords(
                                recordDao,
                                logoutMemberContext
                                        .getAccountId(),
                                completedAt
                        );
                // Scheduled uploads are cancelled per account, using the account id from the
                // snapshot taken at logout.
                watchUploadScheduler.cancel(
                        getContext(),
                        logoutMemberContext
                                .getAccountId()
                );
                // Remote revocation runs before any local credential or token is cleared. An
                // IOException here jumps to the catch, leaving the local binding and session token
                // in place, as the rejection message says.
                withApiEndpointFallback(
                        "logout.revoke",
                        endpoint -> {
                            new DeviceBindingHttpClient(
                                    new OkHttpClient(),
                                    new Gson()).revokeCredential(
                                    endpoint.revokeCredential(
                                            previousScope
                                                    .getMemberId()),
                                    userAccessToken
                            );
                            return Boolean.TRUE;
                        }
                );
                // The local sync credential is revoked only after the remote revoke returned
                // without throwing.
                revokeLocalSyncCredential(
                        previousScope,
                        logoutMemberContext
                );
                // The pending flag is the inverse of finalSyncPersisted. The result below reports
                // the same pair, so both must stay derived from one value.
                markLogoutFinalSyncPending(
                        finalSyncPersisted);
                clearSessionUserAccessToken();
                JSObject result = new JSObject();
                result.put("loggedOut", true);
                result.put("finalSyncPersisted",
                        finalSyncPersisted);
                result.put("logoutFinalSyncPending",
                        !finalSyncPersisted);
                // The call is resolved before publishWearerState runs, so the caller is not held
                // up by the state broadcast.
                call.resolve(result);
                publishWearerState();
            } catch (IOException exception) {
                call.reject(
                        "退出账号时吊销设备凭证失败，已保留本地状态",
                        "DEVICE_REVOKE_FAILED",
                        exception
                );
            }
        }, callFallback(
                call,
                "退出账号时吊销设备凭证失败，已保留本地状态",
                "DEVICE_REVOKE_FAILED"
        ));
    }

    @PluginMethod
    public void sync(PluginCall call) {
        logPluginOpBegin("sync", "manual=true");
        if (!ensureContextTransitionComplete(call, "sync")) {
            return;
        }
        // Manual sync is also refused while a wearer handover is in progress, not just during a
        // context transition.
        if (!ensureWearerHandoverSettled(call, "sync")) {
            return;
        }
        startHealthSync(call, false, false);
    }

    private boolean ensureWearerHandoverSettled(PluginCall call) {
        return ensureWearerHandoverSettled(call, null);
    }

    // With a null opForLog the failure is not logged, but the call is still rejected.
    private boolean ensureWearerHandoverSettled(PluginCall call, String opForLog) {
        WatchHandoverState state = handoverState.get();
        if (state == WatchHandoverState.NONE) {
            return true;
        }
        String message = WatchSyncGatePolicy.handoverRejectionMessage(state);
        if (opForLog != null) {
            logPluginOpFail(opForLog, "WATCH_HANDOVER_IN_PROGRESS", message,
                    "handoverState=" + state.name());
        }
        call.reject(message,
                "WATCH_HANDOVER_IN_PROGRESS");
        return false;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        lifecycleTaskRunner.submit(
                () -> call.resolve(statusResult()),
                callFallback(
                        call,
                        "读取手表同步状态失败",
                        "WATCH_STATUS_UNAVAILABLE"
                )
        );
    }

    @PluginMethod
    public void getPendingUploadCount(PluginCall call) {
        lifecycleTaskRunner.submit(() -> {
            WatchBindingSnapshot bindingSnapshot =
                    bindingLifecycle.snapshot();
            int pendingCount = 0;
            // Without a binding the count is 0 rather than an error, and no database query is
            // made.
            if (bindingSnapshot.isBound()) {
                pendingCount = watchSyncDatabase()
                        .watchMetricRecordDao()
                        .countReadyRecords(
                                bindingSnapshot.getMemberId(),
                                bindingSnapshot.getDeviceId()
                        );
            }
            call.resolve(new JSObject().put(
                    "count",
                    pendingCount
            ));
        }, callFallback(
                call,
                "读取待上传记录数失败",
                "LOCAL_DATABASE_ERROR"
        ));
    }

    @PluginMethod
    public void schedulePendingUploads(PluginCall call) {
        // This method always rejects and never schedules anything. Upload jobs come only from the
        // bound-device sync flow.
        logPluginOp("schedulePendingUploads", "rejected=deprecated");
        call.reject(
                "请使用 sync；上传任务只允许由已绑定设备的同步流程创建",
                "WATCH_NOT_BOUND"
        );
    }

    @PluginMethod
    public void syncHistoricalData(PluginCall call) {
        // This method always rejects and points callers to readAndQueueHealthData.
        logPluginOp("syncHistoricalData", "rejected=deprecated");
        call.reject(
                "请使用 readAndQueueHealthData 读取并入队历史健康数据",
                "INVALID_ARGUMENT"
        );
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        logPluginOpBegin("requestPermissions", null);
        // From API 31 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions govern BLE.
        // Before that, BLE scanning requires fine location, hence the two aliases declared on the
        // class.
        if (Build.VERSION.SDK_INT >= 31) {
            requestPermissionForAlias(
                    "bluetooth",
                    call,
                    "onBlePermissionResult"
            );
        } else {
            requestPermissionForAlias(
                    "location",
                    call,
                    "onBlePermissionResult"
            );
        }
    }

    @PermissionCallback
    private void onBlePermissionResult(PluginCall call) {
        // The outcome is re-read from hasBlePermissions instead of taken from the dialog result. A
        // denial resolves with granted=false rather than rejecting the call.
        boolean granted = hasBlePermissions();
        if (granted) {
            logPluginOpOk("requestPermissions", "granted=true");
        } else {
            logPluginOpFail("requestPermissions", "BLUETOOTH_PERMISSION_DENIED", "权限未授予",
                    "granted=false");
        }
        call.resolve(new JSObject().put("granted", granted));
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        logPluginOpBegin("startScan", null);
        if (!ensureContextTransitionComplete(call, "startScan")) {
            return;
        }
        if (!ensureBleReady(call, "startScan")) {
            return;
        }
        // The timeout stops the scan only through this token, so a later scan with a new token is
        // not stopped by an older timeout.
        WatchOperationToken scanToken =
                WatchOperationToken.create("startScan");
        EvmeroBleSession.ScanStartResult result =
                bleSession.startScan(scanToken);
        if (result == EvmeroBleSession.ScanStartResult.BUSY) {
            logPluginOpFail("startScan", "WATCH_SESSION_BUSY",
                    "已有蓝牙操作正在执行，无法开始扫描", null);
            call.reject("已有蓝牙操作正在执行，无法开始扫描",
                    "WATCH_SESSION_BUSY");
            return;
        }
        if (result == EvmeroBleSession.ScanStartResult.FAILED) {
            logPluginOpFail("startScan", "WATCH_NOT_FOUND",
                    "启动蓝牙扫描失败，请重试", null);
            call.reject("启动蓝牙扫描失败，请重试",
                    "WATCH_NOT_FOUND");
            return;
        }
        // A new timeout replaces the previous handle, which is cancelled, so at most one scan
        // timeout is live.
        replaceScanTimeout(scheduleTimeout(
                () -> bleSession.stopScanOnTimeout(
                        scanToken
                ),
                20L
        ));
        logPluginOpOk("startScan", "started=true");
        call.resolve(new JSObject().put("started", true));
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        logPluginOpBegin("stopScan", null);
        if (!ensureContextTransitionComplete(call, "stopScan")) {
            return;
        }
        if (!ensureBlePermissions(call, "stopScan")) {
            return;
        }
        // stopScan resolves stopped=true even when no scan was active. It only checks permissions,
        // not full BLE readiness.
        logPluginOpOk("stopScan", bleSession.stopScan()
                ? "settled=true" : "skipped=no-active-scan");
        call.resolve(new JSObject().put("stopped", true));
    }

    // getAndSet swaps the handle atomically, so two concurrent replacements cannot both keep a
    // live handle.
    private void replaceScanTimeout(WatchTimeoutHandle replacement) {
        WatchTimeoutHandle existing =
                scanTimeoutHandle.getAndSet(replacement);
        if (existing != null) {
            existing.cancel();
        }
    }

    private void cancelScanTimeout() {
        replaceScanTimeout(WatchTimeoutHandle.NONE);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        logPluginOpBegin("connect", "address=" + call.getString("address")
                + " name=" + call.getString("name"));
        if (!ensureContextTransitionComplete(call, "connect")) {
            return;
        }
        if (!ensureBleReady(call, "connect")) {
            return;
        }
        String address = call.getString("address");
        // The name is optional and defaults to empty, while the address is mandatory.
        String name = call.getString("name", "");
        if (isBlank(address)) {
            logPluginOpFail("connect", "INVALID_ARGUMENT", "address 为必填项", null);
            call.reject("address 为必填项", "INVALID_ARGUMENT");
            return;
        }
        WatchOperationToken connectToken =
                WatchOperationToken.create("connect");
        // launch returns false when another connect request is already pending. Otherwise the
        // outcome resolves or rejects the call later.
        boolean pending = connectLauncher.launch(
                connectToken,
                connectRequestOutcome(call),
                token -> bleSession.connect(
                        address,
                        name,
                        token
                )
        );
        if (!pending) {
            logPluginOpFail("connect", "WATCH_SESSION_BUSY",
                    "已有连接请求正在执行", null);
            call.reject(
                    "已有连接请求正在执行",
                    "WATCH_SESSION_BUSY"
            );
        }
    }

    private WatchConnectRequestRegistry.Outcome connectRequestOutcome(
            PluginCall call
    ) {
        return new WatchConnectRequestRegistry.Outcome() {
            @Override
            public void resolve(String deviceAddress) {
                logPluginOpOk("connect", "address=" + deviceAddress + " notifyReady=true");
                JSObject result = new JSObject();
                result.put("address", deviceAddress);
                result.put("notifyReady", true);
                call.resolve(result);
            }

            @Override
            public void reject(String message, String errorCode) {
                logPluginOpFail("connect", errorCode, message, null);
                call.reject(
                        message,
                        WatchErrorCode.require(errorCode)
                );
            }
        };
    }

    @PluginMethod
    public void verifyPassword(PluginCall call) {
        String password = call.getString("password");
        // Only the password length is logged, never the digits.
        logPluginOpBegin("verifyPassword",
                "passwordLen=" + (password == null ? 0 : password.length()));
        if (!ensureContextTransitionComplete(call, "verifyPassword")) {
            return;
        }
        if (!ensureBlePermissions(call, "verifyPassword")) {
            return;
        }
        // The null/blank check comes first so matches is never called on null. matches must cover
        // the whole string, and \d without UNICODE_CHARACTER_CLASS is ASCII 0-9. For example,
        // "0123" passes, while "123" and "12345" fail.
        if (isBlank(password) || !password.matches("\\d{4}")) {
            logPluginOpFail("verifyPassword", "INVALID_ARGUMENT",
                    "手表密码必须为四位数字", null);
            call.reject(
                    "手表密码必须为四位数字",
                    "INVALID_ARGUMENT"
            );
            return;
        }
        WatchOperationToken token =
                WatchOperationToken.create("verifyPassword");
        boolean pending = passwordVerificationLauncher.launch(
                token,
                passwordVerificationOutcome(call),
                launchedToken -> bleSession.verifyPassword(
                        password,
                        launchedToken
                )
        );
        if (!pending) {
            logPluginOpFail("verifyPassword", "WATCH_SESSION_BUSY",
                    "已有密码验证请求正在执行", null);
            call.reject(
                    "已有密码验证请求正在执行",
                    "WATCH_SESSION_BUSY"
            );
        }
    }

    private WatchPasswordVerificationRegistry.Outcome
    passwordVerificationOutcome(PluginCall call) {
        return new WatchPasswordVerificationRegistry.Outcome() {
            @Override
            public void resolve(
                    int watchDay,
                    int originProtocolVersion
            ) {
                logPluginOpOk("verifyPassword",
                        "watchDay=" + watchDay
                                + " originProtocolVersion="
                                + originProtocolVersion);
                JSObject result = new JSObject();
                result.put("watchDay", watchDay);
                result.put(
                        "originProtocolVersion",
                        originProtocolVersion
                );
                call.resolve(result);
            }

            @Override
            public void reject(String message, String errorCode) {
                logPluginOpFail("verifyPassword", errorCode, message, null);
                call.reject(
                        message,
                        WatchErrorCode.require(errorCode)
                );
            }
        };
    }

    @PluginMethod
    public void syncPersonProfile(PluginCall call) {
        logPluginOp("syncPersonProfile", null);
        if (!ensureContextTransitionComplete(call)) {
            return;
        }
        if (!ensureBlePermissions(call)) {
            return;
        }
        JSObject profileJson = call.getObject("personProfile");
        WatchPersonProfile profile = null;
        if (profileJson != null) {
            // A null result means the profile was incomplete. It is handled together with a
            // missing personProfile object below.
            profile = WatchPersonProfile.createIfComplete(
                    profileJson.getString("sex"),
                    profileJson.getInteger("heightCm"),
                    profileJson.getInteger("weightKg"),
                    profileJson.getInteger("age"),
                    profileJson.getInteger("targetSteps")
            );
        }
        if (profile == null) {
            call.reject(
                    "personProfile 必须包含完整人员资料",
                    "PERSON_PROFILE_INCOMPLETE"
            );
            return;
        }

        // Any sex value other than exactly "male" maps to ESex.WOMEN.
        PersonInfoData personInfo = new PersonInfoData(
                "male".equals(profile.getSex())
                        ? ESex.MAN
                        : ESex.WOMEN,
                profile.getHeightCm(),
                profile.getWeightKg(),
                profile.getAge(),
                profile.getTargetSteps()
        );
        bleSession.syncPersonProfile(
                personInfo,
                synced -> {
                    if (!synced) {
                        call.reject(
                                "人员资料同步失败，请确认手表密码已验证且会话空闲",
                                "PERSON_PROFILE_SYNC_FAILED"
                        );
                        return;
                    }
                    call.resolve(new JSObject().put(
                            "synced",
                            true
                    ));
                }
        );
    }

    @PluginMethod
    public void isSupportWomenSetting(PluginCall call) {
        logPluginOp("isSupportWomenSetting", null);
        if (!ensureContextTransitionComplete(call)) {
            return;
        }
        if (!ensureBlePermissions(call)) {
            return;
        }
        boolean supported = bleSession.isSupportWomenSetting();
        call.resolve(new JSObject().put(
                "supported",
                supported
        ));
    }

    @PluginMethod
    public void readWomenSetting(PluginCall call) {
        logPluginOp("readWomenSetting", null);
        if (!ensureContextTransitionComplete(call)) {
            return;
        }
        if (!ensureBlePermissions(call)) {
            return;
        }
        // The password check comes before the support check, so an unverified session always gets
        // WATCH_NOT_VERIFIED, even on a watch without the feature.
        if (!bleSession.isPasswordVerified()) {
            call.reject(
                    "请先验证手表密码",
                    "WATCH_NOT_VERIFIED"
            );
            return;
        }
        if (!bleSession.isSupportWomenSetting()) {
            call.reject(
                    "当前手表不支持女性经期设置",
                    "WOMEN_UNSUPPORTED"
            );
            return;
        }
        bleSession.readWomenSetting(womenSetting -> {
            // A null setting from the session is the only failure signal here and is reported as a
            // read failure.
            if (womenSetting == null) {
                call.reject(
                        "读取女性设置失败，请确认手表密码已验证且会话空闲",
                        "WOMEN_SETTING_READ_FAILED"
                );
                return;
            }
            call.resolve(new JSObject().put(
                    "setting",
                    toWomenSettingObject(womenSetting)
            ));
        });
    }

}
