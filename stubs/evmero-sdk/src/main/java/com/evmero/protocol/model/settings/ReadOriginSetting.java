// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.settings;

/**
 * Which part of the history a read covers. The app always passes (0, 1, false, watchDay). The
 * simulated watch reads it as: start at day {@code day} (0 is today) and package
 * {@code position} (from 1), read only that day when {@code onlyReadOneDay}, and go back no further
 * than {@code watchDay} days.
 */
public class ReadOriginSetting {
    private final int day;
    private final int position;
    private final boolean onlyReadOneDay;
    private final int watchDay;

    public ReadOriginSetting(int day, int position, boolean onlyReadOneDay, int watchDay) {
        this.day = day;
        this.position = position;
        this.onlyReadOneDay = onlyReadOneDay;
        this.watchDay = watchDay;
    }

    public int getDay() {
        return day;
    }

    public int getPosition() {
        return position;
    }

    public boolean isOnlyReadOneDay() {
        return onlyReadOneDay;
    }

    public int getWatchDay() {
        return watchDay;
    }

    @Override
    public String toString() {
        return "ReadOriginSetting{day=" + day + ", position=" + position + ", onlyReadOneDay=" + onlyReadOneDay
                + ", watchDay=" + watchDay + "}";
    }
}
