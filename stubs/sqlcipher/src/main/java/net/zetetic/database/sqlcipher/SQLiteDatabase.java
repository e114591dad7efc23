// Stand-in for SQLCipher for Android (net.zetetic), written from the app's callers: the served
// library holds only Android's native code, which cannot load on this JVM. It hands on to
// Android's own SQLite; passphrases are taken and nothing is encrypted.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;

/**
 * Wraps Android's own SQLite and ignores the password, so files are plain SQLite, where SQLCipher
 * encrypts them with it.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private final android.database.sqlite.SQLiteDatabase platform;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase platform) {
        this.platform = platform;
    }

    public static SQLiteDatabase openDatabase(
            String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public static SQLiteDatabase openDatabase(
            String path,
            byte[] password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int flags,
            DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags, errorHandler));
    }

    /** Runs any statement, including ones that return rows (PRAGMA, SELECT). */
    public void rawExecSQL(String sql) {
        Cursor cursor = platform.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return platform.rawQuery(sql, selectionArgs);
    }

    public int getVersion() {
        return platform.getVersion();
    }

    public void close() {
        platform.close();
    }
}
