/*
 * Immutable per-record outcomes and rejection reasons, keyed by raw record id, as built by the
 * response interpreter.
 */
package com.bridatra.watch.upload;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 业务响应解析后的记录级结果。 */
public final class UploadBusinessResult {
    private final Map<String, UploadRecordOutcome> outcomesByRawRecordId;
    private final Map<String, String> rejectionReasonsByRawRecordId;

    public UploadBusinessResult(Map<String, UploadRecordOutcome> outcomesByRawRecordId,
                                Map<String, String> rejectionReasonsByRawRecordId) {
        // Copies the caller's maps before wrapping them, so later edits to those maps cannot
        // change this result.
        this.outcomesByRawRecordId = Collections.unmodifiableMap(new HashMap<>(outcomesByRawRecordId));
        this.rejectionReasonsByRawRecordId = Collections.unmodifiableMap(new HashMap<>(rejectionReasonsByRawRecordId));
    }

    /**
     * An id with no outcome fails with the contract exception instead of returning null, so a
     * caller never treats a missing entry as a status.
     */
    public UploadRecordOutcome outcomeFor(String rawRecordId) {
        UploadRecordOutcome outcome = outcomesByRawRecordId.get(rawRecordId);
        if (outcome == null) {
            throw new MalformedUploadResponseException("响应缺少原始记录处理结果：" + rawRecordId);
        }
        return outcome;
    }

    public String rejectionReasonFor(String rawRecordId) {
        // Returns null for ids that have no reason entry. The interpreter adds reasons only for
        // rejected ids.
        return rejectionReasonsByRawRecordId.get(rawRecordId);
    }
}
