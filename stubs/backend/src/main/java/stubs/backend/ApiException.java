// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

/** A refused request: HTTP status plus a stable error code, sent as {"code":status,"errorCode":...,"message":...}. */
final class ApiException extends RuntimeException {
    final int status;
    final String errorCode;

    ApiException(int status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    static ApiException badRequest(String message) {
        return new ApiException(400, "INVALID_REQUEST", message);
    }

    static ApiException unauthorized(String errorCode, String message) {
        return new ApiException(401, errorCode, message);
    }
}
