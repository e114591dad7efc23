package com.bridatra.watch.storage;

public final class UploadStatusPolicy {
    private UploadStatusPolicy() {
    }

    /**
     * Only PENDING and RETRY records qualify for upload.
     */
    public static boolean canUpload(UploadStatus status) {
        return status == UploadStatus.PENDING || status == UploadStatus.RETRY;
    }

    public static boolean shouldRecoverUploading(
            UploadStatus status,
            long statusUpdatedAt,
            long staleBefore
    ) {
        // Strictly earlier, so an UPLOADING record stamped exactly at the cutoff is not yet
        // treated as stale.
        return status == UploadStatus.UPLOADING && statusUpdatedAt < staleBefore;
    }
}
