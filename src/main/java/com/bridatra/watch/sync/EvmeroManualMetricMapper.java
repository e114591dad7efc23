/*
 * Turns manual-measurement record lists from the SDK into Draft rows of metric type, epoch millis,
 * JSON payload text and quality status. Each from-method drops null records and values failing
 * EvmeroHealthMetricMapper's checks, builds the payload with EvmeroRecordPayloadFactory and tags
 * it with the MANUAL source type. Array readings (heart rate, oxygen, HRV) take their last usable
 * slot, and timestamps go from seconds to millis through epochMillis. Null or empty input returns
 * an immutable empty list; otherwise a new list in input order.
 */
package com.bridatra.watch.sync;

import static com.bridatra.watch.sync.EvmeroHealthMetricMapper.VALID;
import static com.bridatra.watch.sync.EvmeroRecordPayloadFactory.bloodGlucose;
import static com.bridatra.watch.sync.EvmeroRecordPayloadFactory.bloodPressure;
import static com.bridatra.watch.sync.EvmeroRecordPayloadFactory.heartRate;
import static com.bridatra.watch.sync.EvmeroRecordPayloadFactory.scalar;
import static com.bridatra.watch.sync.EvmeroRecordPayloadFactory.withSourceType;
import static com.bridatra.watch.sync.WatchMetricSourceType.MANUAL;

import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps manual-measurement rows from the SDK to metric drafts; each row yields
 * at most one draft from its latest quality-passing value.
 */
public final class EvmeroManualMetricMapper {

    private EvmeroManualMetricMapper() {
    }

    public static List<Draft> fromBloodPressure(List<BloodPressureManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (BloodPressureManualData record : records) {
            if (record == null) continue;
            int systolic = record.getSystolic();
            int diastolic = record.getDiastolic();
            String quality = EvmeroHealthMetricMapper.bloodPressureQualityStatus(systolic, diastolic);
            // Beyond the range check, systolic must exceed diastolic: 120/80 is kept, while 90/90
            // is dropped even though both values are in range.
            if (!VALID.equals(quality) || systolic <= diastolic) continue;
            result.add(new Draft("blood_pressure", epochMillis(record.getTimeStamp()),
                    withSourceType(bloodPressure(systolic, diastolic), MANUAL).toString(), quality));
        }
        return result;
    }

    public static List<Draft> fromHeartRate(List<HeartRateManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (HeartRateManualData record : records) {
            if (record == null) continue;
            // Rates [72, 75, 0] give 75; an all-zero or empty array gives null and the record is
            // skipped.
            Integer value = lastPositive(record.getRate());
            if (value == null) continue;
            // Only 30 to 200 bpm inclusive passes.
            String quality = EvmeroHealthMetricMapper.heartRateQualityStatus(value);
            if (!VALID.equals(quality)) continue;
            result.add(new Draft("heart_rate", epochMillis(record.getTimeStamp()),
                    withSourceType(heartRate(value), MANUAL).toString(), quality));
        }
        return result;
    }

    public static List<Draft> fromBloodOxygen(List<BloodOxygenManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (BloodOxygenManualData record : records) {
            if (record == null) continue;
            // Values from 1 to 100 pass; lastPositive has already ruled out zero, so only values
            // above 100 fail here.
            Integer value = lastPositive(record.getOxygen());
            if (value == null) continue;
            String quality = EvmeroHealthMetricMapper.spo2QualityStatus(value);
            if (!VALID.equals(quality)) continue;
            result.add(new Draft("spo2", epochMillis(record.getTimeStamp()),
                    withSourceType(scalar(value, "%"), MANUAL).toString(), quality));
        }
        return result;
    }

    public static List<Draft> fromBloodGlucose(List<BloodGlucoseManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (BloodGlucoseManualData record : records) {
            if (record == null) continue;
            // Any positive value passes; the payload built below is marked as an estimate.
            double value = record.getBloodGlucoseValue();
            String quality = EvmeroHealthMetricMapper.bloodGlucoseQualityStatus(value);
            if (!VALID.equals(quality)) continue;
            result.add(new Draft("blood_glucose", epochMillis(record.getTimeStamp()),
                    withSourceType(bloodGlucose(value), MANUAL).toString(), quality));
        }
        return result;
    }

    public static List<Draft> fromBodyTemperature(List<BodyTemperatureManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (BodyTemperatureManualData record : records) {
            if (record == null) continue;
            // Must be above 0 and at most 50 to pass.
            double value = record.getTemperature();
            String quality = EvmeroHealthMetricMapper.bodyTemperatureQualityStatus(value);
            if (!VALID.equals(quality)) continue;
            result.add(new Draft("body_temperature", epochMillis(record.getTimeStamp()),
                    withSourceType(scalar(value, "℃"), MANUAL).toString(), quality));
        }
        return result;
    }

    public static List<Draft> fromHrv(List<HrvManualData> records) {
        if (records == null || records.isEmpty()) return Collections.emptyList();
        List<Draft> result = new ArrayList<>();
        for (HrvManualData record : records) {
            if (record == null) continue;
            // Slots equal to 255 are skipped during the search, e.g. [40, 255] gives 40, so the
            // value returned is never 255 and the check below passes it.
            Integer value = lastNonPlaceholder(record.getHrv(), 255);
            if (value == null) continue;
            String quality = EvmeroHealthMetricMapper.hrvQualityStatus(value);
            if (!VALID.equals(quality)) continue;
            result.add(new Draft("hrv", epochMillis(record.getTimeStamp()),
                    withSourceType(scalar(value, "ms"), MANUAL).toString(), quality));
        }
        return result;
    }

    /** Last non-empty slot; an all-zero device day is "no measurement", not 0. */
    static Integer lastPositive(int[] values) {
        if (values == null || values.length == 0) return null;
        // Scans from the end so the latest non-zero slot wins.
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] > 0) return values[i];
        }
        return null;
    }

    /** Last slot that is positive and not the placeholder value. */
    static Integer lastNonPlaceholder(int[] values, int placeholder) {
        if (values == null || values.length == 0) return null;
        for (int i = values.length - 1; i >= 0; i--) {
            int value = values[i];
            if (value > 0 && value != placeholder) return value;
        }
        return null;
    }

    /** Converts SDK seconds to millis; non-positive stamps map to 0. */
    static long epochMillis(int timeStampSeconds) {
        // Multiplying by a long literal keeps the product in long range: 1700000000 seconds gives
        // 1700000000000 ms, which would overflow as int.
        return timeStampSeconds <= 0 ? 0L : timeStampSeconds * 1000L;
    }

    /**
     * Immutable row; the package-private constructor limits creation to this package.
     */
    public static final class Draft {
        public final String metricType;
        public final long measuredAtEpochMillis;
        public final String payloadJson;
        public final String qualityStatus;

        Draft(String metricType, long measuredAtEpochMillis,
                String payloadJson, String qualityStatus) {
            this.metricType = metricType;
            this.measuredAtEpochMillis = measuredAtEpochMillis;
            this.payloadJson = payloadJson;
            this.qualityStatus = qualityStatus;
        }
    }
}
