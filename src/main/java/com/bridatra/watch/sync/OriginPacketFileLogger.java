/*
 * Turns health-sync packets from the watch protocol library into text summaries and sends log
 * lines to logcat and to a fixed set of append-only destination files. formatPacketMessage checks
 * the packet's runtime type and hands it to a per-type formatter. Every formatter uses
 * Locale.ROOT, so numbers and decimals look the same on any device locale. Lines written through
 * emitOriginLine first get the current protocol-version prefix, then go to WatchSdkLog and to each
 * destination file with a timestamp. The version lives in a volatile field that callers set and
 * the writing path reads, and dumpAsync runs queued work one task at a time on a single daemon
 * thread.
 */
package com.bridatra.watch.sync;

import android.content.Context;

import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.HalfHourBpData;
import com.evmero.protocol.model.datas.HalfHourRateData;
import com.evmero.protocol.model.datas.HalfHourSportData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.SleepPrecisionData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.TimeData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 写入 protocol 与 origin 分包日志：logcat + 目标文件。
 */
public final class OriginPacketFileLogger {
    public static final String DUMP_DIRECTORY_NAME = "watch-dumps";
    /**
     * File name handed to OriginDumpPaths by resolveWindowsDesktopDumpFile.
     */
    public static final String DUMP_FILE_NAME = "yishan-watch-origin-packets.log";

    private volatile int sleepReturnedCount;
    /**
     * Unmodifiable copy taken in the constructor. An empty list turns off file output in
     * appendLine and makes logDestinationPaths report the storage as unavailable.
     */
    private final List<File> destinationFiles;
    /**
     * Backed by a single worker thread, so dumps queued by dumpAsync run one after another in the
     * order they were submitted and never overlap.
     */
    private final ExecutorService dumpExecutor;
    /** 写入每行 [PROTOCOL] 前缀的 originProtocolVersion。 */
    private volatile int originProtocolVersion = 0;

    /**
     * List.copyOf throws NullPointerException if the list or any element is null. Because it
     * copies, later changes to the caller's list do not change where lines are written.
     */
    public OriginPacketFileLogger(List<File> destinationFiles) {
        this.destinationFiles = List.copyOf(destinationFiles);
        this.originProtocolVersion = 0;
        // The daemon flag keeps this worker from holding the JVM open on its own. The fixed thread
        // name makes the worker easy to spot in thread dumps.
        this.dumpExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "origin-packet-log");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Builds a logger with an empty destination list, so appendLine writes no file and
     * logDestinationPaths logs the unavailable status.
     */
    public static OriginPacketFileLogger create(Context context) {
        return new OriginPacketFileLogger(Collections.emptyList());
    }

    /**
     * Returns at once and runs dumpNow later on the worker thread. The lambda captures the packet
     * reference rather than a copy, so any change made to the packet before the task runs is what
     * gets seen.
     */
    public void dumpAsync(String command, Object packet) {
        dumpExecutor.execute(() -> dumpNow(command, packet));
    }

    /**
     * Stores the version that later prefixes will use. The watchDay argument plays no part in that
     * stored state.
     */
    public void logProtocolVersion(int watchDay, int originProtocolVersion) {
        this.originProtocolVersion = originProtocolVersion;
    }

    /**
     * The field is volatile, so a version set on a caller thread is visible to the dump worker
     * when it builds its next prefix.
     */
    public void setOriginProtocolVersion(int originProtocolVersion) {
        this.originProtocolVersion = originProtocolVersion;
    }

    /**
     * Logs a single warning when there are no files. Otherwise it logs one info line with the
     * absolute path for each destination file.
     */
    public void logDestinationPaths() {
        if (destinationFiles.isEmpty()) {
            WatchSdkLog.w(WatchSdkLog.ORIGIN, "[STORAGE] status=unavailable");
            return;
        }
        for (File destinationFile : destinationFiles) {
            WatchSdkLog.i(WatchSdkLog.ORIGIN, "[STORAGE] status=ready path=" + destinationFile.getAbsolutePath());
        }
    }

    public void logReadComplete(String stage) {
    }

    public void logSleepComplete(String syncMode, int watchDay) {
    }

    public void logSleepWriteResult(int responseCode) {
    }

    public void logSleepBegin(String syncMode, int watchDay, String apiName) {
    }

    public void logProgressDetail(int day, String date, int allPackage, int currentPackage) {
    }

    public void logProgress(float progress) {
    }

    public void logSleepProgressDetail(String day, int packageNumber) {
    }

    public void logSleepProgress(float progress) {
    }

    public void logSleepReturned(String day, Object sleepData) {
    }

    public void logMetricSource(String sourcePacket, String metrics) {
    }

    public void dumpNow(String command, Object packet) {
    }

    /**
     * Builds the prefix once and sends the same string to logcat and to the files, so both outputs
     * carry identical text. Only the file copy gets a timestamp in front.
     */
    private void emitOriginLine(String body) {
        String prefixed = withProtocolPrefix(body);
        WatchSdkLog.i(WatchSdkLog.ORIGIN, prefixed);
        appendLine(prefixed);
    }

    /**
     * The early return skips timestamp formatting when there is nowhere to write. The UTF-8 bytes
     * are built once and reused for each file. A multi-line body, such as formatHalfHour output,
     * gets one timestamp before its first line only.
     */
    private void appendLine(String line) {
        if (destinationFiles.isEmpty()) {
            return;
        }
        byte[] bytes = (WatchDebugFileLogger.formatBeijingNow() + " " + line + "\n").getBytes(StandardCharsets.UTF_8);
        for (File destinationFile : destinationFiles) {
            appendToFile(destinationFile, bytes);
        }
    }

    /**
     * Reads the volatile version at call time, so a version change takes effect from the next line
     * emitted.
     */
    private String withProtocolPrefix(String line) {
        return formatProtocolPrefix(originProtocolVersion) + " " + line;
    }

    /**
     * For example, version 3 gives "[PROTOCOL originProtocolVersion=3 mode=V3]" and version 0
     * gives "[PROTOCOL originProtocolVersion=0 mode=UNKNOWN]".
     */
    static String formatProtocolPrefix(int originProtocolVersion) {
        return String.format(Locale.ROOT, "[PROTOCOL originProtocolVersion=%d mode=%s]", originProtocolVersion, protocolMode(originProtocolVersion));
    }

    /**
     * Values 3 and above map to V3, 1 and 2 map to LEGACY, and 0 or any negative value maps to
     * UNKNOWN.
     */
    static String protocolMode(int originProtocolVersion) {
        if (originProtocolVersion >= 3) {
            return "V3";
        }
        return originProtocolVersion > 0 ? "LEGACY" : "UNKNOWN";
    }

    /**
     * Creates missing parent directories first. If they still do not exist after mkdirs fails, it
     * logs a warning and skips this file. Each call opens the file in append mode and closes it
     * through try-with-resources. An IOException is logged and not rethrown, so one failing
     * destination does not stop writes to the others.
     */
    private static void appendToFile(File destinationFile, byte[] bytes) {
        File parent = destinationFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            WatchSdkLog.w(WatchSdkLog.ORIGIN, "[STORAGE] status=create_directory_failed path=" + parent.getAbsolutePath());
            return;
        }
        try (FileOutputStream output = new FileOutputStream(destinationFile, true)) {
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            WatchSdkLog.e(WatchSdkLog.ORIGIN, "[STORAGE] status=write_failed path=" + destinationFile.getAbsolutePath(), e);
        }
    }

    static File resolveWindowsDesktopDumpFile() {
        return OriginDumpPaths.resolveWindowsDesktopFile(DUMP_FILE_NAME);
    }

    /**
     * For example, watchDay 2 with version 1 gives "[PROTOCOL] originProtocolVersion=1 mode=LEGACY
     * watchDay=2".
     */
    static String formatProtocolMessage(int watchDay, int originProtocolVersion) {
        return String.format(Locale.ROOT, "[PROTOCOL] originProtocolVersion=%d mode=%s watchDay=%d", originProtocolVersion, protocolMode(originProtocolVersion), watchDay);
    }

    /**
     * Null content prints as an empty data field; any other content is trimmed of leading and
     * trailing whitespace. Overload choice is made at compile time, so a String argument typed as
     * Object goes to the other overload.
     */
    static String formatPacketMessage(String command, String content) {
        return String.format(
                Locale.ROOT,
                "健康数据-返回 type=%s data=%s",
                command,
                content == null ? "" : content.trim()
        );
    }

    /**
     * Lists are checked first, then each packet type in order, and the first match wins.
     * OriginData3 is tested before OriginData, so if it is a subtype it gets the richer format.
     * Null fails every instanceof test and reaches the data=null branch. Unknown types print only
     * their simple class name, unless the command contains "SportModel", in which case their
     * toString is included too. The Spo2h and HRV formatters can return null, so callers may get
     * null back.
     */
    static String formatPacketMessage(String command, Object packet) {
        if (packet instanceof List<?>) {
            return formatListSummary(command, (List<?>) packet);
        }
        if (packet instanceof OriginData3 originData3) {
            return formatOriginData3(command, originData3);
        }
        if (packet instanceof OriginData originData) {
            return formatOriginData(command, originData);
        }
        if (packet instanceof OriginHalfHourData) {
            return formatHalfHour(command, (OriginHalfHourData) packet);
        }
        if (packet instanceof Spo2hOriginData) {
            return formatSpo2(command, (Spo2hOriginData) packet);
        }
        if (packet instanceof HRVOriginData) {
            return formatHrv(command, (HRVOriginData) packet);
        }
        if (packet instanceof BloodPressureManualData) {
            return formatManualBloodPressure(command, (BloodPressureManualData) packet);
        }
        if (packet instanceof HeartRateManualData) {
            return formatManualHeartRate(command, (HeartRateManualData) packet);
        }
        if (packet instanceof BloodGlucoseManualData) {
            return formatManualBloodGlucose(command, (BloodGlucoseManualData) packet);
        }
        if (packet instanceof BloodOxygenManualData) {
            return formatManualBloodOxygen(command, (BloodOxygenManualData) packet);
        }
        if (packet instanceof BodyTemperatureManualData) {
            return formatManualBodyTemperature(command, (BodyTemperatureManualData) packet);
        }
        if (packet instanceof HrvManualData) {
            return formatManualHrv(command, (HrvManualData) packet);
        }
        if (packet instanceof SportModelOriginHeadData) {
            return formatSportModelHead(command, (SportModelOriginHeadData) packet);
        }
        if (packet == null) {
            return String.format(Locale.ROOT, "健康数据-返回 type=%s data=null", command);
        }
        if (command != null && command.contains("SportModel")) {
            return String.format(Locale.ROOT, "健康数据-返回 type=%s class=%s data=%s", command, packet.getClass().getSimpleName(), packet);
        }
        return String.format(Locale.ROOT, "健康数据-返回 type=%s class=%s", command, packet.getClass().getSimpleName());
    }

    /**
     * count is the raw list size, including items of other types. For example, a
     * "Spo2hOriginDataList" with oxygen values 97, 0 and 95 gives count=3 and validOxygen=2.
     */
    private static String formatListSummary(String command, List<?> list) {
        int count = list.size();
        String tag = packetLabelFor(command);
        if ("Spo2hOriginDataList".equals(command)) {
            int valid = 0;
            for (Object item : list) {
                if (item instanceof Spo2hOriginData && ((Spo2hOriginData) item).getOxygenValue() > 0) {
                    valid++;
                }
            }
            return String.format(Locale.ROOT, "%s type=%s count=%d validOxygen=%d", tag, command, count, valid);
        }
        if ("HRVOriginDataList".equals(command)) {
            int valid = 0;
            for (Object item : list) {
                if (item instanceof HRVOriginData) {
                    HRVOriginData hrvData = (HRVOriginData) item;
                    // Uses the same rule as formatHrv. A value of 255 or anything at or below zero
                    // does not count, so values 255, 40 and 0 give validHrv=1.
                    if (hrvData.getHrvValue() != 255 && hrvData.getHrvValue() > 0) {
                        valid++;
                    }
                }
            }
            return String.format(Locale.ROOT, "%s type=%s count=%d validHrv=%d", tag, command, count, valid);
        }
        // For commands such as "ManualHeartRateList", packetLabelFor has already picked the manual
        // label, so only the count is added.
        if (command != null && command.startsWith("Manual") && command.endsWith("List")) {
            return String.format(Locale.ROOT, "%s type=%s count=%d", tag, command, count);
        }
        // This command gets its own label because packetLabelFor would otherwise fall back to the
        // 5-minute label.
        if ("SportModelOriginItemDataList".equals(command)) {
            return String.format(Locale.ROOT, "健康数据[运动模式Item]-返回 type=%s count=%d", command, count);
        }
        return String.format(Locale.ROOT, "%s type=%s count=%d", tag, command, count);
    }

    private static String formatSportModelHead(String command, SportModelOriginHeadData packet) {
        // Takes sportTime when it is positive and falls back to sportDuration otherwise. For
        // example, sportTime 0 with sportDuration 1800 gives durationSec=1800. Both raw fields are
        // still printed next to it.
        int durationSec = packet.getSportTime() > 0 ? packet.getSportTime() : packet.getSportDuration();
        return String.format(
                Locale.ROOT,
                "健康数据[运动模式Head]-返回 type=%s sportType=%d date=%s start=%s stop=%s sportTime=%d sportDuration=%d durationSec=%d steps=%d distanceKm=%.4f kcal=%.2f avgHr=%d pauseCount=%d pauseTime=%d crc=%d peisu=%d oxSportTimes=%d recordCount=%d dataType=%d",
                command,
                packet.getSportType(),
                nullToEmpty(packet.getDate()),
                String.valueOf(packet.getStartTime()),
                String.valueOf(packet.getStopTime()),
                packet.getSportTime(),
                packet.getSportDuration(),
                durationSec,
                packet.getStepCount(),
                packet.getDistance(),
                packet.getKcals(),
                packet.getAverRate(),
                packet.getPauseCount(),
                packet.getPauseTime(),
                packet.getCrc(),
                packet.getPeisu(),
                packet.getOxsporttimes(),
                packet.getRecordCount(),
                packet.getDataType()
        );
    }

    /**
     * pkg shows the current package against the total, for example 3/12. bp shows the high value
     * over the low value.
     */
    private static String formatOriginData(String command, OriginData data) {
        return String.format(
                Locale.ROOT,
                "健康数据[5分钟]-返回 type=%s date=%s time=%s pkg=%d/%d hr=%d bp=%d/%d step=%d sport=%d wear=%d",
                command,
                nullToEmpty(data.getDate()),
                formatClock(data.getmTime()),
                data.getPackageNumber(),
                data.getAllPackage(),
                data.getRateValue(),
                data.getHighValue(),
                data.getLowValue(),
                data.getStepValue(),
                data.getSportValue(),
                data.getWear()
        );
    }

    /**
     * Uses the same layout as formatOriginData plus glucose, temperatures, MET and the oxygen and
     * PPG arrays. The arrays go through arrayText, so a null array prints as "null".
     */
    private static String formatOriginData3(String command, OriginData3 data) {
        return String.format(
                Locale.ROOT,
                "健康数据[5分钟]-返回 type=%s date=%s time=%s pkg=%d/%d hr=%d bp=%d/%d glucose=%.2f temp=%.2f baseTemp=%.2f oxygens=%s ppgs=%s step=%d sport=%d met=%.1f wear=%d",
                command,
                nullToEmpty(data.getDate()),
                formatClock(data.getmTime()),
                data.getPackageNumber(),
                data.getAllPackage(),
                data.getRateValue(),
                data.getHighValue(),
                data.getLowValue(),
                data.getBloodGlucose(),
                data.getTemperature(),
                data.getBaseTemperature(),
                arrayText(data.getOxygens()),
                arrayText(data.getPpgs()),
                data.getStepValue(),
                data.getSportValue(),
                data.getMet(),
                data.getWear()
        );
    }

    /**
     * Writes a header with the size of each list, where a null list counts as 0. Then it adds one
     * newline-separated line per non-null item: heart rate first, then blood pressure, then sport.
     * idx is the position in the original list, so a rate list [a, null, c] gives rateSize=3 and
     * lines for idx=0 and idx=2.
     */
    private static String formatHalfHour(String command, OriginHalfHourData data) {
        List<HalfHourRateData> rateList = data.getHalfHourRateDatas();
        List<HalfHourBpData> bpList = data.getHalfHourBps();
        List<HalfHourSportData> sportList = data.getHalfHourSportDatas();
        StringBuilder text = new StringBuilder();
        text.append(String.format(
                Locale.ROOT,
                "健康数据[30分钟]-返回 type=%s date=%s allStep=%d rateSize=%d bpSize=%d sportSize=%d",
                command,
                nullToEmpty(data.getDate()),
                data.getAllStep(),
                rateList == null ? 0 : rateList.size(),
                bpList == null ? 0 : bpList.size(),
                sportList == null ? 0 : sportList.size()
        ));
        if (rateList != null) {
            for (int index = 0; index < rateList.size(); index++) {
                HalfHourRateData item = rateList.get(index);
                if (item == null) {
                    continue;
                }
                text.append('\n').append(String.format(
                        Locale.ROOT,
                        "健康数据[30分钟]-心率 type=%s idx=%d date=%s time=%s hr=%d ecgCount=%d ppgCount=%d",
                        command,
                        index,
                        nullToEmpty(item.getDate()),
                        formatClock(item.getTime()),
                        item.getRateValue(),
                        item.getEcgCount(),
                        item.getPpgCount()
                ));
            }
        }
        if (bpList != null) {
            for (int index = 0; index < bpList.size(); index++) {
                HalfHourBpData item = bpList.get(index);
                if (item == null) {
                    continue;
                }
                text.append('\n').append(String.format(
                        Locale.ROOT,
                        "健康数据[30分钟]-血压 type=%s idx=%d date=%s time=%s bp=%d/%d",
                        command,
                        index,
                        nullToEmpty(item.getDate()),
                        formatClock(item.getTime()),
                        item.getHighValue(),
                        item.getLowValue()
                ));
            }
        }
        if (sportList != null) {
            for (int index = 0; index < sportList.size(); index++) {
                HalfHourSportData item = sportList.get(index);
                if (item == null) {
                    continue;
                }
                text.append('\n').append(String.format(
                        Locale.ROOT,
                        "健康数据[30分钟]-运动 type=%s idx=%d date=%s time=%s step=%d sport=%d dis=%.3f cal=%.2f",
                        command,
                        index,
                        nullToEmpty(item.getDate()),
                        formatClock(item.getTime()),
                        item.getStepValue(),
                        item.getSportValue(),
                        item.getDisValue(),
                        item.getCalValue()
                ));
            }
        }
        return text.toString();
    }

    /**
     * Returns null when oxygen is 0 or below, so a reading with no oxygen value produces no text
     * at all. pack shows the current pack over the total.
     */
    private static String formatSpo2(String command, Spo2hOriginData data) {
        int oxygenValue = data.getOxygenValue();
        if (oxygenValue <= 0) {
            return null;
        }
        return String.format(
                Locale.ROOT,
                "健康数据[Spo2h]-返回 type=%s date=%s time=%s pack=%d/%d oxygen=%d heart=%d sport=%d step=%d apnea=%d isHypoxia=%d hypoxiaTime=%d hypopnea=%d cardiacLoad=%d hrv=%d respRate=%d temp1=%d",
                command,
                nullToEmpty(data.getDate()),
                formatClock(data.getmTime()),
                data.getCurrentPackNumber(),
                data.getAllPackNumner(),
                oxygenValue,
                data.getHeartValue(),
                data.getSportValue(),
                data.getStepValue(),
                data.getApneaResult(),
                data.getIsHypoxia(),
                data.getHypoxiaTime(),
                data.getHypopnea(),
                data.getCardiacLoad(),
                data.gethRVariation(),
                data.getRespirationRate(),
                data.getTemp1()
        );
    }

    /**
     * Returns null for 255 and for values at or below zero, the same values formatListSummary
     * leaves out of validHrv.
     */
    private static String formatHrv(String command, HRVOriginData data) {
        int hrvValue = data.getHrvValue();
        if (hrvValue == 255 || hrvValue <= 0) {
            return null;
        }
        return String.format(Locale.ROOT, "健康数据[HRV]-返回 type=%s date=%s time=%s pack=%d hrv=%d", command, nullToEmpty(data.getDate()), formatClock(data.getmTime()), data.getCurrentPackNumber(), hrvValue);
    }

    private static String formatManualBloodPressure(String command, BloodPressureManualData data) {
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d mode=%d hr=%d bp=%d/%d status=%d cred=%d", command, data.getTimeStamp(), data.getVersion(), data.getMeasurementMode(), data.getHeartRate(), data.getSystolic(), data.getDiastolic(), data.getTestStatus(), data.getResultCredibility());
    }

    private static String formatManualHeartRate(String command, HeartRateManualData data) {
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d rates=%s", command, data.getTimeStamp(), data.getVersion(), arrayText(data.getRate()));
    }

    private static String formatManualBloodGlucose(String command, BloodGlucoseManualData data) {
        // A null risk prints as an empty string; otherwise the enum constant's name is printed.
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d glucose=%.2f risk=%s", command, data.getTimeStamp(), data.getVersion(), data.getBloodGlucoseValue(), data.getRisk() == null ? "" : data.getRisk().name());
    }

    private static String formatManualBloodOxygen(String command, BloodOxygenManualData data) {
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d oxygens=%s", command, data.getTimeStamp(), data.getVersion(), arrayText(data.getOxygen()));
    }

    private static String formatManualBodyTemperature(String command, BodyTemperatureManualData data) {
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d temp=%.2f baseTemp=%.2f", command, data.getTimeStamp(), data.getVersion(), data.getTemperature(), data.getBaseTemperature());
    }

    private static String formatManualHrv(String command, HrvManualData data) {
        return String.format(Locale.ROOT, "健康数据[手动]-返回 type=%s ts=%d ver=%d hrvs=%s", command, data.getTimeStamp(), data.getVersion(), arrayText(data.getHrv()));
    }

    /**
     * The prefixes are tested in order, and anything that matches none of them, including
     * SportModel commands, falls back to the 5-minute label. For example, "HRVOriginDataList" gets
     * the HRV label, while a null command gets the plain label.
     */
    private static String packetLabelFor(String command) {
        if (command == null) {
            return "健康数据-返回";
        }
        if (command.startsWith("Manual")) {
            return "健康数据[手动]-返回";
        }
        if (command.startsWith("OriginHalfHourData")) {
            return "健康数据[30分钟]-返回";
        }
        if (command.startsWith("Spo2h")) {
            return "健康数据[Spo2h]-返回";
        }
        if (command.startsWith("HRV")) {
            return "健康数据[HRV]-返回";
        }
        return "健康数据[5分钟]-返回";
    }

    /**
     * Each field is zero-padded to two digits, so 7, 5 and 0 give "07:05:00". A null time gives an
     * empty string.
     */
    private static String formatClock(TimeData time) {
        if (time == null) {
            return "";
        }
        return String.format(Locale.ROOT, "%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond());
    }

    /**
     * The returnOrdinal appears after '#'. A null value gives a data=null line, and a
     * non-SleepData object gives its class name and toString. A SleepData value gives the totals
     * and, when present, the sleep-line length. A SleepPrecisionData value also gets the precision
     * fields, and the cast below is guarded by the precision flag.
     */
    private static String formatSleepReturned(String dateCode, Object sleepData, int returnOrdinal) {
        if (sleepData == null) {
            return String.format(Locale.ROOT, "睡眠数据-返回 #%d day=%s data=null", returnOrdinal, dateCode != null ? dateCode : "");
        }
        if (!(sleepData instanceof SleepData)) {
            return String.format(Locale.ROOT, "睡眠数据-返回 #%d day=%s class=%s data=%s", returnOrdinal, dateCode != null ? dateCode : "", sleepData.getClass().getSimpleName(), sleepData);
        }
        SleepData sleep = (SleepData) sleepData;
        boolean precision = sleepData instanceof SleepPrecisionData;
        String kind = precision ? "精准" : "普通";
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(
                Locale.ROOT,
                "睡眠数据-返回 #%d day=%s kind=%s date=%s down=%s up=%s totalMin=%d deep=%d light=%d wake=%d quality=%d",
                returnOrdinal,
                dateCode == null ? "" : dateCode,
                kind,
                sleep.getDate() != null ? sleep.getDate() : "",
                formatDateTime(sleep.getSleepDown()),
                formatDateTime(sleep.getSleepUp()),
                sleep.getAllSleepTime(),
                sleep.getDeepSleepTime(),
                sleep.getLowSleepTime(),
                sleep.getWakeCount(),
                sleep.getSleepQulity()
        ));
        // Only the length of the sleep line is logged, and only when the line is non-empty, so a
        // long curve never floods the log.
        String line = sleep.getSleepLine();
        if (line != null && !line.isEmpty()) {
            sb.append(String.format(Locale.ROOT, " sleepLineLen=%d", line.length()));
        }
        if (precision) {
            SleepPrecisionData p = (SleepPrecisionData) sleepData;
            sb.append(String.format(
                    Locale.ROOT,
                    " accurateType=%d insomniaScore=%d insomniaTimes=%d",
                    p.getAccurateType(),
                    p.getInsomniaScore(),
                    p.getInsomniaTimes()));
        }
        return sb.toString();
    }

    /**
     * Pads the year to four digits and the month and day to two, then adds the clock from
     * formatClock. A null time gives an empty string.
     */
    private static String formatDateTime(TimeData time) {
        if (time == null) {
            return "";
        }
        return String.format(
                Locale.ROOT,
                "%04d-%02d-%02d %s",
                time.getYear(),
                time.getMonth(),
                time.getDay(),
                formatClock(time)
        );
    }

    /**
     * A null array prints as "null" and an empty one as "[]". Values are joined by commas with no
     * spaces, so {1,2,3} gives "[1,2,3]".
     */
    private static String arrayText(int[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(values[index]);
        }
        builder.append(']');
        return builder.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
