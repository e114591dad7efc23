// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol;

import android.content.Context;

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
import com.evmero.protocol.listener.data.IWomenDataListener;
import com.evmero.protocol.model.datas.FunctionSocailMsgData;
import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.HeartWaringData;
import com.evmero.protocol.model.datas.LanguageData;
import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.datas.PwdData;
import com.evmero.protocol.model.datas.ScreenStyleData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import com.evmero.protocol.model.datas.TemptureData;
import com.evmero.protocol.model.datas.WomenData;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.model.enums.ECustomStatus;
import com.evmero.protocol.model.enums.EHeartWaringStatus;
import com.evmero.protocol.model.enums.ELanguage;
import com.evmero.protocol.model.enums.EOprateStauts;
import com.evmero.protocol.model.enums.EPwdStatus;
import com.evmero.protocol.model.enums.EScreenStyle;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EWomenOprateStatus;
import com.evmero.protocol.model.enums.EWomenStatus;
import com.evmero.protocol.model.settings.CustomSetting;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.evmero.protocol.model.settings.HeartWaringSetting;
import com.evmero.protocol.model.settings.ReadOriginSetting;
import com.evmero.protocol.model.settings.WomenSetting;
import com.evmero.protocol.simulation.CustomSettings;
import com.evmero.protocol.simulation.HealthRecords.SportSession;
import com.evmero.protocol.simulation.SimulatedWatch;
import com.evmero.protocol.simulation.WatchFile;
import com.evmero.protocol.simulation.WatchLink;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The watch SDK's entry point, driving the simulated watches of the watch file (system property
 * "evmero.watch.file"). Each call answers through its listeners on the simulation thread, after a
 * short delay: first the write response (0, or a WatchLink failure code), then the data, computed
 * from the file and from the writes made since it was loaded.
 */
public class VPOperateManager {
    /** Link states reported to connect status listeners. */
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;

    private static final VPOperateManager INSTANCE = new VPOperateManager();

    private final WatchLink link = WatchLink.get();
    private final Map<String, CopyOnWriteArrayList<IABleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    /** The running scan; simulation thread only. */
    private Scan scan;
    /** The scan last asked for, begun or not. */
    private volatile Scan requestedScan;

    private VPOperateManager() {
    }

    public static VPOperateManager getInstance() {
        return INSTANCE;
    }

    /** Loads the watch file if it is not loaded yet. The context is not used. */
    public void init(Context context) {
        link.file();
    }

    // ---- Scan and link ----

    /**
     * Reports every watch in range, one by one, then stops by itself after the file's scanMillis.
     * A scan still running is cancelled first.
     */
    public void startScanDevice(SearchResponse response) {
        WatchFile file = link.file();
        Scan current = new Scan(response);
        requestedScan = current;
        link.later(() -> {
            if (current.stopRequested) {
                return;
            }
            cancelScan();
            scan = current;
            response.onSearchStarted();
            long delay = file.replyDelayMillis;
            for (SimulatedWatch watch : file.watches) {
                link.after(delay, () -> {
                    if (!current.finished) {
                        response.onDeviceFounded(new SearchResult(watch.name, watch.mac, watch.rssi));
                    }
                });
                delay += file.replyDelayMillis;
            }
            current.naturalStop = link.after(file.scanMillis, () -> {
                if (!current.finished) {
                    current.finished = true;
                    response.onSearchStopped();
                }
            });
        });
    }

    /** Cancels the running scan, if any; its listener gets onSearchCanceled. */
    public void stopScanDevice() {
        // A scan asked for but not begun yet never begins.
        Scan requested = requestedScan;
        if (requested != null) {
            requested.stopRequested = true;
        }
        link.later(this::cancelScan);
    }

    private void cancelScan() {
        Scan current = scan;
        scan = null;
        if (current == null || current.finished) {
            return;
        }
        current.finished = true;
        if (current.naturalStop != null) {
            current.naturalStop.cancel(false);
        }
        current.response.onSearchCanceled();
    }

    public void registerConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        if (mac != null && listener != null) {
            statusListeners.computeIfAbsent(key(mac), ignored -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, IABleConnectStatusListener listener) {
        if (mac == null) {
            return;
        }
        List<IABleConnectStatusListener> listeners = statusListeners.get(key(mac));
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * An address not in range answers connectState with NOT_CONNECTED. Otherwise connectState(0),
     * then notifyState(0), then status 16 to the listeners registered for the address. A watch
     * connected before is dropped first. The new link has no password accepted yet.
     */
    public void connectDevice(String mac, String name, IConnectResponse connectResponse,
            INotifyResponse notifyResponse) {
        WatchFile file = link.file();
        link.later(() -> {
            SimulatedWatch watch = file.find(mac);
            if (watch == null) {
                connectResponse.connectState(WatchLink.NOT_CONNECTED, null, false);
                return;
            }
            if (link.connected != null) {
                dropLink();
            }
            link.connected = watch;
            connectResponse.connectState(WatchLink.OK, new BleGattProfile(), true);
            link.later(() -> {
                if (link.connected != watch) {
                    notifyResponse.notifyState(WatchLink.NOT_CONNECTED);
                    return;
                }
                notifyResponse.notifyState(WatchLink.OK);
                reportStatus(watch.mac, STATUS_CONNECTED);
            });
        });
    }

    /** Drops the link; the listeners registered for the watch at that moment get status 32. */
    public void disconnectWatch(IBleWriteResponse response) {
        link.later(() -> {
            if (link.connected != null) {
                dropLink();
            }
            response.onResponse(WatchLink.OK);
        });
    }

    private void dropLink() {
        SimulatedWatch watch = link.connected;
        link.connected = null;
        link.verified = false;
        link.uiUpdating = false;
        reportStatus(watch.mac, STATUS_DISCONNECTED);
    }

    private void reportStatus(String mac, int status) {
        List<IABleConnectStatusListener> listeners = statusListeners.get(key(mac));
        if (listeners == null) {
            return;
        }
        for (IABleConnectStatusListener listener : listeners) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    private static String key(String mac) {
        return mac.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A wrong password reports CHECK_FAIL and nothing more. The right one reports CHECK_SUCCESS, then
     * the function support (watch day, protocol version, sport model), the social message support
     * and the custom settings; the capability store holds the watch's capabilities from then on.
     * The last argument is always true in the app; the simulated watch ignores it.
     */
    public void confirmDevicePwd(IBleWriteResponse response, IPwdDataListener pwdListener,
            IDeviceFuctionDataListener functionListener, ISocialMsgDataListener socialListener,
            ICustomSettingDataListener customSettingListener, String password, boolean flag) {
        link.later(() -> {
            SimulatedWatch watch = link.connected;
            if (watch == null) {
                response.onResponse(WatchLink.NOT_CONNECTED);
                return;
            }
            response.onResponse(WatchLink.OK);
            PwdData pwdData = new PwdData();
            if (!watch.password.equals(password)) {
                link.verified = false;
                pwdData.setmStatus(EPwdStatus.CHECK_FAIL);
                pwdListener.onPwdDataChange(pwdData);
                return;
            }
            link.verified = true;
            link.setCapabilities(watch.capabilities);
            pwdData.setmStatus(EPwdStatus.CHECK_SUCCESS);
            pwdListener.onPwdDataChange(pwdData);
            functionListener.onFunctionSupportDataChange(watch.functionSupport());
            socialListener.onSocialMsgSupportDataChange(new FunctionSocailMsgData());
            customSettingListener.OnSettingDataChange(customSetting(watch, ECustomStatus.READ_SUCCESS));
        });
    }

    // ---- Settings ----

    public void syncPersonInfo(IBleWriteResponse response, IPersonInfoDataListener listener, PersonInfoData person) {
        command(response, watch -> {
            boolean valid = person != null && person.getSex() != null && person.getHeight() > 0
                    && person.getWeight() > 0 && person.getAge() > 0 && person.getStepAim() >= 0;
            if (valid) {
                watch.person = person;
            }
            listener.OnPersoninfoDataChange(valid ? EOprateStauts.OPRATE_SUCCESS : EOprateStauts.OPRATE_FAIL);
        });
    }

    /** Erases the health records measured so far. */
    public void clearDeviceData(IBleWriteResponse response) {
        command(response, watch -> watch.records.clear(link.now()));
    }

    public void settingWomenState(IBleWriteResponse response, IWomenDataListener listener, WomenSetting setting) {
        command(response, watch -> watch.capabilities.isSupportWomenSetting(), watch -> {
            boolean valid = setting != null && setting.getWomenStatus() != null;
            if (valid) {
                watch.womenSetting = setting;
            }
            WomenData data = new WomenData();
            data.setOprateStatus(valid ? EWomenOprateStatus.SETTING_SUCCESS : EWomenOprateStatus.SETTING_FAIL);
            data.setWomenSetting(watch.womenSetting);
            listener.onWomenDataChange(data);
        });
    }

    public void readWomenState(IBleWriteResponse response, IWomenDataListener listener) {
        command(response, watch -> watch.capabilities.isSupportWomenSetting(), watch -> {
            WomenData data = new WomenData();
            data.setOprateStatus(EWomenOprateStatus.READ_SUCCESS);
            data.setWomenSetting(watch.womenSetting != null
                    ? watch.womenSetting
                    : new WomenSetting(EWomenStatus.NONE, 0, 0, null));
            listener.onWomenDataChange(data);
        });
    }

    public void readCustomSetting(IBleWriteResponse response, ICustomSettingDataListener listener) {
        command(response, watch -> listener.OnSettingDataChange(customSetting(watch, ECustomStatus.READ_SUCCESS)));
    }

    public void changeCustomSetting(IBleWriteResponse response, ICustomSettingDataListener listener,
            CustomSetting setting) {
        command(response, watch -> {
            if (setting == null) {
                listener.OnSettingDataChange(customSetting(watch, ECustomStatus.SETTING_FAIL));
                return;
            }
            watch.customSetting = CustomSettings.apply(watch.customSetting, setting);
            listener.OnSettingDataChange(customSetting(watch, ECustomStatus.SETTING_SUCCESS));
        });
    }

    private static CustomSettingData customSetting(SimulatedWatch watch, ECustomStatus status) {
        CustomSettingData data = new CustomSettingData(watch.customSetting);
        data.setStatus(status);
        return data;
    }

    public void readHeartWarning(IBleWriteResponse response, IHeartWaringDataListener listener) {
        command(response, watch -> listener.onHeartWaringDataChange(
                heartWarning(watch, EHeartWaringStatus.READ_SUCCESS)));
    }

    /** The bounds must satisfy 30 <= low < high <= 250, or the setting is refused. */
    public void settingHeartWarning(IBleWriteResponse response, IHeartWaringDataListener listener,
            HeartWaringSetting setting) {
        command(response, watch -> {
            if (setting == null || setting.getHeartLow() < 30 || setting.getHeartHigh() > 250
                    || setting.getHeartLow() >= setting.getHeartHigh()) {
                listener.onHeartWaringDataChange(heartWarning(watch, EHeartWaringStatus.SETTING_FAIL));
                return;
            }
            watch.heartWarningHigh = setting.getHeartHigh();
            watch.heartWarningLow = setting.getHeartLow();
            watch.heartWarningOpen = setting.isOpen();
            listener.onHeartWaringDataChange(heartWarning(watch,
                    setting.isOpen() ? EHeartWaringStatus.OPEN_SUCCESS : EHeartWaringStatus.CLOSE_SUCCESS));
        });
    }

    private static HeartWaringData heartWarning(SimulatedWatch watch, EHeartWaringStatus status) {
        HeartWaringData data = new HeartWaringData();
        data.setStatus(status);
        data.setHeartHigh(watch.heartWarningHigh);
        data.setHeartLow(watch.heartWarningLow);
        data.setOpen(watch.heartWarningOpen);
        return data;
    }

    public void settingDeviceLanguage(IBleWriteResponse response, ILanguageDataListener listener, ELanguage language) {
        command(response, watch -> {
            if (language != null) {
                watch.language = language;
            }
            LanguageData data = new LanguageData();
            data.setStauts(language != null ? EOprateStauts.OPRATE_SUCCESS : EOprateStauts.OPRATE_FAIL);
            data.setLanguage(watch.language);
            listener.onLanguageDataChange(data);
        });
    }

    public void readScreenStyle(IBleWriteResponse response, IScreenStyleListener listener) {
        command(response, watch -> listener.onScreenStyleDataChange(screenStyle(watch, EScreenStyle.READ_SUCCESS)));
    }

    /**
     * A DEFAULT style needs an index below the watch's styleCount; a CUSTOM one needs a custom face
     * on the watch (from the file or from a face transfer).
     */
    public void settingScreenStyle(IBleWriteResponse response, IScreenStyleListener listener, int styleIndex,
            EUIFromType type) {
        command(response, watch -> {
            EUIFromType source = type == null ? EUIFromType.DEFAULT : type;
            boolean valid = source == EUIFromType.CUSTOM
                    ? watch.hasCustomFace
                    : styleIndex >= 0 && styleIndex < watch.styleCount;
            if (valid) {
                watch.screenIndex = styleIndex;
                watch.screenType = source;
            }
            listener.onScreenStyleDataChange(
                    screenStyle(watch, valid ? EScreenStyle.SETTING_SUCCESS : EScreenStyle.SETTING_FAIL));
        });
    }

    private static ScreenStyleData screenStyle(SimulatedWatch watch, EScreenStyle status) {
        ScreenStyleData data = new ScreenStyleData();
        data.setStatus(status);
        data.setScreenIndex(watch.screenIndex);
        data.setScreenType(watch.screenType);
        data.setWatchIDArr(watch.watchIds.clone());
        return data;
    }

    /** Announces a watch face transfer (UiUpdateUtil.startSetUiStream). The flag is not used. */
    public void startUiUpdate(IBleWriteResponse response, boolean flag) {
        command(response, watch -> link.uiUpdating = true);
    }

    public void endUiUpdate(IBleWriteResponse response) {
        command(response, watch -> link.uiUpdating = false);
    }

    // ---- Health history ----

    /**
     * The combined read of watches before protocol version 3, over the last watchDay days (oldest
     * first): the sleeps, then the five-minute packets and half-hour summaries. It has no write
     * response, so without a verified link nothing answers.
     */
    public void readAllHealthData(IAllHealthDataListener listener, int watchDay) {
        link.later(() -> {
            if (link.readiness() != WatchLink.OK) {
                return;
            }
            SimulatedWatch watch = link.connected;
            LocalDateTime now = link.now();
            List<LocalDate> days = days(watchDay, now);
            for (int i = 0; i < days.size(); i++) {
                LocalDate day = days.get(i);
                for (SleepData sleep : watch.records.sleep(day, now)) {
                    listener.onSleepDataChange(day.toString(), sleep);
                }
                listener.onProgress(0.5f * (i + 1) / days.size());
            }
            listener.onReadSleepComplete();
            for (int i = 0; i < days.size(); i++) {
                LocalDate day = days.get(i);
                for (OriginData packet : watch.records.fiveMinuteLegacy(day, now)) {
                    listener.onOringinFiveMinuteDataChange(packet);
                }
                OriginHalfHourData halfHour = watch.records.halfHour(day, now);
                if (halfHour != null) {
                    listener.onOringinHalfHourDataChange(halfHour);
                }
                listener.onProgress(0.5f + 0.5f * (i + 1) / days.size());
            }
            listener.onReadOriginComplete();
        });
    }

    /** The sleeps of the last watchDay days, oldest first. */
    public void readSleepData(IBleWriteResponse response, ISleepDataListener listener, int watchDay) {
        command(response, watch -> {
            LocalDateTime now = link.now();
            List<LocalDate> days = days(watchDay, now);
            for (int i = 0; i < days.size(); i++) {
                String date = days.get(i).toString();
                listener.onSleepProgressDetail(date, i);
                for (SleepData sleep : watch.records.sleep(days.get(i), now)) {
                    listener.onSleepDataChange(date, sleep);
                }
                listener.onSleepProgress((i + 1f) / days.size());
            }
            listener.onReadSleepComplete();
        });
    }

    /** Today's totals so far, summed from today's half-hour records. */
    public void readSportStep(IBleWriteResponse response, ISportDataListener listener) {
        command(response, watch -> {
            LocalDateTime now = link.now();
            listener.onSportDataChange(watch.records.steps(now.toLocalDate(), now));
        });
    }

    /**
     * Per day of the last watchDay days (oldest first): the five-minute packets, the half-hour
     * summaries, and the HRV and blood-oxygen readings where the watch has those functions. Watches
     * before protocol version 3 answer UNSUPPORTED.
     */
    public void readOriginData(IBleWriteResponse response, IOriginData3Listener listener, int watchDay) {
        command(response, watch -> watch.originProtocolVersion >= 3, watch -> {
            LocalDateTime now = link.now();
            List<LocalDate> days = days(watchDay, now);
            for (int i = 0; i < days.size(); i++) {
                LocalDate day = days.get(i);
                List<OriginData3> packets = watch.records.fiveMinute3(day, now);
                listener.onReadOriginProgressDetail(daysAgo(day, now), day.toString(), packets.size(), packets.size());
                if (!packets.isEmpty()) {
                    listener.onOriginFiveMinuteListDataChange(packets);
                }
                OriginHalfHourData halfHour = watch.records.halfHour(day, now);
                if (halfHour != null) {
                    listener.onOriginHalfHourDataChange(halfHour);
                }
                List<HRVOriginData> hrv = watch.capabilities.isSupportHRV() ? watch.records.hrv(day, now) : List.of();
                if (!hrv.isEmpty()) {
                    listener.onOriginHRVOriginListDataChange(hrv);
                }
                List<Spo2hOriginData> spo2 = watch.capabilities.isSupportSpo2h() ? watch.records.spo2(day, now) : List.of();
                if (!spo2.isEmpty()) {
                    listener.onOriginSpo2OriginListDataChange(spo2);
                }
                listener.onReadOriginProgress((i + 1f) / days.size());
            }
            listener.onReadOriginComplete();
        });
    }

    /**
     * The sport sessions of the last sportModelDay days (watchDay when the watch gives none), oldest
     * first: each head, then its items. Watches without a sport model answer UNSUPPORTED.
     */
    public void readSportModelOrigin(IBleWriteResponse response, ISportModelOriginListener listener) {
        command(response, SimulatedWatch::hasSportModel, watch -> {
            LocalDateTime now = link.now();
            int keptDays = Math.max(1, watch.sportModelDay > 0 ? watch.sportModelDay : watch.watchDay);
            List<SportSession> sessions = watch.records.sportSessions(now.toLocalDate().minusDays(keptDays - 1), now);
            for (int i = 0; i < sessions.size(); i++) {
                SportSession session = sessions.get(i);
                listener.onReadOriginProgressDetail(daysAgo(session.day, now), session.day.toString(),
                        sessions.size(), i + 1);
                listener.onHeadChangeListListener(session.head);
                if (!session.items.isEmpty()) {
                    listener.onItemChangeListListener(session.items);
                }
                listener.onReadOriginProgress((i + 1f) / sessions.size());
            }
            if (sessions.isEmpty()) {
                listener.onReadOriginProgress(1f);
            }
            listener.onReadOriginComplete();
        });
    }

    /**
     * The body temperatures of the days the setting covers, from its start day (0 is today) back
     * to its watch day, the first day from its start position. Watches without temperature reading
     * answer UNSUPPORTED.
     */
    public void readTemptureDataBySetting(IBleWriteResponse response, ITemptureDataListener listener,
            ReadOriginSetting setting) {
        command(response, watch -> watch.capabilities.isSupportReadTempture(), watch -> {
            LocalDateTime now = link.now();
            ReadOriginSetting read = setting != null ? setting : new ReadOriginSetting(0, 1, false, watch.watchDay);
            int keptDays = read.getWatchDay() > 0 ? read.getWatchDay() : watch.watchDay;
            int firstDay = Math.max(0, read.getDay());
            int lastDay = read.isOnlyReadOneDay() ? firstDay : Math.max(firstDay, keptDays - 1);
            for (int daysAgo = firstDay; daysAgo <= lastDay; daysAgo++) {
                LocalDate day = now.toLocalDate().minusDays(daysAgo);
                List<TemptureData> readings = watch.records.temperature(day, now);
                if (daysAgo == firstDay && read.getPosition() > 1) {
                    readings = readings.subList(Math.min(readings.size(), read.getPosition() - 1), readings.size());
                }
                listener.onReadOriginProgressDetail(daysAgo, day.toString(), readings.size(), readings.size());
                if (!readings.isEmpty()) {
                    listener.onTemptureDataListDataChange(new ArrayList<>(readings));
                }
                listener.onReadOriginProgress((daysAgo - firstDay + 1f) / (lastDay - firstDay + 1));
            }
            listener.onReadOriginComplete();
        });
    }

    /**
     * The on-demand measurements taken at or after sinceEpochSeconds, one list per kind that was
     * requested (ALL asks for every kind) and that the watch keeps, in the kinds' declaration
     * order, then onReadComplete. The supported list the app passes is not needed: the watch knows
     * what it keeps. Watches without manual measurement history answer UNSUPPORTED.
     */
    public void readDeviceManualData(IBleWriteResponse response, long sinceEpochSeconds,
            List<DeviceManualDataType> requestTypes, List<DeviceManualDataType> supportedTypes,
            AbsDeviceManualDetectDataListener listener) {
        command(response, watch -> watch.capabilities.isSupportReadDeviceManual(), watch -> {
            LocalDateTime now = link.now();
            int since = (int) Math.max(0, Math.min(Integer.MAX_VALUE, sinceEpochSeconds));
            Set<DeviceManualDataType> asked = requestTypes == null || requestTypes.contains(DeviceManualDataType.ALL)
                    ? EnumSet.allOf(DeviceManualDataType.class)
                    : EnumSet.copyOf(requestTypes);
            List<DeviceManualDataType> kinds = new ArrayList<>();
            for (DeviceManualDataType kind : DeviceManualDataType.values()) {
                if (kind != DeviceManualDataType.ALL && asked.contains(kind) && watch.capabilities.keepsManual(kind)) {
                    kinds.add(kind);
                }
            }
            for (int i = 0; i < kinds.size(); i++) {
                switch (kinds.get(i)) {
                    case BLOOD_PRESSURE:
                        listener.onBloodPressureDataChange(watch.records.manualBloodPressure(since, now));
                        break;
                    case HEART_RATE:
                        listener.onHeartRateDataChange(watch.records.manualHeartRate(since, now));
                        break;
                    case BLOOD_GLUCOSE:
                        listener.onBloodGlucoseDataChange(watch.records.manualBloodGlucose(since, now));
                        break;
                    case BLOOD_OXYGEN:
                        listener.onBloodOxygenDataChange(watch.records.manualBloodOxygen(since, now));
                        break;
                    case BODY_TEMPERATURE:
                        listener.onBodyTemperatureDataChange(watch.records.manualBodyTemperature(since, now));
                        break;
                    case HRV:
                        listener.onHrvManualDataChange(watch.records.manualHrv(since, now));
                        break;
                    default:
                        break;
                }
                listener.onReadProgress((i + 1f) / kinds.size());
            }
            listener.onReadComplete();
        });
    }

    // ---- Helpers ----

    /** A command to the verified watch that every watch supports. */
    private void command(IBleWriteResponse response, Consumer<SimulatedWatch> step) {
        command(response, watch -> true, step);
    }

    /**
     * Answers the write response with NOT_CONNECTED, NOT_VERIFIED or UNSUPPORTED when the command
     * cannot run; otherwise with OK, followed at once by the command's own answers.
     */
    private void command(IBleWriteResponse response, Predicate<SimulatedWatch> supported,
            Consumer<SimulatedWatch> step) {
        link.later(() -> {
            int code = link.readiness();
            if (code == WatchLink.OK && !supported.test(link.connected)) {
                code = WatchLink.UNSUPPORTED;
            }
            response.onResponse(code);
            if (code == WatchLink.OK) {
                step.accept(link.connected);
            }
        });
    }

    /** The last watchDay days up to today, oldest first; at least today. */
    private static List<LocalDate> days(int watchDay, LocalDateTime now) {
        List<LocalDate> days = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        for (int daysAgo = Math.max(1, watchDay) - 1; daysAgo >= 0; daysAgo--) {
            days.add(today.minusDays(daysAgo));
        }
        return days;
    }

    private static int daysAgo(LocalDate day, LocalDateTime now) {
        return (int) ChronoUnit.DAYS.between(day, now.toLocalDate());
    }

    /** One scan; simulation thread only. */
    private static final class Scan {
        final SearchResponse response;
        ScheduledFuture<?> naturalStop;
        boolean finished;
        volatile boolean stopRequested;

        Scan(SearchResponse response) {
            this.response = response;
        }
    }
}
