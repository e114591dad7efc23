// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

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
import com.evmero.protocol.model.datas.InsomniaTimeData;
import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.SleepPrecisionData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import com.evmero.protocol.model.datas.SportData;
import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginItemData;
import com.evmero.protocol.model.datas.TemptureData;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.model.enums.EBloodGlucoseRisk;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;

/**
 * The health records a simulated watch holds, from the "records" object of its entry in the watch
 * file. A record exists on the watch only once its moment has passed: one dated later than now is
 * not yet measured and is not read. Reads build fresh SDK objects from the records each time.
 */
public final class HealthRecords {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final List<Entry> sleep = new ArrayList<>();
    private final List<Entry> fiveMinute = new ArrayList<>();
    private final List<Entry> halfHour = new ArrayList<>();
    private final List<Entry> hrv = new ArrayList<>();
    private final List<Entry> spo2 = new ArrayList<>();
    private final List<Entry> sportSessions = new ArrayList<>();
    private final List<Entry> temperature = new ArrayList<>();
    private final List<Entry> manual = new ArrayList<>();

    HealthRecords(JsonObject records, LocalDateTime loadedAt) {
        LocalDate loadDay = loadedAt.toLocalDate();
        for (JsonObject json : Json.objects(records, "sleep")) {
            LocalDate day = Times.day(json, loadDay);
            LocalTime upClock = Times.clock(Json.requireText(json, "sleepUp", "sleep " + json));
            LocalTime downClock = Times.clock(Json.requireText(json, "sleepDown", "sleep " + json));
            LocalDateTime up = day.atTime(upClock);
            // A sleep that starts later in the day than it ends began the evening before.
            LocalDateTime down = downClock.isBefore(upClock)
                    ? day.atTime(downClock)
                    : day.minusDays(1).atTime(downClock);
            sleep.add(new Entry(json, down, up, day));
        }
        addPoints(fiveMinute, Json.objects(records, "fiveMinute"), loadedAt);
        addPoints(halfHour, Json.objects(records, "halfHour"), loadedAt);
        addPoints(hrv, Json.objects(records, "hrv"), loadedAt);
        addPoints(spo2, Json.objects(records, "spo2"), loadedAt);
        addPoints(temperature, Json.objects(records, "temperature"), loadedAt);
        for (JsonObject json : Json.objects(records, "sportSessions")) {
            LocalDateTime start = Times.moment(json, "start", loadedAt);
            int minutes = Json.integer(json, "durationMinutes", 0);
            if (minutes <= 0) {
                throw new IllegalArgumentException("sport session " + json + ": \"durationMinutes\" must be positive");
            }
            sportSessions.add(new Entry(json, start, start.plusMinutes(minutes), start.toLocalDate()));
        }
        for (JsonObject json : Json.objects(records, "manual")) {
            Json.constant(DeviceManualDataType.class, Json.requireText(json, "type", "manual record " + json));
            LocalDateTime at = Times.moment(json, "time", loadedAt);
            manual.add(new Entry(json, at, at, at.toLocalDate()));
        }
        for (List<Entry> list : List.of(sleep, fiveMinute, halfHour, hrv, spo2, sportSessions, temperature, manual)) {
            list.sort(Comparator.comparing(entry -> entry.start));
        }
    }

    private static void addPoints(List<Entry> target, List<JsonObject> records, LocalDateTime loadedAt) {
        for (JsonObject json : records) {
            LocalDateTime at = Times.moment(json, "time", loadedAt);
            target.add(new Entry(json, at, at, at.toLocalDate()));
        }
    }

    /** Erases every record measured by now. Records still to come stay and appear in due time. */
    public void clear(LocalDateTime now) {
        for (List<Entry> list : List.of(sleep, fiveMinute, halfHour, hrv, spo2, sportSessions, temperature, manual)) {
            list.removeIf(entry -> !entry.end.isAfter(now));
        }
    }

    public List<SleepData> sleep(LocalDate day, LocalDateTime now) {
        List<SleepData> result = new ArrayList<>();
        for (Entry entry : measured(sleep, day, now)) {
            JsonObject json = entry.json;
            boolean precise = Json.has(json, "precision");
            SleepData data = precise ? new SleepPrecisionData() : new SleepData();
            int deep = Json.integer(json, "deepMinutes", 0);
            int light = Json.integer(json, "lightMinutes", 0);
            data.setDate(day.toString());
            data.setSleepDown(Times.timeData(entry.start));
            data.setSleepUp(Times.timeData(entry.end));
            data.setSleepLine(Json.text(json, "sleepLine", ""));
            data.setAllSleepTime(Json.integer(json, "totalMinutes", deep + light));
            data.setDeepSleepTime(deep);
            data.setLowSleepTime(light);
            data.setWakeCount(Json.integer(json, "wakeCount", 0));
            data.setSleepQulity(Json.integer(json, "quality", 0));
            data.setCali_flag(Json.integer(json, "caliFlag", 0));
            if (precise) {
                fillPrecision((SleepPrecisionData) data, Json.object(json, "precision"), entry);
            }
            result.add(data);
        }
        return result;
    }

    private static void fillPrecision(SleepPrecisionData data, JsonObject json, Entry sleep) {
        data.setOnePointDuration(Json.integer(json, "onePointDuration", 60));
        data.setGetUpDuration(Json.integer(json, "getUpDuration", 0));
        data.setOtherDuration(Json.integer(json, "otherDuration", 0));
        data.setSleepTag(Json.integer(json, "sleepTag", 0));
        data.setAccurateType(Json.integer(json, "accurateType", 0));
        data.setGetUpScore(Json.integer(json, "getUpScore", 0));
        data.setDeepScore(Json.integer(json, "deepScore", 0));
        data.setSleepEfficiencyScore(Json.integer(json, "sleepEfficiencyScore", 0));
        data.setFallAsleepScore(Json.integer(json, "fallAsleepScore", 0));
        data.setSleepTimeScore(Json.integer(json, "sleepTimeScore", 0));
        data.setInsomniaScore(Json.integer(json, "insomniaScore", 0));
        data.setFirstDeepDuration(Json.integer(json, "firstDeepDuration", 0));
        data.setDeepAndLightMode(Json.integer(json, "deepAndLightMode", 0));
        data.setExitSleepMode(Json.integer(json, "exitSleepMode", 0));
        // The insomnia totals and the first start and last stop follow from the periods listed.
        List<InsomniaTimeData> periods = new ArrayList<>();
        int minutes = 0;
        LocalDateTime first = null;
        LocalDateTime last = null;
        for (JsonObject period : Json.objects(json, "insomnia")) {
            LocalDateTime start = withinSleep(Json.requireText(period, "start", "insomnia " + period), sleep);
            LocalDateTime stop = withinSleep(Json.requireText(period, "stop", "insomnia " + period), sleep);
            InsomniaTimeData item = new InsomniaTimeData();
            item.setStartTime(Times.timeData(start));
            item.setStopTime(Times.timeData(stop));
            periods.add(item);
            minutes += (int) Math.max(0, Duration.between(start, stop).toMinutes());
            first = first == null ? start : first;
            last = stop;
        }
        data.setInsomniaBeanList(periods);
        data.setInsomniaTimes(periods.size());
        data.setInsomniaLength(minutes);
        data.setInsomniaDuration(minutes);
        data.setStartInsomniaTime(first == null ? null : first.format(CLOCK));
        data.setStopInsomniaTime(last == null ? null : last.format(CLOCK));
    }

    private static LocalDateTime withinSleep(String clock, Entry sleep) {
        LocalDateTime time = sleep.start.toLocalDate().atTime(Times.clock(clock));
        return time.isBefore(sleep.start) ? time.plusDays(1) : time;
    }

    /** The day's five-minute packets in the form of protocol version 3 and above. */
    public List<OriginData3> fiveMinute3(LocalDate day, LocalDateTime now) {
        List<OriginData3> result = new ArrayList<>();
        for (OriginData data : fiveMinute(day, now, true)) {
            result.add((OriginData3) data);
        }
        return result;
    }

    /** The day's five-minute packets in the form of the protocol versions before 3. */
    public List<OriginData> fiveMinuteLegacy(LocalDate day, LocalDateTime now) {
        return fiveMinute(day, now, false);
    }

    /** A packet's number is its five-minute slot of the day, from 1. */
    private List<OriginData> fiveMinute(LocalDate day, LocalDateTime now, boolean version3) {
        List<Entry> entries = measured(fiveMinute, day, now);
        List<OriginData> result = new ArrayList<>();
        for (Entry entry : entries) {
            JsonObject json = entry.json;
            OriginData data = version3 ? new OriginData3() : new OriginData();
            data.setDate(day.toString());
            data.setmTime(Times.timeData(entry.end));
            data.setPackageNumber(Times.minuteOfDay(entry.end) / 5 + 1);
            data.setAllPackage(entries.size());
            data.setRateValue(Json.integer(json, "rate", 0));
            data.setHighValue(Json.integer(json, "systolic", 0));
            data.setLowValue(Json.integer(json, "diastolic", 0));
            data.setStepValue(Json.integer(json, "step", 0));
            data.setSportValue(Json.integer(json, "sport", 0));
            data.setWear(Json.integer(json, "wear", 1));
            data.setTemperature(Json.number(json, "temperature", 0));
            if (version3) {
                OriginData3 data3 = (OriginData3) data;
                data3.setBloodGlucose(Json.number(json, "bloodGlucose", 0));
                data3.setMet((float) Json.number(json, "met", 0));
                data3.setBaseTemperature(Json.number(json, "baseTemperature", 0));
                data3.setOxygens(orEmpty(Json.ints(json, "oxygens")));
                data3.setPpgs(orEmpty(Json.ints(json, "ppgs")));
            }
            result.add(data);
        }
        return result;
    }

    /** The day's half-hour summaries, or null when the watch has none for that day. */
    public OriginHalfHourData halfHour(LocalDate day, LocalDateTime now) {
        List<Entry> entries = measured(halfHour, day, now);
        if (entries.isEmpty()) {
            return null;
        }
        List<HalfHourRateData> rates = new ArrayList<>();
        List<HalfHourBpData> pressures = new ArrayList<>();
        List<HalfHourSportData> sports = new ArrayList<>();
        int allStep = 0;
        for (Entry entry : entries) {
            JsonObject json = entry.json;
            if (Json.has(json, "rate")) {
                HalfHourRateData rate = new HalfHourRateData();
                rate.setDate(day.toString());
                rate.setTime(Times.timeData(entry.end));
                rate.setRateValue(Json.integer(json, "rate", 0));
                rate.setEcgCount(Json.integer(json, "ecgCount", 0));
                rate.setPpgCount(Json.integer(json, "ppgCount", 0));
                rates.add(rate);
            }
            if (Json.has(json, "systolic")) {
                HalfHourBpData pressure = new HalfHourBpData();
                pressure.setDate(day.toString());
                pressure.setTime(Times.timeData(entry.end));
                pressure.setHighValue(Json.integer(json, "systolic", 0));
                pressure.setLowValue(Json.integer(json, "diastolic", 0));
                pressures.add(pressure);
            }
            if (Json.has(json, "step") || Json.has(json, "sport")) {
                HalfHourSportData sport = new HalfHourSportData();
                sport.setDate(day.toString());
                sport.setTime(Times.timeData(entry.end));
                sport.setStepValue(Json.integer(json, "step", 0));
                sport.setSportValue(Json.integer(json, "sport", 0));
                sport.setDisValue(Json.number(json, "distanceKm", 0));
                sport.setCalValue(Json.number(json, "kcal", 0));
                sports.add(sport);
                allStep += sport.getStepValue();
            }
        }
        OriginHalfHourData data = new OriginHalfHourData();
        data.setDate(day.toString());
        data.setHalfHourRateDatas(rates);
        data.setHalfHourBps(pressures);
        data.setHalfHourSportDatas(sports);
        data.setAllStep(allStep);
        return data;
    }

    /** The day's HRV readings; a reading's number is its minute of the day, from 1. */
    public List<HRVOriginData> hrv(LocalDate day, LocalDateTime now) {
        List<HRVOriginData> result = new ArrayList<>();
        for (Entry entry : measured(hrv, day, now)) {
            HRVOriginData data = new HRVOriginData();
            data.setDate(day.toString());
            data.setmTime(Times.timeData(entry.end));
            data.setCurrentPackNumber(Times.minuteOfDay(entry.end) + 1);
            data.setHrvValue(Json.integer(entry.json, "value", 255));
            result.add(data);
        }
        return result;
    }

    /** The day's blood-oxygen readings; a reading's number is its minute of the day, from 1. */
    public List<Spo2hOriginData> spo2(LocalDate day, LocalDateTime now) {
        List<Entry> entries = measured(spo2, day, now);
        List<Spo2hOriginData> result = new ArrayList<>();
        for (Entry entry : entries) {
            JsonObject json = entry.json;
            Spo2hOriginData data = new Spo2hOriginData();
            data.setDate(day.toString());
            data.setmTime(Times.timeData(entry.end));
            data.setAllPackNumner(entries.size());
            data.setCurrentPackNumber(Times.minuteOfDay(entry.end) + 1);
            data.setOxygenValue(Json.integer(json, "oxygen", 0));
            data.setHeartValue(Json.integer(json, "heart", 0));
            data.setSportValue(Json.integer(json, "sport", 0));
            data.setStepValue(Json.integer(json, "step", 0));
            data.setApneaResult(Json.integer(json, "apnea", 0));
            data.setIsHypoxia(Json.integer(json, "hypoxia", 0));
            data.setHypoxiaTime(Json.integer(json, "hypoxiaTime", 0));
            data.setHypopnea(Json.integer(json, "hypopnea", 0));
            data.setCardiacLoad(Json.integer(json, "cardiacLoad", 0));
            data.sethRVariation(Json.integer(json, "hrVariation", 0));
            data.setRespirationRate(Json.integer(json, "respirationRate", 0));
            data.setTemp1(Json.integer(json, "temp1", 0));
            result.add(data);
        }
        return result;
    }

    public List<TemptureData> temperature(LocalDate day, LocalDateTime now) {
        List<TemptureData> result = new ArrayList<>();
        for (Entry entry : measured(temperature, day, now)) {
            TemptureData data = new TemptureData();
            data.setmTime(Times.timeData(entry.end));
            data.setTempture(Json.number(entry.json, "value", 0));
            result.add(data);
        }
        return result;
    }

    /** Today's totals: the sums of today's half-hour step, distance and calorie values so far. */
    public SportData steps(LocalDate today, LocalDateTime now) {
        int step = 0;
        double distance = 0;
        double kcal = 0;
        for (Entry entry : measured(halfHour, today, now)) {
            step += Json.integer(entry.json, "step", 0);
            distance += Json.number(entry.json, "distanceKm", 0);
            kcal += Json.number(entry.json, "kcal", 0);
        }
        SportData data = new SportData();
        data.setStep(step);
        data.setDis(Math.round(distance * 1000) / 1000.0);
        data.setKcal(Math.round(kcal * 10) / 10.0);
        return data;
    }

    /** Sport sessions that started on or after the given day and have ended by now, oldest first. */
    public List<SportSession> sportSessions(LocalDate firstDay, LocalDateTime now) {
        List<SportSession> result = new ArrayList<>();
        for (Entry entry : sportSessions) {
            if (entry.day.isBefore(firstDay) || entry.end.isAfter(now)) {
                continue;
            }
            JsonObject json = entry.json;
            int pauseSeconds = Json.integer(json, "pauseSeconds", 0);
            int elapsed = (int) Duration.between(entry.start, entry.end).getSeconds();
            double distance = Json.number(json, "distanceKm", 0);
            int sportType = Json.integer(json, "sportType", 0);
            List<SportModelOriginItemData> items = new ArrayList<>();
            for (JsonObject itemJson : Json.objects(json, "items")) {
                String clock = Json.requireText(itemJson, "time", "item " + itemJson);
                LocalDateTime at = entry.start.toLocalDate().atTime(Times.clock(clock));
                SportModelOriginItemData item = new SportModelOriginItemData();
                item.setDate(at.toLocalDate().toString());
                item.setTime(Times.timeData(at));
                item.setRateValue(Json.integer(itemJson, "rate", 0));
                item.setStepValue(Json.integer(itemJson, "step", 0));
                items.add(item);
            }
            SportModelOriginHeadData head = new SportModelOriginHeadData();
            head.setDate(entry.day.toString());
            head.setSportType(sportType);
            head.setStartTime(Times.timeData(entry.start));
            head.setStopTime(Times.timeData(entry.end));
            head.setSportDuration(elapsed);
            head.setSportTime(Math.max(0, elapsed - pauseSeconds));
            head.setStepCount(Json.integer(json, "steps", 0));
            head.setDistance(distance);
            head.setKcals(Json.number(json, "kcal", 0));
            head.setAverRate(Json.integer(json, "avgRate", 0));
            head.setPauseCount(Json.integer(json, "pauseCount", 0));
            head.setPauseTime(pauseSeconds);
            // Seconds per km; 0 when no distance was covered.
            head.setPeisu(distance > 0 ? (int) Math.round(head.getSportTime() / distance) : 0);
            head.setOxsporttimes(Json.integer(json, "oxygenMeasurements", 0));
            head.setRecordCount(items.size());
            head.setDataType(Json.integer(json, "dataType", 0));
            head.setCrc(Json.integer(json, "crc", checksum(entry.start + "|" + entry.end + "|" + sportType)));
            result.add(new SportSession(head, items, entry.day));
        }
        return result;
    }

    /** A 16-bit checksum over the session's identity, so the same session always has the same crc. */
    private static int checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) (crc.getValue() & 0xFFFF);
    }

    public List<BloodPressureManualData> manualBloodPressure(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.BLOOD_PRESSURE, sinceSeconds, now, entry -> {
            BloodPressureManualData data = new BloodPressureManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setSystolic(Json.integer(entry.json, "systolic", 0));
            data.setDiastolic(Json.integer(entry.json, "diastolic", 0));
            data.setHeartRate(Json.integer(entry.json, "heartRate", 0));
            data.setMeasurementMode(Json.integer(entry.json, "measurementMode", 0));
            data.setTestStatus(Json.integer(entry.json, "testStatus", 0));
            data.setResultCredibility(Json.integer(entry.json, "resultCredibility", 0));
            return data;
        });
    }

    public List<HeartRateManualData> manualHeartRate(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.HEART_RATE, sinceSeconds, now, entry -> {
            HeartRateManualData data = new HeartRateManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setRate(orEmpty(Json.ints(entry.json, "values")));
            return data;
        });
    }

    public List<BloodOxygenManualData> manualBloodOxygen(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.BLOOD_OXYGEN, sinceSeconds, now, entry -> {
            BloodOxygenManualData data = new BloodOxygenManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setOxygen(orEmpty(Json.ints(entry.json, "values")));
            return data;
        });
    }

    public List<BloodGlucoseManualData> manualBloodGlucose(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.BLOOD_GLUCOSE, sinceSeconds, now, entry -> {
            BloodGlucoseManualData data = new BloodGlucoseManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setBloodGlucoseValue(Json.number(entry.json, "value", 0));
            data.setRisk(Json.constant(EBloodGlucoseRisk.class, entry.json, "risk", EBloodGlucoseRisk.NONE));
            return data;
        });
    }

    public List<BodyTemperatureManualData> manualBodyTemperature(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.BODY_TEMPERATURE, sinceSeconds, now, entry -> {
            BodyTemperatureManualData data = new BodyTemperatureManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setTemperature(Json.number(entry.json, "value", 0));
            data.setBaseTemperature(Json.number(entry.json, "baseTemperature", 0));
            return data;
        });
    }

    public List<HrvManualData> manualHrv(int sinceSeconds, LocalDateTime now) {
        return manual(DeviceManualDataType.HRV, sinceSeconds, now, entry -> {
            HrvManualData data = new HrvManualData();
            fillManual(entry, data::setTimeStamp, data::setVersion);
            data.setHrv(orEmpty(Json.ints(entry.json, "values")));
            return data;
        });
    }

    private <T> List<T> manual(DeviceManualDataType type, int sinceSeconds, LocalDateTime now,
            Function<Entry, T> build) {
        List<T> result = new ArrayList<>();
        for (Entry entry : manual) {
            if (Json.constant(DeviceManualDataType.class, entry.json.get("type").getAsString()) != type
                    || entry.end.isAfter(now)
                    || Times.epochSeconds(entry.end) < sinceSeconds) {
                continue;
            }
            result.add(build.apply(entry));
        }
        return result;
    }

    private static void fillManual(Entry entry, IntConsumer timeStamp, IntConsumer version) {
        timeStamp.accept(Times.epochSeconds(entry.end));
        version.accept(Json.integer(entry.json, "version", 1));
    }

    private static List<Entry> measured(List<Entry> entries, LocalDate day, LocalDateTime now) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.day.equals(day) && !entry.end.isAfter(now)) {
                result.add(entry);
            }
        }
        return result;
    }

    private static int[] orEmpty(int[] values) {
        return values == null ? new int[0] : values;
    }

    /** One sport session: its head, its per-minute items and the day it started on. */
    public static final class SportSession {
        public final SportModelOriginHeadData head;
        public final List<SportModelOriginItemData> items;
        public final LocalDate day;

        SportSession(SportModelOriginHeadData head, List<SportModelOriginItemData> items, LocalDate day) {
            this.head = head;
            this.items = items;
            this.day = day;
        }
    }

    /**
     * One record: when it began and when it was measured or ended (the same moment for a single
     * reading), and the day it counts under.
     */
    private static final class Entry {
        final JsonObject json;
        final LocalDateTime start;
        final LocalDateTime end;
        final LocalDate day;

        Entry(JsonObject json, LocalDateTime start, LocalDateTime end, LocalDate day) {
            this.json = json;
            this.start = start;
            this.end = end;
            this.day = day;
        }
    }
}
