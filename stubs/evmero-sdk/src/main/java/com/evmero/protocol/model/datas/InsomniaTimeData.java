// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** One period of insomnia inside a sleep. */
public class InsomniaTimeData {
    private TimeData startTime;
    private TimeData stopTime;

    public InsomniaTimeData() {
    }

    public TimeData getStartTime() {
        return startTime;
    }

    public void setStartTime(TimeData startTime) {
        this.startTime = startTime;
    }

    public TimeData getStopTime() {
        return stopTime;
    }

    public void setStopTime(TimeData stopTime) {
        this.stopTime = stopTime;
    }

    @Override
    public String toString() {
        return "InsomniaTimeData{"
                + "startTime=" + startTime
                + ", stopTime=" + stopTime
                + "}";
    }
}
