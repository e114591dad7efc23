/*
 * Process-wide holder for the user access token. setUserAccessToken trims its input and stores
 * null for blank input, and clear drops the token. The volatile field makes the latest value
 * visible across threads.
 */
package com.bridatra.watch.wearer;

/**
 * 手表内短会话令牌缓存。
 */
public final class WatchSessionTokenHolder {

    private static volatile String userAccessToken;

    private WatchSessionTokenHolder() {
    }

    public static void setUserAccessToken(String nextUserAccessToken) {
        userAccessToken = trimToNull(nextUserAccessToken);
    }

    public static String getUserAccessToken() {
        return userAccessToken;
    }

    public static void clear() {
        userAccessToken = null;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
