/*
 * Stores upload statuses by enum name; a null column reads back as PENDING, and an unknown name
 * throws.
 */
package com.bridatra.watch.storage;

public final class UploadStatusConverter {
    public String toStoredValue(UploadStatus uploadStatus) {
        return uploadStatus == null ? null : uploadStatus.name();
    }

    public UploadStatus fromStoredValue(String storedValue) {
        return storedValue == null ? UploadStatus.PENDING : UploadStatus.valueOf(storedValue);
    }
}
