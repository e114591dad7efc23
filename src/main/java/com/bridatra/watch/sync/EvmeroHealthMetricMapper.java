package com.bridatra.watch.sync;

/** Quality checks for health metric values read from the device. */
public final class EvmeroHealthMetricMapper {

    public static final String VALID = "VALID";
    public static final String INVALID = "INVALID";

    private EvmeroHealthMetricMapper() {
    }

    /**
     * Both bounds are inclusive: 30 and 200 are VALID, while 29 and 201 are INVALID.
     */
    public static String heartRateQualityStatus(int heartRateBpm) {
        return heartRateBpm >= 30 && heartRateBpm <= 200 ? VALID : INVALID;
    }

    /**
     * Both readings must be in range. The order of systolic and diastolic is not checked here.
     */
    public static String bloodPressureQualityStatus(int systolicMmHg, int diastolicMmHg) {
        return systolicMmHg >= 60 && systolicMmHg <= 300
                && diastolicMmHg >= 20 && diastolicMmHg <= 200
                ? VALID : INVALID;
    }

    /**
     * Zero is INVALID and 100 is the inclusive upper bound.
     */
    public static String spo2QualityStatus(int value) {
        return value > 0 && value <= 100 ? VALID : INVALID;
    }

    public static String hrvQualityStatus(int hrvMs) {
        // The placeholder byte (255) marks missing data, so only that value
        // is a quality failure here.
        return hrvMs == 255 ? INVALID : VALID;
    }

    public static String bloodGlucoseQualityStatus(double mmolPerLiter) {
        return mmolPerLiter > 0d ? VALID : INVALID;
    }

    /**
     * Zero is INVALID and 50.0 still passes.
     */
    public static String bodyTemperatureQualityStatus(double celsius) {
        return celsius > 0d && celsius <= 50d ? VALID : INVALID;
    }
}
