/*
 * Possible reconciliation results, chosen by the policy and reported in every Outcome.
 */
package com.bridatra.watch.wearer;

public enum WearerReconciliationDecision {
    SAME_WEARER,
    SANITIZE_REQUIRED,
    HANDOVER_REQUIRED,
    FIRST_ACTIVATION,
    BACKEND_STATE_REQUIRED
}
