/*
 * Immutable holder for one collected metric record: a raw record id, metric type, measurement
 * time, JSON payload text, quality status and algorithm version. The constructor stores every
 * value as given without checks, so any field may be null except measuredAt, which is a primitive
 * long.
 */
package com.bridatra.watch.upload;

/**
 * 已采集指标记录及其 payload。
 */
public final class WatchUploadRecord {
    private final String rawRecordId;
    private final String metricType;
    private final long measuredAt;
    /**
     * Kept as unparsed JSON text; nothing here checks that it is valid.
     */
    private final String payloadJson;
    private final String qualityStatus;
    private final String algorithmVersion;

    public WatchUploadRecord(
            String rawRecordId,
            String metricType,
            long measuredAt,
            String payloadJson,
            String qualityStatus,
            String algorithmVersion) {
        this.rawRecordId = rawRecordId;
        this.metricType = metricType;
        this.measuredAt = measuredAt;
        this.payloadJson = payloadJson;
        this.qualityStatus = qualityStatus;
        this.algorithmVersion = algorithmVersion;
    }

    public String getRawRecordId() {
        return rawRecordId;
    }

    public String getMetricType() {
        return metricType;
    }

    public long getMeasuredAt() {
        return measuredAt;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String getQualityStatus() {
        return qualityStatus;
    }

    public String getAlgorithmVersion() {
        return algorithmVersion;
    }
}
