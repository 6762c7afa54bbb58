/*
 * Stores solution rows and their component rows in a Room database and reads them back as objects.
 * Solution rows carry JSON fields stored as text and four flattened detail columns, while
 * component rows point to a solution through a nullable dataId. The constructor builds the insert
 * and update adapters and one reusable prepared statement per fixed write. Write methods bind
 * their arguments and run inside a transaction on the shared database handle. Read methods map
 * each cursor row back through the same converters used for writing, and six JSON request methods
 * run inherited logic inside a single transaction.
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

import com.norrelio.console.SolutionComponent.ComponentState;
import com.norrelio.console.SolutionData.SolutionDetails;
import com.norrelio.console.SolutionData.SolutionState;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills in the abstract queries of SolutionAccess. All SQL text lives in the constructor or at the
 * top of each read method, so a schema change means editing the matching query, bind indexes and
 * cursor mapping together.
 */
public final class SolutionAccess_Impl extends SolutionAccess {
  /**
   * One database handle shared by every adapter and prepared statement below. Each transaction
   * begun here wraps statements built from this same instance, which is why the constructor passes
   * it to every one of them.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole SolutionData row with INSERT OR REPLACE. insertData feeds it whole arrays at
   * once.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSolutionData;

  /**
   * Writes a whole SolutionComponent row with INSERT OR REPLACE. insertComponent uses it the same
   * way insertData uses the solution adapter.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSolutionComponent;

  /**
   * Rewrites all fourteen columns of one solution row, matched by id. updateData runs it once per
   * element of its array.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSolutionData;

  /**
   * Each prepared statement below is handed out with acquire and must be handed back with release.
   * That keeps the compiled statement available for the next call instead of building a fresh one.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDataByName;

  /**
   * Backs updateDataState. Its WHERE clause requires both the id and the sequenceId to match, so a
   * caller holding an outdated sequenceId changes nothing.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDataState;

  /**
   * Backs resetDataRefreshTime, a bulk update over every solution row that already has a refresh
   * time.
   */
  private final SharedSQLiteStatement __preparedStmtOfResetDataRefreshTime;

  /**
   * Backs updateComponentState, which overwrites the four run-status columns of one component.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateComponentState;

  /**
   * Backs updateComponentAfterTransfer, which touches only the taskState column.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateComponentAfterTransfer;

  /**
   * Backs deleteComponentById.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteComponentById;

  /**
   * Backs unlinkComponentByDataId, which detaches components from a solution without deleting
   * them.
   */
  private final SharedSQLiteStatement __preparedStmtOfUnlinkComponentByDataId;

  /**
   * Only creates adapter and statement objects; no SQL runs here. Each object supplies its SQL
   * through createQuery, and its bind method must fill placeholders in the same order that SQL
   * lists them.
   */
  public SolutionAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSolutionData = new EntityInsertionAdapter<SolutionData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has never been saved is not
        // written with key 0. OR REPLACE means a row that conflicts on a unique key is deleted and
        // the new row takes its place, so inserting an existing id overwrites that row.
        return "INSERT OR REPLACE INTO `SolutionData`(`id`,`name`,`sequenceId`,`version`,`description`,`components`,`contents`,`tasks`,`state`,`refreshTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_signingInfo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SolutionData value) {
        // Bind positions follow the column list in createQuery: 1 id, 2 name, 3 sequenceId, 4
        // version, 5 to 8 the JSON fields, 9 state, 10 refreshTime, 11 to 14 the details columns.
        // Reordering that list means renumbering every bind below.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.sequenceId);
        if (value.version == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.version);
        }
        // Each JSON field goes through GenericConverters.jsonObjectToString, and a null result is
        // bound as SQL NULL rather than as text. The readers send the stored string back through
        // stringToJsonObject.
        final String _tmp;
        _tmp = GenericConverters.jsonObjectToString(value.description);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = GenericConverters.jsonObjectToString(value.components);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = GenericConverters.jsonObjectToString(value.contents);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = GenericConverters.jsonObjectToString(value.tasks);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        // The state enum is stored as text from the converter, and the read methods decode it with
        // SolutionData.TypeConverters.stringToSolutionState. Both directions must stay in step.
        _tmp_4 = SolutionData.TypeConverters.solutionStateToString(value.state);
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        // A null refreshTime stays SQL NULL. That matters because listDataOrderByRefreshTime and
        // resetDataRefreshTime only ever see rows whose refreshTime is not NULL.
        if (value.refreshTime == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.refreshTime);
        }
        // The embedded details object is split into four columns. A null details object binds NULL
        // to all four. The readers rebuild details only if at least one of the four columns is
        // non-NULL, so a details object whose four fields are all null is read back as a null
        // details object.
        if (value.details != null) {
          final Long _tmp_5;
          // Dates are stored as Long values from GenericConverters.dateToLong, and a null Long
          // from the converter binds NULL.
          _tmp_5 = GenericConverters.dateToLong(value.details.firstInstallTime);
          if (_tmp_5 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindLong(11, _tmp_5);
          }
          final Long _tmp_6;
          _tmp_6 = GenericConverters.dateToLong(value.details.lastSyncTime);
          if (_tmp_6 == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmp_6);
          }
          final Long _tmp_7;
          _tmp_7 = GenericConverters.dateToLong(value.details.lastModifyTime);
          if (_tmp_7 == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindLong(13, _tmp_7);
          }
          final String _tmp_8;
          _tmp_8 = GenericConverters.jsonObjectToString(value.details.signingInfo);
          if (_tmp_8 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_8);
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
      }
    };
    this.__insertionAdapterOfSolutionComponent = new EntityInsertionAdapter<SolutionComponent>(__db) {
      @Override
      public String createQuery() {
        // Same nullif and replace rules as the solution insert. Here dataId may be NULL, and a
        // component stored that way is one that listUnlinkedComponent later returns.
        return "INSERT OR REPLACE INTO `SolutionComponent`(`id`,`dataId`,`name`,`params`,`state`,`result`,`sessionId`,`taskState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SolutionComponent value) {
        // Positions follow the column list: 1 id, 2 dataId, 3 name, 4 params, 5 state, 6 result, 7
        // sessionId, 8 taskState.
        stmt.bindLong(1, value.id);
        if (value.dataId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.dataId);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        final String _tmp;
        _tmp = GenericConverters.jsonObjectToString(value.params);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        // The component state is converted through SolutionComponent.TypeConverters. The read side
        // decodes it with that class's stringToComponentState.
        _tmp_1 = SolutionComponent.TypeConverters.solutionStateToString(value.state);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // result is always bound as a number and never NULL. listComponentByResult and
        // listComponentResultByDataId rely on this column.
        stmt.bindLong(6, value.result);
        if (value.sessionId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.sessionId);
        }
        final String _tmp_2;
        _tmp_2 = GenericConverters.jsonObjectToString(value.taskState);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
      }
    };
    this.__updateAdapterOfSolutionData = new EntityDeletionOrUpdateAdapter<SolutionData>(__db) {
      @Override
      public String createQuery() {
        // The row is located by the trailing WHERE id = ?, and id is also written back as the same
        // value. OR ABORT makes a constraint violation cancel this statement and raise an error
        // instead of replacing or ignoring rows.
        return "UPDATE OR ABORT `SolutionData` SET `id` = ?,`name` = ?,`sequenceId` = ?,`version` = ?,`description` = ?,`components` = ?,`contents` = ?,`tasks` = ?,`state` = ?,`refreshTime` = ?,`details_firstInstallTime` = ?,`details_lastSyncTime` = ?,`details_lastModifyTime` = ?,`details_signingInfo` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SolutionData value) {
        // Positions 1 to 14 are bound exactly as in the insert adapter. The same null rules apply
        // to every JSON, date and details column.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.sequenceId);
        if (value.version == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.version);
        }
        final String _tmp;
        _tmp = GenericConverters.jsonObjectToString(value.description);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = GenericConverters.jsonObjectToString(value.components);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = GenericConverters.jsonObjectToString(value.contents);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = GenericConverters.jsonObjectToString(value.tasks);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = SolutionData.TypeConverters.solutionStateToString(value.state);
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        if (value.refreshTime == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.refreshTime);
        }
        if (value.details != null) {
          final Long _tmp_5;
          _tmp_5 = GenericConverters.dateToLong(value.details.firstInstallTime);
          if (_tmp_5 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindLong(11, _tmp_5);
          }
          final Long _tmp_6;
          _tmp_6 = GenericConverters.dateToLong(value.details.lastSyncTime);
          if (_tmp_6 == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmp_6);
          }
          final Long _tmp_7;
          _tmp_7 = GenericConverters.dateToLong(value.details.lastModifyTime);
          if (_tmp_7 == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindLong(13, _tmp_7);
          }
          final String _tmp_8;
          _tmp_8 = GenericConverters.jsonObjectToString(value.details.signingInfo);
          if (_tmp_8 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_8);
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        // Position 15 feeds the WHERE clause. An object whose id matches no row updates nothing
        // and adds 0 to the count that updateData returns.
        stmt.bindLong(15, value.id);
      }
    };
    this.__preparedStmtOfDeleteDataByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every row whose name equals the argument is removed, so duplicate names are all deleted
        // by one call.
        final String _query = "DELETE FROM SolutionData WHERE name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDataState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes state, refreshTime and the last sync time together, so a caller cannot change one
        // of them alone through this statement. Placeholders 4 and 5 select the row by id and
        // sequenceId.
        final String _query = "UPDATE SolutionData SET state = ?, refreshTime = ?, details_lastSyncTime = ? WHERE id = ? AND sequenceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetDataRefreshTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The IS NOT NULL filter leaves rows without a refresh time untouched, so they stay
        // outside the refresh-time listing after a reset.
        final String _query = "UPDATE SolutionData SET refreshTime = ? WHERE refreshTime IS NOT NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateComponentState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The row's dataId, name and params are not part of this update; only the status columns
        // change.
        final String _query = "UPDATE SolutionComponent SET state = ?, result = ?, sessionId = ?, taskState = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateComponentAfterTransfer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only taskState changes; state, result and sessionId keep their stored values.
        final String _query = "UPDATE SolutionComponent SET taskState = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteComponentById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes at most the one component with this id. A missing id deletes nothing.
        final String _query = "DELETE FROM SolutionComponent WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUnlinkComponentByDataId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the link instead of deleting, so these components can be found afterwards by
        // listUnlinkedComponent.
        final String _query = "UPDATE SolutionComponent SET dataId = NULL WHERE dataId = ?";
        return _query;
      }
    };
  }

  @Override
  public long[] insertData(final SolutionData... dataArray) {
    // Room throws here if the call happens inside a suspending transaction, since this blocking
    // call would use a different connection from the one that transaction holds.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfSolutionData.insertAndReturnIdsArray(dataArray);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertComponent(final SolutionComponent... components) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfSolutionComponent.insertAndReturnIdsArray(components);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateData(final SolutionData... dataArray) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total +=__updateAdapterOfSolutionData.handleMultiple(dataArray);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONArray list(final JSONObject requestJson, final boolean showWaiting) {
    // Methods called from inside the superclass begin nested transactions on the same handle.
    // Their work only becomes permanent when this outer transaction is marked successful and
    // ended.
    __db.beginTransaction();
    try {
      JSONArray _result = super.list(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject insert(final JSONObject requestJson, final boolean showWaiting) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.insert(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject update(final JSONObject requestJson, final boolean showWaiting) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.update(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject query(final JSONObject requestJson, final boolean showWaiting) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.query(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject delete(final JSONObject requestJson, final boolean showWaiting) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.delete(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject sync(final JSONObject requestJson, final boolean showWaiting) {
    __db.beginTransaction();
    try {
      JSONObject _result = super.sync(requestJson,showWaiting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteDataByName(final String name) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts, and the transaction only wraps the
    // execution.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataByName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed. 0 means no row had that name.
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release happens after endTransaction, so the statement goes back to the pool only once its
      // execution is finished or rolled back.
      __preparedStmtOfDeleteDataByName.release(_stmt);
    }
  }

  @Override
  public int updateDataState(final long id, final long sequenceId, final SolutionState state,
      final Long refreshTime, final Date lastSyncTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDataState.acquire();
    int _argIndex = 1;
    final String _tmp;
    // The same converter the insert adapter uses, so the stored text matches what the read methods
    // decode.
    _tmp = SolutionData.TypeConverters.solutionStateToString(state);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (refreshTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, refreshTime);
    }
    _argIndex = 3;
    final Long _tmp_1;
    // A null lastSyncTime clears details_lastSyncTime, because the converter's null result is
    // bound as NULL.
    _tmp_1 = GenericConverters.dateToLong(lastSyncTime);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, sequenceId);
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDataState.release(_stmt);
    }
  }

  @Override
  public int resetDataRefreshTime(final long newRefreshTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetDataRefreshTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, newRefreshTime);
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetDataRefreshTime.release(_stmt);
    }
  }

  @Override
  public int updateComponentState(final long id, final ComponentState state, final int result,
      final String sessionId, final JSONObject taskState) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateComponentState.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = SolutionComponent.TypeConverters.solutionStateToString(state);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    // result is bound as a plain number, so 0 is stored as 0 and never as NULL.
    _stmt.bindLong(_argIndex, result);
    _argIndex = 3;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 4;
    final String _tmp_1;
    // taskState is serialised with the same JSON converter as the insert path.
    _tmp_1 = GenericConverters.jsonObjectToString(taskState);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp_1);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      int _result_1 = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result_1;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateComponentState.release(_stmt);
    }
  }

  @Override
  public int updateComponentAfterTransfer(final long id, final JSONObject taskState) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateComponentAfterTransfer.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = GenericConverters.jsonObjectToString(taskState);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateComponentAfterTransfer.release(_stmt);
    }
  }

  @Override
  public int deleteComponentById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteComponentById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteComponentById.release(_stmt);
    }
  }

  @Override
  public int unlinkComponentByDataId(final long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUnlinkComponentByDataId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUnlinkComponentByDataId.release(_stmt);
    }
  }

  @Override
  public SolutionData[] listDataOrderByName() {
    final String _sql = "SELECT * FROM SolutionData ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are located by name, so the column order of SELECT * does not matter.
      // getColumnIndexOrThrow fails at once if a column the mapping expects is missing from the
      // table.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
      final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
      final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
      final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
      final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
      // The array is sized from the cursor's row count before the loop, and each row fills the
      // next slot in query order.
      final SolutionData[] _result = new SolutionData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final SolutionDetails _tmpDetails;
        // details is left null only when all four detail columns are NULL. If, say, only
        // details_signingInfo has a value, a SolutionDetails is still built, with null dates.
        if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
          _tmpDetails = null;
        } else {
          final Date _tmpFirstInstallTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
          }
          _tmpFirstInstallTime = GenericConverters.longToDate(_tmp);
          // The first install time goes through the constructor, and the remaining detail fields
          // are assigned one by one after it.
          _tmpDetails = new SolutionDetails(_tmpFirstInstallTime);
          final Date _tmpLastSyncTime;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDetailsLastSyncTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDetailsLastSyncTime);
          }
          _tmpLastSyncTime = GenericConverters.longToDate(_tmp_1);
          _tmpDetails.lastSyncTime = _tmpLastSyncTime;
          final Date _tmpLastModifyTime;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfDetailsLastModifyTime)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfDetailsLastModifyTime);
          }
          _tmpLastModifyTime = GenericConverters.longToDate(_tmp_2);
          _tmpDetails.lastModifyTime = _tmpLastModifyTime;
          final JSONObject _tmpSigningInfo;
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
          // A NULL text column reaches stringToJsonObject as null, and its result becomes the
          // signingInfo value.
          _tmpSigningInfo = GenericConverters.stringToJsonObject(_tmp_3);
          _tmpDetails.signingInfo = _tmpSigningInfo;
        }
        // Only id and name go through the constructor. Every other field is assigned afterwards
        // from its own column.
        _item = new SolutionData(_tmpId,_tmpName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _item.sequenceId = _tmpSequenceId;
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _item.version = _tmpVersion;
        final JSONObject _tmpDescription;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp_4);
        _item.description = _tmpDescription;
        final JSONObject _tmpComponents;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfComponents);
        _tmpComponents = GenericConverters.stringToJsonObject(_tmp_5);
        _item.components = _tmpComponents;
        final JSONObject _tmpContents;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfContents);
        _tmpContents = GenericConverters.stringToJsonObject(_tmp_6);
        _item.contents = _tmpContents;
        final JSONObject _tmpTasks;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfTasks);
        _tmpTasks = GenericConverters.stringToJsonObject(_tmp_7);
        _item.tasks = _tmpTasks;
        final SolutionState _tmpState;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_8);
        _item.state = _tmpState;
        final Long _tmpRefreshTime;
        // isNull is checked first so that a NULL refresh time stays null instead of being read as
        // a number.
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.refreshTime = _tmpRefreshTime;
        _item.details = _tmpDetails;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionData[] listDataOrderByRefreshTime(final int limit) {
    final String _sql = "SELECT * FROM SolutionData WHERE refreshTime IS NOT NULL ORDER BY refreshTime ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a number. In SQLite a negative LIMIT means no upper bound, so -1
    // returns every scheduled row.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
      final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
      final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
      final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
      final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
      final SolutionData[] _result = new SolutionData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final SolutionDetails _tmpDetails;
        // Uses the same all-four-NULL rule as listDataOrderByName, so details round-trip
        // identically whichever listing reads them.
        if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
          _tmpDetails = null;
        } else {
          final Date _tmpFirstInstallTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
          }
          _tmpFirstInstallTime = GenericConverters.longToDate(_tmp);
          _tmpDetails = new SolutionDetails(_tmpFirstInstallTime);
          final Date _tmpLastSyncTime;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDetailsLastSyncTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDetailsLastSyncTime);
          }
          _tmpLastSyncTime = GenericConverters.longToDate(_tmp_1);
          _tmpDetails.lastSyncTime = _tmpLastSyncTime;
          final Date _tmpLastModifyTime;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfDetailsLastModifyTime)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfDetailsLastModifyTime);
          }
          _tmpLastModifyTime = GenericConverters.longToDate(_tmp_2);
          _tmpDetails.lastModifyTime = _tmpLastModifyTime;
          final JSONObject _tmpSigningInfo;
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
          _tmpSigningInfo = GenericConverters.stringToJsonObject(_tmp_3);
          _tmpDetails.signingInfo = _tmpSigningInfo;
        }
        _item = new SolutionData(_tmpId,_tmpName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _item.sequenceId = _tmpSequenceId;
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _item.version = _tmpVersion;
        final JSONObject _tmpDescription;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp_4);
        _item.description = _tmpDescription;
        final JSONObject _tmpComponents;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfComponents);
        _tmpComponents = GenericConverters.stringToJsonObject(_tmp_5);
        _item.components = _tmpComponents;
        final JSONObject _tmpContents;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfContents);
        _tmpContents = GenericConverters.stringToJsonObject(_tmp_6);
        _item.contents = _tmpContents;
        final JSONObject _tmpTasks;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfTasks);
        _tmpTasks = GenericConverters.stringToJsonObject(_tmp_7);
        _item.tasks = _tmpTasks;
        final SolutionState _tmpState;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_8);
        _item.state = _tmpState;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.refreshTime = _tmpRefreshTime;
        _item.details = _tmpDetails;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionData queryDataById(final long id) {
    final String _sql = "SELECT * FROM SolutionData WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
      final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
      final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
      final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
      final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
      final SolutionData _result;
      // Only the first row is read; moveToFirst returning false is the sole path to a null result.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final SolutionDetails _tmpDetails;
        if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
          _tmpDetails = null;
        } else {
          final Date _tmpFirstInstallTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
          }
          _tmpFirstInstallTime = GenericConverters.longToDate(_tmp);
          _tmpDetails = new SolutionDetails(_tmpFirstInstallTime);
          final Date _tmpLastSyncTime;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDetailsLastSyncTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDetailsLastSyncTime);
          }
          _tmpLastSyncTime = GenericConverters.longToDate(_tmp_1);
          _tmpDetails.lastSyncTime = _tmpLastSyncTime;
          final Date _tmpLastModifyTime;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfDetailsLastModifyTime)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfDetailsLastModifyTime);
          }
          _tmpLastModifyTime = GenericConverters.longToDate(_tmp_2);
          _tmpDetails.lastModifyTime = _tmpLastModifyTime;
          final JSONObject _tmpSigningInfo;
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
          _tmpSigningInfo = GenericConverters.stringToJsonObject(_tmp_3);
          _tmpDetails.signingInfo = _tmpSigningInfo;
        }
        _result = new SolutionData(_tmpId,_tmpName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _result.sequenceId = _tmpSequenceId;
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.version = _tmpVersion;
        final JSONObject _tmpDescription;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp_4);
        _result.description = _tmpDescription;
        final JSONObject _tmpComponents;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfComponents);
        _tmpComponents = GenericConverters.stringToJsonObject(_tmp_5);
        _result.components = _tmpComponents;
        final JSONObject _tmpContents;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfContents);
        _tmpContents = GenericConverters.stringToJsonObject(_tmp_6);
        _result.contents = _tmpContents;
        final JSONObject _tmpTasks;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfTasks);
        _tmpTasks = GenericConverters.stringToJsonObject(_tmp_7);
        _result.tasks = _tmpTasks;
        final SolutionState _tmpState;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_8);
        _result.state = _tmpState;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _result.refreshTime = _tmpRefreshTime;
        _result.details = _tmpDetails;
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
  public String queryDataNameById(final long id) {
    final String _sql = "SELECT name FROM SolutionData WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is used directly because the query selects a single column.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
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
  public SolutionData queryDataByName(final String name) {
    final String _sql = "SELECT * FROM SolutionData WHERE name = ?";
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
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
      final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
      final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
      final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
      final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
      final SolutionData _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final SolutionDetails _tmpDetails;
        if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
          _tmpDetails = null;
        } else {
          final Date _tmpFirstInstallTime;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
          }
          _tmpFirstInstallTime = GenericConverters.longToDate(_tmp);
          _tmpDetails = new SolutionDetails(_tmpFirstInstallTime);
          final Date _tmpLastSyncTime;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDetailsLastSyncTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDetailsLastSyncTime);
          }
          _tmpLastSyncTime = GenericConverters.longToDate(_tmp_1);
          _tmpDetails.lastSyncTime = _tmpLastSyncTime;
          final Date _tmpLastModifyTime;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfDetailsLastModifyTime)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfDetailsLastModifyTime);
          }
          _tmpLastModifyTime = GenericConverters.longToDate(_tmp_2);
          _tmpDetails.lastModifyTime = _tmpLastModifyTime;
          final JSONObject _tmpSigningInfo;
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
          _tmpSigningInfo = GenericConverters.stringToJsonObject(_tmp_3);
          _tmpDetails.signingInfo = _tmpSigningInfo;
        }
        _result = new SolutionData(_tmpId,_tmpName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _result.sequenceId = _tmpSequenceId;
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.version = _tmpVersion;
        final JSONObject _tmpDescription;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp_4);
        _result.description = _tmpDescription;
        final JSONObject _tmpComponents;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfComponents);
        _tmpComponents = GenericConverters.stringToJsonObject(_tmp_5);
        _result.components = _tmpComponents;
        final JSONObject _tmpContents;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfContents);
        _tmpContents = GenericConverters.stringToJsonObject(_tmp_6);
        _result.contents = _tmpContents;
        final JSONObject _tmpTasks;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfTasks);
        _tmpTasks = GenericConverters.stringToJsonObject(_tmp_7);
        _result.tasks = _tmpTasks;
        final SolutionState _tmpState;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_8);
        _result.state = _tmpState;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _result.refreshTime = _tmpRefreshTime;
        _result.details = _tmpDetails;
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
  public SolutionSummary[] listSummaryOrderByName() {
    final String _sql = "SELECT * FROM SolutionSummary ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final SolutionSummary[] _result = new SolutionSummary[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionSummary _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final JSONObject _tmpDescription;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp);
        final SolutionState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_1);
        // Unlike SolutionData, a summary is built entirely through its constructor, so the
        // argument order there must match the values read here.
        _result[_index] = new SolutionSummary(_tmpId,_tmpName,_tmpSequenceId,_tmpVersion,_tmpDescription,_tmpState);
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionSummary querySummaryById(final long id) {
    final String _sql = "SELECT * FROM SolutionSummary WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final SolutionSummary _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final JSONObject _tmpDescription;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDescription);
        _tmpDescription = GenericConverters.stringToJsonObject(_tmp);
        final SolutionState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionData.TypeConverters.stringToSolutionState(_tmp_1);
        _result = new SolutionSummary(_tmpId,_tmpName,_tmpSequenceId,_tmpVersion,_tmpDescription,_tmpState);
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
  public SolutionComponent[] listComponentByDataId(final long dataId) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE dataId = ? ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionComponent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        // dataId is read as a nullable Long. Callers of this method always get non-null values,
        // because the WHERE clause matched a number.
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        // id, dataId, name and params go through the constructor; state, result, sessionId and
        // taskState are assigned afterwards.
        _item = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _item.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _item.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _item.taskState = _tmpTaskState;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionComponent[] listUnlinkedComponent(final int limit) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE dataId IS NULL LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionComponent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        _item = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _item.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _item.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _item.taskState = _tmpTaskState;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionComponent[] listComponentByResult(final int result, final int limit) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE result = ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, result);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent[] _result_1 = new SolutionComponent[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionComponent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        _item = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _item.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _item.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _item.taskState = _tmpTaskState;
        _result_1[_index] = _item;
        _index++;
      }
      return _result_1;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionComponent[] listComponentBySessionId(final String sessionId) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE sessionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SolutionComponent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        _item = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _item.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _item.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _item.taskState = _tmpTaskState;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int[] listComponentResultByDataId(final long dataId) {
    final String _sql = "SELECT result FROM SolutionComponent WHERE dataId = ? ORDER BY name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Each value is read from column 0 as an int; the array length equals the number of linked
      // components.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _item;
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SolutionComponent queryComponentById(final long id) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        _result = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _result.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _result.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _result.taskState = _tmpTaskState;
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
  public SolutionComponent queryComponentByName(final long dataId, final String name) {
    final String _sql = "SELECT * FROM SolutionComponent WHERE dataId = ? AND name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final SolutionComponent _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final JSONObject _tmpParams;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfParams);
        _tmpParams = GenericConverters.stringToJsonObject(_tmp);
        _result = new SolutionComponent(_tmpId,_tmpDataId,_tmpName,_tmpParams);
        final ComponentState _tmpState;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _tmpState = SolutionComponent.TypeConverters.stringToComponentState(_tmp_1);
        _result.state = _tmpState;
        final int _tmpResult;
        _tmpResult = _cursor.getInt(_cursorIndexOfResult);
        _result.result = _tmpResult;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _result.sessionId = _tmpSessionId;
        final JSONObject _tmpTaskState;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _tmpTaskState = GenericConverters.stringToJsonObject(_tmp_2);
        _result.taskState = _tmpTaskState;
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
