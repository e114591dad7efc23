/*
 * Stores watch metric records in the SQLite table watch_metric_records and moves them through an
 * upload life cycle, using Room's DBUtil.performBlocking for every database call. Reads run
 * read-only outside a transaction. Every write runs inside a write transaction, and so does each
 * delegation to an interface default body. A record goes from PENDING or RETRY to UPLOADING when
 * claimRecords stamps a batchId, leaseOwner and leaseExpiresAt on it. From there it becomes
 * UPLOADED, REJECTED, PENDING again for rebatching, or RETRY on error or lease expiry; the outcome
 * updates that take a batchId and leaseOwner touch only rows still UPLOADING under that pair,
 * while expired-lease recovery matches on status and expiry alone. Two parallel query families
 * exist, one keyed by memberId and deviceId and one keyed by accountId, wearerSubjectId and
 * deviceId.
 */
package com.bridatra.watch.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridatra.watch.model.WatchMetricRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Implements the DAO over one RoomDatabase. Each query method prepares its own statement on the
 * connection lent by DBUtil.performBlocking, binds arguments by position, steps it and closes it
 * in a finally block. The five methods that call the interface's own default bodies go through the
 * same helper, so the several DAO calls inside each body run under one transaction. The suppressed
 * warnings apply to the whole class.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WatchMetricRecordDao_Impl implements WatchMetricRecordDao {
  // The database that every method passes to DBUtil.performBlocking. No statement here is prepared
  // outside the connection lent by that call, so no statement outlives the block that prepared it.
  private final RoomDatabase __db;

  // Built once in the constructor. It holds the INSERT text and the mapping from a
  // WatchMetricRecord to its 23 bound values, and insertIgnoreDuplicate is its only user in this
  // class.
  private final EntityInsertAdapter<WatchMetricRecord> __insertAdapterOfWatchMetricRecord;

  // Shared by the insert binding and every row reader, so the text written to uploadStatus and the
  // text read back go through the same pair of conversions. The SQL here compares uploadStatus
  // with literals such as 'PENDING', 'RETRY' and 'UPLOADING', so a row is found by those filters
  // only when the converter stores exactly that text.
  private final UploadStatusConverter __uploadStatusConverter = new UploadStatusConverter();

  // Keeps the database and builds the insert adapter. Nothing here touches the database, so
  // constructing the DAO opens no connection and runs no SQL.
  public WatchMetricRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWatchMetricRecord = new EntityInsertAdapter<WatchMetricRecord>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE makes a row that hits a constraint conflict get skipped without an error, so
        // insertIgnoreDuplicate can be called again for a record that is already stored. nullif(?,
        // 0) turns an id of 0 into NULL, so a new record built with id 0 gets its id from SQLite,
        // while any other id is inserted as given. The 23 columns listed here must stay in the
        // same order as the bind positions in bind below.
        return "INSERT OR IGNORE INTO `watch_metric_records` (`id`,`rawRecordId`,`accountId`,`wearerSubjectId`,`wearerKey`,`memberId`,`deviceId`,`handoverTransactionId`,`metricType`,`measuredAt`,`payloadJson`,`qualityStatus`,`algorithmVersion`,`uploadStatus`,`retryCount`,`batchId`,`leaseOwner`,`leaseExpiresAt`,`lastErrorMessage`,`lastErrorCode`,`retentionExpiresAt`,`statusUpdatedAt`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the fields to positions 1 to 23 in the column order of the INSERT text. A null text
      // field is bound as SQL NULL. The long and int fields are bound directly, so those columns
      // never receive NULL from this path.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WatchMetricRecord entity) {
        // The id is bound as is, and the nullif in the SQL does the 0 check. Example: id 0 becomes
        // NULL and SQLite picks the next row id, while id 17 is stored as 17.
        statement.bindLong(1, entity.getId());
        // Each nullable text field follows the same pattern: null binds SQL NULL, and any other
        // value binds as text. Binding an empty string instead of NULL would make the IS NULL
        // checks in other queries behave differently for that row.
        if (entity.getRawRecordId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRawRecordId());
        }
        if (entity.getAccountId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAccountId());
        }
        if (entity.getWearerSubjectId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getWearerSubjectId());
        }
        if (entity.getWearerKey() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getWearerKey());
        }
        if (entity.getMemberId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getMemberId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getDeviceId());
        }
        if (entity.getHandoverTransactionId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getHandoverTransactionId());
        }
        if (entity.getMetricType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getMetricType());
        }
        // measuredAt is a primitive long, so it is always bound and can be 0 but never NULL.
        statement.bindLong(10, entity.getMeasuredAt());
        if (entity.getPayloadJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getPayloadJson());
        }
        if (entity.getQualityStatus() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getQualityStatus());
        }
        if (entity.getAlgorithmVersion() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getAlgorithmVersion());
        }
        // The status enum is converted to its stored text first. If the converter returns null,
        // the column gets NULL, and such a row matches none of the status filters in this class,
        // because NULL never equals a literal or falls inside an IN list.
        final String _tmp = __uploadStatusConverter.toStoredValue(entity.getUploadStatus());
        if (_tmp == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, _tmp);
        }
        // The int retryCount is widened to a long for binding. The retry paths later add 1 to it
        // inside SQL.
        statement.bindLong(15, entity.getRetryCount());
        if (entity.getBatchId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getBatchId());
        }
        if (entity.getLeaseOwner() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getLeaseOwner());
        }
        // 0 is the value every release path in this class writes for no lease. recoverExpiredLease
        // only looks at values above 0, so a record inserted with 0 here is never treated as
        // expired.
        statement.bindLong(18, entity.getLeaseExpiresAt());
        if (entity.getLastErrorMessage() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getLastErrorMessage());
        }
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getLastErrorCode());
        }
        // 0 means no retention deadline. setRetentionExpiresAtByAccount treats 0 as unset, and
        // deleteExpiredRetentionByAccount never deletes a row holding 0.
        statement.bindLong(21, entity.getRetentionExpiresAt());
        // statusUpdatedAt is the age that deleteUploadedBefore checks and the order key for
        // selectLatestUploadError, so the value written at insert affects both.
        statement.bindLong(22, entity.getStatusUpdatedAt());
        statement.bindLong(23, entity.getCreatedAt());
      }
    };
  }

  // Writes one record through the adapter inside a write transaction. A record that conflicts with
  // a stored one is dropped by OR IGNORE rather than raising, so callers may resubmit the same
  // record. The return value is the row id that the adapter reports for this statement.
  @Override
  public long insertIgnoreDuplicate(final WatchMetricRecord metricRecord) {
    // The flags mean not read-only and inside a transaction. Every read below passes the opposite
    // pair.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // insertAndReturnId prepares the adapter's INSERT on this connection, binds the record
      // through bind and steps it once.
      return __insertAdapterOfWatchMetricRecord.insertAndReturnId(_connection, metricRecord);
    });
  }

  // Runs the interface's default upsertDailyActivity inside one write transaction. The reads and
  // writes that body makes through this DAO therefore commit together, or none of them commit if
  // it throws.
  @Override
  public long upsertDailyActivity(final WatchMetricRecord metricRecord) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The interface body is called explicitly through super. The lambda's connection is not
      // used, because the DAO methods that the body calls make their own performBlocking calls
      // while this transaction is open.
      return WatchMetricRecordDao.super.upsertDailyActivity(metricRecord);
    });
  }

  // Runs the ownership-keyed default claim body as one write transaction, so its reads and its
  // claimRecords update commit together. claimRecords itself only moves rows that are still
  // PENDING or RETRY, so a row already UPLOADING under another owner is not taken over.
  @Override
  public ClaimedUploadBatch claimNextUploadBatchByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String leaseOwner,
      final long leaseExpiresAt, final int batchLimit) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return WatchMetricRecordDao.super.claimNextUploadBatchByOwnership(accountId, wearerSubjectId, deviceId, leaseOwner, leaseExpiresAt, batchLimit);
    });
  }

  // Runs the ownership-keyed default body that applies an upload result inside one write
  // transaction. Its inputs are the submitted rawRecordIds and a map of rejection reasons keyed by
  // rawRecordId. The several status updates it makes for one batch commit together or not at all.
  @Override
  public void applyUploadResultByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId, final String batchId, final String leaseOwner,
      final List<String> submittedRawRecordIds,
      final Map<String, String> rejectionReasonsByRawRecordId, final long updatedAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      WatchMetricRecordDao.super.applyUploadResultByOwnership(accountId, wearerSubjectId, deviceId, batchId, leaseOwner, submittedRawRecordIds, rejectionReasonsByRawRecordId, updatedAt);
      // The block has to return a value and the body returns nothing, so Unit.INSTANCE is returned
      // and the outer call ignores it.
      return Unit.INSTANCE;
    });
  }

  // Member-and-device form of the claim delegation. It gets the same single-transaction handling,
  // so whatever reads and updates the default body performs for this memberId and deviceId commit
  // together.
  @Override
  public ClaimedUploadBatch claimNextUploadBatch(final String memberId, final String deviceId,
      final String leaseOwner, final long leaseExpiresAt, final int batchLimit) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return WatchMetricRecordDao.super.claimNextUploadBatch(memberId, deviceId, leaseOwner, leaseExpiresAt, batchLimit);
    });
  }

  // Member-keyed counterpart of applyUploadResultByOwnership. It runs in the same kind of
  // transaction and returns nothing.
  @Override
  public void applyUploadResult(final String memberId, final String deviceId, final String batchId,
      final String leaseOwner, final List<String> submittedRawRecordIds,
      final Map<String, String> rejectionReasonsByRawRecordId, final long updatedAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      WatchMetricRecordDao.super.applyUploadResult(memberId, deviceId, batchId, leaseOwner, submittedRawRecordIds, rejectionReasonsByRawRecordId, updatedAt);
      return Unit.INSTANCE;
    });
  }

  // Returns the first row whose rawRecordId equals the argument, or null when none matches. Only
  // one row is read. The query has no ORDER BY, so if several rows shared a rawRecordId the one
  // returned would be whichever SQLite yields first.
  @Override
  public WatchMetricRecord selectByRawRecordId(final String rawRecordId) {
    // SELECT * is used, so every column of the table comes back and the reader below maps all 23
    // of them.
    final String _sql = "SELECT * FROM watch_metric_records WHERE rawRecordId = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null rawRecordId is bound as NULL, and rawRecordId = NULL is never true in SQL. Null
        // input therefore returns null rather than a row whose rawRecordId is missing.
        if (rawRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, rawRecordId);
        }
        // Column positions are looked up by name in the SELECT * result, so the reader still works
        // if the table's column order changes. A missing column throws here, before any row is
        // read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final WatchMetricRecord _result;
        // step() is called once. true means a row is current, and false means the result is empty.
        if (_stmt.step()) {
          final long _tmpId;
          // Integer columns are read without a null check, so a NULL stored in one of them would
          // come back as 0.
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          // Each nullable text column is tested with isNull first, so a stored NULL becomes Java
          // null instead of being read as text.
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          // measuredAt is read as a plain long, matching the primitive field it was bound from on
          // insert.
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          // Holds the raw status text before conversion. It is null when the column is NULL.
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          // The raw text, which may be null, goes to the converter, and the converter decides what
          // a null or unrecognised value becomes in the record.
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          // retryCount is stored as a 64-bit integer and narrowed to int here. A stored value
          // beyond int range would wrap.
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          // The arguments follow the WatchMetricRecord constructor's parameter order, which is the
          // same as the column order of the INSERT text. Reordering either one without the other
          // would put values into the wrong fields.
          _result = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or the
        // converter throws.
        _stmt.close();
      }
    });
  }

  // Picks the single oldest ready record for one member and device: status PENDING or RETRY,
  // lowest id first, or null when there is none. Rows under a lease are UPLOADING and are skipped,
  // as are UPLOADED and REJECTED rows.
  @Override
  public WatchMetricRecord selectNextReadyRecord(final String memberId, final String deviceId) {
    // ORDER BY id ASC with LIMIT 1 makes the choice stable: among ready rows with ids 12, 7 and
    // 30, id 7 is returned. batchId is not filtered, so a RETRY row that still carries a batch id
    // can also be returned.
    final String _sql = "SELECT * FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY') ORDER BY id ASC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // memberId and deviceId are compared with =, so a null for either one is bound as NULL and
        // the method returns null.
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        // Columns are resolved against this statement's own result set, separately from the other
        // readers. The lookup is repeated on every call.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final WatchMetricRecord _result;
        // Only the first row is read, and LIMIT 1 keeps SQLite from producing any more.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts ready records, meaning PENDING or RETRY, for one member and device. RETRY rows that
  // still hold a batch id are included. UPLOADING, UPLOADED and REJECTED rows are not counted.
  @Override
  public int countReadyRecords(final String memberId, final String deviceId) {
    // The same status filter as selectNextReadyRecord, so a non-zero count here means that method
    // returns a record, as long as no write happens between the two calls.
    final String _sql = "SELECT COUNT(*) FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY')";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _result;
        // An aggregate COUNT(*) without GROUP BY always yields exactly one row. A count with no
        // matches therefore arrives as 0 through this branch, and the else branch only covers an
        // empty result.
        if (_stmt.step()) {
          final int _tmp;
          // The 64-bit count is narrowed to int.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the record of one member and device that has lastErrorCode set and the newest
  // statusUpdatedAt, or null. In this class only releaseLeaseForUploadError, its ownership form
  // and quarantineLegacyRecordsMissingOwnership set the code, and claimRecords and the
  // mark-uploaded methods clear it. The error therefore stays visible until the record is claimed
  // again or marked uploaded.
  @Override
  public WatchMetricRecord selectLatestUploadError(final String memberId, final String deviceId) {
    // Example: two errored rows with statusUpdatedAt 100 and 250 return the 250 one. Ties are
    // broken in no fixed order. setRetentionExpiresAtByAccount also rewrites statusUpdatedAt,
    // which can change which errored row counts as latest.
    final String _sql = "SELECT * FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND lastErrorCode IS NOT NULL ORDER BY statusUpdatedAt DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null memberId is bound as NULL and matches nothing, so the method returns null.
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final WatchMetricRecord _result;
        // At most one row is read because of LIMIT 1. A false step means no row of this member and
        // device carries an error code.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists up to batchLimit ready records of one member and device that have no batch id, lowest id
  // first. These are rows never claimed, or rows whose batch id was cleared by
  // releaseUnsubmittedRecordsForRebatch or replaceDailyActivityPayloadAndRequeue. RETRY rows from
  // the retry and lease-recovery paths keep their batchId, so they are left out here and are found
  // by selectRetryRecordsForBatch.
  @Override
  public List<WatchMetricRecord> selectUnbatchedReadyRecords(final String memberId,
      final String deviceId, final int batchLimit) {
    // batchId IS NULL is what separates fresh work from a batch being retried. A PENDING row that
    // kept a batch id would appear in neither this list nor the retry list.
    final String _sql = "SELECT * FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY') AND batchId IS NULL ORDER BY id ASC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 3;
        // batchLimit goes straight into LIMIT. 0 returns an empty list, and a negative value means
        // no upper bound in SQLite, so every matching row comes back. Example: five unbatched rows
        // with batchLimit 3 give the three lowest ids.
        _stmt.bindLong(_argIndex, batchLimit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        // Filled row by row. An empty match returns an empty list, never null.
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        // Each successful step maps the current row into one record and adds it, keeping the
        // ascending id order of the query.
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          // Built with the same field order as in the single-row readers, so the INSERT column
          // order applies here too.
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists up to batchLimit RETRY records that still belong to the given batch, lowest id first, so
  // a failed batch can be resent under its old id. PENDING rows are excluded even when their
  // batchId matches.
  @Override
  public List<WatchMetricRecord> selectRetryRecordsForBatch(final String memberId,
      final String deviceId, final String batchId, final int batchLimit) {
    // batchId = ? means a null batchId matches nothing and returns an empty list, even though
    // RETRY rows without a batch exist.
    final String _sql = "SELECT * FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND uploadStatus = 'RETRY' AND batchId = ? ORDER BY id ASC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 3;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 4;
        // The limit binds at position 4, after member, device and batch. A negative value again
        // means no upper bound.
        _stmt.bindLong(_argIndex, batchLimit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists every record currently held under the given batch and lease owner for one member and
  // device, with no limit. This is the same row set that renewLease, releaseLeaseForRetry and the
  // mark methods act on. Reading it right after claimRecords shows which rows that claim actually
  // took, which can be fewer than the ids passed in.
  @Override
  public List<WatchMetricRecord> selectClaimedRecords(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner) {
    // There is no expiry check. A row whose lease time has passed stays in this list until
    // recoverExpiredLease changes its status.
    final String _sql = "SELECT * FROM watch_metric_records WHERE memberId = ? AND deviceId = ? AND uploadStatus = 'UPLOADING' AND batchId = ? AND leaseOwner = ? ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 3;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 4;
        // A null leaseOwner matches nothing, so rows released by any path, which all set
        // leaseOwner to NULL, never appear here.
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        // No LIMIT applies, so the list holds the whole batch as claimed.
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Ready count for the ownership key. accountId and wearerSubjectId are compared with =, so a row
  // holding NULL in either column is never counted. Such rows are only reached by the member-keyed
  // queries and by quarantineLegacyRecordsMissingOwnership.
  @Override
  public int countReadyRecordsByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId) {
    // The same status filter as countReadyRecords, with the member filter replaced by three
    // ownership columns.
    final String _sql = "SELECT COUNT(*) FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY')";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _result;
        if (_stmt.step()) {
          final int _tmp;
          // The count is narrowed to int like the member-keyed count.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts every record of one account, whatever its status, wearer or device. A null accountId
  // gives 0.
  @Override
  public int countRecordsByAccount(final String accountId) {
    // No status filter, so UPLOADED and REJECTED rows still waiting for deletion are counted too.
    final String _sql = "SELECT COUNT(*) FROM watch_metric_records WHERE accountId = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        final int _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of selectNextReadyRecord. It returns the lowest-id PENDING or RETRY row
  // for the account, wearer and device, or null. memberId is not checked, so a row without a
  // memberId can still be returned.
  @Override
  public WatchMetricRecord selectNextReadyRecordByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId) {
    // All three ownership columns must match. Example: a row with the right account and device but
    // another wearerSubjectId is not returned.
    final String _sql = "SELECT * FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY') ORDER BY id ASC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final WatchMetricRecord _result;
        // A false step means nothing is ready for this ownership key, and the caller gets null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of selectUnbatchedReadyRecords. It lists up to batchLimit PENDING or
  // RETRY rows with no batch id, lowest id first, for one account, wearer and device.
  @Override
  public List<WatchMetricRecord> selectUnbatchedReadyRecordsByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final int batchLimit) {
    // The filter is the same as the member-keyed unbatched query except for the key columns, so
    // both families agree on what counts as fresh work.
    final String _sql = "SELECT * FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus IN ('PENDING', 'RETRY') AND batchId IS NULL ORDER BY id ASC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        // The limit binds at position 4 here because the key uses three columns. A value of 0
        // returns an empty list.
        _stmt.bindLong(_argIndex, batchLimit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of selectRetryRecordsForBatch. It lists up to batchLimit RETRY rows that
  // kept the given batch id, lowest id first.
  @Override
  public List<WatchMetricRecord> selectRetryRecordsForBatchByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final int batchLimit) {
    // RETRY alone is accepted here. A PENDING row with this batch id is not part of a resend.
    final String _sql = "SELECT * FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus = 'RETRY' AND batchId = ? ORDER BY id ASC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 5;
        // The limit comes last at position 5, after the three key columns and the batch id.
        _stmt.bindLong(_argIndex, batchLimit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of selectClaimedRecords. It returns every row still UPLOADING under the
  // given batch and owner for the account, wearer and device, with no limit.
  @Override
  public List<WatchMetricRecord> selectClaimedRecordsByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final String leaseOwner) {
    // Rows recovered as expired or released by any path have leaseOwner NULL or a status other
    // than UPLOADING, so they drop out of this list.
    final String _sql = "SELECT * FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus = 'UPLOADING' AND batchId = ? AND leaseOwner = ? ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 5;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRawRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rawRecordId");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerSubjectId");
        final int _columnIndexOfWearerKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "wearerKey");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfMetricType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metricType");
        final int _columnIndexOfMeasuredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "measuredAt");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payloadJson");
        final int _columnIndexOfQualityStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityStatus");
        final int _columnIndexOfAlgorithmVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithmVersion");
        final int _columnIndexOfUploadStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploadStatus");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batchId");
        final int _columnIndexOfLeaseOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseOwner");
        final int _columnIndexOfLeaseExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseExpiresAt");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfRetentionExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retentionExpiresAt");
        final int _columnIndexOfStatusUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statusUpdatedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        // Every held row of the batch ends up in this list.
        final List<WatchMetricRecord> _result = new ArrayList<WatchMetricRecord>();
        while (_stmt.step()) {
          final WatchMetricRecord _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpRawRecordId;
          if (_stmt.isNull(_columnIndexOfRawRecordId)) {
            _tmpRawRecordId = null;
          } else {
            _tmpRawRecordId = _stmt.getText(_columnIndexOfRawRecordId);
          }
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfWearerSubjectId)) {
            _tmpWearerSubjectId = null;
          } else {
            _tmpWearerSubjectId = _stmt.getText(_columnIndexOfWearerSubjectId);
          }
          final String _tmpWearerKey;
          if (_stmt.isNull(_columnIndexOfWearerKey)) {
            _tmpWearerKey = null;
          } else {
            _tmpWearerKey = _stmt.getText(_columnIndexOfWearerKey);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpMetricType;
          if (_stmt.isNull(_columnIndexOfMetricType)) {
            _tmpMetricType = null;
          } else {
            _tmpMetricType = _stmt.getText(_columnIndexOfMetricType);
          }
          final long _tmpMeasuredAt;
          _tmpMeasuredAt = _stmt.getLong(_columnIndexOfMeasuredAt);
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final String _tmpQualityStatus;
          if (_stmt.isNull(_columnIndexOfQualityStatus)) {
            _tmpQualityStatus = null;
          } else {
            _tmpQualityStatus = _stmt.getText(_columnIndexOfQualityStatus);
          }
          final String _tmpAlgorithmVersion;
          if (_stmt.isNull(_columnIndexOfAlgorithmVersion)) {
            _tmpAlgorithmVersion = null;
          } else {
            _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfUploadStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfUploadStatus);
          }
          final UploadStatus _tmpUploadStatus;
          _tmpUploadStatus = __uploadStatusConverter.fromStoredValue(_tmp);
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final String _tmpBatchId;
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null;
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId);
          }
          final String _tmpLeaseOwner;
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null;
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner);
          }
          final long _tmpLeaseExpiresAt;
          _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt);
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final long _tmpRetentionExpiresAt;
          _tmpRetentionExpiresAt = _stmt.getLong(_columnIndexOfRetentionExpiresAt);
          final long _tmpStatusUpdatedAt;
          _tmpStatusUpdatedAt = _stmt.getLong(_columnIndexOfStatusUpdatedAt);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WatchMetricRecord(_tmpId,_tmpRawRecordId,_tmpAccountId,_tmpWearerSubjectId,_tmpWearerKey,_tmpMemberId,_tmpDeviceId,_tmpHandoverTransactionId,_tmpMetricType,_tmpMeasuredAt,_tmpPayloadJson,_tmpQualityStatus,_tmpAlgorithmVersion,_tmpUploadStatus,_tmpRetryCount,_tmpBatchId,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpLastErrorMessage,_tmpLastErrorCode,_tmpRetentionExpiresAt,_tmpStatusUpdatedAt,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Replaces the payload, measurement time and quality of the record with this rawRecordId and
  // queues it again as PENDING, resetting batch, lease and retry count and clearing the error
  // message. The update runs whatever the current status is, so an UPLOADED, REJECTED or UPLOADING
  // record is requeued too. An UPLOADING one loses its leaseOwner, so later mark or release calls
  // from the old holder change 0 rows. It returns the number of rows changed, and 0 when no
  // rawRecordId matches.
  @Override
  public int replaceDailyActivityPayloadAndRequeue(final String rawRecordId, final String payloadJson,
      final long measuredAt, final String qualityStatus) {
    // lastErrorCode and statusUpdatedAt are not in the SET list and keep their earlier values.
    // selectLatestUploadError can therefore still return this row after it is requeued.
    final String _sql = "UPDATE watch_metric_records SET payloadJson = ?, measuredAt = ?, qualityStatus = ?, uploadStatus = 'PENDING', batchId = NULL, leaseOwner = NULL, leaseExpiresAt = 0, retryCount = 0, lastErrorMessage = NULL WHERE rawRecordId = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (payloadJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, payloadJson);
        }
        _argIndex = 2;
        // measuredAt binds at position 2, between payloadJson and qualityStatus, following the SET
        // order. rawRecordId comes last at position 4.
        _stmt.bindLong(_argIndex, measuredAt);
        _argIndex = 3;
        if (qualityStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, qualityStatus);
        }
        _argIndex = 4;
        if (rawRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, rawRecordId);
        }
        // step() runs the UPDATE. getTotalChangedRows then reads SQLite's changes() count, which
        // is the number of rows this statement touched.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Moves the listed records to UPLOADING under one batch id and lease owner, sets the lease
  // expiry and statusUpdatedAt, and clears both error fields, but only for rows still PENDING or
  // RETRY. The return value is how many rows were actually claimed. Example: ids [4, 5, 6] with 5
  // already UPLOADING return 2 and leave 5 with its current holder. retryCount is not changed
  // here.
  @Override
  public int claimRecords(final List<Long> recordIds, final String batchId, final String leaseOwner,
      final long leaseExpiresAt, final long updatedAt) {
    final StringBuilder _sb = new StringBuilder();
    // The four SET values bind first at positions 1 to 4. The id list follows inside IN.
    _sb.append("UPDATE watch_metric_records SET uploadStatus = 'UPLOADING', batchId = ?, leaseOwner = ?, leaseExpiresAt = ?, statusUpdatedAt = ?, lastErrorMessage = NULL, lastErrorCode = NULL WHERE id IN (");
    // The IN list gets one placeholder per id. A null list still gets one placeholder, bound as
    // NULL later, which matches no id, so 0 rows change. An empty list gives IN (), which SQLite
    // treats as an empty set, again 0 rows. A very long list can exceed SQLite's limit on bound
    // parameters.
    final int _inputSize = recordIds == null ? 1 : recordIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    // The status guard follows the IN list but binds nothing, so the id positions still start at
    // 5.
    _sb.append(") AND uploadStatus IN ('PENDING', 'RETRY')");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null batchId or leaseOwner is written as NULL. The batch and owner filters elsewhere
        // compare with =, so rows claimed that way cannot be found by those filters afterwards.
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 2;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, leaseExpiresAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, updatedAt);
        // Ids start at position 5, after batchId, leaseOwner, leaseExpiresAt and updatedAt.
        // Example: ids [4, 5, 6] bind at 5, 6 and 7, matching the three placeholders appended
        // above. A null element binds as NULL and matches no row.
        _argIndex = 5;
        if (recordIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : recordIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // The statement changes only the rows matched by id and status.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Marks the listed rawRecordIds of one batch as UPLOADED, but only rows still UPLOADING under
  // this leaseOwner for this member and device. A holder whose rows were recovered or requeued in
  // the meantime gets 0 back for them. The lease is cleared and both error fields are wiped, while
  // batchId is kept. The count can be lower than the list size when some ids were not held in this
  // batch.
  @Override
  public int markUploadedByRawRecordIds(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner, final List<String> rawRecordIds,
      final long updatedAt) {
    final StringBuilder _sb = new StringBuilder();
    // statusUpdatedAt binds first, then member, device, batch and owner, and the ids start at
    // position 6. The rules for a null or empty list are the same as in claimRecords.
    _sb.append("UPDATE watch_metric_records SET uploadStatus = 'UPLOADED', leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = NULL, lastErrorCode = NULL WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId IN (");
    final int _inputSize = rawRecordIds == null ? 1 : rawRecordIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 5;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _argIndex = 6;
        // The id loop starts at 6, and the number of ids bound must equal the placeholder count
        // appended before the statement was prepared.
        if (rawRecordIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (String _item : rawRecordIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Rows in the list that were not held under this owner and batch are simply not counted.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Rejects one record of a batch and stores the given message as lastErrorMessage. Like
  // markUploadedByRawRecordIds, it is guarded by member, device, batch, owner and UPLOADING, so it
  // returns 1 while the holder still has the record and 0 otherwise. No error code is written, and
  // a record that reached UPLOADING through claimRecords had its code cleared at that point.
  @Override
  public int markRejectedByRawRecordId(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner, final String rawRecordId,
      final String errorMessage, final long updatedAt) {
    // Bind order follows the SQL: statusUpdatedAt at 1, the message at 2, then member, device,
    // batch, owner and rawRecordId at 3 to 7.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'REJECTED', leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = ? WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 3;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 6;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _argIndex = 7;
        if (rawRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, rawRecordId);
        }
        // batchId is not cleared on rejection, so the rejected row keeps the id of the batch it
        // was sent in.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Gives back listed rows of a batch that were claimed but not sent. They become PENDING with no
  // batch id and no lease, so selectUnbatchedReadyRecords picks them up for the next batch.
  // retryCount is not raised, unlike in the retry paths. The guard on member, device, batch, owner
  // and UPLOADING matches the mark methods.
  @Override
  public int releaseUnsubmittedRecordsForRebatch(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner, final List<String> rawRecordIds,
      final long updatedAt) {
    final StringBuilder _sb = new StringBuilder();
    // Clearing batchId matters. A PENDING row that kept a batch id would be skipped by
    // selectUnbatchedReadyRecords, which requires batchId IS NULL, and would also be skipped by
    // selectRetryRecordsForBatch, which requires RETRY.
    _sb.append("UPDATE watch_metric_records SET uploadStatus = 'PENDING', batchId = NULL, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = NULL WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId IN (");
    final int _inputSize = rawRecordIds == null ? 1 : rawRecordIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 5;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _argIndex = 6;
        // The ids start at 6 here. A null list binds one NULL and releases nothing.
        if (rawRecordIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (String _item : rawRecordIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Releases every row this owner holds in the batch to RETRY after a failed attempt, adds 1 to
  // retryCount and records the message. batchId stays, so selectRetryRecordsForBatch can resend
  // the same rows under the same id. Example: three held rows with retryCount 0, 0 and 2 become 1,
  // 1 and 3, and the call returns 3.
  @Override
  public int releaseLeaseForRetry(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner, final String errorMessage,
      final long updatedAt) {
    // retryCount + 1 is computed by SQLite per row, so each row keeps its own count. lastErrorCode
    // is not written, so it stays as claimRecords left it.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = ? WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        // A null message is stored as NULL, leaving the row with no recorded reason.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 3;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 6;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Works like releaseLeaseForRetry, but also stores an error code, which makes these rows
  // candidates for selectLatestUploadError. A null errorCode is written as NULL and keeps them out
  // of it.
  @Override
  public int releaseLeaseForUploadError(final String memberId, final String deviceId,
      final String batchId, final String leaseOwner, final String errorCode,
      final String errorMessage, final long updatedAt) {
    // lastErrorCode comes before lastErrorMessage in the SET list, so errorCode binds at 2 and
    // errorMessage at 3. Swapping the two arguments would swap the stored fields.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorCode = ?, lastErrorMessage = ? WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorCode);
        }
        _argIndex = 3;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 4;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 5;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 6;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 7;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        // The count returned is the number of held rows moved to RETRY, and 0 means the owner no
        // longer held this batch.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Extends the lease on every row this owner still holds in the batch and stamps statusUpdatedAt.
  // A 0 result tells the holder it holds none of them any more, for example after
  // recoverExpiredLease moved them to RETRY. The new expiry is written as given, even when it is
  // earlier than the current one.
  @Override
  public int renewLease(final String memberId, final String deviceId, final String batchId,
      final String leaseOwner, final long leaseExpiresAt, final long updatedAt) {
    // Status stays UPLOADING and only the two time columns change, so a renewed batch looks the
    // same to selectClaimedRecords.
    final String _sql = "UPDATE watch_metric_records SET leaseExpiresAt = ?, statusUpdatedAt = ? WHERE memberId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, leaseExpiresAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 6;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        // Renewing after the expiry has passed still works if recoverExpiredLease has not run yet,
        // because the row is still UPLOADING under this owner.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns to RETRY every UPLOADING row of one member and device whose lease time is set and
  // earlier than expiredBefore, whoever holds it. It adds 1 to retryCount and writes a fixed
  // message into lastErrorMessage. batchId is kept, so the rows can be resent as the same batch.
  // Because leaseOwner becomes NULL, the former holder's renew, mark and release calls then change
  // 0 of these rows.
  @Override
  public int recoverExpiredLease(final String memberId, final String deviceId,
      final long expiredBefore, final long updatedAt) {
    // leaseExpiresAt > 0 leaves out rows with no lease time, and the comparison with expiredBefore
    // is strict. Example: with expiredBefore 1000, a lease ending at 999 is recovered and one
    // ending at 1000 is not.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = '上传租约已过期' WHERE memberId = ? AND deviceId = ? AND uploadStatus = 'UPLOADING' AND leaseExpiresAt > 0 AND leaseExpiresAt < ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        // expiredBefore binds last at position 4 even though it appears after the status filter.
        // Passing the current time recovers every lease that ended before it.
        _stmt.bindLong(_argIndex, expiredBefore);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes UPLOADED records whose statusUpdatedAt is older than the cutoff, across all members,
  // devices and accounts, and returns how many were removed. Only statusUpdatedAt is checked, so
  // setRetentionExpiresAtByAccount, which rewrites that column, resets the age of an uploaded row.
  @Override
  public int deleteUploadedBefore(final long uploadedBefore) {
    // The comparison is strict: with a cutoff of 500, a row stamped 499 is deleted and one stamped
    // 500 is kept.
    final String _sql = "DELETE FROM watch_metric_records WHERE uploadStatus = 'UPLOADED' AND statusUpdatedAt < ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uploadedBefore);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes all records of one member and device in every status, including rows under an open
  // lease. A NULL argument removes nothing.
  @Override
  public int deleteByMemberAndDevice(final String memberId, final String deviceId) {
    // Nothing is checked besides the two key columns, so records of several accounts or wearers
    // under this member and device go too.
    final String _sql = "DELETE FROM watch_metric_records WHERE memberId = ? AND deviceId = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (memberId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, memberId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of markUploadedByRawRecordIds. It makes the same UPLOADED transition with
  // the same lease checks, but filters by accountId, wearerSubjectId and deviceId. memberId is not
  // checked, so records stored without a memberId can be completed through this path.
  @Override
  public int markUploadedByRawRecordIdsForOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final String leaseOwner, final List<String> rawRecordIds, final long updatedAt) {
    final StringBuilder _sb = new StringBuilder();
    // The SET list is the same as in the member-keyed form, so both paths leave an uploaded row in
    // the same state.
    _sb.append("UPDATE watch_metric_records SET uploadStatus = 'UPLOADED', leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = NULL, lastErrorCode = NULL WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId IN (");
    final int _inputSize = rawRecordIds == null ? 1 : rawRecordIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 3;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 6;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        // The ids start at 7 here because the ownership key has one more column than the member
        // key. The number of ids bound from here must equal the placeholders appended above.
        _argIndex = 7;
        if (rawRecordIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (String _item : rawRecordIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of markRejectedByRawRecordId. It rejects one held row of the batch for
  // this account, wearer and device, and returns 1 when it still held that row and 0 otherwise.
  @Override
  public int markRejectedByRawRecordIdForOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final String leaseOwner, final String rawRecordId, final String errorMessage,
      final long updatedAt) {
    // Bind order: statusUpdatedAt 1, message 2, account 3, wearer 4, device 5, batch 6, owner 7,
    // rawRecordId 8.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'REJECTED', leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = ? WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 3;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 4;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 5;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 6;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 7;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        // A null rawRecordId binds as NULL and rejects nothing.
        _argIndex = 8;
        if (rawRecordId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, rawRecordId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of releaseUnsubmittedRecordsForRebatch. The listed held rows go back to
  // PENDING with batch and lease cleared, ready for selectUnbatchedReadyRecordsByOwnership.
  @Override
  public int releaseUnsubmittedRecordsForRebatchByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final String leaseOwner, final List<String> rawRecordIds, final long updatedAt) {
    final StringBuilder _sb = new StringBuilder();
    // retryCount is not in the SET list, so rebatching does not count as a retry.
    _sb.append("UPDATE watch_metric_records SET uploadStatus = 'PENDING', batchId = NULL, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = NULL WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING' AND rawRecordId IN (");
    final int _inputSize = rawRecordIds == null ? 1 : rawRecordIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 3;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 6;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        // The id loop starts at 7, following the three key columns, the batch and the owner.
        _argIndex = 7;
        if (rawRecordIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (String _item : rawRecordIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of releaseLeaseForRetry. Every row this owner holds in the batch moves to
  // RETRY with retryCount + 1 and the message stored, and batchId is kept for a resend.
  @Override
  public int releaseLeaseForRetryByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId, final String batchId, final String leaseOwner,
      final String errorMessage, final long updatedAt) {
    // Only rows still UPLOADING under this owner are moved, so calling it twice changes 0 rows the
    // second time.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = ? WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        // The message binds at 2, right after statusUpdatedAt, before the key columns.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 3;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 4;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 5;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 6;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 7;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of releaseLeaseForUploadError. It also stores the error code, which is
  // what selectLatestUploadError filters on.
  @Override
  public int releaseLeaseForUploadErrorByOwnership(final String accountId,
      final String wearerSubjectId, final String deviceId, final String batchId,
      final String leaseOwner, final String errorCode, final String errorMessage,
      final long updatedAt) {
    // The two error columns bind at 2 and 3, in the order code then message, and the key columns
    // follow from 4.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorCode = ?, lastErrorMessage = ? WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        // A null code stores NULL, and such rows are released without becoming visible as an
        // upload error.
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorCode);
        }
        _argIndex = 3;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 4;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 5;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 6;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 7;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 8;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of renewLease. It moves the lease expiry and statusUpdatedAt of this
  // owner's held rows, and 0 means the lease was lost.
  @Override
  public int renewLeaseByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId, final String batchId, final String leaseOwner,
      final long leaseExpiresAt, final long updatedAt) {
    // New lease time first, then updatedAt, then the five filter values from position 3.
    final String _sql = "UPDATE watch_metric_records SET leaseExpiresAt = ?, statusUpdatedAt = ? WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND batchId = ? AND leaseOwner = ? AND uploadStatus = 'UPLOADING'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The expiry is stored as given, with no check that it lies after the current one.
        _stmt.bindLong(_argIndex, leaseExpiresAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 4;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 5;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 6;
        if (batchId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, batchId);
        }
        _argIndex = 7;
        if (leaseOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, leaseOwner);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ownership-keyed form of recoverExpiredLease. Any holder's expired UPLOADING rows of this
  // account, wearer and device go to RETRY with retryCount + 1, no lease and the same fixed
  // message, keeping their batch id.
  @Override
  public int recoverExpiredLeaseByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId, final long expiredBefore, final long updatedAt) {
    // The same rules apply as in the member-keyed form: a lease time of 0 is ignored, and the
    // expiry must be strictly below expiredBefore.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'RETRY', retryCount = retryCount + 1, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorMessage = '上传租约已过期' WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ? AND uploadStatus = 'UPLOADING' AND leaseExpiresAt > 0 AND leaseExpiresAt < ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 3;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 5;
        // expiredBefore binds at position 5, after the three key columns.
        _stmt.bindLong(_argIndex, expiredBefore);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // For one device, rejects every PENDING or RETRY record that lacks an accountId or a
  // wearerSubjectId, stores the given code and message, and clears batch and lease. The ownership
  // queries compare those columns with =, so they cannot match such rows. UPLOADING, UPLOADED and
  // REJECTED rows are untouched. Example: with rows (A, W, PENDING), (NULL, W, RETRY) and (A,
  // NULL, UPLOADING), only the second changes and the call returns 1.
  @Override
  public int quarantineLegacyRecordsMissingOwnership(final String deviceId, final String errorCode,
      final String errorMessage, final long updatedAt) {
    // The parentheses keep the NULL tests inside the device and status filter. Without them, AND
    // would bind tighter than OR, and rows with a NULL wearerSubjectId on any device would match.
    final String _sql = "UPDATE watch_metric_records SET uploadStatus = 'REJECTED', batchId = NULL, leaseOwner = NULL, leaseExpiresAt = 0, statusUpdatedAt = ?, lastErrorCode = ?, lastErrorMessage = ? WHERE deviceId = ? AND (accountId IS NULL OR wearerSubjectId IS NULL) AND uploadStatus IN ('PENDING', 'RETRY')";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        // The code is written to lastErrorCode, so a quarantined row with a memberId can show up
        // in selectLatestUploadError.
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorCode);
        }
        _argIndex = 3;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 4;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every record of one account, wearer and device in every status. A NULL in any argument
  // removes nothing.
  @Override
  public int deleteByOwnership(final String accountId, final String wearerSubjectId,
      final String deviceId) {
    // memberId is not checked, so rows of this ownership key under different members are all
    // deleted.
    final String _sql = "DELETE FROM watch_metric_records WHERE accountId = ? AND wearerSubjectId = ? AND deviceId = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        if (wearerSubjectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wearerSubjectId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Moves the retention deadline of every record of an account forward, and only forward: a row
  // changes when its deadline is unset (0) or earlier than the new value. Example: a new value of
  // 800 updates rows at 0 and 500 and leaves rows at 800 and 900 as they are. Each changed row
  // also gets statusUpdatedAt = updatedAt.
  @Override
  public int setRetentionExpiresAtByAccount(final String accountId, final long retentionExpiresAt,
      final long updatedAt) {
    // No status filter applies, so rows in every state, including UPLOADING, get the new deadline
    // and the new statusUpdatedAt.
    final String _sql = "UPDATE watch_metric_records SET retentionExpiresAt = ?, statusUpdatedAt = ? WHERE accountId = ? AND (retentionExpiresAt = 0 OR retentionExpiresAt < ?)";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, retentionExpiresAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 4;
        // The same value binds again at position 4 for the comparison, so positions 1 and 4 must
        // carry the same argument.
        _stmt.bindLong(_argIndex, retentionExpiresAt);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes an account's records whose retention deadline is set and earlier than expiredBefore,
  // in any upload status, including PENDING and UPLOADING. Rows at 0 are kept. Example: with
  // expiredBefore 1000, rows at 0, 999 and 1000 give one deletion, the row at 999.
  @Override
  public int deleteExpiredRetentionByAccount(final String accountId, final long expiredBefore) {
    // retentionExpiresAt > 0 is what keeps rows with no deadline from being deleted.
    final String _sql = "DELETE FROM watch_metric_records WHERE accountId = ? AND retentionExpiresAt > 0 AND retentionExpiresAt < ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, expiredBefore);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports no converters to be supplied from outside. The UploadStatusConverter is created
  // directly by the field above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
