/*
 * Submission state of a handover: pending, submitted, or due for retry.
 */
package com.bridatra.watch.storage;

public enum HandoverSubmissionStatus {
    PENDING,
    SUBMITTED,
    RETRY
}
