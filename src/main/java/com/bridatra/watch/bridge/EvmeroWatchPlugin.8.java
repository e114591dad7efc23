package com.bridatra.watch.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.scheduling.WatchUploadScheduler;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.security.DeviceSyncCredential;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.upload.WatchApiEndpointStore;
import com.bridatra.watch.upload.WatchApiUrlFactory;
import com.bridatra.watch.wearer.AccountQueuePolicy;
import com.bridatra.watch.wearer.HandoverOutboxSubmitter;
import com.bridatra.watch.wearer.RecordOwnership;
import com.bridatra.watch.wearer.WatchBleState;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.bridatra.watch.wearer.WatchSessionTokenHolder;
import com.bridatra.watch.wearer.WatchVerificationState;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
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
    private final WatchUploadScheduler watchUploadScheduler = new WatchUploadScheduler();
    private final AccountQueuePolicy accountQueuePolicy = new AccountQueuePolicy();
    private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
    private final WatchConnectRequestRegistry connectRequestRegistry = new WatchConnectRequestRegistry();
    private final WatchPasswordVerificationRegistry passwordVerificationRegistry = new WatchPasswordVerificationRegistry();
    private final WatchDisconnectRequestRegistry disconnectRequestRegistry = new WatchDisconnectRequestRegistry();
    private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
    // Starts at NONE and is read without locking when building the status result.
    private final AtomicReference<WatchHandoverState> handoverState =
            new AtomicReference<>(WatchHandoverState.NONE);
    // Reported as profileSyncPending in the status result.
    private final AtomicBoolean profileSyncPending = new AtomicBoolean(false);

    private WatchBindingStateStore bindingStateStore;
    private AndroidKeystoreCredentialStore credentialStore;
    private WearerBoundaryStore wearerBoundaryStore;
    private WatchPluginOpsFileLogger pluginOpsFileLogger;
    private volatile boolean contextTransitionInProgress;

    private String loadPhoneSessionId(WatchMemberContext context, String deviceId) {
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
        // Without an account id or a user access token nothing is submitted, and pending outbox
        // entries stay queued for a later flush.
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
            // An expiry equal to the current time counts as expired. A missing or expired
            // credential is cleared and the member is flagged for rebinding, so the binding is not
            // restored.
            if (credential == null || credential.getExpiresAt() <= System.currentTimeMillis()) {
                credentialStore.clear(context.getAccountId(), context.getWearerSubjectId(), deviceId);
                bindingStateStore.markRebindRequired(memberId);
                return;
            }
            // Reached only with a credential that expires after now. Expired queued records are
            // purged before the handover outbox is flushed for the account.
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
        // Only frozen ownership schedules an upload. Records whose ownership is not frozen, or
        // that lack a member id, are never enqueued from here.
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
        // The work name is derived from the account id, so the log line can be matched to the
        // scheduled work for that account.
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
        // Requires both a bound snapshot and a complete wearer identity. Otherwise nothing is
        // enqueued and nothing is logged.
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
        return WatchApiEndpointStore.createFactory(getContext());
    }

    // Tries each configured API base URL, starting at the last one that worked.
    private <T> T withApiEndpointFallback(
            String operation,
            EndpointHttpAction<T> action
    ) throws IOException {
        Context context = getContext();
        List<String> baseUrls = WatchApiEndpointStore.loadCandidateBaseUrls(context);
        // Max with 1 keeps the modulo below from dividing by zero, so at least one attempt is made
        // even when no base URL is configured.
        int endpointCount = Math.max(1, baseUrls.size());
        int startIndex = WatchApiEndpointStore.getActiveIndex(context, endpointCount);
        IOException lastUnreachable = null;
        for (int offset = 0; offset < endpointCount; offset++) {
            // Wraps around from the remembered index. For example, with startIndex 2 and three
            // URLs the order is 2, 0, 1.
            int index = (startIndex + offset) % endpointCount;
            WatchApiUrlFactory factory = WatchApiEndpointStore.createFactoryForIndex(context, index);
            try {
                if (offset > 0) {
                    logPluginOp(operation, "api base fallback index=" + index + " baseUrl=" + baseUrls.get(index));
                }
                T result = action.execute(factory);
                // Only a successful call moves the active index, so the next call starts at the
                // URL that last answered.
                WatchApiEndpointStore.markActiveIndex(context, index);
                return result;
            } catch (IOException unreachable) {
                lastUnreachable = unreachable;
                String message = unreachable.getMessage() == null ? "network-error" : unreachable.getMessage();
                logPluginOp(operation, "api base unreachable index=" + index + " baseUrl=" + baseUrls.get(index) + " message=" + message);
            }
        }
        // Every URL has been tried, so the caller gets the failure of the last one attempted.
        if (lastUnreachable != null) {
            throw lastUnreachable;
        }
        throw new IOException("网络请求失败");
    }

    private void applyApiEndpointFromCall(PluginCall call) {
        List<String> configured = WatchApiEndpointStore.parseFallbackUrls(
                call.getString("apiBaseUrl"),
                call.getString("apiBaseUrlFallback")
        );
        // An empty parse leaves the previously stored endpoints unchanged.
        if (configured.isEmpty()) {
            return;
        }
        WatchApiEndpointStore.configure(getContext(), configured);
    }

    private JSObject statusResult() {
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
        // 0 when unbound, so the field is always a number.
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
        // Sync is allowed only when the gate policy returns null, meaning no blocking reason.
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
        result.put("rebindRequired", !isBlank(memberId) && bindingStateStore.isRebindRequired(memberId));
        // 0 when unbound. The DAO is queried only for a bound member and device.
        result.put(
                "pendingUploadCount",
                snapshot.isBound()
                        ? watchSyncDatabase().watchMetricRecordDao().countReadyRecords(memberId, deviceId)
                        : 0
        );
        result.put("syncState", healthSyncState.isRunning() ? "reading" : "idle");
        if (snapshot.isBound()) {
            WatchMetricRecord latestError = watchSyncDatabase()
                    .watchMetricRecordDao()
                    .selectLatestUploadError(memberId, deviceId);
            // The upload error fields are present only when a latest error record exists.
            if (latestError != null) {
                result.put("uploadErrorState", latestError.getUploadStatus().name());
                result.put("uploadErrorCode", latestError.getLastErrorCode());
                result.put("uploadErrorMessage", latestError.getLastErrorMessage());
            }
        }
        return result;
    }

    private void notifyBindingState(boolean bound, String memberId, String deviceId) {
        JSObject event = new JSObject();
        event.put("memberId", memberId);
        event.put("deviceId", deviceId);
        event.put("bound", bound);
        event.put("rebindRequired", !isBlank(memberId) && bindingStateStore.isRebindRequired(memberId));
        notifyListeners("bindingState", event);
    }

    private void notifySyncState(String state, float progress, boolean automatic, boolean silent, String code) {
        JSObject event = new JSObject();
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        event.put("state", state);
        event.put("progress", progress);
        event.put("automatic", automatic);
        event.put("silent", silent);
        event.put("memberId", snapshot.getMemberId());
        event.put("deviceId", snapshot.getDeviceId());
        // A null code leaves the field out. A non-null code is first checked by
        // WatchErrorCode.require.
        if (code != null) {
            event.put("code", WatchErrorCode.require(code));
        }
        notifyListeners("syncState", event);
    }

    private boolean ensureContextTransitionComplete(PluginCall call) {
        return ensureContextTransitionComplete(call, null);
    }

    private boolean ensureContextTransitionComplete(PluginCall call, String operation) {
        // The flag is volatile, so a transition started on another thread is seen here without
        // locking.
        if (!contextTransitionInProgress) {
            return true;
        }
        // A null operation still rejects the call and only skips the ops-log entry.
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
        // Permissions are checked first. Without them the adapter is never queried, and the call
        // is rejected with a permission code.
        if (!ensureBlePermissions(call, operation)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A device with no adapter is reported with the same BLUETOOTH_DISABLED code as Bluetooth
        // switched off. Only the message differs.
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
        // On API 31 and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. Earlier
        // releases check ACCESS_FINE_LOCATION instead. These match the two permission aliases
        // declared on the plugin.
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
        // The code is checked before dispatch, even if no pending outcome matches.
        String stableCode = WatchErrorCode.require(code);
        if ("verifyPassword".equals(operation)) {
            // A null outcome means no pending request matched this token, and nothing is rejected.
            // Operation names other than the three handled here are ignored.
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
        WatchBindingSnapshot snapshot = bindingLifecycle.snapshot();
        String incomingIdentity;
        // An incoming vendor code or MAC that cannot form a hardware identity means no skip. The
        // normal backend bind path is used.
        try {
            incomingIdentity = WatchWearerDeviceIdentity.hardwareIdentity(
                    verifiedSession.getVendorCode(),
                    verifiedSession.getMacAddress()
            );
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        boolean validCredential = false;
        // The in-memory hardware identity wins. The persisted one is used only when the snapshot's
        // identity is blank.
        String storedIdentity = firstNonBlank(
                snapshot.getHardwareIdentity(),
                bindingStateStore.loadHardwareIdentity(context.getMemberId())
        );
        // A credential is checked only while bound. It must expire strictly after now, and a
        // secure-storage read failure counts as invalid.
        if (snapshot.isBound()) {
            try {
                DeviceSyncCredential credential = credentialStore.load(
                        context.getAccountId(),
                        context.getWearerSubjectId(),
                        snapshot.getDeviceId()
                );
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
        // From here the call is resolved. A true return tells the caller that the call is finished
        // and must not be resolved again.
        JSObject result = new JSObject();
        result.put("memberId", context.getMemberId());
        result.put("deviceId", snapshot.getDeviceId());
        result.put("bound", true);
        logPluginOpOk("bind", "deviceId=" + snapshot.getDeviceId() + " skippedBackend=true");
        // The call is resolved before the binding event is sent and reconciliation starts.
        call.resolve(result);
        notifyBindingState(true, context.getMemberId(), snapshot.getDeviceId());
        reconcileConnectedWearerThenSync();
        return true;
    }

    private void logPluginOp(String opName, String detail) {
        // Reads the field once, so the null check and the call use the same logger. When no logger
        // is set, logging is a no-op.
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
        // Returns the second value as is, even if it is also blank.
        return isBlank(first) ? second : first;
    }

    private static String nullToDash(String value) {
        // Whitespace-only input also becomes "-". Other values are trimmed.
        return isBlank(value) ? "-" : value.trim();
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank.
        return value == null || value.trim().isEmpty();
    }

    @FunctionalInterface
    private interface EndpointHttpAction<T> {
        T execute(WatchApiUrlFactory apiUrlFactory) throws IOException;
    }

    private static final class BindHttpResult {
        private final long expectedVersion;
        private final DeviceSyncCredential credential;

        private BindHttpResult(long expectedVersion, DeviceSyncCredential credential) {
            this.expectedVersion = expectedVersion;
            this.credential = credential;
        }
    }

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
            // A null handle is replaced with WatchTimeoutHandle.NONE, so the field is never null.
            this.timeoutHandle = timeoutHandle == null ? WatchTimeoutHandle.NONE : timeoutHandle;
        }
    }
}
