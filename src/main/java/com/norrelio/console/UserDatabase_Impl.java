/*
 * Room implementation of UserDatabase at schema version 1. It holds one UserData table and a
 * UserSummary view over it. createOpenHelper wires a RoomOpenHelper delegate that creates, drops
 * and validates that schema, and passes open events to the registered callbacks. The invalidation
 * tracker links the view to its base table, so observers of the view see changes to UserData.
 * getUserAccess creates its accessor lazily and at most once per instance.
 */
package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserDatabase_Impl extends UserDatabase {
  /**
   * Volatile so that the unlocked read in getUserAccess sees a fully published instance.
   */
  private volatile UserAccess _userAccess;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The second constructor argument is the schema version, and the first hash passed below must
    // match the one written into room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The auth_* columns hold the embedded AuthColumns, which may be null as a whole, so none
        // of them is NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `auth_sequenceId` INTEGER, `auth_type` TEXT, `auth_secret` BLOB, `auth_resetSecret` BLOB, `auth_salt` BLOB, `auth_qrcode` TEXT, `auth_issuer` TEXT, `auth_algorithm` TEXT, `auth_digits` INTEGER, `auth_counter` INTEGER, `auth_period` INTEGER, `auth_ttl` INTEGER, `auth_label` TEXT, `auth_trials` INTEGER, `auth_expirationTime` INTEGER, `auth_lastModifyTime` INTEGER, `auth_failedPasswordAttempts` INTEGER, `auth_lockoutBefore` INTEGER, `auth_lastCheckTime` INTEGER, `auth_flags` INTEGER)");
        // The view has no IF NOT EXISTS, so this statement needs the view to be absent, as it is
        // in a new file or after dropAllTables.
        _db.execSQL("CREATE VIEW `UserSummary` AS SELECT id, name FROM UserData");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1804767cbccc9e23f00d825e2d336d87')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both the table and the view are dropped, so a following createAllTables can recreate the
        // view without a name clash.
        _db.execSQL("DROP TABLE IF EXISTS `UserData`");
        _db.execSQL("DROP VIEW IF EXISTS `UserSummary`");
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
        // The database and the invalidation tracker are set up before the user callbacks run, so
        // those callbacks can already use the database.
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
        // Removes any FTS sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after a migration and compares the live schema with the expected one. Any difference
      // throws IllegalStateException showing both.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUserData = new HashMap<String, TableInfo.Column>(22);
        // TableInfo.Column takes the name, type, NOT NULL flag and primary-key position. Only id
        // is part of the key, at position 1, and only id and name are NOT NULL.
        _columnsUserData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUserData.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsUserData.put("auth_sequenceId", new TableInfo.Column("auth_sequenceId", "INTEGER", false, 0));
        _columnsUserData.put("auth_type", new TableInfo.Column("auth_type", "TEXT", false, 0));
        _columnsUserData.put("auth_secret", new TableInfo.Column("auth_secret", "BLOB", false, 0));
        _columnsUserData.put("auth_resetSecret", new TableInfo.Column("auth_resetSecret", "BLOB", false, 0));
        _columnsUserData.put("auth_salt", new TableInfo.Column("auth_salt", "BLOB", false, 0));
        _columnsUserData.put("auth_qrcode", new TableInfo.Column("auth_qrcode", "TEXT", false, 0));
        _columnsUserData.put("auth_issuer", new TableInfo.Column("auth_issuer", "TEXT", false, 0));
        _columnsUserData.put("auth_algorithm", new TableInfo.Column("auth_algorithm", "TEXT", false, 0));
        _columnsUserData.put("auth_digits", new TableInfo.Column("auth_digits", "INTEGER", false, 0));
        _columnsUserData.put("auth_counter", new TableInfo.Column("auth_counter", "INTEGER", false, 0));
        _columnsUserData.put("auth_period", new TableInfo.Column("auth_period", "INTEGER", false, 0));
        _columnsUserData.put("auth_ttl", new TableInfo.Column("auth_ttl", "INTEGER", false, 0));
        _columnsUserData.put("auth_label", new TableInfo.Column("auth_label", "TEXT", false, 0));
        _columnsUserData.put("auth_trials", new TableInfo.Column("auth_trials", "INTEGER", false, 0));
        _columnsUserData.put("auth_expirationTime", new TableInfo.Column("auth_expirationTime", "INTEGER", false, 0));
        _columnsUserData.put("auth_lastModifyTime", new TableInfo.Column("auth_lastModifyTime", "INTEGER", false, 0));
        _columnsUserData.put("auth_failedPasswordAttempts", new TableInfo.Column("auth_failedPasswordAttempts", "INTEGER", false, 0));
        _columnsUserData.put("auth_lockoutBefore", new TableInfo.Column("auth_lockoutBefore", "INTEGER", false, 0));
        _columnsUserData.put("auth_lastCheckTime", new TableInfo.Column("auth_lastCheckTime", "INTEGER", false, 0));
        _columnsUserData.put("auth_flags", new TableInfo.Column("auth_flags", "INTEGER", false, 0));
        // The expected table has no foreign keys and no indices, so any such entry in the file
        // makes validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserData = new TableInfo("UserData", _columnsUserData, _foreignKeysUserData, _indicesUserData);
        final TableInfo _existingUserData = TableInfo.read(_db, "UserData");
        if (! _infoUserData.equals(_existingUserData)) {
          throw new IllegalStateException("Migration didn't properly handle UserData(com.norrelio.console.UserData).\n"
                  + " Expected:\n" + _infoUserData + "\n"
                  + " Found:\n" + _existingUserData);
        }
        // The view is compared by its CREATE statement, so the SQL text must match the statement
        // in createAllTables exactly.
        final ViewInfo _infoUserSummary = new ViewInfo("UserSummary", "CREATE VIEW `UserSummary` AS SELECT id, name FROM UserData");
        final ViewInfo _existingUserSummary = ViewInfo.read(_db, "UserSummary");
        if (! _infoUserSummary.equals(_existingUserSummary)) {
          throw new IllegalStateException("Migration didn't properly handle UserSummary(com.norrelio.console.UserSummary).\n"
                  + " Expected:\n" + _infoUserSummary + "\n"
                  + " Found:\n" + _existingUserSummary);
        }
      }
    }, "1804767cbccc9e23f00d825e2d336d87", "8b1986cbdd516eb33bb93546ecee094d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    // The key is the view name in lower case. It maps to the UserData table, so a write to
    // UserData also invalidates queries on the view.
    _viewTables.put("usersummary", new HashSet<String>(Arrays.asList("UserData")));
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UserData");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and VACUUM below do blocking I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction and is committed only when setTransactionSuccessful is
      // reached. Otherwise endTransaction rolls it back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UserData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so that the checkpoint and VACUUM see the committed delete.
      // VACUUM is skipped while an outer transaction is still open, because SQLite rejects VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserAccess getUserAccess() {
    // Double-checked locking: the fast path avoids the lock once the accessor exists, and the
    // second check inside the lock stops two threads from each creating one.
    if (_userAccess != null) {
      return _userAccess;
    } else {
      synchronized(this) {
        if(_userAccess == null) {
          _userAccess = new UserAccess_Impl(this);
        }
        return _userAccess;
      }
    }
  }
}
