/*
 * Converts a physiological status configuration between the bridge's string form and the SDK's
 * WomenSetting, with dates carried as year-month-day strings. createForSync cleans sync input: it
 * trims and lowercases the status, throws for "preing" and "mamami", returns null for anything
 * other than "menes" and "preready", and requires the lengths and the start date to pass range and
 * format checks. fromSdk copies whichever fields the SDK status uses, and toSdkWomenSetting writes
 * back only the "menes" and "preready" forms. Every conversion between date strings and TimeData
 * goes through parseIsoDate and formatIsoDate.
 */
package com.bridatra.watch.bridge;

import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.ESex;
import com.evmero.protocol.model.enums.EWomenStatus;
import com.evmero.protocol.model.settings.WomenSetting;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 清洗同步输入后生成生理状态配置
 */
public final class WatchWomenSetting {
    /**
     * The constants are lowercase because normalizeStatus lowercases input before comparing, so "
     * MENES " from a sync call matches STATUS_MENES.
     */
    public static final String STATUS_NONE = "none";
    public static final String STATUS_MENES = "menes";
    public static final String STATUS_PREREADY = "preready";
    public static final String STATUS_PREING = "preing";
    public static final String STATUS_MAMAMI = "mamami";

    /**
     * Checks only the layout of four, two and two digits separated by hyphens. parseIsoDate checks
     * the month and day ranges afterwards.
     */
    private static final Pattern ISO_DATE = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$");

    private final String status;
    private final Integer periodDays;
    private final Integer cycleDays;
    private final String lastPeriodStart;
    private final String dueDate;
    private final String babyBirthday;
    private final String babySex;

    private WatchWomenSetting(
            String status,
            Integer periodDays,
            Integer cycleDays,
            String lastPeriodStart,
            String dueDate,
            String babyBirthday,
            String babySex) {
        this.status = status;
        this.periodDays = periodDays;
        this.cycleDays = cycleDays;
        this.lastPeriodStart = lastPeriodStart;
        this.dueDate = dueDate;
        this.babyBirthday = babyBirthday;
        this.babySex = babySex;
    }

    public static WatchWomenSetting none() {
        return new WatchWomenSetting(STATUS_NONE, null, null, null, null, null, null);
    }

    /**
     * Order matters: the unsupported statuses are checked first, so they raise
     * WOMEN_STATUS_UNSUPPORTED instead of falling into the null return for unknown values. A null
     * status normalizes to null and returns null. Example: status " Menes " with periodDays 5 and
     * cycleDays 28 passes, but periodDays 3 is outside 4 to 28 and returns null.
     */
    public static WatchWomenSetting createForSync(
            String status,
            Integer periodDays,
            Integer cycleDays,
            String lastPeriodStart) {
        String normalizedStatus = normalizeStatus(status);
        if (STATUS_PREING.equals(normalizedStatus) || STATUS_MAMAMI.equals(normalizedStatus)) {
            throw new IllegalArgumentException("WOMEN_STATUS_UNSUPPORTED");
        }
        if (!STATUS_MENES.equals(normalizedStatus) && !STATUS_PREREADY.equals(normalizedStatus)) {
            return null;
        }
        if (periodDays == null || cycleDays == null
                || !isInRange(periodDays, 4, 28)
                || !isInRange(cycleDays, 7, 46)
                || parseIsoDate(lastPeriodStart) == null) {
            return null;
        }
        // The start date is stored trimmed, in the same form parseIsoDate accepted, so
        // toSdkWomenSetting can parse it again.
        return new WatchWomenSetting(normalizedStatus, periodDays, cycleDays, lastPeriodStart.trim(), null, null, null);
    }

    /**
     * Returns null when the setting or its status is null, or when the status has no bridge
     * string. The last period start is read for every status, and unset SDK dates come back as
     * null through formatIsoDate.
     */
    public static WatchWomenSetting fromSdk(WomenSetting setting) {
        if (setting == null || setting.getWomenStatus() == null) {
            return null;
        }
        EWomenStatus sdkStatus = setting.getWomenStatus();
        String status = toBridgeStatus(sdkStatus);
        if (status == null) {
            return null;
        }

        String lastPeriodStart = formatIsoDate(setting.getMenesLasterday());
        Integer periodDays = null;
        Integer cycleDays = null;
        if (sdkStatus == EWomenStatus.MENES
                || sdkStatus == EWomenStatus.PREREADY
                || sdkStatus == EWomenStatus.MAMAMI) {
            int periodValue = setting.getMenseLength();
            int cycleValue = setting.getMenesInterval();
            // The SDK reports lengths as primitive ints, so zero or below is treated as not set
            // and stored as null. A "menes" instance built this way later makes toSdkWomenSetting
            // return null.
            periodDays = periodValue > 0 ? periodValue : null;
            cycleDays = cycleValue > 0 ? cycleValue : null;
        }

        String dueDate = null;
        if (sdkStatus == EWomenStatus.PREING) {
            dueDate = formatIsoDate(setting.getConfinementDay());
        }

        String babyBirthday = null;
        String babySex = null;
        if (sdkStatus == EWomenStatus.MAMAMI) {
            babyBirthday = formatIsoDate(setting.getBabyBirthday());
            ESex sex = setting.getBabySex();
            if (sex == ESex.MAN) {
                babySex = "male";
            } else if (sex == ESex.WOMEN) {
                babySex = "female";
            }
        }

        return new WatchWomenSetting(
                status,
                periodDays,
                cycleDays,
                lastPeriodStart,
                dueDate,
                babyBirthday,
                babySex);
    }

    /**
     * 生理数据同步只面向经期建档；孕期状态不能被写成普通月经记录。
     */
    public WomenSetting toSdkWomenSetting() {
        if (!STATUS_MENES.equals(status) && !STATUS_PREREADY.equals(status)) {
            return null;
        }
        // An instance from none(), or one from fromSdk with a missing start date or length, also
        // returns null here. Callers must therefore handle null even for "menes".
        TimeData startDate = parseIsoDate(lastPeriodStart);
        if (startDate == null || periodDays == null || cycleDays == null) {
            return null;
        }
        EWomenStatus sdkStatus = STATUS_MENES.equals(status)
                ? EWomenStatus.MENES
                : EWomenStatus.PREREADY;
        return new WomenSetting(sdkStatus, periodDays, cycleDays, startDate);
    }

    public String getStatus() {
        return status;
    }

    public Integer getPeriodDays() {
        return periodDays;
    }

    public Integer getCycleDays() {
        return cycleDays;
    }

    public String getLastPeriodStart() {
        return lastPeriodStart;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getBabyBirthday() {
        return babyBirthday;
    }

    public String getBabySex() {
        return babySex;
    }

    private static String normalizeStatus(String status) {
        if (status == null) {
            return null;
        }
        // Locale.US keeps lowercasing independent of the device language, for example the Turkish
        // dotless i rule.
        return status.trim().toLowerCase(Locale.US);
    }

    private static String toBridgeStatus(EWomenStatus status) {
        if (status == EWomenStatus.NONE) {
            return STATUS_NONE;
        }
        if (status == EWomenStatus.MENES) {
            return STATUS_MENES;
        }
        if (status == EWomenStatus.PREREADY) {
            return STATUS_PREREADY;
        }
        if (status == EWomenStatus.PREING) {
            return STATUS_PREING;
        }
        if (status == EWomenStatus.MAMAMI) {
            return STATUS_MAMAMI;
        }
        return null;
    }

    private static TimeData parseIsoDate(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = ISO_DATE.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        // Days up to 31 are accepted for every month, with no per-month or leap-year check, and
        // TimeData receives the numbers as given.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        return new TimeData(year, month, day);
    }

    private static String formatIsoDate(TimeData data) {
        // A component of zero or below marks an unset date and yields null rather than a malformed
        // string.
        if (data == null || data.getYear() <= 0 || data.getMonth() <= 0 || data.getDay() <= 0) {
            return null;
        }
        // Zero-pads to the layout ISO_DATE accepts, so a month of 3 becomes "03" and the formatted
        // value parses back.
        return String.format(
                Locale.US,
                "%04d-%02d-%02d",
                data.getYear(),
                data.getMonth(),
                data.getDay());
    }

    /**
     * Both bounds are inclusive: cycleDays 7 and 46 are accepted, while 6 and 47 are not.
     */
    private static boolean isInRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
