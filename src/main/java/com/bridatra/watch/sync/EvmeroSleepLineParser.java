/*
 * Counts sleep-stage points in a detail string and turns each stage's count into whole minutes.
 * parse adds each character from '0' to '4' to the stage with that index and skips every other
 * character. The minute methods multiply a count by a per-point duration and round up.
 */
package com.bridatra.watch.sync;

final class EvmeroSleepLineParser {

    static final int STAGE_DEEP = 0;
    static final int STAGE_LIGHT = 1;
    static final int STAGE_REM = 2;
    static final int STAGE_INSOMNIA = 3;
    static final int STAGE_AWAKE = 4;

    /**
     * Indexed by the STAGE_ constants and filled only by parse.
     */
    private final int[] stagePointCounts = new int[5];

    private EvmeroSleepLineParser() {
        // Populated by EvmeroSleepLineParser.parse(...); direct construction is not supported.
    }

    static EvmeroSleepLineParser parse(String sectionSleepDataDetail, int onePointDurationSeconds) {
        EvmeroSleepLineParser parser = new EvmeroSleepLineParser();
        // Null or empty input gives a parser whose counts are all zero, so every minute method
        // returns 0.
        if (sectionSleepDataDetail == null || sectionSleepDataDetail.isEmpty()) {
            return parser;
        }
        for (int i = 0; i < sectionSleepDataDetail.length(); i++) {
            char current = sectionSleepDataDetail.charAt(i);
            if (current < '0' || current > '4') {
                continue;
            }
            // Subtracting '0' maps '0' to '4' onto indices 0 to 4; e.g. "0142" adds one point each
            // to deep, light, awake and rem.
            parser.stagePointCounts[current - '0']++;
        }
        return parser;
    }

    int minutesForStage(int stage, int onePointDurationSeconds) {
        if (stage < 0 || stage >= stagePointCounts.length) {
            return 0;
        }
        int pointCount = stagePointCounts[stage];
        if (pointCount <= 0) {
            return 0;
        }
        // A zero or negative duration falls back to 60 seconds per point.
        int safeOnePointDurationSeconds = onePointDurationSeconds > 0 ? onePointDurationSeconds : 60;
        int totalSeconds = pointCount * safeOnePointDurationSeconds;
        // Rounds up to whole minutes: 3 points at 30 seconds is 90 seconds, and (90 + 59) / 60
        // gives 2.
        return (totalSeconds + 59) / 60;
    }

    int deepMinutes(int onePointDurationSeconds) {
        return minutesForStage(STAGE_DEEP, onePointDurationSeconds);
    }

    int lightMinutes(int onePointDurationSeconds) {
        return minutesForStage(STAGE_LIGHT, onePointDurationSeconds);
    }

    int remMinutes(int onePointDurationSeconds) {
        return minutesForStage(STAGE_REM, onePointDurationSeconds);
    }

    int insomniaMinutes(int onePointDurationSeconds) {
        return minutesForStage(STAGE_INSOMNIA, onePointDurationSeconds);
    }

    int awakeMinutes(int onePointDurationSeconds) {
        return minutesForStage(STAGE_AWAKE, onePointDurationSeconds);
    }
}
