// Stand-in for SQLCipher for Android (net.zetetic), written from the app's callers: the served
// library holds only Android's native code, which cannot load on this JVM. It hands on to
// Android's own SQLite; the passphrase is taken and nothing is encrypted.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Ignores the passphrase and opens plain, unencrypted SQLite through the framework factory.
 */
public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final SupportSQLiteOpenHelper.Factory platform = new FrameworkSQLiteOpenHelperFactory();

    public SupportOpenHelperFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return platform.create(configuration);
    }
}
