/*
 * Serves files from external storage over GET or HEAD. handleRequest requires an access token
 * unless the request is loopback. It takes the last piece of the URL path, URL-decodes it and
 * passes it to norrelioDownload. norrelioDownload rejects other methods, missing files and paths
 * resolving outside storage, sets Last-Modified, Content-Length and Content-Location, then streams
 * the body for GET only.
 */
package com.norrelio.adapi.servlet;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class ExternalStorageServlet extends AdapiServlet {
	static final String TAG = "ExternalStorageServlet";
	static final boolean DEBUG = true;

	private void norrelioDownload(String dpath, NorreLioRequest req) {
		boolean isGET, isHEAD;
		String method = req.request.getMethod().toUpperCase();
		Log.i(TAG, method + " " + dpath);
		isHEAD = method.equals("HEAD");
		isGET = method.equals("GET");
		// Any other method gets 405 before the file system is touched.
		if (!isGET && !isHEAD) {
			req.response.setStatus(405);
			return;
		}

		File sdcard = Environment.getExternalStorageDirectory();
		if (DEBUG) {
			Log.d(TAG, "external path:" +sdcard.getAbsolutePath());
			
		}

		File file = new File(sdcard, dpath);

		if (!file.exists() || !file.isFile()) {
			req.response.setStatus(404);
			return;
		}

		// only serve files that lie inside external storage
		try {
			// The trailing separator stops a sibling whose name shares the prefix from passing,
			// e.g. "/mnt/sdcard2/x" does not start with "/mnt/sdcard/"; canonical paths also
			// resolve any "../" steps first.
			String root = sdcard.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(root)) {
				req.response.setStatus(404);
				return;
			}
		} catch (IOException e) {
			req.response.setStatus(404);
			return;
		}

		SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// make http format string for lastModified date
		String lastModified = dateFormatGmt.format(file.lastModified());
		String[] items = lastModified.split("\\+"); // drop any offset part after '+'

		req.response.setHeader("Last-Modified", items[0]);
		req.response.setHeader("Content-Length",
				Long.toString(file.length()));
		req.response.setHeader("Content-Location",
				file.toURI().toString());
		// HEAD stops here, so its reply has the headers but no body.
		if (isHEAD)
			return;

		try {
			FileInputStream in = new FileInputStream(file);
			try {
			OutputStream out = req.response
					.getOutputStream();
			int n;
			byte[] buff = new byte[4096];
			// read returns -1 at end of file, so the loop copies 4096-byte chunks until then.
			while ((n = in.read(buff)) >= 0) {
				out.write(buff, 0, n);
			}
			out.close();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			req.response
					.setStatus(500);
		}
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest req)
			throws JSONException, IOException, Exception {
		req.getFunc();
		Log.d(TAG, "Get Contents");

		URL httpFullURL = new URL(
				req.request.getRequestURL()
						.toString());

		// loopback requests need no access token
		if (!req.isLoopback() && !verifyAccessToken(req.access_token)) {

			req.response.setStatus(403); // Access Denied
			return;
		}

		// With a limit of 4, the last element keeps any further slashes, e.g. "/a/b/c/d.txt" gives
		// "", "a", "b", "c/d.txt".
		String arrExt[] = httpFullURL.getPath().split("/", 4);
		if (DEBUG)
			Log.d(TAG, "=================================" + httpFullURL.getPath());

		if (arrExt != null && arrExt.length > 1) {
			String url = arrExt[arrExt.length - 1];
			// Encoding "+" first keeps a literal plus, e.g. "a+b.txt" stays "a+b.txt" instead of
			// decoding to a space.
			url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
			Log.d(TAG, "Get url:" + url);
			norrelioDownload("/" + url, req);
		} else {
			req.response.setStatus(500);
		}
	}

	
}
