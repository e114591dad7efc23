/*
 * Decides whether to read manual-measurement history and which types to request, from the SDK
 * accessor's capability data. decide checks the context, then the manual-read flag, then resolves
 * request types from a fixed product set; each failed step returns a SKIP Decision with a short
 * reason. Otherwise it returns a READ Decision carrying the request list and the device's declared
 * list.
 */
package com.bridatra.watch.sync;

import android.content.Context;

import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.shareprence.VpSpGetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Pure entry policy for manual-measurement history. */
public final class EvmeroManualHistoryReadPolicy {

    /**
     * EnumSet iterates in enum declaration order, so request order follows DeviceManualDataType's
     * declaration, not the order written here.
     */
    private static final Set<DeviceManualDataType> PRODUCT_TYPES = EnumSet.of(
            DeviceManualDataType.BLOOD_PRESSURE,
            DeviceManualDataType.HEART_RATE,
            DeviceManualDataType.BLOOD_GLUCOSE,
            DeviceManualDataType.BLOOD_OXYGEN,
            DeviceManualDataType.BODY_TEMPERATURE,
            DeviceManualDataType.HRV);

    public enum Branch {
        SKIP,
        READ
    }

    private EvmeroManualHistoryReadPolicy() {
    }

    public static Decision decide(Context context) {
        if (context == null) return Decision.skip("no-context");
        VpSpGetUtil capabilities = VpSpGetUtil.getVpSpVariInstance(context.getApplicationContext());
        if (!capabilities.isSupportReadDeviceManual()) return Decision.skip("unsupported");
        List<DeviceManualDataType> supported = capabilities.getSupportReadDeviceManual();
        // A null declared list is treated as empty, which resolveRequestTypes reads as "no
        // filtering".
        if (supported == null) supported = Collections.emptyList();
        List<DeviceManualDataType> requests = resolveRequestTypes(capabilities, supported);
        if (requests.isEmpty()) return Decision.skip("no-product-types");
        // When the device declares no types, supportedTypes falls back to a copy of the requests;
        // both lists are new ArrayLists, not the SDK's list.
        return Decision.read(requests,
                supported.isEmpty() ? new ArrayList<>(requests) : new ArrayList<>(supported));
    }

    /**
     * Product types to request. An empty declared list or one containing ALL
     * does not filter; blood pressure also needs bump BP support.
     */
    static List<DeviceManualDataType> resolveRequestTypes(VpSpGetUtil capabilities,
            List<DeviceManualDataType> supported) {
        List<DeviceManualDataType> result = new ArrayList<>();
        // Example: declared [HEART_RATE, ALL] disables filtering, while declared [HEART_RATE, HRV]
        // keeps only those two.
        boolean filterByDeclaredCapability = supported != null && !supported.isEmpty()
                && !supported.contains(DeviceManualDataType.ALL);
        for (DeviceManualDataType type : PRODUCT_TYPES) {
            // This check runs before the declared filter, so blood pressure is dropped without
            // bump BP support even when it is declared or ALL is present.
            if (type == DeviceManualDataType.BLOOD_PRESSURE
                    && !capabilities.isSupportBumpBp()) continue;
            if (filterByDeclaredCapability && !supported.contains(type)) continue;
            result.add(type);
        }
        return result;
    }

    public static final class Decision {
        public final Branch branch;
        public final String skipReason;
        public final List<DeviceManualDataType> requestTypes;
        public final List<DeviceManualDataType> supportedTypes;

        private Decision(Branch branch, String skipReason,
                List<DeviceManualDataType> requestTypes,
                List<DeviceManualDataType> supportedTypes) {
            this.branch = branch;
            this.skipReason = skipReason;
            this.requestTypes = requestTypes;
            this.supportedTypes = supportedTypes;
        }

        /**
         * Skip decisions hold empty immutable lists, never null; read decisions hold a null
         * skipReason.
         */
        static Decision skip(String reason) {
            return new Decision(Branch.SKIP, reason, Collections.emptyList(), Collections.emptyList());
        }

        static Decision read(List<DeviceManualDataType> requests, List<DeviceManualDataType> supported) {
            return new Decision(Branch.READ, null, requests, supported);
        }
    }
}
