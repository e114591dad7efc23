/*
 * Drives one Bluetooth watch through the vendor SDK: scanning, connecting, password verification,
 * device settings, disconnecting, and a staged read of historical health data into a local record
 * store. Most operations claim an Operation in the state machine and a token or generation in the
 * session lifecycle under sessionLock, then call the SDK outside the lock. Each callback re-checks
 * that token or generation before it changes state or reports. Ending a session builds a
 * SessionInvalidation under the lock, and its cleanup and failure reports run after release.
 * Health-sync callbacks feed a RecordQueueWriter that persists records on its own thread.
 */
package com.bridatra.watch.sync;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.bridatra.watch.bridge.WatchWomenSetting;
import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.storage.WatchMetricRecordDao;
import com.bridatra.watch.sync.HealthSyncQueueSlot.ShutdownableQueue;
import com.bridatra.watch.sync.EvmeroConnectionStateMachine.Operation;
import com.bridatra.watch.sync.EvmeroSessionLifecycle.GenerationSnapshot;
import com.bridatra.watch.sync.EvmeroSessionLifecycle.OperationKind;
import com.bridatra.watch.wearer.RecordOwnership;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IABleConnectStatusListener;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.base.IConnectResponse;
import com.evmero.protocol.listener.base.INotifyResponse;
import com.evmero.protocol.listener.data.AbsDeviceManualDetectDataListener;
import com.evmero.protocol.listener.data.IAllHealthDataListener;
import com.evmero.protocol.listener.data.ICustomSettingDataListener;
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener;
import com.evmero.protocol.listener.data.IHeartWaringDataListener;
import com.evmero.protocol.listener.data.ILanguageDataListener;
import com.evmero.protocol.listener.data.IOriginData3Listener;
import com.evmero.protocol.listener.data.IPersonInfoDataListener;
import com.evmero.protocol.listener.data.IPwdDataListener;
import com.evmero.protocol.listener.data.IScreenStyleListener;
import com.evmero.protocol.listener.data.ISleepDataListener;
import com.evmero.protocol.listener.data.ISocialMsgDataListener;
import com.evmero.protocol.listener.data.ISportDataListener;
import com.evmero.protocol.listener.data.ISportModelOriginListener;
import com.evmero.protocol.listener.data.ITemptureDataListener;
import com.evmero.protocol.listener.data.IUiUpdateListener;
import com.evmero.protocol.listener.data.IWomenDataListener;
import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.DeviceFunctionPackage1;
import com.evmero.protocol.model.datas.DeviceFunctionPackage2;
import com.evmero.protocol.model.datas.DeviceFunctionPackage3;
import com.evmero.protocol.model.datas.DeviceFunctionPackage4;
import com.evmero.protocol.model.datas.DeviceFunctionPackage5;
import com.evmero.protocol.model.datas.FunctionDeviceSupportData;
import com.evmero.protocol.model.datas.FunctionSocailMsgData;
import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.HalfHourRateData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HeartWaringData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.evmero.protocol.model.datas.LanguageData;
import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.datas.PwdData;
import com.evmero.protocol.model.datas.ScreenStyleData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import com.evmero.protocol.model.datas.SportData;
import com.evmero.protocol.model.datas.SportModelGPSWatchOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginItemData;
import com.evmero.protocol.model.datas.TemptureData;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.datas.WomenData;
import com.evmero.protocol.model.enums.ECustomStatus;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.EHeartWaringStatus;
import com.evmero.protocol.model.enums.ELanguage;
import com.evmero.protocol.model.enums.EOprateStauts;
import com.evmero.protocol.model.enums.EScreenStyle;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EUiUpdateError;
import com.evmero.protocol.model.enums.EWomenOprateStatus;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.evmero.protocol.model.settings.HeartWaringSetting;
import com.evmero.protocol.model.settings.ReadOriginSetting;
import com.evmero.protocol.model.settings.WomenSetting;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.UiUpdateUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class EvmeroBleSession {
    /**
     * STARTED means the SDK scan call returned normally. BUSY means the state machine refused SCAN
     * and nothing changed. FAILED covers a null token and an SDK call that threw; in the throwing
     * case the scan settlement has already released SCAN, and no onScanFinished follows from that
     * path.
     */
    public enum ScanStartResult { STARTED, BUSY, FAILED }

    /**
     * Generation values let a receiver tell which connect an event belongs to, and tokens identify
     * the request being answered. onError receives a null token when the request arrived without
     * one. The errorCode values sent from this class are INVALID_ARGUMENT, WATCH_SESSION_BUSY,
     * WATCH_NOT_CONNECTED and the WATCH_*_FAILED, WATCH_PASSWORD_INVALID and
     * WATCH_PASSWORD_VERIFY_TIMEOUT codes.
     */
    public interface Listener {
        void onScanStarted();
        void onDeviceFound(String name, String address, int rssi);
        void onScanFinished(boolean stoppedByUser);
        /**
         * connected=false comes from two sources. One is the SDK status listener, carrying the
         * generation captured when that connect began. The other is a local closure notice,
         * carrying the terminated generation recorded in a SessionInvalidation.
         */
        void onConnectionStateChanged(long connectionGeneration, String address, boolean connected);
        void onNotifyReady(long connectionGeneration, String address, WatchOperationToken connectToken);
        /**
         * watchDay and originProtocolVersion are the values captured by the function-support
         * callback of the same verification. They are 0 when that callback never arrived before
         * the custom-setting callback that completes verification.
         */
        void onPasswordVerified(WatchOperationToken passwordVerificationToken, int watchDay, int originProtocolVersion);
        void onError(String operation, WatchOperationToken operationToken, String message, String errorCode);
        /**
         * Sent only by settleDisconnect when the SDK answered code 0. The generation is the one
         * beginDisconnect returned for that request.
         */
        void onDisconnected(long disconnectGeneration, WatchOperationToken disconnectToken);
    }

    /**
     * With SDK progress running from 0 to 1, onProgress reports fixed bands. In V3 these are sleep
     * 0 to 0.2, origin 0.2 to 0.75, dedicated temperature 0.85 to 0.92 and manual history 0.92 to
     * 1. The legacy combined read reports 0 to 0.6. onCompleted carries the number of rows the DAO
     * reported as written. onError covers validation, busy, SDK and local-write failures.
     */
    public interface HealthSyncListener {
        void onProgress(float progress);
        void onCompleted(int queuedRecords);
        void onError(String message);
    }

    /**
     * The application context from the constructor argument; it is what the SDK, VpSpGetUtil,
     * UiUpdateUtil and the read policies receive.
     */
    private final Context appContext;
    private final VPOperateManager operateManager;
    private final Listener listener;
    /**
     * Tracks the connection phase and the single active Operation. A refused tryStart becomes the
     * BUSY or WATCH_SESSION_BUSY result. This class changes it only while holding sessionLock.
     */
    private final EvmeroConnectionStateMachine connectionStateMachine = new EvmeroConnectionStateMachine();
    /**
     * Holds the operation tokens, generations and verified device facts that callbacks compare
     * against. Its mutations here happen under sessionLock. The isCurrentHealthSync and
     * isCurrentVerification checks, and the getters used by the sync stages, are called from
     * callbacks without the lock.
     */
    private final EvmeroSessionLifecycle sessionLifecycle = new EvmeroSessionLifecycle();
    /**
     * Built from this session's lock, lifecycle and state machine, so the settings operations it
     * runs see the same state that connect, verify and sync change.
     */
    private final PendingSdkOperationRunner pendingOperationRunner;
    /**
     * Guards the fields below and every state-machine and lifecycle change made in this class. The
     * listener calls made in this class happen only after the lock has been released.
     */
    private final Object sessionLock = new Object();
    /**
     * Holds the RecordQueueWriter of the running health sync. Whoever takes it out becomes
     * responsible for it. Invalidation and cancel shut the taken writer down, while a completed
     * round takes it so that it can finish draining.
     */
    private final HealthSyncQueueSlot recordQueueSlot = new HealthSyncQueueSlot();
    /**
     * SDK status listener of the latest connect. takeConnectionRegistrationLocked clears it, so
     * each registration is handed out for unregistering only once.
     */
    private IABleConnectStatusListener connectStatusListener;
    /**
     * Trimmed, upper-cased address of the latest connect, or null after an invalidation. It also
     * serves as the address for unregistering the status listener and for closure notices.
     */
    private String connectedDeviceAddress;
    /**
     * Name given to the latest connect, or the normalized address when the name was blank; it is
     * cleared together with the address.
     */
    private String connectedDeviceName;
    // 断开请求发起时的会话失效结果，结算失败或取消时用于补发关闭通知；只在会话锁内读写。
    private SessionInvalidation pendingDisconnectInvalidation;
    private final OriginPacketFileLogger originPacketFileLogger;
    private final WatchDeviceFunctionFileLogger deviceFunctionFileLogger;
    /**
     * Volatile because it is written and read without sessionLock. A null value turns plugin-ops
     * logging off.
     */
    private volatile BiConsumer<String, String> pluginOpsLogger;

    public EvmeroBleSession(
            Context context,
            Listener listener,
            PendingSdkOperationRunner.TimeoutRegistrar pendingOperationTimeoutRegistrar
    ) {
        // The SDK manager is initialised with the application context every time a session is
        // constructed.
        appContext = context.getApplicationContext();
        operateManager = VPOperateManager.getInstance();
        operateManager.init(appContext);
        this.listener = listener;
        // The timeout registrar passes through to the runner unchanged. The lock, lifecycle and
        // state machine are the same instances this session uses.
        pendingOperationRunner = new PendingSdkOperationRunner(
                sessionLock,
                sessionLifecycle,
                connectionStateMachine,
                pendingOperationTimeoutRegistrar
        );
        originPacketFileLogger = OriginPacketFileLogger.create(context);
        deviceFunctionFileLogger = WatchDeviceFunctionFileLogger.create(context);
    }

    /**
     * The read is taken under the lock, so the value matches the last beginConnection or
     * invalidation made by another thread.
     */
    public long getConnectionGeneration() {
        synchronized (sessionLock) {
            return sessionLifecycle.getConnectionGeneration();
        }
    }

    /**
     * A null token fails at once without touching state. Otherwise SCAN is claimed and the token
     * recorded in one lock section, so a racing startScan gets BUSY. The SDK call itself is made
     * only after the lock is released.
     */
    public ScanStartResult startScan(WatchOperationToken scanToken) {
        if (scanToken == null) {
            return ScanStartResult.FAILED;
        }
        synchronized (sessionLock) {
            if (!connectionStateMachine.tryStart(Operation.SCAN)) {
                return ScanStartResult.BUSY;
            }
            sessionLifecycle.beginScan(scanToken);
        }
        // invoke returns false when the SDK call threw, after its fallback has claimed the scan
        // settlement and so released SCAN.
        boolean submissionThrew = !GuardedSdkInvocation.invoke(
                () -> operateManager.startScanDevice(new SearchResponse() {
                    @Override
                    public void onSearchStarted() {
                        listener.onScanStarted();
                    }

                    @Override
                    public void onDeviceFounded(SearchResult result) {
                        listener.onDeviceFound(result.getName(), result.getAddress(), result.rssi);
                    }

                    // A natural end of the search maps to stoppedByUser=false and a cancellation
                    // maps to true. Both go through finishScan, so only the path that wins the
                    // settlement claim reports.
                    @Override
                    public void onSearchStopped() {
                        finishScan(scanToken, false);
                    }

                    @Override
                    public void onSearchCanceled() {
                        finishScan(scanToken, true);
                    }
                }),
                () -> claimScanSettlement(scanToken)
        );
        return submissionThrew ? ScanStartResult.FAILED : ScanStartResult.STARTED;
    }

    /**
     * Uses the token recorded at call time and returns false, doing nothing, when none is
     * recorded. The settlement claim inside the stop sequence decides whether this call or an SDK
     * callback sends onScanFinished.
     */
    public boolean stopScan() {
        WatchOperationToken scanToken = currentScanToken();
        if (scanToken == null) {
            return false;
        }
        stopScanAndSettle(scanToken);
        return true;
    }

    /**
     * null disables plugin-ops logging. The change is seen by the next log call on any thread.
     */
    public void setPluginOpsLogger(BiConsumer<String, String> pluginOpsLogger) {
        this.pluginOpsLogger = pluginOpsLogger;
    }

    /**
     * The volatile field is read once, so the null check and the call use the same logger. A
     * RuntimeException from the logger is swallowed, so sync stages keep running.
     */
    private void logPluginOps(String message, String detail) {
        BiConsumer<String, String> logger = pluginOpsLogger;
        if (logger == null) {
            return;
        }
        try {
            logger.accept(message, detail);
        } catch (RuntimeException ignored) {
            // 日志回调异常不得影响主流程
        }
    }

    /**
     * Writes one event line to the device-function file log.
     */
    private void logDeviceFunction(String event, String detail) {
        try {
            deviceFunctionFileLogger.log(event, detail);
        } catch (RuntimeException ignored) {
            // 设备功能日志不得影响主流程
        }
    }

    /**
     * Package reports for a verification that is no longer current are dropped, without taking
     * sessionLock. packageIndex is 1 to 5, as passed by the five package callbacks.
     */
    private void logDeviceFunctionPackage(
            GenerationSnapshot generationSnapshot,
            WatchOperationToken verificationToken,
            int packageIndex,
            Object data
    ) {
        if (!sessionLifecycle.isCurrentVerification(generationSnapshot, verificationToken)) {
            return;
        }
        logDeviceFunction(
                "deviceFunction.package" + packageIndex,
                "raw=" + EvmeroDeviceFunctionDump.singleLine(data)
        );
    }

    /**
     * The token check only discards timeouts for a scan that has already been replaced or settled.
     * A scan that settles between this check and the stop is still handled correctly by the
     * settlement claim inside stopScanAndSettle.
     */
    public void stopScanOnTimeout(WatchOperationToken scanToken) {
        synchronized (sessionLock) {
            if (!sessionLifecycle.isCurrentScan(scanToken)) {
                return;
            }
        }
        stopScanAndSettle(scanToken);
    }

    /**
     * The sequence helper stops the SDK scan, claims the settlement and reports onScanFinished. It
     * receives claimScanSettlement, so SCAN is released only through a successful claim.
     */
    private void stopScanAndSettle(WatchOperationToken scanToken) {
        EvmeroScanStopSequence.stopAndSettle(
                scanToken,
                operateManager::stopScanDevice,
                this::claimScanSettlement,
                listener::onScanFinished
        );
    }

    private WatchOperationToken currentScanToken() {
        synchronized (sessionLock) {
            return sessionLifecycle.currentScanToken();
        }
    }

    /**
     * Reports only when this callback wins the claim, so a scan already settled by stopScan or a
     * timeout produces no second onScanFinished.
     */
    private void finishScan(WatchOperationToken scanToken, boolean stopped) {
        if (claimScanSettlement(scanToken)) {
            listener.onScanFinished(stopped);
        }
    }

    /**
     * Finishing SCAN is tied to a successful lifecycle claim. The Operation is therefore released
     * by the caller that settled the scan, and a false return leaves the state machine untouched.
     */
    private boolean claimScanSettlement(WatchOperationToken scanToken) {
        synchronized (sessionLock) {
            if (!sessionLifecycle.claimScanSettlement(scanToken)) {
                return false;
            }
            connectionStateMachine.finish(Operation.SCAN);
            return true;
        }
    }

    /**
     * A null token or blank address is reported as INVALID_ARGUMENT without changing state.
     * Otherwise one lock section claims CONNECT, takes the previous listener registration and any
     * abandoned tokens, starts a new generation and builds a status listener bound to it. The
     * reports, the unregistering and the SDK connect all follow after the lock.
     */
    public void connect(String address, String name, WatchOperationToken connectToken) {
        if (connectToken == null) {
            listener.onError(
                    "connect",
                    null,
                    "连接请求必须携带 operation token",
                    "INVALID_ARGUMENT"
            );
            return;
        }
        if (isBlank(address)) {
            listener.onError("connect", connectToken, "设备 MAC 地址不能为空", "INVALID_ARGUMENT");
            return;
        }
        // Declared without initialisers and assigned exactly once in each branch, so they are
        // effectively final and the lambdas below can capture them.
        String normalizedAddress;
        String normalizedName;
        long currentConnectionGeneration;
        IABleConnectStatusListener currentStatusListener;
        ConnectionRegistration replacedRegistration;
        WatchOperationToken abandonedDisconnectToken;
        WatchOperationToken abandonedConnectToken;
        synchronized (sessionLock) {
            // A refused claim leaves normalizedAddress null, and that null is the busy signal
            // tested after the lock.
            if (!connectionStateMachine.tryStart(Operation.CONNECT)) {
                normalizedAddress = null;
                normalizedName = null;
                currentConnectionGeneration = -1;
                currentStatusListener = null;
                replacedRegistration = null;
                abandonedDisconnectToken = null;
                abandonedConnectToken = null;
            } else {
                // Taken before the new address is stored, because the registration is built from
                // connectedDeviceAddress. The old SDK listener is then unregistered after the
                // lock.
                replacedRegistration = takeConnectionRegistrationLocked();
                abandonedDisconnectToken = sessionLifecycle.takeAbandonedDisconnectToken();
                abandonedConnectToken = sessionLifecycle.takeAbandonedConnectToken();
                // beginConnection returns the generation that the status listener, the connect
                // callbacks and failConnection all compare against to recognise their own
                // connection.
                currentConnectionGeneration = sessionLifecycle.beginConnection(connectToken);
                // Locale.ROOT makes upper-casing independent of the device locale, so registering,
                // connecting and later unregistering all use the same text.
                normalizedAddress = address.trim().toUpperCase(Locale.ROOT);
                // A null or blank name falls back to the normalized address.
                normalizedName = isBlank(name) ? normalizedAddress : name.trim();
                connectedDeviceAddress = normalizedAddress;
                connectedDeviceName = normalizedName;
                // The anonymous listener captures currentConnectionGeneration, so a status event
                // from a replaced connection is checked against that older generation and not the
                // current one.
                currentStatusListener = new IABleConnectStatusListener() {
                    @Override
                    public void onConnectStatusChanged(String mac, int status) {
                        // 16：已连接；32：已断开
                        if (status == 16) {
                            // A connected status is forwarded only while this listener's
                            // generation is still the current connection.
                            boolean currentConnection;
                            synchronized (sessionLock) {
                                currentConnection = sessionLifecycle.isCurrentConnection(currentConnectionGeneration);
                            }
                            if (currentConnection) {
                                listener.onConnectionStateChanged(currentConnectionGeneration, mac, true);
                            }
                        } else if (status == 32) {
                            // A disconnected status asks the lifecycle to invalidate exactly this
                            // generation. A null result means the request was not accepted and
                            // nothing is reported. When it is accepted, cleanup and pending
                            // failure reports run before the connected=false report.
                            SessionInvalidation invalidation = invalidatePhysicalDisconnect(currentConnectionGeneration);
                            if (invalidation != null) {
                                invalidation.deliverOutsideLock();
                                listener.onConnectionStateChanged(currentConnectionGeneration, mac, false);
                            }
                        }
                    }
                };
                connectStatusListener = currentStatusListener;
            }
        }
        // The busy report carries the caller's token; no state was changed on this path.
        if (normalizedAddress == null) {
            listener.onError(
                    "connect",
                    connectToken,
                    "蓝牙会话忙，不能并发连接",
                    "WATCH_SESSION_BUSY"
            );
            return;
        }
        // Requests displaced by this connect are reported after the lock, each with its own token
        // and failure code.
        if (abandonedDisconnectToken != null) {
            listener.onError(
                    "disconnect",
                    abandonedDisconnectToken,
                    "已发起新的连接请求，上一次断开请求被终止",
                    "WATCH_DISCONNECT_FAILED"
            );
        }
        if (abandonedConnectToken != null) {
            listener.onError(
                    "connect",
                    abandonedConnectToken,
                    "已发起新的连接请求，上一次连接请求被终止",
                    "WATCH_CONNECTION_FAILED"
            );
        }
        // The previous connection's SDK listener is removed before the new connect is issued.
        unregisterConnectionStatusListener(replacedRegistration);

        // An SDK exception is treated as a connection failure of this generation. It invalidates
        // the session, then reports the error and then the closure.
        GuardedSdkInvocation.invoke(
                () -> requestConnection(
                        normalizedAddress,
                        normalizedName,
                        currentStatusListener,
                        currentConnectionGeneration,
                        connectToken
                ),
                () -> failConnection(
                        currentConnectionGeneration,
                        connectToken,
                        "连接手表失败：厂商 SDK 调用异常",
                        "WATCH_CONNECTION_FAILED"
                )
        );
    }

    /**
     * Acts only when the lifecycle claim for this token succeeds, so a connect that already
     * reached notify-ready or failure is left alone. A successful cancel tears down the whole
     * session: the state is reset, cleanup runs outside the lock, and then a closure notice and a
     * silent SDK disconnect follow.
     */
    public void cancelConnect(WatchOperationToken connectToken) {
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            if (!sessionLifecycle.claimConnectSettlement(connectToken)) {
                return;
            }
            connectionStateMachine.markConnectionFailed();
            invalidation = invalidateSessionStateLocked();
        }
        invalidation.deliverOutsideLock();
        disconnectSilentlyAndNotify(invalidation);
    }

    /**
     * The status listener is registered before connectDevice, so it is in place for any status the
     * connect produces. Success needs two SDK answers: a GATT code of 0 only marks the phase, and
     * a later notify code of 0 finishes CONNECT. A non-zero code from either callback fails the
     * connection.
     */
    private void requestConnection(
            String normalizedAddress,
            String normalizedName,
            IABleConnectStatusListener currentStatusListener,
            long currentConnectionGeneration,
            WatchOperationToken connectToken
    ) {
        operateManager.registerConnectStatusListener(normalizedAddress, currentStatusListener);
        operateManager.connectDevice(
                normalizedAddress,
                normalizedName,
                new IConnectResponse() {
                    @Override
                    public void connectState(int code, BleGattProfile profile, boolean val) {
                        // GATT success alone neither finishes CONNECT nor reports readiness; both
                        // wait for the notify callback.
                        if (code == 0) {
                            synchronized (sessionLock) {
                                if (sessionLifecycle.isCurrentConnection(currentConnectionGeneration)) {
                                    connectionStateMachine.markGattConnected();
                                }
                            }
                        } else {
                            failConnection(
                                    currentConnectionGeneration,
                                    connectToken,
                                    "GATT 连接失败，错误码：" + code,
                                    "WATCH_CONNECTION_FAILED"
                            );
                        }
                    }
                },
                new INotifyResponse() {
                    @Override
                    public void notifyState(int code) {
                        if (code == 0) {
                            boolean currentConnection;
                            synchronized (sessionLock) {
                                currentConnection = sessionLifecycle.isCurrentConnection(currentConnectionGeneration);
                                // Notify success marks the phase, finishes CONNECT and claims the
                                // connect settlement in one lock section. This is the same claim
                                // that cancelConnect needs to win before it acts.
                                if (currentConnection) {
                                    connectionStateMachine.markNotifySucceeded();
                                    connectionStateMachine.finish(Operation.CONNECT);
                                    sessionLifecycle.claimConnectSettlement(connectToken);
                                }
                            }
                            if (currentConnection) {
                                listener.onNotifyReady(currentConnectionGeneration, normalizedAddress, connectToken);
                            }
                        } else {
                            failConnection(
                                    currentConnectionGeneration,
                                    connectToken,
                                    "通知通道建立失败，错误码：" + code,
                                    "WATCH_CONNECTION_FAILED"
                            );
                        }
                    }
                }
        );
    }

    /**
     * Acts only for the current generation. It marks the connection failed and claims the connect
     * settlement under the lock, then invalidates through the physical-disconnect path in a second
     * lock section. Another invalidation can win between the two sections; invalidation is then
     * null and nothing is reported. Otherwise cleanup runs, then onError, then the closure notice.
     */
    private void failConnection(
            long currentConnectionGeneration,
            WatchOperationToken connectToken,
            String message,
            String errorCode
    ) {
        boolean currentConnection;
        synchronized (sessionLock) {
            currentConnection = sessionLifecycle.isCurrentConnection(currentConnectionGeneration);
            if (currentConnection) {
                connectionStateMachine.markConnectionFailed();
                sessionLifecycle.claimConnectSettlement(connectToken);
            }
        }
        SessionInvalidation invalidation = currentConnection
                ? invalidateFailedConnection(currentConnectionGeneration)
                : null;
        if (invalidation == null) {
            return;
        }
        invalidation.deliverOutsideLock();
        listener.onError("connect", connectToken, message, errorCode);
        notifyConnectionClosed(invalidation);
    }

    /**
     * A null token, or any password that is not exactly four digits, is rejected before any state
     * check. For example "0123" passes, while "123", "12345" and "12a4" fail, because matches
     * tests the whole string.
     */
    public void verifyPassword(String password, WatchOperationToken verificationToken) {
        if (verificationToken == null) {
            listener.onError(
                    "verifyPassword",
                    null,
                    "密码验证必须携带 operation token",
                    "INVALID_ARGUMENT"
            );
            return;
        }
        if (password == null || !password.matches("\\d{4}")) {
            listener.onError("verifyPassword", verificationToken, "设备密码必须为四位数字", "INVALID_ARGUMENT");
            return;
        }
        String failureMessage;
        String failureCode;
        GenerationSnapshot generationSnapshot;
        synchronized (sessionLock) {
            // Readiness is checked before the busy claim, so a session without a notify channel
            // reports WATCH_NOT_CONNECTED rather than WATCH_SESSION_BUSY.
            if (!connectionStateMachine.canVerifyPassword()) {
                generationSnapshot = null;
                failureMessage = "通知通道未就绪，不能验证设备密码";
                failureCode = "WATCH_NOT_CONNECTED";
            } else if (!connectionStateMachine.tryStart(Operation.VERIFY_PASSWORD)) {
                generationSnapshot = null;
                failureMessage = "蓝牙会话忙，不能并发验证密码";
                failureCode = "WATCH_SESSION_BUSY";
            } else {
                sessionLifecycle.beginPasswordVerification(verificationToken);
                // Taken together with beginPasswordVerification. Every verification callback
                // compares against this snapshot and the token.
                generationSnapshot = sessionLifecycle.snapshotGenerations();
                failureMessage = null;
                failureCode = null;
            }
        }
        if (failureMessage != null) {
            listener.onError("verifyPassword", verificationToken, failureMessage, failureCode);
            return;
        }

        // These carry device facts from the function-support callback to the custom-setting
        // callback that completes verification. If the support callback never arrived, completion
        // passes 0, 0, false and 0.
        final AtomicInteger verifiedWatchDay = new AtomicInteger();
        final AtomicInteger verifiedOriginProtocolVersion = new AtomicInteger();
        final AtomicBoolean verifiedSportModelSupported = new AtomicBoolean(false);
        final AtomicInteger verifiedSportModelDay = new AtomicInteger(0);
        GuardedSdkInvocation.invoke(
                () -> requestPasswordVerification(
                        password,
                        verificationToken,
                        generationSnapshot,
                        verifiedWatchDay,
                        verifiedOriginProtocolVersion,
                        verifiedSportModelSupported,
                        verifiedSportModelDay
                ),
                () -> failPasswordVerification(
                        generationSnapshot,
                        verificationToken,
                        "密码验证失败：厂商 SDK 调用异常",
                        "WATCH_PASSWORD_VERIFY_FAILED"
                )
        );
    }

    /**
     * The SDK callbacks decide the outcome. A non-zero write code or a connection-confirm timeout
     * fails the verification. An INVALID_PASSWORD decision rejects it and tears the session down.
     * The custom-setting callback completes it with whatever device facts were captured, and the
     * function-support and package callbacks only record and log.
     */
    private void requestPasswordVerification(
            String password,
            WatchOperationToken verificationToken,
            GenerationSnapshot generationSnapshot,
            AtomicInteger verifiedWatchDay,
            AtomicInteger verifiedOriginProtocolVersion,
            AtomicBoolean verifiedSportModelSupported,
            AtomicInteger verifiedSportModelDay
    ) {
        operateManager.confirmDevicePwd(
                new IBleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            failPasswordVerification(
                                    generationSnapshot,
                                    verificationToken,
                                    "密码验证指令写入失败，错误码：" + code,
                                    "WATCH_PASSWORD_VERIFY_FAILED"
                            );
                        }
                    }
                },
                new IPwdDataListener() {
                    @Override
                    public void onPwdDataChange(PwdData data) {
                        // Null data, and any decision other than INVALID_PASSWORD, leave the
                        // verification pending; success is signalled later by the custom-setting
                        // callback.
                        if (data == null) {
                            return;
                        }
                        if (EvmeroPasswordStatusPolicy.decide(data.getmStatus())
                                == EvmeroPasswordStatusPolicy.Decision.INVALID_PASSWORD) {
                            rejectInvalidPassword(generationSnapshot, verificationToken);
                        }
                    }

                    @Override
                    public void onConnectionConfirmTimeout() {
                        failPasswordVerification(
                                generationSnapshot,
                                verificationToken,
                                "设备连接确认超时",
                                "WATCH_PASSWORD_VERIFY_TIMEOUT"
                        );
                    }
                },
                new IDeviceFuctionDataListener() {
                    @Override
                    public void onFunctionSupportDataChange(FunctionDeviceSupportData data) {
                        if (!sessionLifecycle.isCurrentVerification(generationSnapshot, verificationToken)) {
                            return;
                        }
                        // Stored for completion and also logged. The origin protocol version later
                        // chooses between the V3 and legacy health-sync chains.
                        int watchDay = data.getWathcDay();
                        int originProtocolVersion = data.getOriginProtcolVersion();
                        verifiedWatchDay.set(watchDay);
                        verifiedOriginProtocolVersion.set(originProtocolVersion);
                        // The flag reaches the lifecycle through completion and later decides
                        // whether health sync runs its sport-session stage.
                        boolean sportModelSupported = isSportModelFunctionSupported(data);
                        // Negative day counts are clamped; for example -1 becomes 0.
                        int sportModelDay = Math.max(0, data.getSportmodelday());
                        verifiedSportModelSupported.set(sportModelSupported);
                        verifiedSportModelDay.set(sportModelDay);
                        originPacketFileLogger.logProtocolVersion(watchDay, originProtocolVersion);
                        logDeviceFunction(
                                "deviceFunction.support",
                                "watchDay=" + watchDay
                                        + " originProtocolVersion=" + originProtocolVersion
                                        + " sportModelSupported=" + sportModelSupported
                                        + " sportModelDay=" + sportModelDay
                                        + " raw=" + EvmeroDeviceFunctionDump.singleLine(data)
                        );
                    }

                    @Override
                    public void onDeviceFunctionPackage1Report(DeviceFunctionPackage1 data) {
                        logDeviceFunctionPackage(generationSnapshot, verificationToken, 1, data);
                    }

                    @Override
                    public void onDeviceFunctionPackage2Report(DeviceFunctionPackage2 data) {
                        logDeviceFunctionPackage(generationSnapshot, verificationToken, 2, data);
                    }

                    @Override
                    public void onDeviceFunctionPackage3Report(DeviceFunctionPackage3 data) {
                        logDeviceFunctionPackage(generationSnapshot, verificationToken, 3, data);
                    }

                    @Override
                    public void onDeviceFunctionPackage4Report(DeviceFunctionPackage4 data) {
                        logDeviceFunctionPackage(generationSnapshot, verificationToken, 4, data);
                    }

                    @Override
                    public void onDeviceFunctionPackage5Report(DeviceFunctionPackage5 data) {
                        logDeviceFunctionPackage(generationSnapshot, verificationToken, 5, data);
                    }
                },
                new ISocialMsgDataListener() {
                    @Override
                    public void onSocialMsgSupportDataChange(FunctionSocailMsgData data) {
                    }

                    @Override
                    public void onSocialMsgSupportDataChange2(FunctionSocailMsgData data) {
                    }
                },
                new ICustomSettingDataListener() {
                    @Override
                    public void OnSettingDataChange(CustomSettingData data) {
                        // The arrival of custom-setting data is the completion signal. Its content
                        // is not inspected, and the device facts are read from the atomics at this
                        // moment.
                        completePasswordVerification(
                                generationSnapshot,
                                verificationToken,
                                verifiedWatchDay.get(),
                                verifiedOriginProtocolVersion.get(),
                                verifiedSportModelSupported.get(),
                                verifiedSportModelDay.get()
                        );
                    }
                },
                password,
                true
        );
    }

    /**
     * The lifecycle stores the facts only if the snapshot and token are still current. Only then
     * is VERIFY_PASSWORD finished, the VpSp capability summary logged and onPasswordVerified sent,
     * so a late or stale completion has no effect.
     */
    private void completePasswordVerification(
            GenerationSnapshot generationSnapshot,
            WatchOperationToken verificationToken,
            int watchDay,
            int originProtocolVersion,
            boolean sportModelSupported,
            int sportModelDay
    ) {
        boolean verified;
        synchronized (sessionLock) {
            verified = sessionLifecycle.completePasswordVerification(
                    generationSnapshot,
                    verificationToken,
                    watchDay,
                    originProtocolVersion,
                    sportModelSupported,
                    sportModelDay
            );
            if (verified) {
                connectionStateMachine.finish(Operation.VERIFY_PASSWORD);
            }
        }
        if (verified) {
            logDeviceFunction("deviceFunction.vpSp", EvmeroDeviceFunctionDump.summarizeVpSpCapabilities(appContext));
        }
        if (verified) {
            listener.onPasswordVerified(verificationToken, watchDay, originProtocolVersion);
        }
    }

    /**
     * Acts only when the lifecycle cancels this token. Cancelling ends the whole session, not only
     * the operation: VERIFY_PASSWORD is finished and the session invalidated, then a closure
     * notice and a silent SDK disconnect follow.
     */
    public void cancelPasswordVerification(WatchOperationToken verificationToken) {
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            if (!sessionLifecycle.cancelPasswordVerification(verificationToken)) {
                return;
            }
            connectionStateMachine.finish(Operation.VERIFY_PASSWORD);
            invalidation = invalidateSessionStateLocked();
        }
        invalidation.deliverOutsideLock();
        disconnectSilentlyAndNotify(invalidation);
    }

    /**
     * Teardown follows only when failPasswordVerification reported the error for a current
     * verification. A stale invalid-password packet therefore does not disconnect a newer session.
     */
    private void rejectInvalidPassword(GenerationSnapshot generationSnapshot, WatchOperationToken verificationToken) {
        if (!failPasswordVerification(
                generationSnapshot,
                verificationToken,
                "手表密码错误，请重新输入",
                "WATCH_PASSWORD_INVALID"
        )) {
            return;
        }
        // 密码错误时先清空本地会话状态，再静默断开连接。
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            invalidation = invalidateSessionStateLocked();
        }
        invalidation.deliverOutsideLock();
        disconnectSilentlyAndNotify(invalidation);
    }

    /**
     * Returns whether this verification was current and was failed here. The lifecycle cancel and
     * the VERIFY_PASSWORD release share one lock section, and the error is sent after the lock
     * only in that case.
     */
    private boolean failPasswordVerification(
            GenerationSnapshot generationSnapshot,
            WatchOperationToken verificationToken,
            String message,
            String errorCode
    ) {
        boolean currentVerification;
        synchronized (sessionLock) {
            currentVerification = sessionLifecycle.isCurrentVerification(generationSnapshot, verificationToken);
            if (currentVerification) {
                sessionLifecycle.cancelPasswordVerification(verificationToken);
                connectionStateMachine.finish(Operation.VERIFY_PASSWORD);
            }
        }
        if (currentVerification) {
            listener.onError("verifyPassword", verificationToken, message, errorCode);
        }
        return currentVerification;
    }

    /**
     * The SDK result and any exception are ignored. It is used where the outcome has already been
     * reported locally.
     */
    private void disconnectSilently() {
        GuardedSdkInvocation.invoke(
                () -> operateManager.disconnectWatch(code -> {
                }),
                () -> {
                }
        );
    }
    /**
     * Every caller runs deliverOutsideLock first, which unregisters any status listener. The
     * connected=false report for the terminated generation therefore comes from this local notice
     * and not from an SDK status event.
     */
    private void disconnectSilentlyAndNotify(SessionInvalidation invalidation) {
        notifyConnectionClosed(invalidation);
        disconnectSilently();
    }

    /**
     * Passes on the generation and address captured at invalidation. The notice helper decides
     * whether to call back, and its callback becomes onConnectionStateChanged with
     * connected=false.
     */
    private void notifyConnectionClosed(SessionInvalidation invalidation) {
        WatchConnectionClosureNotice.notifyClosed(
                invalidation.getTerminatedConnectionGeneration(),
                invalidation.getTerminatedDeviceAddress(),
                (generation, address) -> listener.onConnectionStateChanged(generation, address, false)
        );
    }

    /**
     * A null token is rejected. Otherwise one lock section claims DISCONNECT, invalidates the
     * session, registers the disconnect token and keeps the invalidation for settlement. Cleanup
     * then runs outside the lock before the SDK disconnect, and the SDK answer or exception
     * settles the request.
     */
    public void disconnect(WatchOperationToken disconnectToken) {
        if (disconnectToken == null) {
            listener.onError(
                    "disconnect",
                    null,
                    "断开请求必须携带 operation token",
                    "INVALID_ARGUMENT"
            );
            return;
        }
        long currentDisconnectGeneration = -1L;
        SessionInvalidation invalidation = null;
        synchronized (sessionLock) {
            if (connectionStateMachine.tryStart(Operation.DISCONNECT)) {
                // 本地生命周期必须先于发送厂商断开指令失效。
                invalidation = invalidateSessionStateLocked();
                // The invalidation is stored only after resetLocalSessionLocked has run, because
                // that method clears pendingDisconnectInvalidation; a value stored earlier would
                // be erased.
                currentDisconnectGeneration = sessionLifecycle.beginDisconnect(disconnectToken);
                pendingDisconnectInvalidation = invalidation;
            }
        }
        if (invalidation == null) {
            listener.onError("disconnect", disconnectToken, "蓝牙会话忙，不能并发断开", "WATCH_SESSION_BUSY");
            return;
        }
        invalidation.deliverOutsideLock();
        // Copied into an effectively final local, because currentDisconnectGeneration is
        // reassigned and so cannot be captured by the lambdas.
        long disconnectGeneration = currentDisconnectGeneration;
        // An SDK code of 0 counts as disconnected. Any other code, or an exception, settles as a
        // failure with its own message.
        GuardedSdkInvocation.invoke(
                () -> operateManager.disconnectWatch(code -> settleDisconnect(
                        disconnectToken,
                        disconnectGeneration,
                        code == 0,
                        "断开设备失败，错误码：" + code
                )),
                () -> settleDisconnect(
                        disconnectToken,
                        disconnectGeneration,
                        false,
                        "断开设备失败：厂商 SDK 调用异常"
                )
        );
    }

    /**
     * settleDisconnect and cancelDisconnect both go through claimDisconnectSettlement, and a false
     * claim returns without reporting. On failure the error is followed by the closure notice for
     * the generation ended when the disconnect began. On success only onDisconnected is sent.
     */
    private void settleDisconnect(
            WatchOperationToken disconnectToken,
            long disconnectGeneration,
            boolean disconnected,
            String failureMessage
    ) {
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            if (!sessionLifecycle.claimDisconnectSettlement(disconnectToken)) {
                return;
            }
            invalidation = takePendingDisconnectInvalidationLocked();
        }
        if (!disconnected) {
            listener.onError("disconnect", disconnectToken, failureMessage, "WATCH_DISCONNECT_FAILED");
            notifyTerminatedConnectionClosed(invalidation);
            return;
        }
        listener.onDisconnected(disconnectGeneration, disconnectToken);
    }

    /**
     * A cancelled disconnect reports no error. It sends only the closure notice for the generation
     * terminated when the disconnect started.
     */
    public void cancelDisconnect(WatchOperationToken disconnectToken) {
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            if (!sessionLifecycle.claimDisconnectSettlement(disconnectToken)) {
                return;
            }
            invalidation = takePendingDisconnectInvalidationLocked();
        }
        notifyTerminatedConnectionClosed(invalidation);
    }

    /**
     * Clearing the field as it is taken means at most one of settle and cancel receives the
     * invalidation and sends its notice.
     */
    private SessionInvalidation takePendingDisconnectInvalidationLocked() {
        SessionInvalidation invalidation = pendingDisconnectInvalidation;
        pendingDisconnectInvalidation = null;
        return invalidation;
    }

    /**
     * The invalidation is null when a later invalidation cleared pendingDisconnectInvalidation
     * after the disconnect began, since resetLocalSessionLocked always clears it. No notice is
     * sent in that case.
     */
    private void notifyTerminatedConnectionClosed(SessionInvalidation invalidation) {
        if (invalidation == null) {
            return;
        }
        // 断开失败或取消时，为断开发起时终止的旧代连接补发关闭通知。
        notifyConnectionClosed(invalidation);
    }

    /**
     * Invalidates unconditionally, whatever operation is active. Pending failures are still
     * reported through deliverOutsideLock, but no disconnect result reaches the listener.
     */
    public void shutdown() {
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            invalidation = invalidateSessionStateLocked();
        }
        invalidation.deliverOutsideLock();
        // 关闭时静默断开，不回告断开结果。
        disconnectSilently();
    }

    /**
     * Answered by the state machine under the lock, like the other state getters below.
     */
    public boolean hasActiveBleSession() {
        synchronized (sessionLock) {
            return connectionStateMachine.hasActiveBleSession();
        }
    }

    public EvmeroConnectionStateMachine.State getConnectionState() {
        synchronized (sessionLock) {
            return connectionStateMachine.getState();
        }
    }

    public Operation getActiveOperation() {
        synchronized (sessionLock) {
            return connectionStateMachine.getActiveOperation();
        }
    }

    /**
     * The lifecycle's verified flag. isSupportWomenSetting and getVerifiedSessionSnapshot check it
     * first.
     */
    public boolean isPasswordVerified() {
        synchronized (sessionLock) {
            return sessionLifecycle.isPasswordVerified();
        }
    }

    /**
     * The active flag is read before invalidating, because resetLocalSessionLocked force-resets
     * the state machine it comes from. The callback gets true when no BLE session was active or
     * the SDK answers code 0. It gets false on any other code or on an SDK exception.
     */
    public void disconnectForWearerChange(Consumer<Boolean> callback) {
        boolean bleSessionActive;
        SessionInvalidation invalidation;
        synchronized (sessionLock) {
            bleSessionActive = connectionStateMachine.hasActiveBleSession();
            invalidation = invalidateSessionStateLocked();
        }
        DisconnectDecision decision = EvmeroDeviceLifecyclePolicy.disconnectDecision(bleSessionActive);
        // Whichever of the SDK answer and the exception fallback arrives first decides the value;
        // any later delivery is ignored.
        SingleDeliveryCompletion completion = new SingleDeliveryCompletion(callback);
        invalidation.deliverOutsideLock();
        if (decision == DisconnectDecision.SKIP_AS_SUCCESS) {
            completion.deliver(true);
            return;
        }
        GuardedSdkInvocation.invoke(
                () -> operateManager.disconnectWatch(code -> completion.deliver(code == 0)),
                () -> completion.deliver(false)
        );
    }

    /**
     * The lifecycle decides by generation whether this disconnect still applies. A null result
     * means nothing was invalidated, so the caller reports nothing.
     */
    private SessionInvalidation invalidatePhysicalDisconnect(long disconnectGeneration) {
        synchronized (sessionLock) {
            EvmeroSessionLifecycle.Invalidation lifecycleInvalidation =
                    sessionLifecycle.invalidatePhysicalDisconnectAndTakePendingCompletions(disconnectGeneration);
            if (lifecycleInvalidation == null) {
                return null;
            }
            return resetLocalSessionLocked(lifecycleInvalidation);
        }
    }

    /**
     * A failed connect is torn down through the same path as a physical disconnect of that
     * generation.
     */
    private SessionInvalidation invalidateFailedConnection(long connectionGeneration) {
        return invalidatePhysicalDisconnect(connectionGeneration);
    }

    /**
     * Invalidates whatever is current without a generation check; callers already hold
     * sessionLock.
     */
    private SessionInvalidation invalidateSessionStateLocked() {
        return resetLocalSessionLocked(sessionLifecycle.invalidateSessionAndTakePendingCompletions());
    }

    /**
     * Collects everything that must be cleaned up outside the lock. The address is captured for
     * closure notices, pending disconnect state is dropped and the state machine is force-reset.
     * The returned bundle must be delivered by the caller after releasing the lock.
     */
    private SessionInvalidation resetLocalSessionLocked(
            EvmeroSessionLifecycle.Invalidation lifecycleInvalidation
    ) {
        // Must run before connectedDeviceAddress is cleared, because the registration is built
        // from that address. With the address cleared first, the old SDK listener would get no
        // unregister call.
        ConnectionRegistration registration = takeConnectionRegistrationLocked();
        ShutdownableQueue queue = recordQueueSlot.take();
        String terminatedAddress = connectedDeviceAddress;
        connectedDeviceAddress = null;
        connectedDeviceName = null;
        pendingDisconnectInvalidation = null;
        connectionStateMachine.forceReset();
        return new SessionInvalidation(
                registration,
                lifecycleInvalidation,
                queue,
                terminatedAddress
        );
    }

    /**
     * A null profile fails at once without reaching the runner. A non-zero write code only settles
     * a failure. Success comes from the person-info callback with OPRATE_SUCCESS, and any other
     * status settles false.
     */
    public void syncPersonProfile(PersonInfoData profile, Consumer<Boolean> callback) {
        if (profile == null) {
            callback.accept(false);
            return;
        }
        pendingOperationRunner.run(
                OperationKind.PERSON_PROFILE,
                Operation.SYNC_PERSON_PROFILE,
                sessionLifecycle::canSyncPersonProfile,
                callback,
                settle -> operateManager.syncPersonInfo(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new IPersonInfoDataListener() {
                            @Override
                            public void OnPersoninfoDataChange(EOprateStauts status) {
                                settle.accept(status == EOprateStauts.OPRATE_SUCCESS);
                            }
                        },
                        profile
                )
        );
    }

    /**
     * The predicate accepts every lifecycle state, so only the runner's own checks apply. A write
     * code of 0 alone counts as success, with no data callback involved.
     */
    public void clearDeviceData(Consumer<Boolean> callback) {
        pendingOperationRunner.run(
                OperationKind.CLEAR_DEVICE_DATA,
                Operation.CLEAR_DEVICE_DATA,
                lifecycle -> true,
                callback,
                settle -> operateManager.clearDeviceData(code -> settle.accept(code == 0))
        );
    }

    /**
     * Returns false before password verification. After it, the answer comes from the values
     * VpSpGetUtil holds for the application context.
     */
    public boolean isSupportWomenSetting() {
        synchronized (sessionLock) {
            if (!sessionLifecycle.isPasswordVerified()) {
                return false;
            }
            return VpSpGetUtil.getVpSpVariInstance(appContext).isSupportWomenSetting();
        }
    }

    /**
     * A null setting fails before the runner. A non-zero write code fails, and only a
     * SETTING_SUCCESS women-data callback succeeds.
     */
    public void syncWomenSetting(WomenSetting setting, Consumer<Boolean> callback) {
        if (setting == null) {
            callback.accept(false);
            return;
        }
        pendingOperationRunner.run(
                OperationKind.WOMEN_SETTING,
                Operation.SYNC_WOMEN_SETTING,
                sessionLifecycle::canSyncWomenSetting,
                callback,
                settle -> operateManager.settingWomenState(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new IWomenDataListener() {
                            @Override
                            public void onWomenDataChange(WomenData data) {
                                settle.accept(data != null && data.getOprateStatus() == EWomenOprateStatus.SETTING_SUCCESS);
                            }
                        },
                        setting
                )
        );
    }

    /**
     * Uses the same OperationKind and Operation as syncWomenSetting. The holder is set before
     * settle(true), so the completion can read it. Every failure passes null to the callback, and
     * a successful read whose setting converts to null is reported as WatchWomenSetting.none().
     */
    public void readWomenSetting(Consumer<WatchWomenSetting> callback) {
        AtomicReference<WatchWomenSetting> settingHolder = new AtomicReference<>();
        pendingOperationRunner.run(
                OperationKind.WOMEN_SETTING,
                Operation.SYNC_WOMEN_SETTING,
                sessionLifecycle::canSyncWomenSetting,
                settled -> {
                    if (settled) {
                        callback.accept(settingHolder.get());
                    } else {
                        callback.accept(null);
                    }
                },
                settle -> operateManager.readWomenState(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new IWomenDataListener() {
                            @Override
                            public void onWomenDataChange(WomenData data) {
                                if (data == null || data.getOprateStatus() != EWomenOprateStatus.READ_SUCCESS) {
                                    settle.accept(false);
                                    return;
                                }
                                WatchWomenSetting setting = WatchWomenSetting.fromSdk(data.getWomenSetting());
                                if (setting == null) {
                                    setting = WatchWomenSetting.none();
                                }
                                settingHolder.set(setting);
                                settle.accept(true);
                            }
                        }
                )
        );
    }

    /**
     * The holder is filled only on READ_SUCCESS and read only when the run settled true, so the
     * callback gets null on every failure.
     */
    public void readCustomSettingData(Consumer<CustomSettingData> callback) {
        AtomicReference<CustomSettingData> settingHolder = new AtomicReference<>();
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                settled -> callback.accept(settled ? settingHolder.get() : null),
                settle -> operateManager.readCustomSetting(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new ICustomSettingDataListener() {
                            @Override
                            public void OnSettingDataChange(CustomSettingData data) {
                                if (data == null || data.getStatus() != ECustomStatus.READ_SUCCESS) {
                                    settle.accept(false);
                                    return;
                                }
                                settingHolder.set(data);
                                settle.accept(true);
                            }
                        }
                )
        );
    }

    /**
     * A null setting fails before the runner. Success needs a SETTING_SUCCESS status in the
     * setting callback.
     */
    public void changeCustomSetting(CustomSetting setting, Consumer<Boolean> callback) {
        if (setting == null) {
            callback.accept(false);
            return;
        }
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                callback,
                settle -> operateManager.changeCustomSetting(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new ICustomSettingDataListener() {
                            @Override
                            public void OnSettingDataChange(CustomSettingData data) {
                                settle.accept(data != null && data.getStatus() == ECustomStatus.SETTING_SUCCESS);
                            }
                        },
                        setting
                )
        );
    }

    /**
     * Follows the same read pattern as the custom settings: READ_SUCCESS fills the holder, and
     * anything else, or null data, yields null.
     */
    public void readHeartWarningSetting(Consumer<HeartWaringData> callback) {
        AtomicReference<HeartWaringData> settingHolder = new AtomicReference<>();
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                settled -> callback.accept(settled ? settingHolder.get() : null),
                settle -> operateManager.readHeartWarning(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new IHeartWaringDataListener() {
                            @Override
                            public void onHeartWaringDataChange(HeartWaringData data) {
                                if (data == null || data.getStatus() != EHeartWaringStatus.READ_SUCCESS) {
                                    settle.accept(false);
                                    return;
                                }
                                settingHolder.set(data);
                                settle.accept(true);
                            }
                        }
                )
        );
    }

    /**
     * Both OPEN_SUCCESS and CLOSE_SUCCESS count as success, because the setting may turn the
     * warning either on or off.
     */
    public void settingHeartWarning(HeartWaringSetting setting, Consumer<Boolean> callback) {
        if (setting == null) {
            callback.accept(false);
            return;
        }
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                callback,
                settle -> operateManager.settingHeartWarning(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        data -> settle.accept(data != null && (
                                data.getStatus() == EHeartWaringStatus.OPEN_SUCCESS
                                        || data.getStatus() == EHeartWaringStatus.CLOSE_SUCCESS
                        )),
                        setting
                )
        );
    }

    /**
     * Success needs OPRATE_SUCCESS in the language callback. A null language fails before the
     * runner.
     */
    public void settingDeviceLanguage(ELanguage language, Consumer<Boolean> callback) {
        if (language == null) {
            callback.accept(false);
            return;
        }
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                callback,
                settle -> operateManager.settingDeviceLanguage(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new ILanguageDataListener() {
                            @Override
                            public void onLanguageDataChange(LanguageData data) {
                                settle.accept(data != null && data.getStauts() == EOprateStauts.OPRATE_SUCCESS);
                            }
                        },
                        language
                )
        );
    }

    /**
     * READ_SUCCESS is required. Other statuses and null data settle false, and the callback then
     * gets null.
     */
    public void readScreenStyleData(Consumer<ScreenStyleData> callback) {
        AtomicReference<ScreenStyleData> settingHolder = new AtomicReference<>();
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                settled -> callback.accept(settled ? settingHolder.get() : null),
                settle -> operateManager.readScreenStyle(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        new IScreenStyleListener() {
                            @Override
                            public void onScreenStyleDataChange(ScreenStyleData data) {
                                if (data == null || data.getStatus() != EScreenStyle.READ_SUCCESS) {
                                    settle.accept(false);
                                    return;
                                }
                                settingHolder.set(data);
                                settle.accept(true);
                            }
                        }
                )
        );
    }

    /**
     * A null source is replaced by DEFAULT, and styleIndex is passed through unchecked.
     * SETTING_SUCCESS settles true.
     */
    public void settingScreenStyle(int styleIndex, EUIFromType source, Consumer<Boolean> callback) {
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                callback,
                settle -> operateManager.settingScreenStyle(
                        code -> {
                            if (code != 0) {
                                settle.accept(false);
                            }
                        },
                        data -> settle.accept(data != null && data.getStatus() == EScreenStyle.SETTING_SUCCESS),
                        styleIndex,
                        source == null ? EUIFromType.DEFAULT : source
                )
        );
    }

    /**
     * A blank path fails before the runner. Inside the runner the UI-update mode is started and
     * the stream begun straight away, without waiting for the start response; a non-zero start
     * code settles false. The success and failure callbacks both end the UI update before
     * settling, and its result is ignored.
     */
    public void applyCustomDialStream(
            EUIFromType source,
            String binPath,
            Consumer<Boolean> callback
    ) {
        if (binPath == null || binPath.trim().isEmpty()) {
            callback.accept(false);
            return;
        }
        // The utility is initialised with the application context on every call, before the runner
        // decides whether the operation may proceed.
        UiUpdateUtil uiUpdateUtil = UiUpdateUtil.getInstance();
        uiUpdateUtil.init(appContext);
        pendingOperationRunner.run(
                OperationKind.DEVICE_PREFERENCE,
                Operation.SYNC_DEVICE_PREFERENCE,
                sessionLifecycle::canSyncDevicePreference,
                callback,
                settle -> {
                    operateManager.startUiUpdate(code -> {
                        if (code != 0) {
                            settle.accept(false);
                        }
                    }, true);
                    IUiUpdateListener uiUpdateListener = new IUiUpdateListener() {
                        @Override
                        public void onUiUpdateProgress(int received, int total, int progress) {
                        }

                        @Override
                        public void onUiUpdateStart() {
                        }

                        @Override
                        public void onUiUpdateSuccess() {
                            operateManager.endUiUpdate(code -> {
                            });
                            settle.accept(true);
                        }

                        @Override
                        public void onUiUpdateFail(EUiUpdateError error) {
                            operateManager.endUiUpdate(code -> {
                            });
                            settle.accept(false);
                        }

                        @Override
                        public void onClearCacheProgress(int written, int progress, int total) {
                        }

                        @Override
                        public void onFinishClearCache() {
                        }

                        @Override
                        public void onStartClearCache(int total) {
                        }
                    };
                    uiUpdateUtil.startSetUiStream(
                            source == null ? EUIFromType.DEFAULT : source,
                            binPath.trim(),
                            uiUpdateListener
                    );
                }
        );
    }

    /**
     * watchDay stored at verification. A value of 0 or less means none has been stored, and health
     * sync refuses to start.
     */
    public int getWatchDay() {
        synchronized (sessionLock) {
            return sessionLifecycle.getWatchDay();
        }
    }

    /**
     * Origin protocol version stored at verification. A value of 3 or higher selects the V3
     * health-sync chain.
     */
    public int getOriginProtocolVersion() {
        synchronized (sessionLock) {
            return sessionLifecycle.getOriginProtocolVersion();
        }
    }

    /**
     * Throws IllegalStateException unless verification completed, an address is set and watchDay
     * is positive. A protocol version of 3 or higher sets the full-origin flags. For example,
     * version 2 gives "origin-2" with both full-origin flags false.
     */
    public VerifiedEvmeroSessionSnapshot getVerifiedSessionSnapshot() {
        synchronized (sessionLock) {
            int watchDay = sessionLifecycle.getWatchDay();
            int originProtocolVersion = sessionLifecycle.getOriginProtocolVersion();
            if (!sessionLifecycle.isPasswordVerified() || isBlank(connectedDeviceAddress) || watchDay <= 0) {
                throw new IllegalStateException("设备尚未完成密码验证，不能绑定");
            }
            boolean fullOriginDataSupported = originProtocolVersion >= 3;
            return new VerifiedEvmeroSessionSnapshot(
                    connectedDeviceAddress,
                    connectedDeviceName,
                    connectedDeviceName,
                    connectedDeviceAddress,
                    "origin-" + originProtocolVersion,
                    watchDay,
                    true,
                    fullOriginDataSupported,
                    true,
                    true,
                    fullOriginDataSupported,
                    true,
                    true
            );
        }
    }

    /**
     * Validates the token and the frozen ownership first. One lock section then requires a
     * positive watchDay, claims SYNC, begins the sync, snapshots the generations and installs a
     * new writer. After the lock, a displaced writer is shut down and either the V3 or the legacy
     * chain starts; each stage checks the snapshot before it continues.
     */
    public void readAndQueueHealthData(
            RecordOwnership ownership,
            long wearerActivatedAtEpochMillis,
            WatchMetricRecordDao metricRecordDao,
            WatchOperationToken healthSyncToken,
            HealthSyncListener listener
    ) {
        if (healthSyncToken == null) {
            listener.onError("健康同步必须携带 operation token");
            return;
        }
        if (ownership == null || !ownership.isFrozenOwnership()) {
            listener.onError("健康同步必须携带冻结的记录归属");
            return;
        }
        // Decided here only to tell the writer whether OriginData packets carry temperature.
        // readTemperature makes its own decision again when that stage starts.
        EvmeroTemperatureReadPolicy.Branch temperatureBranch =
                EvmeroTemperatureReadPolicy.decide(appContext);
        boolean queueOriginEmbeddedTemperature =
                temperatureBranch == EvmeroTemperatureReadPolicy.Branch.FROM_ORIGIN;
        int verifiedWatchDay;
        RecordQueueWriter recordQueueWriter;
        GenerationSnapshot syncGenerations;
        ShutdownableQueue conflictingRecordQueue;
        String failureMessage;
        synchronized (sessionLock) {
            verifiedWatchDay = sessionLifecycle.getWatchDay();
            // A watchDay of 0 or less means verification has not stored one yet.
            if (verifiedWatchDay <= 0) {
                failureMessage = "尚未完成密码验证或设备未返回 watchDay";
                recordQueueWriter = null;
                syncGenerations = null;
                conflictingRecordQueue = null;
            } else if (!connectionStateMachine.tryStart(Operation.SYNC)) {
                failureMessage = "蓝牙会话忙，不能并发读取健康数据";
                recordQueueWriter = null;
                syncGenerations = null;
                conflictingRecordQueue = null;
            } else {
                sessionLifecycle.beginHealthSync(healthSyncToken);
                syncGenerations = sessionLifecycle.snapshotGenerations();
                // The writer's active check compares the current lifecycle with this round's
                // snapshot, so a cancelled or replaced round stops accepting records.
                recordQueueWriter = new RecordQueueWriter(
                        ownership,
                        wearerActivatedAtEpochMillis,
                        metricRecordDao,
                        () -> sessionLifecycle.isCurrentHealthSync(syncGenerations),
                        queueOriginEmbeddedTemperature
                );
                // install returns the writer it displaced, if any; that writer is shut down after
                // the lock.
                conflictingRecordQueue = recordQueueSlot.install(
                        recordQueueWriter,
                        () -> sessionLifecycle.isCurrentHealthSync(syncGenerations)
                );
                failureMessage = null;
            }
        }
        // The variable stays null on the failure branches, so a shutdown happens only when a new
        // writer actually replaced one.
        if (conflictingRecordQueue != null) {
            conflictingRecordQueue.shutdown();
        }
        if (failureMessage != null) {
            listener.onError(failureMessage);
            return;
        }
        // Read without the lock; the value stored at verification chooses the chain.
        int originProtocolVersion = sessionLifecycle.getOriginProtocolVersion();
        originPacketFileLogger.setOriginProtocolVersion(originProtocolVersion);
        // A version of 3 or higher adds glucose, SpO2 and HRV through OriginData3. For example, 3
        // selects the V3 chain and 2 selects the legacy readAllHealthData chain.
        boolean fullOriginDataSupported = originProtocolVersion >= 3;
        String originSource = fullOriginDataSupported ? "OriginData3" : "OriginData";
        String originDataSources = fullOriginDataSupported
                ? "heart_rate,blood_pressure,blood_glucose,spo2,hrv"
                : "heart_rate,blood_pressure";
        // Affects only the source list written to the packet log.
        if (queueOriginEmbeddedTemperature) {
            originDataSources += ",body_temperature";
        }
        originPacketFileLogger.logMetricSource(originSource, originDataSources);
        logPluginOps(
                "healthSync.stage",
                "step=start watchDay=" + verifiedWatchDay
                        + " originProtocolVersion=" + originProtocolVersion
                        + " mode=" + (fullOriginDataSupported ? "V3" : "LEGACY")
                        + " temperatureBranch=" + temperatureBranch.name()
        );
        if (fullOriginDataSupported) {
            // An SDK exception in the first stage cancels the round and reports through
            // failHealthSync.
            GuardedSdkInvocation.invoke(
                    () -> readSleepThenOriginData3(
                            recordQueueWriter,
                            listener,
                            syncGenerations,
                            verifiedWatchDay
                    ),
                    () -> failHealthSync(
                            syncGenerations,
                            listener,
                            "读取手表历史数据失败：厂商 SDK 调用异常"
                    )
            );
            return;
        }
        GuardedSdkInvocation.invoke(
                () -> readLegacySleepAndOriginData(
                        recordQueueWriter,
                        listener,
                        syncGenerations,
                        verifiedWatchDay
                ),
                () -> failHealthSync(
                        syncGenerations,
                        listener,
                        "读取手表历史数据失败：厂商 SDK 调用异常"
                )
        );
    }

    /**
     * One readAllHealthData call delivers sleep, five-minute origin and half-hour packets. SDK
     * progress is scaled by 0.6, so 0.5 reports 0.3. When origin reading completes for the current
     * round, the chain moves on to daily activity.
     */
    private void readLegacySleepAndOriginData(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations,
            int verifiedWatchDay
    ) {
        logPluginOps("healthSync.stage", "step=sleep.begin watchDay=" + verifiedWatchDay);
        originPacketFileLogger.logSleepBegin("LEGACY", verifiedWatchDay, "readAllHealthData");
        operateManager.readAllHealthData(
                new IAllHealthDataListener() {
                    @Override
                    public void onProgress(float progress) {
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            healthSyncListener.onProgress(progress * 0.6f);
                        }
                    }

                    @Override
                    public void onSleepDataChange(String day, SleepData sleepData) {
                        // Every packet is written to the file log, but only the current round
                        // queues it.
                        originPacketFileLogger.logSleepReturned(day, sleepData);
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            recordQueueWriter.queueSleep(sleepData);
                        }
                    }

                    @Override
                    public void onReadSleepComplete() {
                        originPacketFileLogger.logSleepComplete("LEGACY", verifiedWatchDay);
                        logPluginOps("healthSync.stage", "step=sleep.ok mode=LEGACY");
                    }

                    @Override
                    public void onOringinFiveMinuteDataChange(OriginData originData) {
                        dumpOriginPacket("OriginData", originData);
                        // Legacy five-minute packets queue blood pressure, plus origin-embedded
                        // temperature when the writer was built for it.
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            recordQueueWriter.queueBaseMetrics(originData);
                        }
                    }

                    @Override
                    public void onOringinHalfHourDataChange(OriginHalfHourData halfHourData) {
                        dumpOriginPacket("OriginHalfHourData", halfHourData);
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            recordQueueWriter.queueHalfHourHeartRates(halfHourData);
                        }
                    }

                    @Override
                    public void onReadOriginComplete() {
                        originPacketFileLogger.logReadComplete("base");
                        logPluginOps("healthSync.stage", "step=origin.ok mode=LEGACY");
                        // Continuing needs the round to still be current; a stale round simply
                        // stops here.
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            readDailyActivityThenTemperature(
                                    recordQueueWriter,
                                    healthSyncListener,
                                    syncGenerations
                            );
                        }
                    }
                },
                verifiedWatchDay
        );
    }

    /**
     * First V3 stage. A non-zero write code fails the round. Sleep progress is scaled by 0.2, so
     * 1.0 reports 0.2. Completion of the current round starts the OriginData3 read with the same
     * watchDay.
     */
    private void readSleepThenOriginData3(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations,
            int verifiedWatchDay
    ) {
        logPluginOps("healthSync.stage", "step=sleep.begin watchDay=" + verifiedWatchDay);
        originPacketFileLogger.logSleepBegin("V3", verifiedWatchDay, "readSleepData");
        GuardedSdkInvocation.invoke(
                () -> operateManager.readSleepData(
                code -> {
                    originPacketFileLogger.logSleepWriteResult(code);
                    if (code != 0) {
                        failHealthSync(
                                syncGenerations,
                                healthSyncListener,
                                "睡眠读取指令写入失败，错误码：" + code
                        );
                    }
                },
                new ISleepDataListener() {
                    @Override
                    public void onSleepDataChange(String day, SleepData sleepData) {
                        originPacketFileLogger.logSleepReturned(day, sleepData);
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            recordQueueWriter.queueSleep(sleepData);
                        }
                    }

                    @Override
                    public void onSleepProgress(float progress) {
                        originPacketFileLogger.logSleepProgress(progress);
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            healthSyncListener.onProgress(progress * 0.2f);
                        }
                    }

                    @Override
                    public void onSleepProgressDetail(String day, int index) {
                        originPacketFileLogger.logSleepProgressDetail(day, index);
                    }

                    @Override
                    public void onReadSleepComplete() {
                        originPacketFileLogger.logSleepComplete("V3", verifiedWatchDay);
                        logPluginOps("healthSync.stage", "step=sleep.ok mode=V3");
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            readOriginData3ThenDailyActivity(
                                    recordQueueWriter,
                                    healthSyncListener,
                                    syncGenerations,
                                    verifiedWatchDay
                            );
                        }
                    }
                },
                verifiedWatchDay
                ),
                () -> failHealthSync(
                        syncGenerations,
                        healthSyncListener,
                        "读取睡眠数据失败：厂商 SDK 调用异常"
                )
        );
    }

    /**
     * The stage both chains share. Each SportData callback for a current round queues today's
     * activity and starts the sport-session stage. A non-zero write code or an SDK exception fails
     * the round.
     */
    private void readDailyActivityThenTemperature(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations
    ) {
        logPluginOps("healthSync.stage", "step=dailyActivity.begin");
        GuardedSdkInvocation.invoke(
                () -> operateManager.readSportStep(
                        code -> {
                            if (code != 0) {
                                failHealthSync(
                                        syncGenerations,
                                        healthSyncListener,
                                        "每日活动读取指令写入失败，错误码：" + code
                                );
                            }
                        },
                        new ISportDataListener() {
                            @Override
                            public void onSportDataChange(SportData sportData) {
                                // A stale round neither queues activity nor moves on to the next
                                // stage.
                                if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                                    return;
                                }
                                logPluginOps("healthSync.stage", "step=dailyActivity.ok");
                                recordQueueWriter.queueDailyActivity(sportData);
                                readSportModelSessionsThenTemperature(
                                        recordQueueWriter,
                                        healthSyncListener,
                                        syncGenerations
                                );
                            }
                        }
                ),
                () -> failHealthSync(
                        syncGenerations,
                        healthSyncListener,
                        "读取每日活动失败：厂商 SDK 调用异常"
                )
        );
    }

    /**
     * Reads OriginData3 five-minute lists, half-hour heart rates, HRV lists and SpO2 lists.
     * Progress maps to 0.2 + 0.55 × p, so p = 0.5 gives 0.475 and p = 1 gives 0.75. Completion of
     * the current round continues with daily activity.
     */
    private void readOriginData3ThenDailyActivity(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations,
            int verifiedWatchDay
    ) {
        logPluginOps("healthSync.stage", "step=origin.begin watchDay=" + verifiedWatchDay + " mode=V3");
        GuardedSdkInvocation.invoke(
                () -> operateManager.readOriginData(
                new IBleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            failHealthSync(
                                    syncGenerations,
                                    healthSyncListener,
                                    "协议 OriginData3 读取指令写入失败，错误码：" + code
                            );
                        }
                    }
                },
                new IOriginData3Listener() {
                    @Override
                    public void onOriginFiveMinuteListDataChange(List<OriginData3> originDataList) {
                        dumpOriginPacket("OriginData3List", originDataList);
                        if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            return;
                        }
                        // The whole list has already been logged; each packet is now logged on its
                        // own and then queued.
                        for (OriginData3 originData3 : originDataList) {
                            dumpOriginPacket("OriginData3", originData3);
                            recordQueueWriter.queueOriginData3Metrics(originData3);
                        }
                    }

                    @Override
                    public void onOriginHalfHourDataChange(OriginHalfHourData halfHourData) {
                        // Half-hour heart rates are queued the same way as in the legacy chain,
                        // under a separate log tag.
                        dumpOriginPacket("OriginHalfHourData.v3", halfHourData);
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            recordQueueWriter.queueHalfHourHeartRates(halfHourData);
                        }
                    }

                    @Override
                    public void onReadOriginProgressDetail(
                            int index,
                            String day,
                            int total,
                            int currentIndex
                    ) {
                    }

                    @Override
                    public void onOriginHRVOriginListDataChange(List<HRVOriginData> hrvOriginDataList) {
                        dumpOriginPacket("HRVOriginDataList", hrvOriginDataList);
                        if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            return;
                        }
                        for (HRVOriginData hrvOriginData : hrvOriginDataList) {
                            dumpOriginPacket("HRVOriginData", hrvOriginData);
                            recordQueueWriter.queueHrv(hrvOriginData);
                        }
                    }

                    @Override
                    public void onOriginSpo2OriginListDataChange(List<Spo2hOriginData> spo2hOriginDataList) {
                        dumpOriginPacket("Spo2hOriginDataList", spo2hOriginDataList);
                        if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            return;
                        }
                        for (Spo2hOriginData spo2hOriginData : spo2hOriginDataList) {
                            dumpOriginPacket("Spo2hOriginData", spo2hOriginData);
                            recordQueueWriter.queueSpo2(spo2hOriginData);
                        }
                    }

                    @Override
                    public void onReadOriginProgress(float progress) {
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            healthSyncListener.onProgress(0.2f + progress * 0.55f);
                        }
                    }

                    @Override
                    public void onReadOriginComplete() {
                        originPacketFileLogger.logReadComplete("originData3");
                        logPluginOps("healthSync.stage", "step=origin.ok mode=V3");
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            readDailyActivityThenTemperature(
                                    recordQueueWriter,
                                    healthSyncListener,
                                    syncGenerations
                            );
                        }
                    }
                },
                verifiedWatchDay
                ),
                () -> failHealthSync(
                        syncGenerations,
                        healthSyncListener,
                        "读取 OriginData3 扩展数据失败：厂商 SDK 调用异常"
                )
        );
    }

    /**
     * An optional stage that goes straight to temperature when verification recorded no
     * sport-model support. Unlike the other stages, a non-zero write code or an SDK exception
     * continues to temperature rather than failing the round. Heads are queued as sport sessions,
     * while GPS heads and item batches are only counted and logged.
     */
    private void readSportModelSessionsThenTemperature(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations
    ) {
        if (!sessionLifecycle.isSportModelSupported()) {
            logPluginOps("healthSync.stage", "step=sportSession.skip reason=unsupported");
            readTemperature(recordQueueWriter, healthSyncListener, syncGenerations);
            return;
        }
        int sportModelDay = sessionLifecycle.getSportModelDay();
        logPluginOps("healthSync.stage", "step=sportSession.begin sportModelDay=" + sportModelDay);
        // An array, so the anonymous listener and write response can update the counters while the
        // reference stays effectively final. The counts feed only the completion log.
        int[] sportDiag = new int[7]; // 0 headCb,1 headNull,2 headSkip,3 queued,4 itemBatches,5 gpsHead,6 writeOk
        GuardedSdkInvocation.invoke(
                () -> {
                    ISportModelOriginListener sportListener = new ISportModelOriginListener() {
                        @Override
                        public void onReadOriginProgress(float progress) {
                            // Only progress at or below 0.001, or at or above 0.999, is logged, so
                            // a read logs its start and end values rather than every step.
                            if (progress <= 0.001f || progress >= 0.999f) {
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=sportSession.progress value="
                                                + String.format(Locale.ROOT, "%.3f", progress)
                                );
                            }
                        }

                        @Override
                        public void onReadOriginProgressDetail(
                                int day,
                                String date,
                                int allPackage,
                                int currentPackage
                        ) {
                            logPluginOps(
                                    "healthSync.stage",
                                    "step=sportSession.progressDetail day=" + day
                                            + " date=" + (date == null ? "" : date)
                                            + " package=" + currentPackage + "/" + allPackage
                            );
                        }

                        @Override
                        public void onGPSWatchSportModeHeadChange(
                                SportModelGPSWatchOriginHeadData data
                        ) {
                            sportDiag[5]++;
                            dumpOriginPacket("SportModelGPSWatchOriginHeadData", data);
                            // GPS 手表运动头只记录日志，不入队。
                            logPluginOps(
                                    "healthSync.stage",
                                    "step=sportSession.gpsHead raw="
                                            + (data == null ? "null" : data.toString())
                            );
                        }

                        @Override
                        public void onHeadChangeListListener(SportModelOriginHeadData data) {
                            sportDiag[0]++;
                            dumpOriginPacket("SportModelOriginHeadData", data);
                            logPluginOps(
                                    "healthSync.stage",
                                    "step=sportSession.head " + summarizeSportModelHead(data)
                            );
                            // The stale check comes after the head is logged and counted, so the
                            // diagnostic totals also include heads that arrive for ended rounds.
                            if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=sportSession.headSkip reason=staleSync"
                                );
                                sportDiag[2]++;
                                return;
                            }
                            if (data == null) {
                                sportDiag[1]++;
                                logPluginOps("healthSync.stage", "step=sportSession.headSkip reason=nullHead");
                                return;
                            }
                            // A null result means the session was queued; any other value is the
                            // skip reason text.
                            String skipReason = recordQueueWriter.queueSportSession(data);
                            if (skipReason == null) {
                                sportDiag[3]++;
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=sportSession.queued " + summarizeSportModelHead(data)
                                );
                            } else {
                                sportDiag[2]++;
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=sportSession.queueSkip " + skipReason
                                );
                            }
                        }

                        @Override
                        public void onItemChangeListListener(List<SportModelOriginItemData> items) {
                            sportDiag[4]++;
                            dumpOriginPacket("SportModelOriginItemDataList", items);
                            int size = items == null ? 0 : items.size();
                            logPluginOps(
                                    "healthSync.stage",
                                    "step=sportSession.items batch=" + sportDiag[4] + " size=" + size
                            );
                        }

                        @Override
                        public void onReadOriginComplete() {
                            logPluginOps(
                                    "healthSync.stage",
                                    "step=sportSession.ok queued=" + sportDiag[3]
                                            + " headCb=" + sportDiag[0]
                                            + " headNull=" + sportDiag[1]
                                            + " headSkip=" + sportDiag[2]
                                            + " itemBatches=" + sportDiag[4]
                                            + " gpsHead=" + sportDiag[5]
                                            + " writeOk=" + sportDiag[6]
                                            + " sportModelDay=" + sportModelDay
                            );
                            if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                                readTemperature(recordQueueWriter, healthSyncListener, syncGenerations);
                            }
                        }
                    };
                    IBleWriteResponse writeResponse = new IBleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            if (code != 0) {
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=sportSession.writeFail code=" + code
                                );
                                // A write failure still moves a current round on to temperature.
                                if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                                    readTemperature(recordQueueWriter, healthSyncListener, syncGenerations);
                                }
                                return;
                            }
                            // Marks a successful write for the completion log. The chain still
                            // waits for onReadOriginComplete before it moves on.
                            sportDiag[6] = 1;
                            logPluginOps("healthSync.stage", "step=sportSession.writeOk code=" + code);
                        }
                    };
                    logPluginOps(
                            "healthSync.stage",
                            "step=sportSession.read invoke=default"
                                    + " sportModelDayHint=" + sportModelDay
                    );
                    // sportModelDay is only logged; the SDK call receives no day argument.
                    operateManager.readSportModelOrigin(writeResponse, sportListener);
                },
                () -> {
                    logPluginOps(
                            "healthSync.stage",
                            "step=sportSession.sdkError continue=temperature"
                    );
                    if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                        readTemperature(recordQueueWriter, healthSyncListener, syncGenerations);
                    }
                }
        );
    }

    /**
     * The duration prefers sportTime when it is positive and otherwise uses sportDuration. For
     * example, sportTime 0 and sportDuration 1800 give durationSec=1800.
     */
    private static String summarizeSportModelHead(SportModelOriginHeadData data) {
        if (data == null) {
            return "data=null";
        }
        int duration = data.getSportTime() > 0 ? data.getSportTime() : data.getSportDuration();
        return "sportType=" + data.getSportType()
                + " date=" + (data.getDate() == null ? "" : data.getDate())
                + " start=" + (data.getStartTime() == null ? "null" : data.getStartTime())
                + " stop=" + (data.getStopTime() == null ? "null" : data.getStopTime())
                + " sportTime=" + data.getSportTime()
                + " sportDuration=" + data.getSportDuration()
                + " durationSec=" + duration
                + " steps=" + data.getStepCount()
                + " distanceKm=" + data.getDistance()
                + " kcal=" + data.getKcals()
                + " avgHr=" + data.getAverRate()
                + " pauseCount=" + data.getPauseCount()
                + " pauseTime=" + data.getPauseTime()
                + " crc=" + data.getCrc();
    }

    /**
     * Support is reported when either the single or the multi sport-model status shows it; null
     * data counts as unsupported.
     */
    private static boolean isSportModelFunctionSupported(FunctionDeviceSupportData data) {
        if (data == null) {
            return false;
        }
        return isFunctionSupported(data.getSportModel())
                || isFunctionSupported(data.getMultSportModel());
    }

    /**
     * SUPPORT, SUPPORT_OPEN and SUPPORT_CLOSE all mean the feature exists. Any other status,
     * including null, does not.
     */
    private static boolean isFunctionSupported(EFunctionStatus status) {
        return status == EFunctionStatus.SUPPORT
                || status == EFunctionStatus.SUPPORT_OPEN
                || status == EFunctionStatus.SUPPORT_CLOSE;
    }

    /**
     * SKIP and FROM_ORIGIN both go straight to manual history; FROM_ORIGIN is the branch in which
     * the writer queues temperature from origin packets. Otherwise the dedicated temperature read
     * runs, and a non-zero write code or an SDK exception fails the round.
     */
    private void readTemperature(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations
    ) {
        EvmeroTemperatureReadPolicy.Branch temperatureBranch =
                EvmeroTemperatureReadPolicy.decide(appContext);
        if (temperatureBranch == EvmeroTemperatureReadPolicy.Branch.SKIP) {
            logPluginOps("healthSync.stage", "step=temperature.skip reason=unsupported");
            readManualHistoryThenComplete(recordQueueWriter, healthSyncListener, syncGenerations);
            return;
        }
        if (temperatureBranch == EvmeroTemperatureReadPolicy.Branch.FROM_ORIGIN) {
            logPluginOps("healthSync.stage", "step=temperature.skip reason=type5-from-origin");
            readManualHistoryThenComplete(recordQueueWriter, healthSyncListener, syncGenerations);
            return;
        }
        logPluginOps("healthSync.stage", "step=temperature.begin branch=dedicated-api");
        // watchDay is read from the lifecycle, without the lock, when this stage starts.
        ReadOriginSetting setting = new ReadOriginSetting(
                0,
                1,
                false,
                sessionLifecycle.getWatchDay()
        );
        GuardedSdkInvocation.invoke(
                () -> operateManager.readTemptureDataBySetting(
                new IBleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code != 0) {
                            failHealthSync(
                                    syncGenerations,
                                    healthSyncListener,
                                    "体温读取指令写入失败，错误码：" + code
                            );
                        }
                    }
                },
                new ITemptureDataListener() {
                    @Override
                    public void onTemptureDataListDataChange(List<TemptureData> temptureDataList) {
                        if (!sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            return;
                        }
                        // Dedicated temperature values are queued as VALID with no quality check,
                        // each keyed by its UTC timestamp.
                        for (TemptureData temptureData : temptureDataList) {
                            recordQueueWriter.queueTemperature(temptureData);
                        }
                    }

                    @Override
                    public void onReadOriginProgressDetail(
                            int index,
                            String day,
                            int total,
                            int currentIndex
                    ) {
                    }

                    @Override
                    public void onReadOriginProgress(float progress) {
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            // The dedicated temperature read covers 0.85 to 0.92, where manual
                            // history begins: SDK progress 0 reports 0.85.
                            healthSyncListener.onProgress(0.85f + progress * 0.07f);
                        }
                    }

                    @Override
                    public void onReadOriginComplete() {
                        logPluginOps(
                                "healthSync.stage",
                                "step=temperature.ok branch=dedicated-api"
                        );
                        // Manual history follows completion only while the round is current.
                        if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                            readManualHistoryThenComplete(
                                    recordQueueWriter,
                                    healthSyncListener,
                                    syncGenerations
                            );
                        }
                    }
                },
                setting
                ),
                () -> failHealthSync(
                        syncGenerations,
                        healthSyncListener,
                        "读取体温数据失败：厂商 SDK 调用异常"
                )
        );
    }

    // 读取手动测量历史；写入失败、读取失败或 SDK 异常时同样结束本轮同步。
    private void readManualHistoryThenComplete(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations
    ) {
        // A SKIP decision completes the round straight away, logging its reason.
        EvmeroManualHistoryReadPolicy.Decision decision =
                EvmeroManualHistoryReadPolicy.decide(appContext);
        if (decision.branch == EvmeroManualHistoryReadPolicy.Branch.SKIP) {
            logPluginOps(
                    "healthSync.stage",
                    "step=manualHistory.skip reason=" + decision.skipReason
            );
            completeHealthSyncRound(recordQueueWriter, healthSyncListener, syncGenerations);
            return;
        }

        // The activation time in whole seconds, never negative, is passed as the start of the
        // manual-history request.
        long wearerSince = Math.max(0L, recordQueueWriter.wearerActivatedAtSeconds());
        logPluginOps(
                "healthSync.stage",
                "step=manualHistory.begin sinceSec=" + wearerSince
                        + " requestTypes=" + decision.requestTypes
                        + " supportedTypes=" + decision.supportedTypes
        );
        originPacketFileLogger.logMetricSource(
                "Manual*",
                "blood_pressure,heart_rate,blood_glucose,spo2,body_temperature,hrv"
        );
        GuardedSdkInvocation.invoke(
                () -> operateManager.readDeviceManualData(
                        code -> {
                            if (code != 0) {
                                logPluginOps(
                                        "healthSync.stage",
                                        "step=manualHistory.writeFail code=" + code
                                );
                                completeHealthSyncRound(
                                        recordQueueWriter,
                                        healthSyncListener,
                                        syncGenerations
                                );
                            }
                        },
                        wearerSince,
                        decision.requestTypes,
                        decision.supportedTypes,
                        new AbsDeviceManualDetectDataListener() {
                            @Override
                            public void onHeartRateDataChange(List<HeartRateManualData> dataList) {
                                // Each manual callback follows the same pattern: log the list and
                                // its items, map them to drafts, and queue the drafts if the round
                                // is still current.
                                dumpManualPackets("ManualHeartRateList", "ManualHeartRate", dataList);
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromHeartRate(dataList)
                                );
                            }

                            @Override
                            public void onBloodPressureDataChange(
                                    List<BloodPressureManualData> dataList
                            ) {
                                dumpManualPackets(
                                        "ManualBloodPressureList",
                                        "ManualBloodPressure",
                                        dataList
                                );
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromBloodPressure(dataList)
                                );
                            }

                            @Override
                            public void onBloodOxygenDataChange(
                                    List<BloodOxygenManualData> dataList
                            ) {
                                dumpManualPackets("ManualBloodOxygenList", "ManualBloodOxygen", dataList);
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromBloodOxygen(dataList)
                                );
                            }

                            @Override
                            public void onBodyTemperatureDataChange(
                                    List<BodyTemperatureManualData> dataList
                            ) {
                                dumpManualPackets(
                                        "ManualBodyTemperatureList",
                                        "ManualBodyTemperature",
                                        dataList
                                );
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromBodyTemperature(dataList)
                                );
                            }

                            @Override
                            public void onBloodGlucoseDataChange(
                                    List<BloodGlucoseManualData> dataList
                            ) {
                                dumpManualPackets(
                                        "ManualBloodGlucoseList",
                                        "ManualBloodGlucose",
                                        dataList
                                );
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromBloodGlucose(dataList)
                                );
                            }

                            @Override
                            public void onHrvManualDataChange(List<HrvManualData> dataList) {
                                dumpManualPackets("ManualHrvList", "ManualHrv", dataList);
                                queueManualDrafts(
                                        recordQueueWriter,
                                        syncGenerations,
                                        EvmeroManualMetricMapper.fromHrv(dataList)
                                );
                            }

                            @Override
                            public void onReadProgress(float progress) {
                                if (sessionLifecycle.isCurrentHealthSync(syncGenerations)) {
                                    // Maps to 0.92 + 0.08 × p, so p = 0.5 reports 0.96 and p = 1
                                    // reports 1.0.
                                    healthSyncListener.onProgress(0.92f + progress * 0.08f);
                                }
                            }

                            @Override
                            public void onReadComplete() {
                                originPacketFileLogger.logReadComplete("manualHistory");
                                logPluginOps("healthSync.stage", "step=manualHistory.ok");
                                completeHealthSyncRound(
                                        recordQueueWriter,
                                        healthSyncListener,
                                        syncGenerations
                                );
                            }

                            @Override
                            public void onReadFail() {
                                logPluginOps("healthSync.stage", "step=manualHistory.fail");
                                // A read failure still completes the round, so records already
                                // queued are written and counted in the result.
                                completeHealthSyncRound(
                                        recordQueueWriter,
                                        healthSyncListener,
                                        syncGenerations
                                );
                            }
                        }
                ),
                () -> {
                    logPluginOps("healthSync.stage", "step=manualHistory.sdkException");
                    completeHealthSyncRound(recordQueueWriter, healthSyncListener, syncGenerations);
                }
        );
    }

    private void queueManualDrafts(
            RecordQueueWriter recordQueueWriter,
            GenerationSnapshot syncGenerations,
            List<EvmeroManualMetricMapper.Draft> drafts
    ) {
        // Drafts are queued only for the current round, and a null draft list is ignored.
        if (!sessionLifecycle.isCurrentHealthSync(syncGenerations) || drafts == null) {
            return;
        }
        for (EvmeroManualMetricMapper.Draft draft : drafts) {
            recordQueueWriter.queueManual(draft);
        }
    }

    private void dumpManualPackets(String listTag, String itemTag, List<?> dataList) {
        // Null lists are skipped. Otherwise the list is logged whole and then item by item.
        if (dataList == null) {
            return;
        }
        dumpOriginPacket(listTag, dataList);
        for (Object data : dataList) {
            dumpOriginPacket(itemTag, data);
        }
    }

    private void completeHealthSyncRound(
            RecordQueueWriter recordQueueWriter,
            HealthSyncListener healthSyncListener,
            GenerationSnapshot syncGenerations
    ) {
        // The lifecycle completes only a current round. Taking the writer out of the slot in the
        // same lock section means a later invalidation or cancel finds the slot empty and cannot
        // shut the writer down while it drains.
        boolean currentSync;
        synchronized (sessionLock) {
            currentSync = sessionLifecycle.completeHealthSync(syncGenerations);
            if (currentSync) {
                // The return value is ignored, because the writer is already held as a parameter.
                recordQueueSlot.take();
            }
        }
        if (!currentSync) {
            return;
        }
        // 已入队的写入仍属于本轮；等队列写完后才释放 SYNC，
        // 避免下一轮同步与旧队列并发写入。
        recordQueueWriter.finish(healthSyncListener, this::releaseSyncOperationAfterDrain);
    }

    private void releaseSyncOperationAfterDrain() {
        // Passed as the afterShutdown action of finish. It runs once the writer is shut down, and
        // before the listener hears the result.
        synchronized (sessionLock) {
            connectionStateMachine.finish(Operation.SYNC);
        }
    }

    public void cancelHealthSync() {
        ShutdownableQueue queue;
        // Cancels whatever round is current without a token check, releases SYNC and shuts down
        // the installed writer. Its queued tasks re-check the active round before they write
        // anything.
        synchronized (sessionLock) {
            sessionLifecycle.cancelHealthSync();
            queue = releaseHealthSyncRoundLocked();
        }
        shutdownRecordQueue(queue);
    }

    public void cancelHealthSync(WatchOperationToken healthSyncToken) {
        ShutdownableQueue queue;
        synchronized (sessionLock) {
            // Acts only when the token matches the current round.
            if (!sessionLifecycle.cancelHealthSyncMatching(healthSyncToken)) {
                return;
            }
            queue = releaseHealthSyncRoundLocked();
        }
        shutdownRecordQueue(queue);
    }

    private boolean cancelHealthSync(GenerationSnapshot syncGenerations) {
        ShutdownableQueue queue;
        // Returns true only when this snapshot's round was current and was cancelled here.
        // failHealthSync relies on that to stay silent for stale rounds.
        synchronized (sessionLock) {
            if (!sessionLifecycle.cancelHealthSyncMatching(syncGenerations)) {
                return false;
            }
            queue = releaseHealthSyncRoundLocked();
        }
        shutdownRecordQueue(queue);
        return true;
    }

    private ShutdownableQueue releaseHealthSyncRoundLocked() {
        // Both happen in one lock section, so a round started right after SYNC is released never
        // finds the old writer still in the slot.
        connectionStateMachine.finish(Operation.SYNC);
        return recordQueueSlot.take();
    }

    private static void shutdownRecordQueue(ShutdownableQueue queue) {
        // ExecutorService.shutdown rejects new submissions but lets queued tasks run. Those tasks
        // re-check the active round and return without writing once it has ended.
        if (queue != null) {
            queue.shutdown();
        }
    }

    private void dumpOriginPacket(String source, Object rawPacket) {
        // The logger writes the dump asynchronously, so callback threads do not wait for file
        // output.
        originPacketFileLogger.dumpAsync(source, rawPacket);
    }

    private void failHealthSync(
            GenerationSnapshot syncGenerations,
            HealthSyncListener healthSyncListener,
            String message
    ) {
        // Reports only if this call cancelled the round, so later failures of the same round are
        // silent.
        if (!cancelHealthSync(syncGenerations)) {
            return;
        }
        logPluginOps("healthSync.stage", "step=fail message=" + (message == null ? "" : message));
        healthSyncListener.onError(message);
    }

    private ConnectionRegistration takeConnectionRegistrationLocked() {
        // Null when either the address or the listener is missing. The listener field is always
        // cleared, so the same registration is never handed out twice.
        ConnectionRegistration registration = connectedDeviceAddress == null || connectStatusListener == null
                ? null
                : new ConnectionRegistration(connectedDeviceAddress, connectStatusListener);
        connectStatusListener = null;
        return registration;
    }

    private void unregisterConnectionStatusListener(ConnectionRegistration registration) {
        if (registration == null) {
            return;
        }
        // Exceptions from the SDK unregister call are ignored.
        GuardedSdkInvocation.invoke(
                () -> operateManager.unregisterConnectStatusListener(
                        registration.deviceAddress,
                        registration.statusListener
                ),
                () -> {
                }
        );
    }

    private static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank.
        return value == null || value.trim().isEmpty();
    }

    private static final class SingleDeliveryCompletion {
        private final Consumer<Boolean> callback;
        private final AtomicBoolean delivered = new AtomicBoolean();

        private SingleDeliveryCompletion(Consumer<Boolean> callback) {
            this.callback = callback;
        }

        private void deliver(boolean successful) {
            // compareAndSet lets the first deliver call win; later calls are ignored, whatever
            // value they carry.
            if (delivered.compareAndSet(false, true)) {
                callback.accept(successful);
            }
        }
    }

    /**
     * 会话失效后需在锁外执行的清理与失败回告。
     */
    private final class SessionInvalidation {
        /**
         * The registration to remove from the SDK, or null when none was registered.
         */
        private final ConnectionRegistration registration;
        /**
         * Carries the tokens of the requests ended by this invalidation and the terminated
         * generation.
         */
        private final EvmeroSessionLifecycle.Invalidation lifecycleInvalidation;
        /**
         * The writer taken from the slot, or null when no sync writer was installed.
         */
        private final ShutdownableQueue abandonedRecordQueueWriter;
        /**
         * The address captured before the session fields were cleared; closure notices use it.
         */
        private final String terminatedDeviceAddress;

        private SessionInvalidation(
                ConnectionRegistration registration,
                EvmeroSessionLifecycle.Invalidation lifecycleInvalidation,
                ShutdownableQueue abandonedRecordQueueWriter,
                String terminatedDeviceAddress
        ) {
            this.registration = registration;
            this.lifecycleInvalidation = lifecycleInvalidation;
            this.abandonedRecordQueueWriter = abandonedRecordQueueWriter;
            this.terminatedDeviceAddress = terminatedDeviceAddress;
        }

        private long getTerminatedConnectionGeneration() {
            return lifecycleInvalidation.getTerminatedConnectionGeneration();
        }

        private String getTerminatedDeviceAddress() {
            return terminatedDeviceAddress;
        }

        /**
         * IsolatedCleanupRunner receives the steps in this order: stop the SDK scan, which is
         * always attempted, unregister, shut down the abandoned writer, and deliver the
         * lifecycle's pending failures. Then come the reports for the abandoned connect, the
         * cancelled verification and the abandoned disconnect. A null entry marks a step that does
         * not apply.
         */
        private void deliverOutsideLock() {
            WatchOperationToken cancelledVerificationToken = lifecycleInvalidation.getCancelledVerificationToken();
            WatchOperationToken abandonedConnectToken = lifecycleInvalidation.getAbandonedConnectToken();
            WatchOperationToken abandonedDisconnectToken = lifecycleInvalidation.getAbandonedDisconnectToken();
            IsolatedCleanupRunner.runAll(
                    operateManager::stopScanDevice,
                    () -> unregisterConnectionStatusListener(registration),
                    abandonedRecordQueueWriter == null ? null : abandonedRecordQueueWriter::shutdown,
                    lifecycleInvalidation::deliverPendingFailures,
                    abandonedConnectToken == null
                            ? null
                            : () -> listener.onError(
                            "connect",
                            abandonedConnectToken,
                            "手表连接已断开，本次连接请求未完成",
                            "WATCH_CONNECTION_FAILED"
                    ),
                    cancelledVerificationToken == null
                            ? null
                            : () -> listener.onError(
                            "verifyPassword",
                            cancelledVerificationToken,
                            "手表连接已断开，密码验证已取消",
                            "WATCH_PASSWORD_VERIFY_FAILED"
                    ),
                    abandonedDisconnectToken == null
                            ? null
                            : () -> listener.onError(
                            "disconnect",
                            abandonedDisconnectToken,
                            "手表会话已终止，未完成的断开请求已取消",
                            "WATCH_DISCONNECT_FAILED"
                    )
            );
        }
    }

    /**
     * Its single-thread executor runs writes one at a time in the order they were queued. The
     * queue methods run on the caller's thread: they build ids and payloads and apply the round
     * and boundary checks there. The MET map is changed only by those calls, never by the
     * executor.
     */
    static final class RecordQueueWriter implements ShutdownableQueue {
        /**
         * Each OriginData3 packet counts as five minutes when MET minutes are accumulated.
         */
        private static final double ORIGIN_PACKET_MINUTES = 5.0d;

        private final RecordOwnership frozenOwnership;
        private final long wearerActivatedAtEpochMillis;
        private final WatchMetricRecordDao metricRecordDao;
        private final BooleanSupplier activeSync;
        /**
         * When true, the temperature inside each OriginData packet is queued together with the
         * base metrics.
         */
        private final boolean queueOriginEmbeddedTemperature;
        private final ExecutorService queueExecutor = Executors.newSingleThreadExecutor();
        /**
         * Counts rows for which the DAO returned a value above 0.
         */
        private final AtomicInteger queuedRecordCount = new AtomicInteger();
        /**
         * Keeps the first write exception. Once it is set, later tasks skip writing and finish
         * reports an error instead of completion.
         */
        private final AtomicReference<RuntimeException> queueError = new AtomicReference<>();
        /**
         * MET minutes keyed by trimmed date. It is a plain HashMap, used only from the queue
         * methods.
         */
        private final Map<String, Double> met5mMinutesByDate = new HashMap<>();

        RecordQueueWriter(
                RecordOwnership frozenOwnership,
                long wearerActivatedAtEpochMillis,
                WatchMetricRecordDao metricRecordDao,
                BooleanSupplier activeSync
        ) {
            // Builds a writer with origin-embedded temperature turned off.
            this(
                    frozenOwnership,
                    wearerActivatedAtEpochMillis,
                    metricRecordDao,
                    activeSync,
                    false
            );
        }

        RecordQueueWriter(
                RecordOwnership frozenOwnership,
                long wearerActivatedAtEpochMillis,
                WatchMetricRecordDao metricRecordDao,
                BooleanSupplier activeSync,
                boolean queueOriginEmbeddedTemperature
        ) {
            // Ownership must be frozen; otherwise an IllegalArgumentException is thrown.
            if (frozenOwnership == null || !frozenOwnership.isFrozenOwnership()) {
                throw new IllegalArgumentException("写队列必须携带冻结的记录归属");
            }
            this.frozenOwnership = frozenOwnership;
            // A negative activation time is clamped to 0.
            this.wearerActivatedAtEpochMillis = Math.max(0L, wearerActivatedAtEpochMillis);
            this.metricRecordDao = metricRecordDao;
            this.activeSync = activeSync;
            this.queueOriginEmbeddedTemperature = queueOriginEmbeddedTemperature;
        }

        private String deviceId() {
            return frozenOwnership.getDeviceId();
        }

        long wearerActivatedAtSeconds() {
            // Integer division truncates, so 1999 ms gives 1 s.
            return wearerActivatedAtEpochMillis / 1000L;
        }

        void queueManual(EvmeroManualMetricMapper.Draft draft) {
            // Null drafts are ignored. The record id comes from the device id, the metric type and
            // the measurement time.
            if (draft == null) {
                return;
            }
            queue(
                    RawRecordIdFactory.manualMetric(
                            deviceId(),
                            draft.metricType,
                            draft.measuredAtEpochMillis
                    ),
                    draft.metricType,
                    draft.payloadJson,
                    draft.qualityStatus,
                    draft.measuredAtEpochMillis
            );
        }

        private void queueSleep(SleepData data) {
            // measuredAt is the sleepUp time, while the wearer boundary is checked against
            // sleepDown. The id uses both UTC times.
            TimeData down = data.getSleepDown();
            TimeData up = data.getSleepUp();
            queue(
                    RawRecordIdFactory.sleep(
                            deviceId(),
                            EvmeroRecordPayloadFactory.utcTimestamp(down),
                            EvmeroRecordPayloadFactory.utcTimestamp(up)
                    ),
                    "sleep",
                    EvmeroRecordPayloadFactory.sleep(data).toString(),
                    "VALID",
                    EvmeroRecordPayloadFactory.measuredAtEpochMillis(up),
                    EvmeroRecordPayloadFactory.measuredAtEpochMillis(down)
            );
        }

        private void queueBaseMetrics(OriginData data) {
            // OriginData3 packets also arrive here, from queueOriginData3Metrics. Blood pressure
            // is queued with whatever quality status the mapper returns, including non-VALID ones.
            String day = data.getDate();
            int packageNumber = data.getPackageNumber();
            queueHistorical(
                    "blood_pressure",
                    day,
                    data.getmTime(),
                    packageNumber,
                    EvmeroRecordPayloadFactory.bloodPressure(
                            data.getHighValue(),
                            data.getLowValue()
                    ).toString(),
                    EvmeroHealthMetricMapper.bloodPressureQualityStatus(
                            data.getHighValue(),
                            data.getLowValue()
                    )
            );
            if (queueOriginEmbeddedTemperature) {
                queueOriginEmbeddedTemperature(data);
            }
        }

        // 半小时心率按时分换算出包序号后入队，只保留有效值。
        private void queueHalfHourHeartRates(OriginHalfHourData data) {
            if (data == null) {
                return;
            }
            List<HalfHourRateData> slots = data.getHalfHourRateDatas();
            if (slots == null || slots.isEmpty()) {
                return;
            }
            String declaredDay = data.getDate();
            for (HalfHourRateData slot : slots) {
                if (slot == null) {
                    continue;
                }
                int heartRate = slot.getRateValue();
                String qualityStatus = EvmeroHealthMetricMapper.heartRateQualityStatus(heartRate);
                if (!"VALID".equals(qualityStatus)) {
                    continue;
                }
                TimeData slotTime = slot.getTime();
                if (slotTime == null) {
                    continue;
                }
                // A slot's own date wins; the packet's declared date is the fallback, and a slot
                // with neither is skipped.
                String slotDay = slot.getDate();
                if (slotDay == null || slotDay.trim().isEmpty()) {
                    slotDay = declaredDay;
                }
                if (slotDay == null || slotDay.trim().isEmpty()) {
                    continue;
                }
                // The minute of the day serves as the package number; for example 13:30 gives 13 ×
                // 60 + 30 = 810.
                int packageNumber = slotTime.getHour() * 60 + slotTime.getMinute();
                queueHistorical(
                        "heart_rate",
                        slotDay.trim(),
                        slotTime,
                        packageNumber,
                        EvmeroRecordPayloadFactory.heartRate(heartRate).toString(),
                        qualityStatus
                );
            }
        }

        // 体温取自基础包时，随基础指标一同入队。
        private void queueOriginEmbeddedTemperature(OriginData data) {
            // Temperatures whose status is not VALID are dropped here, unlike blood pressure.
            double temperature = data.getTemperature();
            String qualityStatus = EvmeroHealthMetricMapper.bodyTemperatureQualityStatus(temperature);
            if (!"VALID".equals(qualityStatus)) {
                return;
            }
            queueHistorical(
                    "body_temperature",
                    data.getDate(),
                    data.getmTime(),
                    data.getPackageNumber(),
                    EvmeroRecordPayloadFactory.scalar(temperature, "℃").toString(),
                    qualityStatus
            );
        }

        private void queueOriginData3Metrics(OriginData3 data) {
            // Runs in this order: MET accumulation, then the base metrics with any embedded
            // temperature, then blood glucose.
            accumulateMet5m(data);
            queueBaseMetrics(data);
            queueBloodGlucose(data);
        }

        // 按日期累计 MET 分钟，每个五分钟包计五分钟。
        private void accumulateMet5m(OriginData3 data) {
            if (data == null) {
                return;
            }
            // Non-positive MET values and missing dates add nothing. For example, MET 1.2 adds 6.0
            // minutes, and two such packets on one date give 12.0.
            float met = data.getMet();
            if (met <= 0.0f) {
                return;
            }
            String day = data.getDate();
            if (day == null || day.trim().isEmpty()) {
                return;
            }
            met5mMinutesByDate.merge(day.trim(), met * ORIGIN_PACKET_MINUTES, Double::sum);
        }

        // 返回 null 表示已入队，否则返回跳过原因。
        private String queueSportSession(SportModelOriginHeadData data) {
            if (data == null) {
                return "reason=nullHead";
            }
            // Both times are required. The duration falls back from sportTime to sportDuration,
            // and a zero or negative result skips the session.
            if (data.getStartTime() == null || data.getStopTime() == null) {
                return "reason=missingTime " + summarizeSportModelHead(data);
            }
            int durationSeconds = data.getSportTime() > 0 ? data.getSportTime() : data.getSportDuration();
            if (durationSeconds <= 0) {
                return "reason=nonPositiveDuration " + summarizeSportModelHead(data);
            }
            String localStart = EvmeroRecordPayloadFactory.localDateTimeText(data.getStartTime());
            String localEnd = EvmeroRecordPayloadFactory.localDateTimeText(data.getStopTime());
            String sessionStartUtc = EvmeroRecordPayloadFactory.utcTimestamp(data.getStartTime());
            // measuredAt is the stop time, while the id combines the start time in UTC, the sport
            // type and the CRC.
            long measuredAt = EvmeroRecordPayloadFactory.measuredAtEpochMillis(data.getStopTime());
            queue(
                    RawRecordIdFactory.sportSession(
                            deviceId(),
                            sessionStartUtc,
                            data.getSportType(),
                            data.getCrc()
                    ),
                    "sport_session",
                    EvmeroRecordPayloadFactory.sportSession(
                            data.getSportType(),
                            localStart,
                            localEnd,
                            durationSeconds,
                            data.getStepCount(),
                            data.getDistance(),
                            data.getKcals(),
                            data.getAverRate(),
                            data.getPauseCount(),
                            data.getPauseTime(),
                            data.getCrc()
                    ).toString(),
                    "VALID",
                    measuredAt
            );
            return null;
        }

        private void queueDailyActivity(SportData data) {
            // The statistics date is today in the device zone at call time, not a date taken from
            // SportData. Today's MET minutes join that record. For example, with {today: 30.0,
            // yesterday: 12.0}, today's record carries 30.0 and yesterday gets a MET-only record
            // of 12.0.
            String statDate = LocalDate.now(ZoneId.systemDefault()).toString();
            Double met5mMinutes = met5mMinutesByDate.remove(statDate);
            queueActivityDaily(
                    statDate,
                    data == null ? null : data.getStep(),
                    data == null ? null : data.getDis(),
                    data == null ? null : data.getKcal(),
                    met5mMinutes
            );
            // 其余日期累计的 MET 分钟单独写入每日活动。
            flushRemainingMet5m();
        }

        private void flushRemainingMet5m() {
            if (met5mMinutesByDate.isEmpty()) {
                return;
            }
            // Copied and cleared before queueing, so the map is empty afterwards even when queue
            // returns early.
            Map<String, Double> pending = new HashMap<>(met5mMinutesByDate);
            met5mMinutesByDate.clear();
            for (Map.Entry<String, Double> entry : pending.entrySet()) {
                queueActivityDaily(entry.getKey(), null, null, null, entry.getValue());
            }
        }

        private void queueActivityDaily(
                String statDate,
                Integer steps,
                Double distanceKm,
                Double caloriesKcal,
                Double met5mMinutes
        ) {
            // A record with no values at all is not queued.
            if (steps == null && distanceKm == null && caloriesKcal == null && met5mMinutes == null) {
                return;
            }
            queue(
                    RawRecordIdFactory.dailyActivity(deviceId(), statDate),
                    "activity_daily",
                    EvmeroRecordPayloadFactory.activityDaily(
                            statDate,
                            steps,
                            distanceKm,
                            caloriesKcal,
                            met5mMinutes
                    ).toString(),
                    "VALID",
                    EvmeroRecordPayloadFactory.activityMeasuredAtEpochMillis(statDate, ZoneId.systemDefault()),
                    // 每日活动按统计日的当地零点判断佩戴者边界。
                    LocalDate.parse(statDate).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            );
        }

        private void queueBloodGlucose(OriginData3 data) {
            // Blood glucose is queued whatever its quality status.
            double value = data.getBloodGlucose();
            queueHistorical(
                    "blood_glucose",
                    data.getDate(),
                    data.getmTime(),
                    data.getPackageNumber(),
                    EvmeroRecordPayloadFactory.bloodGlucose(value).toString(),
                    EvmeroHealthMetricMapper.bloodGlucoseQualityStatus(value)
            );
        }

        private void queueSpo2(Spo2hOriginData data) {
            queueHistorical(
                    "spo2",
                    data.getDate(),
                    data.getmTime(),
                    data.getCurrentPackNumber(),
                    EvmeroRecordPayloadFactory.scalar(data.getOxygenValue(), "%").toString(),
                    EvmeroHealthMetricMapper.spo2QualityStatus(data.getOxygenValue())
            );
        }

        private void queueHrv(HRVOriginData data) {
            queueHistorical(
                    "hrv",
                    data.getDate(),
                    data.getmTime(),
                    data.getCurrentPackNumber(),
                    EvmeroRecordPayloadFactory.scalar(data.getHrvValue(), "ms").toString(),
                    EvmeroHealthMetricMapper.hrvQualityStatus(data.getHrvValue())
            );
        }

        private void queueTemperature(TemptureData data) {
            // Queued as VALID without a range check; the id is keyed by metric type and the UTC
            // time text.
            TimeData time = data.getmTime();
            String timeKey = EvmeroRecordPayloadFactory.utcTimestamp(time);
            queue(
                    RawRecordIdFactory.realtimeMetric(deviceId(), "body_temperature", timeKey),
                    "body_temperature",
                    EvmeroRecordPayloadFactory.scalar(data.getTempture(), "℃").toString(),
                    "VALID",
                    EvmeroRecordPayloadFactory.measuredAtEpochMillis(time)
            );
        }

        private void queueHistorical(
                String metricType,
                String date,
                TimeData time,
                int packageNumber,
                String payloadJson,
                String qualityStatus
        ) {
            // The payload JSON is parsed again so the date and package number can be added. The id
            // combines the metric type, date, time and package number.
            JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();
            payload = EvmeroRecordPayloadFactory.withHistoricalPackage(payload, date, packageNumber);
            queue(
                    RawRecordIdFactory.historicalMetric(
                            deviceId(),
                            metricType,
                            date,
                            time,
                            packageNumber
                    ),
                    metricType,
                    payload.toString(),
                    qualityStatus,
                    EvmeroRecordPayloadFactory.measuredAtEpochMillis(time)
            );
        }

        void queue(String rawRecordId, String metricType, String payload, String qualityStatus, long measuredAt) {
            // Uses measuredAt as the wearer boundary as well.
            queue(rawRecordId, metricType, payload, qualityStatus, measuredAt, measuredAt);
        }

        // 佩戴者边界按 wearerBoundarySince 判断，可与 measuredAt 不同（如睡眠按入睡时刻判断）。
        private void queue(
                String rawRecordId,
                String metricType,
                String payload,
                String qualityStatus,
                long measuredAt,
                long wearerBoundarySince
        ) {
            // Writes after shutdown are dropped silently.
            if (isShutdown()) {
                return;
            }
            // An inactive round shuts this writer down, so every later call returns at the first
            // check.
            if (!activeSync.getAsBoolean()) {
                shutdown();
                return;
            }
            // Records from before the wearer's activation are dropped before submission.
            if (!WearerRecordBoundary.accepts(wearerActivatedAtEpochMillis, wearerBoundarySince)) {
                return;
            }
            // The task repeats the round and boundary checks because the round may end between
            // submission and execution. Once any write has failed, the remaining tasks skip.
            submit(() -> {
                if (!activeSync.getAsBoolean()) {
                    return;
                }
                if (!WearerRecordBoundary.accepts(wearerActivatedAtEpochMillis, wearerBoundarySince)) {
                    return;
                }
                if (queueError.get() != null) {
                    return;
                }
                try {
                    WatchMetricRecord record = WatchMetricRecord.createOwned(
                            frozenOwnership,
                            rawRecordId,
                            metricType,
                            measuredAt,
                            payload,
                            qualityStatus,
                            null
                    );
                    // Daily activity rows are upserted, so a later read of the same date updates
                    // that row; other metrics use insert-ignore-duplicate.
                    long inserted = "activity_daily".equals(metricType)
                            ? metricRecordDao.upsertDailyActivity(record)
                            : metricRecordDao.insertIgnoreDuplicate(record);
                    // Only positive DAO results count, so ignored duplicates do not raise the
                    // total.
                    if (inserted > 0) {
                        queuedRecordCount.incrementAndGet();
                    }
                } catch (RuntimeException exception) {
                    queueError.compareAndSet(null, exception);
                }
            });
        }

        void finish(HealthSyncListener healthSyncListener) {
            // Finishes without an afterShutdown action.
            finish(healthSyncListener, null);
        }

        /**
         * The completion task is queued behind every pending write on the single-thread executor,
         * so it reports only after those writes have run. afterShutdown runs after the writer is
         * shut down and before the listener is told, so what the listener starts next finds the
         * session released. If the writer is already shut down, the task is
         * rejected: no completion or error is reported, but afterShutdown still runs, so the
         * caller's release is not lost.
         */
        void finish(HealthSyncListener healthSyncListener, Runnable afterShutdown) {
            boolean submitted = submit(() -> {
                IsolatedCleanupRunner.runAll(this::shutdown, afterShutdown);
                // Checked after shutdown runs, so it reflects every write queued earlier.
                RuntimeException failure = queueError.get();
                if (failure == null) {
                    healthSyncListener.onCompleted(queuedRecordCount.get());
                } else {
                    healthSyncListener.onError("健康数据写入本地队列失败");
                }
            });
            if (!submitted) {
                IsolatedCleanupRunner.runAll(afterShutdown);
            }
        }

        @Override
        public void shutdown() {
            // ExecutorService.shutdown rejects new tasks but still runs those already queued.
            queueExecutor.shutdown();
        }

        boolean isShutdown() {
            return queueExecutor.isShutdown();
        }

        private boolean submit(Runnable runnable) {
            // Returns false instead of throwing once the executor has been shut down.
            try {
                queueExecutor.execute(runnable);
                return true;
            } catch (RejectedExecutionException ignored) {
                // 队列已关闭时拒绝提交
                return false;
            }
        }
    }

    private static final class ConnectionRegistration {
        /**
         * Keeps the address and listener that were registered together, so unregistering passes
         * exactly those values.
         */
        private final String deviceAddress;
        private final IABleConnectStatusListener statusListener;

        private ConnectionRegistration(String deviceAddress, IABleConnectStatusListener statusListener) {
            this.deviceAddress = deviceAddress;
            this.statusListener = statusListener;
        }
    }
}
