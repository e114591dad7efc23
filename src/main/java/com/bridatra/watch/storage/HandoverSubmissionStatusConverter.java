/*
 * Stores submission statuses by enum name. A null stored value reads back as PENDING, and an
 * unknown name makes valueOf throw IllegalArgumentException.
 */
package com.bridatra.watch.storage;

public final class HandoverSubmissionStatusConverter {
    public String toStoredValue(HandoverSubmissionStatus submissionStatus) {
        return submissionStatus == null ? null : submissionStatus.name();
    }

    public HandoverSubmissionStatus fromStoredValue(String storedValue) {
        if (storedValue == null) {
            return HandoverSubmissionStatus.PENDING;
        }
        return HandoverSubmissionStatus.valueOf(storedValue);
    }
}
