/*
 * Builds a one-line, space-separated name=value dump of the capability flags and values read from
 * the SDK's shared-preference accessor, for diagnostics. Every field goes through append, which
 * adds a separator only between pairs and writes "-" for null values. singleLine separately
 * flattens any value's text onto one line.
 */
package com.bridatra.watch.sync;

import android.content.Context;

import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.shareprence.VpSpGetUtil;

import java.util.List;

/** Summarizes SDK capability fields as a single key=value line. */
public final class EvmeroDeviceFunctionDump {

    private EvmeroDeviceFunctionDump() {
    }

    public static String summarizeVpSpCapabilities(Context context) {
        // A null context gives a fixed marker string instead of an exception, so callers can log
        // the result without checking first.
        if (context == null) {
            return "capabilities=unavailable";
        }
        // The application context is passed to the accessor rather than the caller's context.
        VpSpGetUtil sp = VpSpGetUtil.getVpSpVariInstance(context.getApplicationContext());
        StringBuilder builder = new StringBuilder();
        append(builder, "originProtocolVersion", sp.getOriginProtocolVersion());
        append(builder, "supportRate", sp.isSupportRate());
        append(builder, "supportFivemiuteHeart", sp.isSupportFivemiuteHeart());
        append(builder, "supportBp", sp.isSupportBp());
        append(builder, "supportBumpBp", sp.isSupportBumpBp());
        append(builder, "supportFivemiuteBp", sp.isSupportFivemiuteBp());
        append(builder, "supportSpo2h", sp.isSupportSpo2h());
        append(builder, "spo2hType", sp.getSpo2hType());
        append(builder, "supportReadTempture", sp.isSupportReadTempture());
        append(builder, "temperatureType", sp.getTemperatureType());
        append(builder, "supportCheckTemptureByApp", sp.isSupportCheckTemptureByApp());
        append(builder, "supportBloodGlucoseDetect", sp.isSupportBloodGlucoseDetect());
        append(builder, "supportHRV", sp.isSupportHRV());
        append(builder, "supportECG", sp.isSupportECG());
        append(builder, "supportCheckWear", sp.isSupportCheckWear());
        append(builder, "supportReadDeviceManual", sp.isSupportReadDeviceManual());
        append(builder, "supportWomenSetting", sp.isSupportWomenSetting());
        append(builder, "womenTag", sp.getWomenTag());

        List<DeviceManualDataType> supported = sp.getSupportReadDeviceManual();
        // A null list and an empty list both print "-"; otherwise List.toString is used, e.g.
        // "[HEART_RATE, HRV]", whose text contains a space after each comma.
        append(builder, "supportReadDeviceManualTypes", supported == null || supported.isEmpty() ? "-" : supported.toString());
        return builder.toString();
    }

    public static String singleLine(Object value) {
        if (value == null) {
            return "null";
        }
        String text = value.toString();
        // Both line-break characters become spaces before trim, so inner runs stay: "a\r\nb\n"
        // gives "a  b" with two inner spaces.
        return text.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static void append(StringBuilder builder, String name, Object value) {
        // The separator goes before every pair except the first, so the line has no leading space.
        if (builder.length() > 0) {
            builder.append(' ');
        }
        // Null becomes "-"; any other value is appended through its string form, so booleans print
        // as true/false.
        builder.append(name).append('=').append(value == null ? "-" : value);
    }
}
