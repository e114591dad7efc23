// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** A body temperature measured on demand; timeStamp is epoch seconds. */
public class BodyTemperatureManualData {
    private int timeStamp;
    private int version;
    private double temperature;
    private double baseTemperature;

    public BodyTemperatureManualData() {
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getBaseTemperature() {
        return baseTemperature;
    }

    public void setBaseTemperature(double baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    @Override
    public String toString() {
        return "BodyTemperatureManualData{"
                + "timeStamp=" + timeStamp
                + ", version=" + version
                + ", temperature=" + temperature
                + ", baseTemperature=" + baseTemperature
                + "}";
    }
}
