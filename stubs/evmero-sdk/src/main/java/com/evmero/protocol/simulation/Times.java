// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.evmero.protocol.model.datas.TimeData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Turns the watch file's relative times into wall-clock times. A record's moment is either
 * {"minutesAfterLoad": n}, n whole minutes after the file was loaded, {"secondsAfterLoad": n},
 * n seconds after it was loaded, or {"day": d, "<clock key>":
 * "HH:mm[:ss]"}, where d is a number of days before the load day (0 is that day) or a date
 * "yyyy-MM-dd". Without "day", the load day is meant.
 */
final class Times {
    private Times() {
    }

    static LocalDate day(JsonObject record, LocalDate loadDay) {
        return day(record.get("day"), loadDay);
    }

    static LocalDate day(JsonElement value, LocalDate loadDay) {
        if (value == null || value.isJsonNull()) {
            return loadDay;
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return loadDay.minusDays(value.getAsInt());
        }
        return LocalDate.parse(value.getAsString().trim());
    }

    static LocalTime clock(String text) {
        return LocalTime.parse(text.trim());
    }

    static LocalDateTime moment(JsonObject record, String clockKey, LocalDateTime loadedAt) {
        if (Json.has(record, "secondsAfterLoad")) {
            return loadedAt.plusSeconds(record.get("secondsAfterLoad").getAsLong());
        }
        if (Json.has(record, "minutesAfterLoad")) {
            return loadedAt.truncatedTo(ChronoUnit.MINUTES).plusMinutes(record.get("minutesAfterLoad").getAsLong());
        }
        LocalDate day = day(record, loadedAt.toLocalDate());
        String clock = Json.requireText(record, clockKey, "record " + record);
        return day.atTime(clock(clock));
    }

    static TimeData timeData(LocalDateTime time) {
        return new TimeData(time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond());
    }

    static TimeData timeData(LocalDate date) {
        return new TimeData(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    static int epochSeconds(LocalDateTime time) {
        return (int) time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static int minuteOfDay(LocalDateTime time) {
        return time.getHour() * 60 + time.getMinute();
    }
}
