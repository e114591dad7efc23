package com.bridatra.watch.bridge;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.gson.Gson;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchVerificationState;
import com.bridatra.watch.wearer.WearerReconciliationCoordinator;
import com.bridatra.watch.wearer.WearerReconciliationDecision;
import com.bridatra.watch.wearer.WearerStateHttpClient;
import com.bridatra.watch.wearer.WearerStateRepository;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/**
 * Evmero 手环 Capacitor 桥。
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
                        strings = {"android.permission.ACCESS_FINE_LOCATION"}
                )
        }
)
public final class EvmeroWatchPlugin extends Plugin {

    private EvmeroBleSession bleSession;
    private long currentWearerActivatedAt;
    private volatile String sessionUserAccessToken;
    private WearerStateRepository wearerStateRepository;
    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
    private final WatchLifecycleTaskRunner lifecycleTaskRunner =
            new WatchLifecycleTaskRunner(lifecycleExecutor);
    private final WatchNotifyChannelState notifyChannelState = new WatchNotifyChannelState();
    private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
    /**
     * 当前佩戴者交接状态，参与 {@link #wearerStateResult()} 的 {@code canSync} 判定。
     */
    private final AtomicReference<WatchHandoverState> handoverState =
            new AtomicReference<>(WatchHandoverState.NONE);
    // Cleared once an activated reconciliation reaches its background step.
    private final AtomicReference<WatchBindingSnapshot> previousWearerRecordOwner =
            new AtomicReference<>();
    // Reset to false in the same background step as the previous owner.
    private final AtomicBoolean bindingJustEstablished = new AtomicBoolean(false);
    private final AtomicBoolean profileSyncPending = new AtomicBoolean(false);

    private void releaseReconcileGate(String reason) {
        // Only PENDING_RECONCILE is released. Any other state, including NONE from an earlier
        // release, is logged and left unchanged, so repeated calls are harmless.
        if (handoverState.get() != WatchHandoverState.PENDING_RECONCILE) {
            logPluginOp("reconcile.stage", "step=release.skip reason="
                    + reason
                    + " currentHandover="
                    + handoverState.get());
            return;
        }
        handoverState.set(WatchHandoverState.NONE);
        // 计划未执行（plan-not-executable...）：按 reconcile 失败记录，而不是记为成功。
        if (reason != null && reason.startsWith("plan-not-executable")) {
            logPluginOpFail(
                    "reconcile",
                    extractReconcileReleaseCode(reason),
                    "佩戴者对账未执行",
                    reason);
        } else {
            logPluginOpOk("reconcile", "released=true reason=" + reason);
        }
        refreshPeriodicHealthCollect();
        publishWearerState();
    }

    // 从 reason 中取出 "code=" 之后、首个空格之前的错误码，取不到时回落为通用对账失败码。
    private static String extractReconcileReleaseCode(String reason) {
        if (reason == null) {
            return "WEARER_RECONCILIATION_FAILED";
        }
        int idx = reason.indexOf("code=");
        if (idx < 0) {
            return "WEARER_RECONCILIATION_FAILED";
        }
        // The code runs from just after "code=" up to the next space. For "plan-not-executable
        // code=ABC detail=x" this gives "ABC". A bare "code=" at the end gives an empty tail and
        // the generic code.
        String tail = reason.substring(idx + "code=".length()).trim();
        int sp = tail.indexOf(' ');
        // The tail is already trimmed, so a space at index 0 cannot occur. A tail with no space is
        // used whole.
        if (sp > 0) {
            tail = tail.substring(0, sp);
        }
        return tail.isEmpty() ? "WEARER_RECONCILIATION_FAILED" : tail;
    }

    private void onWearerReconciled(
            WatchWearerDeviceIdentity deviceIdentity,
            WearerReconciliationCoordinator.Outcome outcome
    ) {
        logPluginOp("reconcile.stage", "step=coordinator.done"
                        + " decision=" + outcome.getDecision()
                        + " errorCode=" + nullToDash(outcome.getErrorCode())
                        + " readyForHealthRead=" + outcome.isReadyForHealthRead()
                        + " targetActivated=" + outcome.isTargetActivated()
                        + " profileSyncPending=" + outcome.isProfileSyncPending()
                        + " handoverState=" + outcome.getHandoverState()
                        + " activatedAt=" + outcome.getActivatedAt()
                        + " txnId=" + nullToDash(outcome.getHandoverTransactionId())
                        + " deviceId=" + deviceIdentity.getDeviceId()
                        + " identity=" + deviceIdentity.getHardwareIdentity());
        // 先落 handover，再发布 wearerStateChanged，避免 targetActivated=true 与 PENDING_RECONCILE 瞬间错位。
        handoverState.set(outcome.getErrorCode() == null && outcome.isTargetActivated()
                ? WatchHandoverState.PENDING_RECONCILE
                : outcome.getHandoverState());
        // Set before any event goes out, so every snapshot published below already carries the new
        // flag.
        profileSyncPending.set(outcome.isProfileSyncPending());
        if (outcome.getErrorCode() != null) {
            logPluginOpFail(
                    "reconcile",
                    outcome.getErrorCode(),
                    "佩戴者对账失败",
                    "decision="
                            + outcome.getDecision()
                            + " handoverState="
                            + outcome.getHandoverState()
                            + " txnId="
                            + nullToDash(outcome.getHandoverTransactionId())
            );
            notifyWearerReconciliationFailed(
                    outcome.getErrorCode(),
                    WatchSyncGatePolicy.handoverRejectionMessage(outcome.getHandoverState())
            );
            // 失败时仍需告知 JS 存在待同步的档案。
            if (outcome.isProfileSyncPending()) {
                notifyProfileSyncRequired();
            }
            // 失败终态也要发布最新 wearer snapshot。
            publishWearerState();
            // 交接失败（非 sanitize、非同一佩戴者）时断开当前连接。
            if (outcome.getHandoverState() == WatchHandoverState.FAILED
                    && outcome.getDecision() != WearerReconciliationDecision.SANITIZE_REQUIRED
                    && outcome.getDecision() != WearerReconciliationDecision.SAME_WEARER) {
                bleSession.disconnectForWearerChange(b -> publishWearerState());
            }
            return;
        }
        if (outcome.isTargetActivated()) {
            refreshPeriodicHealthCollect();
            // 立即发布 PENDING_RECONCILE，让 JS 可见。
            publishWearerState();
            // 激活后的边界落盘与 outbox 入队在生命周期线程异步执行。
            lifecycleTaskRunner.submit(
                    () -> completeActivatedWearerReconciliation(deviceIdentity, outcome),
                    throwable -> handleHandoverOutboxFailure(
                            outcome.getHandoverTransactionId(),
                            throwable
                    )
            );
            // Return here because finishWearerReconciliation for the activated path runs from the
            // background task. Falling through would notify and publish twice.
            return;
        }
        finishWearerReconciliation(deviceIdentity, outcome);
    }

    /**
     * 完成 activated 后的边界落盘与 outbox 入队。
     * 成功后继续走 finishWearerReconciliation；失败统一通过 handleHandoverOutboxFailure 处理。
     */
    private void completeActivatedWearerReconciliation(
            WatchWearerDeviceIdentity deviceIdentity,
            WearerReconciliationCoordinator.Outcome outcome
    ) {
        // SANITIZE_REQUIRED 时不更新已生效边界。
        if (outcome.getDecision() != WearerReconciliationDecision.SANITIZE_REQUIRED) {
            // For SANITIZE_REQUIRED the activation time and boundary stay as they were. The
            // previous owner and the just-established flag are still cleared below in every case.
            currentWearerActivatedAt = outcome.getActivatedAt();
            persistCurrentWearerBoundary();
        }
        previousWearerRecordOwner.set(null);
        bindingJustEstablished.set(false);
        // The boundary may already be persisted and the markers cleared at this point. A failed
        // enqueue leaves that work as it is and only keeps the gate at PENDING_RECONCILE.
        if (!persistHandoverOutboxAfterActivation(deviceIdentity, outcome)) {
            handleHandoverOutboxFailure(outcome.getHandoverTransactionId(), null);
            return;
        }
        // This is the only point on the success path where the gate leaves PENDING_RECONCILE. It
        // runs only after the boundary write and the outbox enqueue, so a failure in either leaves
        // sync closed.
        handoverState.set(outcome.getHandoverState());
        logPluginOp("reconcile.stage", "step=activated"
                        + " decision=" + outcome.getDecision()
                        + " activatedAt=" + outcome.getActivatedAt()
                        + " boundaryUpdated=" + (outcome.getDecision()
                        != WearerReconciliationDecision.SANITIZE_REQUIRED)
                        + " txnId=" + nullToDash(outcome.getHandoverTransactionId())
                        + " outboxEnqueued=true");
        finishWearerReconciliation(deviceIdentity, outcome);
    }

    // A null throwable means the outbox write returned false rather than threw. In that case only
    // the user-facing failure event is sent, with no exception log.
    private void handleHandoverOutboxFailure(String transactionId, Throwable throwable) {
        // 后台交接失败时保持 PENDING_RECONCILE，并向 JS 发出失败事件。
        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
        if (throwable != null) {
            Log.e("EvmeroWatchPlugin", "佩戴者交接后台任务失败", throwable);
            logPluginOpFail(
                    "handoverOutbox",
                    "WEARER_RECONCILIATION_FAILED",
                    "佩戴者交接后台任务失败",
                    "step=background txnId="
                            + nullToDash(transactionId)
                            + " exception="
                            + throwable.getClass().getSimpleName()
                            + " message="
                            + nullToDash(throwable.getMessage())
            );
        }
        // Periodic collection is refreshed after the gate is forced back to PENDING_RECONCILE, so
        // it sees the closed gate before the state is published.
        refreshPeriodicHealthCollect();
        publishWearerState();
        notifyWearerReconciliationFailed(
                "WEARER_RECONCILIATION_FAILED",
                "佩戴者交接任务尚未完成，请重新连接后重试"
        );
    }

    private void finishWearerReconciliation(
            WatchWearerDeviceIdentity deviceIdentity,
            WearerReconciliationCoordinator.Outcome outcome
    ) {
        if (outcome.isProfileSyncPending()) {
            notifyProfileSyncRequired();
        }
        publishWearerState();
        // Device preferences and periodic collection are applied only when the outcome is ready
        // for health reads. Otherwise only a stage log is written.
        if (outcome.isReadyForHealthRead()) {
            logPluginOpOk("reconcile", "deviceId="
                    + deviceIdentity.getDeviceId()
                    + " identity="
                    + deviceIdentity.getHardwareIdentity()
                    + " decision="
                    + outcome.getDecision()
                    + " ready=true targetActivated="
                    + outcome.isTargetActivated()
                    + " profileSyncPending="
                    + outcome.isProfileSyncPending()
                    + " txnId="
                    + nullToDash(outcome.getHandoverTransactionId()));
            applyDevicePreferenceAfterReconcile(deviceIdentity);
            refreshPeriodicHealthCollect();
        } else {
            logPluginOp("reconcile.stage", "step=done readyForHealthRead=false decision="
                    + outcome.getDecision());
        }
    }

    // Returns null when the verified session snapshot or the identity cannot be built. Callers
    // must treat null as "no verified device".
    private WatchWearerDeviceIdentity resolveVerifiedDeviceIdentity(WatchBindingSnapshot binding) {
        try {
            VerifiedEvmeroSessionSnapshot session = bleSession.getVerifiedSessionSnapshot();
            return WatchWearerDeviceIdentity.of(
                    session.getVendorCode(),
                    session.getMacAddress(),
                    binding.getDeviceId()
            );
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private WearerAuthorityMirror readAuthorityMirror(WatchWearerDeviceIdentity deviceIdentity) {
        WatchBindingSnapshot binding = bindingLifecycle.snapshot();
        WatchMemberContext memberContext = binding.getMemberContext();
        String memberId = binding.getMemberId();
        // The volatile token is read once into a local, so the blank check and the request use the
        // same value even if the token changes meanwhile.
        String userAccessToken = sessionUserAccessToken;
        // All four values must be present. A null context, incomplete identity, or blank member id
        // or token returns unavailable without any request.
        if (memberContext == null
                || !memberContext.hasCompleteWearerIdentity()
                || isBlank(memberId)
                || isBlank(userAccessToken)) {
            // 缺少佩戴者上下文或访问令牌：不查询服务端，返回 unavailable。
            logPluginOp(
                    "reconcile.stage",
                    "step=wearerState.skip"
                            + " reason=missing-context"
                            + " hasMemberContext="
                            + (memberContext != null)
                            + " completeWearerIdentity="
                            + (memberContext != null && memberContext.hasCompleteWearerIdentity())
                            + " memberId="
                            + nullToDash(memberId)
                            + " hasToken="
                            + !isBlank(userAccessToken)
                            + " identity="
                            + deviceIdentity.getHardwareIdentity()
            );
            return WearerAuthorityMirror.unavailable();
        }
        final String wearerStateUrl;
        try {
            wearerStateUrl = apiUrlFactory().wearerState(
                    memberId,
                    vendorCodeFromHardwareIdentity(deviceIdentity),
                    deviceIdentity.getHardwareIdentity()
            );
        } catch (RuntimeException e) {
            // URL 构造失败时降级为 unavailable，不让异常继续抛出。
            logPluginOpFail(
                    "wearerState",
                    "WEARER_STATE_QUERY_FAILED",
                    "佩戴者状态 URL 构造失败",
                    "identity=" + deviceIdentity.getHardwareIdentity() + " detail=" + e.getMessage()
            );
            return WearerAuthorityMirror.unavailable();
        }
        logPluginOpBegin(
                "wearerState",
                "memberId="
                        + memberId
                        + " identity="
                        + deviceIdentity.getHardwareIdentity()
                        + " url="
                        + wearerStateUrl
        );
        try {
            WearerStateHttpClient.WearerStateResponse response =
                    new WearerStateHttpClient(new OkHttpClient(), new Gson())
                            .fetchWearerState(wearerStateUrl, userAccessToken);
            // 服务端返回为权威源，先落盘到本地仓库。
            wearerStateRepository.saveBackendAuthoritativeWearer(
                    deviceIdentity.getHardwareIdentity(),
                    response.getActiveWearerSubjectId(),
                    response.getActiveWearerKey(),
                    response.getVersion()
            );
            wearerStateRepository.saveTargetWearer(
                    deviceIdentity.getHardwareIdentity(),
                    response.getTargetWearerSubjectId(),
                    response.getTargetWearerKey()
            );
            wearerStateRepository.saveProfileSyncPending(
                    deviceIdentity.getHardwareIdentity(),
                    response.isProfileSyncPending()
            );
            // The sanitize hint is written only when there is a last active subject or sanitize is
            // required. Otherwise any stored hint is left untouched rather than cleared.
            if (response.getLastActiveWearerSubjectId() != null || response.isSanitizeRequired()) {
                wearerStateRepository.saveUnbindSanitizeHint(
                        deviceIdentity.getHardwareIdentity(),
                        response.getLastActiveWearerSubjectId(),
                        response.isSanitizeRequired()
                );
            }
            // In-memory handover and profile flags change only after every repository save has
            // returned. A RuntimeException in any save skips them, although earlier saves may
            // already have been written.
            handoverState.set(response.getHandoverState());
            profileSyncPending.set(response.isProfileSyncPending());
            logPluginOpOk(
                    "wearerState",
                    "identity=" + deviceIdentity.getHardwareIdentity()
                            + " deviceId=" + nullToDash(response.getDeviceId())
                            + " activeSubject=" + nullToDash(response.getActiveWearerSubjectId())
                            + " targetSubject=" + nullToDash(response.getTargetWearerSubjectId())
                            + " lastActiveSubject="
                            + nullToDash(response.getLastActiveWearerSubjectId())
                            + " handoverState=" + response.getHandoverState()
                            + " sanitizeRequired=" + response.isSanitizeRequired()
                            + " profileSyncPending=" + response.isProfileSyncPending()
                            + " version=" + response.getVersion()
            );
            return WearerAuthorityMirror.authoritative(
                    response.getActiveWearerSubjectId(),
                    response.getActiveWearerKey(),
                    response.getVersion(),
                    response.isSanitizeRequired(),
                    response.getHandoverState()
            );
        } catch (IOException e) {
            // 网络/IO 失败：返回 unavailable，不用本地镜像推断旧佩戴者。
            Log.w("EvmeroWatchPlugin", "远程佩戴者状态查询失败，本次对账不猜测旧佩戴者 identity="
                    + deviceIdentity.getHardwareIdentity(), e);
            logPluginOpFail(
                    "wearerState",
                    "WEARER_STATE_QUERY_FAILED",
                    "远程佩戴者状态查询失败",
                    "identity=" + deviceIdentity.getHardwareIdentity()
                            + " url=" + wearerStateUrl
                            + " detail=" + e.getMessage()
            );
            return WearerAuthorityMirror.unavailable();
        } catch (RuntimeException e) {
            // 落盘等本地运行时异常同样降级为 unavailable。
            Log.w("EvmeroWatchPlugin", "远程佩戴者状态落盘失败", e);
            logPluginOpFail(
                    "wearerState",
                    "WEARER_STATE_QUERY_FAILED",
                    "远程佩戴者状态落盘失败",
                    "identity=" + deviceIdentity.getHardwareIdentity()
                            + " detail=" + e.getMessage());
            return WearerAuthorityMirror.unavailable();
        }
    }

    @PluginMethod
    public void getWearerState(PluginCall call) {
        // Runs on the lifecycle executor so the snapshot is ordered after pending lifecycle tasks.
        // Any failure rejects the call with WEARER_STATE_QUERY_FAILED.
        lifecycleTaskRunner.submit(
                () -> call.resolve(wearerStateResult()),
                callFallback(call, "读取佩戴者状态失败", "WEARER_STATE_QUERY_FAILED")
        );
    }

    private JSObject wearerStateResult() {
        WatchBindingSnapshot binding = bindingLifecycle.snapshot();
        WatchMemberContext memberContext = binding.getMemberContext();
        WatchBleState bleState = currentBleState();
        WatchVerificationState verificationState = currentVerificationState();
        WatchHandoverState handoverStateValue = handoverState.get();
        JSObject result = new JSObject();
        result.put("accountId", memberContext == null ? null : memberContext.getAccountId());
        result.put(
                "wearerSubjectId",
                memberContext == null ? null : memberContext.getWearerSubjectId()
        );
        result.put("wearerKey", binding.getWearerKey());
        result.put("memberId", binding.getMemberId());
        result.put("deviceId", binding.getDeviceId());
        result.put("bound", binding.isBound());
        result.put("bleState", bleState.name());
        result.put("verificationState", verificationState.name());
        result.put("handoverState", handoverStateValue.name());
        result.put("profileSyncPending", profileSyncPending.get());
        appendDeviceMirrorFields(result);
        // canSync is true only when the gate policy returns no rejection. Binding, BLE,
        // verification, handover and a running health sync all count.
        result.put("canSync", WatchSyncGatePolicy.evaluate(
                binding.isBound(),
                bleState,
                verificationState,
                handoverStateValue,
                healthSyncState.isRunning()) == null);
        return result;
    }

    private WatchBleState currentBleState() {
        return WatchBleStateMapper.map(
                bleSession.getConnectionState(),
                bleSession.getActiveOperation(),
                notifyChannelState.isNotifyChannelReady());
    }

    private WatchVerificationState currentVerificationState() {
        // Without a ready notify channel the watch reports UNVERIFIED even if the password bit is
        // still set from an earlier link.
        if (!notifyChannelState.isNotifyChannelReady()) {
            return WatchVerificationState.UNVERIFIED;
        }
        // JS 可见快照与 isBusinessConnected 使用同一验证位。
        return bleSession.isPasswordVerified()
                ? WatchVerificationState.VERIFIED
                : WatchVerificationState.UNVERIFIED;
    }

    private boolean isBusinessConnected() {
        return notifyChannelState.isNotifyChannelReady() && bleSession.isPasswordVerified();
    }

    private void publishWearerState() {
        notifyListeners("wearerStateChanged", wearerStateResult());
    }

    private void notifyWearerReconciliationFailed(String code, String message) {
        // The failure event carries the full wearer snapshot plus code and message, so JS needs no
        // separate state read.
        JSObject data = wearerStateResult();
        data.put("code", WatchErrorCode.require(code));
        data.put("message", message);
        notifyListeners("wearerReconciliationFailed", data);
    }

    /** 通知 JS 当前佩戴者需要同步档案。 */
    private void notifyProfileSyncRequired() {
        JSObject data = new JSObject();
        WatchBindingSnapshot binding = bindingLifecycle.snapshot();
        WatchMemberContext memberContext = binding.getMemberContext();
        data.put("wearerSubjectId", memberContext == null ? null : memberContext.getWearerSubjectId());
        data.put("memberId", binding.getMemberId());
        data.put("deviceId", binding.getDeviceId());
        notifyListeners("profileSyncRequired", data);
    }

    // Returns false on a 10-second timeout, on interruption, or when the callback reports failure.
    // A callback arriving after the timeout is ignored.
    private boolean disconnectWearerAndWait() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        // 最多等待 10 秒断开回调。
        bleSession.disconnectForWearerChange(ok -> {
            result.set(ok);
            latch.countDown();
        });
        try {
            return latch.await(10, TimeUnit.SECONDS) && result.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void resolveContextTransition(
            PluginCall call,
            WatchContextTransition transition,
            long transitionGeneration
    ) {
        // A false result means a later context switch has superseded this one. The call is
        // rejected with WATCH_CONTEXT_CHANGED instead of returning stale status.
        if (!completeContextTransition(transitionGeneration)) {
            String message = "初始化请求已被后续上下文切换替代";
            String code = "WATCH_CONTEXT_CHANGED";
            logPluginOpFail("initialize", code, message, null);
            call.reject(message, code);
            return;
        }
        JSObject result = statusResult();
        result.put("reconnectRequired", transition.isReconnectRequired());
        // Preserved is reported only if the notify channel is still ready at resolve time, not
        // just when the transition was planned.
        result.put("connectionPreserved",
                transition.isConnectionPreserved() && notifyChannelState.isNotifyChannelReady());
        logPluginOpOk("initialize", "wearerChanged=" + transition.isWearerChanged()
                + " reconnectRequired=" + transition.isReconnectRequired());
        call.resolve(result);
    }

    private void rejectContextTransition(
            PluginCall call,
            long transitionGeneration,
            String message,
            String code,
            RuntimeException cause
    ) {
        // The superseded check comes first, so an outdated request reports the context change
        // rather than its own error.
        if (!completeContextTransition(transitionGeneration)) {
            String replacementMessage = "初始化请求已被后续上下文切换替代";
            String replacementCode = "WATCH_CONTEXT_CHANGED";
            logPluginOpFail("initialize", replacementCode, replacementMessage, null);
            call.reject(replacementMessage, replacementCode);
            return;
        }
        String safeCode = WatchErrorCode.require(code);
        logPluginOpFail("initialize", safeCode, message, null);
        if (cause == null) {
            call.reject(message, safeCode);
        } else {
            call.reject(message, safeCode, cause);
        }
    }
}
