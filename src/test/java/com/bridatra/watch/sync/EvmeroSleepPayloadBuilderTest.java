/*
 * Checks how a watch sleep record becomes an upload payload. Totals are copied from the record,
 * and stage minutes are counted from the sleepLine string. A precision record also scales each
 * point by its point duration, adds get-up time to awake minutes, and carries its tag and its
 * scores.
 */
package com.bridatra.watch.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.SleepPrecisionData;
import com.evmero.protocol.model.datas.TimeData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class EvmeroSleepPayloadBuilderTest {

    /**
     * Fills the fields that both record kinds share, using a night that crosses midnight.
     */
    private static <T extends SleepData> T night(T data, String sleepLine) {
        data.setDate("2026-01-02");
        data.setSleepDown(new TimeData(2026, 1, 1, 23, 50, 0));
        data.setSleepUp(new TimeData(2026, 1, 2, 7, 5, 0));
        data.setAllSleepTime(400);
        data.setDeepSleepTime(120);
        data.setLowSleepTime(280);
        data.setWakeCount(1);
        data.setSleepQulity(3);
        data.setSleepLine(sleepLine);
        return data;
    }

    @Test
    public void aBasicSleepCarriesItsNightAndCountsStagesAtAMinuteAPoint() {
        // In the basic record each character is one minute: "0011224" has two 2s, giving 2 REM
        // minutes, and one 4, giving 1 awake minute.
        JsonObject payload = EvmeroSleepPayloadBuilder.build(night(new SleepData(), "0011224"));
        assertEquals("2026-01-02", payload.get("statDate").getAsString());
        // Times are written as local ISO date-times without a zone.
        assertEquals("2026-01-01T23:50:00", payload.get("sleepDownAt").getAsString());
        assertEquals("2026-01-02T07:05:00", payload.get("sleepUpAt").getAsString());
        assertEquals(400, payload.get("totalMinutes").getAsInt());
        assertEquals(120, payload.get("deepSleepMinutes").getAsInt());
        assertEquals(280, payload.get("lightSleepMinutes").getAsInt());
        assertEquals(2, payload.get("remMinutes").getAsInt());
        assertEquals(1, payload.get("awakeMinutes").getAsInt());
        // insomniaMinutes is absent from the basic payload rather than set to 0.
        assertFalse(payload.has("insomniaMinutes"));
        assertFalse(payload.get("sleepPrecision").getAsBoolean());
        assertEquals("evmero-basic-v1", payload.get("dataVersion").getAsString());
    }

    @Test
    public void aPreciseSleepUsesItsPointLengthGetUpTimeAndScores() {
        SleepPrecisionData data = night(new SleepPrecisionData(), "11223344");
        // A 600-second point is 10 minutes. In "11223344", two 2s give 20 REM minutes and two 3s
        // give 20 insomnia minutes. Two 4s give 20 awake minutes, plus the 5-minute get-up
        // duration, for 25.
        data.setOnePointDuration(600);
        data.setGetUpDuration(5);
        data.setSleepTag(1);
        data.setDeepScore(85);
        JsonObject payload = EvmeroSleepPayloadBuilder.build(data);
        assertEquals(20, payload.get("remMinutes").getAsInt());
        assertEquals(20, payload.get("insomniaMinutes").getAsInt());
        assertEquals(25, payload.get("awakeMinutes").getAsInt());
        assertEquals(1, payload.get("sleepTag").getAsInt());
        assertTrue(payload.get("sleepPrecision").getAsBoolean());
        assertEquals("evmero-precision-v1", payload.get("dataVersion").getAsString());
        // Scores travel as a JSON string inside the payload and must be parsed again before they
        // can be read.
        JsonObject extra = JsonParser.parseString(payload.get("sleepExtraJson").getAsString()).getAsJsonObject();
        assertEquals(85, extra.getAsJsonObject("scores").get("deepScore").getAsInt());
    }
}
