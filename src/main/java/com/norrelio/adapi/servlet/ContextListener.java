/*
 * Prepares shared state when the servlet context starts. contextInitialized reads the Android
 * Context and signage service that the embedding code stored as context attributes. It then
 * creates the FileDB "files" table if needed, reconciles that table with the files on disk, and
 * initializes the Config classes. Database failures are swallowed, so config initialization still
 * runs.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigDebug;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigGlobalProxy;
import com.norrelio.adapi.config.ConfigNorreLioCare;
import com.norrelio.adapi.config.ConfigLED;
import com.norrelio.adapi.config.ConfigMobile;
import com.norrelio.adapi.config.ConfigNFC;
import com.norrelio.adapi.config.ConfigTime;
import com.norrelio.adapi.config.ConfigWifi;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
    /**
     * Both attribute keys must be set on the servlet context before it starts, because
     * contextInitialized reads them without a null check.
     */
    public static final String ATTR_ANDROID_CONTEXT = "adapi.servlet.attr.ANDROID_CONTEXT";
    public static final String ATTR_SIGNAGE_SERVICE = "adapi.servlet.attr.SIGNAGE_SERVICE";

    private final String TAG_FILEDB = "FileDB";
    private final boolean DEBUG = true;
    /**
     * Creates the table inside a transaction, which ContentAccessSevlet later queries by
     * downloadPath, and rethrows SQLite errors to contextInitialized.
     */
    private void initFileDB(Context androidContext) throws SQLiteException {
        SQLiteDatabase db = null;
        try {
            db = DatabaseWrapper.open(androidContext, TAG_FILEDB);
            db.beginTransaction();
            String sql = "CREATE TABLE IF NOT EXISTS files ("
                    + "entryid INT PRIMARY KEY ASC, "
                    + "id VARCHAR UNIQUE, "
                    + "etag VARCHAR, "
                    + "mimeType VARCHAR, "
                    + "createdDate TEXT, "
                    + "modifiedDate TEXT, "
                    + "downloadPath VARCHAR, "
                    + "fileSize, BIGINT, "
                    + "transferredSize BIGINT, "
                    + "completed SMALLINT);";
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            if (null != db) {
                // endTransaction commits only if setTransactionSuccessful was reached, and
                // otherwise rolls back before the close.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Reconciles the table with the disk in both directions: a file with no matching row is
     * deleted, and a row whose file is gone is removed. For example, rows {a, b} and files {a, c}
     * delete file c and row b.
     */
    private void checkFileConsistency(Context androidContext) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseWrapper.open(androidContext, TAG_FILEDB);
            Set<String> set = new HashSet<String>();
            File externalFilesDir = androidContext.getExternalFilesDir(null);

            Cursor cur = db.rawQuery("SELECT * FROM files", null);
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    set.add(cur.getString(cur.getColumnIndex("id")));
                }
            }
            cur.close();
            cur = null;
            if (DEBUG)
                Log.d(TAG_FILEDB, "number of tracked files = " + set.size());

            if (externalFilesDir.isDirectory()) {
                File[] listFiles = externalFilesDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Only regular files are considered, so subdirectories are never deleted.
                        return file.isFile();
                    }
                });
                for (File file : listFiles) {
                    String name = file.getName();

                    // Delete files that have no database entry.
                    if (set.contains(name)) {
                        // Removing each matched id leaves in the set only the ids whose file is
                        // missing.
                        set.remove(name);
                    } else {
                        file.delete();
                        if (DEBUG)
                            Log.d(TAG_FILEDB, "delete untracked file " + name);
                    }
                }
            }
            if (DEBUG)
                Log.d(TAG_FILEDB, "number of lost files = " + set.size());

            if ( !set.isEmpty() ) {
                // The leftover ids are joined into a quoted IN list, so a set {b, d} gives IN
                // ('b','d') in HashSet order.
                db.execSQL("DELETE FROM files WHERE id IN ('" + TextUtils.join("','", set) + "')");
            }

            db.close();
        } catch (Exception e) {
            // Any failure is only logged after the database is closed, so startup continues.
            if (null != db && db.isOpen())
                db.close();
            if (DEBUG)
                Log.d(TAG_FILEDB, "checkFileConsistency exception: " + e);
        }
    }

    /**
     * Initializes all Config* instances.
     */
    private void initConfigInstances(
            Context androidContext,
            ISignageService signageService) {
        ConfigAudio.init(androidContext);
        ConfigEthernet.init(androidContext, signageService);
        ConfigWifi.init(androidContext);
        ConfigMobile.init(androidContext);
        ConfigTime.init(androidContext);
        ConfigDebug.init(androidContext);
        ConfigLED.init(androidContext);
        ConfigNorreLioCare.init(androidContext);
        ConfigGlobalProxy.init(androidContext);
        ConfigNFC.init(androidContext);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        Context androidContext = (Context) event.getServletContext().getAttribute(ATTR_ANDROID_CONTEXT);
        ISignageService signageService = (ISignageService) event.getServletContext().getAttribute(ATTR_SIGNAGE_SERVICE);

        try {
            // The table is created before the consistency check reads it. If creation throws, the
            // check is skipped, but the Config classes are still initialized.
            initFileDB(androidContext);
            checkFileConsistency(androidContext);
        } catch (Exception e) {
        }

        initConfigInstances(androidContext, signageService);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
