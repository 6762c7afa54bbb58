/*
 * Stores and reads certificate records and their keystores in two SQLite tables through Room,
 * mapping each field of CertificateData and CertificateKeyStore to a column and back. Each write
 * runs one prepared insert, update or delete statement inside its own transaction. Each read runs
 * a query, finds every column by name, and rebuilds the objects row by row. Nested column groups
 * come back as objects, or as null when all their columns are NULL. The JSON-facing operations
 * call the superclass versions inside one transaction, so their work commits or rolls back as a
 * unit. A keystore row points at its certificate record through dataId, and the keystore queries
 * return rows for a dataId with the highest id first.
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

import java.math.BigInteger;
import java.security.KeyStore;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the abstract CertificateAccess on one RoomDatabase. The adapters and shared
 * statements are built once in the constructor and reused by every call, so the SQL text and the
 * bind positions in each bind method must stay in step with the column lists.
 */
@SuppressWarnings("unchecked")
public final class CertificateAccess_Impl extends CertificateAccess {
  /**
   * Database that every statement, query and transaction in this class runs on; each
   * beginTransaction here is paired with an endTransaction on it in a finally block.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole CertificateData rows; also reached through insertData.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCertificateData;

  /**
   * Writes whole CertificateKeyStore rows; used only by insertKeyStore.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCertificateKeyStore;

  /**
   * Rewrites every column of a CertificateData row found by its id; used by updateData.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCertificateData;

  /**
   * Each shared statement below is compiled once, handed out by acquire and given back by release
   * at the end of the method that uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDataByName;

  private final SharedSQLiteStatement __preparedStmtOfResetRefreshTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTask;

  private final SharedSQLiteStatement __preparedStmtOfDeleteKeyStoreByDataId;

  public CertificateAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Column order in the SQL fixes the bind positions: id is 1, the scalar fields are 2 to 8, the
    // request group is 9 and 10, the key group is 11 and 12, and the provider group is 13 to 17.
    this.__insertionAdapterOfCertificateData = new EntityInsertionAdapter<CertificateData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that was never saved is written
        // without an id and the database assigns one, which insertData returns. OR REPLACE makes a
        // nonzero id that already exists overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `CertificateData`(`id`,`name`,`renewalDaysBeforeExpiration`,`usages`,`state`,`taskId`,`taskState`,`refreshTime`,`request_subject`,`request_signatureAlgorithm`,`key_algorithm`,`key_size`,`provider_type`,`provider_url`,`provider_profile`,`provider_fingerprint`,`provider_fingerprintAlgorithm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CertificateData value) {
        // id is a primitive long, so it is always bound; a value of 0 is what the nullif in the
        // SQL replaces.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }

        // Bound as a double here, but the read methods take it back with getFloat, so the value
        // makes the round trip at float precision.
        if (value.renewalDaysBeforeExpiration == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.renewalDaysBeforeExpiration);
        }

        final String _tmp;
        // The converter turns the usages collection into one text column, and a null result writes
        // SQL NULL. The read methods rebuild the value with stringToStringSet.
        _tmp = GenericConverters.stringCollectionToString(value.usages);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }

        final String _tmp_1;
        // The state is stored as the string the converter produces; stringToCertificateState turns
        // it back on read.
        _tmp_1 = CertificateData.TypeConverters.certificateStateToString(value.state);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }

        // Primitive, so it is always bound. updateTask matches on this column, so it has to hold
        // the current task's id for task updates to land.
        stmt.bindLong(6, value.taskId);
        final String _tmp_2;
        // The task state JSON object is stored as text and parsed again with stringToJsonObject on
        // read.
        _tmp_2 = GenericConverters.jsonObjectToString(value.taskState);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }

        // A null refreshTime stays NULL, which keeps the row out of listDataOrderByRefreshTime
        // until a time is set by resetRefreshTime or updateTask.
        if (value.refreshTime == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.refreshTime);
        }

        // A null request object writes NULL to both of its columns. On read, a group comes back
        // null only when all its columns are NULL, so a RequestColumns whose fields are all null
        // is read back as null, not as an empty object.
        final CertificateData.RequestColumns _tmpRequest = value.request;
        if (_tmpRequest != null) {
          if (_tmpRequest.subject == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpRequest.subject);
          }

          if (_tmpRequest.signatureAlgorithm == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpRequest.signatureAlgorithm);
          }

        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
        }

        // The key group follows the same null rule. size is bound as a long here and read back
        // with getInt.
        final CertificateData.KeyColumns _tmpKey = value.key;
        if (_tmpKey != null) {
          if (_tmpKey.algorithm == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpKey.algorithm);
          }

          if (_tmpKey.size == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmpKey.size);
          }

        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
        }

        // The provider group spans five columns. The read side builds a ProviderColumns when at
        // least one of the five is non-NULL, and leaves the absent ones null.
        final CertificateData.ProviderColumns _tmpProvider = value.provider;
        if (_tmpProvider != null) {
          if (_tmpProvider.type == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvider.type);
          }

          if (_tmpProvider.url == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpProvider.url);
          }

          if (_tmpProvider.profile == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProvider.profile);
          }

          if (_tmpProvider.fingerprint == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProvider.fingerprint);
          }

          if (_tmpProvider.fingerprintAlgorithm == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProvider.fingerprintAlgorithm);
          }

        } else {
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    // Keystore rows carry id, the owning record's dataId, the keystore as a blob, and five
    // certificate info columns.
    this.__insertionAdapterOfCertificateKeyStore = new EntityInsertionAdapter<CertificateKeyStore>(__db) {
      @Override
      public String createQuery() {
        // Same nullif and OR REPLACE handling of id as for certificate data. dataId is stored as
        // given and is not checked against CertificateData here.
        return "INSERT OR REPLACE INTO `CertificateKeyStore`(`id`,`dataId`,`keystore`,`subject`,`issuer`,`notBefore`,`notAfter`,`serialNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CertificateKeyStore value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.dataId);
        final byte[] _tmp;
        // The converter serializes the KeyStore to bytes stored as a BLOB; if it yields null, the
        // column is NULL. byteArrayToKeyStore reverses this on read.
        _tmp = CertificateKeyStore.TypeConverters.keyStoreToByteArray(value.keyStore);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, _tmp);
        }

        // A null info writes NULL to all five info columns. listKeyStoreByDataId then reads that
        // row back with a null info, while the info-only queries build an Info whose fields are
        // all null.
        final CertificateKeyStore.Info _tmpInfo = value.info;
        if (_tmpInfo != null) {
          if (_tmpInfo.subject == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpInfo.subject);
          }

          if (_tmpInfo.issuer == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpInfo.issuer);
          }

          final Long _tmp_1;
          // Both validity dates are stored as numbers produced by dateToLong, and longToDate turns
          // them back into Date objects on read.
          _tmp_1 = GenericConverters.dateToLong(_tmpInfo.notBefore);
          if (_tmp_1 == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindLong(6, _tmp_1);
          }

          final Long _tmp_2;
          _tmp_2 = GenericConverters.dateToLong(_tmpInfo.notAfter);
          if (_tmp_2 == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindLong(7, _tmp_2);
          }

          final byte[] _tmp_3;
          // The serial number is stored as the byte array from bigIntegerToByteArray and rebuilt
          // with byteArrayToBigInteger.
          _tmp_3 = GenericConverters.bigIntegerToByteArray(_tmpInfo.serialNumber);
          if (_tmp_3 == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindBlob(8, _tmp_3);
          }

        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
      }
    };
    // Binds the same seventeen values as the insert adapter, in the same order, and adds the id
    // once more for the WHERE clause.
    this.__updateAdapterOfCertificateData = new EntityDeletionOrUpdateAdapter<CertificateData>(__db) {
      @Override
      public String createQuery() {
        // SET id to the id that is also matched leaves the key unchanged. OR ABORT makes a
        // constraint violation abort the statement and throw, which rolls back the transaction in
        // updateData.
        return "UPDATE OR ABORT `CertificateData` SET `id` = ?,`name` = ?,`renewalDaysBeforeExpiration` = ?,`usages` = ?,`state` = ?,`taskId` = ?,`taskState` = ?,`refreshTime` = ?,`request_subject` = ?,`request_signatureAlgorithm` = ?,`key_algorithm` = ?,`key_size` = ?,`provider_type` = ?,`provider_url` = ?,`provider_profile` = ?,`provider_fingerprint` = ?,`provider_fingerprintAlgorithm` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CertificateData value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }

        if (value.renewalDaysBeforeExpiration == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.renewalDaysBeforeExpiration);
        }

        final String _tmp;
        _tmp = GenericConverters.stringCollectionToString(value.usages);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }

        final String _tmp_1;
        _tmp_1 = CertificateData.TypeConverters.certificateStateToString(value.state);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }

        stmt.bindLong(6, value.taskId);
        final String _tmp_2;
        _tmp_2 = GenericConverters.jsonObjectToString(value.taskState);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }

        if (value.refreshTime == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.refreshTime);
        }

        final CertificateData.RequestColumns _tmpRequest = value.request;
        if (_tmpRequest != null) {
          if (_tmpRequest.subject == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpRequest.subject);
          }

          if (_tmpRequest.signatureAlgorithm == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpRequest.signatureAlgorithm);
          }

        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
        }

        final CertificateData.KeyColumns _tmpKey = value.key;
        if (_tmpKey != null) {
          if (_tmpKey.algorithm == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpKey.algorithm);
          }

          if (_tmpKey.size == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmpKey.size);
          }

        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
        }

        final CertificateData.ProviderColumns _tmpProvider = value.provider;
        if (_tmpProvider != null) {
          if (_tmpProvider.type == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvider.type);
          }

          if (_tmpProvider.url == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpProvider.url);
          }

          if (_tmpProvider.profile == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProvider.profile);
          }

          if (_tmpProvider.fingerprint == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProvider.fingerprint);
          }

          if (_tmpProvider.fingerprintAlgorithm == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProvider.fingerprintAlgorithm);
          }

        } else {
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // Position 18 feeds WHERE id. An entity whose id matches no row changes nothing and adds 0
        // to the count from handleMultiple.
        stmt.bindLong(18, value.id);
      }
    };
    this.__preparedStmtOfDeleteDataByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Comparing with = means a bound NULL never matches, so a null name deletes nothing.
        final String _query = "DELETE FROM CertificateData WHERE name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetRefreshTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row gets the same refreshTime, including rows where
        // it was NULL.
        final String _query = "UPDATE CertificateData SET refreshTime = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTask = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Requiring both id and taskId to match makes the update a guard: if the row now holds a
        // different taskId, the statement changes nothing.
        final String _query = "UPDATE CertificateData SET state = ?, taskState = ?, refreshTime = ? WHERE id = ? AND taskId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteKeyStoreByDataId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every keystore row that belongs to one certificate record.
        final String _query = "DELETE FROM CertificateKeyStore WHERE dataId = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts all items in one transaction. If any item throws, setTransactionSuccessful is skipped
   * and endTransaction rolls back the items written before it. The returned array has one row id
   * per item in argument order, so two items give an array of length 2.
   */
  @Override
  public long[] insertData(CertificateData... dataItems) {
    // Room's check that this blocking call is not made while a suspending transaction is active on
    // the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfCertificateData.insertAndReturnIdsArray(dataItems);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same single-transaction, all-or-nothing insert as insertData, for keystore rows; the ids
   * returned are the keystore row ids to store nowhere else but here.
   */
  @Override
  public long[] insertKeyStore(CertificateKeyStore... keyStores) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfCertificateKeyStore.insertAndReturnIdsArray(keyStores);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed across all items. For example, three items where one id is
   * not in the table give 2. A thrown constraint error rolls back all of them.
   */
  @Override
  public int updateData(CertificateData... dataItems) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      int _tmp = __updateAdapterOfCertificateData.handleMultiple(dataItems);
      _total +=_tmp;
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the superclass list inside one transaction. Statements it issues on this database commit
   * together when it returns, and roll back if it throws, because setTransactionSuccessful is then
   * never reached.
   */
  @Override
  public JSONArray list(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      // The result is computed before the finally block ends the transaction, so the caller
      // receives it only after the commit has happened.
      JSONArray _result = CertificateAccess_Impl.super.list(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction wrapping as list, here around the superclass insert that takes and returns
   * JSON.
   */
  @Override
  public JSONObject insert(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.insert(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the superclass update the same way; a failure part-way leaves no partial changes from
   * the statements it ran on this database.
   */
  @Override
  public JSONObject update(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.update(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the superclass query in a transaction as well, so its reads see one consistent state of
   * the tables.
   */
  @Override
  public JSONObject query(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.query(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping around the superclass delete.
   */
  @Override
  public JSONObject delete(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.delete(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping around the superclass enroll.
   */
  @Override
  public JSONObject enroll(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.enroll(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping around the superclass renew.
   */
  @Override
  public JSONObject renew(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.renew(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping around the superclass sync, which, like list, returns a JSONArray.
   */
  @Override
  public JSONArray sync(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONArray _result = CertificateAccess_Impl.super.sync(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same wrapping around the superclass cancel.
   */
  @Override
  public JSONObject cancel(final JSONObject args, final boolean forScript) {
    __db.beginTransaction();
    try {
      JSONObject _result = CertificateAccess_Impl.super.cancel(args, forScript);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows deleted. A name with no match, or a null name, returns 0.
   */
  @Override
  public int deleteDataByName(String name) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in the finally block after endTransaction, so it goes back for
    // reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataByName.acquire();
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataByName.release(_stmt);
    }
  }

  /**
   * Returns the number of rows in the table, since every row is updated; with five records it
   * returns 5. After this call, every record qualifies for listDataOrderByRefreshTime.
   */
  @Override
  public int resetRefreshTime(long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetRefreshTime.acquire();
    _stmt.bindLong(1, time);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetRefreshTime.release(_stmt);
    }
  }

  /**
   * Binding follows the SQL order (state, taskState, refreshTime, id, taskId), not the parameter
   * order. It returns 1 when the record with this id still holds this taskId, and 0 otherwise. For
   * example, if record 4 holds taskId 9, updateTask(4, 8, ...) returns 0 and changes nothing. A
   * null refreshTime writes NULL, which drops the record from the refresh-time listing.
   */
  @Override
  public int updateTask(long id, long taskId, JSONObject taskState,
      CertificateData.CertificateState state, Long refreshTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTask.acquire();
    int _argIndex = 1;
    final String _tmp;
    _tmp = CertificateData.TypeConverters.certificateStateToString(state);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    final String _tmp_1;
    _tmp_1 = GenericConverters.jsonObjectToString(taskState);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    if (refreshTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, refreshTime);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, taskId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTask.release(_stmt);
    }
  }

  /**
   * Returns how many keystore rows were removed; it is 0 when the record had none.
   */
  @Override
  public int deleteKeyStoreByDataId(long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteKeyStoreByDataId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, dataId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteKeyStoreByDataId.release(_stmt);
    }
  }

  /**
   * Returns every record in ascending id order. An empty table gives an empty array, not null.
   */
  @Override
  public CertificateData[] listDataOrderById() {
    final String _sql = "SELECT * FROM CertificateData ORDER BY id ASC";
    // Room's query objects are pooled. This one is given back by release in the finally block and
    // must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Each lookup throws if the named column is missing from the result, so a renamed column has
      // to be renamed here too.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRenewalDaysBeforeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfRequestSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfRequestSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfKeyAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfKeySize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfProviderUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProviderProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfProviderFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfProviderFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      // The array is sized from the cursor's row count before reading, and the loop fills it in
      // cursor order.
      final CertificateData[] _result = new CertificateData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final CertificateData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final CertificateData.RequestColumns _tmpRequest;
        // The request object is built when at least one of its two columns is non-NULL. If only
        // subject is set, the object has a null signatureAlgorithm. If both are NULL, request
        // stays null.
        if (! (_cursor.isNull(_cursorIndexOfRequestSubject) && _cursor.isNull(_cursorIndexOfRequestSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          _tmpRequest.subject = _cursor.getString(_cursorIndexOfRequestSubject);
          _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfRequestSignatureAlgorithm);
        }  else  {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (! (_cursor.isNull(_cursorIndexOfKeyAlgorithm) && _cursor.isNull(_cursorIndexOfKeySize))) {
          _tmpKey = new CertificateData.KeyColumns();
          _tmpKey.algorithm = _cursor.getString(_cursorIndexOfKeyAlgorithm);
          // getInt cannot report NULL, so the column is checked first to keep size null instead of
          // a number.
          if (_cursor.isNull(_cursorIndexOfKeySize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfKeySize);
          }
        }  else  {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (! (_cursor.isNull(_cursorIndexOfProviderType) && _cursor.isNull(_cursorIndexOfProviderUrl) && _cursor.isNull(_cursorIndexOfProviderProfile) && _cursor.isNull(_cursorIndexOfProviderFingerprint) && _cursor.isNull(_cursorIndexOfProviderFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          _tmpProvider.type = _cursor.getString(_cursorIndexOfProviderType);
          _tmpProvider.url = _cursor.getString(_cursorIndexOfProviderUrl);
          _tmpProvider.profile = _cursor.getString(_cursorIndexOfProviderProfile);
          _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfProviderFingerprint);
          _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfProviderFingerprintAlgorithm);
        }  else  {
          _tmpProvider = null;
        }
        // The constructor takes only id and name; the remaining fields are assigned one by one
        // below.
        _item = new CertificateData(_tmpId,_tmpName);
        if (_cursor.isNull(_cursorIndexOfRenewalDaysBeforeExpiration)) {
          _item.renewalDaysBeforeExpiration = null;
        } else {
          // Read as a float, matching the float-width value the entity holds, although it was
          // bound with bindDouble.
          _item.renewalDaysBeforeExpiration = _cursor.getFloat(_cursorIndexOfRenewalDaysBeforeExpiration);
        }
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsages);
        _item.usages = GenericConverters.stringToStringSet(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _item.state = CertificateData.TypeConverters.stringToCertificateState(_tmp_1);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _item.taskState = GenericConverters.stringToJsonObject(_tmp_2);
        // Checked before getLong for the same reason as key size, so NULL stays null rather than a
        // number.
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _item.refreshTime = null;
        } else {
          _item.refreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.request = _tmpRequest;
        _item.key = _tmpKey;
        _item.provider = _tmpProvider;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to its pool even if building an item throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns up to limit records that have a refreshTime, earliest first. For example, with times
   * 300, 100, NULL and 200 and a limit of 2, it returns the records at 100 and 200. A limit of 0
   * gives an empty array, and SQLite treats a negative LIMIT as no bound.
   */
  @Override
  public CertificateData[] listDataOrderByRefreshTime(int limit) {
    final String _sql = "SELECT * FROM CertificateData WHERE refreshTime IS NOT NULL ORDER BY refreshTime ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRenewalDaysBeforeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfRequestSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfRequestSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfKeyAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfKeySize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfProviderUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProviderProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfProviderFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfProviderFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      // Row mapping from here on matches listDataOrderById, with the same null rules for the
      // request, key and provider groups.
      final CertificateData[] _result = new CertificateData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final CertificateData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final CertificateData.RequestColumns _tmpRequest;
        if (! (_cursor.isNull(_cursorIndexOfRequestSubject) && _cursor.isNull(_cursorIndexOfRequestSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          _tmpRequest.subject = _cursor.getString(_cursorIndexOfRequestSubject);
          _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfRequestSignatureAlgorithm);
        }  else  {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (! (_cursor.isNull(_cursorIndexOfKeyAlgorithm) && _cursor.isNull(_cursorIndexOfKeySize))) {
          _tmpKey = new CertificateData.KeyColumns();
          _tmpKey.algorithm = _cursor.getString(_cursorIndexOfKeyAlgorithm);
          if (_cursor.isNull(_cursorIndexOfKeySize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfKeySize);
          }
        }  else  {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (! (_cursor.isNull(_cursorIndexOfProviderType) && _cursor.isNull(_cursorIndexOfProviderUrl) && _cursor.isNull(_cursorIndexOfProviderProfile) && _cursor.isNull(_cursorIndexOfProviderFingerprint) && _cursor.isNull(_cursorIndexOfProviderFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          _tmpProvider.type = _cursor.getString(_cursorIndexOfProviderType);
          _tmpProvider.url = _cursor.getString(_cursorIndexOfProviderUrl);
          _tmpProvider.profile = _cursor.getString(_cursorIndexOfProviderProfile);
          _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfProviderFingerprint);
          _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfProviderFingerprintAlgorithm);
        }  else  {
          _tmpProvider = null;
        }
        _item = new CertificateData(_tmpId,_tmpName);
        if (_cursor.isNull(_cursorIndexOfRenewalDaysBeforeExpiration)) {
          _item.renewalDaysBeforeExpiration = null;
        } else {
          _item.renewalDaysBeforeExpiration = _cursor.getFloat(_cursorIndexOfRenewalDaysBeforeExpiration);
        }
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsages);
        _item.usages = GenericConverters.stringToStringSet(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _item.state = CertificateData.TypeConverters.stringToCertificateState(_tmp_1);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _item.taskState = GenericConverters.stringToJsonObject(_tmp_2);
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _item.refreshTime = null;
        } else {
          _item.refreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.request = _tmpRequest;
        _item.key = _tmpKey;
        _item.provider = _tmpProvider;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose name matches, or null when there is none. Without an ORDER BY,
   * which row comes first is not fixed if two records share a name. A null name always yields
   * null.
   */
  @Override
  public CertificateData queryDataByName(String name) {
    final String _sql = "SELECT * FROM CertificateData WHERE name = ?";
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
      final int _cursorIndexOfRenewalDaysBeforeExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfRequestSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfRequestSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfKeyAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfKeySize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfProviderUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProviderProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfProviderFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfProviderFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      final CertificateData _result;
      // moveToFirst is false for an empty result, which is the path that returns null.
      if(_cursor.moveToFirst()) {
        final CertificateData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final CertificateData.RequestColumns _tmpRequest;
        if (! (_cursor.isNull(_cursorIndexOfRequestSubject) && _cursor.isNull(_cursorIndexOfRequestSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          _tmpRequest.subject = _cursor.getString(_cursorIndexOfRequestSubject);
          _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfRequestSignatureAlgorithm);
        }  else  {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (! (_cursor.isNull(_cursorIndexOfKeyAlgorithm) && _cursor.isNull(_cursorIndexOfKeySize))) {
          _tmpKey = new CertificateData.KeyColumns();
          _tmpKey.algorithm = _cursor.getString(_cursorIndexOfKeyAlgorithm);
          if (_cursor.isNull(_cursorIndexOfKeySize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfKeySize);
          }
        }  else  {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (! (_cursor.isNull(_cursorIndexOfProviderType) && _cursor.isNull(_cursorIndexOfProviderUrl) && _cursor.isNull(_cursorIndexOfProviderProfile) && _cursor.isNull(_cursorIndexOfProviderFingerprint) && _cursor.isNull(_cursorIndexOfProviderFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          _tmpProvider.type = _cursor.getString(_cursorIndexOfProviderType);
          _tmpProvider.url = _cursor.getString(_cursorIndexOfProviderUrl);
          _tmpProvider.profile = _cursor.getString(_cursorIndexOfProviderProfile);
          _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfProviderFingerprint);
          _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfProviderFingerprintAlgorithm);
        }  else  {
          _tmpProvider = null;
        }
        _item = new CertificateData(_tmpId,_tmpName);
        if (_cursor.isNull(_cursorIndexOfRenewalDaysBeforeExpiration)) {
          _item.renewalDaysBeforeExpiration = null;
        } else {
          _item.renewalDaysBeforeExpiration = _cursor.getFloat(_cursorIndexOfRenewalDaysBeforeExpiration);
        }
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsages);
        _item.usages = GenericConverters.stringToStringSet(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfState);
        _item.state = CertificateData.TypeConverters.stringToCertificateState(_tmp_1);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfTaskState);
        _item.taskState = GenericConverters.stringToJsonObject(_tmp_2);
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _item.refreshTime = null;
        } else {
          _item.refreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.request = _tmpRequest;
        _item.key = _tmpKey;
        _item.provider = _tmpProvider;
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all keystores of one record, highest id first; ids 3, 7 and 5 come back as 7, 5, 3. A
   * record without keystores gives an empty array.
   */
  @Override
  public CertificateKeyStore[] listKeyStoreByDataId(long dataId) {
    final String _sql = "SELECT * FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfKeyStore = CursorUtil.getColumnIndexOrThrow(_cursor, "keystore");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "notAfter");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final CertificateKeyStore[] _result = new CertificateKeyStore[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final CertificateKeyStore _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDataId;
        _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        final KeyStore _tmpKeyStore;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfKeyStore);
        // The stored bytes go through byteArrayToKeyStore; whatever that returns for a NULL blob
        // becomes the keystore field.
        _tmpKeyStore = CertificateKeyStore.TypeConverters.byteArrayToKeyStore(_tmp);
        final CertificateKeyStore.Info _tmpInfo;
        // The info object is built when at least one of the five info columns is non-NULL, and is
        // null only when all five are NULL.
        if (! (_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfNotBefore) && _cursor.isNull(_cursorIndexOfNotAfter) && _cursor.isNull(_cursorIndexOfSerialNumber))) {
          final String _tmpSubject;
          _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
          final String _tmpIssuer;
          _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
          final Date _tmpNotBefore;
          final Long _tmp_1;
          // getLong cannot report NULL, so the date column is checked first and longToDate
          // receives null instead of a number.
          if (_cursor.isNull(_cursorIndexOfNotBefore)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfNotBefore);
          }
          _tmpNotBefore = GenericConverters.longToDate(_tmp_1);
          final Date _tmpNotAfter;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfNotAfter)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfNotAfter);
          }
          _tmpNotAfter = GenericConverters.longToDate(_tmp_2);
          final BigInteger _tmpSerialNumber;
          final byte[] _tmp_3;
          _tmp_3 = _cursor.getBlob(_cursorIndexOfSerialNumber);
          _tmpSerialNumber = GenericConverters.byteArrayToBigInteger(_tmp_3);
          _tmpInfo = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
        }  else  {
          _tmpInfo = null;
        }
        // info is not a constructor argument, so it is set on the new object afterwards.
        _item = new CertificateKeyStore(_tmpId,_tmpDataId,_tmpKeyStore);
        _item.info = _tmpInfo;
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads only the five info columns, in the same highest-id-first order as listKeyStoreByDataId.
   * Unlike that method, it builds an Info for every row, even when all five columns are NULL, so
   * rows never come back as null entries.
   */
  @Override
  public CertificateKeyStore.Info[] listKeyStoreInfoByDataId(long dataId) {
    final String _sql = "SELECT subject, issuer, notBefore, notAfter, serialNumber FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "notAfter");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final CertificateKeyStore.Info[] _result = new CertificateKeyStore.Info[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final String _tmpSubject;
        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
        final String _tmpIssuer;
        _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
        final Date _tmpNotBefore;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfNotBefore)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfNotBefore);
        }
        _tmpNotBefore = GenericConverters.longToDate(_tmp);
        final Date _tmpNotAfter;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfNotAfter)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfNotAfter);
        }
        _tmpNotAfter = GenericConverters.longToDate(_tmp_1);
        final BigInteger _tmpSerialNumber;
        final byte[] _tmp_2;
        _tmp_2 = _cursor.getBlob(_cursorIndexOfSerialNumber);
        _tmpSerialNumber = GenericConverters.byteArrayToBigInteger(_tmp_2);
        _result[_index] = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * ORDER BY id DESC with LIMIT 1 selects the keystore with the highest id for the record, and
   * returns null when the record has none.
   */
  @Override
  public CertificateKeyStore queryPreferredKeyStoreByDataId(long dataId) {
    final String _sql = "SELECT * FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfKeyStore = CursorUtil.getColumnIndexOrThrow(_cursor, "keystore");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "notAfter");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final CertificateKeyStore _result;
      if(_cursor.moveToFirst()) {
        final CertificateKeyStore _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpDataId;
        _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        final KeyStore _tmpKeyStore;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfKeyStore);
        _tmpKeyStore = CertificateKeyStore.TypeConverters.byteArrayToKeyStore(_tmp);
        final CertificateKeyStore.Info _tmpInfo;
        // Same rule as in listKeyStoreByDataId: info is null only when all five columns are NULL.
        if (! (_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfNotBefore) && _cursor.isNull(_cursorIndexOfNotAfter) && _cursor.isNull(_cursorIndexOfSerialNumber))) {
          final String _tmpSubject;
          _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
          final String _tmpIssuer;
          _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
          final Date _tmpNotBefore;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfNotBefore)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfNotBefore);
          }
          _tmpNotBefore = GenericConverters.longToDate(_tmp_1);
          final Date _tmpNotAfter;
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfNotAfter)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfNotAfter);
          }
          _tmpNotAfter = GenericConverters.longToDate(_tmp_2);
          final BigInteger _tmpSerialNumber;
          final byte[] _tmp_3;
          _tmp_3 = _cursor.getBlob(_cursorIndexOfSerialNumber);
          _tmpSerialNumber = GenericConverters.byteArrayToBigInteger(_tmp_3);
          _tmpInfo = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
        }  else  {
          _tmpInfo = null;
        }
        _item = new CertificateKeyStore(_tmpId,_tmpDataId,_tmpKeyStore);
        _item.info = _tmpInfo;
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Picks the same row as queryPreferredKeyStoreByDataId but reads only its info columns. It
   * returns null only when the record has no keystore. A row whose info columns are all NULL gives
   * an Info whose fields are all null, while queryPreferredKeyStoreByDataId gives that row with a
   * null info.
   */
  @Override
  public CertificateKeyStore.Info queryPreferredKeyStoreInfoByDataId(long dataId) {
    final String _sql = "SELECT subject, issuer, notBefore, notAfter, serialNumber FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "notAfter");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final CertificateKeyStore.Info _result;
      if(_cursor.moveToFirst()) {
        final String _tmpSubject;
        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
        final String _tmpIssuer;
        _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
        final Date _tmpNotBefore;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfNotBefore)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfNotBefore);
        }
        _tmpNotBefore = GenericConverters.longToDate(_tmp);
        final Date _tmpNotAfter;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfNotAfter)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfNotAfter);
        }
        // Both dates pass through longToDate with null preserved, so a missing validity bound
        // stays null in the returned Info.
        _tmpNotAfter = GenericConverters.longToDate(_tmp_1);
        final BigInteger _tmpSerialNumber;
        final byte[] _tmp_2;
        _tmp_2 = _cursor.getBlob(_cursorIndexOfSerialNumber);
        _tmpSerialNumber = GenericConverters.byteArrayToBigInteger(_tmp_2);
        _result = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to its pool here, after the cursor is closed, on both the found and
      // the empty path.
      _statement.release();
    }
  }
}
