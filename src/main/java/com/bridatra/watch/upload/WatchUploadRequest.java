/*
 * Immutable model of one watch data batch for upload. It holds batch and device identifiers, a
 * credential version, a timezone and five lists of JSON objects, one per data kind.
 * WatchHttpUploader serializes it with Gson as the POST body and sends batchId as the idempotency
 * key. Only the credential version can change, through withCredentialVersion, which returns a new
 * instance.
 */
package com.bridatra.watch.upload;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * 手表数据批次的上传请求模型。
 */
public final class WatchUploadRequest {
    /**
     * Also printed by the payload logger and sent as the Idempotency-Key header, so retries built
     * from the same batch send the same key.
     */
    private final String batchId;
    /**
     * vendorCode and sourceType are not constructor arguments. Every instance, including copies
     * from withCredentialVersion, carries "evmero" and "ble".
     */
    private final String vendorCode;
    private final String deviceId;
    private final String wearerSubjectId;
    private final long credentialVersion;
    private final String timezone;
    private final String sourceType;
    /**
     * The constructor stores these list references as given, without copying or null checks. The
     * payload logger counts a null list as 0.
     */
    private final List<JsonObject> metricPoints;
    private final List<JsonObject> bloodPressures;
    private final List<JsonObject> sleeps;
    private final List<JsonObject> activities;
    private final List<JsonObject> sportSessions;

    public WatchUploadRequest(
            String batchId,
            String deviceId,
            String wearerSubjectId,
            long credentialVersion,
            String timezone,
            List<JsonObject> metricPoints,
            List<JsonObject> bloodPressures,
            List<JsonObject> sleeps,
            List<JsonObject> activities,
            List<JsonObject> sportSessions) {
        this.batchId = batchId;
        this.vendorCode = "evmero";
        this.deviceId = deviceId;
        this.wearerSubjectId = wearerSubjectId;
        this.credentialVersion = credentialVersion;
        this.timezone = timezone;
        this.sourceType = "ble";
        this.metricPoints = metricPoints;
        this.bloodPressures = bloodPressures;
        this.sleeps = sleeps;
        this.activities = activities;
        this.sportSessions = sportSessions;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getWearerSubjectId() {
        return wearerSubjectId;
    }

    public long getCredentialVersion() {
        return credentialVersion;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getSourceType() {
        return sourceType;
    }

    public List<JsonObject> getMetricPoints() {
        return metricPoints;
    }

    public List<JsonObject> getBloodPressures() {
        return bloodPressures;
    }

    public List<JsonObject> getSleeps() {
        return sleeps;
    }

    public List<JsonObject> getActivities() {
        return activities;
    }

    public List<JsonObject> getSportSessions() {
        return sportSessions;
    }

    /**
     * Values below 1 throw IllegalArgumentException. The constructor does not check
     * credentialVersion, so the lower bound is enforced only here.
     */
    public WatchUploadRequest withCredentialVersion(long nextCredentialVersion) {
        if (nextCredentialVersion < 1L) {
            throw new IllegalArgumentException("credentialVersion 必须 >= 1");
        }
        // An unchanged version returns this same instance rather than a copy.
        if (nextCredentialVersion == credentialVersion) {
            return this;
        }
        // The copy keeps batchId, so it shares the original's idempotency key, and it holds the
        // same list objects as the original.
        return new WatchUploadRequest(
                batchId,
                deviceId,
                wearerSubjectId,
                nextCredentialVersion,
                timezone,
                metricPoints,
                bloodPressures,
                sleeps,
                activities,
                sportSessions);
    }
}
