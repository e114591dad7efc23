/*
 * Carries the protocol-level result of an upload call: the status, a success flag stored as given
 * rather than derived from the status, the body and the raw Retry-After text. It also sorts client
 * errors for the retry decision.
 */
package com.bridatra.watch.upload;

/** HTTP 调用的协议级结果。 */
public final class UploadHttpResult {
    private final int statusCode;
    private final boolean successful;
    private final String responseBody;
    private final String retryAfter;

    public UploadHttpResult(int statusCode, boolean successful, String responseBody, String retryAfter) {
        this.statusCode = statusCode;
        this.successful = successful;
        this.responseBody = responseBody;
        this.retryAfter = retryAfter;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getRetryAfter() {
        return retryAfter;
    }

    /** 除 401、403、408、409、429 外的 4xx 视为永久失败，其余状态码交由重试处理。 */
    public boolean isPermanentClientFailure() {
        // Looks only at the status code. For example, 400 and 404 are permanent, while 401, 403,
        // 408, 409, 429 and every 5xx return false.
        return statusCode >= 400 && statusCode < 500
                && statusCode != 401 && statusCode != 403
                && statusCode != 408 && statusCode != 409 && statusCode != 429;
    }
}
