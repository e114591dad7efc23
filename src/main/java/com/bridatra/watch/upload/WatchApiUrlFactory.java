/*
 * Builds the request URLs for a member's checkup health-monitoring endpoints from one fixed base
 * address. Every public method goes through memberResource, which validates and encodes the member
 * id and appends the shared path prefix, and then adds its own suffix. The two query-taking
 * methods also encode vendorCode and hardwareIdentity as query parameters. The base is normalized
 * once in the constructor, so one instance serves all members.
 */
package com.bridatra.watch.upload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 手表端体检上传接口 URL 工厂。
 */
public final class WatchApiUrlFactory {
    private static final String CHECKUP_SEGMENT = "checkup";
    private static final String HEALTH_MONITORING_SEGMENT = "health-monitoring";

    /**
     * Base address with surrounding whitespace and every trailing slash removed, so joining it to
     * a path never produces a double slash.
     */
    private final String apiBaseUrl;

    /**
     * @param apiBaseUrl 服务地址，末尾的 `/` 会被去掉。
     */
    public WatchApiUrlFactory(String apiBaseUrl) {
        // A null or blank base fails here rather than producing relative URLs later.
        if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("apiBaseUrl 不能为空");
        }
        this.apiBaseUrl = trimTrailingSlash(apiBaseUrl.trim());
    }

    public String bindDevice(String memberId) {
        return memberResource(memberId) + "/device/bind";
    }

    public String unbindDevice(String memberId) {
        return memberResource(memberId) + "/device/unbind";
    }

    public String refreshCredential(String memberId) {
        return memberResource(memberId) + "/device/sync-credential/refresh";
    }

    public String reissueCredential(String memberId) {
        return memberResource(memberId) + "/device/sync-credential/reissue";
    }

    public String revokeCredential(String memberId) {
        return memberResource(memberId) + "/device/sync-credential/revoke";
    }

    public String watchDataBatches(String memberId) {
        return memberResource(memberId) + "/watch-data/batches";
    }

    /**
     * Both query values pass through encodeQuery, so a null or blank vendorCode or
     * hardwareIdentity throws IllegalArgumentException before any URL is returned.
     */
    public String wearerState(String memberId, String vendorCode, String hardwareIdentity) {
        return memberResource(memberId)
                + "/device/wearer-state"
                + "?vendorCode=" + encodeQuery(vendorCode)
                + "&hardwareIdentity=" + encodeQuery(hardwareIdentity);
    }

    public String wearerTarget(String memberId) {
        return memberResource(memberId) + "/device/target";
    }

    public String wearerHandovers(String memberId) {
        return memberResource(memberId) + "/device/handovers";
    }

    public String devicePreferences(String memberId) {
        return memberResource(memberId) + "/device/preferences";
    }

    public String devicePreferences(String memberId, String vendorCode, String hardwareIdentity) {
        return memberResource(memberId)
                + "/device/preferences"
                + "?vendorCode=" + encodeQuery(vendorCode)
                + "&hardwareIdentity=" + encodeQuery(hardwareIdentity);
    }

    public String devicePreferenceApplyResult(String memberId) {
        return memberResource(memberId) + "/device/preferences/apply-result";
    }

    /**
     * Example: with base B and memberId " 42 ", the id is trimmed and encoded, giving
     * B/official/user-center/members/42/checkup/health-monitoring.
     */
    private String memberResource(String memberId) {
        if (memberId == null || memberId.trim().isEmpty()) {
            throw new IllegalArgumentException("memberId 不能为空");
        }
        return apiBaseUrl
                + "/official/user-center/members/"
                + encodePathSegment(memberId.trim())
                + "/"
                + CHECKUP_SEGMENT
                + "/"
                + HEALTH_MONITORING_SEGMENT;
    }

    /**
     * URLEncoder applies form encoding and turns a space into '+'. A literal '+' in the input is
     * already escaped as %2B, so this replace only rewrites spaces, e.g. "a b" becomes "a%20b".
     */
    private static String encodePathSegment(String value) {
        return encodeUtf8(value).replace("+", "%20");
    }

    /**
     * Query values keep form encoding, so spaces stay as '+'. requireText trims the value first.
     */
    private static String encodeQuery(String value) {
        return encodeUtf8(requireText(value, "queryValue"));
    }

    private static String encodeUtf8(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new IllegalStateException("UTF-8 must be supported", e);
        }
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    /**
     * Strips all trailing slashes, not just one. "B//" becomes "B", and a base made only of
     * slashes becomes empty.
     */
    private static String trimTrailingSlash(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '/') {
            end -= 1;
        }
        return value.substring(0, end);
    }
}
