/*
 * Closed list of string error codes shared across the WebView bridge, with ALL_CODES as the one
 * set that contains and require check against. Each constant's value is spelled exactly like its
 * own name, so the string sent to JS matches the Java identifier. The launchers pass codes through
 * require just before rejecting an outcome, so a code missing from the set throws instead of
 * reaching the front end. Adding a code takes two steps: declare the constant, then append it to
 * the ALL_CODES list.
 */
package com.bridatra.watch.bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 统一 WebView、前端 catch 分支和错误映射必须识别的错误码。
 */
public final class WatchErrorCode {
    /**
     * Bluetooth availability codes: the adapter is switched off, or the runtime permission was
     * refused.
     */
    public static final String BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED";
    public static final String BLUETOOTH_PERMISSION_DENIED =
            "BLUETOOTH_PERMISSION_DENIED";
    /**
     * Connection and password codes. WatchPasswordVerificationLauncher rejects with the
     * verify-failed code when starting verification fails, and with the verify-timeout code when
     * its timeout fires.
     */
    public static final String WATCH_NOT_FOUND = "WATCH_NOT_FOUND";
    public static final String WATCH_CONNECTION_FAILED =
            "WATCH_CONNECTION_FAILED";
    public static final String WATCH_CONNECTION_TIMEOUT =
            "WATCH_CONNECTION_TIMEOUT";
    public static final String WATCH_PASSWORD_INVALID =
            "WATCH_PASSWORD_INVALID";
    public static final String WATCH_PASSWORD_VERIFY_FAILED =
            "WATCH_PASSWORD_VERIFY_FAILED";
    public static final String WATCH_PASSWORD_VERIFY_TIMEOUT =
            "WATCH_PASSWORD_VERIFY_TIMEOUT";
    /**
     * Session state codes for a watch that is not bound, not connected, or not yet verified.
     */
    public static final String WATCH_NOT_BOUND = "WATCH_NOT_BOUND";
    public static final String WATCH_NOT_CONNECTED = "WATCH_NOT_CONNECTED";
    public static final String WATCH_NOT_VERIFIED = "WATCH_NOT_VERIFIED";
    /**
     * WatchDisconnectLauncher uses the failed code when arming the timeout or starting the SDK
     * fails, and the timeout code when its timer fires first.
     */
    public static final String WATCH_DISCONNECT_FAILED =
            "WATCH_DISCONNECT_FAILED";
    public static final String WATCH_DISCONNECT_TIMEOUT =
            "WATCH_DISCONNECT_TIMEOUT";
    /** 当前 wearer 上下文已与入参不同，继续前必须重新读取状态。 */
    public static final String WATCH_CONTEXT_CHANGED = "WATCH_CONTEXT_CHANGED";
    /** 无法建立完整的 wearer 身份。 */
    public static final String WEARER_CONTEXT_INVALID =
            "WEARER_CONTEXT_INVALID";
    /** 同设备已有 wearer reconciliation，手机不能并发开启另一轮查询或同步。 */
    public static final String WEARER_RECONCILIATION_IN_PROGRESS =
            "WEARER_RECONCILIATION_IN_PROGRESS";
    public static final String WEARER_RECONCILIATION_FAILED =
            "WEARER_RECONCILIATION_FAILED";
    public static final String WEARER_VERSION_CONFLICT =
            "WEARER_VERSION_CONFLICT";
    public static final String WATCH_HANDOVER_IN_PROGRESS =
            "WATCH_HANDOVER_IN_PROGRESS";
    /** 普通偏好或测量读取缺少必须由服务端权威给出的归属、监护或资料状态。 */
    public static final String BACKEND_STATE_REQUIRED =
            "BACKEND_STATE_REQUIRED";
    public static final String WEARER_STATE_QUERY_FAILED =
            "WEARER_STATE_QUERY_FAILED";
    /**
     * Device-level codes: bound to another account, failed clear, bind, unbind or revoke, and a
     * credential that is missing or expired.
     */
    public static final String DEVICE_BOUND_TO_OTHER_ACCOUNT =
            "DEVICE_BOUND_TO_OTHER_ACCOUNT";
    public static final String DEVICE_CLEAR_UNSUPPORTED =
            "DEVICE_CLEAR_UNSUPPORTED";
    public static final String DEVICE_CLEAR_FAILED =
            "DEVICE_CLEAR_FAILED";
    public static final String DEVICE_BIND_FAILED =
            "DEVICE_BIND_FAILED";
    public static final String DEVICE_UNBIND_FAILED =
            "DEVICE_UNBIND_FAILED";
    public static final String DEVICE_REVOKE_FAILED =
            "DEVICE_REVOKE_FAILED";
    public static final String DEVICE_CREDENTIAL_MISSING =
            "DEVICE_CREDENTIAL_MISSING";
    public static final String DEVICE_CREDENTIAL_EXPIRED =
            "DEVICE_CREDENTIAL_EXPIRED";
    public static final String PERSON_PROFILE_INCOMPLETE =
            "PERSON_PROFILE_INCOMPLETE";
    public static final String PERSON_PROFILE_SYNC_FAILED =
            "PERSON_PROFILE_SYNC_FAILED";
    public static final String WOMEN_UNSUPPORTED =
            "WOMEN_UNSUPPORTED";
    public static final String WOMEN_SETTING_INCOMPLETE =
            "WOMEN_SETTING_INCOMPLETE";
    public static final String WOMEN_STATUS_UNSUPPORTED =
            "WOMEN_STATUS_UNSUPPORTED";
    public static final String WOMEN_SETTING_SYNC_FAILED =
            "WOMEN_SETTING_SYNC_FAILED";
    public static final String WOMEN_SETTING_READ_FAILED =
            "WOMEN_SETTING_READ_FAILED";
    public static final String PREFERENCE_SAVE_FAILED =
            "PREFERENCE_SAVE_FAILED";
    public static final String PREFERENCE_READ_FAILED =
            "PREFERENCE_READ_FAILED";
    public static final String PREFERENCE_APPLY_FAILED =
            "PREFERENCE_APPLY_FAILED";
    public static final String SYNC_ALREADY_RUNNING =
            "SYNC_ALREADY_RUNNING";
    public static final String SDK_READ_TIMEOUT = "SDK_READ_TIMEOUT";
    public static final String SDK_DATA_INVALID = "SDK_DATA_INVALID";
    public static final String LOCAL_DATABASE_ERROR =
            "LOCAL_DATABASE_ERROR";
    public static final String OUTBOX_PERSIST_FAILED =
            "OUTBOX_PERSIST_FAILED";
    public static final String UPLOAD_NETWORK_UNAVAILABLE =
            "UPLOAD_NETWORK_UNAVAILABLE";
    public static final String UPLOAD_SERVER_REJECTED =
            "UPLOAD_SERVER_REJECTED";
    public static final String UPLOAD_RETRY_SCHEDULED =
            "UPLOAD_RETRY_SCHEDULED";
    public static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    public static final String WATCH_SESSION_BUSY = "WATCH_SESSION_BUSY";
    /** 手机或缓存无法给出完整手表状态，需要后台补采或稍后重试。 */
    public static final String WATCH_STATUS_UNAVAILABLE =
            "WATCH_STATUS_UNAVAILABLE";

    /**
     * LinkedHashSet keeps the listed order, so all() iterates in the order written here.
     * Collections.unmodifiableSet makes any add or remove through all() throw
     * UnsupportedOperationException. A constant repeated in this list would collapse into one
     * entry without error, and a constant left out of it is rejected by require.
     */
    private static final Set<String> ALL_CODES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    BLUETOOTH_DISABLED,
                    BLUETOOTH_PERMISSION_DENIED,
                    WATCH_NOT_FOUND,
                    WATCH_CONNECTION_FAILED,
                    WATCH_CONNECTION_TIMEOUT,
                    WATCH_PASSWORD_INVALID,
                    WATCH_PASSWORD_VERIFY_FAILED,
                    WATCH_PASSWORD_VERIFY_TIMEOUT,
                    WATCH_NOT_BOUND,
                    WATCH_NOT_CONNECTED,
                    WATCH_NOT_VERIFIED,
                    WATCH_DISCONNECT_FAILED,
                    WATCH_DISCONNECT_TIMEOUT,
                    WATCH_CONTEXT_CHANGED,
                    WEARER_CONTEXT_INVALID,
                    WEARER_RECONCILIATION_IN_PROGRESS,
                    WEARER_RECONCILIATION_FAILED,
                    WEARER_VERSION_CONFLICT,
                    WATCH_HANDOVER_IN_PROGRESS,
                    BACKEND_STATE_REQUIRED,
                    WEARER_STATE_QUERY_FAILED,
                    DEVICE_BOUND_TO_OTHER_ACCOUNT,
                    DEVICE_CLEAR_UNSUPPORTED,
                    DEVICE_CLEAR_FAILED,
                    DEVICE_BIND_FAILED,
                    DEVICE_UNBIND_FAILED,
                    DEVICE_REVOKE_FAILED,
                    DEVICE_CREDENTIAL_MISSING,
                    DEVICE_CREDENTIAL_EXPIRED,
                    PERSON_PROFILE_INCOMPLETE,
                    PERSON_PROFILE_SYNC_FAILED,
                    WOMEN_UNSUPPORTED,
                    WOMEN_SETTING_INCOMPLETE,
                    WOMEN_STATUS_UNSUPPORTED,
                    WOMEN_SETTING_SYNC_FAILED,
                    WOMEN_SETTING_READ_FAILED,
                    PREFERENCE_SAVE_FAILED,
                    PREFERENCE_READ_FAILED,
                    PREFERENCE_APPLY_FAILED,
                    SYNC_ALREADY_RUNNING,
                    SDK_READ_TIMEOUT,
                    SDK_DATA_INVALID,
                    LOCAL_DATABASE_ERROR,
                    OUTBOX_PERSIST_FAILED,
                    UPLOAD_NETWORK_UNAVAILABLE,
                    UPLOAD_SERVER_REJECTED,
                    UPLOAD_RETRY_SCHEDULED,
                    INVALID_ARGUMENT,
                    WATCH_SESSION_BUSY,
                    WATCH_STATUS_UNAVAILABLE
            ))
    );

    /**
     * The class holds only constants and static checks, so the private constructor keeps it from
     * being instantiated.
     */
    private WatchErrorCode() {
    }

    /**
     * 返回可审计的错误码全集。
     *
     * @return 不可变错误码集合。
     */
    public static Set<String> all() {
        // Returns the shared unmodifiable set itself rather than a copy, so every caller sees the
        // same contents.
        return ALL_CODES;
    }

    /** 判断错误码是否在统一清单内。 */
    public static boolean contains(String errorCode) {
        // The null check returns false before the set lookup, so contains(null) is false. Matching
        // is exact and case-sensitive, so "watch_not_found" is not found.
        return errorCode != null && ALL_CODES.contains(errorCode);
    }

    /** 生产路径使用，未登记的错误码必须在发起回调前失败。 */
    public static String require(String errorCode) {
        // require(WATCH_NOT_FOUND) returns the same string. require("UNKNOWN") or require(null)
        // throws IllegalArgumentException with the rejected value at the end of its message.
        // Because a valid code comes straight back, callers can inline the call as the argument to
        // reject.
        if (!contains(errorCode)) {
            throw new IllegalArgumentException(
                    "错误码未登记在 WatchErrorCode 清单：" + errorCode
            );
        }
        return errorCode;
    }
}
