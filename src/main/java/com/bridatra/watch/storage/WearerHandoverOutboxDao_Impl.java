package com.bridatra.watch.storage;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridatra.watch.model.WearerHandoverOutboxEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WearerHandoverOutboxDao_Impl implements WearerHandoverOutboxDao {
  private final RoomDatabase __db;

  private final HandoverSubmissionStatusConverter __handoverSubmissionStatusConverter = new HandoverSubmissionStatusConverter();

  private final EntityInsertAdapter<WearerHandoverOutboxEntry> __insertAdapterOfWearerHandoverOutboxEntry;

  private final EntityDeleteOrUpdateAdapter<WearerHandoverOutboxEntry> __updateAdapterOfWearerHandoverOutboxEntry;

  public WearerHandoverOutboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWearerHandoverOutboxEntry = new EntityInsertAdapter<WearerHandoverOutboxEntry>() {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `wearer_handover_outbox` (`id`,`accountId`,`memberId`,`handoverTransactionId`,`deviceId`,`previousWearerSubjectId`,`targetWearerSubjectId`,`expectedVersion`,`activatedAt`,`phoneSessionId`,`profileSyncStatus`,`submissionStatus`,`createdAt`,`lastAttemptAt`,`retryCount`,`lastErrorMessage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WearerHandoverOutboxEntry entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getAccountId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAccountId());
        }
        if (entity.getMemberId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMemberId());
        }
        if (entity.getHandoverTransactionId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHandoverTransactionId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getDeviceId());
        }
        if (entity.getPreviousWearerSubjectId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPreviousWearerSubjectId());
        }
        if (entity.getTargetWearerSubjectId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTargetWearerSubjectId());
        }
        statement.bindLong(8, entity.getExpectedVersion());
        if (entity.getActivatedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getActivatedAt());
        }
        if (entity.getPhoneSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getPhoneSessionId());
        }
        if (entity.getProfileSyncStatus() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getProfileSyncStatus());
        }
        final String _tmp = __handoverSubmissionStatusConverter.toStoredValue(entity.getSubmissionStatus());
        if (_tmp == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp);
        }
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getLastAttemptAt());
        statement.bindLong(15, entity.getRetryCount());
        if (entity.getLastErrorMessage() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLastErrorMessage());
        }
      }
    };
    this.__updateAdapterOfWearerHandoverOutboxEntry = new EntityDeleteOrUpdateAdapter<WearerHandoverOutboxEntry>() {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `wearer_handover_outbox` SET `id` = ?,`accountId` = ?,`memberId` = ?,`handoverTransactionId` = ?,`deviceId` = ?,`previousWearerSubjectId` = ?,`targetWearerSubjectId` = ?,`expectedVersion` = ?,`activatedAt` = ?,`phoneSessionId` = ?,`profileSyncStatus` = ?,`submissionStatus` = ?,`createdAt` = ?,`lastAttemptAt` = ?,`retryCount` = ?,`lastErrorMessage` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WearerHandoverOutboxEntry entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getAccountId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAccountId());
        }
        if (entity.getMemberId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMemberId());
        }
        if (entity.getHandoverTransactionId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHandoverTransactionId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getDeviceId());
        }
        if (entity.getPreviousWearerSubjectId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPreviousWearerSubjectId());
        }
        if (entity.getTargetWearerSubjectId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTargetWearerSubjectId());
        }
        statement.bindLong(8, entity.getExpectedVersion());
        if (entity.getActivatedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getActivatedAt());
        }
        if (entity.getPhoneSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getPhoneSessionId());
        }
        if (entity.getProfileSyncStatus() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getProfileSyncStatus());
        }
        final String _tmp = __handoverSubmissionStatusConverter.toStoredValue(entity.getSubmissionStatus());
        if (_tmp == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp);
        }
        statement.bindLong(13, entity.getCreatedAt());
        statement.bindLong(14, entity.getLastAttemptAt());
        statement.bindLong(15, entity.getRetryCount());
        if (entity.getLastErrorMessage() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLastErrorMessage());
        }
        statement.bindLong(17, entity.getId());
      }
    };
  }

  @Override
  public long insertPending(final WearerHandoverOutboxEntry outboxEntry) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfWearerHandoverOutboxEntry.insertAndReturnId(_connection, outboxEntry);
    });
  }

  @Override
  public int updateEntry(final WearerHandoverOutboxEntry outboxEntry) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      int _total = 0;
      _total += __updateAdapterOfWearerHandoverOutboxEntry.handle(_connection, outboxEntry);
      return _total;
    });
  }

  @Override
  public List<WearerHandoverOutboxEntry> selectPendingByAccount(final String accountId,
      final int limit) {
    final String _sql = "SELECT * FROM wearer_handover_outbox WHERE accountId = ? AND submissionStatus IN ('PENDING', 'RETRY') ORDER BY id ASC LIMIT ?";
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
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfMemberId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "memberId");
        final int _columnIndexOfHandoverTransactionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "handoverTransactionId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfPreviousWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousWearerSubjectId");
        final int _columnIndexOfTargetWearerSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetWearerSubjectId");
        final int _columnIndexOfExpectedVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expectedVersion");
        final int _columnIndexOfActivatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activatedAt");
        final int _columnIndexOfPhoneSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneSessionId");
        final int _columnIndexOfProfileSyncStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileSyncStatus");
        final int _columnIndexOfSubmissionStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "submissionStatus");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfLastAttemptAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastAttemptAt");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final List<WearerHandoverOutboxEntry> _result = new ArrayList<WearerHandoverOutboxEntry>();
        while (_stmt.step()) {
          final WearerHandoverOutboxEntry _item;
          final String _tmpAccountId;
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null;
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId);
          }
          final String _tmpMemberId;
          if (_stmt.isNull(_columnIndexOfMemberId)) {
            _tmpMemberId = null;
          } else {
            _tmpMemberId = _stmt.getText(_columnIndexOfMemberId);
          }
          final String _tmpHandoverTransactionId;
          if (_stmt.isNull(_columnIndexOfHandoverTransactionId)) {
            _tmpHandoverTransactionId = null;
          } else {
            _tmpHandoverTransactionId = _stmt.getText(_columnIndexOfHandoverTransactionId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpPreviousWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfPreviousWearerSubjectId)) {
            _tmpPreviousWearerSubjectId = null;
          } else {
            _tmpPreviousWearerSubjectId = _stmt.getText(_columnIndexOfPreviousWearerSubjectId);
          }
          final String _tmpTargetWearerSubjectId;
          if (_stmt.isNull(_columnIndexOfTargetWearerSubjectId)) {
            _tmpTargetWearerSubjectId = null;
          } else {
            _tmpTargetWearerSubjectId = _stmt.getText(_columnIndexOfTargetWearerSubjectId);
          }
          final long _tmpExpectedVersion;
          _tmpExpectedVersion = _stmt.getLong(_columnIndexOfExpectedVersion);
          final String _tmpActivatedAt;
          if (_stmt.isNull(_columnIndexOfActivatedAt)) {
            _tmpActivatedAt = null;
          } else {
            _tmpActivatedAt = _stmt.getText(_columnIndexOfActivatedAt);
          }
          final String _tmpPhoneSessionId;
          if (_stmt.isNull(_columnIndexOfPhoneSessionId)) {
            _tmpPhoneSessionId = null;
          } else {
            _tmpPhoneSessionId = _stmt.getText(_columnIndexOfPhoneSessionId);
          }
          final String _tmpProfileSyncStatus;
          if (_stmt.isNull(_columnIndexOfProfileSyncStatus)) {
            _tmpProfileSyncStatus = null;
          } else {
            _tmpProfileSyncStatus = _stmt.getText(_columnIndexOfProfileSyncStatus);
          }
          final HandoverSubmissionStatus _tmpSubmissionStatus;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfSubmissionStatus)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfSubmissionStatus);
          }
          _tmpSubmissionStatus = __handoverSubmissionStatusConverter.fromStoredValue(_tmp);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item = new WearerHandoverOutboxEntry(_tmpAccountId,_tmpMemberId,_tmpHandoverTransactionId,_tmpDeviceId,_tmpPreviousWearerSubjectId,_tmpTargetWearerSubjectId,_tmpExpectedVersion,_tmpActivatedAt,_tmpPhoneSessionId,_tmpProfileSyncStatus,_tmpSubmissionStatus,_tmpCreatedAt);
          _item.setId(_stmt.getLong(_columnIndexOfId));
          _item.setLastAttemptAt(_stmt.getLong(_columnIndexOfLastAttemptAt));
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          _item.setLastErrorMessage(_tmpLastErrorMessage);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int countPendingByAccount(final String accountId) {
    final String _sql = "SELECT COUNT(*) FROM wearer_handover_outbox WHERE accountId = ? AND submissionStatus IN ('PENDING', 'RETRY')";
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

  @Override
  public int deleteSubmittedByAccount(final String accountId) {
    final String _sql = "DELETE FROM wearer_handover_outbox WHERE accountId = ? AND submissionStatus = 'SUBMITTED'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (accountId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, accountId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int deleteByAccountAndId(final String accountId, final long entryId) {
    final String _sql = "DELETE FROM wearer_handover_outbox WHERE accountId = ? AND id = ?";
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
        _stmt.bindLong(_argIndex, entryId);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int deleteSupersededPending(final String accountId, final String deviceId,
      final long authoritativeVersion) {
    final String _sql = "DELETE FROM wearer_handover_outbox WHERE accountId = ? AND deviceId = ? AND expectedVersion < ? AND submissionStatus IN ('PENDING', 'RETRY')";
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
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, authoritativeVersion);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
