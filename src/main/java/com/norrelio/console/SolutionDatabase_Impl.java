/*
 * Defines the SQLite schema behind SolutionDatabase through Room and manages its life cycle. On
 * first open, the helper built here creates two tables, their indexes, a summary view and an
 * identity row. After a migration, it checks that the existing schema matches exactly, and on
 * every open it turns on foreign keys. The invalidation tracker watches both tables and ties the
 * view to SolutionData. clearAllTables empties both tables in one transaction, and
 * getSolutionAccess lazily creates a single SolutionAccess bound to this database.
 */
package com.norrelio.console;

import android.os.Build;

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

public final class SolutionDatabase_Impl extends SolutionDatabase {
  /**
   * Volatile so that the unsynchronized first read in getSolutionAccess sees an instance fully
   * published by another thread inside the synchronized block.
   */
  private volatile SolutionAccess _solutionAccess;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version is 1; the first hash string passed after the delegate is the same value
    // createAllTables writes into room_master_table, and the helper compares the stored value
    // against it on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // name and state must be present, while the remaining text columns, refreshTime and the
        // four details_ columns may hold NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SolutionData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sequenceId` INTEGER NOT NULL, `version` TEXT, `description` TEXT, `components` TEXT, `contents` TEXT, `tasks` TEXT, `state` TEXT NOT NULL, `refreshTime` INTEGER, `details_firstInstallTime` INTEGER, `details_lastSyncTime` INTEGER, `details_lastModifyTime` INTEGER, `details_signingInfo` TEXT)");
        // The unique index makes name a second key, so a plain INSERT of a row whose name already
        // exists fails.
        _db.execSQL("CREATE UNIQUE INDEX `index_SolutionData_name` ON `SolutionData` (`name`)");
        _db.execSQL("CREATE  INDEX `index_SolutionData_refreshTime` ON `SolutionData` (`refreshTime`)");
        // dataId links a component to a SolutionData row; deleting that row sets dataId to NULL
        // instead of removing the component, and a change to the parent id is copied into dataId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SolutionComponent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER, `name` TEXT NOT NULL, `params` TEXT NOT NULL, `state` TEXT NOT NULL, `result` INTEGER NOT NULL, `sessionId` TEXT, `taskState` TEXT, FOREIGN KEY(`dataId`) REFERENCES `SolutionData`(`id`) ON UPDATE CASCADE ON DELETE SET NULL )");
        _db.execSQL("CREATE UNIQUE INDEX `index_SolutionComponent_id` ON `SolutionComponent` (`id`)");
        _db.execSQL("CREATE  INDEX `index_SolutionComponent_dataId_name` ON `SolutionComponent` (`dataId`, `name`)");
        _db.execSQL("CREATE  INDEX `index_SolutionComponent_result` ON `SolutionComponent` (`result`)");
        _db.execSQL("CREATE  INDEX `index_SolutionComponent_sessionId` ON `SolutionComponent` (`sessionId`)");
        // This SQL must stay character for character identical to the string in validateMigration,
        // because views are checked by their stored text.
        _db.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, state FROM SolutionData");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row 42 holds the schema identity; INSERT OR REPLACE keeps exactly one such row
        // even if this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f7be5390b4c750122295456b8ff70811')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both tables and the view are dropped, but room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `SolutionData`");
        _db.execSQL("DROP TABLE IF EXISTS `SolutionComponent`");
        _db.execSQL("DROP VIEW IF EXISTS `SolutionSummary`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks added on the builder and is null-checked because it can be
        // absent; each one is notified in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored first so that the tracker setup and the callbacks below run
        // against an assigned database.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off for each new connection, so it is switched on
        // at every open; without it, the SET NULL and CASCADE actions on dataId would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text-search sync triggers before migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected shape of each table and of the view, then compares it with what
      // TableInfo.read and ViewInfo.read find in the database. Any difference in columns, types,
      // nullability, primary-key position, foreign keys or indexes throws IllegalStateException
      // with both descriptions, which aborts the open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSolutionData = new HashMap<String, TableInfo.Column>(14);
        // The last argument is the position in the primary key: 1 for id, and 0 for columns
        // outside it.
        _columnsSolutionData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSolutionData.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsSolutionData.put("sequenceId", new TableInfo.Column("sequenceId", "INTEGER", true, 0));
        _columnsSolutionData.put("version", new TableInfo.Column("version", "TEXT", false, 0));
        _columnsSolutionData.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsSolutionData.put("components", new TableInfo.Column("components", "TEXT", false, 0));
        _columnsSolutionData.put("contents", new TableInfo.Column("contents", "TEXT", false, 0));
        _columnsSolutionData.put("tasks", new TableInfo.Column("tasks", "TEXT", false, 0));
        _columnsSolutionData.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        _columnsSolutionData.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", false, 0));
        _columnsSolutionData.put("details_firstInstallTime", new TableInfo.Column("details_firstInstallTime", "INTEGER", false, 0));
        _columnsSolutionData.put("details_lastSyncTime", new TableInfo.Column("details_lastSyncTime", "INTEGER", false, 0));
        _columnsSolutionData.put("details_lastModifyTime", new TableInfo.Column("details_lastModifyTime", "INTEGER", false, 0));
        _columnsSolutionData.put("details_signingInfo", new TableInfo.Column("details_signingInfo", "TEXT", false, 0));
        // SolutionData declares no foreign keys, so the expected set stays empty and any key added
        // by a migration fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSolutionData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSolutionData = new HashSet<TableInfo.Index>(2);
        _indicesSolutionData.add(new TableInfo.Index("index_SolutionData_name", true, Arrays.asList("name")));
        _indicesSolutionData.add(new TableInfo.Index("index_SolutionData_refreshTime", false, Arrays.asList("refreshTime")));
        final TableInfo _infoSolutionData = new TableInfo("SolutionData", _columnsSolutionData, _foreignKeysSolutionData, _indicesSolutionData);
        final TableInfo _existingSolutionData = TableInfo.read(_db, "SolutionData");
        if (! _infoSolutionData.equals(_existingSolutionData)) {
          throw new IllegalStateException("Migration didn't properly handle SolutionData(com.norrelio.console.SolutionData).\n"
                  + " Expected:\n" + _infoSolutionData + "\n"
                  + " Found:\n" + _existingSolutionData);
        }
        final HashMap<String, TableInfo.Column> _columnsSolutionComponent = new HashMap<String, TableInfo.Column>(8);
        _columnsSolutionComponent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSolutionComponent.put("dataId", new TableInfo.Column("dataId", "INTEGER", false, 0));
        _columnsSolutionComponent.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsSolutionComponent.put("params", new TableInfo.Column("params", "TEXT", true, 0));
        _columnsSolutionComponent.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        _columnsSolutionComponent.put("result", new TableInfo.Column("result", "INTEGER", true, 0));
        _columnsSolutionComponent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0));
        _columnsSolutionComponent.put("taskState", new TableInfo.Column("taskState", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSolutionComponent = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the parent table, the on-delete action, the on-update action, then the
        // child and parent columns, matching the clause in createAllTables.
        _foreignKeysSolutionComponent.add(new TableInfo.ForeignKey("SolutionData", "SET NULL", "CASCADE", Arrays.asList("dataId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSolutionComponent = new HashSet<TableInfo.Index>(4);
        _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_id", true, Arrays.asList("id")));
        _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_dataId_name", false, Arrays.asList("dataId", "name")));
        _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_result", false, Arrays.asList("result")));
        _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_sessionId", false, Arrays.asList("sessionId")));
        final TableInfo _infoSolutionComponent = new TableInfo("SolutionComponent", _columnsSolutionComponent, _foreignKeysSolutionComponent, _indicesSolutionComponent);
        final TableInfo _existingSolutionComponent = TableInfo.read(_db, "SolutionComponent");
        if (! _infoSolutionComponent.equals(_existingSolutionComponent)) {
          throw new IllegalStateException("Migration didn't properly handle SolutionComponent(com.norrelio.console.SolutionComponent).\n"
                  + " Expected:\n" + _infoSolutionComponent + "\n"
                  + " Found:\n" + _existingSolutionComponent);
        }
        // Views are compared by name and SQL text, so even a whitespace change in the view
        // definition fails this check.
        final ViewInfo _infoSolutionSummary = new ViewInfo("SolutionSummary", "CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, state FROM SolutionData");
        final ViewInfo _existingSolutionSummary = ViewInfo.read(_db, "SolutionSummary");
        if (! _infoSolutionSummary.equals(_existingSolutionSummary)) {
          throw new IllegalStateException("Migration didn't properly handle SolutionSummary(com.norrelio.console.SolutionSummary).\n"
                  + " Expected:\n" + _infoSolutionSummary + "\n"
                  + " Found:\n" + _existingSolutionSummary);
        }
      }
    }, "f7be5390b4c750122295456b8ff70811", "f89d298902998375f826b7dd6d4d6d72");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // All schema creation, opening and migration logic reaches the database through _openCallback,
    // which is passed to the factory together with the configured file name.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text-search tables, so no shadow tables need mapping.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    // Keys are lower-case view names; a change to SolutionData is also reported to observers of
    // solutionsummary.
    _viewTables.put("solutionsummary", new HashSet<String>(Arrays.asList("SolutionData")));
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SolutionData","SolutionComponent");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From LOLLIPOP on, foreign key checks are deferred until commit inside the transaction; on
    // older levels, enforcement is switched off for the whole operation and restored in finally.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Parent rows are deleted before child rows, and deferring or disabling checks keeps this
      // order from failing on the dataId reference.
      _db.execSQL("DELETE FROM `SolutionData`");
      _db.execSQL("DELETE FROM `SolutionComponent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes committed changes into the main file before VACUUM; the
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so when a caller has one open around this call,
      // the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SolutionAccess getSolutionAccess() {
    // Double-checked locking: the fast path skips the lock once the instance exists, and the
    // second null check inside the lock keeps two threads from each creating one.
    if (_solutionAccess != null) {
      return _solutionAccess;
    } else {
      synchronized(this) {
        if(_solutionAccess == null) {
          _solutionAccess = new SolutionAccess_Impl(this);
        }
        return _solutionAccess;
      }
    }
  }
}
