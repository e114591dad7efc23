/*
 * Unchecked subclass of IllegalArgumentException that the response interpreter throws for each
 * contract violation it detects.
 */
package com.bridatra.watch.upload;

/** 上传业务响应中某个契约字段不符合约定时抛出，以便批次保持未确认。 */
public final class MalformedUploadResponseException extends IllegalArgumentException {
    public MalformedUploadResponseException(String message) {
        super(message);
    }
}
