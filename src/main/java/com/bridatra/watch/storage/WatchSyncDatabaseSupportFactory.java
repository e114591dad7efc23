/*
 * Builds the encrypted open helper for the watch sync database after running the
 * plaintext-to-SQLCipher migrator on the same file.
 */
package com.bridatra.watch.storage;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory;

/**
 * 手表同步 Room 数据库的 SQLCipher Support Factory
 *
 * 将 SupportOpenHelperFactory 接入 Room Builder 的 openHelperFactory 入口。
 */
public final class WatchSyncDatabaseSupportFactory {

    private WatchSyncDatabaseSupportFactory() {
    }

    public static SupportSQLiteOpenHelper.Factory create(Context context, DatabaseKeyProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("databaseKeyProvider 不能为空");
        }
        // The native library is loaded before the migrator or the helper uses the passphrase.
        SqlCipherNativeLoader.ensureLoaded();
        byte[] passphrase = provider.passphraseForAccount(null);
        // This runs before the factory is returned, so Room opens the file only after the
        // migration step, with the same passphrase.
        PlaintextToSqlCipherMigrator.migrateIfNeeded(
                context.getApplicationContext(),
                WatchSyncDatabase.DATABASE_FILE_NAME,
                passphrase
        );
        return new SupportOpenHelperFactory(passphrase);
    }
}
