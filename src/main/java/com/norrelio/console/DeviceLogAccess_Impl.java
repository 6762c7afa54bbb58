/*
 * Backs the log access with a Room table of id and serialized-event blob columns, one SQL
 * statement per abstract operation. Inserts and purges each run in their own transaction. prepare
 * is wrapped in one outer transaction, so reading the tag, purging and writing a new tag commit
 * together. Each query binds its arguments, copies the id and event columns from the cursor into
 * AdapiEventLogData objects, and releases the cursor and statement in finally.
 */
package com.norrelio.console;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class DeviceLogAccess_Impl extends DeviceLogAccess {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceLogData.AdapiEventLogData> __insertionAdapterOfAdapiEventLogData;

  private final SharedSQLiteStatement __preparedStmtOfPurgeAdapiEventLogData;

  public DeviceLogAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Builds the insert statement once; Room reuses it for every entity passed in.
    this.__insertionAdapterOfAdapiEventLogData = new EntityInsertionAdapter<DeviceLogData.AdapiEventLogData>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id; any
        // other id, such as 1 for the tag row, replaces the row that already has it.
        return "INSERT OR REPLACE INTO `AdapiEventLogData`(`id`,`event`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceLogData.AdapiEventLogData value) {
        stmt.bindLong(1, value.id);
        if (value.serializedEvent == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.serializedEvent);
        }
      }
    };
    this.__preparedStmtOfPurgeAdapiEventLogData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AdapiEventLogData WHERE id BETWEEN 2 AND ( SELECT MAX(id) FROM AdapiEventLogData ) - ?";
        return _query;
      }
    };
  }

  @Override
  protected long[] insertAdapiEventLogData(DeviceLogData.AdapiEventLogData... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole batch, so a failure part way rolls back every row in it.
      long[] _result = __insertionAdapterOfAdapiEventLogData.insertAndReturnIdsArray(events);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void prepare(Context context) {
    // Nested begin calls inside the helpers join this transaction, so an exception from the purge
    // or insert rolls back all of prepare's writes.
    __db.beginTransaction();
    try {
      super.prepare(context);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected int purgeAdapiEventLogData(int fallbackRows) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeAdapiEventLogData.acquire();
    int _argIndex = 1;
    // Example: with a highest id of 250000 and fallbackRows 100000, rows 2 to 150000 are deleted.
    // Row 1 is never in range, and on an empty table MAX is NULL, so nothing is deleted.
    _stmt.bindLong(_argIndex, fallbackRows);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The shared statement goes back to Room only after the transaction has ended.
      __preparedStmtOfPurgeAdapiEventLogData.release(_stmt);
    }
  }

  @Override
  protected DeviceLogData.AdapiEventLogData[] listAdapiEventLogDataAsc(long minId, long maxId,
      int limit) {
    // BETWEEN includes both bounds, so the row at whence itself is returned.
    final String _sql = "SELECT * FROM AdapiEventLogData WHERE id BETWEEN ? AND ? ORDER BY id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, minId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      // The array is sized from the cursor's row count and filled in cursor order.
      final DeviceLogData.AdapiEventLogData[] _result = new DeviceLogData.AdapiEventLogData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpSerializedEvent;
        _tmpSerializedEvent = _cursor.getBlob(_cursorIndexOfEvent);
        _result[_index] = new DeviceLogData.AdapiEventLogData(_tmpId,_tmpSerializedEvent);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected DeviceLogData.AdapiEventLogData[] listAdapiEventLogDataDesc(long minId, long maxId,
      int limit) {
    // Same as the ascending query except for DESC, so the first element has the highest id in
    // range.
    final String _sql = "SELECT * FROM AdapiEventLogData WHERE id BETWEEN ? AND ? ORDER BY id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, minId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final DeviceLogData.AdapiEventLogData[] _result = new DeviceLogData.AdapiEventLogData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpSerializedEvent;
        _tmpSerializedEvent = _cursor.getBlob(_cursorIndexOfEvent);
        _result[_index] = new DeviceLogData.AdapiEventLogData(_tmpId,_tmpSerializedEvent);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected DeviceLogData.AdapiEventLogData queryAdapiEventLogDataById(long id) {
    final String _sql = "SELECT * FROM AdapiEventLogData WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final DeviceLogData.AdapiEventLogData _result;
      // Returns null when no row has this id; prepare relies on the resulting exception to detect
      // that.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final byte[] _tmpSerializedEvent;
        _tmpSerializedEvent = _cursor.getBlob(_cursorIndexOfEvent);
        _result = new DeviceLogData.AdapiEventLogData(_tmpId,_tmpSerializedEvent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected int countAdapiEventLogData() {
    // Counts data rows only and leaves out the tag row at id 1.
    final String _sql = "SELECT COUNT(id) FROM AdapiEventLogData WHERE id >= 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
