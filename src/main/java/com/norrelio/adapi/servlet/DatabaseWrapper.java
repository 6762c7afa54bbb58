/*
 * Opens SQLite databases by name under the app's database directory and runs statements and
 * queries, with the static methods sharing the class lock.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DatabaseWrapper {
    private static final String TAG = "DatabaseWrapper";

    public static SQLiteDatabase open(Context context, String filename) {
        // The application context resolves the name, so "FileDB" maps to a file in the app's
        // databases directory.
        String path = context.getApplicationContext().getDatabasePath(filename).getAbsolutePath();
        return open(path);
    }

    private synchronized static SQLiteDatabase open(String filename) {
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(filename, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return db;
    }

    public synchronized static void update(SQLiteDatabase db, String sql) throws SQLiteException {
        try {
            // The transaction is marked successful only after execSQL returns, so endTransaction
            // rolls back a failed statement before the exception is rethrown.
            db.beginTransactionNonExclusive();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized static Cursor query(SQLiteDatabase db, String sql) {
        return db.rawQuery(sql, null);
    }

}
