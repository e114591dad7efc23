package com.bridatra.watch.bridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.bridatra.watch.preference.DevicePreferenceDebouncer;
import com.bridatra.watch.preference.DevicePreferenceLocalStore;
import com.bridatra.watch.scheduling.WatchUploadEventHub;
import com.bridatra.watch.scheduling.WatchUploadScheduler;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.storage.InstallationDatabaseKeyProvider;
import com.bridatra.watch.storage.WatchSyncDatabase;
import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.wearer.AccountQueuePolicy;
import com.bridatra.watch.wearer.RecordOwnership;
import com.bridatra.watch.wearer.RecordOwnershipResolver;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WearerReconciliationCoordinator;
import com.bridatra.watch.wearer.WearerStateRepository;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.enums.ESex;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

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
            strings = {
                "android.permission.ACCESS_FINE_LOCATION"
            }
        )
    }
)
public final class EvmeroWatchPlugin extends Plugin {
    // All timeouts are in seconds and scheduled on timeoutExecutor. A health sync may take up to
    // 120 s, while waiting for its upload is capped at 90 s.
    private static final long SCAN_TIMEOUT_SECONDS = 20;
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long PASSWORD_VERIFICATION_TIMEOUT_SECONDS = 30;
    private static final long DISCONNECT_TIMEOUT_SECONDS = 10;
    private static final long CONTEXT_DISCONNECT_TIMEOUT_SECONDS = 10;
    // Applied to every pending SDK operation inside the BLE session, passed in as the session's
    // timeout scheduler.
    private static final long PENDING_SDK_OPERATION_TIMEOUT_SECONDS = 15;
    private static final long HEALTH_SYNC_TIMEOUT_SECONDS = 120;
    private static final long MANUAL_UPLOAD_WAIT_TIMEOUT_SECONDS = 90;
    // Device preference writes are coalesced: changes within 3000 ms (3 s) of each other produce
    // one upsert.
    private static final long DEVICE_PREFERENCE_DEBOUNCE_MILLIS = 3000;
    private static final String PLUGIN_LOG_TAG = "EvmeroWatchPlugin";

    private EvmeroBleSession bleSession;
    private WatchPluginOpsFileLogger pluginOpsFileLogger;

    private final WatchUploadScheduler watchUploadScheduler = new WatchUploadScheduler();
    private final AccountQueuePolicy accountQueuePolicy = new AccountQueuePolicy();
    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();

    /** Serializes lifecycle operations without blocking Capacitor's UI call handlers. */
    private final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor();

    /** Runs lifecycle worker bodies on the lifecycle executor. */
    private final WatchLifecycleTaskRunner lifecycleTaskRunner = new WatchLifecycleTaskRunner(lifecycleExecutor);

    /** Owns only scheduling and cancellation for the short lifecycle timeouts. */
    private final ScheduledExecutorService timeoutExecutor = WatchTimeoutExecutorFactory.create();

    /** Schedules the long-lived passive health collection sweeps. */
    private final WatchPeriodicHealthCollectScheduler periodicHealthCollectScheduler =
        new WatchPeriodicHealthCollectScheduler(timeoutExecutor);

    /** Treats GATT connection and notification readiness as independent channel facts. */
    private final WatchNotifyChannelState notifyChannelState = new WatchNotifyChannelState();
    private final WatchConnectRequestRegistry connectRequestRegistry = new WatchConnectRequestRegistry();
    private final WatchPasswordVerificationRegistry passwordVerificationRegistry = new WatchPasswordVerificationRegistry();
    private final WatchDisconnectRequestRegistry disconnectRequestRegistry = new WatchDisconnectRequestRegistry();
    private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
    // Holds at most one waiting manual sync; a later wait replaces the reference, and destroy
    // settles whatever is left.
    private final AtomicReference<PendingManualUploadWait> pendingManualUploadWait = new AtomicReference<>();
    // Kept in a field because each evaluation of a method reference creates a new object. Removal
    // in handleOnDestroy must pass this same instance.
    private final WatchUploadEventHub.Listener uploadEventListener = this::onUploadTerminalEvent;

    private WatchBindingStateStore bindingStateStore;
    private AndroidKeystoreCredentialStore credentialStore;
    private InstallationDatabaseKeyProvider installationDatabaseKeyProvider;
    private WatchConnectLauncher connectLauncher;
    private WatchPasswordVerificationLauncher passwordVerificationLauncher;
    private WatchDisconnectLauncher disconnectLauncher;
    private WearerBoundaryStore wearerBoundaryStore;
    private WearerStateRepository wearerStateRepository;
    private WearerReconciliationCoordinator wearerReconciliationCoordinator;
    private DevicePreferenceLocalStore devicePreferenceLocalStore;
    private DevicePreferenceDebouncer devicePreferenceDebouncer;
    // Written by lifecycle work and read from callback threads, hence volatile. Destroy resets it
    // so no transition is left marked in progress.
    private volatile boolean contextTransitionInProgress;
    private volatile boolean lastHealthSyncAutomatic;
    private volatile boolean lastHealthSyncSilent;
    private volatile String sessionUserAccessToken;

    /** Reads the latest device identity captured from SDK settings callbacks. */
    private final AtomicReference<WatchWearerDeviceIdentity> verifiedDeviceIdentity = new AtomicReference<>();

    /** Remembers before which timestamp records are owned by the previous wearer. */
    private long currentWearerActivatedAt;

    /** Remembers the previous wearer's binding snapshot that owns records left on the watch. */
    private final AtomicReference<WatchBindingSnapshot> previousWearerRecordOwner
            = new AtomicReference<>();

    /** Remembers the latest profile submitted during the current binding context. */
    private final AtomicReference<WatchPersonProfile> latestPersonProfile
            = new AtomicReference<>();

    /** Remembers a new binding before later SDK callbacks may update identity. */
    private final AtomicBoolean bindingJustEstablished = new AtomicBoolean(false);

    // Flags and the generation counter are atomic because SDK callbacks, timeout tasks and the
    // lifecycle executor all touch them.
    private final AtomicBoolean profileSyncPending = new AtomicBoolean(false);
    private final AtomicLong contextTransitionGeneration = new AtomicLong();
    private final AtomicReference<WatchTimeoutHandle> scanTimeoutHandle =
        new AtomicReference<>(WatchTimeoutHandle.NONE);

    /** Tracks the wearer handover state. */
    private final AtomicReference<WatchHandoverState> handoverState =
        new AtomicReference<>(WatchHandoverState.NONE);

    @Override
    public void load() {
        super.load();
        // The file logger is created before anything else so the load log and any later failure
        // can be recorded.
        pluginOpsFileLogger = WatchPluginOpsFileLogger.create(getContext());
        logPluginOpOk("load", "plugin ready");
        credentialStore = new AndroidKeystoreCredentialStore(getContext());
        installationDatabaseKeyProvider = new InstallationDatabaseKeyProvider(getContext());
        bindingStateStore = new WatchBindingStateStore(getContext());
        wearerBoundaryStore = new WearerBoundaryStore(getContext());
        wearerStateRepository = new WearerStateRepository(getContext());
        devicePreferenceLocalStore = new DevicePreferenceLocalStore(getContext());
        devicePreferenceDebouncer = new DevicePreferenceDebouncer(
                devicePreferenceLocalStore,
                DEVICE_PREFERENCE_DEBOUNCE_MILLIS,
                this::debouncedUpsertDevicePreference
        );
        // Registered once per load and removed in handleOnDestroy.
        WatchUploadEventHub.addListener(uploadEventListener);

        bleSession = new EvmeroBleSession(
            getContext(),
            new EvmeroBleSession.Listener() {
                @Override
                public void onScanStarted() {
                    notifyListeners("scanState", new JSObject().put("state", "started"));
                }

                @Override
                public void onDeviceFound(String name, String address, int rssi) {
                    JSObject payload = new JSObject();
                    payload.put("name", name);
                    payload.put("address", address);
                    payload.put("rssi", rssi);
                    notifyListeners("deviceFound", payload);
                }

                @Override
                public void onScanFinished(boolean cancelled) {
                    // The scan timeout is cancelled on both normal and cancelled finish, so it
                    // cannot fire after the scan has ended.
                    cancelScanTimeout();
                    logPluginOp("event.scanFinished", "cancelled=" + cancelled);
                    notifyListeners(
                        "scanState",
                        new JSObject().put("state", cancelled ? "cancelled" : "stopped")
                    );
                }

                @Override
                public void onConnectionStateChanged(
                    long generation, String address, boolean connected
                ) {
                    // Only a callback whose generation is still current updates the channel state
                    // and reaches JS; events from an earlier connection attempt stop here, so a
                    // late disconnect cannot overwrite a newer connection.
                    boolean authoritative = connected
                            ? notifyChannelState.markGattConnected(generation)
                            : notifyChannelState.markChannelClosed(generation);
                    if (!authoritative) {
                        return;
                    }
                    logPluginOp(
                        "event.connectionState",
                        "address=" + address + " connected=" + connected + " generation=" + generation
                    );
                    JSObject payload = new JSObject();
                    payload.put("address", address);
                    payload.put("connected", connected);
                    notifyListeners("connectionState", payload);
                    // Wearer state is republished after every authoritative channel change so JS
                    // sees connection and binding together.
                    publishWearerState();
                }

                @Override
                public void onNotifyReady(
                    long generation,
                    String address,
                    WatchOperationToken operationToken
                ) {
                    // The pending connect call is settled before the authority check, so a stale
                    // notify-ready never leaves the JS call hanging. It is rejected with
                    // WATCH_CONTEXT_CHANGED rather than resolved with an outdated address.
                    boolean authoritative = notifyChannelState.markNotifyReady(generation);
                    WatchConnectRequestRegistry.Outcome outcome =
                            connectRequestRegistry.takeMatching(operationToken);
                    if (outcome != null) {
                        if (authoritative) {
                            outcome.resolve(address);
                        } else {
                            outcome.reject("佩戴者上下文已切换，本次连接已作废", "WATCH_CONTEXT_CHANGED");
                        }
                    }
                    if (!authoritative) {
                        return;
                    }
                    logPluginOp("event.notifyReady", "address=" + address + " generation=" + generation);
                    JSObject payload = new JSObject();
                    payload.put("address", address);
                    payload.put("notifyReady", true);
                    notifyListeners("connectionState", payload);
                    publishWearerState();
                }

                @Override
                public void onError(String operation, WatchOperationToken operationToken, String message, String code) {
                    JSObject payload = new JSObject();
                    payload.put("operation", operation);
                    payload.put("message", message);
                    payload.put("code", code);
                    notifyListeners("bleError", payload);
                    // The error is broadcast first, then only the pending call matching this
                    // operation and token is rejected.
                    rejectPendingCall(operation, operationToken, message, code);
                }

                @Override
                public void onPasswordVerified(WatchOperationToken operationToken, int watchDay, int originProtocolVersion) {
                    // A verification that already timed out or was cancelled has no matching
                    // token. It produces no event and no reconciliation.
                    WatchPasswordVerificationRegistry.Outcome outcome =
                            passwordVerificationRegistry.takeMatching(operationToken);
                    if (outcome == null) {
                        return;
                    }
                    outcome.resolve(watchDay, originProtocolVersion);
                    logPluginOp(
                        "event.passwordVerified",
                        "watchDay=" + watchDay + " originProtocolVersion=" + originProtocolVersion
                    );
                    JSObject payload = new JSObject();
                    payload.put("watchDay", watchDay);
                    payload.put("originProtocolVersion", originProtocolVersion);
                    notifyListeners("passwordVerified", payload);
                    publishWearerState();

                    // Reconciliation and the follow-up sync only run for a bound watch; an unbound
                    // verification just reports the result.
                    if (bindingLifecycle.isBound()) {
                        reconcileConnectedWearerThenSync();
                    }
                }

                @Override
                public void onDisconnected(long generation, WatchOperationToken operationToken) {
                    // As with connect, the matching disconnect call is resolved whatever the
                    // generation, but listeners, wearer state and periodic collection only react
                    // to the current channel closing.
                    boolean authoritative = notifyChannelState.markChannelClosed(generation);
                    WatchDisconnectRequestRegistry.Outcome outcome =
                            disconnectRequestRegistry.takeMatching(operationToken);
                    if (outcome != null) {
                        outcome.resolve();
                    }
                    if (!authoritative) {
                        return;
                    }
                    notifyListeners("connectionState", new JSObject().put("connected", false));
                    publishWearerState();
                    // A closed channel can change whether passive collection should keep running,
                    // so its schedule is recomputed.
                    refreshPeriodicHealthCollect();
                }
            },
            command -> scheduleTimeout(command, PENDING_SDK_OPERATION_TIMEOUT_SECONDS)
        );
        // Each launcher owns its registry and timeout. On timeout it asks the session to cancel
        // the operation by token.
        passwordVerificationLauncher = new WatchPasswordVerificationLauncher(
                passwordVerificationRegistry,
                command -> scheduleTimeout(command, PASSWORD_VERIFICATION_TIMEOUT_SECONDS),
                operationToken -> bleSession.cancelPasswordVerification(operationToken)
        );
        disconnectLauncher = new WatchDisconnectLauncher(
                disconnectRequestRegistry,
                () -> bleSession.hasActiveBleSession(),
                command -> scheduleTimeout(command, DISCONNECT_TIMEOUT_SECONDS),
                operationToken -> bleSession.cancelDisconnect(operationToken)
        );
        connectLauncher = new WatchConnectLauncher(
                connectRequestRegistry,
                command -> scheduleTimeout(command, CONNECT_TIMEOUT_SECONDS),
                operationToken -> bleSession.cancelConnect(operationToken)
        );
        // The coordinator gets its side effects as callbacks: persist the previous wearer's
        // records, clear device data, push the profile, plus a clock and an id source.
        wearerReconciliationCoordinator = new WearerReconciliationCoordinator(
                wearerStateRepository,
                this::readAndPersistPreviousWearerRecords,
                completion -> bleSession.clearDeviceData(completion::onResult),
                (profile, completion) -> bleSession.syncPersonProfile(
                        toEvmeroPersonInfo(profile), completion::onResult
                ),
                System::currentTimeMillis,
                () -> UUID.randomUUID().toString()
        );
        // Route the SDK session's operation logs through the plugin ops logger.
        bleSession.setPluginOpsLogger(this::logPluginOp);
    }

    /** Opens the installation-scoped sync database. */
    private WatchSyncDatabase watchSyncDatabase() {
        // The database is resolved on each call through the installation key provider rather than
        // cached in a field.
        return WatchSyncDatabase.getInstance(getContext(), installationDatabaseKeyProvider);
    }

    /**
     * Persists the records that still belong to the frozen previous wearer and
     * reports through the completion whether that succeeded.
     */
    private void readAndPersistPreviousWearerRecords(
            WearerReconciliationCoordinator.FrozenPreviousOwnership frozenOwnership,
            WearerReconciliationCoordinator.Completion completion) {
        // Without a snapshot that owns the frozen records there is nowhere to file them, so the
        // coordinator is told the step failed rather than writing them under the wrong wearer.
        WatchBindingSnapshot owner = resolvePreviousRecordOwner(frozenOwnership);
        if (owner == null) {
            logPluginOpFail(
                    "reconcile",
                    "LOCAL_DATABASE_ERROR",
                    "旧佩戴者残留数据无法落库：缺少匹配的归属快照",
                    "frozenDeviceId=" + frozenOwnership.getDeviceId()
                            + " frozenSubject=" + frozenOwnership.getWearerSubjectId()
                            + " frozenAccount=" + frozenOwnership.getAccountId()
                            + " hasRememberedOwner=" + (previousWearerRecordOwner.get() != null)
                            + " currentBound=" + bindingLifecycle.snapshot().isBound()
                            + " currentSubject=" + nullToDash(bindingLifecycle.snapshot().getWearerSubjectId())
            );
            completion.onResult(false);
            return;
        }
        // Records older than this boundary for this wearer key and device belong to the owner, and
        // it is passed on to the final sync.
        long beforeTime = wearerBoundaryStore.get(owner.getWearerKey(), owner.getDeviceId());
        RecordOwnership old;
        // A frozen ownership that does not fit the owner snapshot is reported as a failed persist
        // instead of letting the exception escape the coordinator callback.
        try {
            old = RecordOwnershipResolver.freezePreviousWearerForHandover(
                    frozenOwnership,
                    owner,
                    null
            );
        } catch (IllegalArgumentException e) {
            logPluginOpFail(
                    "reconcile",
                    "LOCAL_DATABASE_ERROR",
                    "旧佩戴者归属冻结失败",
                    "detail=" + e.getMessage()
            );
            completion.onResult(false);
            return;
        }
        logPluginOp(
                "reconcile.stage",
                "step=previousPersist.begin deviceId=" + owner.getDeviceId()
                        + " subject=" + owner.getWearerSubjectId()
                        + " accountId=" + owner.getAccountId()
                        + " boundary=" + beforeTime
        );
        // The outcome of the final sync decides the coordinator result; the begin and done logs
        // bracket it for tracing.
        boolean ok = performFinalSyncAndWait(old, beforeTime);
        logPluginOp("reconcile.stage", "step=previousPersist.done ok=" + ok + " deviceId=" + owner.getDeviceId());
        completion.onResult(ok);
    }

    /**
     * Finds the binding snapshot that owns the frozen records: the remembered
     * previous owner, or the current binding when it is the same wearer on the
     * same account.
     */
    private WatchBindingSnapshot resolvePreviousRecordOwner(
            WearerReconciliationCoordinator.FrozenPreviousOwnership frozenOwnership) {
        // The remembered previous owner wins. The current binding is only a fallback for the same
        // wearer staying on the watch.
        WatchBindingSnapshot remembered = previousWearerRecordOwner.get();
        if (matchesFrozenOwnership(remembered, frozenOwnership)) {
            logPluginOp(
                    "reconcile.stage",
                    "step=previousOwner source=remembered subject=" + remembered.getWearerSubjectId()
            );
            return remembered;
        }

        WatchBindingSnapshot current = bindingLifecycle.snapshot();
        // Reusing the current binding also needs a non-null account equal to the frozen one, so
        // the same wearer under a different account never takes the records.
        if (matchesFrozenOwnership(current, frozenOwnership)
                && frozenOwnership.getAccountId() != null
                && frozenOwnership.getAccountId().equals(current.getAccountId())) {
            logPluginOp(
                    "reconcile.stage",
                    "step=previousOwner source=currentBinding subject=" + current.getWearerSubjectId()
                            + " reason=same-wearer-sanitize"
            );
            return current;
        }
        return null;
    }

    /** The candidate must bind the same device and the frozen wearer subject. */
    private static boolean matchesFrozenOwnership(
            WatchBindingSnapshot candidate,
            WearerReconciliationCoordinator.FrozenPreviousOwnership frozenOwnership) {
        // Null and bound are checked first so the getters are only reached on a bound snapshot.
        // Both device and wearer subject must match; the account is checked by the caller where
        // needed.
        return candidate != null
                && candidate.isBound()
                && candidate.getDeviceId().equals(frozenOwnership.getDeviceId())
                && candidate.getWearerSubjectId().equals(frozenOwnership.getWearerSubjectId());
    }

    /** Adapts the plugin profile to the Evmero SDK person model. */
    private static PersonInfoData toEvmeroPersonInfo(WatchPersonProfile profile) {
        // A missing profile is passed on to the SDK as null rather than as a default person.
        if (profile == null) {
            return null;
        }
        // Only the exact string "male" maps to MAN. Any other value, including null, becomes
        // WOMEN.
        return new PersonInfoData(
                "male".equals(profile.getSex()) ? ESex.MAN : ESex.WOMEN,
                profile.getHeightCm(),
                profile.getWeightKg(),
                profile.getAge(),
                profile.getTargetSteps()
        );
    }

    /** Converts a women-health setting into a JS object, leaving out unset fields. */
    private static JSObject toWomenSettingObject(WatchWomenSetting setting) {
        JSObject result = new JSObject();
        // Status is always present; every other field is left out when null, so JS can tell
        // "unset" from a value.
        result.put("status", setting.getStatus());
        if (setting.getPeriodDays() != null) {
            result.put("periodDays", setting.getPeriodDays());
        }
        if (setting.getCycleDays() != null) {
            result.put("cycleDays", setting.getCycleDays());
        }
        if (setting.getLastPeriodStart() != null) {
            result.put("lastPeriodStart", setting.getLastPeriodStart());
        }
        if (setting.getDueDate() != null) {
            result.put("dueDate", setting.getDueDate());
        }
        if (setting.getBabyBirthday() != null) {
            result.put("babyBirthday", setting.getBabyBirthday());
        }
        if (setting.getBabySex() != null) {
            result.put("babySex", setting.getBabySex());
        }
        return result;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleanup order: stop upload events first, then settle every waiting JS call, then stop
        // the BLE session and timers, and shut the executors down last.
        super.handleOnDestroy();
        // SDK stop and native executor shutdown are independent terminal cleanup
        // steps; one cannot make the other's resource release unreachable.
        IsolatedCleanupRunner.runAll(
                () -> WatchUploadEventHub.removeListener(uploadEventListener),
                () -> settlePendingManualUploadWait(
                        false,
                        "WATCH_CONTEXT_CHANGED",
                        "插件已销毁，未完成的手表请求已取消"
                ),
                () -> WatchPendingRequestTeardown.rejectAll(
                        connectRequestRegistry,
                        passwordVerificationRegistry,
                        disconnectRequestRegistry,
                        healthSyncState,
                        "插件已销毁，未完成的手表请求已取消",
                        "WATCH_CONTEXT_CHANGED"
                ),
                bleSession == null ? null : bleSession::shutdown,
                this::cancelScanTimeout,
                () -> contextTransitionInProgress = false,
                periodicHealthCollectScheduler::stop,
                lifecycleExecutor::shutdownNow,
                timeoutExecutor::shutdownNow
        );
    }

    /** A manual sync call waiting for the upload of its queued records to finish. */
    private static final class PendingManualUploadWait {
        private final String accountId;
        private final int queuedRecordCount;
        private final WatchHealthSyncState.Outcome outcome;
        private final WatchTimeoutHandle timeoutHandle;

        private PendingManualUploadWait(
                String accountId,
                int queuedRecordCount,
                WatchHealthSyncState.Outcome outcome,
                WatchTimeoutHandle timeoutHandle
        ) {
            this.accountId = accountId;
            this.queuedRecordCount = queuedRecordCount;
            this.outcome = outcome;
            // A null handle becomes NONE so cancelling the timeout never needs a null check.
            this.timeoutHandle = timeoutHandle == null ? WatchTimeoutHandle.NONE : timeoutHandle;
        }
    }
}
