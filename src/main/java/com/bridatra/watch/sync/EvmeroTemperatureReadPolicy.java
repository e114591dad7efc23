package com.bridatra.watch.sync;

import android.content.Context;

import com.evmero.protocol.shareprence.VpSpGetUtil;

/**
 * 温度读取策略的<strong>决策纯函数</strong>——把"读哪条温度 API"的判断集中在一处。
 *
 * <p>本策略根据"表是否支持 temperature + 表当前 temperatureType"决策，选出其中一路。
 * 读 SP 的逻辑集中在 {@link #decide(Context)} 一处，
 * 其余代码可直接调纯函数 {@link #decide(boolean, int)}。</p>
 */
public final class EvmeroTemperatureReadPolicy {

    /** 原始体温对应的 temperatureType 值。 */
    public static final int TEMPERATURE_TYPE_ORIGIN_EMBEDDED = 5;

    private EvmeroTemperatureReadPolicy() {
    }

    /**
     * 读取策略选择结果。
     *
     * <ul>
     *   <li>{@link #SKIP}：表不支持体温（{@code isSupportReadTempture() == false}），不读任何 temperature 路。</li>
     *   <li>{@link #FROM_ORIGIN}：原始体温路（type=5）。</li>
     *   <li>{@link #DEDICATED_API}：标准体温路。</li>
     * </ul>
     */
    public enum Branch {
        SKIP,
        FROM_ORIGIN,
        DEDICATED_API
    }

    /**
     * 决定本次连接应用哪个体温读取策略。决策逻辑：
     * <ol>
     *   <li>{@code supportReadTemperature == false} 时直接 {@link Branch#SKIP}——表没体温功能。</li>
     *   <li>{@code temperatureType == TEMPERATURE_TYPE_ORIGIN_EMBEDDED} 时用 {@link Branch#FROM_ORIGIN}。</li>
     *   <li>其余一律 {@link Branch#DEDICATED_API}。</li>
     * </ol>
     *
     * @param supportReadTemperature {@link VpSpGetUtil#isSupportReadTempture()} 的返回值
     * @param temperatureType        {@link VpSpGetUtil#getTemperatureType()} 的返回值
     * @return 应用的策略分支
     */
    public static Branch decide(boolean supportReadTemperature, int temperatureType) {
        // Support is checked first: a watch without temperature support skips even when its type
        // is 5.
        if (!supportReadTemperature) {
            return Branch.SKIP;
        }
        if (temperatureType == TEMPERATURE_TYPE_ORIGIN_EMBEDDED) {
            return Branch.FROM_ORIGIN;
        }
        // Every other type, including 0 or values not known here, goes to the standard API.
        return Branch.DEDICATED_API;
    }

    /**
     * 从当前维乐 SDK 共享偏好里读最新 {@code supportReadTempture} 与 {@code temperatureType} 并决策。
     *
     * @param context 应用或 Activity context；为 null 返回 {@link Branch#SKIP}（避免 NPE）。
     */
    public static Branch decide(Context context) {
        // With no context the shared preferences cannot be read, so nothing is attempted.
        if (context == null) {
            return Branch.SKIP;
        }
        // The application context is passed on, not the caller's, even when an Activity is
        // supplied.
        VpSpGetUtil spGetUtil = VpSpGetUtil.getVpSpVariInstance(context.getApplicationContext());
        return decide(spGetUtil.isSupportReadTempture(), spGetUtil.getTemperatureType());
    }
}
