/*
 * Checks that EvmeroManualMetricMapper turns manual measurement rows from the watch into upload
 * drafts. Each row gives at most one draft, built from its last reading that passes the range
 * check. The draft's timestamp is the row's seconds value turned into milliseconds, and its
 * payload is marked with sourceType "manual". A row whose readings all fail the check produces no
 * draft.
 */
package com.bridatra.watch.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;

public class EvmeroManualMetricMapperTest {
    /**
     * Watch timestamps are in seconds; the checks multiply by 1000L, so the product is computed as
     * a long and cannot overflow an int.
     */
    private static final int STAMP = 1_800_000_000;

    private static JsonObject payload(EvmeroManualMetricMapper.Draft draft) {
        return JsonParser.parseString(draft.payloadJson).getAsJsonObject();
    }

    private static HeartRateManualData heartRate(int... rates) {
        HeartRateManualData data = new HeartRateManualData();
        data.setTimeStamp(STAMP);
        data.setRate(rates);
        return data;
    }

    private static BloodPressureManualData bloodPressure(int systolic, int diastolic) {
        BloodPressureManualData data = new BloodPressureManualData();
        data.setTimeStamp(STAMP);
        data.setSystolic(systolic);
        data.setDiastolic(diastolic);
        return data;
    }

    private static HrvManualData hrv(int... values) {
        HrvManualData data = new HrvManualData();
        data.setTimeStamp(STAMP);
        data.setHrv(values);
        return data;
    }

    @Test
    public void aManualRowGivesItsLatestReadingMarkedManual() {
        // Zeros are skipped, so from 72, 0, 80, 0 the draft takes 80, the last non-zero reading.
        List<EvmeroManualMetricMapper.Draft> rates = EvmeroManualMetricMapper.fromHeartRate(List.of(heartRate(72, 0, 80, 0)));
        assertEquals(1, rates.size());
        assertEquals("heart_rate", rates.get(0).metricType);
        assertEquals(STAMP * 1000L, rates.get(0).measuredAtEpochMillis);
        assertEquals(80, payload(rates.get(0)).get("value").getAsInt());
        assertEquals("manual", payload(rates.get(0)).get("sourceType").getAsString());

        // For HRV, the trailing 255 is skipped and 40 is used.
        assertEquals(40, payload(EvmeroManualMetricMapper.fromHrv(List.of(hrv(40, 255))).get(0))
                .get("value").getAsInt());
        // Blood pressure keeps systolic and diastolic as separate payload fields.
        JsonObject pressure = payload(EvmeroManualMetricMapper.fromBloodPressure(List.of(bloodPressure(118, 76))).get(0));
        assertEquals(118, pressure.get("systolic").getAsInt());
        assertEquals(76, pressure.get("diastolic").getAsInt());
    }

    @Test
    public void rowsWithoutAPlausibleReadingAreDropped() {
        // Heart rates 25 and 201 fail the range check, and an all-zero row has nothing to report.
        assertTrue(EvmeroManualMetricMapper.fromHeartRate(List.of(heartRate(0, 0), heartRate(25), heartRate(201))).isEmpty());
        // Pressure rows are dropped when diastolic is not below systolic, when systolic is 310, or
        // when diastolic is 15.
        assertTrue(EvmeroManualMetricMapper.fromBloodPressure(
                List.of(bloodPressure(120, 120), bloodPressure(310, 80), bloodPressure(118, 15))).isEmpty());
        assertTrue(EvmeroManualMetricMapper.fromHrv(List.of(hrv(255, 0))).isEmpty());
        BloodOxygenManualData oxygen = new BloodOxygenManualData();
        oxygen.setTimeStamp(STAMP);
        oxygen.setOxygen(new int[] {101});
        // An oxygen reading above 100 is dropped.
        assertTrue(EvmeroManualMetricMapper.fromBloodOxygen(List.of(oxygen)).isEmpty());
    }
}
