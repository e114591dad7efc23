/*
 * Converts an SDK sleep record, either basic SleepData or its SleepPrecisionData subtype, into a
 * Gson JsonObject through the single entry point build. build writes the date, timestamps and base
 * counters. It then passes the sleep line string to EvmeroSleepLineParser to derive REM, awake and
 * insomnia minutes. For precision records it overrides or adds to those minutes from the device's
 * own fields, and it serializes scores and insomnia windows from buildPrecisionExtra into a string
 * field. Minute fields that may be absent are written only when positive, and dataVersion records
 * which of the two shapes was produced.
 */
package com.bridatra.watch.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.protocol.model.datas.InsomniaTimeData;
import com.evmero.protocol.model.datas.SleepData;
import com.evmero.protocol.model.datas.SleepPrecisionData;
import com.evmero.protocol.model.datas.TimeData;

import java.util.List;

/**
 * 睡眠 payload 构建器。
 *
 * <p>负责将维乐 SDK 的 {@link SleepData} / {@link SleepPrecisionData}
 * 转换为 JSON 格式。基础睡眠和精准睡眠共用同一个入口，
 * 精准睡眠的额外字段（评分、睡眠标签等）通过 {@link #buildPrecisionExtra} 附加。</p>
 */
final class EvmeroSleepPayloadBuilder {

    /**
     * Only the static build entry point is meant to be used, so no instance is ever created.
     */
    private EvmeroSleepPayloadBuilder() {
    }

    /**
     * 从睡眠数据构建 JSON payload。
     *
     * <p>自动判断基础/精准：若实际类型为 {@link SleepPrecisionData} 则提取精准数据，
     * {@code sleepPrecision} 标记和 {@code dataVersion} 相应置位。</p>
     *
     * @param sleepData SDK 返回的睡眠数据（可能是基础或精准子类）
     * @return 睡眠 JSON payload
     * @throws IllegalArgumentException 当 sleepData 为空或缺失必要字段时抛出
     */
    static JsonObject build(SleepData sleepData) {
        // A null record is rejected here, so callers get IllegalArgumentException instead of a
        // NullPointerException from the first getter.
        if (sleepData == null) {
            throw new IllegalArgumentException("sleepData 不能为空");
        }
        // 判断是否为精准睡眠
        boolean precision = sleepData instanceof SleepPrecisionData;
        // 精准睡眠专属指针，非精准时为 null
        SleepPrecisionData precisionData = precision ? (SleepPrecisionData) sleepData : null;
        JsonObject payload = new JsonObject();
        // ── 日期与时间戳 ──
        payload.addProperty("statDate", requireText(sleepData.getDate(), "sleepData.date"));
        payload.addProperty("sleepDownAt", EvmeroRecordPayloadFactory.localDateTimeText(sleepData.getSleepDown()));
        payload.addProperty("sleepUpAt", EvmeroRecordPayloadFactory.localDateTimeText(sleepData.getSleepUp()));
        // ── 基础睡眠指标 ──
        payload.addProperty("totalMinutes", sleepData.getAllSleepTime());
        payload.addProperty("deepSleepMinutes", sleepData.getDeepSleepTime());
        payload.addProperty("lightSleepMinutes", sleepData.getLowSleepTime());
        payload.addProperty("wakeCount", sleepData.getWakeCount());
        payload.addProperty("sleepQuality", sleepData.getSleepQulity());
        // This flag is true exactly when the runtime type is SleepPrecisionData, and it matches
        // the dataVersion chosen at the end.
        payload.addProperty("sleepPrecision", precision);

        // ── 睡眠折线图 ──
        String sleepLine = sleepData.getSleepLine();
        // A null or empty line is left out of the payload but is still handed to the parser below.
        if (sleepLine != null && !sleepLine.isEmpty()) {
            payload.addProperty("sleepLine", sleepLine);
        }

        // ── 睡眠逐点解析：REM / 清醒 / 失眠 ──
        int onepoint = precisionData != null ? precisionData.getOnePointDuration() : 0;
        EvmeroSleepLineParser lineParser = EvmeroSleepLineParser.parse(sleepLine, onepoint);
        // Zero or negative results become null so later steps can tell "not derived" from a real
        // value. For example, if the line yields 0 REM minutes and the precision record has
        // otherDuration 40, remMinutes stays null and the REM key is later written as 40.
        Integer remMinutes = nullableMinutes(lineParser.remMinutes(onepoint));
        Integer awakeMinutes = nullableMinutes(lineParser.awakeMinutes(onepoint));
        Integer insomniaMinutes = nullableMinutes(lineParser.insomniaMinutes(onepoint));

        // ── 精准睡眠专属字段 ──
        if (precisionData != null) {
            payload.addProperty("sleepTag", precisionData.getSleepTag());
            payload.addProperty("accurateType", precisionData.getAccurateType());

            // precision 的其他状态时长（fallback REM）
            if (precisionData.getOtherDuration() > 0) {
                payload.addProperty("otherMinutes", precisionData.getOtherDuration());
            }
            // precision 的失眠时长（优先于折线图计算值）
            if (precisionData.getInsomniaDuration() > 0) {
                // A positive device-reported insomnia duration replaces the line-derived value;
                // otherwise the parsed value is kept.
                insomniaMinutes = precisionData.getInsomniaDuration();
            }
            // precision 的起床时长（清醒部分的补充）
            int getUpDuration = precisionData.getGetUpDuration();
            if (getUpDuration > 0) {
                // Get-up time is added on top of the line-derived awake time, with null counted as
                // 0. For example, 12 awake plus 5 get-up gives 17, and no parsed value plus 5
                // gives 5.
                awakeMinutes = (awakeMinutes != null ? awakeMinutes : 0) + getUpDuration;
            }

            // 将精准睡眠的评分和细节打入 extra JSON
            JsonObject extra = buildPrecisionExtra(sleepData, precisionData);
            // The extra object is stored as a serialized JSON string under sleepExtraJson, not as
            // a nested object.
            if (extra.size() > 0) {
                payload.addProperty("sleepExtraJson", extra.toString());
            }
        }

        // ── 添加可空字段（仅非零时写入）──
        // remMinutes 未从折线图解析出且 precision 有 otherDuration 时使用 otherDuration
        addOptionalMinutes(payload, "remMinutes", remMinutes != null ? remMinutes :
                (precisionData != null && precisionData.getOtherDuration() > 0
                        ? precisionData.getOtherDuration() : null));
        // The awake and insomnia keys are omitted entirely when their value is null or not
        // positive.
        addOptionalMinutes(payload, "awakeMinutes", awakeMinutes);
        addOptionalMinutes(payload, "insomniaMinutes", insomniaMinutes);

        // The version tag follows the same instanceof result as sleepPrecision, so the two fields
        // always agree.
        payload.addProperty("dataVersion", precision ? "evmero-precision-v1" : "evmero-basic-v1");
        return payload;
    }

    /**
     * 构建精准睡眠额外数据 JSON。
     *
     * <p>将精准睡眠的评分、失眠时间、分期模式等细节打入 extra。</p>
     */
    private static JsonObject buildPrecisionExtra(SleepData sleepData,
                                                   SleepPrecisionData precisionData) {
        // The extra object always receives caliFlag, the scores object, the insomnia counters and
        // both mode fields. The time-window keys are added only when present.
        JsonObject extra = new JsonObject();
        // caliFlag comes from the base SleepData getter, not from the precision subtype.
        extra.addProperty("caliFlag", sleepData.getCali_flag());

        // 各项评分
        JsonObject scores = new JsonObject();
        scores.addProperty("getUpScore", precisionData.getGetUpScore());
        scores.addProperty("deepScore", precisionData.getDeepScore());
        scores.addProperty("sleepEfficiencyScore", precisionData.getSleepEfficiencyScore());
        scores.addProperty("fallAsleepScore", precisionData.getFallAsleepScore());
        scores.addProperty("sleepTimeScore", precisionData.getSleepTimeScore());
        extra.add("scores", scores);

        // 失眠细节
        extra.addProperty("insomniaScore", precisionData.getInsomniaScore());
        extra.addProperty("insomniaTimes", precisionData.getInsomniaTimes());
        extra.addProperty("insomniaLength", precisionData.getInsomniaLength());
        extra.addProperty("firstDeepDuration", precisionData.getFirstDeepDuration());

        // 分期模式与失眠时间窗口
        extra.addProperty("deepAndLightMode", precisionData.getDeepAndLightMode());
        extra.addProperty("exitSleepMode", precisionData.getExitSleepMode());
        // The start and stop insomnia times are each written only when non-null, so either one can
        // be missing independently.
        if (precisionData.getStartInsomniaTime() != null) {
            extra.addProperty("startInsomniaTime", precisionData.getStartInsomniaTime());
        }
        if (precisionData.getStopInsomniaTime() != null) {
            extra.addProperty("stopInsomniaTime", precisionData.getStopInsomniaTime());
        }

        // 失眠区间时间对（只记录起止时间）
        List<InsomniaTimeData> insomniaBeanList = precisionData.getInsomniaBeanList();
        if (insomniaBeanList != null && !insomniaBeanList.isEmpty()) {
            JsonArray periodArray = new JsonArray();
            for (InsomniaTimeData item : insomniaBeanList) {
                // Null entries are skipped. If every entry is null the array stays empty, and the
                // size check below leaves insomniaPeriods out.
                if (item == null) {
                    continue;
                }
                JsonObject period = new JsonObject();
                // formatClock maps a null time to an empty string, so each period object always
                // carries both start and end keys.
                period.addProperty("start", formatClock(item.getStartTime()));
                period.addProperty("end", formatClock(item.getStopTime()));
                periodArray.add(period);
            }
            if (periodArray.size() > 0) {
                extra.add("insomniaPeriods", periodArray);
            }
        }
        return extra;
    }

    /**
     * 格式化 TimeData 为 "HH:mm" 字符串。
     */
    private static String formatClock(TimeData timeData) {
        if (timeData == null) {
            return "";
        }
        // Both fields are zero-padded to two digits; for example, hour 7 and minute 5 give
        // "07:05".
        return String.format("%02d:%02d", timeData.getHour(), timeData.getMinute());
    }

    /**
     * Maps a non-positive count to null, which marks a value as "not available" in build.
     */
    private static Integer nullableMinutes(int minutes) {
        return minutes > 0 ? minutes : null;
    }

    private static void addOptionalMinutes(JsonObject payload, String key, Integer minutes) {
        // A value is written only when it is non-null and greater than zero; null, 0 and negatives
        // all drop the key.
        if (minutes != null && minutes > 0) {
            payload.addProperty(key, minutes);
        }
    }

    /**
     * Returns the trimmed text, so "  x " becomes "x". A null or whitespace-only value throws
     * IllegalArgumentException, with the field name in the message.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " 不能为空");
        }
        return value.trim();
    }
}
