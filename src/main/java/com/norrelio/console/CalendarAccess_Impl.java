/*
 * Implements the storage half of CalendarAccess on a Room database with two written tables,
 * CalendarData (one row per calendar, with embedded event defaults and a snapshot window) and
 * CalendarEventInstance (expanded occurrences tied to a data row by dataId), plus reads from
 * CalendarSummary. Writes go through statements built once in the constructor; each call acquires
 * one, binds it, runs it in its own transaction and releases it. Reads bind a pooled
 * RoomSQLiteQuery, walk the cursor and rebuild entities, with GenericConverters mapping Dates to
 * longs, JSON objects to strings and the ical string to a blob. The sequenceId and snapshot
 * columns work together: updateDataSequenceId bumps the sequence and ages the snapshot,
 * listDataSnapshotNotInRange finds rows to recompute, and updateDataSnapshot stores a result only
 * if the sequence is unchanged. The JSON-facing list, insert, update, query and delete run the
 * superclass logic inside one transaction.
 */
package com.norrelio.console;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.norrelio.console.CalendarData.EventColumns;
import com.norrelio.console.CalendarData.Snapshot;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The raw EntityInsertionAdapter and EntityDeletionOrUpdateAdapter field types below cause the
 * unchecked warnings that this annotation silences.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CalendarAccess_Impl extends CalendarAccess {
  // Database that every adapter and statement below is bound to; each public method opens and
  // closes its transaction on it, so no transaction outlives a call.
  private final RoomDatabase __db;

  // Writes whole CalendarData rows with INSERT OR REPLACE, so inserting an id that already exists
  // replaces that row instead of failing.
  private final EntityInsertionAdapter __insertionAdapterOfCalendarData;

  // Same replace-on-conflict insert for CalendarEventInstance rows.
  private final EntityInsertionAdapter __insertionAdapterOfCalendarEventInstance;

  // Rewrites every column of a CalendarData row matched by its id; used by updateData.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCalendarData;

  // Each SharedSQLiteStatement below compiles its SQL lazily and hands out a reusable statement
  // through acquire, which the caller must give back with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDataByName;

  // Bumps a row's sequenceId and ages its snapshot in one statement, so any snapshot being
  // computed for the older sequence can no longer be stored.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDataSequenceId;

  private final SharedSQLiteStatement __preparedStmtOfExpireDataSnapshot;

  private final SharedSQLiteStatement __preparedStmtOfExpireFloatingDataSnapshot;

  // Ages the snapshot of every row recorded under a time zone other than the bound one.
  private final SharedSQLiteStatement __preparedStmtOfExpireTimeZoneMismatchedDataSnapshot;

  // Stores a computed snapshot only when the caller's sequenceId still matches the row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDataSnapshot;

  private final SharedSQLiteStatement __preparedStmtOfDeleteThisEventInstance;

  // Removes one occurrence of an event and every later one, by begin time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteThisAndFutureEventInstance;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEventInstanceByDataId;

  public CalendarAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds all thirteen columns of CalendarData by position; the index passed to each bind call
    // must match the column order in the INSERT text.
    this.__insertionAdapterOfCalendarData = new EntityInsertionAdapter<CalendarData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, which SQLite treats as a request for a fresh
        // rowid when id is the integer primary key, while any non-zero id targets that row and OR
        // REPLACE overwrites it.
        return "INSERT OR REPLACE INTO `CalendarData`(`id`,`sequenceId`,`name`,`ical`,`syncData`,`event_defaultContent`,`event_defaultTask`,`event_defaultPriority`,`snapshot_notBefore`,`snapshot_notAfter`,`snapshot_aged`,`snapshot_floating`,`snapshot_timeZone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CalendarData value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.sequenceId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final byte[] _tmp;
        // The ical text is stored as a blob through the converter; if the converter yields null
        // the column is NULL.
        _tmp = GenericConverters.stringToByteArray(value.ical);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, _tmp);
        }
        final String _tmp_1;
        // syncData is serialised to a JSON string; a null result binds NULL.
        _tmp_1 = GenericConverters.jsonObjectToString(value.syncData);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // The embedded event defaults occupy three columns; a null event binds NULL to all three,
        // and the readers below turn three NULLs back into a null event, so an event whose three
        // fields are all null also reads back as null.
        if (value.event != null) {
          final String _tmp_2;
          _tmp_2 = GenericConverters.jsonObjectToString(value.event.defaultContent);
          if (_tmp_2 == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmp_2);
          }
          final String _tmp_3;
          _tmp_3 = GenericConverters.jsonObjectToString(value.event.defaultTask);
          if (_tmp_3 == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmp_3);
          }
          if (value.event.defaultPriority == null) {
            stmt.bindNull(8);
          } else {
            // defaultPriority is a boxed Integer here, so null must be checked before unboxing
            // into bindLong.
            stmt.bindLong(8, value.event.defaultPriority);
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // The snapshot spans five columns; a null snapshot binds NULL to all five, while a
        // non-null one always writes 0 or 1 into aged and floating, so it reads back as non-null
        // even when its dates and time zone are null.
        if (value.snapshot != null) {
          final Long _tmp_4;
          _tmp_4 = GenericConverters.dateToLong(value.snapshot.notBefore);
          if (_tmp_4 == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindLong(9, _tmp_4);
          }
          final Long _tmp_5;
          _tmp_5 = GenericConverters.dateToLong(value.snapshot.notAfter);
          if (_tmp_5 == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmp_5);
          }
          final int _tmp_6;
          // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false and read
          // back as non-zero meaning true.
          _tmp_6 = value.snapshot.aged ? 1 : 0;
          stmt.bindLong(11, _tmp_6);
          final int _tmp_7;
          _tmp_7 = value.snapshot.floating ? 1 : 0;
          stmt.bindLong(12, _tmp_7);
          if (value.snapshot.timeZone == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, value.snapshot.timeZone);
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
      }
    };
    // Binds the nine instance columns by position in the same order as the INSERT text.
    this.__insertionAdapterOfCalendarEventInstance = new EntityInsertionAdapter<CalendarEventInstance>(__db) {
      @Override
      public String createQuery() {
        // As with CalendarData, an id of 0 is sent as NULL so a new row can receive a fresh id.
        return "INSERT OR REPLACE INTO `CalendarEventInstance`(`id`,`dataId`,`dataSequenceId`,`eventId`,`begin`,`end`,`content`,`task`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CalendarEventInstance value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.dataId);
        // dataSequenceId records which sequence of the parent data row produced this instance.
        stmt.bindLong(3, value.dataSequenceId);
        if (value.eventId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventId);
        }
        final Long _tmp;
        // begin and end are stored as longs from the Date converter; the range queries below
        // compare these numbers directly.
        _tmp = GenericConverters.dateToLong(value.begin);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = GenericConverters.dateToLong(value.end);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = GenericConverters.jsonObjectToString(value.content);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = GenericConverters.jsonObjectToString(value.task);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        // priority is a primitive int, so it is always bound and never NULL.
        stmt.bindLong(9, value.priority);
      }
    };
    // Updates a CalendarData row located by id; OR ABORT makes a constraint violation abort this
    // statement, and the enclosing transaction in updateData is then not marked successful.
    this.__updateAdapterOfCalendarData = new EntityDeletionOrUpdateAdapter<CalendarData>(__db) {
      @Override
      public String createQuery() {
        // The id column is also in the SET list, but it receives the same value as the WHERE
        // clause, so the row keeps its id.
        return "UPDATE OR ABORT `CalendarData` SET `id` = ?,`sequenceId` = ?,`name` = ?,`ical` = ?,`syncData` = ?,`event_defaultContent` = ?,`event_defaultTask` = ?,`event_defaultPriority` = ?,`snapshot_notBefore` = ?,`snapshot_notAfter` = ?,`snapshot_aged` = ?,`snapshot_floating` = ?,`snapshot_timeZone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CalendarData value) {
        // Binding for parameters 1 to 13 mirrors the insertion adapter column for column; any
        // change to the entity must be made in both places.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.sequenceId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final byte[] _tmp;
        _tmp = GenericConverters.stringToByteArray(value.ical);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = GenericConverters.jsonObjectToString(value.syncData);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Same three-column event layout as on insert: a null event clears all three defaults.
        if (value.event != null) {
          final String _tmp_2;
          _tmp_2 = GenericConverters.jsonObjectToString(value.event.defaultContent);
          if (_tmp_2 == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmp_2);
          }
          final String _tmp_3;
          _tmp_3 = GenericConverters.jsonObjectToString(value.event.defaultTask);
          if (_tmp_3 == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmp_3);
          }
          if (value.event.defaultPriority == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindLong(8, value.event.defaultPriority);
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // Same five-column snapshot layout as on insert: a null snapshot clears every snapshot
        // column, including both flags.
        if (value.snapshot != null) {
          final Long _tmp_4;
          _tmp_4 = GenericConverters.dateToLong(value.snapshot.notBefore);
          if (_tmp_4 == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindLong(9, _tmp_4);
          }
          final Long _tmp_5;
          _tmp_5 = GenericConverters.dateToLong(value.snapshot.notAfter);
          if (_tmp_5 == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmp_5);
          }
          final int _tmp_6;
          _tmp_6 = value.snapshot.aged ? 1 : 0;
          stmt.bindLong(11, _tmp_6);
          final int _tmp_7;
          _tmp_7 = value.snapshot.floating ? 1 : 0;
          stmt.bindLong(12, _tmp_7);
          if (value.snapshot.timeZone == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, value.snapshot.timeZone);
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
        // Parameter 14 is the WHERE id; a CalendarData whose id has no row updates nothing and
        // adds 0 to the count returned by updateData.
        stmt.bindLong(14, value.id);
      }
    };
    this.__preparedStmtOfDeleteDataByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by exact name; because "= NULL" is never true in SQL, a null name
        // deletes nothing.
        final String _query = "DELETE FROM CalendarData WHERE name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDataSequenceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Worked case: a row at sequenceId 4 whose snapshot is being recomputed is bumped to 5
        // here, so a later updateDataSnapshot with sequenceId 4 matches no row and the row stays
        // aged for the next pass.
        final String _query = "UPDATE CalendarData SET sequenceId = sequenceId + 1, snapshot_aged = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfExpireDataSnapshot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the aged flag changes, so listDataSnapshotNotInRange picks the row up while its
        // stored window and sequenceId remain as they were.
        final String _query = "UPDATE CalendarData SET snapshot_aged = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfExpireFloatingDataSnapshot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Any non-zero floating value counts as floating, matching how the readers turn the column
        // into a boolean.
        final String _query = "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_floating <> 0";
        return _query;
      }
    };
    this.__preparedStmtOfExpireTimeZoneMismatchedDataSnapshot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with a NULL time zone are never aged here; binding a null zone compares every row
        // with NULL, which is never true, so nothing is updated.
        final String _query = "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_timeZone IS NOT NULL AND snapshot_timeZone <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDataSnapshot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writing the snapshot also clears aged; if the sequenceId no longer matches, zero rows
        // change and the row remains marked for recomputation.
        final String _query = "UPDATE CalendarData SET snapshot_notBefore = ?, snapshot_notAfter = ?, snapshot_floating = ?, snapshot_timeZone = ?, snapshot_aged = 0 WHERE id = ? AND sequenceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteThisEventInstance = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // begin must equal the stored long exactly, so only the occurrence starting at that
        // instant is removed.
        final String _query = "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteThisAndFutureEventInstance = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // begin >= ? keeps occurrences that start before the cutoff and removes the one at the
        // cutoff and all after it.
        final String _query = "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin >= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEventInstanceByDataId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every instance that belongs to one data row, whatever its sequence.
        final String _query = "DELETE FROM CalendarEventInstance WHERE dataId = ?";
        return _query;
      }
    };
  }

  // Inserts the given rows in one transaction and returns their row ids in argument order; if any
  // insert throws, the transaction is never marked successful and endTransaction rolls all of them
  // back.
  @Override
  public long[] insertData(CalendarData... calendarData) {
    // Fails fast when called from inside a suspending (coroutine) transaction, where a blocking
    // transaction on this thread is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfCalendarData.insertAndReturnIdsArray(calendarData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Same one-transaction, all-or-nothing insert for event instances, returning one row id per
  // argument.
  @Override
  public long[] insertEventInstance(CalendarEventInstance... instance) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfCalendarEventInstance.insertAndReturnIdsArray(instance);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each given row by id in one transaction and returns the total number of rows changed
  // across all of them.
  @Override
  public int updateData(CalendarData... calendarData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple binds and runs the update once per entity and sums the affected counts; ids
      // with no row contribute 0.
      _total += __updateAdapterOfCalendarData.handleMultiple(calendarData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the superclass's JSON logic in one transaction so every DAO call it makes joins this
  // transaction and commits or rolls back with it.
  @Override
  public JSONArray list(JSONObject input, boolean safe) {
    // No suspending-transaction assertion is made here, unlike the single-statement methods.
    __db.beginTransaction();
    try {
      // The safe flag is passed through unchanged; only the superclass reads it.
      JSONArray _result = super.list(input, safe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the superclass insert inside one transaction; an exception skips
  // setTransactionSuccessful, so writes made so far are rolled back.
  @Override
  public JSONObject insert(JSONObject input, boolean safe) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.insert(input, safe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Same transactional wrapper around the superclass update.
  @Override
  public JSONObject update(JSONObject update, boolean safe) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.update(update, safe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Even a read-oriented query is wrapped, so the superclass sees one consistent state across the
  // several reads it may make.
  @Override
  public JSONObject query(JSONObject query, boolean safe) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.query(query, safe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Transactional wrapper around the superclass delete, so partial deletes are rolled back if it
  // throws.
  @Override
  public JSONObject delete(JSONObject query, boolean safe) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.delete(query, safe);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes calendar rows by name and returns how many were removed; instance rows are not touched
  // by this statement.
  @Override
  public int deleteDataByName(final String name) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and bound outside it; binding does
    // not touch the database.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataByName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE changed, 0 when no name matches.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction comes first, then release; release sits in finally so the shared statement
      // is returned for reuse even when execution throws.
      __db.endTransaction();
      __preparedStmtOfDeleteDataByName.release(_stmt);
    }
  }

  // Returns 1 when the row exists and was bumped, 0 when no row has that id.
  @Override
  public int updateDataSequenceId(final long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDataSequenceId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDataSequenceId.release(_stmt);
    }
  }

  // Marks a single row's snapshot as aged and returns how many rows matched, 0 or 1 by id.
  @Override
  public int expireDataSnapshot(final long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfExpireDataSnapshot.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfExpireDataSnapshot.release(_stmt);
    }
  }

  // Ages every floating snapshot at once; nothing is bound, and the result is the number of rows
  // changed.
  @Override
  public int expireFloatingDataSnapshot() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfExpireFloatingDataSnapshot.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfExpireFloatingDataSnapshot.release(_stmt);
    }
  }

  // Returns the number of rows whose recorded time zone differs from the given one.
  @Override
  public int expireTimeZoneMismatchedDataSnapshot(final String timeZone) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfExpireTimeZoneMismatchedDataSnapshot.acquire();
    int _argIndex = 1;
    if (timeZone == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, timeZone);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfExpireTimeZoneMismatchedDataSnapshot.release(_stmt);
    }
  }

  // Stores a freshly computed snapshot window; a result of 0 means the row was deleted or its
  // sequenceId moved on while the snapshot was being built.
  @Override
  public int updateDataSnapshot(final long id, final long sequenceId, final Date notBefore,
      final Date notAfter, final boolean floating, final String timeZone) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDataSnapshot.acquire();
    // Positions follow the SQL text: 1 notBefore, 2 notAfter, 3 floating, 4 timeZone, 5 id, 6
    // sequenceId.
    int _argIndex = 1;
    final Long _tmp;
    _tmp = GenericConverters.dateToLong(notBefore);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = GenericConverters.dateToLong(notAfter);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    final int _tmp_2;
    // The floating flag is written as 1 or 0 to match the column encoding used by the adapters.
    _tmp_2 = floating ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 4;
    if (timeZone == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, timeZone);
    }
    _argIndex = 5;
    // id and sequenceId come last because they belong to the WHERE clause, after the four SET
    // values.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, sequenceId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDataSnapshot.release(_stmt);
    }
  }

  // Deletes the single occurrence of one event in one data row that starts exactly at begin;
  // returns the rows removed.
  @Override
  public int deleteThisEventInstance(final long dataId, final String eventId, final Date begin) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteThisEventInstance.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    _argIndex = 2;
    // A null eventId binds NULL, and "eventId = NULL" is never true, so nothing is deleted.
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    final Long _tmp;
    // A null begin binds NULL and likewise matches no row.
    _tmp = GenericConverters.dateToLong(begin);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteThisEventInstance.release(_stmt);
    }
  }

  // Deletes the occurrence at begin and every later one of that event in that data row; returns
  // the rows removed.
  @Override
  public int deleteThisAndFutureEventInstance(final long dataId, final String eventId,
      final Date begin) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteThisAndFutureEventInstance.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    _argIndex = 2;
    if (eventId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, eventId);
    }
    _argIndex = 3;
    final Long _tmp;
    // Worked case: occurrences starting at 1000, 2000 and 3000 with begin 2000 delete the last two
    // and keep the first.
    _tmp = GenericConverters.dateToLong(begin);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteThisAndFutureEventInstance.release(_stmt);
    }
  }

  // Deletes all occurrences for a data row and returns how many were removed.
  @Override
  public int deleteEventInstanceByDataId(final long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventInstanceByDataId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEventInstanceByDataId.release(_stmt);
    }
  }

  // Returns every calendar row sorted by name, ignoring ASCII case; an empty table gives an empty
  // array.
  @Override
  public CalendarData[] listDataOrderByName() {
    final String _sql = "SELECT * FROM CalendarData ORDER BY name COLLATE NOCASE ASC";
    // Acquires a pooled query with zero bind arguments; it is released in finally after the cursor
    // is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIcal = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSnapshotNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfSnapshotNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfSnapshotAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfSnapshotFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfSnapshotTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      // The array is sized from the cursor's row count and filled in cursor order, so its order is
      // the ORDER BY order.
      final CalendarData[] _result = new CalendarData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final EventColumns _tmpEvent;
        // The event object is built only when at least one of its three columns is non-NULL; three
        // NULLs give a null event.
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          // The NULL check comes before getInt, which would otherwise yield 0 and lose the
          // difference between no priority and priority 0.
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        final Snapshot _tmpSnapshot;
        // The snapshot is null only when all five of its columns are NULL, which is what a null
        // snapshot writes.
        if (! (_cursor.isNull(_cursorIndexOfSnapshotNotBefore) && _cursor.isNull(_cursorIndexOfSnapshotNotAfter) && _cursor.isNull(_cursorIndexOfSnapshotAged) && _cursor.isNull(_cursorIndexOfSnapshotFloating) && _cursor.isNull(_cursorIndexOfSnapshotTimeZone))) {
          _tmpSnapshot = new Snapshot();
          final Long _tmp;
          // Dates are read as nullable longs first so a NULL column becomes a null value passed to
          // longToDate rather than 0.
          if (_cursor.isNull(_cursorIndexOfSnapshotNotBefore)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSnapshotNotBefore);
          }
          _tmpSnapshot.notBefore = GenericConverters.longToDate(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotAfter)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfSnapshotNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.longToDate(_tmp_1);
          final int _tmp_2;
          // getInt on the flag columns runs only when some snapshot column is non-NULL; a NULL
          // flag then reads as 0, that is false.
          _tmp_2 = _cursor.getInt(_cursorIndexOfSnapshotAged);
          _tmpSnapshot.aged = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSnapshotFloating);
          _tmpSnapshot.floating = _tmp_3 != 0;
          _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfSnapshotTimeZone);
        }  else  {
          _tmpSnapshot = null;
        }
        final CalendarData _item;
        // The constructor takes id, sequenceId, name and snapshot; ical, syncData and event are
        // set as fields afterwards.
        _item = new CalendarData(_tmpId,_tmpSequenceId,_tmpName,_tmpSnapshot);
        // The blob read back is converted to the ical string, the reverse of the conversion used
        // on write.
        _item.ical = GenericConverters.byteArrayToString(_cursor.getBlob(_cursorIndexOfIcal));
        _item.syncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        _item.event = _tmpEvent;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the calendar row with that id, or null when none exists.
  @Override
  public CalendarData queryDataById(final long id) {
    final String _sql = "SELECT * FROM CalendarData WHERE id = ?";
    // One bind slot, filled with the id before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIcal = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSnapshotNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfSnapshotNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfSnapshotAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfSnapshotFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfSnapshotTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      final CalendarData _result;
      // moveToFirst fails on an empty result, which takes the branch that returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final EventColumns _tmpEvent;
        // Same three-column rule as in listDataOrderByName decides whether event is null.
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        final Snapshot _tmpSnapshot;
        // Same five-column rule decides whether snapshot is null.
        if (! (_cursor.isNull(_cursorIndexOfSnapshotNotBefore) && _cursor.isNull(_cursorIndexOfSnapshotNotAfter) && _cursor.isNull(_cursorIndexOfSnapshotAged) && _cursor.isNull(_cursorIndexOfSnapshotFloating) && _cursor.isNull(_cursorIndexOfSnapshotTimeZone))) {
          _tmpSnapshot = new Snapshot();
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotBefore)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSnapshotNotBefore);
          }
          _tmpSnapshot.notBefore = GenericConverters.longToDate(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotAfter)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfSnapshotNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.longToDate(_tmp_1);
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfSnapshotAged);
          _tmpSnapshot.aged = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSnapshotFloating);
          _tmpSnapshot.floating = _tmp_3 != 0;
          _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfSnapshotTimeZone);
        }  else  {
          _tmpSnapshot = null;
        }
        // Fields not passed to the constructor are assigned right after it, as in the list
        // readers.
        _result = new CalendarData(_tmpId,_tmpSequenceId,_tmpName,_tmpSnapshot);
        _result.ical = GenericConverters.byteArrayToString(_cursor.getBlob(_cursorIndexOfIcal));
        _result.syncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        _result.event = _tmpEvent;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose name matches exactly, or null; a null name never matches because
  // "= NULL" is never true.
  @Override
  public CalendarData queryDataByName(final String name) {
    final String _sql = "SELECT * FROM CalendarData WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIcal = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSnapshotNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfSnapshotNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfSnapshotAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfSnapshotFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfSnapshotTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      final CalendarData _result;
      // If several rows share the name, only the first row the cursor returns is read.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final EventColumns _tmpEvent;
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        final Snapshot _tmpSnapshot;
        // Snapshot reconstruction follows the same null rules as the other CalendarData readers.
        if (! (_cursor.isNull(_cursorIndexOfSnapshotNotBefore) && _cursor.isNull(_cursorIndexOfSnapshotNotAfter) && _cursor.isNull(_cursorIndexOfSnapshotAged) && _cursor.isNull(_cursorIndexOfSnapshotFloating) && _cursor.isNull(_cursorIndexOfSnapshotTimeZone))) {
          _tmpSnapshot = new Snapshot();
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotBefore)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSnapshotNotBefore);
          }
          _tmpSnapshot.notBefore = GenericConverters.longToDate(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotAfter)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfSnapshotNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.longToDate(_tmp_1);
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfSnapshotAged);
          _tmpSnapshot.aged = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSnapshotFloating);
          _tmpSnapshot.floating = _tmp_3 != 0;
          _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfSnapshotTimeZone);
        }  else  {
          _tmpSnapshot = null;
        }
        // Builds the result from the single matched row; later rows, if any, are ignored.
        _result = new CalendarData(_tmpId,_tmpSequenceId,_tmpName,_tmpSnapshot);
        _result.ical = GenericConverters.byteArrayToString(_cursor.getBlob(_cursorIndexOfIcal));
        _result.syncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        _result.event = _tmpEvent;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows with a non-NULL id.
  @Override
  public int countData() {
    final String _sql = "SELECT COUNT(id) FROM CalendarData";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // An aggregate SELECT always yields one row, so the 0 fallback only covers a cursor with no
      // rows at all.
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

  // Returns up to count calendar rows whose snapshot must be recomputed for the window from begin
  // to end.
  @Override
  public CalendarData[] listDataSnapshotNotInRange(final Date begin, final Date end,
      final int count) {
    // A row qualifies if its window starts after begin, ends at or before end, or is aged.
    // Example: begin 1000, end 2000 with notBefore 500 and notAfter 2500 is skipped; notAfter 2000
    // qualifies because 2000 <= 2000.
    final String _sql = "SELECT * FROM CalendarData WHERE ? < snapshot_notBefore OR snapshot_notAfter <= ? OR snapshot_aged <> 0 LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final Long _tmp;
    // begin binds to parameter 1 and end to parameter 2; a null Date binds NULL, and a comparison
    // with NULL is never true, so only aged rows can then qualify.
    _tmp = GenericConverters.dateToLong(begin);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = GenericConverters.dateToLong(end);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    // count fills the LIMIT; in SQLite a negative LIMIT means no limit.
    _statement.bindLong(_argIndex, count);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIcal = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSnapshotNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfSnapshotNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfSnapshotAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfSnapshotFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfSnapshotTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      // LIMIT caps the row count, so this array holds at most count rows when count is not
      // negative.
      final CalendarData[] _result = new CalendarData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final EventColumns _tmpEvent;
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        final Snapshot _tmpSnapshot;
        // A row whose snapshot columns are all NULL matches none of the three conditions above,
        // since each comparison with NULL is not true.
        if (! (_cursor.isNull(_cursorIndexOfSnapshotNotBefore) && _cursor.isNull(_cursorIndexOfSnapshotNotAfter) && _cursor.isNull(_cursorIndexOfSnapshotAged) && _cursor.isNull(_cursorIndexOfSnapshotFloating) && _cursor.isNull(_cursorIndexOfSnapshotTimeZone))) {
          _tmpSnapshot = new Snapshot();
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotBefore)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfSnapshotNotBefore);
          }
          _tmpSnapshot.notBefore = GenericConverters.longToDate(_tmp_2);
          final Long _tmp_3;
          if (_cursor.isNull(_cursorIndexOfSnapshotNotAfter)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getLong(_cursorIndexOfSnapshotNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.longToDate(_tmp_3);
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSnapshotAged);
          _tmpSnapshot.aged = _tmp_4 != 0;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSnapshotFloating);
          _tmpSnapshot.floating = _tmp_5 != 0;
          _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfSnapshotTimeZone);
        }  else  {
          _tmpSnapshot = null;
        }
        final CalendarData _item;
        // Each row is rebuilt exactly as in listDataOrderByName.
        _item = new CalendarData(_tmpId,_tmpSequenceId,_tmpName,_tmpSnapshot);
        _item.ical = GenericConverters.byteArrayToString(_cursor.getBlob(_cursorIndexOfIcal));
        _item.syncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        _item.event = _tmpEvent;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the earliest snapshot end over all calendar rows, the first moment any stored snapshot
  // stops covering time.
  @Override
  public Date queryDataSnapshotExpirationTime() {
    // MIN skips NULLs; with no rows or only NULL ends it yields one NULL, which becomes a null
    // long passed to longToDate.
    final String _sql = "SELECT MIN(snapshot_notAfter) FROM CalendarData";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final Date _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        // The NULL check is needed because getLong would read NULL as 0, the epoch, instead of no
        // value.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = GenericConverters.longToDate(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns CalendarSummary rows sorted by name ignoring case; these carry id, sequence, name,
  // syncData and event defaults but no ical or snapshot.
  @Override
  public CalendarSummary[] listSummaryOrderByName() {
    final String _sql = "SELECT * FROM CalendarSummary ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Only seven columns are resolved, and each must exist in CalendarSummary or
      // getColumnIndexOrThrow throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final CalendarSummary[] _result = new CalendarSummary[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpSyncData;
        // syncData is passed to the constructor here, unlike CalendarData where it is set
        // afterwards.
        _tmpSyncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        final EventColumns _tmpEvent;
        // Event defaults are rebuilt with the same all-NULL rule as for CalendarData.
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        final CalendarSummary _item;
        _item = new CalendarSummary(_tmpId,_tmpSequenceId,_tmpName,_tmpSyncData);
        _item.event = _tmpEvent;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the summary with that id, or null when none exists.
  @Override
  public CalendarSummary querySummaryById(final long id) {
    final String _sql = "SELECT * FROM CalendarSummary WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEventDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfEventDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfEventDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final CalendarSummary _result;
      // An empty cursor leads to a null result rather than an exception.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpSyncData;
        _tmpSyncData = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfSyncData));
        final EventColumns _tmpEvent;
        if (! (_cursor.isNull(_cursorIndexOfEventDefaultContent) && _cursor.isNull(_cursorIndexOfEventDefaultTask) && _cursor.isNull(_cursorIndexOfEventDefaultPriority))) {
          _tmpEvent = new EventColumns();
          _tmpEvent.defaultContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultContent));
          _tmpEvent.defaultTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfEventDefaultTask));
          if (_cursor.isNull(_cursorIndexOfEventDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfEventDefaultPriority);
          }
        }  else  {
          _tmpEvent = null;
        }
        // Builds the summary from the single matched row, then attaches the event defaults.
        _result = new CalendarSummary(_tmpId,_tmpSequenceId,_tmpName,_tmpSyncData);
        _result.event = _tmpEvent;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns up to count event instances active at current, in display priority order.
  @Override
  public CalendarEventInstance[] queryActiveEventInstances(final Date current, final int count) {
    // Active means begin <= current < end. The join drops instances whose dataId has no
    // CalendarData row. Order: lowest priority value first, then latest begin, then name and
    // eventId descending ignoring case, then earliest end.
    final String _sql = "SELECT event.* FROM ( SELECT * FROM CalendarEventInstance WHERE begin <= ? AND ? < end ) event INNER JOIN CalendarData data ON event.dataId = data.id ORDER BY event.priority ASC, event.begin DESC, data.name COLLATE NOCASE DESC, event.eventId COLLATE NOCASE DESC, event.end ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final Long _tmp;
    // current fills both parameter 1 and parameter 2. Example with current 1500: [1000, 2000) and
    // [1500, 1600) are active, [1000, 1500) is not because its end is not after 1500.
    _tmp = GenericConverters.dateToLong(current);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Long _tmp_1;
    _tmp_1 = GenericConverters.dateToLong(current);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    // count fills the LIMIT, and a negative value removes the cap as in SQLite.
    _statement.bindLong(_argIndex, count);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfDataSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataSequenceId");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfBegin = CursorUtil.getColumnIndexOrThrow(_cursor, "begin");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTask = CursorUtil.getColumnIndexOrThrow(_cursor, "task");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      // Only instance columns are read; the joined data row is used for filtering and ordering but
      // is not returned.
      final CalendarEventInstance[] _result = new CalendarEventInstance[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDataId;
        _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        final long _tmpDataSequenceId;
        _tmpDataSequenceId = _cursor.getLong(_cursorIndexOfDataSequenceId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        final Date _tmpBegin;
        final Long _tmp_2;
        // NULL begin or end columns become a null long before conversion rather than 0.
        if (_cursor.isNull(_cursorIndexOfBegin)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfBegin);
        }
        _tmpBegin = GenericConverters.longToDate(_tmp_2);
        final Date _tmpEnd;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEnd)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEnd);
        }
        _tmpEnd = GenericConverters.longToDate(_tmp_3);
        final JSONObject _tmpContent;
        _tmpContent = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfContent));
        final JSONObject _tmpTask;
        _tmpTask = GenericConverters.stringToJsonObject(_cursor.getString(_cursorIndexOfTask));
        final int _tmpPriority;
        // priority is read with getInt, so a NULL column would come back as 0.
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        // Each row is rebuilt through the full nine-argument constructor in cursor order.
        _result[_index] = new CalendarEventInstance(_tmpId,_tmpDataId,_tmpDataSequenceId,_tmpEventId,_tmpBegin,_tmpEnd,_tmpContent,_tmpTask,_tmpPriority);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the earliest instance begin strictly after current, the next moment the active set can
  // gain an instance, or a null long converted when there is none.
  @Override
  public Date querySubsequentEventInstanceBeginTime(final Date current) {
    // The comparison is strict: an instance beginning exactly at current is already active and is
    // not returned here.
    final String _sql = "SELECT MIN(begin) FROM CalendarEventInstance WHERE ? < begin";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = GenericConverters.dateToLong(current);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final Date _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp_1;
        // MIN over no qualifying rows yields NULL, so this branch rather than the empty-cursor
        // branch handles "no later instance".
        if (_cursor.isNull(0)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(0);
        }
        _result = GenericConverters.longToDate(_tmp_1);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
