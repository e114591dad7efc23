/*
 * Defines the on-disk schema for two SQLite tables, metric records and a wearer handover outbox,
 * and tells Room how to create, drop, validate and observe them. Room calls createOpenDelegate
 * when it opens the database. createAllTables builds the tables on a fresh file, onValidateSchema
 * compares the live tables with the expected column and index sets, and onOpen starts change
 * tracking. The two table names recur in the DDL, the drop list, the invalidation tracker and
 * clearAllTables, so adding or renaming a table means editing all four. Each DAO is created
 * lazily, once per database object, behind double-checked locking.
 */
package com.bridatra.watch.storage;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WatchSyncDatabase_Impl extends WatchSyncDatabase {
  // Cached DAO, null until first requested. It is volatile so a thread that reads it outside the
  // lock sees a fully constructed instance once another thread has published it.
  private volatile WatchMetricRecordDao _watchMetricRecordDao;

  // Cached outbox DAO, published the same way as the metric DAO.
  private volatile WearerHandoverOutboxDao _wearerHandoverOutboxDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 6 plus identity hashes. The first hash is the value createAllTables writes
    // into room_master_table, and Room compares that stored value on open to detect a schema that
    // differs from this code. The version, this hash and the inserted row must therefore change
    // together.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(6, "5dfba38766da00f8d5ca5f31d2dd8eb2", "5d35c5636ad4a8bea92efd0e74dfa167") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection db) {
        // AUTOINCREMENT stops SQLite from reusing a deleted row's id, so ids only grow. The
        // nullable columns here (accountId, wearerSubjectId, wearerKey, handoverTransactionId,
        // batchId, leaseOwner, error fields, algorithmVersion) must stay nullable in
        // onValidateSchema too.
        SQLite.execSQL(db, "CREATE TABLE IF NOT EXISTS `watch_metric_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawRecordId` TEXT NOT NULL, `accountId` TEXT, `wearerSubjectId` TEXT, `wearerKey` TEXT, `memberId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `handoverTransactionId` TEXT, `metricType` TEXT NOT NULL, `measuredAt` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `qualityStatus` TEXT NOT NULL, `algorithmVersion` TEXT, `uploadStatus` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `batchId` TEXT, `leaseOwner` TEXT, `leaseExpiresAt` INTEGER NOT NULL, `lastErrorMessage` TEXT, `lastErrorCode` TEXT, `retentionExpiresAt` INTEGER NOT NULL, `statusUpdatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
        // At most one row per rawRecordId; inserting a second row with the same value violates
        // this index.
        SQLite.execSQL(db, "CREATE UNIQUE INDEX IF NOT EXISTS `index_watch_metric_records_rawRecordId` ON `watch_metric_records` (`rawRecordId`)");
        // With memberId, deviceId and uploadStatus as leading columns and id last, rows matching
        // one member, device and status can be read from the index already in id order.
        SQLite.execSQL(db, "CREATE INDEX IF NOT EXISTS `index_watch_metric_records_memberId_deviceId_uploadStatus_id` ON `watch_metric_records` (`memberId`, `deviceId`, `uploadStatus`, `id`)");
        // Lets rows for one member and device be filtered or ordered by leaseExpiresAt without a
        // table scan.
        SQLite.execSQL(db, "CREATE INDEX IF NOT EXISTS `index_watch_metric_records_memberId_deviceId_leaseExpiresAt` ON `watch_metric_records` (`memberId`, `deviceId`, `leaseExpiresAt`)");
        SQLite.execSQL(db, "CREATE INDEX IF NOT EXISTS `index_watch_metric_records_accountId_wearerSubjectId_deviceId_uploadStatus_id` ON `watch_metric_records` (`accountId`, `wearerSubjectId`, `deviceId`, `uploadStatus`, `id`)");
        // Unlike the metric table, handoverTransactionId is NOT NULL here. activatedAt is stored
        // as TEXT while the other time columns are INTEGER.
        SQLite.execSQL(db, "CREATE TABLE IF NOT EXISTS `wearer_handover_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountId` TEXT NOT NULL, `memberId` TEXT NOT NULL, `handoverTransactionId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `previousWearerSubjectId` TEXT, `targetWearerSubjectId` TEXT NOT NULL, `expectedVersion` INTEGER NOT NULL, `activatedAt` TEXT NOT NULL, `phoneSessionId` TEXT NOT NULL, `profileSyncStatus` TEXT NOT NULL, `submissionStatus` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `lastErrorMessage` TEXT)");
        SQLite.execSQL(db, "CREATE INDEX IF NOT EXISTS `index_wearer_handover_outbox_accountId_submissionStatus_id` ON `wearer_handover_outbox` (`accountId`, `submissionStatus`, `id`)");
        // Permits only one outbox row per handover transaction.
        SQLite.execSQL(db, "CREATE UNIQUE INDEX IF NOT EXISTS `index_wearer_handover_outbox_handoverTransactionId` ON `wearer_handover_outbox` (`handoverTransactionId`)");
        SQLite.execSQL(db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single-row master table holds the identity hash under the fixed key 42. OR REPLACE
        // lets this statement run again without a duplicate-key failure.
        SQLite.execSQL(db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5dfba38766da00f8d5ca5f31d2dd8eb2')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection db) {
        // Only the two entity tables are dropped; their indices go with them, and
        // room_master_table is left in place.
        SQLite.execSQL(db, "DROP TABLE IF EXISTS `watch_metric_records`");
        SQLite.execSQL(db, "DROP TABLE IF EXISTS `wearer_handover_outbox`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection db) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection db) {
        // Runs on every open so the invalidation tracker's bookkeeping exists on this connection
        // before any observer registers.
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection db) {
        // Removes full-text-search sync triggers before migrations alter tables; the schema
        // declared here contains no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection db) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection db) {
        // Expected shape of the metric table; capacity 23 equals its column count. In each Column
        // the boolean is NOT NULL, and the int is the primary-key position (1 for id, 0 for every
        // other column). These flags must mirror the CREATE statement exactly, or a freshly
        // created database fails its own check.
        final Map<String, TableInfo.Column> _columnsWatchMetricRecords = new HashMap<String, TableInfo.Column>(23);
        _columnsWatchMetricRecords.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("rawRecordId", new TableInfo.Column("rawRecordId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("accountId", new TableInfo.Column("accountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("wearerSubjectId", new TableInfo.Column("wearerSubjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("wearerKey", new TableInfo.Column("wearerKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("memberId", new TableInfo.Column("memberId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("handoverTransactionId", new TableInfo.Column("handoverTransactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("metricType", new TableInfo.Column("metricType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("measuredAt", new TableInfo.Column("measuredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("qualityStatus", new TableInfo.Column("qualityStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("algorithmVersion", new TableInfo.Column("algorithmVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("uploadStatus", new TableInfo.Column("uploadStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("batchId", new TableInfo.Column("batchId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("leaseOwner", new TableInfo.Column("leaseOwner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("leaseExpiresAt", new TableInfo.Column("leaseExpiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("lastErrorMessage", new TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("retentionExpiresAt", new TableInfo.Column("retentionExpiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("statusUpdatedAt", new TableInfo.Column("statusUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchMetricRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, so the table as read must have none either.
        final Set<TableInfo.ForeignKey> _foreignKeysWatchMetricRecords = new HashSet<TableInfo.ForeignKey>(0);
        // All four indices must match by name, uniqueness, column list and sort order.
        final Set<TableInfo.Index> _indicesWatchMetricRecords = new HashSet<TableInfo.Index>(4);
        _indicesWatchMetricRecords.add(new TableInfo.Index("index_watch_metric_records_rawRecordId", true, Arrays.<String>asList("rawRecordId"), Arrays.<String>asList("ASC")));
        _indicesWatchMetricRecords.add(new TableInfo.Index("index_watch_metric_records_memberId_deviceId_uploadStatus_id", false, Arrays.<String>asList("memberId", "deviceId", "uploadStatus", "id"), Arrays.<String>asList("ASC", "ASC", "ASC", "ASC")));
        _indicesWatchMetricRecords.add(new TableInfo.Index("index_watch_metric_records_memberId_deviceId_leaseExpiresAt", false, Arrays.<String>asList("memberId", "deviceId", "leaseExpiresAt"), Arrays.<String>asList("ASC", "ASC", "ASC")));
        _indicesWatchMetricRecords.add(new TableInfo.Index("index_watch_metric_records_accountId_wearerSubjectId_deviceId_uploadStatus_id", false, Arrays.<String>asList("accountId", "wearerSubjectId", "deviceId", "uploadStatus", "id"), Arrays.<String>asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoWatchMetricRecords = new TableInfo("watch_metric_records", _columnsWatchMetricRecords, _foreignKeysWatchMetricRecords, _indicesWatchMetricRecords);
        // Reads the columns, foreign keys and indices that actually exist on the open connection.
        final TableInfo _existingWatchMetricRecords = TableInfo.read(db, "watch_metric_records");
        // The check stops at the first table that differs, so the outbox table is not examined in
        // that case. The message names the table and its entity class and prints both structures,
        // and Room fails the open with it.
        if (!_infoWatchMetricRecords.equals(_existingWatchMetricRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "watch_metric_records(com.bridatra.watch.model.WatchMetricRecord).\n"
                  + " Expected:\n" + _infoWatchMetricRecords + "\n"
                  + " Found:\n" + _existingWatchMetricRecords);
        }
        // Expected shape of the outbox table; 16 columns. previousWearerSubjectId and
        // lastErrorMessage are the only nullable ones, matching the CREATE statement.
        final Map<String, TableInfo.Column> _columnsWearerHandoverOutbox = new HashMap<String, TableInfo.Column>(16);
        _columnsWearerHandoverOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("memberId", new TableInfo.Column("memberId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("handoverTransactionId", new TableInfo.Column("handoverTransactionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("previousWearerSubjectId", new TableInfo.Column("previousWearerSubjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("targetWearerSubjectId", new TableInfo.Column("targetWearerSubjectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("expectedVersion", new TableInfo.Column("expectedVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("activatedAt", new TableInfo.Column("activatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("phoneSessionId", new TableInfo.Column("phoneSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("profileSyncStatus", new TableInfo.Column("profileSyncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("submissionStatus", new TableInfo.Column("submissionStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("lastAttemptAt", new TableInfo.Column("lastAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWearerHandoverOutbox.put("lastErrorMessage", new TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysWearerHandoverOutbox = new HashSet<TableInfo.ForeignKey>(0);
        // Two indices: a non-unique one on account, status and id, and a unique one on
        // handoverTransactionId.
        final Set<TableInfo.Index> _indicesWearerHandoverOutbox = new HashSet<TableInfo.Index>(2);
        _indicesWearerHandoverOutbox.add(new TableInfo.Index("index_wearer_handover_outbox_accountId_submissionStatus_id", false, Arrays.<String>asList("accountId", "submissionStatus", "id"), Arrays.<String>asList("ASC", "ASC", "ASC")));
        _indicesWearerHandoverOutbox.add(new TableInfo.Index("index_wearer_handover_outbox_handoverTransactionId", true, Arrays.<String>asList("handoverTransactionId"), Arrays.<String>asList("ASC")));
        final TableInfo _infoWearerHandoverOutbox = new TableInfo("wearer_handover_outbox", _columnsWearerHandoverOutbox, _foreignKeysWearerHandoverOutbox, _indicesWearerHandoverOutbox);
        final TableInfo _existingWearerHandoverOutbox = TableInfo.read(db, "wearer_handover_outbox");
        if (!_infoWearerHandoverOutbox.equals(_existingWearerHandoverOutbox)) {
          return new RoomOpenDelegate.ValidationResult(false, "wearer_handover_outbox(com.bridatra.watch.model.WearerHandoverOutboxEntry).\n"
                  + " Expected:\n" + _infoWearerHandoverOutbox + "\n"
                  + " Found:\n" + _existingWearerHandoverOutbox);
        }
        // Both tables matched, so the open proceeds with no error message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps are empty and the tracker watches only the
    // two named tables.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "watch_metric_records","wearer_handover_outbox");
  }

  @Override
  public void clearAllTables() {
    // The false argument says neither table has foreign keys, so rows can be cleared without
    // working around foreign-key enforcement.
    super.performClear(false, "watch_metric_records", "wearer_handover_outbox");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, so Room can
    // check that the needed converters were supplied.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WatchMetricRecordDao.class, WatchMetricRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WearerHandoverOutboxDao.class, WearerHandoverOutboxDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, since the list below declares no automatic migrations.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty: no automatic migration steps are declared for this schema.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public WatchMetricRecordDao watchMetricRecordDao() {
    // Fast path with no lock once the DAO exists.
    if (_watchMetricRecordDao != null) {
      return _watchMetricRecordDao;
    } else {
      // Locks on the database object and checks again, so two threads racing here still share one
      // instance.
      synchronized(this) {
        if(_watchMetricRecordDao == null) {
          _watchMetricRecordDao = new WatchMetricRecordDao_Impl(this);
        }
        return _watchMetricRecordDao;
      }
    }
  }

  @Override
  public WearerHandoverOutboxDao wearerHandoverOutboxDao() {
    // Same double-checked pattern as watchMetricRecordDao, guarded by the same lock.
    if (_wearerHandoverOutboxDao != null) {
      return _wearerHandoverOutboxDao;
    } else {
      synchronized(this) {
        if(_wearerHandoverOutboxDao == null) {
          _wearerHandoverOutboxDao = new WearerHandoverOutboxDao_Impl(this);
        }
        return _wearerHandoverOutboxDao;
      }
    }
  }
}
