package com.bridatra.watch.bridge;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.bridatra.watch.scheduling.WatchUploadEventHub;
import com.bridatra.watch.sync.IsolatedCleanupRunner;
import com.bridatra.watch.sync.EvmeroBleSession;
import com.bridatra.watch.sync.WatchOperationToken;
import com.bridatra.watch.wearer.RecordOwnership;
import com.bridatra.watch.wearer.RecordOwnershipResolver;
import com.bridatra.watch.wearer.WatchHandoverState;
import com.evmero.protocol.model.settings.WomenSetting;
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
            strings = { "android.permission.ACCESS_FINE_LOCATION" }
        )
    }
)
public final class EvmeroWatchPlugin extends Plugin {
  private final WatchBindingLifecycle bindingLifecycle = new WatchBindingLifecycle();
  private final WatchLifecycleTaskRunner lifecycleTaskRunner =
      new WatchLifecycleTaskRunner(lifecycleExecutor);

  private final WatchPeriodicHealthCollectScheduler periodicHealthCollectScheduler =
      new WatchPeriodicHealthCollectScheduler(timeoutExecutor);

  private final WatchNotifyChannelState notifyChannelState = new WatchNotifyChannelState();
  private final WatchHealthSyncState healthSyncState = new WatchHealthSyncState();
  private final AtomicReference<PendingManualUploadWait> pendingManualUploadWait =
      new AtomicReference<>();
  private final AtomicReference<WatchHandoverState> handoverState =
      new AtomicReference<>(WatchHandoverState.NONE);
  private final AtomicReference<WatchWearerDeviceIdentity> verifiedDeviceIdentity =
      new AtomicReference<>();
  private WearerBoundaryStore wearerBoundaryStore;
  private EvmeroBleSession bleSession;
  private WatchBindingStateStore bindingStateStore;
  private WatchDisconnectLauncher disconnectLauncher;

  /** 手动同步读取入队后，等待对应账号上传终态的挂起结果。 */
  private static final class PendingManualUploadWait {
    private final String accountId;
    private final int queuedRecordCount;
    private final WatchHealthSyncState.Outcome outcome;
    private final WatchTimeoutHandle timeoutHandle;

    private PendingManualUploadWait(
        final String accountId,
        final int queuedRecordCount,
        final WatchHealthSyncState.Outcome outcome,
        final WatchTimeoutHandle timeoutHandle) {
      this.accountId = accountId;
      this.queuedRecordCount = queuedRecordCount;
      this.outcome = outcome;
      // A null handle is replaced with NONE, so settling can call cancel() without a null check.
      this.timeoutHandle = timeoutHandle == null ? WatchTimeoutHandle.NONE : timeoutHandle;
    }
  }

  private volatile boolean lastHealthSyncAutomatic;
  private volatile boolean lastHealthSyncSilent;

  @PluginMethod
  public void syncWomenSetting(final PluginCall call) {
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
    try {
      watchSetting =
          WatchWomenSetting.createForSync(
              setting.getString("status"),
              setting.getInteger("periodDays"),
              setting.getInteger("cycleDays"),
              setting.getString("lastPeriodStart"));
    } catch (IllegalArgumentException exception) {
      // createForSync signals an unsupported status with IllegalArgumentException. A null result
      // instead means required fields are missing.
      call.reject("当前仅支持月经期与备孕期设置", "WOMEN_STATUS_UNSUPPORTED");
      return;
    }
    if (watchSetting == null) {
      call.reject(
          "setting 须包含 status(menes|preready)、periodDays、cycleDays、lastPeriodStart",
          "WOMEN_SETTING_INCOMPLETE");
      return;
    }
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
          // The call is resolved before the preference save is scheduled, and the save happens
          // only when a verified device identity is known.
          call.resolve(new JSObject().put("synced", true));
          final WatchWearerDeviceIdentity identity = verifiedDeviceIdentity.get();
          if (identity != null) {
            scheduleDevicePreferenceDebouncedSave(identity.getHardwareIdentity());
          }
        });
  }

  /** 手动断开：已有断开请求在执行时直接以 WATCH_SESSION_BUSY 拒绝。 */
  @PluginMethod
  public void disconnect(final PluginCall call) {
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
    // Apart from BUSY, the result reaches the caller later through disconnectRequestOutcome.
    if (launchResult == WatchDisconnectLauncher.LaunchResult.BUSY) {
      logPluginOpFail("disconnect", "WATCH_SESSION_BUSY", "已有断开请求正在执行", null);
      call.reject("已有断开请求正在执行", "WATCH_SESSION_BUSY");
    }
  }

  private WatchDisconnectRequestRegistry.Outcome disconnectRequestOutcome(final PluginCall call) {
    return new WatchDisconnectRequestRegistry.Outcome() {
      @Override
      public void resolve() {
        logPluginOpOk("disconnect", "disconnected=true");
        call.resolve(new JSObject().put("disconnected", true));
      }

      @Override
      public void reject(final String message, final String code) {
        logPluginOpFail("disconnect", code, message, null);
        // The code is passed through WatchErrorCode.require before it reaches JS.
        call.reject(message, WatchErrorCode.require(code));
      }
    };
  }

  @PluginMethod
  public void readAndQueueHealthData(final PluginCall call) {
    logPluginOp("readAndQueueHealthData", null);
    if (!ensureContextTransitionComplete(call)) {
      return;
    }
    // Only manual reads are gated on a settled handover here. Periodic reads check the handover
    // state through the policy.
    if (!ensureWearerHandoverSettled(call)) {
      return;
    }
    startHealthSync(call, false, false);
  }

  /** 按绑定、连接、验证与交接状态启停周期健康采集。 */
  private void refreshPeriodicHealthCollect() {
    // The scheduler starts when the policy allows it and is stopped otherwise, so calling this
    // again only brings it in line with the current state.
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
    lifecycleTaskRunner.submit(
        () -> {
          // Conditions are checked again inside the task because binding, connection, verification
          // or handover may have changed since the tick was scheduled. When the tick is not
          // allowed, the schedule is re-evaluated.
          if (!WatchPeriodicHealthCollectPolicy.shouldExecuteTick(
              bindingLifecycle.snapshot().isBound(),
              currentBleState(),
              currentVerificationState(),
              handoverState.get(),
              healthSyncState.isRunning())) {
            refreshPeriodicHealthCollect();
            return;
          }
          // Periodic ticks are automatic and silent, with no caller.
          startHealthSync(null, true, true);
        },
        e -> Log.w("EvmeroWatchPlugin", "周期健康采集触发失败", e));
  }

  /** 只有没有调用方的自动同步默认静默。 */
  private void startHealthSync(final PluginCall call, final boolean automatic) {
    // Silent is true only for automatic runs with no caller. For example, automatic=true with
    // call=null is silent, while automatic=false is never silent.
    startHealthSync(call, automatic, automatic && call == null);
  }

  private void startHealthSync(
      final PluginCall call,
      final boolean automatic,
      final boolean silent) {
    // Both flags are written before any check, so an attempt that is later rejected still
    // overwrites them. Upload state events and failure notifications report these last-written
    // values.
    this.lastHealthSyncAutomatic = automatic;
    this.lastHealthSyncSilent = silent;
    final WatchBindingSnapshot bindingSnapshot = bindingLifecycle.snapshot();
    final String memberId = bindingSnapshot.getMemberId();
    final String operation = automatic ? "healthSync" : "sync";
    // A required rebind is checked before the bound check and pushes an unbound state to
    // listeners. This happens even for automatic runs that have no call to reject.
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
    // A run with no caller gets an ignored outcome, so its result reaches listeners only through
    // sync state events.
    final WatchHealthSyncState.Outcome outcome =
        call == null ? WatchHealthSyncState.Outcome.ignored(automatic) : healthSyncOutcome(call, automatic);
    // begin refuses a second concurrent sync. Only a caller is told, and automatic attempts simply
    // stop.
    if (!healthSyncState.begin(healthSyncToken, outcome)) {
      if (call != null) {
        logPluginOpFail(operation, "SYNC_ALREADY_RUNNING", "已有健康数据同步正在执行", null);
        call.reject("已有健康数据同步正在执行", "SYNC_ALREADY_RUNNING");
      }
      return;
    }

    logPluginOpBegin("healthSync", "automatic=" + automatic
        + " memberId=" + memberId
        + " deviceId=" + bindingSnapshot.getDeviceId());
    final String deviceId = bindingSnapshot.getDeviceId();

    final RecordOwnership recordOwnership;
    try {
      // Ownership is taken from the snapshot captured at the start, so records read in this run
      // keep that binding. A resolver IllegalArgumentException ends this run with
      // INVALID_ARGUMENT.
      recordOwnership = RecordOwnershipResolver.freezeForHealthRead(bindingSnapshot, null);
    } catch (IllegalArgumentException exception) {
      finishHealthSyncWithError(healthSyncToken, "INVALID_ARGUMENT",
          exception.getMessage() == null ? "健康同步归属无效" : exception.getMessage());
      return;
    }

    // The boundary is looked up by wearer key and device id and passed to the read as an exclusive
    // end time.
    final long endExclusiveMs =
        wearerBoundaryStore.get(bindingSnapshot.getWearerKey(), deviceId);
    // reading 表示正在读取手表历史数据。
    notifySyncState("reading", 0f, automatic, silent, null);
    // The timeout ends the sync only if the same token is still running, because
    // finishHealthSyncWithError matches on the token.
    final WatchTimeoutHandle timeoutHandle =
        scheduleTimeout(
            () ->
                finishHealthSyncWithError(
                    healthSyncToken,
                    "SDK_READ_TIMEOUT",
                    "读取手表历史数据超时"),
            120L);
    // When the state no longer accepts the timeout for this token, the timer is cancelled at once
    // so it does not stay scheduled.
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
              // finishMatching returns null when this token was already ended by the timeout, an
              // error or finishAny. A late completion is then dropped and does not schedule an
              // upload or resolve again.
              final WatchHealthSyncState.Outcome completedOutcome =
                  healthSyncState.finishMatching(healthSyncToken);
              if (completedOutcome == null) {
                return;
              }
              // 读取完成只代表本机入队；手动同步还要等待上传终态。
              scheduleUploadForBindingSnapshot(bindingSnapshot);
              notifySyncState("queued", 1f, automatic, silent, null);
              logPluginOpOk("healthSync", "automatic=" + automatic
                  + " queuedRecordCount=" + queuedRecordCount);
              // Automatic runs resolve as soon as records are queued locally. Manual runs hand
              // their outcome to the upload wait, so the JS call stays open until the upload
              // finishes or times out.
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
    // Any earlier manual wait is rejected with SYNC_ALREADY_RUNNING before the new one is stored.
    // At most one manual caller is ever waiting for an upload terminal, and the older caller
    // always gets an answer.
    settlePendingManualUploadWait(
        false, "SYNC_ALREADY_RUNNING", "新的手动同步已开始，上一轮上传等待已取消");
    final WatchTimeoutHandle timeoutHandle =
        scheduleTimeout(
            () ->
                settlePendingManualUploadWait(
                    false,
                    "UPLOAD_NETWORK_UNAVAILABLE",
                    "等待健康数据上传完成超时"),
            90L);
    final PendingManualUploadWait pendingWait =
        new PendingManualUploadWait(accountId, queuedRecordCount, outcome, timeoutHandle);
    pendingManualUploadWait.set(pendingWait);
  }

  /** 上传终态在生命周期线程上处理，账号匹配时结束挂起的手动同步。 */
  private void onUploadTerminalEvent(final WatchUploadEventHub.TerminalEvent event) {
    if (event == null) {
      return;
    }
    lifecycleTaskRunner.submit(
        () -> handleUploadTerminalEvent(event),
        error -> Log.w("EvmeroWatchPlugin", "处理上传终态失败", error));
  }

  private void handleUploadTerminalEvent(final WatchUploadEventHub.TerminalEvent event) {
    // Error details are added only to failed events, and only when present.
    final JSObject payload = new JSObject();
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
    // Terminal events for another account, or where only one side has an account id, leave the
    // wait pending.
    if (!accountIdsMatch(pendingWait.accountId, event.accountId)) {
      return;
    }
    if (event.success) {
      settlePendingManualUploadWait(true, null, null);
      return;
    }
    settlePendingManualUploadWait(
        false,
        event.errorCode == null ? "UPLOAD_SERVER_REJECTED" : event.errorCode,
        event.message == null ? "健康数据上传失败" : event.message);
  }

  private void settlePendingManualUploadWait(
      final boolean success,
      final String errorCode,
      final String message) {
    // getAndSet(null) lets exactly one of the upload terminal event, the timeout and
    // finishAnyHealthSyncWithError settle a wait. Whichever runs later sees null and does nothing,
    // so an outcome is never resolved or rejected twice.
    final PendingManualUploadWait wait = pendingManualUploadWait.getAndSet(null);
    if (wait == null) {
      return;
    }
    // The timer is cancelled so it cannot later reject a wait that is already settled.
    wait.timeoutHandle.cancel();
    if (success) {
      wait.outcome.resolve(wait.queuedRecordCount);
      logPluginOpOk("sync", "queuedRecordCount=" + wait.queuedRecordCount + " uploadTerminal=success");
      return;
    }
    // A missing code falls back to UPLOAD_SERVER_REJECTED before validation, and a missing message
    // falls back to a generic failure text.
    final String safeCode =
        WatchErrorCode.require(errorCode == null ? "UPLOAD_SERVER_REJECTED" : errorCode);
    final String safeMessage = message == null ? "健康数据上传失败" : message;
    logPluginOpFail("sync", safeCode, safeMessage, "uploadTerminal=failed");
    wait.outcome.reject(safeMessage, safeCode);
  }

  private static boolean accountIdsMatch(final String expected, final String actual) {
    if (expected == null || actual == null) {
      // Two null ids match, and a null compared with a non-null id never matches.
      return expected == actual;
    }
    return expected.equals(actual);
  }

  /** 把健康同步结果回传给 Capacitor 调用。 */
  private WatchHealthSyncState.Outcome healthSyncOutcome(
      final PluginCall call,
      final boolean automatic) {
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
    final WatchHealthSyncState.Outcome outcome = healthSyncState.finishMatching(healthSyncToken);
    if (outcome == null) {
      return;
    }
    rejectFinishedHealthSync(healthSyncToken, outcome, errorCode, message);
  }

  private void finishAnyHealthSyncWithError(
      final String errorCode,
      final String message) {
    // A pending manual upload wait is rejected first, so one call ends both the reading phase and
    // the upload phase.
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
    // A null token cancels whatever health sync the session is running. Otherwise only the read
    // for this token is cancelled.
    if (healthSyncToken == null) {
      bleSession.cancelHealthSync();
    } else {
      bleSession.cancelHealthSync(healthSyncToken);
    }
    final String safeCode = WatchErrorCode.require(errorCode);
    final boolean automatic = outcome.isAutomatic();
    logPluginOpFail("healthSync", safeCode, message, "automatic=" + automatic);
    // Manual runs are also logged under the sync operation, to match the success log at 325.
    if (!automatic) {
      logPluginOpFail("sync", safeCode, message, null);
    }
    // The outcome rejection and the failed state notification are both passed to
    // IsolatedCleanupRunner.runAll.
    IsolatedCleanupRunner.runAll(
        () -> outcome.reject(message, safeCode),
        () -> notifySyncState("failed", 0f, automatic, lastHealthSyncSilent, safeCode));
  }

}
