package com.bridatra.watch.storage;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class PlaintextToSqlCipherMigrator {
    private static final byte[] SQLITE_PLAINTEXT_HEADER =
            "SQLite format 3\u0000".getBytes(StandardCharsets.UTF_8);
    private static final String TEMP_ENCRYPTED_SUFFIX = ".cipher-migrate.tmp";
    private static final String BACKUP_PLAINTEXT_SUFFIX = ".cipher-migrate.bak";
    private static final String ATTACHED_ENCRYPTED_ALIAS = "encrypted_export";

    private PlaintextToSqlCipherMigrator() {
    }

    public static void migrateIfNeeded(
            Context context,
            String databaseName,
            byte[] passphrase
    ) {
        if (passphrase == null || passphrase.length == 0) {
            throw new WatchLocalDatabaseException("LOCAL_DATABASE_ERROR", "数据库口令无效，无法启用 SQLCipher");
        }
        SqlCipherNativeLoader.ensureLoaded();
        File databaseFile = context.getDatabasePath(databaseName);
        if (!databaseFile.exists() || !isPlaintextSqliteFile(databaseFile)) {
            return;
        }

        File encryptedFile = siblingFile(databaseFile, TEMP_ENCRYPTED_SUFFIX);
        File backupFile = siblingFile(databaseFile, BACKUP_PLAINTEXT_SUFFIX);
        deleteSidecarFiles(encryptedFile);
        deleteSidecarFiles(backupFile);
        encryptedFile.delete();
        backupFile.delete();

        MigrationSnapshot snapshot = readPlaintextSnapshot(databaseFile);
        exportPlaintextToEncryptedFile(databaseFile, encryptedFile, passphrase);
        verifyEncryptedSnapshot(encryptedFile, passphrase, snapshot);
        replacePlaintextWithEncrypted(databaseFile, encryptedFile, backupFile);
    }

    private static MigrationSnapshot readPlaintextSnapshot(File databaseFile) {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            database.rawExecSQL("PRAGMA wal_checkpoint(FULL)");
            return new MigrationSnapshot(queryMetricRecordCount(database), database.getVersion());
        } catch (RuntimeException exception) {
            throw migrationFailure("读取明文队列库快照失败", exception);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static void exportPlaintextToEncryptedFile(
            File plaintextFile,
            File encryptedFile,
            byte[] passphrase
    ) {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(plaintextFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            database.rawExecSQL("ATTACH DATABASE '" + escapeSqlLiteral(encryptedFile.getAbsolutePath())
                    + "' AS " + ATTACHED_ENCRYPTED_ALIAS + " KEY " + rawKeyLiteral(passphrase));
            database.rawExecSQL("SELECT sqlcipher_export('" + ATTACHED_ENCRYPTED_ALIAS + "')");
            database.rawExecSQL("DETACH DATABASE " + ATTACHED_ENCRYPTED_ALIAS);
        } catch (RuntimeException exception) {
            deleteSidecarFiles(encryptedFile);
            encryptedFile.delete();
            throw migrationFailure("明文队列库导出至加密临时文件失败", exception);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static void verifyEncryptedSnapshot(
            File encryptedFile,
            byte[] passphrase,
            MigrationSnapshot expectedSnapshot
    ) {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                    encryptedFile.getAbsolutePath(),
                    passphrase,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                    null
            );
            long actualCount = queryMetricRecordCount(database);
            int actualVersion = database.getVersion();
            if (actualCount != expectedSnapshot.metricRecordCount) {
                throw migrationFailure("加密临时库行数校验失败，已中止迁移", null);
            }
            if (actualVersion != expectedSnapshot.schemaVersion) {
                throw migrationFailure("加密临时库 schema 版本校验失败，已中止迁移", null);
            }
        } catch (RuntimeException exception) {
            deleteSidecarFiles(encryptedFile);
            encryptedFile.delete();
            if (exception instanceof WatchLocalDatabaseException) {
                throw (WatchLocalDatabaseException) exception;
            }
            throw migrationFailure("加密临时库校验失败", exception);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static void replacePlaintextWithEncrypted(
            File plaintextFile,
            File encryptedFile,
            File backupFile
    ) {
        deleteSidecarFiles(backupFile);
        if (!plaintextFile.renameTo(backupFile)) {
            deleteSidecarFiles(encryptedFile);
            encryptedFile.delete();
            throw migrationFailure("备份明文队列库失败，已保留原库", null);
        }
        deleteSidecarFiles(plaintextFile);
        if (!encryptedFile.renameTo(plaintextFile)) {
            backupFile.renameTo(plaintextFile);
            deleteSidecarFiles(encryptedFile);
            encryptedFile.delete();
            throw migrationFailure("替换加密队列库失败，已恢复明文原库", null);
        }
        deleteSidecarFiles(backupFile);
        backupFile.delete();
        deleteSidecarFiles(encryptedFile);
    }

    private static long queryMetricRecordCount(SQLiteDatabase database) {
        if (!tableExists(database, "watch_metric_records")) {
            return 0L;
        }
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM watch_metric_records", null);
        try {
            if (!cursor.moveToFirst()) {
                return 0L;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName}
        );
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static boolean isPlaintextSqliteFile(File databaseFile) {
        byte[] header = new byte[SQLITE_PLAINTEXT_HEADER.length];
        try (FileInputStream inputStream = new FileInputStream(databaseFile)) {
            int read = inputStream.read(header);
            if (read != header.length) {
                return false;
            }
            return Arrays.equals(header, SQLITE_PLAINTEXT_HEADER);
        } catch (IOException exception) {
            throw migrationFailure("识别队列库加密状态失败", exception);
        }
    }

    private static File siblingFile(File databaseFile, String suffix) {
        return new File(databaseFile.getAbsolutePath() + suffix);
    }

    private static void deleteSidecarFiles(File databaseFile) {
        new File(databaseFile.getAbsolutePath() + "-wal").delete();
        new File(databaseFile.getAbsolutePath() + "-shm").delete();
    }

    private static String escapeSqlLiteral(String value) {
        return value.replace("'", "''");
    }

    private static String rawKeyLiteral(byte[] passphrase) {
        StringBuilder builder = new StringBuilder("x'");
        for (byte value : passphrase) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        builder.append('\'');
        return builder.toString();
    }

    private static WatchLocalDatabaseException migrationFailure(
            String message,
            Throwable cause
    ) {
        return new WatchLocalDatabaseException("LOCAL_DATABASE_ERROR", message, cause);
    }

    private static final class MigrationSnapshot {
        private final long metricRecordCount;
        private final int schemaVersion;

        private MigrationSnapshot(long metricRecordCount, int schemaVersion) {
            this.metricRecordCount = metricRecordCount;
            this.schemaVersion = schemaVersion;
        }
    }
}
