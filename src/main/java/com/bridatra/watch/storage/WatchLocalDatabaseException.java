/*
 * Unchecked database failure whose message leads with its code: code "E1" and message "locked"
 * give "E1: locked".
 */
package com.bridatra.watch.storage;

/** 本地加密数据库无法打开、迁移或取得口令时抛出；错误码随消息一起记录。 */
public final class WatchLocalDatabaseException extends IllegalStateException {

    public WatchLocalDatabaseException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }

    public WatchLocalDatabaseException(String errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
    }
}
