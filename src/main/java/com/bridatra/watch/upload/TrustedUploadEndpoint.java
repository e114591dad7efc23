/*
 * Validates a configured upload base URL against two fixed host allow-lists and returns it as a
 * string without a trailing slash. Every constructor goes through validateAndNormalize, so an
 * instance exists only for a URL that passed, and construction otherwise fails with
 * IllegalArgumentException. The deprecated overloads ignore their extra arguments. HTTPS is
 * accepted for the first list on the default port or 443. Plain HTTP needs a host from the second
 * list and an explicit port 18080.
 */
package com.bridatra.watch.upload;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/** 解析并规范化手表上传地址：HTTPS 仅接受可信域名的默认端口，明文 HTTP 仅接受允许列表中主机的 18080 端口。 */
public final class TrustedUploadEndpoint {
    private static final int TRUSTED_HTTP_PORT = 18080;
    private static final Set<String> TRUSTED_HTTPS_HOSTS = Set.of(
            "www.watchvendor.example", "watchvendor.example");
    private static final Set<String> TRUSTED_HTTP_HOSTS = Set.of(
            "127.0.0.1", "localhost", "192.168.3.10", "192.168.53.6",
            "www.partnergroup.example", "partnergroup.example");

    private final String baseUrl;

    public TrustedUploadEndpoint(String configuredBaseUrl) {
        baseUrl = validateAndNormalize(configuredBaseUrl);
    }

    /** 旧构造函数仅保持编译兼容；受信任主机由内置允许列表决定。 */
    @Deprecated
    public TrustedUploadEndpoint(String configuredBaseUrl, String trustedHost) {
        this(configuredBaseUrl);
    }

    /** 旧构造函数仅保持编译兼容；明文 HTTP 不由运行时参数放开。 */
    @Deprecated
    public TrustedUploadEndpoint(String configuredBaseUrl, String trustedHost, boolean allowLoopbackCleartext) {
        this(configuredBaseUrl);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public static String validateAndNormalize(String configuredBaseUrl) {
        // Surrounding whitespace is already trimmed here. URI.create reports bad syntax as
        // IllegalArgumentException, so every rejection from this method has the same exception
        // type.
        URI uri = URI.create(requireText(configuredBaseUrl, "configuredBaseUrl"));
        if (uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("手表上传地址不得包含用户信息或片段");
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("手表上传地址缺少 host");
        }
        // Only the allow-list lookup ignores case. The returned string keeps the host as written,
        // so an upper-case host passes the check and stays upper-case in the result.
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            if (!TRUSTED_HTTPS_HOSTS.contains(normalizedHost)) {
                throw new IllegalArgumentException("手表上传地址不是可信 HTTPS 域名");
            }
            // -1 means no port was written. An explicit :443 is accepted and kept in the returned
            // URL.
            if (uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IllegalArgumentException("手表上传 HTTPS 地址端口不受信任");
            }
            return trimTrailingSlash(uri.toString());
        }
        if (!"http".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("手表上传地址必须使用 HTTP 或 HTTPS");
        }
        if (!TRUSTED_HTTP_HOSTS.contains(normalizedHost)) {
            throw new IllegalArgumentException("手表上传地址不是可信 HTTP 域名或内网地址");
        }
        // An HTTP URL without an explicit port has getPort() == -1 and is rejected, so the port
        // must always be written out.
        if (uri.getPort() != TRUSTED_HTTP_PORT) {
            throw new IllegalArgumentException("手表上传 HTTP 地址端口必须为 " + TRUSTED_HTTP_PORT);
        }
        return trimTrailingSlash(uri.toString());
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }

    private static String trimTrailingSlash(String value) {
        // Removes at most one slash. A base such as /api/ becomes /api, a bare host with / loses
        // the slash, and /api// keeps one slash.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
