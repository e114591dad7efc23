/*
 * Connects the web layer to a Bluetooth health watch: JS calls scan, connect, verify the watch
 * password, bind or unbind the watch with a backend, switch or clear the wearer context, and read
 * health data into a local sync database for background upload. Work that touches storage, the
 * network or long waits runs on a single-thread lifecycle executor, while a separate scheduled
 * executor only fires timeouts. BLE session callbacks settle pending JS calls held in
 * per-operation registries, matched by operation tokens. A generation counter and an in-progress
 * flag block most calls while initialize or clearContext runs. Once a bound watch is connected and
 * verified, a wearer reconciliation against the backend must finish before health reads are
 * allowed.
 */
package com.bridatra.watch.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.preference.DevicePreferenceApplier;
import com.bridatra.watch.preference.DevicePreferenceDebouncer;
import com.bridatra.watch.preference.DevicePreferenceHttpClient;
import com.bridatra.watch.preference.DevicePreferenceLocalStore;
import com.bridatra.watch.preference.DevicePreferenceSnapshotReader;
import com.bridatra.watch.scheduling.WatchUploadEventHub;
import com.bridatra.watch.scheduling.WatchUploadScheduler;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.security.DeviceBindingHttpClient;
import com.bridatra.watch.security.DeviceSyncCredential;
import com.bridatra.watch.storage.InstallationDatabaseKeyProvider;
import com.bridatra.watch.storage.WatchMetricRecordDao;
import com.bridatra.watch.storage.WatchSyncDatabase;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.upload.WatchApiEndpointStore;
import com.bridatra.watch.upload.WatchApiUrlFactory;
import com.bridatra.watch.wearer.AccountQueuePolicy;
import com.bridatra.watch.wearer.HandoverOutboxSubmitter;
import com.bridatra.watch.wearer.RecordOwnership;
import com.bridatra.watch.wearer.RecordOwnershipResolver;
import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchSessionTokenHolder;
import com.bridatra.watch.wearer.WatchVerificationState;
import com.bridatra.watch.wearer.WearerReconciliationCoordinator;
import com.bridatra.watch.wearer.WearerReconciliationDecision;
import com.bridatra.watch.wearer.WearerReconciliationPolicy;
import com.bridatra.watch.wearer.WearerStateHttpClient;
import com.bridatra.watch.wearer.WearerStateRepository;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.enums.ESex;
import com.evmero.protocol.model.settings.WomenSetting;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.OkHttpClient;

/**
 * Declares two permission aliases: bluetooth holds the scan and connect permissions used from
 * Android 12 (API level S), and location holds fine location for older versions.
 * requestPermissions and hasBlePermissions both choose between the aliases with the same SDK-level
 * test, so the permission requested is the one that is later checked.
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
            strings = {
                "android.permission.ACCESS_FINE_LOCATION"
            }
        )
    }
)
public final class EvmeroWatchPlugin extends Plugin {
    // The timeouts below are in seconds and are armed through scheduleTimeout on timeoutExecutor.
    // Each scheduled task runs once unless its handle is cancelled first. When the executor has
    // already shut down, no timer is armed at all.
    private static final long SCAN_TIMEOUT_SECONDS = 20;
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long PASSWORD_VERIFICATION_TIMEOUT_SECONDS = 30;
    private static final long DISCONNECT_TIMEOUT_SECONDS = 10;
    private static final long CONTEXT_DISCONNECT_TIMEOUT_SECONDS = 10;
    // Given to the BLE session as its scheduler for its own pending SDK commands, so each command
    // that the session arms fires after 15 seconds unless cancelled.
    private static final long PENDING_SDK_OPERATION_TIMEOUT_SECONDS = 15;
    // Shared by two paths: the blocking final sync (the latch wait in performFinalSyncAndWait) and
    // the SDK_READ_TIMEOUT timer that startHealthSync attaches to a running health sync.
    private static final long HEALTH_SYNC_TIMEOUT_SECONDS = 120;
    // Limits how long a manual sync call stays open after its records are queued. The call waits
    // for an upload terminal event and is rejected with UPLOAD_NETWORK_UNAVAILABLE when this timer
    // fires first.
    private static final long MANUAL_UPLOAD_WAIT_TIMEOUT_SECONDS = 90;
    // A watch setting change schedules a backend preference save. A later change within these 3000
    // ms reschedules it, so only the last change of a burst triggers an upload.
    private static final long DEVICE_PREFERENCE_DEBOUNCE_MILLIS = 3000;
    private static final String PLUGIN_LOG_TAG = "EvmeroWatchPlugin";

    // Created in load and still null before load runs. handleOnDestroy checks for null before
    // shutting the session down. Other code reaches it only from plugin calls and lambdas built in
    // load.
    private EvmeroBleSession bleSession;
    // Stays null until load has created it. Every logPluginOp* helper reads this field once and
    // skips logging while it is null.
    private WatchPluginOpsFileLogger pluginOpsFileLogger;

    // Enqueues upload work per account and cancels it per account. unbind, clearLocalBindingState
    // and logout cancel here before they remove credentials or records.
    private final WatchUploadScheduler watchUploadScheduler = new WatchUploadScheduler();
    // Applies the retention rules to queued records. Logout runs applyLogoutRetention and then
    // purgeExpiredRecords, and restoring a binding runs purgeExpiredRecords only.
    private final AccountQueuePolicy accountQueuePolicy = new AccountQueuePolicy();
    // Holds the member context and the bound device. Nearly every decision in this class reads a
    // fresh snapshot() from it instead of caching binding fields.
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
    // Each of the three registries holds the pending JS call for its BLE operation. An SDK
    // callback, a timeout or a context change settles that call by taking it with takeMatching or
    // takeAny.
    private final WatchConnectRequestRegistry connectRequestRegistry = new WatchConnectRequestRegistry();
    private final WatchPasswordVerificationRegistry passwordVerificationRegistry = new WatchPasswordVerificationRegistry();
    private final WatchDisconnectRequestRegistry disconnectRequestRegistry = new WatchDisconnectRequestRegistry();
    // Tracks the single running health sync by token. begin refuses a second sync while one runs.
    // finishMatching ends only the sync that owns the token, and finishAny ends whichever sync is
    // running.
    private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
    // Holds at most one manual sync that is waiting for its upload to finish.
    // settlePendingManualUploadWait clears the field with getAndSet, so only the first caller that
    // settles a wait resolves or rejects it.
    private final AtomicReference<PendingManualUploadWait> pendingManualUploadWait = new AtomicReference<>();
    // Kept in a field because each evaluation of a method reference creates a new object.
    // handleOnDestroy must pass this same instance to removeListener that load passed to
    // addListener.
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
    // Set to true by initialize and clearContext before their lifecycle task runs. Cleared by
    // completeContextTransition, but only for the latest generation, and by handleOnDestroy. While
    // it is true, ensureContextTransitionComplete rejects most calls with WATCH_CONTEXT_CHANGED.
    private volatile boolean contextTransitionInProgress;
    // Written only after a health sync has started, in startHealthSync. handleUploadTerminalEvent
    // and rejectFinishedHealthSync read these two flags when they fill the automatic and silent
    // fields of their events.
    private volatile boolean lastHealthSyncAutomatic;
    private volatile boolean lastHealthSyncSilent;
    // A trimmed copy of the latest user access token, mirrored into WatchSessionTokenHolder. The
    // wearer-state query, the preference calls and the debounced save read it.
    // clearLocalWearerContext and logout set it back to null.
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

    // Reported to JS as profileSyncPending in status and wearer-state results. It is set from the
    // backend wearer-state response and from each reconciliation outcome, and reset to false when
    // the context is cleared.
    private final AtomicBoolean profileSyncPending = new AtomicBoolean(false);
    // Incremented by every initialize and clearContext call. A transition completes only while it
    // still holds the latest value, so a newer transition supersedes an older one that is still
    // running.
    private final AtomicLong contextTransitionGeneration = new AtomicLong();
    // Starts as NONE. replaceScanTimeout swaps in the new handle atomically and cancels the
    // previous one, so at most one scan timer is armed through this field.
    private final AtomicReference<WatchTimeoutHandle> scanTimeoutHandle =
        new AtomicReference<>(WatchTimeoutHandle.NONE);

    /** Tracks the wearer handover state. */
    private final AtomicReference<WatchHandoverState> handoverState =
        new AtomicReference<>(WatchHandoverState.NONE);

    // Builds every object that needs a Context and wires the BLE session listener, the three
    // launchers and the reconciliation coordinator. The launchers and the coordinator reach
    // bleSession through lambdas that read the field when they run, not while load runs.
    @Override
    public void load() {
        super.load();
        // The logger is created first, so this "load" entry and any log lines written during the
        // later steps are recorded.
        pluginOpsFileLogger = WatchPluginOpsFileLogger.create(getContext());
        logPluginOpOk("load", "plugin ready");
        credentialStore = new AndroidKeystoreCredentialStore(getContext());
        installationDatabaseKeyProvider = new InstallationDatabaseKeyProvider(getContext());
        bindingStateStore = new WatchBindingStateStore(getContext());
        wearerBoundaryStore = new WearerBoundaryStore(getContext());
        wearerStateRepository = new WearerStateRepository(getContext());
        devicePreferenceLocalStore = new DevicePreferenceLocalStore(getContext());
        // The debouncer fires on the main thread; the save reads the watch and calls the backend,
        // so it runs on the lifecycle executor.
        devicePreferenceDebouncer = new DevicePreferenceDebouncer(
                devicePreferenceLocalStore,
                DEVICE_PREFERENCE_DEBOUNCE_MILLIS,
                () -> lifecycleTaskRunner.submit(this::debouncedUpsertDevicePreference, null)
        );
        // Upload terminal events from the hub arrive at onUploadTerminalEvent, which moves their
        // handling onto the lifecycle executor.
        WatchUploadEventHub.addListener(uploadEventListener);

        // The listener below turns SDK session events into JS events and settles pending calls.
        // The last constructor argument gives the session a way to arm timeouts for its own
        // pending SDK operations.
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
                    // The scan has ended, so the stop timer armed by startScan is no longer needed
                    // and is cancelled.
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
                    // notifyChannelState accepts an event only when its generation is still
                    // current. A late callback from an older connection therefore changes no
                    // state, emits no connectionState event and publishes nothing.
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
                    publishWearerState();
                }

                @Override
                public void onNotifyReady(
                    long generation,
                    String address,
                    WatchOperationToken operationToken
                ) {
                    boolean authoritative = notifyChannelState.markNotifyReady(generation);
                    // The connect call is settled only when the notify channel becomes ready, not
                    // when GATT connects. The outcome is taken before the authority check, so a
                    // pending connect is always settled: resolved for the current generation, or
                    // rejected with WATCH_CONTEXT_CHANGED for a stale one.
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
                    // Besides the bleError event, rejectPendingCall finds the pending call
                    // registered under the same operation name and token. An error from an
                    // operation with no pending call is only reported as the event.
                    rejectPendingCall(operation, operationToken, message, code);
                }

                @Override
                public void onPasswordVerified(WatchOperationToken operationToken, int watchDay, int originProtocolVersion) {
                    WatchPasswordVerificationRegistry.Outcome outcome =
                            passwordVerificationRegistry.takeMatching(operationToken);
                    // A verification that no longer has a matching pending call, such as one that
                    // timed out or was cancelled, is dropped here. It neither updates JS nor
                    // starts a reconciliation.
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

                    // A verified password on a watch that is already bound is the trigger for
                    // wearer reconciliation. An unbound watch waits until bind or a skipped bind
                    // calls reconcileConnectedWearerThenSync.
                    if (bindingLifecycle.isBound()) {
                        reconcileConnectedWearerThenSync();
                    }
                }

                @Override
                public void onDisconnected(long generation, WatchOperationToken operationToken) {
                    // The disconnect request is resolved even when the event's generation is
                    // stale, so the JS call does not hang. Only a current-generation disconnect
                    // publishes state and stops the periodic sweeps through
                    // refreshPeriodicHealthCollect.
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
                    refreshPeriodicHealthCollect();
                }
            },
            command -> scheduleTimeout(command, PENDING_SDK_OPERATION_TIMEOUT_SECONDS)
        );
        // Each launcher gets its registry, a scheduler for its own timeout and a cancel callback.
        // The cancel callback lets the launcher tell the BLE session to abandon the operation that
        // the token names.
        passwordVerificationLauncher = new WatchPasswordVerificationLauncher(
                passwordVerificationRegistry,
                command -> scheduleTimeout(command, PASSWORD_VERIFICATION_TIMEOUT_SECONDS),
                operationToken -> bleSession.cancelPasswordVerification(operationToken)
        );
        // Unlike the other two launchers, the disconnect launcher is also told whether a BLE
        // session is active, and launch returns a LaunchResult instead of a boolean.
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
        // The coordinator receives callbacks for each step of a reconciliation: persisting the
        // previous wearer's records, clearing the watch, pushing a profile, reading the clock and
        // creating a transaction id. Each step reports success through its completion callback.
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
        // Looked up on every call, with the installation-scoped key provider, instead of being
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
        // Called by the coordinator before the watch is cleared. Reporting false lets the
        // coordinator stop the reconciliation instead of wiping records that have not been saved.
        // Without a matching owner snapshot nothing can be attributed, so the failure is logged
        // with the frozen and current identities for diagnosis.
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
        // The boundary stored for the owner's wearer key and device is handed to the final sync
        // together with the frozen ownership.
        long beforeTime = wearerBoundaryStore.get(owner.getWearerKey(), owner.getDeviceId());
        RecordOwnership old;
        try {
            // The third argument is passed as null. An IllegalArgumentException from the resolver
            // counts as a persistence failure, so the coordinator is told false and no read is
            // attempted.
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
        // Blocks until the SDK read finishes, fails or the 120-second wait ends.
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
        // The previous owner remembered by initialize is tried first, because a wearer change
        // leaves the records on the watch owned by the binding that was active before the change.
        WatchBindingSnapshot remembered = previousWearerRecordOwner.get();
        if (matchesFrozenOwnership(remembered, frozenOwnership)) {
            logPluginOp(
                    "reconcile.stage",
                    "step=previousOwner source=remembered subject=" + remembered.getWearerSubjectId()
            );
            return remembered;
        }

        // Without a remembered owner, the current binding is accepted only when it is the same
        // wearer and device and the frozen account id is non-null and equal to the binding's
        // account id. A frozen ownership from another account returns null.
        WatchBindingSnapshot current = bindingLifecycle.snapshot();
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
        // Rejects a null or unbound candidate before comparing fields, then requires the same
        // device id and the same wearer subject id.
        return candidate != null
                && candidate.isBound()
                && candidate.getDeviceId().equals(frozenOwnership.getDeviceId())
                && candidate.getWearerSubjectId().equals(frozenOwnership.getWearerSubjectId());
    }

    /** Adapts the plugin profile to the Evmero SDK person model. */
    private static PersonInfoData toEvmeroPersonInfo(WatchPersonProfile profile) {
        // A null profile passes null to the SDK. Only the exact string "male" maps to MAN; any
        // other value, including null or "Male", maps to WOMEN.
        if (profile == null) {
            return null;
        }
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
        // status is always written, even when it is null. The other keys appear only when their
        // value is set, so JS can tell a missing field from an explicit value.
        JSObject result = new JSObject();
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
        // Removing the upload listener first stops new upload events from arriving during
        // teardown. The manual upload wait is settled before the registries are rejected.
        // bleSession::shutdown is replaced by null when load never ran. Both executors are shut
        // down last, after every step that might still use them.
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

    /**
     * 创建上下文切换失败时的处理器，隔离执行每项清理步骤后拒绝调用。
     */
    private WatchLifecycleTaskRunner.FailureHandler contextTransitionFallback(
            final PluginCall call,
            final long transitionGeneration,
            final String message) {
        // Used when the lifecycle task fails asynchronously. Any running health sync is ended, the
        // transition's generation is completed if it is still the latest, and the call is rejected
        // with WEARER_CONTEXT_INVALID. The call is rejected even when a newer transition has
        // superseded this one.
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
        // The short form logs nothing; the overload below logs only when an operation tag is
        // given.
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
        // WatchErrorCode.require checks the code before it is sent. PluginCall.reject takes only
        // an Exception, so an Error or another non-Exception Throwable is not attached to the
        // rejection.
        String safeCode = WatchErrorCode.require(errorCode);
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
        // The handle cancels with cancel(false), so a timeout that has already started finishes.
        // Once the executor is shut down, scheduling throws and NONE is returned, so the task
        // never runs and cancelling it does nothing.
        try {
            ScheduledFuture<?> future = timeoutExecutor.schedule(
                    task,
                    delaySeconds,
                    TimeUnit.SECONDS);
            return () -> future.cancel(false);
        } catch (RejectedExecutionException alreadyDone) {
            return WatchTimeoutHandle.NONE;
        }
    }

    /**
     * 按绑定快照冻结记录归属并执行最终同步；无法冻结归属时返回false。
     */
    private boolean performFinalSyncAndWait(WatchBindingSnapshot snapshot) {
        // Freezes ownership from the current binding snapshot and uses the boundary stored for
        // that snapshot's wearer key and device. When no ownership can be frozen, the method
        // returns false without reading the watch.
        final RecordOwnership owner;
        try {
            owner = RecordOwnershipResolver.freezeForHealthRead(snapshot, null);
        } catch (IllegalArgumentException missingRuntimeContext) {
            return false;
        }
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
        // Reads records into the local queue under the given owner before the wearer context
        // changes. It blocks the caller for up to 120 seconds; clearContext, unbind and logout
        // call it on the lifecycle executor, so other queued lifecycle tasks wait behind it.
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
        // The ignored(true) outcome means no JS call is attached. If a sync is already running,
        // begin fails and this method returns false instead of taking over that sync.
        if (!healthSyncState.begin(token, WatchHealthSyncState.Outcome.ignored(true))) {
            return false;
        }

        // settled makes sure only the first of completion, error and timeout takes effect. For
        // example, an onCompleted that arrives after the timeout has cancelled the read schedules
        // no upload and reports nothing.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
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
                            // The upload is scheduled for the frozen owner, which may be the
                            // previous wearer, and not for the current binding.
                            scheduleUploadForOwnership(owner);
                            success.set(true);
                            latch.countDown();
                        }

                        @Override
                        public void onError(String message) {
                            if (settled.compareAndSet(false, true)) {
                                latch.countDown();
                            }
                        }
                    });

            // When the wait runs out, the SDK read is cancelled only if no callback has settled it
            // yet. This keeps a completion that lands at the deadline from being cancelled.
            boolean completed = latch.await(HEALTH_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!completed && settled.compareAndSet(false, true)) {
                bleSession.cancelHealthSync(token);
            }
            // onError counts the latch down but leaves success false, so an error returns false
            // just as a timeout does.
            return completed && success.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the executor thread still sees that it was
            // interrupted, and the read is cancelled because nobody will wait for its result.
            Thread.currentThread().interrupt();
            bleSession.cancelHealthSync(token);
            return false;
        } catch (RuntimeException failure) {
            bleSession.cancelHealthSync(token);
            return false;
        } finally {
            // 只释放本次令牌持有的同步状态。
            healthSyncState.finishMatching(token);
        }
    }

    // Only isSelf is required, and a missing value throws before any state changes. The other
    // fields are passed through as given, possibly null; completeness is checked later through
    // hasCompleteWearerIdentity.
    private WatchMemberContext parseMemberContext(PluginCall call) {
        Boolean isSelf = call.getBoolean("isSelf");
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
        // An absent personProfile returns null. A present but incomplete one yields whatever
        // createIfComplete returns, and initialize then leaves latestPersonProfile unchanged when
        // that value is null.
        JSObject profile = call.getObject("personProfile");
        if (profile == null) {
            return null;
        }
        return WatchPersonProfile.createIfComplete(
                profile.getString("sex"),
                profile.getInteger("heightCm"),
                profile.getInteger("weightKg"),
                profile.getInteger("age"),
                profile.getInteger("targetSteps"));
    }

    private void persistCurrentWearerBoundary() {
        // Saved only while bound and after an activation time was set. After a wearer change
        // resets currentWearerActivatedAt to 0, nothing is written until a reconciliation
        // activates the new wearer.
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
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
        // Runs on the calling thread, not on the lifecycle executor, and resolves right after the
        // store is updated.
        logPluginOpBegin("configureApiEndpoint", "apiBaseUrl=" + call.getString("apiBaseUrl"));
        try {
            // An empty parsed URL list leaves the stored endpoints unchanged and still resolves
            // configured=true. Invalid input throws IllegalArgumentException and is rejected with
            // INVALID_ARGUMENT.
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
        // The generation is taken and the in-progress flag raised before the arguments are parsed.
        // Calls that arrive during the switch are therefore rejected, and a parse failure has to
        // complete this generation again before it rejects.
        long transitionGeneration = contextTransitionGeneration.incrementAndGet();
        contextTransitionInProgress = true;
        final WatchMemberContext memberContext;
        try {
            memberContext = parseMemberContext(call);
        } catch (IllegalArgumentException error) {
            completeContextTransition(transitionGeneration);
            logPluginOpFail("initialize", "INVALID_ARGUMENT", error.getMessage(), null);
            call.reject(error.getMessage(), "INVALID_ARGUMENT", error);
            return;
        }
        // The profile and the token are read on the call thread. Only the endpoint configuration
        // and the binding changes run later inside the task.
        final WatchPersonProfile personProfile = parseOptionalPersonProfile(call);
        final String sessionToken = call.getString("userAccessToken");
        lifecycleTaskRunner.submit(() -> {
            try {
                applyApiEndpointFromCall(call);
                if (!isBlank(sessionToken)) {
                    rememberSessionUserAccessToken(sessionToken);
                }
                // The snapshot taken before initialize is what gets remembered as
                // previousWearerRecordOwner when the wearer changes.
                WatchBindingSnapshot previous = bindingLifecycle.snapshot();
                WatchContextTransition transition = bindingLifecycle.initialize(memberContext);
                if (personProfile != null) {
                    latestPersonProfile.set(personProfile);
                }
                // On a wearer change, any running read is cancelled and rejected, and the old
                // binding is remembered as the owner of the records left on the watch. If a
                // verified watch is connected, PENDING_RECONCILE blocks sync and periodic sweeps
                // until reconciliation runs.
                if (transition.isWearerChanged()) {
                    bleSession.cancelHealthSync();
                    finishAnyHealthSyncWithError(
                            "WATCH_CONTEXT_CHANGED",
                            "\u76ee\u6807\u4f69\u6234\u8005\u5df2\u5207\u6362\uff0c\u65e7\u4f69\u6234\u8005\u540c\u6b65\u5df2\u505c\u6b62");
                    if (previous.isBound()) {
                        previousWearerRecordOwner.set(previous);
                    }
                    currentWearerActivatedAt = 0L;
                    if (notifyChannelState.isNotifyChannelReady()
                            && bleSession.isPasswordVerified()) {
                        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
                        refreshPeriodicHealthCollect();
                    }
                }
                // Restoring comes before persistCurrentWearerBoundary and mirrorTargetWearer, so
                // both see the binding restored from stored credentials.
                restoreBindingIfCredentialIsUsable(memberContext);
                persistCurrentWearerBoundary();
                // 目标佩戴者持久化失败时，调用已被拒绝，不再继续切换。
                if (!mirrorTargetWearer(memberContext, call, transitionGeneration)) {
                    return;
                }
                // The call is resolved before the outbox flush and the reconciliation, so JS
                // receives the context result without waiting for network work.
                resolveContextTransition(call, transition, transitionGeneration);
                publishWearerState();
                flushPendingHandoverOutbox(memberContext.getAccountId());
                reconcileConnectedWearerThenSync();
            } catch (RuntimeException failure) {
                rejectContextTransition(
                        call,
                        transitionGeneration,
                        "\u521d\u59cb\u5316\u624b\u8868\u540c\u6b65\u4f1a\u8bdd\u5931\u8d25",
                        "WEARER_CONTEXT_INVALID",
                        failure);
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
        // With no verified device identity there is no hardware key to save under, so the switch
        // continues as if the save had succeeded.
        if (deviceIdentity == null) {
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
            return false;
        }
    }

    /**
     * 通知通道就绪、连接已验证且已绑定时标记待对账，随后在生命周期队列上执行对账。
     */
    private void reconcileConnectedWearerThenSync() {
        // The check here only raises PENDING_RECONCILE and logs. The reconcile task is submitted
        // whether or not the check passed, and reconcileConnectedWearer checks readiness again on
        // the lifecycle thread. A failure of the task itself leaves handoverState at FAILED.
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
                                "source=executor detail=" + asyncFailure),
                        this::publishWearerState));
    }

    private void reconcileConnectedWearer() {
        // Readiness is checked again because state may have changed between submission and
        // execution. releaseReconcileGate undoes PENDING_RECONCILE only if this path raised it.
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
        // Without a verified session snapshot, no hardware identity can be formed, and JS is told
        // WATCH_NOT_VERIFIED.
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
        // Stored for later use by mirrorTargetWearer, the preference save, the logout and unbind
        // mirrors and appendDeviceMirrorFields.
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
        // A network request that runs on the lifecycle thread. A missing context, a missing token
        // or any failure yields an unavailable mirror instead of an exception.
        WearerAuthorityMirror authority = readAuthorityMirror(identity);
        logPluginOp("reconcile.stage",
                "step=authority readable=" + authority.isReadable()
                        + " authoritative=" + authority.isAuthoritative()
                        + " activeSubject=" + nullToDash(authority.getActiveWearerSubjectId())
                        + " activeKey=" + nullToDash(authority.getActiveWearerKey())
                        + " version=" + authority.getVersion()
                        + " sanitizeRequired=" + authority.isSanitizeRequired()
                        + " handoverState=" + authority.getHandoverState());
        // Runs before planning. Using only an authoritative mirror, it removes pending outbox
        // entries that the backend version has superseded.
        cleanupSupersededHandoverOutbox(current, authority);
        WearerReconciliationPlan plan = WearerReconciliationPlan.create(
                current.getMemberContext(),
                identity,
                authority,
                previousWearerRecordOwner.get(),
                bindingJustEstablished.get(),
                latestPersonProfile.get());
        // A plan that cannot run, for example because the authority mirror was unavailable,
        // releases the gate, reports the plan's error code and publishes the state.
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
        // The decision computed here is used only for the log line below; the coordinator receives
        // plan.getRequest() and makes its own decision.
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
        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
        refreshPeriodicHealthCollect();
        publishWearerState();
        logPluginOp("reconcile.stage", "step=coordinator.begin");
        // The coordinator reports its result through onWearerReconciled together with the identity
        // that was resolved here.
        wearerReconciliationCoordinator.reconcile(
                plan.getRequest(),
                outcome -> onWearerReconciled(identity, outcome));
    }

    private void releaseReconcileGate(String reason) {
        // Only PENDING_RECONCILE is undone, so a FAILED or another handover state set elsewhere is
        // kept.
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
        // For "plan-not-executable code=FOO" the tail is "FOO"; for "code=FOO x" the text is cut
        // at the space, giving "FOO". "code=" with nothing after it falls back to
        // WEARER_RECONCILIATION_FAILED.
        String tail = reason.substring(idx + "code=".length()).trim();
        int sp = tail.indexOf(' ');
        if (sp > 0) {
            tail = tail.substring(0, sp);
        }
        return tail.isEmpty() ? "WEARER_RECONCILIATION_FAILED" : tail;
    }

    private void onWearerReconciled(
            WatchWearerDeviceIdentity deviceIdentity,
            WearerReconciliationCoordinator.Outcome outcome
    ) {
        // A successful activation keeps handoverState at PENDING_RECONCILE until
        // completeActivatedWearerReconciliation has saved the outbox entry. Only then is the
        // outcome's state applied, so sync stays blocked while the backend handover is still
        // unrecorded.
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
        // profileSyncPending follows the outcome on every branch, including failures, so the
        // status fields match what the coordinator reported.
        profileSyncPending.set(outcome.isProfileSyncPending());
        // On failure, JS gets the error, any pending profile sync and the latest wearer snapshot
        // before this method returns.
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
                // A failed handover disconnects the watch unless the decision was
                // SANITIZE_REQUIRED or SAME_WEARER; in those two cases the connection is kept.
                bleSession.disconnectForWearerChange(b -> publishWearerState());
            }
            return;
        }
        // Boundary saving and the outbox submission run later on the lifecycle executor. A failure
        // there, including an exception, is handled by handleHandoverOutboxFailure.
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
            // A SANITIZE_REQUIRED decision leaves the stored boundary and the in-memory activation
            // time unchanged.
            currentWearerActivatedAt = outcome.getActivatedAt();
            persistCurrentWearerBoundary();
        }
        // Once the target is activated, the previous owner and the new-binding flag have been
        // used. Clearing them keeps a later reconcile from attributing records to the old owner
        // again.
        previousWearerRecordOwner.set(null);
        bindingJustEstablished.set(false);
        // If the outbox entry is not saved, the method returns here. finishWearerReconciliation is
        // skipped, so health reads and the preference apply are not unlocked.
        if (!persistHandoverOutboxAfterActivation(deviceIdentity, outcome)) {
            handleHandoverOutboxFailure(outcome.getHandoverTransactionId(), null);
            return;
        }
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

    private void handleHandoverOutboxFailure(String transactionId, Throwable throwable) {
        // 后台交接失败时保持 PENDING_RECONCILE，并向 JS 发出失败事件。
        handoverState.set(WatchHandoverState.PENDING_RECONCILE);
        if (throwable != null) {
            Log.e(PLUGIN_LOG_TAG, "佩戴者交接后台任务失败", throwable);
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
        // Only a ready-for-health-read outcome applies the stored device preferences and restarts
        // the periodic sweeps. Otherwise the result is only logged.
        if (outcome.isProfileSyncPending()) {
            notifyProfileSyncRequired();
        }
        publishWearerState();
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

    private WatchWearerDeviceIdentity resolveVerifiedDeviceIdentity(WatchBindingSnapshot binding) {
        // An IllegalStateException or an IllegalArgumentException, from a missing verified session
        // or from invalid identity parts, yields null instead of an exception.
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
        // Reads a new binding snapshot instead of using the caller's. A missing complete wearer
        // identity, member id or token skips the backend and returns an unavailable mirror.
        WatchBindingSnapshot binding = bindingLifecycle.snapshot();
        WatchMemberContext memberContext = binding.getMemberContext();
        String memberId = binding.getMemberId();
        String userAccessToken = sessionUserAccessToken;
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
            // The vendor code is taken from the hardware identity and lowercased, not from the raw
            // session value.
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
            // A new HTTP client is created for each query. The response is saved in full before it
            // is returned as authoritative.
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
            // The sanitize hint is written only when the backend names a last active wearer or
            // asks for sanitizing, so an empty response does not overwrite an earlier hint.
            if (response.getLastActiveWearerSubjectId() != null || response.isSanitizeRequired()) {
                wearerStateRepository.saveUnbindSanitizeHint(
                        deviceIdentity.getHardwareIdentity(),
                        response.getLastActiveWearerSubjectId(),
                        response.isSanitizeRequired()
                );
            }
            // The backend's handover state and profile flag replace the local ones.
            // reconcileConnectedWearer later sets PENDING_RECONCILE again if the plan runs.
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
            Log.w(PLUGIN_LOG_TAG, "远程佩戴者状态查询失败，本次对账不猜测旧佩戴者 identity="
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
            Log.w(PLUGIN_LOG_TAG, "远程佩戴者状态落盘失败", e);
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
        // Runs on the lifecycle executor, so the result reflects any transition queued before this
        // call.
        lifecycleTaskRunner.submit(
                () -> call.resolve(wearerStateResult()),
                callFallback(call, "读取佩戴者状态失败", "WEARER_STATE_QUERY_FAILED")
        );
    }

    // Assembles the wearer snapshot that wearerStateChanged and wearerReconciliationFailed events
    // carry and that getWearerState returns. canSync is true exactly when
    // WatchSyncGatePolicy.evaluate returns null.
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
        // Without a ready notify channel the watch counts as UNVERIFIED, even if the session still
        // reports a verified password.
        if (!notifyChannelState.isNotifyChannelReady()) {
            return WatchVerificationState.UNVERIFIED;
        }
        // JS 可见快照与 isBusinessConnected 使用同一验证位。
        return bleSession.isPasswordVerified()
                ? WatchVerificationState.VERIFIED
                : WatchVerificationState.UNVERIFIED;
    }

    // The status field "connected" means business-connected: the notify channel is ready and the
    // password is verified, not just that GATT is up.
    private boolean isBusinessConnected() {
        return notifyChannelState.isNotifyChannelReady() && bleSession.isPasswordVerified();
    }

    private void publishWearerState() {
        notifyListeners("wearerStateChanged", wearerStateResult());
    }

    private void notifyWearerReconciliationFailed(String code, String message) {
        // The payload is the full wearer snapshot plus the code and message. The code is checked
        // by WatchErrorCode.require before it is sent.
        JSObject data = wearerStateResult();
        data.put("code", WatchErrorCode.require(code));
        data.put("message", message);
        notifyListeners("wearerReconciliationFailed", data);
    }

    /** 通知 JS 当前佩戴者需要同步档案。 */
    private void notifyProfileSyncRequired() {
        // Sends only the target ids so JS can push a profile through syncPersonProfile.
        JSObject data = new JSObject();
        WatchBindingSnapshot binding = bindingLifecycle.snapshot();
        WatchMemberContext memberContext = binding.getMemberContext();
        data.put("wearerSubjectId", memberContext == null ? null : memberContext.getWearerSubjectId());
        data.put("memberId", binding.getMemberId());
        data.put("deviceId", binding.getDeviceId());
        notifyListeners("profileSyncRequired", data);
    }

    private boolean disconnectWearerAndWait() {
        // Returns false when the callback does not arrive within 10 seconds. A callback that
        // reports success after that still leaves the result false.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        // 最多等待 10 秒断开回调。
        bleSession.disconnectForWearerChange(ok -> {
            result.set(ok);
            latch.countDown();
        });
        try {
            return latch.await(CONTEXT_DISCONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) && result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void resolveContextTransition(
            PluginCall call,
            WatchContextTransition transition,
            long transitionGeneration
    ) {
        // A transition that a newer one has superseded is rejected with WATCH_CONTEXT_CHANGED,
        // even though its binding changes have already been applied.
        if (!completeContextTransition(transitionGeneration)) {
            String message = "初始化请求已被后续上下文切换替代";
            String code = "WATCH_CONTEXT_CHANGED";
            logPluginOpFail("initialize", code, message, null);
            call.reject(message, code);
            return;
        }
        // connectionPreserved also requires the notify channel to be ready now, so a connection
        // that dropped during the switch reports false.
        JSObject result = statusResult();
        result.put("reconnectRequired", transition.isReconnectRequired());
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
        // As in resolveContextTransition, the code given by the caller is used only when this
        // transition is still the latest.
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

    private boolean completeContextTransition(long generation) {
        // For example, initialize takes generation 5 and clearContext then takes 6. When
        // initialize finishes, 6 differs from 5, so false is returned and the flag stays raised
        // until clearContext completes generation 6.
        if (contextTransitionGeneration.get() != generation) {
            return false;
        }
        contextTransitionInProgress = false;
        return true;
    }

    private void rejectPendingBleCallsForContextChange() {
        // All three outcomes are taken before any is rejected. IsolatedCleanupRunner runs each
        // rejection even if an earlier one throws, and null entries stand for registries that had
        // nothing pending.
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
        // clearContext skips ensureContextTransitionComplete. It raises a new generation and so
        // supersedes any initialize that is still running.
        logPluginOp("clearContext", null);
        long generation = contextTransitionGeneration.incrementAndGet();
        contextTransitionInProgress = true;
        lifecycleTaskRunner.submit(() -> {
            WatchBindingSnapshot clearingSnapshot = bindingLifecycle.snapshot();
            boolean hasDeviceData = notifyChannelState.isNotifyChannelReady();
            // The final sync runs only when there is something to save: a bound wearer and a ready
            // notify channel. Otherwise the records count as persisted and the result is true.
            boolean preDisconnectSyncSuccess = !clearingSnapshot.isBound()
                    || !hasDeviceData
                    || performFinalSyncAndWait(clearingSnapshot);
            // Placed after the final sync, this ends and rejects any sync that started while the
            // final sync ran.
            finishAnyHealthSyncWithError("WATCH_CONTEXT_CHANGED", "佩戴者上下文已清除");
            // Without a live channel, no disconnect is needed; the local context is cleared and
            // resolved right away.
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
            // The channel is reset before the disconnect so late events from this connection are
            // no longer authoritative. The reset runs again after the wait with the generation
            // read anew, so it also covers whatever generation the session holds once the
            // disconnect has settled.
            notifyChannelState.resetForContextChange(bleSession.getConnectionGeneration());
            rejectPendingBleCallsForContextChange();
            boolean disconnected = disconnectWearerAndWait();
            notifyChannelState.resetForContextChange(bleSession.getConnectionGeneration());
            if (!completeContextTransition(generation)) {
                call.reject("清理请求已被后续上下文切换替代", "WATCH_CONTEXT_CHANGED");
                return;
            }
            // A failed or timed-out disconnect keeps the local context, so the wearer stays in
            // place for a retry.
            if (!disconnected) {
                call.reject("清除佩戴者上下文时断开手表失败或超时", "WATCH_DISCONNECT_FAILED");
                return;
            }
            clearLocalWearerContext();
            // previousDataPersisted reports whether the final sync succeeded, so JS can warn that
            // records left on the watch were not saved.
            call.resolve(clearContextResult(preDisconnectSyncSuccess));
            publishWearerState();
        }, contextTransitionFallback(
                call,
                generation,
                "清除佩戴者上下文失败，已保留原上下文"
        ));
    }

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

    private JSObject clearContextResult(boolean previousDataPersisted) {
        JSObject result = new JSObject();
        result.put("cleared", true);
        result.put("previousDataPersisted", previousDataPersisted);
        return result;
    }

    @PluginMethod
    public void bind(PluginCall call) {
        // The context flag, member id and token are checked on the call thread. All network and
        // storage work runs in the lifecycle task.
        logPluginOpBegin("bind", "hasToken=" + !isBlank(call.getString("userAccessToken")));
        if (!ensureContextTransitionComplete(call, "bind")) {
            return;
        }
        String userAccessToken = call.getString("userAccessToken");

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
                // The member context is read again inside the task, because a context switch may
                // have replaced it since the call was accepted.
                WatchMemberContext memberContext = bindingLifecycle.snapshot().getMemberContext();
                if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                    logPluginOpFail("bind", "INVALID_ARGUMENT", "缺少完整佩戴者上下文", null);
                    call.reject("缺少完整佩戴者上下文", "INVALID_ARGUMENT");
                    return;
                }
                // This try catches only IOException. A RuntimeException from here on, for example
                // when no verified session snapshot exists, goes to callFallback and rejects with
                // DEVICE_BIND_FAILED.
                VerifiedEvmeroSessionSnapshot sessionSnapshot = bleSession.getVerifiedSessionSnapshot();
                boolean forceBackendBind =
                        Boolean.TRUE.equals(call.getBoolean("forceBackendBind", false));
                // Without forceBackendBind, a watch that is already bound with a valid credential
                // and the same hardware identity is accepted without calling the backend.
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
                // The version query and the bind run inside the same action, so each endpoint
                // tried gets both requests against the same base URL.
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
                // The credential is saved before the binding is marked, so a reconcile triggered
                // below can load the phone session id from it. bindingJustEstablished tells the
                // reconciliation plan that this binding is new.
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
                // The call is resolved before the binding event and the reconciliation start, so
                // JS sees bind succeed first.
                call.resolve(result);
                notifyBindingState(true, memberContext.getMemberId(), credential.getDeviceId());
                reconcileConnectedWearerThenSync();
            } catch (IOException exception) {
                String rawMessage = exception.getMessage() == null
                        ? "设备绑定请求失败"
                        : exception.getMessage();
                // The other-account case is detected from the IOException message, either the
                // backend code or the localized text. Every other IO failure becomes
                // DEVICE_BIND_FAILED.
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
        // A wearer state that does not exist yet, reported through an "HTTP 404" message, binds
        // against version 0. Any other IOException is rethrown, so withApiEndpointFallback moves
        // on to the next endpoint. The vendor code is passed as the session reports it.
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
        // beforeScope is captured on the call thread, and its member id is used for the backend
        // unbind even if the context changes before the task runs.
        logPluginOpBegin("unbind", "hasToken=" + !isBlank(call.getString("userAccessToken")));
        if (!ensureContextTransitionComplete(call, "unbind")) {
            return;
        }
        String userAccessToken = call.getString("userAccessToken");
        WatchBindingScope beforeScope = bindingLifecycle.currentBinding();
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
                // Only with a verified live connection: sync the last records, save preferences
                // and clear the watch, in that order. Any failed step rejects with the local
                // binding kept. Without a connection, the backend unbind runs straight away.
                if (notifyChannelState.isNotifyChannelReady() && bleSession.isPasswordVerified()) {
                    finishAnyHealthSyncWithError("WATCH_CONTEXT_CHANGED", "解绑前停止进行中的健康同步");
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
                DeviceBindingHttpClient.DeviceUnbindResponse unbindResponse = withApiEndpointFallback(
                        "unbind",
                        urlFactory -> new DeviceBindingHttpClient(
                                new OkHttpClient(),
                                new Gson()
                        ).unbind(urlFactory.unbindDevice(beforeScope.getMemberId()), userAccessToken)
                );
                // If the lifecycle has no binding left to return, the scope captured before the
                // task is cleared instead.
                WatchBindingScope localScope = bindingLifecycle.unbind();
                clearBindingScopeAfterUnbind(localScope == null ? beforeScope : localScope, memberContext);
                // The backend's sanitize hint is mirrored under the verified hardware identity, so
                // appendDeviceMirrorFields can report it later.
                persistUnbindSanitizeHint(unbindResponse);
                JSObject result = new JSObject();
                result.put("unbound", true);
                result.put("sanitizeRequired", unbindResponse.isSanitizeRequired());
                result.put("lastActiveWearerSubjectId", unbindResponse.getLastActiveWearerSubjectId());
                call.resolve(result);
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
        lifecycleTaskRunner.submit(() -> {
            try {
                WatchMemberContext memberContext = bindingLifecycle.snapshot().getMemberContext();
                if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
                    logPluginOpFail("clearLocalBindingState", "INVALID_ARGUMENT", "请先调用 initialize 设置成员", null);
                    call.reject("请先调用 initialize 设置成员", "INVALID_ARGUMENT");
                    return;
                }
                // Only local artifacts are removed here; no backend call is made and the watch is
                // not touched.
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

    @PluginMethod
    public void logout(PluginCall call) {
        logPluginOp("logout",
                "hasToken=" + !isBlank(
                        call.getString("userAccessToken")));
        // Uses the quiet overload, so a logout that is blocked by a context switch is rejected
        // without a failure log line.
        if (!ensureContextTransitionComplete(call)) {
            return;
        }
        String userAccessToken =
                call.getString("userAccessToken");
        WatchBindingScope previousScope =
                bindingLifecycle.currentBinding();
        // With no binding there is nothing to revoke, so logout resolves at once even without a
        // token.
        if (previousScope == null) {
            call.resolve(new JSObject().put(
                    "loggedOut",
                    true
            ));
            return;
        }
        if (isBlank(userAccessToken)) {
            call.reject("userAccessToken 为必填项",
                    "INVALID_ARGUMENT");
            return;
        }
        lifecycleTaskRunner.submit(() -> {
            try {
                rememberSessionUserAccessToken(
                        userAccessToken);
                WatchBindingSnapshot bindingSnapshot =
                        bindingLifecycle.snapshot();
                WatchMemberContext logoutMemberContext =
                        bindingSnapshot.getMemberContext();
                if (logoutMemberContext == null
                        || !logoutMemberContext
                        .hasCompleteWearerIdentity()) {
                    call.reject("缺少完整佩戴者上下文",
                            "INVALID_ARGUMENT");
                    return;
                }
                // Unlike unbind, the final sync requires only a ready notify channel and a bound
                // snapshot, not a verified password.
                boolean liveChannelWasUsable =
                        notifyChannelState
                                .isNotifyChannelReady();
                boolean finalSyncPersisted = true;
                if (liveChannelWasUsable
                        && bindingSnapshot.isBound()) {
                    finishAnyHealthSyncWithError(
                            "WATCH_CONTEXT_CHANGED",
                            "退出前停止进行中的健康同步"
                    );
                    finalSyncPersisted =
                            performFinalSyncAndWait(
                                    bindingSnapshot);
                }
                if (liveChannelWasUsable) {
                    notifyChannelState
                            .resetForContextChange(
                                    bleSession
                                            .getConnectionGeneration());
                    // The disconnect result is ignored; logout continues whether the watch
                    // disconnected or not.
                    disconnectWearerAndWait();
                    notifyChannelState
                            .resetForContextChange(
                                    bleSession
                                            .getConnectionGeneration());
                }
                // Retention and purge use the same completion time, so both policies judge records
                // against one clock reading.
                long completedAt =
                        System.currentTimeMillis();
                WatchMetricRecordDao recordDao =
                        watchSyncDatabase()
                                .watchMetricRecordDao();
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
                watchUploadScheduler.cancel(
                        getContext(),
                        logoutMemberContext
                                .getAccountId()
                );
                // The backend revocation is the last network step. An IOException rejects with
                // DEVICE_REVOKE_FAILED, by which point the queue policies and the upload cancel
                // have already run.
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
                // The local credential is cleared only after the backend revocation succeeded.
                revokeLocalSyncCredential(
                        previousScope,
                        logoutMemberContext
                );
                // Records whether the final sync failed under the verified hardware identity; JS
                // reads it back as logoutFinalSyncPending.
                markLogoutFinalSyncPending(
                        finalSyncPersisted);
                clearSessionUserAccessToken();
                JSObject result = new JSObject();
                result.put("loggedOut", true);
                result.put("finalSyncPersisted",
                        finalSyncPersisted);
                result.put("logoutFinalSyncPending",
                        !finalSyncPersisted);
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
        // Checks the context, then the handover state, then starts a manual, non-silent sync. That
        // call is settled only after the upload reaches a terminal state or the wait times out.
        logPluginOpBegin("sync", "manual=true");
        if (!ensureContextTransitionComplete(call, "sync")) {
            return;
        }
        if (!ensureWearerHandoverSettled(call, "sync")) {
            return;
        }
        startHealthSync(call, false, false);
    }

    private boolean ensureWearerHandoverSettled(PluginCall call) {
        return ensureWearerHandoverSettled(call, null);
    }

    private boolean ensureWearerHandoverSettled(PluginCall call, String opForLog) {
        // Only NONE passes. PENDING_RECONCILE, FAILED and every other handover state reject with
        // WATCH_HANDOVER_IN_PROGRESS and a message chosen for that state.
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
        // Runs on the lifecycle executor because statusResult reads the database.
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
        // An unbound snapshot reports 0 without opening the database.
        lifecycleTaskRunner.submit(() -> {
            WatchBindingSnapshot bindingSnapshot =
                    bindingLifecycle.snapshot();
            int pendingCount = 0;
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
        // Kept as a callable method that always rejects; uploads are created only by the sync
        // flow.
        logPluginOp("schedulePendingUploads", "rejected=deprecated");
        call.reject(
                "请使用 sync；上传任务只允许由已绑定设备的同步流程创建",
                "WATCH_NOT_BOUND"
        );
    }

    @PluginMethod
    public void syncHistoricalData(PluginCall call) {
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
        // Requests the alias that matches the running platform version, the same choice
        // hasBlePermissions makes when it checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
        // Granted is judged again with hasBlePermissions, so on newer versions both scan and
        // connect must be granted.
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
        // ensureBleReady covers the permissions, the presence of a Bluetooth adapter and whether
        // it is switched on.
        logPluginOpBegin("startScan", null);
        if (!ensureContextTransitionComplete(call, "startScan")) {
            return;
        }
        if (!ensureBleReady(call, "startScan")) {
            return;
        }
        // The same token starts the scan and arms its stop timer, so the timer can stop only this
        // scan.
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
        // Replacing the handle cancels the timer of any earlier scan, so only the newest scan has
        // a live stop timer.
        replaceScanTimeout(scheduleTimeout(
                () -> bleSession.stopScanOnTimeout(
                        scanToken
                ),
                SCAN_TIMEOUT_SECONDS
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
        // Stopping needs only the permissions, not an enabled adapter. The call resolves with
        // stopped=true even when no scan was running.
        if (!ensureBlePermissions(call, "stopScan")) {
            return;
        }
        logPluginOpOk("stopScan", bleSession.stopScan()
                ? "settled=true" : "skipped=no-active-scan");
        call.resolve(new JSObject().put("stopped", true));
    }

    private void replaceScanTimeout(WatchTimeoutHandle replacement) {
        // getAndSet swaps the handle atomically, so two concurrent replacements each cancel a
        // different handle and none is lost.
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
        // The address and name are logged as given, before any check.
        logPluginOpBegin("connect", "address=" + call.getString("address")
                + " name=" + call.getString("name"));
        if (!ensureContextTransitionComplete(call, "connect")) {
            return;
        }
        if (!ensureBleReady(call, "connect")) {
            return;
        }
        String address = call.getString("address");
        String name = call.getString("name", "");
        if (isBlank(address)) {
            logPluginOpFail("connect", "INVALID_ARGUMENT", "address 为必填项", null);
            call.reject("address 为必填项", "INVALID_ARGUMENT");
            return;
        }
        WatchOperationToken connectToken =
                WatchOperationToken.create("connect");
        // launch returns false while another connect is pending. Success is reported later by
        // onNotifyReady through the registered outcome, not by this method.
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
        // The outcome that the connect registry holds for this call: resolve reports
        // notifyReady=true, and reject checks the code before sending it.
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
        // Only the password length is logged, never the password itself.
        String password = call.getString("password");
        logPluginOpBegin("verifyPassword",
                "passwordLen=" + (password == null ? 0 : password.length()));
        if (!ensureContextTransitionComplete(call, "verifyPassword")) {
            return;
        }
        if (!ensureBlePermissions(call, "verifyPassword")) {
            return;
        }
        // Exactly four ASCII digits are required: "0123" passes, while "123", "12a4" and "12345"
        // are rejected.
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
        // The result arrives later through onPasswordVerified, or through onError with the same
        // token.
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
        // The outcome that the password registry holds for this call, returning the watch day and
        // the protocol version to JS.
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
        // Runs on the call thread and does not check the handover state; the SDK callback settles
        // the call.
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

        // Uses the same mapping as toEvmeroPersonInfo: only the exact string "male" maps to MAN.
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
        // Needs only the permissions; whatever the session reports is returned as is.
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
        // The password is checked before the feature support. A null setting from the SDK counts
        // as a read failure.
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

  @PluginMethod
  public void syncWomenSetting(final PluginCall call) {
    // The input is checked in stages: permissions, verification, feature support, a present
    // setting object, then conversion.
    logPluginOp("syncWomenSetting", null);
    if (!ensureContextTransitionComplete(call)) {
      return;
    }
    if (!ensureBlePermissions(call)) {
      return;
    }
    if (!bleSession.isPasswordVerified()) {
      call.reject("请先验证手表密码", "WATCH_NOT_VERIFIED");
      return;
    }
    if (!bleSession.isSupportWomenSetting()) {
      call.reject("当前手表不支持女性经期设置", "WOMEN_UNSUPPORTED");
      return;
    }
    final JSObject setting = call.getObject("setting");
    if (setting == null) {
      call.reject("setting 不能为空", "WOMEN_SETTING_INCOMPLETE");
      return;
    }
    final WatchWomenSetting watchSetting;
    // An IllegalArgumentException from createForSync rejects with WOMEN_STATUS_UNSUPPORTED. A null
    // result rejects with WOMEN_SETTING_INCOMPLETE.
    try {
      watchSetting =
          WatchWomenSetting.createForSync(
              setting.getString("status"),
              setting.getInteger("periodDays"),
              setting.getInteger("cycleDays"),
              setting.getString("lastPeriodStart"));
    } catch (IllegalArgumentException exception) {
      call.reject("当前仅支持月经期与备孕期设置", "WOMEN_STATUS_UNSUPPORTED");
      return;
    }
    if (watchSetting == null) {
      call.reject(
          "setting 须包含 status(menes|preready)、periodDays、cycleDays、lastPeriodStart",
          "WOMEN_SETTING_INCOMPLETE");
      return;
    }
    // A null SDK setting after a valid WatchWomenSetting still rejects, before anything is sent to
    // the watch.
    final WomenSetting womenSetting = watchSetting.toSdkWomenSetting();
    if (womenSetting == null) {
      call.reject("setting 无法转换为手表协议参数", "WOMEN_SETTING_INCOMPLETE");
      return;
    }
    bleSession.syncWomenSetting(
        womenSetting,
        success -> {
          if (!success) {
            call.reject("女性设置同步失败，请确认手表密码已验证且会话空闲", "WOMEN_SETTING_SYNC_FAILED");
            return;
          }
          call.resolve(new JSObject().put("synced", true));
          // After a successful write, a debounced preference save is scheduled for the verified
          // hardware identity. Without an identity, none is scheduled.
          final WatchWearerDeviceIdentity identity = verifiedDeviceIdentity.get();
          if (identity != null) {
            scheduleDevicePreferenceDebouncedSave(identity.getHardwareIdentity());
          }
        });
  }

  /** 手动断开：已有断开请求在执行时直接以 WATCH_SESSION_BUSY 拒绝。 */
  @PluginMethod
  public void disconnect(final PluginCall call) {
    // The final result comes through the registered outcome, either from onDisconnected or from
    // the launcher's timeout; this method itself rejects only a BUSY launch.
    logPluginOpBegin("disconnect", null);
    if (!ensureContextTransitionComplete(call, "disconnect")) {
      return;
    }
    if (!ensureBlePermissions(call, "disconnect")) {
      return;
    }
    final WatchOperationToken disconnectToken = WatchOperationToken.create("disconnect");
    final WatchDisconnectLauncher.LaunchResult launchResult =
        disconnectLauncher.launch(
            disconnectToken,
            disconnectRequestOutcome(call),
            token -> bleSession.disconnect(token));
    // Any result other than BUSY leaves the call to be settled through the registered outcome.
    if (launchResult == WatchDisconnectLauncher.LaunchResult.BUSY) {
      logPluginOpFail("disconnect", "WATCH_SESSION_BUSY", "已有断开请求正在执行", null);
      call.reject("已有断开请求正在执行", "WATCH_SESSION_BUSY");
    }
  }

  private WatchDisconnectRequestRegistry.Outcome disconnectRequestOutcome(final PluginCall call) {
    // The outcome that the disconnect registry holds for this call; reject checks the code before
    // sending it.
    return new WatchDisconnectRequestRegistry.Outcome() {
      @Override
      public void resolve() {
        logPluginOpOk("disconnect", "disconnected=true");
        call.resolve(new JSObject().put("disconnected", true));
      }

      @Override
      public void reject(final String message, final String code) {
        logPluginOpFail("disconnect", code, message, null);
        call.reject(message, WatchErrorCode.require(code));
      }
    };
  }

  @PluginMethod
  public void readAndQueueHealthData(final PluginCall call) {
    // Behaves like sync, except that a failed context or handover check writes no failure log
    // line.
    logPluginOp("readAndQueueHealthData", null);
    if (!ensureContextTransitionComplete(call)) {
      return;
    }
    if (!ensureWearerHandoverSettled(call)) {
      return;
    }
    startHealthSync(call, false, false);
  }

  /** 按绑定、连接、验证与交接状态启停周期健康采集。 */
  private void refreshPeriodicHealthCollect() {
    // Starts the sweep scheduler when the policy allows it and stops it otherwise. Callers run
    // this after nearly every binding, connection or handover change.
    if (WatchPeriodicHealthCollectPolicy.shouldSchedule(
        bindingLifecycle.snapshot().isBound(),
        currentBleState(),
        currentVerificationState(),
        handoverState.get())) {
      periodicHealthCollectScheduler.start(this::onPeriodicHealthCollectTick);
    } else {
      periodicHealthCollectScheduler.stop();
    }
  }

  private void onPeriodicHealthCollectTick() {
    // Each tick is moved onto the lifecycle executor and checked again there. A tick that is no
    // longer allowed re-evaluates the schedule, which may stop it.
    lifecycleTaskRunner.submit(
        () -> {
          if (!WatchPeriodicHealthCollectPolicy.shouldExecuteTick(
              bindingLifecycle.snapshot().isBound(),
              currentBleState(),
              currentVerificationState(),
              handoverState.get(),
              healthSyncState.isRunning())) {
            refreshPeriodicHealthCollect();
            return;
          }
          // A tick with no caller runs as an automatic and silent sync.
          startHealthSync(null, true, true);
        },
        e -> Log.w(PLUGIN_LOG_TAG, "周期健康采集触发失败", e));
  }

  /** 只有没有调用方的自动同步默认静默。 */
  private void startHealthSync(final PluginCall call, final boolean automatic) {
    startHealthSync(call, automatic, automatic && call == null);
  }

  private void startHealthSync(
      final PluginCall call,
      final boolean automatic,
      final boolean silent) {
    // The checks run in order: a required rebind, then a bound snapshot, then a ready channel.
    // Password verification and handover state are not checked here; the manual entry points check
    // the handover state first, and periodic ticks are gated by the policy.
    final WatchBindingSnapshot bindingSnapshot = bindingLifecycle.snapshot();
    final String memberId = bindingSnapshot.getMemberId();
    final String operation = automatic ? "healthSync" : "sync";
    // A required rebind also emits bindingState with bound=false, even for automatic runs that
    // have no call to reject.
    if (!isBlank(memberId) && bindingStateStore.isRebindRequired(memberId)) {
      if (call != null) {
        logPluginOpFail(operation, "DEVICE_CREDENTIAL_EXPIRED", "设备同步凭证已失效，请重新绑定手表", null);
        call.reject("设备同步凭证已失效，请重新绑定手表", "DEVICE_CREDENTIAL_EXPIRED");
      }
      notifyBindingState(false, memberId, null);
      return;
    }
    if (!bindingSnapshot.isBound()) {
      if (call != null) {
        logPluginOpFail(operation, "WATCH_NOT_BOUND", "设备尚未绑定，不能同步健康数据", null);
        call.reject("设备尚未绑定，不能同步健康数据", "WATCH_NOT_BOUND");
      }
      return;
    }
    if (!notifyChannelState.isNotifyChannelReady()) {
      if (call != null) {
        logPluginOpFail(operation, "WATCH_NOT_CONNECTED", "手表尚未连接，不能同步健康数据", null);
        call.reject("手表尚未连接，不能同步健康数据", "WATCH_NOT_CONNECTED");
      }
      return;
    }

    final WatchOperationToken healthSyncToken = WatchOperationToken.create("healthSync");
    // With no call, an ignored outcome carries only the automatic flag; a manual call gets an
    // outcome that reports back to that call.
    final WatchHealthSyncState.Outcome outcome =
        call == null ? WatchHealthSyncState.Outcome.ignored(automatic) : healthSyncOutcome(call, automatic);
    // A second sync is refused. Only manual calls are rejected with SYNC_ALREADY_RUNNING;
    // automatic attempts return silently.
    if (!healthSyncState.begin(healthSyncToken, outcome)) {
      if (call != null) {
        logPluginOpFail(operation, "SYNC_ALREADY_RUNNING", "已有健康数据同步正在执行", null);
        call.reject("已有健康数据同步正在执行", "SYNC_ALREADY_RUNNING");
      }
      return;
    }
    // Both flags are written only once this sync has begun, so a rejected attempt leaves those of
    // the running one. Upload state events and failure notifications report these values.
    this.lastHealthSyncAutomatic = automatic;
    this.lastHealthSyncSilent = silent;

    logPluginOpBegin("healthSync", "automatic=" + automatic
        + " memberId=" + memberId
        + " deviceId=" + bindingSnapshot.getDeviceId());
    final String deviceId = bindingSnapshot.getDeviceId();

    final RecordOwnership recordOwnership;
    try {
      recordOwnership = RecordOwnershipResolver.freezeForHealthRead(bindingSnapshot, null);
    } catch (IllegalArgumentException exception) {
      // The sync has already begun at this point, so the failure must go through
      // finishHealthSyncWithError to release the state and reject the call.
      finishHealthSyncWithError(healthSyncToken, "INVALID_ARGUMENT",
          exception.getMessage() == null ? "健康同步归属无效" : exception.getMessage());
      return;
    }

    // The boundary stored for this wearer key and device is passed to the session with the frozen
    // ownership.
    final long endExclusiveMs =
        wearerBoundaryStore.get(bindingSnapshot.getWearerKey(), deviceId);
    // reading 表示正在读取手表历史数据。
    notifySyncState("reading", 0f, automatic, silent, null);
    final WatchTimeoutHandle timeoutHandle =
        scheduleTimeout(
            () ->
                finishHealthSyncWithError(
                    healthSyncToken,
                    "SDK_READ_TIMEOUT",
                    "读取手表历史数据超时"),
            HEALTH_SYNC_TIMEOUT_SECONDS);
    // A false result means the sync has already finished, so the new timer is cancelled before it
    // can reject anything.
    if (!healthSyncState.attachTimeout(healthSyncToken, timeoutHandle)) {
      timeoutHandle.cancel();
    }
    try {
      bleSession.readAndQueueHealthData(
          recordOwnership,
          endExclusiveMs,
          watchSyncDatabase().watchMetricRecordDao(),
          healthSyncToken,
          new EvmeroBleSession.HealthSyncListener() {
            @Override
            public void onProgress(final float progress) {
              notifySyncState("reading", progress, automatic, silent, null);
            }

            @Override
            public void onCompleted(final int queuedRecordCount) {
              // finishMatching returns null when a timeout or a cancellation already ended this
              // sync, so a late completion is ignored.
              final WatchHealthSyncState.Outcome completedOutcome =
                  healthSyncState.finishMatching(healthSyncToken);
              if (completedOutcome == null) {
                return;
              }
              // 读取完成只代表本机入队；手动同步还要等待上传终态。
              scheduleUploadForBindingSnapshot(bindingSnapshot);
              // The "queued" event reports that records were written locally; upload completion
              // arrives separately as uploadState.
              notifySyncState("queued", 1f, automatic, silent, null);
              logPluginOpOk("healthSync", "automatic=" + automatic
                  + " queuedRecordCount=" + queuedRecordCount);
              // Automatic runs resolve as soon as the records are queued. Manual runs keep the
              // call open until the upload outcome is known.
              if (automatic) {
                completedOutcome.resolve(queuedRecordCount);
                return;
              }
              logPluginOpOk("sync", "queuedRecordCount=" + queuedRecordCount
                  + " waitingUploadTerminal=true");
              beginPendingManualUploadWait(
                  bindingSnapshot.getAccountId(), queuedRecordCount, completedOutcome);
            }

            @Override
            public void onError(final String message) {
              // The SDK error message is passed on unchanged and reported under SDK_DATA_INVALID.
              finishHealthSyncWithError(healthSyncToken, "SDK_DATA_INVALID", message);
            }
          });
    } catch (RuntimeException exception) {
      // 启动读取失败时结束本次同步，让调用方收到 reject。
      finishHealthSyncWithError(healthSyncToken, "SDK_DATA_INVALID", "无法启动手表同步");
    }
  }

  private void beginPendingManualUploadWait(
      final String accountId,
      final int queuedRecordCount,
      final WatchHealthSyncState.Outcome outcome) {
    // An earlier wait is rejected with SYNC_ALREADY_RUNNING before the new one is stored, so two
    // manual calls never wait at the same time.
    settlePendingManualUploadWait(
        false, "SYNC_ALREADY_RUNNING", "新的手动同步已开始，上一轮上传等待已取消");
    final WatchTimeoutHandle timeoutHandle =
        scheduleTimeout(
            () ->
                settlePendingManualUploadWait(
                    false,
                    "UPLOAD_NETWORK_UNAVAILABLE",
                    "等待健康数据上传完成超时"),
            MANUAL_UPLOAD_WAIT_TIMEOUT_SECONDS);
    final PendingManualUploadWait pendingWait =
        new PendingManualUploadWait(accountId, queuedRecordCount, outcome, timeoutHandle);
    // If the timer fires, the wait is rejected with UPLOAD_NETWORK_UNAVAILABLE unless an upload
    // event has settled it first.
    pendingManualUploadWait.set(pendingWait);
  }

  /** 上传终态在生命周期线程上处理，账号匹配时结束挂起的手动同步。 */
  private void onUploadTerminalEvent(final WatchUploadEventHub.TerminalEvent event) {
    // The hub's listener thread only submits the event; the lifecycle executor handles it in order
    // with the other state changes.
    if (event == null) {
      return;
    }
    lifecycleTaskRunner.submit(
        () -> handleUploadTerminalEvent(event),
        error -> Log.w(PLUGIN_LOG_TAG, "处理上传终态失败", error));
  }

  private void handleUploadTerminalEvent(final WatchUploadEventHub.TerminalEvent event) {
    final JSObject payload = new JSObject();
    // automatic and silent come from the last sync that started, not from the upload itself.
    payload.put("state", event.success ? "success" : "failed");
    payload.put("automatic", lastHealthSyncAutomatic);
    payload.put("silent", lastHealthSyncSilent);
    if (!event.success) {
      if (event.errorCode != null) {
        payload.put("code", event.errorCode);
      }
      if (event.message != null) {
        payload.put("message", event.message);
      }
    }
    // 事件总是通知监听者；挂起的手动同步只由同一账号的终态结束。
    notifyListeners("uploadState", payload);
    final PendingManualUploadWait pendingWait = pendingManualUploadWait.get();
    if (pendingWait == null) {
      return;
    }
    // The event must name the same account as the waiting sync. Two null account ids count as a
    // match.
    if (!accountIdsMatch(pendingWait.accountId, event.accountId)) {
      return;
    }
    if (event.success) {
      settlePendingManualUploadWait(true, null, null);
      return;
    }
    // A failure without its own code or message gets UPLOAD_SERVER_REJECTED and a default message.
    settlePendingManualUploadWait(
        false,
        event.errorCode == null ? "UPLOAD_SERVER_REJECTED" : event.errorCode,
        event.message == null ? "健康数据上传失败" : event.message);
  }

  private void settlePendingManualUploadWait(
      final boolean success,
      final String errorCode,
      final String message) {
    // getAndSet(null) lets only the first caller settle. If the timeout and a success event race,
    // the loser finds null and does nothing.
    final PendingManualUploadWait wait = pendingManualUploadWait.getAndSet(null);
    if (wait == null) {
      return;
    }
    wait.timeoutHandle.cancel();
    if (success) {
      wait.outcome.resolve(wait.queuedRecordCount);
      logPluginOpOk("sync", "queuedRecordCount=" + wait.queuedRecordCount + " uploadTerminal=success");
      return;
    }
    // A null code falls back to UPLOAD_SERVER_REJECTED before it is checked.
    final String safeCode =
        WatchErrorCode.require(errorCode == null ? "UPLOAD_SERVER_REJECTED" : errorCode);
    final String safeMessage = message == null ? "健康数据上传失败" : message;
    logPluginOpFail("sync", safeCode, safeMessage, "uploadTerminal=failed");
    wait.outcome.reject(safeMessage, safeCode);
  }

  private static boolean accountIdsMatch(final String expected, final String actual) {
    // For example, null and null match, null and "a" do not, and "a" and "a" match through equals.
    if (expected == null || actual == null) {
      return expected == actual;
    }
    return expected.equals(actual);
  }

  /** 把健康同步结果回传给 Capacitor 调用。 */
  private WatchHealthSyncState.Outcome healthSyncOutcome(
      final PluginCall call,
      final boolean automatic) {
    // Resolves with the queued count and uploadScheduled=true in every case; reject checks the
    // code before sending it.
    return new WatchHealthSyncState.Outcome() {
      @Override
      public void resolve(final int queuedRecordCount) {
        final JSObject result = new JSObject();
        result.put("queuedRecordCount", queuedRecordCount);
        result.put("uploadScheduled", true);
        result.put("automatic", automatic);
        call.resolve(result);
      }

      @Override
      public void reject(final String message, final String errorCode) {
        call.reject(message, WatchErrorCode.require(errorCode));
      }

      @Override
      public boolean isAutomatic() {
        return automatic;
      }
    };
  }

  /** 只结束与令牌匹配的健康同步。 */
  private void finishHealthSyncWithError(
      final WatchOperationToken healthSyncToken,
      final String errorCode,
      final String message) {
    // Ends the sync only if the token still owns it, so a stale timeout cannot end a newer sync.
    final WatchHealthSyncState.Outcome outcome = healthSyncState.finishMatching(healthSyncToken);
    if (outcome == null) {
      return;
    }
    rejectFinishedHealthSync(healthSyncToken, outcome, errorCode, message);
  }

  private void finishAnyHealthSyncWithError(
      final String errorCode,
      final String message) {
    // The manual upload wait is rejected first, then whichever sync is running, since a context
    // change invalidates both.
    settlePendingManualUploadWait(false, errorCode, message);
    final WatchHealthSyncState.Outcome outcome = healthSyncState.finishAny();
    if (outcome == null) {
      return;
    }
    rejectFinishedHealthSync(null, outcome, errorCode, message);
  }

  private void rejectFinishedHealthSync(
      final WatchOperationToken healthSyncToken,
      final WatchHealthSyncState.Outcome outcome,
      final String errorCode,
      final String message) {
    // A null token means any running SDK read is cancelled, not just one matching a token.
    if (healthSyncToken == null) {
      bleSession.cancelHealthSync();
    } else {
      bleSession.cancelHealthSync(healthSyncToken);
    }
    final String safeCode = WatchErrorCode.require(errorCode);
    final boolean automatic = outcome.isAutomatic();
    logPluginOpFail("healthSync", safeCode, message, "automatic=" + automatic);
    // Manual runs are also logged under the sync operation, to match its success log in startHealthSync.
    if (!automatic) {
      logPluginOpFail("sync", safeCode, message, null);
    }
    // The failed syncState event is sent even if rejecting the call throws. Its silent flag is the
    // last sync's flag, not a value stored in the outcome.
    IsolatedCleanupRunner.runAll(
        () -> outcome.reject(message, safeCode),
        () -> notifySyncState("failed", 0f, automatic, lastHealthSyncSilent, safeCode));
  }

    private void clearBindingScopeAfterUnbind(
            final WatchBindingScope bindingScope,
            final WatchMemberContext memberContext
    ) {
        // The upload cancel, the credential clear and the record delete need a complete wearer
        // identity. The binding-state entry is cleared in every case.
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

    private void clearLocalBindingArtifacts(final WatchMemberContext memberContext) {
        // When the lifecycle holds no binding, the device id is taken from the binding-state store
        // so its credential and records can still be found.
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
        // Uploads for the account are cancelled even when no device scope can be found.
        watchUploadScheduler.cancel(getContext(), memberContext.getAccountId());
        if (bindingScope != null) {
            clearBindingScopeAfterUnbind(bindingScope, memberContext);
        } else {
            bindingStateStore.clear(memberId);
        }
    }

    private void revokeLocalSyncCredential(
            final WatchBindingScope bindingScope,
            final WatchMemberContext memberContext
    ) {
        // Only the local credential is removed here; the backend revocation happens in logout
        // before this is called.
        if (memberContext == null || !memberContext.hasCompleteWearerIdentity()) {
            return;
        }
        credentialStore.clear(
                memberContext.getAccountId(), memberContext.getWearerSubjectId(), bindingScope.getDeviceId());
    }

    private boolean clearDeviceDataAndWait() {
        // Waits up to 15 seconds. A null or false callback value and a timeout all return false.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean clearedFlag = new AtomicBoolean();

        bleSession.clearDeviceData(cleared -> {
            clearedFlag.set(Boolean.TRUE.equals(cleared));
            latch.countDown();
        });

        try {
            if (!latch.await(15L, TimeUnit.SECONDS)) {
                return false;
            }
            return clearedFlag.get();
        } catch (final InterruptedException exception) {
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
        // Also called by the debounced upsert. A missing device identity counts as success so that
        // unbind is not blocked.
        final WatchWearerDeviceIdentity identity =
                resolvePreferenceDeviceIdentity(bindingSnapshot);
        if (identity == null) {
            logPluginOp("preference.save", "skip=missing-device-identity");
            return true;
        }
        try {
            // Reads the watch's current settings, with a 15-second limit, and sends them together
            // with their fingerprint and the firmware version.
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
            // A language present in the saved snapshot is also remembered locally for this
            // hardware identity.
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
        // The token and the binding scope are captured before submitting, so the task works with
        // the values that were current when reconciliation finished.
        if (deviceIdentity == null) {
            return;
        }
        final String userAccessToken = sessionUserAccessToken;
        final WatchBindingScope bindingScope = bindingLifecycle.currentBinding();
        if (isBlank(userAccessToken) || bindingScope == null) {
            logPluginOp("preference.apply", "skip=missing-token-or-binding");
            return;
        }
        // IOException is logged inside the task, and any other failure by the runner's error
        // handler.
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
                // A snapshot that has no configuration still reports SKIPPED to the backend, so
                // the backend learns that the apply step ran.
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
                // The outcome's status and error JSON are reported to the backend before the
                // language is saved locally.
                final DevicePreferenceApplier.ApplyOutcome outcome =
                        applier.apply(deviceIdentity.getHardwareIdentity(), snapshot.getConfigDocument());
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
        }, e -> logPluginOpFail("preference.apply", "PREFERENCE_APPLY_FAILED", "重绑后写回设备偏好失败", e.getMessage()));
    }

    private void reportPreferenceApplyResult(
            final DevicePreferenceHttpClient httpClient,
            final String userAccessToken,
            final String memberId,
            final WatchWearerDeviceIdentity deviceIdentity,
            final String applyStatus,
            final Object applyErrorJson
    ) throws IOException {
        // Sends the apply status with the vendor code and hardware identity. An IOException goes
        // back to the caller.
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

    private void debouncedUpsertDevicePreference() {
        // Saves only while bound, with a token and a verified password. The result of the save is
        // ignored; failures appear only in the log.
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

    void scheduleDevicePreferenceDebouncedSave(final String hardwareIdentity) {
        // Blank identities are ignored. The trimmed identity is scheduled, so " id " and "id"
        // debounce as the same key.
        if (hardwareIdentity == null || hardwareIdentity.trim().isEmpty()) {
            return;
        }
        devicePreferenceDebouncer.schedule(hardwareIdentity.trim());
    }

    private WatchWearerDeviceIdentity resolvePreferenceDeviceIdentity(
            final WatchBindingSnapshot bindingSnapshot
    ) {
        // A stored verified identity is preferred. Otherwise one is formed from the live session,
        // and any runtime failure yields null.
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

    private void rememberSessionUserAccessToken(final String userAccessToken) {
        // Callers pass only tokens that they have already checked are not blank; the trimmed value
        // goes both to the field and to the shared holder.
        sessionUserAccessToken = userAccessToken.trim();
        WatchSessionTokenHolder.setUserAccessToken(sessionUserAccessToken);
    }

    private void clearSessionUserAccessToken() {
        sessionUserAccessToken = null;
        WatchSessionTokenHolder.clear();
    }

    private void markLogoutFinalSyncPending(final boolean finalSyncPersisted) {
        // Without a verified identity there is no hardware key to save under, so nothing is
        // recorded.
        final WatchWearerDeviceIdentity deviceIdentity = verifiedDeviceIdentity.get();
        if (deviceIdentity == null) {
            return;
        }
        wearerStateRepository.saveLogoutFinalSyncPending(
                deviceIdentity.getHardwareIdentity(),
                !finalSyncPersisted
        );
    }

    private void persistUnbindSanitizeHint(
            final DeviceBindingHttpClient.DeviceUnbindResponse unbindResponse
    ) {
        // Skipped when either the verified identity or the response is missing.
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

    private void appendDeviceMirrorFields(final JSObject result) {
        // Without a verified identity, the three mirror fields are reported as false, false and
        // null.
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

    private boolean persistHandoverOutboxAfterActivation(
            final WatchWearerDeviceIdentity deviceIdentity,
            final WearerReconciliationCoordinator.Outcome outcome
    ) {
        // Checks the identity, the transaction id, the member context, the pending backend
        // transaction and the phone session id, returning false at the first one missing. It then
        // enqueues the entry, flushes the account and clears the pending transaction only if
        // nothing is left.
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
            // The phone session id comes from the stored sync credential; a missing credential or
            // a read failure blocks the outbox entry.
            final String phoneSessionId = loadPhoneSessionId(memberContext, snapshot.getDeviceId());
            if (phoneSessionId == null) {
                Log.w(PLUGIN_LOG_TAG, "缺少 phoneSessionId，无法创建交接 Outbox");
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
            // The return value says whether entries are still pending after the flush, which uses
            // the shared session token.
            final boolean stillPending = submitter.submitPendingForAccount(
                    memberContext.getAccountId(),
                    WatchSessionTokenHolder.getUserAccessToken()
            );
            logPluginOp("handoverOutbox.stage", "step=flushed txnId=" + txnId + " remainingPending=" + stillPending);
            // Uploads are scheduled for the current binding whatever the flush result.
            scheduleUploadForBindingSnapshot(bindingLifecycle.snapshot());
            // Entries still pending mean the backend has not confirmed the handover, so false
            // keeps the pending transaction for a later flush.
            if (stillPending) {
                logPluginOpFail("handoverOutbox", "WEARER_RECONCILIATION_FAILED", "交接 Outbox 已保存但服务端提交尚未完成", "step=flush txnId=" + txnId);
                return false;
            }
            wearerStateRepository.clearPendingBackendSubmission(deviceIdentity.getHardwareIdentity());
            logPluginOpOk("handoverOutbox", "txnId=" + txnId + " remainingPending=" + stillPending);
            return true;
        } catch (final RuntimeException exception) {
            Log.e(PLUGIN_LOG_TAG, "创建或提交佩戴者交接 Outbox 失败", exception);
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

    private void cleanupSupersededHandoverOutbox(
            final WatchBindingSnapshot bindingSnapshot,
            final WearerAuthorityMirror authorityMirror
    ) {
        // Runs only for an authoritative mirror with no sanitize, a handover state of NONE and a
        // version of at least 1, so an unknown or in-progress state never deletes entries.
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
            // Pending entries for this account and device that the authoritative version has
            // superseded are deleted; a failure is logged and does not stop reconciliation.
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
            Log.w(PLUGIN_LOG_TAG, "清理过期佩戴者交接 Outbox 失败", exception);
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

    private String loadPhoneSessionId(WatchMemberContext context, String deviceId) {
        // An IllegalStateException from the secure store is treated like a missing credential.
        try {
            DeviceSyncCredential credential = credentialStore.load(
                    context.getAccountId(),
                    context.getWearerSubjectId(),
                    deviceId
            );
            return credential == null ? null : credential.getPhoneSessionId();
        } catch (IllegalStateException error) {
            return null;
        }
    }

    private void flushPendingHandoverOutbox(String accountId) {
        // Skipped without an account or a shared token. The returned pending flag is ignored.
        if (isBlank(accountId)) {
            return;
        }
        String token = WatchSessionTokenHolder.getUserAccessToken();
        if (isBlank(token)) {
            return;
        }
        HandoverOutboxSubmitter.createDefault(
                watchSyncDatabase().wearerHandoverOutboxDao(),
                apiUrlFactory()
        ).submitPendingForAccount(accountId, token);
    }

    private void restoreBindingIfCredentialIsUsable(WatchMemberContext context) {
        // For example, a credential whose expiresAt equals the current time counts as expired: it
        // is cleared and the member is marked for rebind, not restored.
        if (context == null || !context.hasCompleteWearerIdentity()) {
            return;
        }
        String memberId = context.getMemberId();
        String deviceId = bindingStateStore.load(memberId);
        if (isBlank(deviceId)) {
            return;
        }
        try {
            DeviceSyncCredential credential = credentialStore.load(
                    context.getAccountId(),
                    context.getWearerSubjectId(),
                    deviceId
            );
            if (credential == null || credential.getExpiresAt() <= System.currentTimeMillis()) {
                credentialStore.clear(context.getAccountId(), context.getWearerSubjectId(), deviceId);
                bindingStateStore.markRebindRequired(memberId);
                return;
            }
            // After restoring, expired queued records are purged and pending handover entries are
            // flushed for the account.
            bindingLifecycle.restoreBound(
                    deviceId,
                    bindingStateStore.loadHardwareIdentity(memberId)
            );
            accountQueuePolicy.purgeExpiredRecords(
                    watchSyncDatabase().watchMetricRecordDao(),
                    context.getAccountId(),
                    System.currentTimeMillis()
            );
            flushPendingHandoverOutbox(context.getAccountId());
        } catch (IllegalStateException secureReadFailure) {
            bindingStateStore.markRebindRequired(memberId);
        }
    }

    private void scheduleUploadForOwnership(RecordOwnership ownership) {
        // Ownership must be frozen and must have a member id. The upload is enqueued under the
        // owner's account, subject and device.
        if (ownership == null || !ownership.isFrozenOwnership()) {
            return;
        }
        String memberId = ownership.getMemberId();
        if (isBlank(memberId)) {
            return;
        }
        watchUploadScheduler.enqueue(
                getContext(),
                ownership.getAccountId(),
                ownership.getWearerSubjectId(),
                ownership.getDeviceId(),
                memberId
        );
        logPluginOpOk(
                "upload",
                "enqueued=true policy=REPLACE workName=" + WatchUploadScheduler.workNameForAccount(ownership.getAccountId())
                        + " accountId=" + ownership.getAccountId()
                        + " deviceId=" + ownership.getDeviceId()
                        + " memberId=" + memberId
                        + " wearerSubjectId=" + ownership.getWearerSubjectId()
        );
    }

    private void scheduleUploadForBindingSnapshot(WatchBindingSnapshot snapshot) {
        // Requires a bound snapshot with a complete wearer identity; the upload is enqueued under
        // the current binding.
        if (snapshot == null || !snapshot.isBound()) {
            return;
        }
        WatchMemberContext context = snapshot.getMemberContext();
        if (context == null || !context.hasCompleteWearerIdentity()) {
            return;
        }
        watchUploadScheduler.enqueue(
                getContext(),
                context.getAccountId(),
                context.getWearerSubjectId(),
                snapshot.getDeviceId(),
                context.getMemberId()
        );
        logPluginOpOk(
                "upload",
                "enqueued=true policy=REPLACE workName=" + WatchUploadScheduler.workNameForAccount(context.getAccountId())
                        + " accountId=" + context.getAccountId()
                        + " deviceId=" + snapshot.getDeviceId()
                        + " memberId=" + context.getMemberId()
                        + " wearerSubjectId=" + context.getWearerSubjectId()
        );
    }

    // Takes the text before the first colon, lower-cased with the root locale. For example,
    // "X9:11:22" gives "x9". With no colon (-1) or a leading colon (0), the result is "evmero".
    private static String vendorCodeFromHardwareIdentity(WatchWearerDeviceIdentity identity) {
        String hardwareIdentity = identity.getHardwareIdentity();
        int separatorIndex = hardwareIdentity.indexOf(':');
        return separatorIndex <= 0
                ? "evmero"
                : hardwareIdentity.substring(0, separatorIndex).toLowerCase(Locale.ROOT);
    }

    private WatchApiUrlFactory apiUrlFactory() {
        // Built again from the endpoint store on every call.
        return WatchApiEndpointStore.createFactory(getContext());
    }

    // Tries each configured API base URL, starting at the last one that worked.
    private <T> T withApiEndpointFallback(
            String operation,
            EndpointHttpAction<T> action
    ) throws IOException {
        // For example, with three URLs and active index 2, the order tried is 2, 0, 1. Only
        // IOException moves on to the next URL; any other exception leaves at once.
        Context context = getContext();
        List<String> baseUrls = WatchApiEndpointStore.loadCandidateBaseUrls(context);
        int endpointCount = Math.max(1, baseUrls.size());
        int startIndex = WatchApiEndpointStore.getActiveIndex(context, endpointCount);
        IOException lastUnreachable = null;
        for (int offset = 0; offset < endpointCount; offset++) {
            int index = (startIndex + offset) % endpointCount;
            WatchApiUrlFactory factory = WatchApiEndpointStore.createFactoryForIndex(context, index);
            try {
                if (offset > 0) {
                    logPluginOp(operation, "api base fallback index=" + index + " baseUrl=" + baseUrls.get(index));
                }
                T result = action.execute(factory);
                // A success stores its index, so the next call starts at the endpoint that last
                // worked.
                WatchApiEndpointStore.markActiveIndex(context, index);
                return result;
            } catch (IOException unreachable) {
                lastUnreachable = unreachable;
                String message = unreachable.getMessage() == null ? "network-error" : unreachable.getMessage();
                logPluginOp(operation, "api base unreachable index=" + index + " baseUrl=" + baseUrls.get(index) + " message=" + message);
            }
        }
        // When every endpoint failed, the last IOException is rethrown.
        if (lastUnreachable != null) {
            throw lastUnreachable;
        }
        throw new IOException("网络请求失败");
    }

    private void applyApiEndpointFromCall(PluginCall call) {
        // Both keys are parsed together; an empty result leaves the stored endpoints unchanged.
        List<String> configured = WatchApiEndpointStore.parseFallbackUrls(
                call.getString("apiBaseUrl"),
                call.getString("apiBaseUrlFallback")
        );
        if (configured.isEmpty()) {
            return;
        }
        WatchApiEndpointStore.configure(getContext(), configured);
    }

    private JSObject statusResult() {
        // Reads the database, so callers run it on the lifecycle executor. Upload error fields
        // appear only when a bound snapshot has a latest error.
        JSObject result = new JSObject();
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        WatchMemberContext context = snapshot.getMemberContext();
        String memberId = snapshot.getMemberId();
        String deviceId = snapshot.getDeviceId();
        result.put("memberId", memberId);
        result.put("accountId", context == null ? null : context.getAccountId());
        result.put("wearerSubjectId", context == null ? null : context.getWearerSubjectId());
        result.put("wearerKey", snapshot.getWearerKey());
        result.put("isSelf", context != null && context.isSelf());
        result.put("deviceSn", context == null ? null : context.getDeviceSn());
        result.put("familyCode", context == null ? null : context.getFamilyCode());
        result.put("aiUserId", context == null ? null : context.getAiUserId());
        result.put("deviceId", deviceId);
        // An unbound snapshot reports 0.
        result.put(
                "wearerActivatedAt",
                snapshot.isBound() ? wearerBoundaryStore.get(snapshot.getWearerKey(), deviceId) : 0L
        );
        result.put("bound", snapshot.isBound());
        result.put("connected", isBusinessConnected());
        WatchBleState bleState = currentBleState();
        WatchVerificationState verificationState = currentVerificationState();
        WatchHandoverState currentHandoverState = handoverState.get();
        result.put("bleState", bleState.name());
        result.put("verificationState", verificationState.name());
        result.put("handoverState", currentHandoverState.name());
        result.put("profileSyncPending", profileSyncPending.get());
        appendDeviceMirrorFields(result);
        result.put(
                "canSync",
                WatchSyncGatePolicy.evaluate(
                        snapshot.isBound(),
                        bleState,
                        verificationState,
                        currentHandoverState,
                        healthSyncState.isRunning()
                ) == null
        );
        // A blank member id reports false without asking the store.
        result.put("rebindRequired", !isBlank(memberId) && bindingStateStore.isRebindRequired(memberId));
        result.put(
                "pendingUploadCount",
                snapshot.isBound()
                        ? watchSyncDatabase().watchMetricRecordDao().countReadyRecords(memberId, deviceId)
                        : 0
        );
        // "reading" means a sync is running, including the time a manual sync spends waiting on
        // its upload.
        result.put("syncState", healthSyncState.isRunning() ? "reading" : "idle");
        if (snapshot.isBound()) {
            WatchMetricRecord latestError = watchSyncDatabase()
                    .watchMetricRecordDao()
                    .selectLatestUploadError(memberId, deviceId);
            if (latestError != null) {
                result.put("uploadErrorState", latestError.getUploadStatus().name());
                result.put("uploadErrorCode", latestError.getLastErrorCode());
                result.put("uploadErrorMessage", latestError.getLastErrorMessage());
            }
        }
        return result;
    }

    private void notifyBindingState(boolean bound, String memberId, String deviceId) {
        // rebindRequired is read from the store each time an event is sent.
        JSObject event = new JSObject();
        event.put("memberId", memberId);
        event.put("deviceId", deviceId);
        event.put("bound", bound);
        event.put("rebindRequired", !isBlank(memberId) && bindingStateStore.isRebindRequired(memberId));
        notifyListeners("bindingState", event);
    }

    private void notifySyncState(String state, float progress, boolean automatic, boolean silent, String code) {
        // The member and device ids come from the current binding, not from the sync that produced
        // the event.
        JSObject event = new JSObject();
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        event.put("state", state);
        event.put("progress", progress);
        event.put("automatic", automatic);
        event.put("silent", silent);
        event.put("memberId", snapshot.getMemberId());
        event.put("deviceId", snapshot.getDeviceId());
        if (code != null) {
            event.put("code", WatchErrorCode.require(code));
        }
        notifyListeners("syncState", event);
    }

    private boolean ensureContextTransitionComplete(PluginCall call) {
        return ensureContextTransitionComplete(call, null);
    }

    private boolean ensureContextTransitionComplete(PluginCall call, String operation) {
        // Rejects while a context switch runs and logs only when an operation name is given.
        if (!contextTransitionInProgress) {
            return true;
        }
        if (operation != null) {
            logPluginOpFail(operation, "WATCH_CONTEXT_CHANGED", "佩戴者上下文正在切换，请稍后重试", null);
        }
        call.reject("佩戴者上下文正在切换，请稍后重试", "WATCH_CONTEXT_CHANGED");
        return false;
    }

    private boolean ensureBleReady(PluginCall call) {
        return ensureBleReady(call, null);
    }

    private boolean ensureBleReady(PluginCall call, String operation) {
        // Permissions are checked first; a missing adapter or an adapter that is switched off
        // rejects with BLUETOOTH_DISABLED.
        if (!ensureBlePermissions(call, operation)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            if (operation != null) {
                logPluginOpFail(operation, "BLUETOOTH_DISABLED", "当前设备不支持蓝牙", null);
            }
            call.reject("当前设备不支持蓝牙", "BLUETOOTH_DISABLED");
            return false;
        }
        if (!adapter.isEnabled()) {
            if (operation != null) {
                logPluginOpFail(operation, "BLUETOOTH_DISABLED", "请先打开系统蓝牙", null);
            }
            call.reject("请先打开系统蓝牙", "BLUETOOTH_DISABLED");
            return false;
        }
        return true;
    }

    private boolean ensureBlePermissions(PluginCall call) {
        return ensureBlePermissions(call, null);
    }

    private boolean ensureBlePermissions(PluginCall call, String operation) {
        // Logs a failure only when an operation name is given, then rejects with
        // BLUETOOTH_PERMISSION_DENIED.
        if (hasBlePermissions()) {
            return true;
        }
        if (operation != null) {
            logPluginOpFail(operation, "BLUETOOTH_PERMISSION_DENIED", "缺少蓝牙运行时权限", null);
        }
        call.reject("缺少蓝牙运行时权限", "BLUETOOTH_PERMISSION_DENIED");
        return false;
    }

    private boolean hasBlePermissions() {
        // From API level S both scan and connect are required; older versions check only fine
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scanGranted = ContextCompat
                    .checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
            boolean connectGranted = ContextCompat
                    .checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
            return scanGranted && connectGranted;
        }
        return ContextCompat
                .checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void rejectPendingCall(String operation, WatchOperationToken operationToken, String message, String code) {
        // Only verifyPassword, disconnect and connect have pending calls; an error for any other
        // operation settles nothing here.
        String stableCode = WatchErrorCode.require(code);
        if ("verifyPassword".equals(operation)) {
            WatchPasswordVerificationRegistry.Outcome outcome = passwordVerificationRegistry.takeMatching(operationToken);
            if (outcome != null) {
                outcome.reject(message, stableCode);
            }
            return;
        }
        if ("disconnect".equals(operation)) {
            WatchDisconnectRequestRegistry.Outcome outcome = disconnectRequestRegistry.takeMatching(operationToken);
            if (outcome != null) {
                outcome.reject(message, stableCode);
            }
            return;
        }
        if ("connect".equals(operation)) {
            WatchConnectRequestRegistry.Outcome outcome = connectRequestRegistry.takeMatching(operationToken);
            if (outcome != null) {
                outcome.reject(message, stableCode);
            }
        }
    }

    private boolean trySkipBackendBindIfSameWatchAlreadyBound(
            PluginCall call,
            WatchMemberContext context,
            VerifiedEvmeroSessionSnapshot verifiedSession
    ) {
        // The incoming identity comes from the verified session; if it cannot be formed, the
        // backend bind is not skipped.
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        String incomingIdentity;
        try {
            incomingIdentity = WatchWearerDeviceIdentity.hardwareIdentity(
                    verifiedSession.getVendorCode(),
                    verifiedSession.getMacAddress()
            );
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        boolean validCredential = false;
        // The lifecycle snapshot's identity is preferred, then the stored one. firstNonBlank may
        // still return a blank value.
        String storedIdentity = firstNonBlank(
                snapshot.getHardwareIdentity(),
                bindingStateStore.loadHardwareIdentity(context.getMemberId())
        );
        if (snapshot.isBound()) {
            try {
                DeviceSyncCredential credential = credentialStore.load(
                        context.getAccountId(),
                        context.getWearerSubjectId(),
                        snapshot.getDeviceId()
                );
                // The credential must expire strictly after the current time; a failed secure read
                // counts as invalid.
                validCredential = credential != null && credential.getExpiresAt() > System.currentTimeMillis();
            } catch (IllegalStateException ignored) {
                validCredential = false;
            }
        }
        if (!WatchAlreadyBoundPolicy.shouldSkipBackendBind(
                snapshot.isBound(),
                bindingStateStore.isRebindRequired(context.getMemberId()),
                validCredential,
                storedIdentity,
                incomingIdentity
        )) {
            return false;
        }
        JSObject result = new JSObject();
        result.put("memberId", context.getMemberId());
        result.put("deviceId", snapshot.getDeviceId());
        result.put("bound", true);
        logPluginOpOk("bind", "deviceId=" + snapshot.getDeviceId() + " skippedBackend=true");
        // A skipped bind resolves in the same way as a backend bind and also starts
        // reconciliation.
        call.resolve(result);
        notifyBindingState(true, context.getMemberId(), snapshot.getDeviceId());
        reconcileConnectedWearerThenSync();
        return true;
    }

    private void logPluginOp(String opName, String detail) {
        // The field is read once into a local so the null check and the call use the same logger.
        WatchPluginOpsFileLogger logger = pluginOpsFileLogger;
        if (logger != null) {
            logger.log(opName, detail);
        }
    }

    private void logPluginOpBegin(String opName, String detail) {
        WatchPluginOpsFileLogger logger = pluginOpsFileLogger;
        if (logger != null) {
            logger.begin(opName, detail);
        }
    }

    private void logPluginOpOk(String opName, String detail) {
        WatchPluginOpsFileLogger logger = pluginOpsFileLogger;
        if (logger != null) {
            logger.ok(opName, detail);
        }
    }

    private void logPluginOpFail(String opName, String errorCode, String message, String detail) {
        WatchPluginOpsFileLogger logger = pluginOpsFileLogger;
        if (logger != null) {
            logger.fail(opName, errorCode, message, detail);
        }
    }

    private static String firstNonBlank(String first, String second) {
        // Returns second when first is blank, even if second is blank or null.
        return isBlank(first) ? second : first;
    }

    private static String nullToDash(String value) {
        // For example, "  ab " gives "ab", and null or "  " gives "-".
        return isBlank(value) ? "-" : value.trim();
    }

    private static boolean isBlank(String value) {
        // A null value and any value that is whitespace after trimming count as blank.
        return value == null || value.trim().isEmpty();
    }

    /** A manual sync call waiting for the upload of its queued records to finish. */
    private static final class PendingManualUploadWait {
        /**
         * The account id is compared against upload terminal events, and the queued count is what
         * the call resolves with on success.
         */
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
            // A null timeout handle becomes NONE, so settling the wait can always call cancel.
            this.timeoutHandle = timeoutHandle == null ? WatchTimeoutHandle.NONE : timeoutHandle;
        }
    }

    @FunctionalInterface
    private interface EndpointHttpAction<T> {
        T execute(WatchApiUrlFactory apiUrlFactory) throws IOException;
    }

    // Carries the expected version out of the fallback action next to the credential, so the bind
    // success log can report it.
    private static final class BindHttpResult {
        private final long expectedVersion;
        private final DeviceSyncCredential credential;

        private BindHttpResult(long expectedVersion, DeviceSyncCredential credential) {
            this.expectedVersion = expectedVersion;
            this.credential = credential;
        }
    }
}
