/*
 * Pairs a batch id with a fixed snapshot of metric records. The constructor trims and checks the
 * id, then copies the given list and wraps the copy as unmodifiable, so later edits to the
 * caller's list never show through.
 */
package com.bridatra.watch.storage;

import com.bridatra.watch.model.WatchMetricRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClaimedUploadBatch {
    private final String batchId;
    private final List<WatchMetricRecord> metricRecords;

    public ClaimedUploadBatch(String batchId, List<WatchMetricRecord> metricRecords) {
        this.batchId = requireText(batchId, "batchId");
        this.metricRecords = Collections.unmodifiableList(new ArrayList<>(metricRecords));
    }

    public String getBatchId() {
        return batchId;
    }

    public List<WatchMetricRecord> getMetricRecords() {
        return metricRecords;
    }

    /**
     * Null or whitespace-only text throws IllegalArgumentException naming the field; otherwise the
     * trimmed value is kept, e.g. " b1 " becomes "b1".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
