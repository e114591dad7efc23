/*
 * Checks that fingerprintFromSnapshot returns null, not the text "null", when the snapshot's meta
 * object holds a JSON null capabilitiesFingerprint.
 */
package com.bridatra.watch.preference;

import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import org.junit.Test;

public class DevicePreferenceSnapshotReaderTest {

    @Test
    public void aSnapshotTakenWithoutTheCustomSettingHasNoFingerprint() {
        // readSnapshot stores a null fingerprint when the custom-setting read gave nothing.
        assertNull(new DevicePreferenceSnapshotReader(null, null, 1L).fingerprintFromSnapshot(
                JsonParser.parseString("{\"meta\":{\"capabilitiesFingerprint\":null}}").getAsJsonObject()));
    }
}
