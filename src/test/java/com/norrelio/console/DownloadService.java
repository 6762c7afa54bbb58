package com.norrelio.console;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Downloads;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device stand-in: Android's download service (the DownloadProvider behind "content://downloads"),
 * which Robolectric lacks. Android's own DownloadManager runs against it: enqueue adds a row, a
 * worker fetches the row's http(s) URI into its destination file (or the service's own folder),
 * the row reports the status, size and local file, ACTION_DOWNLOAD_COMPLETE goes to the
 * requesting package, and the row's content URI serves the file.
 */
public class DownloadService extends ContentProvider {
	private static final String TABLE = "downloads";
	// DownloadManager's column names, as the download provider maps them to its own
	private static final Map<String, String> COLUMNS = Map.of(
			DownloadManager.COLUMN_LOCAL_FILENAME, Downloads.Impl._DATA,
			DownloadManager.COLUMN_MEDIA_TYPE, Downloads.Impl.COLUMN_MIME_TYPE,
			DownloadManager.COLUMN_TOTAL_SIZE_BYTES, Downloads.Impl.COLUMN_TOTAL_BYTES,
			DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, Downloads.Impl.COLUMN_LAST_MODIFICATION,
			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, Downloads.Impl.COLUMN_CURRENT_BYTES,
			DownloadManager.COLUMN_LOCAL_URI, "'placeholder'",
			DownloadManager.COLUMN_REASON, "'placeholder'");

	/**
	 * One thread, so downloads are fetched one at a time in insert order; a daemon, so an
	 * unfinished download does not keep the JVM alive.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "DownloadService");
		thread.setDaemon(true);
		return thread;
	});
	private SQLiteDatabase mDatabase;
	private File mFolder;

	/** Lets Android's own DownloadManager run against this service (Robolectric's shadow only records requests). */
	@Implements(DownloadManager.class)
	public static class Manager {
	}

	public static void start() {
		// Registers a provider under the downloads authority, so DownloadManager's resolver calls
		// reach it.
		Robolectric.setupContentProvider(DownloadService.class, Downloads.Impl.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mFolder = RuntimeEnvironment.getTempDirectory().createIfNotExists("downloads").toFile();
		// A null path gives an in-memory database: the rows last only as long as this provider.
		mDatabase = SQLiteDatabase.create(null);
		// status defaults to 190, Android's pending status, and total_bytes to -1, an unknown
		// size.
		mDatabase.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, hint TEXT,"
				+ " _data TEXT, mimetype TEXT, destination INTEGER, visibility INTEGER, status INTEGER DEFAULT 190,"
				+ " lastmod INTEGER, notificationpackage TEXT, total_bytes INTEGER DEFAULT -1,"
				+ " current_bytes INTEGER DEFAULT 0, title TEXT DEFAULT '', description TEXT DEFAULT '',"
				+ " is_public_api INTEGER, allowed_network_types INTEGER, allow_roaming INTEGER, allow_metered INTEGER,"
				+ " is_visible_in_downloads_ui INTEGER, scanned INTEGER, flags INTEGER, deleted INTEGER DEFAULT 0,"
				+ " mediaprovider_uri TEXT, allow_write INTEGER DEFAULT 0, errorMsg TEXT, headers TEXT DEFAULT '')");
		return true;
	}

	private static String where(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) return selection;
		String id = "_id = " + Long.parseLong(segments.get(1));
		return (selection == null || selection.isEmpty()) ? id : "(" + selection + ") AND " + id;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues();
		StringBuilder headers = new StringBuilder();
		for (String key : values.keySet()) {
			// Only the header's value is kept, one per line; fetch later splits each line at its
			// first colon into name and value.
			if (key.startsWith(Downloads.Impl.RequestHeaders.INSERT_KEY_PREFIX)) {
				headers.append(values.getAsString(key)).append('\n');
			} else {
				row.putObject(key, values.get(key));
			}
		}
		row.put("headers", headers.toString());
		row.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		long id = mDatabase.insert(TABLE, null, row);
		// A row inserted with a status is only recorded, never fetched.
		if (!row.containsKey(Downloads.Impl.COLUMN_STATUS)) mWorker.execute(() -> fetch(id));
		return ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = null;
		if (projection != null) {
			columns = new String[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = COLUMNS.get(projection[i]);
				// A mapped name is aliased back, e.g. local_filename becomes "_data AS
				// local_filename"; other names pass as they are.
				columns[i] = (column == null) ? projection[i] : column + " AS " + projection[i];
			}
		}
		return mDatabase.query(TABLE, columns, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDatabase.update(TABLE, values, where(uri, selection), selectionArgs);
	}

	/** Removes the downloads and their files, partial or complete. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> files = new ArrayList<>();
		// The file paths are read before the rows go; rows with no file yet are skipped.
		try (Cursor cursor = mDatabase.query(TABLE, new String[] {Downloads.Impl._DATA}, where(uri, selection), selectionArgs,
				null, null, null)) {
			while (cursor.moveToNext()) {
				if (!cursor.isNull(0)) files.add(cursor.getString(0));
			}
		}
		int count = mDatabase.delete(TABLE, where(uri, selection), selectionArgs);
		for (String file : files) new File(file).delete();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor cursor = query(uri, new String[] {Downloads.Impl.COLUMN_MIME_TYPE}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only a finished download (status 200) opens; a pending or failed one throws
		// FileNotFoundException.
		try (Cursor cursor = query(uri, new String[] {Downloads.Impl._DATA}, Downloads.Impl.COLUMN_STATUS + " = 200", null, null)) {
			if (!cursor.moveToFirst() || cursor.isNull(0)) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	private void set(long id, ContentValues values) {
		// Every change stamps the row's last modification time.
		values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		mDatabase.update(TABLE, values, "_id = " + id, null);
	}

	/** The worker's part: fetches one download, updates its row, then broadcasts its completion. */
	private void fetch(long id) {
		String link, hint, headers, pkg;
		int destination;
		try (Cursor cursor = mDatabase.query(TABLE, new String[] {"uri", "hint", "headers", "notificationpackage", "destination"},
				"_id = " + id, null, null, null, null)) {
			// A row deleted before the worker reached it is dropped without a status or broadcast.
			if (!cursor.moveToFirst()) return;
			link = cursor.getString(0);
			hint = cursor.getString(1);
			headers = cursor.getString(2);
			pkg = cursor.getString(3);
			destination = cursor.getInt(4);
		}
		File file = (destination == Downloads.Impl.DESTINATION_FILE_URI) ? new File(Uri.parse(hint).getPath())
				: new File(mFolder, id + "-" + Uri.parse(link).getLastPathSegment());
		ContentValues values = new ContentValues();
		values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_RUNNING);
		values.put(Downloads.Impl._DATA, file.getPath());
		set(id, values);
		int status;
		long bytes = 0L;
		String error = null;
		HttpURLConnection connection = null;
		try {
			if (file.exists()) throw new FileAlreadyExists();
			connection = (HttpURLConnection) new URL(link).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// split drops the trailing empty line; a line with no colon, or one at its start, is
			// skipped.
			for (String header : headers.split("\n")) {
				int colon = header.indexOf(':');
				if (colon > 0) connection.addRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
			status = connection.getResponseCode();
			if (status == 200) {
				// -1 when the server gives no length, which skips the size check below.
				long total = connection.getContentLengthLong();
				values.clear();
				values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, total);
				set(id, values);
				file.getParentFile().mkdirs();
				try (InputStream in = connection.getInputStream(); OutputStream out = open(file)) {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						bytes += n;
						// True exactly when this chunk crossed a MiB boundary: with 65536-byte
						// chunks, bytes reaches 1048576 after 16 reads and 0 < 65536, so progress
						// is written about once per MiB.
						if (bytes % (1 << 20) < n) {
							values.clear();
							values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, bytes);
							set(id, values);
						}
					}
				}
				// A body shorter or longer than the announced length counts as a data error.
				if (total >= 0 && bytes != total) status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
			} else if (status < 400 || status >= 600) {
				// 4xx and 5xx codes stay as the status; 3xx become an unhandled redirect, anything
				// else outside 200 an unhandled HTTP code.
				status = (status >= 300 && status < 400) ? Downloads.Impl.STATUS_UNHANDLED_REDIRECT
						: Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE;
			}
		} catch (FileAlreadyExists e) {
			status = Downloads.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR;
			error = "destination exists: " + file;
		} catch (FileError e) {
			status = Downloads.Impl.STATUS_FILE_ERROR;
			error = e.getCause().toString();
		} catch (IOException | RuntimeException e) {
			status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
			error = e.toString();
		} finally {
			if (connection != null) connection.disconnect();
		}
		// A failed download's partial file is removed, except a file that was there before the
		// download.
		if (status != Downloads.Impl.STATUS_SUCCESS && status != Downloads.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR) file.delete();
		values.clear();
		values.put(Downloads.Impl.COLUMN_STATUS, status);
		values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, bytes);
		// On success the total is the bytes actually read, even when the server gave no length.
		if (status == Downloads.Impl.STATUS_SUCCESS) values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, bytes);
		values.put(Downloads.Impl.COLUMN_ERROR_MSG, error);
		set(id, values);
		System.out.println("Device: download " + id + " " + link + " -> "
				+ (status == Downloads.Impl.STATUS_SUCCESS ? "done, " + bytes + " bytes in " + file : "failed, status " + status
				+ (error != null ? " (" + error + ")" : "")));
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(pkg)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		// Posted so the receivers run on the main looper, as Device.idle turns it, not on the
		// worker.
		new Handler(Looper.getMainLooper()).post(() -> getContext().sendBroadcast(complete));
	}

	/**
	 * Wrapped so a failure to create the file is told apart from a network failure.
	 */
	private static OutputStream open(File file) throws FileError {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new FileError(e);
		}
	}

	/**
	 * Both exception types extend IOException, so their catch clauses must stay before the general
	 * IOException one.
	 */
	private static class FileAlreadyExists extends IOException {
	}

	private static class FileError extends IOException {
		FileError(IOException cause) {
			super(cause);
		}
	}
}
