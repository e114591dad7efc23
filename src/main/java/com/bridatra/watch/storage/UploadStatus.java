/*
 * Upload lifecycle: waiting, in flight, retry, uploaded or rejected.
 */
package com.bridatra.watch.storage;

public enum UploadStatus {
    PENDING,
    UPLOADING,
    RETRY,
    UPLOADED,
    REJECTED
}
