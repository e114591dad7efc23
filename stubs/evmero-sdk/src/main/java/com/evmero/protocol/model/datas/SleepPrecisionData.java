// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import java.util.List;

/** Sleep with the precise-sleep details. onePointDuration is the seconds one sleepLine point stands for. */
public class SleepPrecisionData extends SleepData {
    private int onePointDuration;
    private int insomniaDuration;
    private int getUpDuration;
    private int otherDuration;
    private int sleepTag;
    private int accurateType;
    private int getUpScore;
    private int deepScore;
    private int sleepEfficiencyScore;
    private int fallAsleepScore;
    private int sleepTimeScore;
    private int insomniaScore;
    private int insomniaTimes;
    private int insomniaLength;
    private int firstDeepDuration;
    private int deepAndLightMode;
    private int exitSleepMode;
    private String startInsomniaTime;
    private String stopInsomniaTime;
    private List<InsomniaTimeData> insomniaBeanList;

    public SleepPrecisionData() {
    }

    public int getOnePointDuration() {
        return onePointDuration;
    }

    public void setOnePointDuration(int onePointDuration) {
        this.onePointDuration = onePointDuration;
    }

    public int getInsomniaDuration() {
        return insomniaDuration;
    }

    public void setInsomniaDuration(int insomniaDuration) {
        this.insomniaDuration = insomniaDuration;
    }

    public int getGetUpDuration() {
        return getUpDuration;
    }

    public void setGetUpDuration(int getUpDuration) {
        this.getUpDuration = getUpDuration;
    }

    public int getOtherDuration() {
        return otherDuration;
    }

    public void setOtherDuration(int otherDuration) {
        this.otherDuration = otherDuration;
    }

    public int getSleepTag() {
        return sleepTag;
    }

    public void setSleepTag(int sleepTag) {
        this.sleepTag = sleepTag;
    }

    public int getAccurateType() {
        return accurateType;
    }

    public void setAccurateType(int accurateType) {
        this.accurateType = accurateType;
    }

    public int getGetUpScore() {
        return getUpScore;
    }

    public void setGetUpScore(int getUpScore) {
        this.getUpScore = getUpScore;
    }

    public int getDeepScore() {
        return deepScore;
    }

    public void setDeepScore(int deepScore) {
        this.deepScore = deepScore;
    }

    public int getSleepEfficiencyScore() {
        return sleepEfficiencyScore;
    }

    public void setSleepEfficiencyScore(int sleepEfficiencyScore) {
        this.sleepEfficiencyScore = sleepEfficiencyScore;
    }

    public int getFallAsleepScore() {
        return fallAsleepScore;
    }

    public void setFallAsleepScore(int fallAsleepScore) {
        this.fallAsleepScore = fallAsleepScore;
    }

    public int getSleepTimeScore() {
        return sleepTimeScore;
    }

    public void setSleepTimeScore(int sleepTimeScore) {
        this.sleepTimeScore = sleepTimeScore;
    }

    public int getInsomniaScore() {
        return insomniaScore;
    }

    public void setInsomniaScore(int insomniaScore) {
        this.insomniaScore = insomniaScore;
    }

    public int getInsomniaTimes() {
        return insomniaTimes;
    }

    public void setInsomniaTimes(int insomniaTimes) {
        this.insomniaTimes = insomniaTimes;
    }

    public int getInsomniaLength() {
        return insomniaLength;
    }

    public void setInsomniaLength(int insomniaLength) {
        this.insomniaLength = insomniaLength;
    }

    public int getFirstDeepDuration() {
        return firstDeepDuration;
    }

    public void setFirstDeepDuration(int firstDeepDuration) {
        this.firstDeepDuration = firstDeepDuration;
    }

    public int getDeepAndLightMode() {
        return deepAndLightMode;
    }

    public void setDeepAndLightMode(int deepAndLightMode) {
        this.deepAndLightMode = deepAndLightMode;
    }

    public int getExitSleepMode() {
        return exitSleepMode;
    }

    public void setExitSleepMode(int exitSleepMode) {
        this.exitSleepMode = exitSleepMode;
    }

    public String getStartInsomniaTime() {
        return startInsomniaTime;
    }

    public void setStartInsomniaTime(String startInsomniaTime) {
        this.startInsomniaTime = startInsomniaTime;
    }

    public String getStopInsomniaTime() {
        return stopInsomniaTime;
    }

    public void setStopInsomniaTime(String stopInsomniaTime) {
        this.stopInsomniaTime = stopInsomniaTime;
    }

    public List<InsomniaTimeData> getInsomniaBeanList() {
        return insomniaBeanList;
    }

    public void setInsomniaBeanList(List<InsomniaTimeData> insomniaBeanList) {
        this.insomniaBeanList = insomniaBeanList;
    }

    @Override
    public String toString() {
        return "SleepPrecisionData{"
                + "onePointDuration=" + onePointDuration
                + ", insomniaDuration=" + insomniaDuration
                + ", getUpDuration=" + getUpDuration
                + ", otherDuration=" + otherDuration
                + ", sleepTag=" + sleepTag
                + ", accurateType=" + accurateType
                + ", getUpScore=" + getUpScore
                + ", deepScore=" + deepScore
                + ", sleepEfficiencyScore=" + sleepEfficiencyScore
                + ", fallAsleepScore=" + fallAsleepScore
                + ", sleepTimeScore=" + sleepTimeScore
                + ", insomniaScore=" + insomniaScore
                + ", insomniaTimes=" + insomniaTimes
                + ", insomniaLength=" + insomniaLength
                + ", firstDeepDuration=" + firstDeepDuration
                + ", deepAndLightMode=" + deepAndLightMode
                + ", exitSleepMode=" + exitSleepMode
                + ", startInsomniaTime=" + startInsomniaTime
                + ", stopInsomniaTime=" + stopInsomniaTime
                + ", insomniaBeanList=" + insomniaBeanList
                + ", " + super.toString()
                + "}";
    }
}
