/*
 * Maps the UserData table, with its twenty flattened auth_ columns, to and from UserData objects,
 * and runs the UserAccess queries against one RoomDatabase. The constructor builds one insertion
 * adapter, one update adapter and five shared SQL statements, all over the same database. The
 * write methods borrow one of these, bind arguments by position and execute inside a transaction
 * begun on __db. The JSON methods only wrap the superclass logic in a transaction. The read
 * methods acquire a pooled query, turn each cursor row back into objects (leaving auth null when
 * every auth_ column is NULL), and always close the cursor and release the query.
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

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter fields below are declared without type arguments, so calls through them raise
 * unchecked warnings that this annotation silences.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final
class UserAccess_Impl
        extends UserAccess {
    // Every adapter, shared statement and transaction in this class goes through this one
    // database, so all methods share its connection and transaction state.
    private final
         RoomDatabase __db;
    // Writes whole UserData rows with INSERT OR REPLACE; built once in the constructor and reused
    // by insertData for every call.
    private final EntityInsertionAdapter __insertionAdapterOfUserData;
    // Rewrites every column of an existing row found by id; used by updateData.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserData;
    // Each shared statement holds one fixed SQL update that is acquired, bound, executed and
    // released per call; every acquire must be paired with a release, as the finally blocks below
    // do.
    private final SharedSQLiteStatement __preparedStmtOfDeleteDataByName;
    private final SharedSQLiteStatement __preparedStmtOfAddAuthFlagsByName;
    private final SharedSQLiteStatement __preparedStmtOfClearAuthFlagsByName;
    private final SharedSQLiteStatement __preparedStmtOfUpdateAuthLastCheckTimeByName;
    private final SharedSQLiteStatement __preparedStmtOfUpdateAuthState;

    public
    UserAccess_Impl(
           RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserData = new EntityInsertionAdapter<UserData>(__db) {
            @Override
            public
            String createQuery() {
                // INSERT OR REPLACE makes a key conflict delete the old row and insert this one,
                // so inserting a UserData whose id already exists overwrites it instead of
                // failing. nullif(?, 0) turns an id of 0 into NULL, so SQLite chooses the key when
                // id is an INTEGER PRIMARY KEY; an id of 5 passes through unchanged.
                return "INSERT OR REPLACE INTO `UserData`(`id`,`name`,`auth_sequenceId`,`auth_type`,`auth_secret`,`auth_resetSecret`,`auth_salt`,`auth_qrcode`,`auth_issuer`,`auth_algorithm`,`auth_digits`,`auth_counter`,`auth_period`,`auth_ttl`,`auth_label`,`auth_trials`,`auth_expirationTime`,`auth_lastModifyTime`,`auth_failedPasswordAttempts`,`auth_lockoutBefore`,`auth_lastCheckTime`,`auth_flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public
            void bind(SupportSQLiteStatement stmt,
                      UserData value) {
                // Parameter positions follow the column list in createQuery exactly: 1 is id, 2 is
                // name, and 3 through 22 are the auth_ columns in order. Reordering either side
                // silently writes values into the wrong columns.
                stmt.bindLong(1, value.id);
                // Each nullable reference field gets an explicit NULL branch, while primitives
                // such as id are bound directly.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                final
                UserData.AuthColumns _tmpAuth = value.auth;
                // A null auth block is stored as NULL in all twenty auth_ columns (see the else
                // branch). That is exactly the state the readers below turn back into a null auth.
                if (_tmpAuth != null) {
                    stmt.bindLong(3, _tmpAuth.sequenceId);
                    // The auth type is stored as text through UserData.TypeConverters; if the
                    // converter returns null, the column is NULL.
                    final
                    String _tmp = UserData.TypeConverters.authTypeToString(_tmpAuth.type);
                    if (_tmp == null) {
                        stmt.bindNull(4);
                    } else {
                        stmt.bindString(4, _tmp);
                    }
                    if (_tmpAuth.secret == null) {
                        stmt.bindNull(5);
                    } else {
                        stmt.bindBlob(5, _tmpAuth.secret);
                    }
                    if (_tmpAuth.resetSecret == null) {
                        stmt.bindNull(6);
                    } else {
                        stmt.bindBlob(6, _tmpAuth.resetSecret);
                    }
                    if (_tmpAuth.salt == null) {
                        stmt.bindNull(7);
                    } else {
                        stmt.bindBlob(7, _tmpAuth.salt);
                    }
                    if (_tmpAuth.qrcode == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, _tmpAuth.qrcode);
                    }
                    if (_tmpAuth.issuer == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, _tmpAuth.issuer);
                    }
                    if (_tmpAuth.algorithm == null) {
                        stmt.bindNull(10);
                    } else {
                        stmt.bindString(10, _tmpAuth.algorithm);
                    }
                    if (_tmpAuth.digits == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindLong(11, _tmpAuth.digits);
                    }
                    if (_tmpAuth.counter == null) {
                        stmt.bindNull(12);
                    } else {
                        stmt.bindLong(12, _tmpAuth.counter);
                    }
                    if (_tmpAuth.period == null) {
                        stmt.bindNull(13);
                    } else {
                        stmt.bindLong(13, _tmpAuth.period);
                    }
                    if (_tmpAuth.ttl == null) {
                        stmt.bindNull(14);
                    } else {
                        stmt.bindLong(14, _tmpAuth.ttl);
                    }
                    if (_tmpAuth.label == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, _tmpAuth.label);
                    }
                    if (_tmpAuth.trials == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindLong(16, _tmpAuth.trials);
                    }
                    // Dates go through GenericConverters.dateToLong. A null result is stored as
                    // NULL, and any other value as an integer.
                    final
                    Long _tmp_1 = GenericConverters.dateToLong(_tmpAuth.expirationTime);
                    if (_tmp_1 == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindLong(17, _tmp_1);
                    }
                    final
                    Long _tmp_2 = GenericConverters.dateToLong(_tmpAuth.lastModifyTime);
                    if (_tmp_2 == null) {
                        stmt.bindNull(18);
                    } else {
                        stmt.bindLong(18, _tmp_2);
                    }
                    // failedPasswordAttempts is bound without a null check, as are sequenceId and
                    // flags. Whenever auth is present, these three columns are therefore never
                    // NULL.
                    stmt.bindLong(19, _tmpAuth.failedPasswordAttempts);
                    final
                    Long _tmp_3 = GenericConverters.dateToLong(_tmpAuth.lockoutBefore);
                    if (_tmp_3 == null) {
                        stmt.bindNull(20);
                    } else {
                        stmt.bindLong(20, _tmp_3);
                    }
                    final
                    Long _tmp_4 = GenericConverters.dateToLong(_tmpAuth.lastCheckTime);
                    if (_tmp_4 == null) {
                        stmt.bindNull(21);
                    } else {
                        stmt.bindLong(21, _tmp_4);
                    }
                    stmt.bindLong(22, _tmpAuth.flags);
                } else {
                    // Every auth position, 3 to 22, must still be bound; binding NULL to all of
                    // them leaves the row with no auth data.
                    stmt.bindNull(3);
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                    stmt.bindNull(22);
                }
            }
        };
        this.__updateAdapterOfUserData = new EntityDeletionOrUpdateAdapter<UserData>(__db) {
            @Override
            public
            String createQuery() {
                // With UPDATE OR ABORT, a constraint violation aborts the statement with an error
                // instead of replacing some other row. All columns, id included, are set from the
                // object, and the target row is found by the id bound at position 23.
                return "UPDATE OR ABORT `UserData` SET `id` = ?,`name` = ?,`auth_sequenceId` = ?,`auth_type` = ?,`auth_secret` = ?,`auth_resetSecret` = ?,`auth_salt` = ?,`auth_qrcode` = ?,`auth_issuer` = ?,`auth_algorithm` = ?,`auth_digits` = ?,`auth_counter` = ?,`auth_period` = ?,`auth_ttl` = ?,`auth_label` = ?,`auth_trials` = ?,`auth_expirationTime` = ?,`auth_lastModifyTime` = ?,`auth_failedPasswordAttempts` = ?,`auth_lockoutBefore` = ?,`auth_lastCheckTime` = ?,`auth_flags` = ? WHERE `id` = ?";
            }

            @Override
            public
            void bind(SupportSQLiteStatement stmt,
                      UserData value) {
                // Positions 1 to 22 are bound exactly as in the insertion adapter, so a change to
                // one binder must be mirrored in the other.
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                final
                UserData.AuthColumns _tmpAuth = value.auth;
                // A null auth here clears every auth_ column of the existing row rather than
                // leaving the old values in place.
                if (_tmpAuth != null) {
                    stmt.bindLong(3, _tmpAuth.sequenceId);
                    final
                    String _tmp = UserData.TypeConverters.authTypeToString(_tmpAuth.type);
                    if (_tmp == null) {
                        stmt.bindNull(4);
                    } else {
                        stmt.bindString(4, _tmp);
                    }
                    if (_tmpAuth.secret == null) {
                        stmt.bindNull(5);
                    } else {
                        stmt.bindBlob(5, _tmpAuth.secret);
                    }
                    if (_tmpAuth.resetSecret == null) {
                        stmt.bindNull(6);
                    } else {
                        stmt.bindBlob(6, _tmpAuth.resetSecret);
                    }
                    if (_tmpAuth.salt == null) {
                        stmt.bindNull(7);
                    } else {
                        stmt.bindBlob(7, _tmpAuth.salt);
                    }
                    if (_tmpAuth.qrcode == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, _tmpAuth.qrcode);
                    }
                    if (_tmpAuth.issuer == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, _tmpAuth.issuer);
                    }
                    if (_tmpAuth.algorithm == null) {
                        stmt.bindNull(10);
                    } else {
                        stmt.bindString(10, _tmpAuth.algorithm);
                    }
                    if (_tmpAuth.digits == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindLong(11, _tmpAuth.digits);
                    }
                    if (_tmpAuth.counter == null) {
                        stmt.bindNull(12);
                    } else {
                        stmt.bindLong(12, _tmpAuth.counter);
                    }
                    if (_tmpAuth.period == null) {
                        stmt.bindNull(13);
                    } else {
                        stmt.bindLong(13, _tmpAuth.period);
                    }
                    if (_tmpAuth.ttl == null) {
                        stmt.bindNull(14);
                    } else {
                        stmt.bindLong(14, _tmpAuth.ttl);
                    }
                    if (_tmpAuth.label == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, _tmpAuth.label);
                    }
                    if (_tmpAuth.trials == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindLong(16, _tmpAuth.trials);
                    }
                    final
                    Long _tmp_1 = GenericConverters.dateToLong(_tmpAuth.expirationTime);
                    if (_tmp_1 == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindLong(17, _tmp_1);
                    }
                    final
                    Long _tmp_2 = GenericConverters.dateToLong(_tmpAuth.lastModifyTime);
                    if (_tmp_2 == null) {
                        stmt.bindNull(18);
                    } else {
                        stmt.bindLong(18, _tmp_2);
                    }
                    stmt.bindLong(19, _tmpAuth.failedPasswordAttempts);
                    final
                    Long _tmp_3 = GenericConverters.dateToLong(_tmpAuth.lockoutBefore);
                    if (_tmp_3 == null) {
                        stmt.bindNull(20);
                    } else {
                        stmt.bindLong(20, _tmp_3);
                    }
                    final
                    Long _tmp_4 = GenericConverters.dateToLong(_tmpAuth.lastCheckTime);
                    if (_tmp_4 == null) {
                        stmt.bindNull(21);
                    } else {
                        stmt.bindLong(21, _tmp_4);
                    }
                    stmt.bindLong(22, _tmpAuth.flags);
                } else {
                    stmt.bindNull(3);
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                    stmt.bindNull(22);
                }
                // The WHERE clause takes the same id already bound at position 1, so the row keeps
                // its key. An id absent from the table updates nothing and counts as 0.
                stmt.bindLong(23, value.id);
            }
        };
        // Deletes every row carrying this name. Nothing here requires names to be unique, so
        // several rows can be removed at once.
        this.__preparedStmtOfDeleteDataByName = new SharedSQLiteStatement(__db) {
            @Override
            public
            String createQuery() {
                final
                String _query = "DELETE FROM UserData WHERE name = ?";
                return _query;
            }
        };
        // Sets bits with auth_flags | mask. With stored flags 5 (binary 101) and mask 2 (010), the
        // row ends with 7 (111); bits already set stay set.
        this.__preparedStmtOfAddAuthFlagsByName = new SharedSQLiteStatement(__db) {
            @Override
            public
            String createQuery() {
                final
                String _query = "UPDATE UserData SET auth_flags = auth_flags|? WHERE name = ?";
                return _query;
            }
        };
        // Clears bits with auth_flags & ~mask. With flags 7 (111) and mask 2 (010), the result is
        // 5 (101); bits outside the mask are untouched.
        this.__preparedStmtOfClearAuthFlagsByName = new SharedSQLiteStatement(__db) {
            @Override
            public
            String createQuery() {
                final
                String _query = "UPDATE UserData SET auth_flags = auth_flags&~? WHERE name = ?";
                return _query;
            }
        };
        // Overwrites only the last-check time of the rows with the given name; every other auth_
        // column is left as it is.
        this.__preparedStmtOfUpdateAuthLastCheckTimeByName = new SharedSQLiteStatement(__db) {
            @Override
            public
            String createQuery() {
                final
                String _query = "UPDATE UserData SET auth_lastCheckTime = ? WHERE name = ?";
                return _query;
            }
        };
        // Writes the changing auth state of one row, but only while its stored auth_sequenceId
        // still equals the one passed in. A mismatched sequence id matches no row, so the update
        // returns 0. The sequence id itself is not changed by this statement.
        this.__preparedStmtOfUpdateAuthState = new SharedSQLiteStatement(__db) {
            @Override
            public
            String createQuery() {
                final
                String _query = "UPDATE UserData SET auth_counter = ?, auth_expirationTime = ?, auth_failedPasswordAttempts = ?, auth_lockoutBefore = ?, auth_lastCheckTime = ? WHERE id = ? AND auth_sequenceId = ?";
                return _query;
            }
        };
    }

    // Inserts all given objects in one transaction, so either every row is written or, if one
    // insert throws, none are kept. The returned array holds one row id per object, in argument
    // order.
    @Override
    public
    long[] insertData(
         UserData... data) {
        // Room check that throws if this blocking call is made while a suspending (coroutine)
        // transaction is active on the database.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfUserData.insertAndReturnIdsArray(data);
            // This line is reached only when the insert returned normally. endTransaction in
            // finally then commits; without this line the transaction would be rolled back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Updates each object's row by id in a single transaction and returns how many rows changed.
    // Objects whose id is absent add 0, so three objects of which one is missing give 2.
    @Override
    public
    int updateData(
         UserData... data) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            int _total = 0;
            _total += __updateAdapterOfUserData.handleMultiple(data);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    // Runs the superclass list logic inside one transaction, so all its reads and writes commit
    // together. If it throws, the transaction ends without being marked successful and is rolled
    // back. Unlike the typed methods, these JSON wrappers skip the suspending-transaction check.
    @Override
    public
     JSONArray list(
          JSONObject par) {
        __db.beginTransaction();
        try {
            final
             JSONArray _result = super.list(par);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Same wrapping as list: super.insert runs inside one transaction that commits only if it
    // returns normally.
    @Override
    public
     JSONObject insert(
          JSONObject par) {
        __db.beginTransaction();
        try {
            final
             JSONObject _result = super.insert(par);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Same wrapping as list: super.update commits as a whole or not at all.
    @Override
    public
     JSONObject update(
          JSONObject par) {
        __db.beginTransaction();
        try {
            final
             JSONObject _result = super.update(par);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Same wrapping as list, applied to super.query, so whatever it reads or writes happens within
    // a single transaction.
    @Override
    public
     JSONObject query(
          JSONObject par) {
        __db.beginTransaction();
        try {
            final
             JSONObject _result = super.query(par);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Same wrapping as list: the work of super.delete is rolled back if it throws.
    @Override
    public
     JSONObject delete(
          JSONObject par) {
        __db.beginTransaction();
        try {
            final
             JSONObject _result = super.delete(par);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Returns the number of deleted rows. A null name is bound as NULL, and since name = NULL is
    // never true in SQL, nothing is deleted and 0 is returned.
    @Override
    public
    int deleteDataByName(
         String name) {
        __db.assertNotSuspendingTransaction();
        final
        SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataByName.acquire();
        int _argIndex = 1;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        // Binding happens before the transaction starts; only the execution itself runs inside it.
        __db.beginTransaction();
        try {
            final
            int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteDataByName.release(_stmt);
        }
    }

    // Returns how many rows named name had the mask's bits set; a null name matches nothing. A row
    // whose auth_flags is NULL stays NULL, since NULL | mask is NULL in SQL.
    @Override
    public
    int addAuthFlagsByName(
         String name,
          int mask) {
        __db.assertNotSuspendingTransaction();
        final
        SupportSQLiteStatement _stmt = __preparedStmtOfAddAuthFlagsByName.acquire();
        int _argIndex = 1;
        // Position 1 is the mask and 2 the name, matching the placeholder order in the SQL, which
        // is the reverse of the method's parameter order.
        _stmt.bindLong(_argIndex, mask);
        _argIndex = 2;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        __db.beginTransaction();
        try {
            final
            int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfAddAuthFlagsByName.release(_stmt);
        }
    }

    // Returns how many rows named name had the mask's bits cleared. As with adding flags, a NULL
    // auth_flags stays NULL and a null name matches no row.
    @Override
    public
    int clearAuthFlagsByName(
         String name,
          int mask) {
        __db.assertNotSuspendingTransaction();
        final
        SupportSQLiteStatement _stmt = __preparedStmtOfClearAuthFlagsByName.acquire();
        int _argIndex = 1;
        // The mask goes to position 1 and the name to 2, following the placeholder order in the
        // SQL.
        _stmt.bindLong(_argIndex, mask);
        _argIndex = 2;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        __db.beginTransaction();
        try {
            final
            int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAuthFlagsByName.release(_stmt);
        }
    }

    // Sets auth_lastCheckTime for every row with this name and returns that count. The Date goes
    // through GenericConverters.dateToLong first, and a null result clears the column.
    @Override
    public
    int updateAuthLastCheckTimeByName(
         String name,
         Date lastCheckTime) {
        __db.assertNotSuspendingTransaction();
        final
        SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAuthLastCheckTimeByName.acquire();
        int _argIndex = 1;
        final
        Long _tmp = GenericConverters.dateToLong(lastCheckTime);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 2;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        __db.beginTransaction();
        try {
            final
            int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateAuthLastCheckTimeByName.release(_stmt);
        }
    }

    // Writes counter, expirationTime, failedPasswordAttempts, lockoutBefore and lastCheckTime only
    // where both id and auth_sequenceId match. A return of 1 means the write applied. A return of
    // 0 means the id is absent or the stored sequence id differs, for example stored 4 against a
    // passed 3.
    @Override
    public
    int updateAuthState(
         long id,
         long sequenceId,
          Long counter,
          Date expirationTime,
          int failedPasswordAttempts,
          Date lockoutBefore,
          Date lastCheckTime) {
        __db.assertNotSuspendingTransaction();
        final
        SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAuthState.acquire();
        // Placeholders are bound in SQL order, not parameter order: the five new values take
        // positions 1 to 5, id takes 6 and sequenceId takes 7.
        int _argIndex = 1;
        // A null counter stores NULL, clearing any previous counter value.
        if (counter == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, counter);
        }
        _argIndex = 2;
        final
        Long _tmp = GenericConverters.dateToLong(expirationTime);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 3;
        // failedPasswordAttempts is a primitive and is always written as a number, never NULL.
        _stmt.bindLong(_argIndex, failedPasswordAttempts);
        _argIndex = 4;
        final
        Long _tmp_1 = GenericConverters.dateToLong(lockoutBefore);
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp_1);
        }
        _argIndex = 5;
        final
        Long _tmp_2 = GenericConverters.dateToLong(lastCheckTime);
        if (_tmp_2 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp_2);
        }
        _argIndex = 6;
        // id and sequenceId together form the WHERE condition; swapping these two positions would
        // match the wrong row or none.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, sequenceId);
        __db.beginTransaction();
        try {
            final
            int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateAuthState.release(_stmt);
        }
    }

    // Reads every UserData row sorted by name with COLLATE NOCASE, which folds only ASCII letters,
    // so "alice" sorts before "Bob". Rows with a NULL name come first, because NULL sorts lowest
    // in SQLite ascending order.
    @Override
    public
    UserData[] listDataOrderByName() {
        final
         String _sql = "SELECT * FROM UserData ORDER BY name COLLATE NOCASE ASC";
        // Takes a query object from Room's pool with room for 0 arguments; it must be released
        // afterward, which the finally block does.
        final
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final
        Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column positions are looked up once by name before the loop. getColumnIndexOrThrow
            // throws if the result lacks a column, so a table missing any of these 22 columns
            // fails here instead of reading wrong data.
            final
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final
            int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_sequenceId");
            final
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_type");
            final
            int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_secret");
            final
            int _cursorIndexOfResetSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_resetSecret");
            final
            int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_salt");
            final
            int _cursorIndexOfQrcode = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_qrcode");
            final
            int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_issuer");
            final
            int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_algorithm");
            final
            int _cursorIndexOfDigits = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_digits");
            final
            int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_counter");
            final
            int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_period");
            final
            int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_ttl");
            final
            int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_label");
            final
            int _cursorIndexOfTrials = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_trials");
            final
            int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_expirationTime");
            final
            int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastModifyTime");
            final
            int _cursorIndexOfFailedPasswordAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_failedPasswordAttempts");
            final
            int _cursorIndexOfLockoutBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lockoutBefore");
            final
            int _cursorIndexOfLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastCheckTime");
            final
            int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_flags");
            // The array is sized from getCount up front and filled in cursor order; an empty table
            // yields an empty array, never null.
            final
            UserData[] _result = new UserData[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final
                UserData _item;
                final
                long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final
                UserData.AuthColumns _tmpAuth;
                // auth becomes null only when all twenty auth_ columns are NULL, the exact shape
                // the binders write for a null auth. A single non-NULL column is enough to build
                // an AuthColumns, in which the other NULL reference columns stay null.
                if (_cursor.isNull(_cursorIndexOfSequenceId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfSecret) && _cursor.isNull(_cursorIndexOfResetSecret) && _cursor.isNull(_cursorIndexOfSalt) && _cursor.isNull(_cursorIndexOfQrcode) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfAlgorithm) && _cursor.isNull(_cursorIndexOfDigits) && _cursor.isNull(_cursorIndexOfCounter) && _cursor.isNull(_cursorIndexOfPeriod) && _cursor.isNull(_cursorIndexOfTtl) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfTrials) && _cursor.isNull(_cursorIndexOfExpirationTime) && _cursor.isNull(_cursorIndexOfLastModifyTime) && _cursor.isNull(_cursorIndexOfFailedPasswordAttempts) && _cursor.isNull(_cursorIndexOfLockoutBefore) && _cursor.isNull(_cursorIndexOfLastCheckTime) && _cursor.isNull(_cursorIndexOfFlags)) {
                    _tmpAuth = null;
                } else {
                    _tmpAuth = new UserData.AuthColumns();
                    // sequenceId, failedPasswordAttempts and flags are read without a NULL check.
                    // By contrast, the boxed fields such as digits and counter are set to null
                    // when their column is NULL.
                    _tmpAuth.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
                    // The stored text is mapped back to an auth type by UserData.TypeConverters,
                    // the counterpart of the converter used when binding.
                    _tmpAuth.type = UserData.TypeConverters.stringToAuthType(_cursor.getString(_cursorIndexOfType));
                    _tmpAuth.secret = _cursor.getBlob(_cursorIndexOfSecret);
                    _tmpAuth.resetSecret = _cursor.getBlob(_cursorIndexOfResetSecret);
                    _tmpAuth.salt = _cursor.getBlob(_cursorIndexOfSalt);
                    _tmpAuth.qrcode = _cursor.getString(_cursorIndexOfQrcode);
                    _tmpAuth.issuer = _cursor.getString(_cursorIndexOfIssuer);
                    _tmpAuth.algorithm = _cursor.getString(_cursorIndexOfAlgorithm);
                    if (_cursor.isNull(_cursorIndexOfDigits)) {
                        _tmpAuth.digits = null;
                    } else {
                        _tmpAuth.digits = _cursor.getInt(_cursorIndexOfDigits);
                    }
                    if (_cursor.isNull(_cursorIndexOfCounter)) {
                        _tmpAuth.counter = null;
                    } else {
                        _tmpAuth.counter = _cursor.getLong(_cursorIndexOfCounter);
                    }
                    if (_cursor.isNull(_cursorIndexOfPeriod)) {
                        _tmpAuth.period = null;
                    } else {
                        _tmpAuth.period = _cursor.getInt(_cursorIndexOfPeriod);
                    }
                    if (_cursor.isNull(_cursorIndexOfTtl)) {
                        _tmpAuth.ttl = null;
                    } else {
                        _tmpAuth.ttl = _cursor.getInt(_cursorIndexOfTtl);
                    }
                    _tmpAuth.label = _cursor.getString(_cursorIndexOfLabel);
                    if (_cursor.isNull(_cursorIndexOfTrials)) {
                        _tmpAuth.trials = null;
                    } else {
                        _tmpAuth.trials = _cursor.getInt(_cursorIndexOfTrials);
                    }
                    // Each stored time is read as a Long, or null for NULL, and turned back into a
                    // Date by GenericConverters.longToDate.
                    final
                    Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfExpirationTime)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfExpirationTime);
                    }
                    _tmpAuth.expirationTime = GenericConverters.longToDate(_tmp);
                    final
                    Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfLastModifyTime)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getLong(_cursorIndexOfLastModifyTime);
                    }
                    _tmpAuth.lastModifyTime = GenericConverters.longToDate(_tmp_1);
                    _tmpAuth.failedPasswordAttempts = _cursor.getInt(_cursorIndexOfFailedPasswordAttempts);
                    final
                    Long _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfLockoutBefore)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getLong(_cursorIndexOfLockoutBefore);
                    }
                    _tmpAuth.lockoutBefore = GenericConverters.longToDate(_tmp_2);
                    final
                    Long _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfLastCheckTime)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getLong(_cursorIndexOfLastCheckTime);
                    }
                    _tmpAuth.lastCheckTime = GenericConverters.longToDate(_tmp_3);
                    _tmpAuth.flags = _cursor.getInt(_cursorIndexOfFlags);
                }
                // The row object is built from id and name through the constructor, and auth is
                // assigned afterward.
                _item = new UserData(_tmpId, _tmpName);
                _item.auth = _tmpAuth;
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the first row whose name matches, or null when none does. Without ORDER BY, SQLite
    // decides which row comes first among duplicate names. A null name binds NULL, matches no row
    // and so yields null.
    @Override
    public
     UserData queryDataByName(
          String name) {
        final
        String _sql = "SELECT * FROM UserData WHERE name = ?";
        // Pooled query with one argument slot, released in the finally block together with the
        // cursor.
        final
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final
        Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final
            int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_sequenceId");
            final
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_type");
            final
            int _cursorIndexOfSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_secret");
            final
            int _cursorIndexOfResetSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_resetSecret");
            final
            int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_salt");
            final
            int _cursorIndexOfQrcode = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_qrcode");
            final
            int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_issuer");
            final
            int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_algorithm");
            final
            int _cursorIndexOfDigits = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_digits");
            final
            int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_counter");
            final
            int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_period");
            final
            int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_ttl");
            final
            int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_label");
            final
            int _cursorIndexOfTrials = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_trials");
            final
            int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_expirationTime");
            final
            int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastModifyTime");
            final
            int _cursorIndexOfFailedPasswordAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_failedPasswordAttempts");
            final
            int _cursorIndexOfLockoutBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lockoutBefore");
            final
            int _cursorIndexOfLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastCheckTime");
            final
            int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_flags");
            final
            UserData _result;
            // moveToFirst returns false on an empty result, which leads to the null result; any
            // rows after the first are ignored.
            if (_cursor.moveToFirst()) {
                final
                long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final
                UserData.AuthColumns _tmpAuth;
                // Same rule as in the listing: auth is null only if every auth_ column of this row
                // is NULL.
                if (_cursor.isNull(_cursorIndexOfSequenceId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfSecret) && _cursor.isNull(_cursorIndexOfResetSecret) && _cursor.isNull(_cursorIndexOfSalt) && _cursor.isNull(_cursorIndexOfQrcode) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfAlgorithm) && _cursor.isNull(_cursorIndexOfDigits) && _cursor.isNull(_cursorIndexOfCounter) && _cursor.isNull(_cursorIndexOfPeriod) && _cursor.isNull(_cursorIndexOfTtl) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfTrials) && _cursor.isNull(_cursorIndexOfExpirationTime) && _cursor.isNull(_cursorIndexOfLastModifyTime) && _cursor.isNull(_cursorIndexOfFailedPasswordAttempts) && _cursor.isNull(_cursorIndexOfLockoutBefore) && _cursor.isNull(_cursorIndexOfLastCheckTime) && _cursor.isNull(_cursorIndexOfFlags)) {
                    _tmpAuth = null;
                } else {
                    _tmpAuth = new UserData.AuthColumns();
                    _tmpAuth.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
                    _tmpAuth.type = UserData.TypeConverters.stringToAuthType(_cursor.getString(_cursorIndexOfType));
                    _tmpAuth.secret = _cursor.getBlob(_cursorIndexOfSecret);
                    _tmpAuth.resetSecret = _cursor.getBlob(_cursorIndexOfResetSecret);
                    _tmpAuth.salt = _cursor.getBlob(_cursorIndexOfSalt);
                    _tmpAuth.qrcode = _cursor.getString(_cursorIndexOfQrcode);
                    _tmpAuth.issuer = _cursor.getString(_cursorIndexOfIssuer);
                    _tmpAuth.algorithm = _cursor.getString(_cursorIndexOfAlgorithm);
                    if (_cursor.isNull(_cursorIndexOfDigits)) {
                        _tmpAuth.digits = null;
                    } else {
                        _tmpAuth.digits = _cursor.getInt(_cursorIndexOfDigits);
                    }
                    if (_cursor.isNull(_cursorIndexOfCounter)) {
                        _tmpAuth.counter = null;
                    } else {
                        _tmpAuth.counter = _cursor.getLong(_cursorIndexOfCounter);
                    }
                    if (_cursor.isNull(_cursorIndexOfPeriod)) {
                        _tmpAuth.period = null;
                    } else {
                        _tmpAuth.period = _cursor.getInt(_cursorIndexOfPeriod);
                    }
                    if (_cursor.isNull(_cursorIndexOfTtl)) {
                        _tmpAuth.ttl = null;
                    } else {
                        _tmpAuth.ttl = _cursor.getInt(_cursorIndexOfTtl);
                    }
                    _tmpAuth.label = _cursor.getString(_cursorIndexOfLabel);
                    if (_cursor.isNull(_cursorIndexOfTrials)) {
                        _tmpAuth.trials = null;
                    } else {
                        _tmpAuth.trials = _cursor.getInt(_cursorIndexOfTrials);
                    }
                    final
                    Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfExpirationTime)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfExpirationTime);
                    }
                    _tmpAuth.expirationTime = GenericConverters.longToDate(_tmp);
                    final
                    Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfLastModifyTime)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getLong(_cursorIndexOfLastModifyTime);
                    }
                    _tmpAuth.lastModifyTime = GenericConverters.longToDate(_tmp_1);
                    _tmpAuth.failedPasswordAttempts = _cursor.getInt(_cursorIndexOfFailedPasswordAttempts);
                    final
                    Long _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfLockoutBefore)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getLong(_cursorIndexOfLockoutBefore);
                    }
                    _tmpAuth.lockoutBefore = GenericConverters.longToDate(_tmp_2);
                    final
                    Long _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfLastCheckTime)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getLong(_cursorIndexOfLastCheckTime);
                    }
                    _tmpAuth.lastCheckTime = GenericConverters.longToDate(_tmp_3);
                    // flags is read without a NULL check, just as it is bound without one when
                    // auth is present.
                    _tmpAuth.flags = _cursor.getInt(_cursorIndexOfFlags);
                }
                _result = new UserData(_tmpId, _tmpName);
                _result.auth = _tmpAuth;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Reads only id and name from UserSummary, in the same case-insensitive name order as the full
    // listing; no other columns are read.
    @Override
    public
    UserSummary[] listSummaryOrderByName() {
        final
         String _sql = "SELECT * FROM UserSummary ORDER BY name COLLATE NOCASE ASC";
        final
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final
        Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            // Sized by getCount, so an empty result gives an empty array rather than null.
            final
            UserSummary[] _result = new UserSummary[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final
                UserSummary _item;
                final
                long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final
                String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item = new UserSummary(_tmpId, _tmpName);
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            // The cursor and the pooled query are freed whether or not building the summaries
            // succeeded.
            _cursor.close();
            _statement.release();
        }
    }
}
