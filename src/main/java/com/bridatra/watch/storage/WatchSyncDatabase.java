/*
 * Provides the app's single Room database for watch sync, opened through an SQLCipher open helper
 * and upgraded through a fixed chain of schema migrations. getInstance builds it lazily under a
 * class lock, handing the key provider to the support factory and registering each migration from
 * v1 to v6. Both DAOs come from this one instance, so metric records and handover outbox entries
 * live in the same database file.
 */
package com.bridatra.watch.storage;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * 手表同步数据库
 */
public abstract class WatchSyncDatabase extends RoomDatabase {

    /**
     * WatchSyncDatabaseSupportFactory also uses this name when it runs the plaintext migrator, so
     * the migrator and Room work on the same file.
     */
    public static final String DATABASE_FILE_NAME = "yishan-watch-sync.db";

    /**
     * Declared volatile so the unlocked null check in getInstance sees an instance that another
     * thread has fully built.
     */
    private static volatile WatchSyncDatabase instance;

    /**
     * 从 v1 到 v2 的迁移
     * 添加上传租约字段：
     * - leaseOwner: 当前持有租约的执行者 ID
     * - leaseExpiresAt: 租约过期时间戳
     * 添加 index_watch_metric_records_memberId_deviceId_leaseExpiresAt 索引
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN leaseOwner TEXT");
            // SQLite needs a default when ALTER TABLE adds a NOT NULL column, so existing rows
            // start with a lease expiry of 0.
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN leaseExpiresAt INTEGER NOT NULL DEFAULT 0");
            // The index covers lookups by member, device and lease expiry, the same key set
            // recoverExpiredLease takes.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_watch_metric_records_memberId_deviceId_leaseExpiresAt " +
                    "ON watch_metric_records (memberId, deviceId, leaseExpiresAt)");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rows created before v3 get NULL for the new error code.
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN lastErrorCode TEXT");
        }
    };

    /**
     * 从 v3 到 v4 的迁移
     * 添加多账户归属字段：
     * - accountId: 当前绑定账户 ID
     * - wearerSubjectId: 穿戴者稳定 ID
     * - wearerKey: 穿戴者用户级键
     * - handoverTransactionId: 身份交接事务 ID
     * - retentionExpiresAt: 数据保留到期时间
     * 添加 index_watch_metric_records_accountId_wearerSubjectId_deviceId_uploadStatus_id 索引
     */
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The ownership columns are nullable, so rows written before v4 keep NULL account and
            // wearer values; these are the legacy records without ownership fields that the DAO's
            // quarantine method is documented for.
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN accountId TEXT");
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN wearerSubjectId TEXT");
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN wearerKey TEXT");
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN handoverTransactionId TEXT");
            // Existing rows start with a retention expiry of 0 because the column is NOT NULL.
            database.execSQL("ALTER TABLE watch_metric_records ADD COLUMN retentionExpiresAt INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE INDEX IF NOT EXISTS index_watch_metric_records_accountId_wearerSubjectId_deviceId_uploadStatus_id " +
                    "ON watch_metric_records (accountId, wearerSubjectId, deviceId, uploadStatus, id)");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Room checks the migrated schema against its entity definitions, so the column types,
            // nullability and defaults here must stay in step with the outbox entity.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS wearer_handover_outbox (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "accountId TEXT NOT NULL, memberId TEXT NOT NULL, handoverTransactionId TEXT NOT NULL, " +
                    "deviceId TEXT NOT NULL, previousWearerSubjectId TEXT, targetWearerSubjectId TEXT NOT NULL, " +
                    "expectedVersion INTEGER NOT NULL, activatedAt TEXT NOT NULL, phoneSessionId TEXT NOT NULL, " +
                    "submissionStatus TEXT NOT NULL, createdAt INTEGER NOT NULL, " +
                    "lastAttemptAt INTEGER NOT NULL DEFAULT 0, retryCount INTEGER NOT NULL DEFAULT 0, " +
                    "lastErrorMessage TEXT)"
            );
            // The unique index makes a second outbox row with the same handover transaction id
            // fail to insert.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_wearer_handover_outbox_handoverTransactionId " +
                    "ON wearer_handover_outbox (handoverTransactionId)"
            );
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS index_wearer_handover_outbox_accountId_submissionStatus_id " +
                    "ON wearer_handover_outbox (accountId, submissionStatus, id)"
            );
        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Outbox rows created before v6 read as SYNCED after the upgrade.
            database.execSQL(
                "ALTER TABLE wearer_handover_outbox ADD COLUMN profileSyncStatus TEXT NOT NULL DEFAULT 'SYNCED'"
            );
        }
    };

    public abstract WatchMetricRecordDao watchMetricRecordDao();

    public abstract WearerHandoverOutboxDao wearerHandoverOutboxDao();

    /**
     * 获取数据库实例（单例模式）
     */
    public static WatchSyncDatabase getInstance(Context context, DatabaseKeyProvider databaseKeyProvider) {
        // The provider is checked on every call, although it is only used when the instance is
        // first built.
        if (databaseKeyProvider == null) {
            throw new IllegalArgumentException("databaseKeyProvider 不能为空");
        }

        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops a waiting thread from building a second database.
        if (instance == null) {
            synchronized (WatchSyncDatabase.class) {
                if (instance == null) {
                    // The singleton keeps the application context instead of whatever context the
                    // first caller passed.
                    Context appContext = context.getApplicationContext();
                    SupportSQLiteOpenHelper.Factory factory =
                            WatchSyncDatabaseSupportFactory.create(appContext, databaseKeyProvider);
                    // No destructive fallback is set, so a stored version with no migration path
                    // makes Room fail when it opens the database; a v1 file runs all five
                    // migrations in order.
                    instance = Room.databaseBuilder(
                                    appContext,
                                    WatchSyncDatabase.class,
                                    DATABASE_FILE_NAME
                            )
                            .addMigrations(
                                    MIGRATION_1_2,
                                    MIGRATION_2_3,
                                    MIGRATION_3_4,
                                    MIGRATION_4_5,
                                    MIGRATION_5_6
                            )
                            .openHelperFactory(factory)
                            .build();
                }
            }
        }
        // Later calls return this instance whatever context or provider they pass.
        return instance;
    }
}
