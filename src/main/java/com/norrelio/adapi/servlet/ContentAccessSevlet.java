/*
 * Serves downloaded files recorded in the FileDB "files" table over HTTP. handleRequest checks the
 * access token for non-loopback callers and turns the last URL path piece into a "/user-data/..."
 * download path. norrelioDownload looks that path up through getCacheFileInfo, sets the ETag,
 * Content-Type, Last-Modified, Content-Length and Content-Location headers, and streams the file
 * body. HEAD requests get the headers only, and other methods get 405.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class ContentAccessSevlet extends AdapiServlet {
    static final String TAG = "user-data";
    static final boolean DEBUG = false;

    /**
     * This single parser is shared across requests, so it is used only inside a synchronized block
     * because SimpleDateFormat is not thread-safe. The pattern has no zone, so the zone is set to
     * GMT before each parse.
     */
    private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The empty-string defaults let norrelioDownload leave out a header whose field was never
     * filled.
     */
    class CacheFileInfo {
        public String eTag = "";
        public long fileSize = 0;
        public String filePath = "";
        public String modifiedDate = "";
        public String mimeType = "";
    }

    private synchronized CacheFileInfo getCacheFileInfo(String path) {
        CacheFileInfo info = null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            // Only completed downloads match, and ordering by entryid descending makes the first
            // row the newest entry for that path.
            String sql = "SELECT * FROM files WHERE downloadPath=? AND completed > 0 ORDER BY entryid DESC";
            db = DatabaseWrapper.open(serverContext, "FileDB");
            cur = db.rawQuery(sql, new String[] { path });
            if (cur.getCount() > 0) {
                cur.moveToNext();
                if ( cur.getInt(cur.getColumnIndex("completed")) > 0 ) {
                    // Get first row - which is newest file.
                    info = new CacheFileInfo();
                    info.eTag = cur.getString(cur.getColumnIndex("etag"));
                    info.fileSize = cur.getLong(cur.getColumnIndex("fileSize"));
                    String externId = cur.getString(cur.getColumnIndex("id"));
                    // The stored file is named by the row's "id" and lives in the app's external
                    // files directory.
                    info.filePath = new File(serverContext.getExternalFilesDir(null), externId).getAbsolutePath();
                    info.modifiedDate = cur.getString(cur.getColumnIndex("modifiedDate"));
                    info.mimeType = cur.getString(cur.getColumnIndex("mimeType"));
                }
            }
            cur.close();
            cur = null;
            db.close();
            db = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (cur != null) {
                cur.close();
                cur = null;
            }
            if (db != null) {
                db.close();
                db = null;
            }
            info = null;
        }
        return info;
    }


    private void norrelioDownload(String path, NorreLioRequest request) {
        String TAG = this.TAG;
        Log.d(TAG, "path = " + path);

        try {
            String method = request.request.getMethod().toUpperCase();
            Log.i(TAG, method + " " + path);
            boolean isHeader = false;
            if (method.equals("HEAD")) {
                isHeader = true;
            } else if (method.equals("GET")) {
                isHeader = false;
            } else {
                request.response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            CacheFileInfo info = getCacheFileInfo(path);
            if (info == null) {
                request.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            File file = new File(info.filePath);
            if (!file.exists()) {
                request.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (!info.eTag.equals("")) {
                request.response.setHeader("ETag", info.eTag);
            }
            if (!info.mimeType.equals("")) {
                request.response.setHeader("Content-Type", info.mimeType);
            }
            if (!info.modifiedDate.equals("")) {
                Date date;
                synchronized (ISO8601FORMAT) {
                    ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Parsing with a ParsePosition returns null instead of throwing, so an
                    // unparsable date only leaves out Last-Modified.
                    date = ISO8601FORMAT.parse(info.modifiedDate, new ParsePosition(0));
                }
                if (date != null) {
                    // The US locale keeps day and month names in English, as HTTP date headers
                    // expect.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String s = sdf.format(date.getTime());
                    // Remove the unexpected '+X' behind the time zone.
                    String r[] = s.split("\\+");
                    s = r[0];
                    request.response.setHeader("Last-Modified", s);
                }
            }

            // Content-Length comes from the recorded fileSize, not from the length of the file on
            // disk.
            request.response.setHeader("Content-Length", String.valueOf(info.fileSize));

            File sourceFile = new File(info.filePath);
            request.response.setHeader("Content-Location", sourceFile.toURI().toString());

            // A HEAD request stops here with the headers set and no body.
            if (isHeader)
                return;

            InputStream inStream = new FileInputStream(sourceFile);
            OutputStream outStream = request.response.getOutputStream();
            try {
                byte[] b = new byte[4096];
                int readPos = 0;
                // read returns -1 at end of file, so the loop copies 4096-byte chunks until then.
                // Errors during the copy are swallowed, because the response may already be partly
                // sent.
                while ((readPos = inStream.read(b)) >= 0) {
                    outStream.write(b, 0, readPos);
                }
            } catch (Exception e) {
            } finally {
                try {
                    inStream.close();
                    outStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures before streaming, such as in the lookup or header setup, end as status 500.
            request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    @Override
    public void handleRequest(NorreLioRequest request) throws JSONException,
            IOException, Exception {
        request.getFunc();
        String fullPath;
        URL url = new URL(request.request.getRequestURL().toString());

        /* check access token */
        if (request.isLoopback() == false) {
            if ( verifyAccessToken(request.access_token) == false ) {
                request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        // A limit of 4 keeps later slashes in the last element, so "/a/b/c/d.png" splits into "",
        // "a", "b" and "c/d.png". The shorter path "/a/x.png" gives a last element of "x.png".
        String[] list = url.getPath().split("/", 4);
        if (list == null || list.length <= 1) {
            request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // The last element is URL-decoded ("+" stays a plus) and prefixed, so "c/d.png" looks up
        // "/user-data/c/d.png".
        fullPath = "/" + TAG + "/" + URLDecoder.decode(list[list.length-1].replace("+", "%2B"), "UTF-8");
        norrelioDownload(fullPath,request);
        return;
    }
}
