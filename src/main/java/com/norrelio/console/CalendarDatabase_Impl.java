/*
 * Builds and checks the SQLite schema behind CalendarDatabase. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates the CalendarData and CalendarEventInstance tables, their
 * indices and the CalendarSummary view. The delegate turns on foreign keys each time the database
 * opens, and after a migration it compares the stored schema against hand-built TableInfo and
 * ViewInfo values. createInvalidationTracker tells observers which table feeds the view,
 * clearAllTables empties both tables in one transaction, and getCalendarAccess hands out one
 * shared CalendarAccess_Impl bound to this database. The schema strings here must stay in step
 * with the entity and view classes, because validation compares against them.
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

@SuppressWarnings("unchecked")
public final class CalendarDatabase_Impl extends CalendarDatabase {
	/**
	 * Created lazily by getCalendarAccess; volatile so a thread that reads a non-null value also
	 * sees a fully built object without taking the lock.
	 */
	private volatile CalendarAccess _calendarAccess;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// Delegate(1) sets schema version 1. The first string passed after the delegate is the
		// same identity hash that createAllTables writes into room_master_table, so the two must
		// be changed together.
		final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase db) {
				// The event_ columns back CalendarSummary's embedded event field and the snapshot_
				// columns are all nullable; AUTOINCREMENT keeps SQLite from handing out an id
				// again after its row is deleted.
				db.execSQL("CREATE TABLE IF NOT EXISTS `CalendarData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sequenceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `ical` BLOB, `syncData` TEXT, `event_defaultContent` TEXT, `event_defaultTask` TEXT, `event_defaultPriority` INTEGER, `snapshot_notBefore` INTEGER, `snapshot_notAfter` INTEGER, `snapshot_aged` INTEGER, `snapshot_floating` INTEGER, `snapshot_timeZone` TEXT)");
				// Unique on name, so SQLite rejects a second row with a name that already exists.
				db.execSQL("CREATE UNIQUE INDEX `index_CalendarData_name` ON `CalendarData` (`name`)");
				db.execSQL("CREATE  INDEX `index_CalendarData_snapshot_notBefore` ON `CalendarData` (`snapshot_notBefore`)");
				db.execSQL("CREATE  INDEX `index_CalendarData_snapshot_notAfter` ON `CalendarData` (`snapshot_notAfter`)");
				db.execSQL("CREATE  INDEX `index_CalendarData_snapshot_aged` ON `CalendarData` (`snapshot_aged`)");
				db.execSQL("CREATE  INDEX `index_CalendarData_snapshot_timeZone` ON `CalendarData` (`snapshot_timeZone`)");
				// Each instance points at its CalendarData row through dataId: ON DELETE CASCADE
				// removes instances together with their parent, and ON UPDATE CASCADE follows a
				// changed id. Both work only while foreign keys are enabled, which onOpen does.
				db.execSQL("CREATE TABLE IF NOT EXISTS `CalendarEventInstance` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER NOT NULL, `dataSequenceId` INTEGER NOT NULL, `eventId` TEXT NOT NULL, `begin` INTEGER NOT NULL, `end` INTEGER NOT NULL, `content` TEXT, `task` TEXT, `priority` INTEGER NOT NULL, FOREIGN KEY(`dataId`) REFERENCES `CalendarData`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
				db.execSQL("CREATE  INDEX `index_CalendarEventInstance_dataId_eventId_begin` ON `CalendarEventInstance` (`dataId`, `eventId`, `begin`)");
				db.execSQL("CREATE  INDEX `index_CalendarEventInstance_begin_end` ON `CalendarEventInstance` (`begin`, `end`)");
				// This SQL text must equal CalendarSummary's @DatabaseView value, because
				// validateMigration compares the stored view definition as a string.
				db.execSQL("CREATE VIEW `CalendarSummary` AS SELECT id, sequenceId, name, event_defaultContent, event_defaultTask, event_defaultPriority, syncData FROM CalendarData");
				// Room's bookkeeping table; its row holds the identity hash that RoomOpenHelper
				// checks when the database is opened.
				db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc2f9bfe6e5df4d5601f959fd6e083f7')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase db) {
				// Drops what createAllTables made, except room_master_table, which is left in
				// place.
				db.execSQL("DROP TABLE IF EXISTS `CalendarData`");
				db.execSQL("DROP TABLE IF EXISTS `CalendarEventInstance`");
				db.execSQL("DROP VIEW IF EXISTS `CalendarSummary`");
			}

			@Override
			protected void onCreate(SupportSQLiteDatabase db) {
				// Runs each registered callback's onCreate once the tables exist; mCallbacks is
				// null when no callbacks were registered.
				if (mCallbacks != null) {
					for (int i = 0, _size = mCallbacks.size(); i < _size; i++) {
						mCallbacks.get(i).onCreate(db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				mDatabase = db;
				// SQLite starts every new connection with foreign key enforcement off, so without
				// this the cascades on CalendarEventInstance would not fire.
				db.execSQL("PRAGMA foreign_keys = ON");
				// Attaches the invalidation tracker to this connection, so writes to the tracked
				// tables notify observers.
				internalInitInvalidationTracker(db);
				if (mCallbacks != null) {
					for (int i = 0, _size = mCallbacks.size(); i < _size; i++) {
						mCallbacks.get(i).onOpen(db);
					}
				}
			}

			@Override
			public void onPreMigrate(SupportSQLiteDatabase db) {
				// Removes full-text-search sync triggers before a migration changes tables; this
				// schema defines no FTS tables.
				DBUtil.dropFtsSyncTriggers(db);
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase db) {
			}

			// Runs after migrations. For each table and the view it builds the expected shape from
			// constants, reads the real one with TableInfo.read or ViewInfo.read, and throws
			// IllegalStateException printing both when they differ, so a migration that gets any
			// column, type, nullability, index or foreign key wrong stops the open.
			@Override
			protected void validateMigration(SupportSQLiteDatabase db) {
				final HashMap<String, TableInfo.Column> _columnsCalendarData = new HashMap<String, TableInfo.Column>(13);
				// Arguments are column name, declared type, NOT NULL flag and primary key
				// position; only id has position 1.
				_columnsCalendarData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
				_columnsCalendarData.put("sequenceId", new TableInfo.Column("sequenceId", "INTEGER", true, 0));
				_columnsCalendarData.put("name", new TableInfo.Column("name", "TEXT", true, 0));
				_columnsCalendarData.put("ical", new TableInfo.Column("ical", "BLOB", false, 0));
				_columnsCalendarData.put("syncData", new TableInfo.Column("syncData", "TEXT", false, 0));
				_columnsCalendarData.put("event_defaultContent", new TableInfo.Column("event_defaultContent", "TEXT", false, 0));
				_columnsCalendarData.put("event_defaultTask", new TableInfo.Column("event_defaultTask", "TEXT", false, 0));
				_columnsCalendarData.put("event_defaultPriority", new TableInfo.Column("event_defaultPriority", "INTEGER", false, 0));
				_columnsCalendarData.put("snapshot_notBefore", new TableInfo.Column("snapshot_notBefore", "INTEGER", false, 0));
				_columnsCalendarData.put("snapshot_notAfter", new TableInfo.Column("snapshot_notAfter", "INTEGER", false, 0));
				_columnsCalendarData.put("snapshot_aged", new TableInfo.Column("snapshot_aged", "INTEGER", false, 0));
				_columnsCalendarData.put("snapshot_floating", new TableInfo.Column("snapshot_floating", "INTEGER", false, 0));
				_columnsCalendarData.put("snapshot_timeZone", new TableInfo.Column("snapshot_timeZone", "TEXT", false, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarData = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesCalendarData = new HashSet<TableInfo.Index>(5);
				// Only the name index is unique (true); the others are plain indices, matching the
				// CREATE INDEX statements in createAllTables.
				_indicesCalendarData.add(new TableInfo.Index("index_CalendarData_name", true, Arrays.asList("name")));
				_indicesCalendarData.add(new TableInfo.Index("index_CalendarData_snapshot_notBefore", false, Arrays.asList("snapshot_notBefore")));
				_indicesCalendarData.add(new TableInfo.Index("index_CalendarData_snapshot_notAfter", false, Arrays.asList("snapshot_notAfter")));
				_indicesCalendarData.add(new TableInfo.Index("index_CalendarData_snapshot_aged", false, Arrays.asList("snapshot_aged")));
				_indicesCalendarData.add(new TableInfo.Index("index_CalendarData_snapshot_timeZone", false, Arrays.asList("snapshot_timeZone")));
				final TableInfo _infoCalendarData = new TableInfo("CalendarData", _columnsCalendarData, _foreignKeysCalendarData, _indicesCalendarData);
				final TableInfo _existingCalendarData = TableInfo.read(db, "CalendarData");
				if (!_infoCalendarData.equals(_existingCalendarData)) {
					throw new IllegalStateException("Migration didn't properly handle CalendarData(com.norrelio.console.CalendarData).\n"
							+ " Expected:\n" + _infoCalendarData + "\n"
							+ " Found:\n" + _existingCalendarData);
				}
				final HashMap<String, TableInfo.Column> _columnsCalendarEventInstance = new HashMap<String, TableInfo.Column>(9);
				_columnsCalendarEventInstance.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
				_columnsCalendarEventInstance.put("dataId", new TableInfo.Column("dataId", "INTEGER", true, 0));
				_columnsCalendarEventInstance.put("dataSequenceId", new TableInfo.Column("dataSequenceId", "INTEGER", true, 0));
				_columnsCalendarEventInstance.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0));
				_columnsCalendarEventInstance.put("begin", new TableInfo.Column("begin", "INTEGER", true, 0));
				_columnsCalendarEventInstance.put("end", new TableInfo.Column("end", "INTEGER", true, 0));
				_columnsCalendarEventInstance.put("content", new TableInfo.Column("content", "TEXT", false, 0));
				_columnsCalendarEventInstance.put("task", new TableInfo.Column("task", "TEXT", false, 0));
				_columnsCalendarEventInstance.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarEventInstance = new HashSet<TableInfo.ForeignKey>(1);
				// Arguments are the referenced table, the ON DELETE and ON UPDATE actions, then
				// the child and parent column lists, matching the FOREIGN KEY clause of
				// CalendarEventInstance.
				_foreignKeysCalendarEventInstance.add(new TableInfo.ForeignKey("CalendarData", "CASCADE", "CASCADE", Arrays.asList("dataId"), Arrays.asList("id")));
				final HashSet<TableInfo.Index> _indicesCalendarEventInstance = new HashSet<TableInfo.Index>(2);
				_indicesCalendarEventInstance.add(new TableInfo.Index("index_CalendarEventInstance_dataId_eventId_begin", false, Arrays.asList("dataId", "eventId", "begin")));
				_indicesCalendarEventInstance.add(new TableInfo.Index("index_CalendarEventInstance_begin_end", false, Arrays.asList("begin", "end")));
				final TableInfo _infoCalendarEventInstance = new TableInfo("CalendarEventInstance", _columnsCalendarEventInstance, _foreignKeysCalendarEventInstance, _indicesCalendarEventInstance);
				final TableInfo _existingCalendarEventInstance = TableInfo.read(db, "CalendarEventInstance");
				if (!_infoCalendarEventInstance.equals(_existingCalendarEventInstance)) {
					throw new IllegalStateException("Migration didn't properly handle CalendarEventInstance(com.norrelio.console.CalendarEventInstance).\n"
							+ " Expected:\n" + _infoCalendarEventInstance + "\n"
							+ " Found:\n" + _existingCalendarEventInstance);
				}
				// The view is compared by its full SQL text, so even a whitespace change to the
				// CREATE VIEW statement, here or in createAllTables, fails validation.
				final ViewInfo _viewCalendarSummary = new ViewInfo("CalendarSummary", "CREATE VIEW `CalendarSummary` AS SELECT id, sequenceId, name, event_defaultContent, event_defaultTask, event_defaultPriority, syncData FROM CalendarData");
				final ViewInfo _existingCalendarSummary = ViewInfo.read(db, "CalendarSummary");
				if (!_viewCalendarSummary.equals(_existingCalendarSummary)) {
					throw new IllegalStateException("Migration didn't properly handle CalendarSummary(com.norrelio.console.CalendarSummary).\n"
							+ " Expected:\n" + _viewCalendarSummary + "\n"
							+ " Found:\n" + _existingCalendarSummary);
				}
			}
		}, "bc2f9bfe6e5df4d5601f959fd6e083f7", "71335a0e6e90b3c176db1f54e9710e83");
		// Opens the file named in the configuration (a null name gives an in-memory database)
		// through whichever helper factory the configuration supplies.
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(callback).build();
		final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// No FTS tables, so there are no shadow tables to map.
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
		HashSet<String> _calendarSummary_1 = new HashSet<String>(1);
		_calendarSummary_1.add("CalendarData");
		// Keyed by the view name in lower case and mapped to the table the view reads, so an
		// observer of CalendarSummary is notified when CalendarData changes; a change to
		// CalendarEventInstance alone does not reach the view.
		_viewTables.put("calendarsummary", _calendarSummary_1);
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CalendarData", "CalendarEventInstance");
	}

	@Override
	public void clearAllTables() {
		// Refuses to run on the main thread, since the deletes, checkpoint and VACUUM below block.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		// From Lollipop on, foreign key checks are deferred inside the transaction; older devices
		// switch foreign keys off instead.
		final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		try {
			// SQLite ignores a change to foreign_keys inside a transaction, so on older devices it
			// is turned off before beginTransaction and back on only after endTransaction.
			if (!_supportsDeferForeignKeys) {
				_db.execSQL("PRAGMA foreign_keys = FALSE");
			}
			super.beginTransaction();
			if (_supportsDeferForeignKeys) {
				// Defers foreign key checks to commit time, so the two deletes may run in either
				// order; the setting lasts only until this transaction ends.
				_db.execSQL("PRAGMA defer_foreign_keys = TRUE");
			}
			// With foreign keys on, this delete already cascades to CalendarEventInstance; on
			// older devices foreign keys are off here, so the second DELETE is what empties that
			// table.
			_db.execSQL("DELETE FROM `CalendarData`");
			_db.execSQL("DELETE FROM `CalendarEventInstance`");
			super.setTransactionSuccessful();
		} finally {
			// Commits only if setTransactionSuccessful was reached; otherwise the deletes roll
			// back and the exception propagates after the cleanup below.
			super.endTransaction();
			if (!_supportsDeferForeignKeys) {
				_db.execSQL("PRAGMA foreign_keys = TRUE");
			}
			// Forces a full WAL checkpoint so the deletions reach the main database file before
			// VACUUM; the cursor is closed at once because no rows are needed.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// VACUUM cannot run inside a transaction, so it is skipped while the caller still
			// holds an outer one.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public CalendarAccess getCalendarAccess() {
		// Double-checked locking: the unlocked read skips synchronization once the DAO exists, and
		// the second check inside the lock stops two threads from each building one.
		if (_calendarAccess != null) {
			return _calendarAccess;
		} else {
			synchronized(this) {
				if(_calendarAccess == null) {
					_calendarAccess = new CalendarAccess_Impl(this);
				}
				return _calendarAccess;
			}
		}
	}
}
