/*
 * Per-record upload outcomes. The response interpreter assigns only UPLOADED and REJECTED.
 */
package com.bridatra.watch.upload;

public enum UploadRecordOutcome {
    UPLOADED,
    REJECTED,
    RETRY
}
