package com.bridatra.watch.sync;

/**
 * 手表指标记录来源类型。
 */
public final class WatchMetricSourceType {

    /** 来自手表蓝牙直连的指标采样数据。 */
    public static final String BLE = "ble";

    /** 手动录入的指标数据。 */
    public static final String MANUAL = "manual";

    private WatchMetricSourceType() {
    }

    /**
     * 判断给定来源类型是否为已知值。
     *
     * @param sourceType 来源类型字符串
     * @return 是否来自 BLE 直连或手动录入
     */
    public static boolean isKnown(String sourceType) {
        // Exact, case-sensitive match with no trimming, so " ble" is unknown here but accepted by
        // requireKnown.
        return BLE.equals(sourceType) || MANUAL.equals(sourceType);
    }

    /**
     * 校验来源类型合法性，未知值抛出异常。
     *
     * @param sourceType 来源类型字符串
     * @return 归一化后的来源类型（去除首尾空白）
     * @throws IllegalArgumentException 未知来源类型
     */
    public static String requireKnown(String sourceType) {
        // Null becomes "" and is rejected; the error message shows the raw input, not the trimmed
        // one.
        String value = sourceType == null ? "" : sourceType.trim();
        if (!isKnown(value)) {
            throw new IllegalArgumentException("未知 sourceType：" + sourceType);
        }
        return value;
    }
}
