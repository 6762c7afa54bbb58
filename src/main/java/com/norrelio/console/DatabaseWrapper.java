package com.norrelio.console;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Class that wraps SQLiteDatabase API so that operations on
 * SQLiteDatabase instances are synchronized across threads.
 */
class DatabaseWrapper
{
	private static final String TAG = "DatabaseWrapper";

	/**
	 * Opens a database in the application's databases directory
	 * @param context the application context
	 * @param filename the filename of the database
	 */
	public static SQLiteDatabase open(Context context, String filename)
	{
		// Goes through the application context so that every caller gets the same absolute path.
		return open(context.getApplicationContext().getDatabasePath(filename).getAbsolutePath());
	}

	/**
	 * Opens a database.
	 * @param filename the full path of the database file
	 */
	public static synchronized SQLiteDatabase open(String filename)
	{
		try
		{
			// Returns null when the database cannot be opened, so callers must check for it.
			return SQLiteDatabase.openOrCreateDatabase(filename, null);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Synchronized wrapper for SQLiteDatabase.execSQL()
	 * does not return a value
	 *
	 * @param instance database instance obtained from open()
	 * @param query SQL query to execute
	 * @throws SQLiteException if the statement fails
	 */
	public static synchronized void update(SQLiteDatabase instance, String query) throws SQLiteException
	{
		/* Update synchronized across instances acting on the same database */
		try
		{
			// The statement is committed only if setTransactionSuccessful is reached. Otherwise
			// endTransaction rolls it back.
			instance.beginTransactionNonExclusive();
			instance.execSQL(query);
			instance.setTransactionSuccessful();
		}
		catch(SQLiteException e)
		{
			// The finally block ends the transaction before the exception reaches the caller.
			throw e;
		}
		finally
		{
			instance.endTransaction();
		}
	}

	/**
	 * Synchronized wrapper for SQLiteDatabase.rawQuery
	 * Implication being that multiple instances of SQLiteDatabase on the same database
	 * would appear synchronized if they only use this API.
	 *
	 * @param instance database instance obtained from open()
	 * @param query SQL query to execute
	 */
	public static synchronized Cursor query(SQLiteDatabase instance, String query)
	{
		// The lock covers only this call. Rows are read from the returned Cursor outside it.
		return instance.rawQuery(query, null);
	}
}
