package com.bridatra.watch.bridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.upload.WatchApiEndpointStore;
import com.bridatra.watch.wearer.RecordOwnership;
import com.bridatra.watch.wearer.RecordOwnershipResolver;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WearerReconciliationCoordinator;
import com.bridatra.watch.wearer.WearerReconciliationDecision;
import com.bridatra.watch.wearer.WearerReconciliationPolicy;
import com.bridatra.watch.wearer.WearerStateRepository;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Capacitor与VeepooSDK之间的异步桥接。
 * 插件负责佩戴者上下文切换、佩戴者对账以及健康数据同步。
 */
@CapacitorPlugin(
        name = "EvmeroWatch",
        permissions = {
                @Permission(
                        alias = "bluetooth",
                        strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}),
                @Permission(
                        alias = "location",
                        strings = "android.permission.ACCESS_FINE_LOCATION")
        }
)
public final class EvmeroWatchPlugin extends Plugin {

    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
    private final WatchLifecycleTaskRunner lifecycleTaskRunner =
            new WatchLifecycleTaskRunner(lifecycleExecutor);
    private final ScheduledExecutorService timeoutExecutor =
            WatchTimeoutExecutorFactory.create();
    private WearerBoundaryStore wearerBoundaryStore;
    private final WatchNotifyChannelState notifyChannelState = new WatchNotifyChannelState();
    private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
    private final AtomicReference<WatchHandoverState> handoverState =
            new AtomicReference<>(WatchHandoverState.NONE);
    // 本次连接已验证的手表身份。
    private final AtomicReference<WatchWearerDeviceIdentity> verifiedDeviceIdentity =
            new AtomicReference<>();
    // 佩戴者切换前的绑定快照，供对账确定旧佩戴者记录的归属。
    private final AtomicReference<WatchBindingSnapshot> previousWearerRecordOwner =
            new AtomicReference<>();
    // 调用方传入的佩戴者资料，仅保存在内存中。
    private final AtomicReference<WatchPersonProfile> latestPersonProfile = new AtomicReference<>();

    private EvmeroBleSession bleSession;
    private WearerStateRepository wearerStateRepository;
    private WearerReconciliationCoordinator wearerReconciliationCoordinator;
    private final AtomicBoolean bindingJustEstablished = new AtomicBoolean(false);
    // 单调递增的上下文切换代次，用于识别重叠的初始化调用。
    private final AtomicLong contextTransitionGeneration = new AtomicLong();
    // 上下文切换进行中的标记。
    private volatile boolean contextTransitionInProgress;
    // 初始化时传入的用户访问令牌。
    private volatile String sessionUserAccessToken;
    // 当前佩戴者的生效时间；大于0时作为归属边界持久化。
    private long currentWearerActivatedAt;

    /**
     * 创建上下文切换失败时的处理器，隔离执行每项清理步骤后拒绝调用。
     */
    private WatchLifecycleTaskRunner.FailureHandler contextTransitionFallback(
            final PluginCall call,
            final long transitionGeneration,
            final String message) {
        // Each cleanup step runs in isolation, so a throwing step does not skip the later ones.
        // The transition for this generation is always completed and the call always rejected.
        // Stale health-sync state is cleared first.
        return asyncFailure -> IsolatedCleanupRunner.runAll(
                () -> finishAnyHealthSyncWithError(
                        "WATCH_CONTEXT_CHANGED",
                        "\u4e0a\u4e0b\u6587\u5207\u6362\u8fc7\u7a0b\u5f02\u5e38\uff0c\u672c\u8f6e\u5065\u5eb7\u540c\u6b65\u5df2\u7ec8\u6b62"),
                () -> completeContextTransition(transitionGeneration),
                () -> rejectSafely(call, message, "WEARER_CONTEXT_INVALID", asyncFailure));
    }

    /**
     * 创建通用拒绝处理器。
     */
    private WatchLifecycleTaskRunner.FailureHandler callFallback(
            final PluginCall call,
            final String message,
            final String errorCode) {
        return callFallback(call, message, errorCode, null);
    }

    /**
     * 创建拒绝处理器；给出操作名时先记录失败日志。
     */
    private WatchLifecycleTaskRunner.FailureHandler callFallback(
            final PluginCall call,
            final String message,
            final String errorCode,
            final String opTag) {
        return asyncFailure -> {
            if (opTag != null) {
                logPluginOpFail(opTag, errorCode, message, null);
            }
            rejectSafely(call, message, errorCode, asyncFailure);
        };
    }

    /**
     * 以校验过的错误码拒绝Capacitor调用；仅当失败原因是Exception时附带它。
     */
    private void rejectSafely(
            PluginCall call,
            String message,
            String errorCode,
            Throwable cause) {
        // The error code passes through WatchErrorCode.require before it reaches the caller.
        String safeCode = WatchErrorCode.require(errorCode);
        // PluginCall.reject only accepts an Exception as cause, so an Error or other Throwable is
        // dropped and only the message and code are sent.
        if (cause instanceof Exception) {
            call.reject(message, safeCode, (Exception) cause);
        } else {
            call.reject(message, safeCode);
        }
    }

    /**
     * 调度超时任务并返回取消句柄；调度被拒绝时返回空句柄。
     */
    private WatchTimeoutHandle scheduleTimeout(
            final Runnable task,
            final long delaySeconds) {
        try {
            ScheduledFuture<?> future = timeoutExecutor.schedule(
                    task,
                    delaySeconds,
                    TimeUnit.SECONDS);
            // cancel(false) stops a pending timeout but does not interrupt one that has already
            // started running.
            return () -> future.cancel(false);
        } catch (RejectedExecutionException alreadyDone) {
            // The executor refuses new tasks once it is shut down. A no-op handle lets callers
            // cancel without a null check.
            return WatchTimeoutHandle.NONE;
        }
    }

    /**
     * 按绑定快照冻结记录归属并执行最终同步；无法冻结归属时返回false。
     */
    private boolean performFinalSyncAndWait(WatchBindingSnapshot snapshot) {
        final RecordOwnership owner;
        try {
            // An IllegalArgumentException here means the snapshot cannot yield a frozen owner. The
            // method then returns false before any sync state is taken.
            owner = RecordOwnershipResolver.freezeForHealthRead(snapshot, null);
        } catch (IllegalArgumentException missingRuntimeContext) {
            return false;
        }
        // The expected timestamp is the stored boundary for this wearer key and device id.
        return performFinalSyncAndWait(
                owner,
                wearerBoundaryStore.get(
                        snapshot.getWearerKey(),
                        snapshot.getDeviceId()));
    }

    /**
     * 读取并入队健康数据，最多等待120秒；仅在同步成功完成时返回true。
     */
    private boolean performFinalSyncAndWait(
            RecordOwnership owner,
            long expectedTimestamp) {
        // Ownership and ids are checked before the sync state is claimed, so a rejected request
        // never blocks another sync.
        if (owner == null || !owner.isFrozenOwnership()) {
            return false;
        }
        String memberId = owner.getMemberId();
        String deviceId = owner.getDeviceId();
        if (isBlank(memberId) || isBlank(deviceId)) {
            return false;
        }

        // 已有健康同步进行中时不抢占。
        WatchOperationToken token = WatchOperationToken.create("healthSync");
        // If another sync already holds the state, begin fails. In that case nothing is cancelled
        // and the method returns false.
        if (!healthSyncState.begin(token, WatchHealthSyncState.Outcome.ignored(true))) {
            return false;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        // Only the first of completion, error or timeout may settle the sync. Any callback
        // arriving afterwards is ignored.
        final AtomicBoolean settled = new AtomicBoolean(false);
        try {
            bleSession.readAndQueueHealthData(
                    owner,
                    expectedTimestamp,
                    watchSyncDatabase().watchMetricRecordDao(),
                    token,
                    new EvmeroBleSession.HealthSyncListener() {
                        @Override
                        public void onProgress(float progress) {
                            notifySyncState("reading", progress, false, false, null);
                        }

                        @Override
                        public void onCompleted(int queuedCount) {
                            if (!settled.compareAndSet(false, true)) {
                                return;
                            }
                            // The upload is scheduled and success set before the latch is
                            // released, so the waiting thread sees both once await returns.
                            scheduleUploadForOwnership(owner);
                            success.set(true);
                            latch.countDown();
                        }

                        @Override
                        public void onError(String message) {
                            // An error leaves success false, so the method returns false.
                            if (settled.compareAndSet(false, true)) {
                                latch.countDown();
                            }
                        }
                    });

            // This blocks the calling thread for up to 120 seconds.
            boolean completed = latch.await(120, TimeUnit.SECONDS);
            // Cancel only if no callback settled first. The result is still false whenever await
            // timed out, even if a callback won the race afterwards.
            if (!completed && settled.compareAndSet(false, true)) {
                bleSession.cancelHealthSync(token);
            }
            return completed && success.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before cancelling this sync.
            Thread.currentThread().interrupt();
            bleSession.cancelHealthSync(token);
            return false;
        } catch (RuntimeException alreadyCompleted) {
            bleSession.cancelHealthSync(token);
            return false;
        } finally {
            // 只释放本次令牌持有的同步状态。
            healthSyncState.finishMatching(token);
        }
    }

    private WatchMemberContext parseMemberContext(PluginCall call) {
        Boolean isSelf = call.getBoolean("isSelf");
        // isSelf is the only required field. The other context fields are passed through and may
        // be null.
        if (isSelf == null) {
            throw new IllegalArgumentException("isSelf \u4e3a\u5fc5\u586b\u9879");
        }
        return new WatchMemberContext(
                call.getString("accountId"),
                call.getString("memberId"),
                call.getString("wearerSubjectId"),
                call.getString("wearerKey"),
                Boolean.TRUE.equals(isSelf),
                call.getString("deviceSn"),
                call.getString("familyCode"),
                call.getString("aiUserId")
        );
    }

    /**
     * 解析可选的personProfile；缺失时返回null。
     */
    private WatchPersonProfile parseOptionalPersonProfile(PluginCall call) {
        JSObject profile = call.getObject("personProfile");
        if (profile == null) {
            return null;
        }
        // Each field is read as given, with no defaults applied here.
        return WatchPersonProfile.createIfComplete(
                profile.getString("sex"),
                profile.getInteger("heightCm"),
                profile.getInteger("weightKg"),
                profile.getInteger("age"),
                profile.getInteger("targetSteps"));
    }

    private void persistCurrentWearerBoundary() {
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        // Nothing is saved while unbound or while the activation time is 0. It is reset to 0 on a
        // wearer change.
        if (snapshot.isBound() && currentWearerActivatedAt > 0L) {
            wearerBoundaryStore.save(
                    snapshot.getWearerKey(),
                    snapshot.getDeviceId(),
                    currentWearerActivatedAt);
        }
    }

    /**
     * 按调用参数配置上传接口地址。
     */
    @PluginMethod
    public void configureApiEndpoint(PluginCall call) {
        // The raw apiBaseUrl argument goes into the log as given.
        logPluginOpBegin("configureApiEndpoint", "apiBaseUrl=" + call.getString("apiBaseUrl"));
        try {
            applyApiEndpointFromCall(call);
            logPluginOpOk("configureApiEndpoint",
                    "candidates=" + WatchApiEndpointStore.loadCandidateBaseUrls(getContext()).size());
            call.resolve(new JSObject().put("configured", true));
        } catch (IllegalArgumentException error) {
            logPluginOpFail("configureApiEndpoint", "INVALID_ARGUMENT", error.getMessage(), null);
            call.reject(error.getMessage(), "INVALID_ARGUMENT", error);
        }
    }

    /**
     * 解析调用者的输入，然后在插件的生命周期队列上提交上下文切换。
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        logPluginOpBegin("initialize", "memberId=" + call.getString("memberId"));
        // The generation and the in-progress flag are set before parsing. Every exit path,
        // including a parse failure, must complete this same generation.
        long transitionGeneration = contextTransitionGeneration.incrementAndGet();
        contextTransitionInProgress = true;
        final WatchMemberContext memberContext;
        try {
            memberContext = parseMemberContext(call);
        } catch (IllegalArgumentException error) {
            // The transition must be completed even though it never reached the queue, otherwise
            // the in-progress flag stays set.
            completeContextTransition(transitionGeneration);
            logPluginOpFail("initialize", "INVALID_ARGUMENT", error.getMessage(), null);
            call.reject(error.getMessage(), "INVALID_ARGUMENT", error);
            return;
        }
        // Arguments are parsed on the calling thread, before the task is queued.
        final WatchPersonProfile personProfile = parseOptionalPersonProfile(call);
        final String sessionToken = call.getString("userAccessToken");
        lifecycleTaskRunner.submit(() -> {
            try {
                applyApiEndpointFromCall(call);
                if (!isBlank(sessionToken)) {
                    rememberSessionUserAccessToken(sessionToken);
                }
                // The snapshot is taken before initialize replaces the binding, so the old binding
                // can still be kept as the previous record owner.
                WatchBindingSnapshot previous = bindingLifecycle.snapshot();
                WatchContextTransition transition = bindingLifecycle.initialize(memberContext);
                // A missing profile leaves the last stored profile in place.
                if (personProfile != null) {
                    latestPersonProfile.set(personProfile);
                }
                if (transition.isWearerChanged()) {
                    // The running read is cancelled before its state is finished with an error, so
                    // the old wearer's sync cannot resume.
                    bleSession.cancelHealthSync();
                    finishAnyHealthSyncWithError(
                            "WATCH_CONTEXT_CHANGED",
                            "\u76ee\u6807\u4f69\u6234\u8005\u5df2\u5207\u6362\uff0c\u65e7\u4f69\u6234\u8005\u540c\u6b65\u5df2\u505c\u6b62");
                    // The previous owner is only replaced when there was a bound wearer. An
                    // unbound previous snapshot keeps any earlier owner.
                    if (previous.isBound()) {
                        previousWearerRecordOwner.set(previous);
                    }
                    // Resetting to 0 stops persistCurrentWearerBoundary from saving the old
                    // wearer's activation time under the new binding.
                    currentWearerActivatedAt = 0L;
                    // Reconciliation is only marked pending when the watch link is ready and
                    // verified. Otherwise the gate below decides.
                    if (notifyChannelState.isNotifyChannelReady()
                            && bleSession.isPasswordVerified()) {
                        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
                        refreshPeriodicHealthCollect();
                    }
                }
                restoreBindingIfCredentialIsUsable(memberContext);
                persistCurrentWearerBoundary();
                // 目标佩戴者持久化失败时，调用已被拒绝，不再继续切换。
                if (!mirrorTargetWearer(memberContext, call, transitionGeneration)) {
                    return;
                }
                resolveContextTransition(call, transition, transitionGeneration);
                publishWearerState();
                flushPendingHandoverOutbox(memberContext.getAccountId());
                reconcileConnectedWearerThenSync();
            } catch (RuntimeException verifiedDatabaseFailure) {
                rejectContextTransition(
                        call,
                        transitionGeneration,
                        "\u521d\u59cb\u5316\u624b\u8868\u540c\u6b65\u4f1a\u8bdd\u5931\u8d25",
                        "WEARER_CONTEXT_INVALID",
                        verifiedDatabaseFailure);
            }
        }, contextTransitionFallback(call, transitionGeneration,
                "\u521d\u59cb\u5316\u624b\u8868\u540c\u6b65\u4f1a\u8bdd\u5931\u8d25"));
    }

    private boolean mirrorTargetWearer(
            WatchMemberContext memberContext,
            PluginCall call,
            long transitionGeneration
    ) {
        WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity == null) {
            // With no verified identity, nothing is written and the caller proceeds.
            return true;
        }
        try {
            wearerStateRepository.saveTargetWearer(
                    deviceIdentity.getHardwareIdentity(),
                    memberContext.getWearerSubjectId(),
                    memberContext.getWearerKey());
            return true;
        } catch (RuntimeException database) {
            rejectContextTransition(
                    call,
                    transitionGeneration,
                    "\u76ee\u6807\u4f69\u6234\u8005\u6301\u4e45\u5316\u5931\u8d25\uff0c\u5df2\u4fdd\u7559\u539f\u76ee\u6807",
                    "LOCAL_DATABASE_ERROR",
                    database);
            // The call is already rejected at this point, so the caller must stop and must not
            // resolve it again.
            return false;
        }
    }

    /**
     * 通知通道就绪、连接已验证且已绑定时标记待对账，随后在生命周期队列上执行对账。
     */
    private void reconcileConnectedWearerThenSync() {
        WatchBindingSnapshot gateSnapshot = bindingLifecycle.snapshot();
        boolean notifyReady = notifyChannelState.isNotifyChannelReady();
        boolean verified = bleSession.isPasswordVerified();
        boolean bound = gateSnapshot.isBound();
        logPluginOp("reconcile.gate",
                "notifyReady=" + notifyReady
                        + " passwordVerified=" + verified
                        + " bound=" + bound
                        + " deviceId=" + nullToDash(gateSnapshot.getDeviceId())
                        + " memberId=" + nullToDash(gateSnapshot.getMemberId())
                        + " hasToken=" + !isBlank(sessionUserAccessToken)
                        + " bindingJustEstablished=" + bindingJustEstablished.get()
                        + " localHandover=" + handoverState.get());
        // The pending mark is only set when all three conditions hold. The reconcile task is
        // queued either way.
        if (notifyReady && verified && bound) {
            handoverState.set(WatchHandoverState.PENDING_RECONCILE);
            refreshPeriodicHealthCollect();
            publishWearerState();
            logPluginOpBegin("reconcile",
                    "deviceId=" + gateSnapshot.getDeviceId()
                            + " memberId=" + nullToDash(gateSnapshot.getMemberId()));
        } else {
            logPluginOp("reconcile.skip",
                    "reason=gate-not-ready"
                            + " notifyReady=" + notifyReady
                            + " passwordVerified=" + verified
                            + " bound=" + bound);
        }
        // 对账异常终止时标记失败并通知调用方。
        lifecycleTaskRunner.submit(this::reconcileConnectedWearer,
                asyncFailure -> IsolatedCleanupRunner.runAll(
                        () -> handoverState.set(WatchHandoverState.FAILED),
                        () -> notifyWearerReconciliationFailed(
                                "WEARER_RECONCILIATION_FAILED",
                                "\u4f69\u6234\u8005\u5bf9\u8d26\u5f02\u5e38\u7ec8\u6b62\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u624b\u8868\u91cd\u8bd5"),
                        () -> logPluginOpFail(
                                "reconcile",
                                "WEARER_RECONCILIATION_FAILED",
                                "\u4f69\u6234\u8005\u5bf9\u8d26\u5f02\u5e38\u7ec8\u6b62",
                                "source=executor detail=" + String.valueOf(asyncFailure)),
                        this::publishWearerState));
    }

    private void reconcileConnectedWearer() {
        // Conditions are checked again at run time because the link can drop between the gate and
        // this task.
        if (!notifyChannelState.isNotifyChannelReady() || !bleSession.isPasswordVerified()) {
            logPluginOp("reconcile.stage",
                    "step=abort reason=not-ready"
                            + " notifyReady=" + notifyChannelState.isNotifyChannelReady()
                            + " passwordVerified=" + bleSession.isPasswordVerified());
            releaseReconcileGate("not-ready");
            return;
        }
        WatchBindingSnapshot current = bindingLifecycle.snapshot();
        if (!current.isBound()) {
            logPluginOp("reconcile.stage", "step=abort reason=not-bound");
            releaseReconcileGate("not-bound");
            return;
        }
        // Without a verified identity, the plan cannot tell whose records are on the watch, so the
        // gate is released and failure is reported.
        WatchWearerDeviceIdentity identity = resolveVerifiedDeviceIdentity(current);
        if (identity == null) {
            logPluginOp("reconcile.stage",
                    "step=abort reason=not-verified-identity deviceId="
                            + nullToDash(current.getDeviceId()));
            releaseReconcileGate("not-verified-identity");
            notifyWearerReconciliationFailed("WATCH_NOT_VERIFIED",
                    "\u5c1a\u672a\u53d6\u5230\u5df2\u9a8c\u8bc1\u7684\u624b\u8868\u8eab\u4efd\uff0c\u65e0\u6cd5\u6267\u884c\u4f69\u6234\u8005\u5bf9\u8d26");
            publishWearerState();
            return;
        }
        // Kept so that later initialize calls can mirror the target wearer against this hardware
        // identity.
        verifiedDeviceIdentity.set(identity);
        WatchMemberContext target = current.getMemberContext();
        logPluginOp("reconcile.stage",
                "step=identity identity=" + identity.getHardwareIdentity()
                        + " deviceId=" + identity.getDeviceId()
                        + " targetSubject=" + nullToDash(target == null ? null : target.getWearerSubjectId())
                        + " targetKey=" + nullToDash(target == null ? null : target.getWearerKey())
                        + " accountId=" + nullToDash(target == null ? null : target.getAccountId())
                        + " bindingJustEstablished=" + bindingJustEstablished.get()
                        + " hasPreviousOwner=" + (previousWearerRecordOwner.get() != null)
                        + " hasPersonProfile=" + (latestPersonProfile.get() != null));
        WearerAuthorityMirror authority = readAuthorityMirror(identity);
        logPluginOp("reconcile.stage",
                "step=authority readable=" + authority.isReadable()
                        + " authoritative=" + authority.isAuthoritative()
                        + " activeSubject=" + nullToDash(authority.getActiveWearerSubjectId())
                        + " activeKey=" + nullToDash(authority.getActiveWearerKey())
                        + " version=" + authority.getVersion()
                        + " sanitizeRequired=" + authority.isSanitizeRequired()
                        + " handoverState=" + authority.getHandoverState());
        // Superseded outbox entries are cleaned before the plan is built from the same authority
        // mirror.
        cleanupSupersededHandoverOutbox(current, authority);
        WearerReconciliationPlan plan = WearerReconciliationPlan.create(
                current.getMemberContext(),
                identity,
                authority,
                previousWearerRecordOwner.get(),
                bindingJustEstablished.get(),
                latestPersonProfile.get());
        // A non-executable plan releases the gate, reports the plan's error code, and does not
        // call the coordinator.
        if (!plan.isExecutable()) {
            logPluginOp("reconcile.stage",
                    "step=plan executable=false code=" + plan.getErrorCode()
                            + " identity=" + identity.getHardwareIdentity());
            releaseReconcileGate("plan-not-executable code=" + plan.getErrorCode());
            notifyWearerReconciliationFailed(plan.getErrorCode(),
                    "\u4f69\u6234\u8005\u5bf9\u8d26\u672a\u6267\u884c\uff1a\u672c\u673a\u4f69\u6234\u72b6\u6001\u4e0d\u8db3\u4ee5\u786e\u5b9a\u624b\u8868\u4e0a\u5386\u53f2\u6570\u636e\u7684\u5f52\u5c5e");
            publishWearerState();
            return;
        }
        WearerReconciliationDecision decision = WearerReconciliationPolicy.decide(
                authority.getActiveWearerSubjectId(),
                target == null ? null : target.getWearerSubjectId(),
                true,
                authority.isSanitizeRequired(),
                authority.getHandoverState());
        logPluginOp("reconcile.stage",
                "step=plan executable=true decision=" + decision
                        + " identity=" + identity.getHardwareIdentity()
                        + " activeSubject=" + nullToDash(authority.getActiveWearerSubjectId())
                        + " targetSubject=" + nullToDash(target == null ? null : target.getWearerSubjectId())
                        + " sanitizeRequired=" + authority.isSanitizeRequired()
                        + " handoverState=" + authority.getHandoverState()
                        + " version=" + authority.getVersion());
        // Marked pending again here because the earlier gate may have skipped it.
        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
        refreshPeriodicHealthCollect();
        publishWearerState();
        logPluginOp("reconcile.stage", "step=coordinator.begin");
        // The identity is captured so the outcome is applied to the same watch that was
        // reconciled.
        wearerReconciliationCoordinator.reconcile(
                plan.getRequest(),
                outcome -> onWearerReconciled(identity, outcome));
    }

}
