/*
 * Checks how the payload factory turns watch times into instants. A wall-clock TimeData is read in
 * the phone's default zone. A daily activity is stamped at the last millisecond of its day in a
 * given zone, and it requires a steps value.
 */
package com.bridatra.watch.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evmero.protocol.model.datas.TimeData;

import org.junit.Test;

import java.time.Instant;
import java.time.ZoneId;
import java.util.TimeZone;

public class EvmeroRecordPayloadFactoryTest {

    @Test
    public void theWatchWallClockIsReadInThePhoneZone() {
        TimeZone phoneZone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is switched to UTC+8 only for this test and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            TimeData wallClock = new TimeData(2026, 1, 1, 8, 30, 0);
            // 08:30 at UTC+8 is 00:30 UTC, written with milliseconds and a Z suffix.
            assertEquals("2026-01-01T00:30:00.000Z", EvmeroRecordPayloadFactory.utcTimestamp(wallClock));
            assertEquals(Instant.parse("2026-01-01T00:30:00Z").toEpochMilli(),
                    EvmeroRecordPayloadFactory.measuredAtEpochMillis(wallClock));
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void aDailyActivityIsMeasuredAtTheLastMillisecondOfItsDayAndNeedsAValue() {
        // 23:59:59.999 local time at UTC+8 is 15:59:59.999 UTC.
        assertEquals(Instant.parse("2026-01-01T15:59:59.999Z").toEpochMilli(),
                EvmeroRecordPayloadFactory.activityMeasuredAtEpochMillis("2026-01-01", ZoneId.of("Asia/Shanghai")));
        // Zero steps is a valid value; only a null steps value is refused.
        assertEquals(0, EvmeroRecordPayloadFactory.activityDaily("2026-01-01", 0, null, null, null)
                .get("steps").getAsInt());
        assertThrows(IllegalArgumentException.class,
                () -> EvmeroRecordPayloadFactory.activityDaily("2026-01-01", null, null, null, null));
    }
}
