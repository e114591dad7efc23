/*
 * Derives one work name per account by prefixing its id: account "a1" gives "watch_upload_a1".
 */
package com.bridatra.watch.scheduling;

/** 每个账号一条唯一上传任务链：入队、续传与取消都使用同一名称。 */
final class UploadWorkNameFactory {
    private static final String PREFIX = "watch_upload_";

    private UploadWorkNameFactory() { }

    static String forAccount(String accountId) {
        return PREFIX + accountId;
    }
}
