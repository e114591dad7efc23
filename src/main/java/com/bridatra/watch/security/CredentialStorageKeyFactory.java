/*
 * Builds the storage key for a credential. It trims and checks the account, wearer and device ids,
 * joins them with "|", and hashes the result with SHA-256 into lowercase hex.
 */
package com.bridatra.watch.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CredentialStorageKeyFactory {
    private static final String KEY_SEPARATOR = "|";

    private CredentialStorageKeyFactory() {
    }

    /**
     * For example, " a ", "b" and "c" become "a|b|c", whose digest gives a 64-character key. A
     * null or blank id throws IllegalArgumentException.
     */
    public static String storageKey(
            String accountId,
            String wearerSubjectId,
            String deviceId
    ) {
        return sha256Hex(
                requireText(accountId, "accountId") +
                KEY_SEPARATOR +
                requireText(wearerSubjectId, "wearerSubjectId") +
                KEY_SEPARATOR +
                requireText(deviceId, "deviceId")
        );
    }

    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, and each byte becomes two hex characters, hence the
            // capacity of 64.
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                builder.append(
                        String.format(Locale.ROOT, "%02x", item & 0xff)
                );
            }
            return builder.toString();
        } catch (
                NoSuchAlgorithmException exception
        ) {
            throw new IllegalStateException(
                    "运行环境缺少 SHA-256",
                    exception
            );
        }
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value.trim();
    }
}
