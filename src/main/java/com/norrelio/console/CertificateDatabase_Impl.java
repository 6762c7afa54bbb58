/*
 * Implements CertificateDatabase for Room. It creates the two tables and their indexes on first
 * open, checks an existing file's schema against the expected one after migration, and turns on
 * foreign keys at each open so key store rows cascade with their certificate row. clearAllTables()
 * empties both tables in one transaction and then compacts the file, and getCertificateAccess()
 * lazily builds one shared CertificateAccess_Impl. The SQL in createAllTables(), the TableInfo
 * expectations in validateMigration() and the entity annotations describe the same schema, so a
 * change to one needs the same change in the others.
 */
package com.norrelio.console;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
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
public final class CertificateDatabase_Impl extends CertificateDatabase {
    // Volatile, so an instance published by one thread in getCertificateAccess() is seen fully
    // built by the others.
    private volatile CertificateAccess _certificateAccess;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) carries schema version 1; the two hash strings passed with it are compared
        // by RoomOpenHelper with the identity hash stored in room_master_table when an existing
        // file is opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types mirror CertificateData's fields, with the prefixed columns of the
                // embedded groups last; usages and taskState are stored as TEXT.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CertificateData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `renewalDaysBeforeExpiration` REAL, `usages` TEXT, `state` TEXT, `taskId` INTEGER NOT NULL, `taskState` TEXT, `refreshTime` INTEGER, `request_subject` TEXT, `request_signatureAlgorithm` TEXT, `key_algorithm` TEXT, `key_size` INTEGER, `provider_type` TEXT, `provider_url` TEXT, `provider_profile` TEXT, `provider_fingerprint` TEXT, `provider_fingerprintAlgorithm` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX `index_CertificateData_name` ON `CertificateData` (`name`)");
                _db.execSQL("CREATE  INDEX `index_CertificateData_refreshTime` ON `CertificateData` (`refreshTime`)");
                // The foreign key carries deletes and id changes from CertificateData over to its
                // key store rows, and it is enforced only because onOpen() enables foreign keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CertificateKeyStore` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER NOT NULL, `keystore` BLOB, `subject` TEXT, `issuer` TEXT, `notBefore` INTEGER, `notAfter` INTEGER, `serialNumber` BLOB, FOREIGN KEY(`dataId`) REFERENCES `CertificateData`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                _db.execSQL("CREATE  INDEX `index_CertificateKeyStore_dataId_id` ON `CertificateKeyStore` (`dataId`, `id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the schema identity hash that later opens compare with.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b7c04e9ece656b89b96334702a475571')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `CertificateData`");
                _db.execSQL("DROP TABLE IF EXISTS `CertificateKeyStore`");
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
                mDatabase = _db;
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
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsCertificateData = new HashMap<String, TableInfo.Column>(17);
                _columnsCertificateData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsCertificateData.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsCertificateData.put("renewalDaysBeforeExpiration", new TableInfo.Column("renewalDaysBeforeExpiration", "REAL", false, 0));
                _columnsCertificateData.put("usages", new TableInfo.Column("usages", "TEXT", false, 0));
                _columnsCertificateData.put("state", new TableInfo.Column("state", "TEXT", false, 0));
                _columnsCertificateData.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0));
                _columnsCertificateData.put("taskState", new TableInfo.Column("taskState", "TEXT", false, 0));
                _columnsCertificateData.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", false, 0));
                _columnsCertificateData.put("request_subject", new TableInfo.Column("request_subject", "TEXT", false, 0));
                _columnsCertificateData.put("request_signatureAlgorithm", new TableInfo.Column("request_signatureAlgorithm", "TEXT", false, 0));
                _columnsCertificateData.put("key_algorithm", new TableInfo.Column("key_algorithm", "TEXT", false, 0));
                _columnsCertificateData.put("key_size", new TableInfo.Column("key_size", "INTEGER", false, 0));
                _columnsCertificateData.put("provider_type", new TableInfo.Column("provider_type", "TEXT", false, 0));
                _columnsCertificateData.put("provider_url", new TableInfo.Column("provider_url", "TEXT", false, 0));
                _columnsCertificateData.put("provider_profile", new TableInfo.Column("provider_profile", "TEXT", false, 0));
                _columnsCertificateData.put("provider_fingerprint", new TableInfo.Column("provider_fingerprint", "TEXT", false, 0));
                _columnsCertificateData.put("provider_fingerprintAlgorithm", new TableInfo.Column("provider_fingerprintAlgorithm", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCertificateData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCertificateData = new HashSet<TableInfo.Index>(2);
                _indicesCertificateData.add(new TableInfo.Index("index_CertificateData_name", true, Arrays.asList("name")));
                _indicesCertificateData.add(new TableInfo.Index("index_CertificateData_refreshTime", false, Arrays.asList("refreshTime")));
                final TableInfo _infoCertificateData = new TableInfo("CertificateData", _columnsCertificateData, _foreignKeysCertificateData, _indicesCertificateData);
                final TableInfo _existingCertificateData = TableInfo.read(_db, "CertificateData");
                if (!_infoCertificateData.equals(_existingCertificateData)) {
                    throw new IllegalStateException("Migration didn't properly handle CertificateData(com.norrelio.console.CertificateData).\n"
                            + " Expected:\n" + _infoCertificateData + "\n"
                            + " Found:\n" + _existingCertificateData);
                }
                final HashMap<String, TableInfo.Column> _columnsCertificateKeyStore = new HashMap<String, TableInfo.Column>(8);
                _columnsCertificateKeyStore.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsCertificateKeyStore.put("dataId", new TableInfo.Column("dataId", "INTEGER", true, 0));
                _columnsCertificateKeyStore.put("keystore", new TableInfo.Column("keystore", "BLOB", false, 0));
                _columnsCertificateKeyStore.put("subject", new TableInfo.Column("subject", "TEXT", false, 0));
                _columnsCertificateKeyStore.put("issuer", new TableInfo.Column("issuer", "TEXT", false, 0));
                _columnsCertificateKeyStore.put("notBefore", new TableInfo.Column("notBefore", "INTEGER", false, 0));
                _columnsCertificateKeyStore.put("notAfter", new TableInfo.Column("notAfter", "INTEGER", false, 0));
                _columnsCertificateKeyStore.put("serialNumber", new TableInfo.Column("serialNumber", "BLOB", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCertificateKeyStore = new HashSet<TableInfo.ForeignKey>(1);
                // Expects dataId to reference CertificateData.id with CASCADE on both delete and
                // update, as in the table definition.
                _foreignKeysCertificateKeyStore.add(new TableInfo.ForeignKey("CertificateData", "CASCADE", "CASCADE", Arrays.asList("dataId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesCertificateKeyStore = new HashSet<TableInfo.Index>(1);
                _indicesCertificateKeyStore.add(new TableInfo.Index("index_CertificateKeyStore_dataId_id", false, Arrays.asList("dataId", "id")));
                final TableInfo _infoCertificateKeyStore = new TableInfo("CertificateKeyStore", _columnsCertificateKeyStore, _foreignKeysCertificateKeyStore, _indicesCertificateKeyStore);
                final TableInfo _existingCertificateKeyStore = TableInfo.read(_db, "CertificateKeyStore");
                if (!_infoCertificateKeyStore.equals(_existingCertificateKeyStore)) {
                    throw new IllegalStateException("Migration didn't properly handle CertificateKeyStore(com.norrelio.console.CertificateKeyStore).\n"
                            + " Expected:\n" + _infoCertificateKeyStore + "\n"
                            + " Found:\n" + _existingCertificateKeyStore);
                }
            }
        }, "b7c04e9ece656b89b96334702a475571", "22735bc911578578f630cb6b78742cf9");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificateData", "CertificateKeyStore");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // On API 21 and later, checks are deferred inside the transaction; below that, enforcement
        // is switched off before the transaction starts, because SQLite ignores changes to
        // foreign_keys inside a transaction.
        final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                // Defers constraint checks to commit, by which time both tables are empty.
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // With enforcement on, deleting CertificateData rows cascades to their key stores; the
            // second DELETE clears key stores on the path where enforcement is off.
            _db.execSQL("DELETE FROM `CertificateData`");
            _db.execSQL("DELETE FROM `CertificateKeyStore`");
            super.setTransactionSuccessful();
        } finally {
            // Also runs after a failed delete: the transaction rolls back unless marked
            // successful, and enforcement is restored on the older path.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CertificateAccess getCertificateAccess() {
        // Returns without locking once built; the second null check under the lock stops two
        // threads from each creating an instance.
        if (_certificateAccess != null) {
            return _certificateAccess;
        } else {
            synchronized(this) {
                if(_certificateAccess == null) {
                    _certificateAccess = new CertificateAccess_Impl(this);
                }
                return _certificateAccess;
            }
        }
    }
}
