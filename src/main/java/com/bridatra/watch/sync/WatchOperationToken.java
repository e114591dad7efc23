/*
 * Creates identity tokens for watch operations. create trims and validates the operation name and
 * pairs it with a random UUID string, so tokens made for the same operation still differ.
 */
package com.bridatra.watch.sync;

import java.util.Objects;
import java.util.UUID;

/**
 * 由操作名和随机 UUID 组成的操作令牌；两个令牌仅在操作名和标识都相同时相等。
 */
public final class WatchOperationToken {
    private final String operation;
    private final String identifier;

    private WatchOperationToken(String operation, String identifier) {
        this.operation = operation;
        this.identifier = identifier;
    }

    public static WatchOperationToken create(String operation) {
        // A null or whitespace-only name throws IllegalArgumentException; any other name is stored
        // trimmed.
        if (operation == null || operation.trim().isEmpty()) {
            throw new IllegalArgumentException("operation 不能为空");
        }
        return new WatchOperationToken(operation.trim(), UUID.randomUUID().toString());
    }

    public String getOperation() { return operation; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WatchOperationToken)) return false;
        WatchOperationToken token = (WatchOperationToken) other;
        return operation.equals(token.operation) && identifier.equals(token.identifier);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields that equals compares, so equal tokens hash
        // alike.
        return Objects.hash(operation, identifier);
    }

    @Override
    public String toString() {
        // Renders as the operation name, a colon and the UUID, for example "readBattery:" followed
        // by the UUID.
        return operation + ':' + identifier;
    }
}
