/*
 * Names the two choices for a disconnect request: report success without calling, or call the SDK.
 */
package com.bridatra.watch.sync;

public enum DisconnectDecision {
    SKIP_AS_SUCCESS,
    CALL_SDK
}
