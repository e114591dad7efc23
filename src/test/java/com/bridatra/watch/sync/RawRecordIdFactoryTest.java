/*
 * Checks that raw record ids are the lowercase hex SHA-256 of trimmed, pipe-joined canonical
 * fields. The same reading read again gets the same id. A change of device, metric, time, trailing
 * number or factory method gives a different id.
 */
package com.bridatra.watch.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmero.protocol.model.datas.TimeData;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;

public class RawRecordIdFactoryTest {
    private static final String DEVICE = "D4:3A:2C:11:22:33";

    @Test
    public void anIdIsTheLowercaseSha256OfTheTrimmedCanonicalFields() {
        // Pins sha256 to the known SHA-256 digest of "abc", which also fixes lowercase hex as the
        // output form.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                RawRecordIdFactory.sha256("abc"));
        // Device and date are trimmed, and heartRate is written as heart_rate, before the fields
        // are joined with |.
        assertEquals(RawRecordIdFactory.sha256("A1|heart_rate|2026-01-01|3|T"),
                RawRecordIdFactory.historicalMetric(" A1 ", "heartRate", "2026-01-01 ", 3, "T"));
    }

    @Test
    public void aReadingReadAgainKeepsItsIdWhileOtherReadingsGetTheirOwn() {
        // Building the id again from the same inputs gives the same id, so a reading read twice is
        // not queued twice.
        String reading = RawRecordIdFactory.historicalMetric(DEVICE, "spo2", "2026-01-01",
                new TimeData(2026, 1, 1, 8, 30, 0), 102);
        assertEquals(reading, RawRecordIdFactory.historicalMetric(DEVICE, "spo2", "2026-01-01",
                new TimeData(2026, 1, 1, 8, 30, 0), 102));

        long instant = EvmeroRecordPayloadFactory.measuredAtEpochMillis(new TimeData(2026, 1, 1, 8, 30, 0));
        String utc = EvmeroRecordPayloadFactory.utcTimestamp(new TimeData(2026, 1, 1, 8, 30, 0));
        // Changing any single input, or using another factory method on the same reading, must
        // give a distinct id; all eight ids must differ.
        List<String> ids = List.of(
                reading,
                RawRecordIdFactory.historicalMetric(DEVICE, "spo2", "2026-01-01",
                        new TimeData(2026, 1, 1, 8, 30, 0), 103),
                RawRecordIdFactory.historicalMetric(DEVICE, "hrv", "2026-01-01",
                        new TimeData(2026, 1, 1, 8, 30, 0), 102),
                RawRecordIdFactory.historicalMetric("D4:3A:2C:44:55:66", "spo2", "2026-01-01",
                        new TimeData(2026, 1, 1, 8, 30, 0), 102),
                RawRecordIdFactory.realtimeMetric(DEVICE, "spo2", utc),
                RawRecordIdFactory.manualMetric(DEVICE, "spo2", instant),
                RawRecordIdFactory.dailyActivity(DEVICE, "2026-01-01"),
                RawRecordIdFactory.dailyActivity(DEVICE, "2026-01-02"));
        assertEquals(ids.size(), new HashSet<>(ids).size());
        for (String id : ids) {
            // Every id must be exactly 64 lowercase hex characters.
            assertTrue(id, id.matches("[0-9a-f]{64}"));
        }
    }
}
