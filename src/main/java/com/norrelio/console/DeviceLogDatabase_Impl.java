/*
 * Opens the SQLite database at schema version 1 with the AdapiEventLogData table, and after a
 * migration checks that the table still has the expected columns and index. The open callback
 * creates the tables, stores the database handle and forwards create and open events to any
 * registered callbacks. getDeviceLogAccess lazily builds one DeviceLogAccess_Impl on this
 * database, and prepare must then be called on it.
 */
package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceLogDatabase_Impl extends DeviceLogDatabase {
  private volatile DeviceLogAccess _deviceLogAccess;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // On open, the identity hash written to room_master_table is compared with the hash given to
    // this helper.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so ids keep rising
        // after a purge and paging by id stays in order.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AdapiEventLogData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` BLOB NOT NULL)");
        // Matches the unique index that validateMigration expects to find.
        _db.execSQL("CREATE UNIQUE INDEX `index_AdapiEventLogData_id` ON `AdapiEventLogData` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50816861bb5fec6a80c124bf7aa28b01')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AdapiEventLogData`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle and the invalidation tracker are set before user callbacks run, so those
        // callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected table: id as an INTEGER primary key, event as a non-null BLOB, no foreign
        // keys, and one unique index on id.
        final HashMap<String, TableInfo.Column> _columnsAdapiEventLogData = new HashMap<String, TableInfo.Column>(2);
        _columnsAdapiEventLogData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAdapiEventLogData.put("event", new TableInfo.Column("event", "BLOB", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdapiEventLogData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdapiEventLogData = new HashSet<TableInfo.Index>(1);
        _indicesAdapiEventLogData.add(new TableInfo.Index("index_AdapiEventLogData_id", true, Arrays.asList("id")));
        final TableInfo _infoAdapiEventLogData = new TableInfo("AdapiEventLogData", _columnsAdapiEventLogData, _foreignKeysAdapiEventLogData, _indicesAdapiEventLogData);
        final TableInfo _existingAdapiEventLogData = TableInfo.read(_db, "AdapiEventLogData");
        // Any difference from the table on disk stops the open, with both descriptions in the
        // message.
        if (! _infoAdapiEventLogData.equals(_existingAdapiEventLogData)) {
          throw new IllegalStateException("Migration didn't properly handle AdapiEventLogData(com.norrelio.console.DeviceLogData.AdapiEventLogData).\n"
                  + " Expected:\n" + _infoAdapiEventLogData + "\n"
                  + " Found:\n" + _existingAdapiEventLogData);
        }
      }
    }, "50816861bb5fec6a80c124bf7aa28b01", "f4fecb33a850b2fb2902855044132847");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only this one table is watched for changes; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AdapiEventLogData");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Also deletes the tag row, so the next prepare finds no tag and writes a new one.
      _db.execSQL("DELETE FROM `AdapiEventLogData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint flushes the write-ahead log; VACUUM is skipped while an outer transaction
      // is open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceLogAccess getDeviceLogAccess() {
    // Double-checked locking on the volatile field creates at most one access object per database
    // instance.
    if (_deviceLogAccess != null) {
      return _deviceLogAccess;
    } else {
      synchronized(this) {
        if(_deviceLogAccess == null) {
          _deviceLogAccess = new DeviceLogAccess_Impl(this);
        }
        return _deviceLogAccess;
      }
    }
  }
}
