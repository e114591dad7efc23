/*
 * Loads the sqlcipher native library once per class loader. A lock-free flag check comes first,
 * then a recheck under the lock, and the flag is set only after loading succeeds, so a failed load
 * is tried again on the next call.
 */
package com.bridatra.watch.storage;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SqlCipherNativeLoader {
    private static final Object LOAD_LOCK = new Object();
    private static final AtomicBoolean LIBRARY_LOADED = new AtomicBoolean(false);

    private SqlCipherNativeLoader() {
    }

    public static void ensureLoaded() {
        if (LIBRARY_LOADED.get()) {
            return;
        }
        synchronized (LOAD_LOCK) {
            if (LIBRARY_LOADED.get()) {
                return;
            }
            System.loadLibrary("sqlcipher");
            LIBRARY_LOADED.set(true);
        }
    }
}
