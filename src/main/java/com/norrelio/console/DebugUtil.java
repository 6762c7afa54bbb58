/*
 * Collects diagnostics: JSON replies from a fixed list of ADAPI endpoints, the player's run and
 * log files, the care service's log files, and a device bug report. The ADAPI dump borrows a magic
 * token from the authentication service, writes each reply under a "# ADAPI:" heading, then
 * expires the token and flushes. The bug report path registers a BugreportCallbacks latch with
 * DeviceAdmin, waits until a callback or an abort marks it done, and copies the shared report into
 * the target file. Each method swallows its own exceptions, leaving a partial dump rather than
 * raising an error.
 */
package com.norrelio.console;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.admin.DevicePolicyManagerCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class DebugUtil {
	private static final String TAG = "DebugUtil";

	public static void dumpSignageService(File outFile) {
		FileOutputStream outFileStream = null;
		try {
			// getParentFile returns null for a bare filename; the resulting exception is caught
			// below and nothing is written.
			outFile.getParentFile().mkdirs();

			outFileStream = new FileOutputStream(outFile);
			/* Exceptions are consumed here */
			dumpSignageService(outFileStream);
		} catch (Exception e1) {
			/* ignore */
		}
		finally {
			// The stream is synced before closing so the dump reaches disk even if the run is cut
			// short; each step ignores errors, so close still runs if sync fails.
			if(outFileStream != null) {
				try {
					/* Sync in case operation is aborted */
					outFileStream.getFD().sync();
				} catch (Exception e) {
					/* ignore */
				}

				try {
					outFileStream.close();
				} catch (Exception e) {
					/* ignore */
				}
			}
		}
	}

	public static void dumpSignageService(OutputStream outStream) {
		AuthenticationService authService = null;
		String magicToken = null;
		OutputStreamWriter outFileWriter = null;

		try {
			AdapiClient adapiClient = new AdapiClient();

			authService = (AuthenticationService)ManagerFactory.getMananger("AuthenticationManager");

			if(authService != null)
				magicToken = authService.getMagicToken("DebugUtil");

			// Without the service or a token the client keeps its default credentials.
			if(magicToken != null) {
				adapiClient.setAccessToken(magicToken);
				adapiClient.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
			}

			// The writer wraps the caller's stream but never closes it; it is only flushed in
			// finally, so the caller keeps ownership of the stream.
			outFileWriter = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);

			/* basic system information */

			dumpAdapi(adapiClient, "/v2/system/modelInfo", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/playerInfo", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/firmwareInfo", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/platformInfo", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/storageInfo", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/update/info", null, "GET", outFileWriter);

			/* service status */

			dumpAdapi(adapiClient, "/v2/service/policy", null, "GET", outFileWriter);
			dumpAdapi(adapiClient, "/v2/service/license/status", null, "GET", outFileWriter);

			/* network status */

			dumpAdapi(adapiClient, "/v2/android.net.ConnectivityManager/getAllNetworks", "{}", "POST", outFileWriter);
			dumpAdapi(adapiClient, "/v2/android.net.ConnectivityManager/getAllNetworkInterfaces", "{}", "POST", outFileWriter);

			/* configuration */

			dumpAdapi(adapiClient, "/v2/security/certs/list", "{\"x-unrestricted\":true}", "POST", outFileWriter);
			dumpAdapi(adapiClient, "/v2/schedule/calendars/list", "{\"x-unrestricted\":true}", "POST", outFileWriter);
			dumpAdapi(adapiClient, "/v2/app/solutions/list", "{\"x-unrestricted\":true}", "POST", outFileWriter);
			dumpAdapi(adapiClient, "/v2/task/exportConfiguration", "{}", "POST", outFileWriter);
			dumpAdapi(adapiClient, "/v2/system/logs/query", "{\"type\":\"ADAPI_EVENT_LOG\"}", "POST", outFileWriter);
		}
		catch(Exception e) { /* consumed here */ }
		finally {

			// The token is expired in finally, so it is given back whether or not the dump
			// finished.
			if(authService != null && magicToken != null) {
				try {
					authService.expireMagicToken("DebugUtil", magicToken);
				} catch (Exception e2) {
					/* ignore */
				}
			}

			if(outFileWriter != null) {
				try {
					outFileWriter.flush();
				} catch (Exception e2) {
					/* ignore */
				}
			}
		}
	}

	private static String toPrettyJsonString(String input)
	{
		try
		{
			// nextValue parses one value, so a reply such as ok or 42 yields a String or Number
			// and this returns null, after which the caller writes the raw text. Objects and
			// arrays come back indented by four spaces.
			Object obj = new JSONTokener(input).nextValue();
			if(obj instanceof JSONObject)
				return ((JSONObject)obj).toString(4);
			if(obj instanceof JSONArray)
				return ((JSONArray)obj).toString(4);
		}
		catch(Exception e) { /* ignore */ }
		return null;
	}

	private static void dumpAdapi(AdapiClient client, String api, String requestJson, String method, Writer writer) {
		try {
			// Success and error replies are written the same way, so a failed endpoint still
			// leaves its reply text under its own heading; the status code is not written.
			client.start(api, requestJson, method, new RESTApiCallbackInterface() {
				public void onSuccess(int code, String responseText) {
					try {
						String prettyJson = toPrettyJsonString(responseText);
						if(prettyJson == null)
							prettyJson = responseText;

						writer.write(String.format("# ADAPI: %s\n\n%s\n\n", api, prettyJson));
					} catch (Exception e) {
						/* ignore */
					}
				}

				public void onError(int code, String responseText) {
					try {
						String prettyJson = toPrettyJsonString(responseText);
						if(prettyJson == null)
							prettyJson = responseText;

						writer.write(String.format("# ADAPI: %s\n\n%s\n\n", api, prettyJson));
					} catch (Exception e) {
						/* ignore */
					}
				}
			});
		}
		catch(Exception e) {
			/* ignore */
		}
	}

	public static void dumpSignagePlayer(Context context, File outDir)
	{
		/*
		 * Figure out the player's files dir path from this package's files dir path.
		 */
		try {
			File externalFilesDir = context.getExternalFilesDir(null);
			// Replaces every occurrence of this package's name in its own external files path with
			// the player's current package name. For example, if this package is
			// com.norrelio.console, .../Android/data/com.norrelio.console/files becomes
			// .../Android/data/com.norrelio.player/files when that is the current name. A null
			// getExternalFilesDir ends in the outer catch.
			File playerExternalFilesDir = new File(externalFilesDir.getPath().replace(context.getPackageName(), PackageManagerCompat.getInstance(context).canonicalToCurrentPackageName("com.norrelio.player")));
			/* run files */
			try {
				// A failed copy of var/run is ignored on its own, so the log files are still
				// copied.
				FileUtils.copyFilesToDir(new File(playerExternalFilesDir, "var/run"), outDir, true);
			} catch (Exception e1) {
				/* ignore */
			}
			/* log files */
			FileUtils.copyFilesToDir(new File(playerExternalFilesDir, "var/log"), outDir, true);
		} catch (Exception e) {
			/* ignore */
		}
	}

	public static void dumpNorreLioCare(Context context, File outDir) {
		try {
			File externalFilesDir = context.getExternalFilesDir(null);
			File norrelioCareExternalFilesDir = new File(externalFilesDir.getPath().replace(context.getPackageName(), PackageManagerCompat.getInstance(context).canonicalToCurrentPackageName("com.norrelio.icareservice")));

			// The output directory is created first; any copy error ends the method silently.
			outDir.mkdirs();

			FileUtils.copyFilesToDir(new File(norrelioCareExternalFilesDir, "log"), outDir, true);

		} catch (Exception e) {
			/* ignore */
		}
	}

	public static void requestBugreport(Context context, File outFile)
	{
		try {
			File outDir = outFile.getParentFile();

			outDir.mkdirs();
			// Deleting first means no old report remains at outFile after a failed or declined
			// request.
			outFile.delete();

			DeviceAdmin dpm = new DeviceAdmin(context);
			BugreportCallbacks cb = new BugreportCallbacks();

			dpm.addCallbacks(cb);

			// The request skips the user consent prompt; if the device refuses it, the latch is
			// aborted at once and nothing is copied.
			if(dpm.requestBugreportEx(DevicePolicyManagerCompat.FLAG_BUGREPORT_SKIP_USER_CONSENT)) {
				/* do not wait for more than 5 minutes */
				long waitTimeout = 5 * 60 * 1000;

				// Waits in 3000 ms slices against a 300000 ms budget, at most 100 slices; a
				// callback's notify ends a slice early, and a true result leaves the loop.
				while (waitTimeout > 0) {
					/* Stop waiting if the destination directory has been removed */
					if(outDir.isDirectory() == false) {
						// Checking each slice means that removing outDir cancels the wait within
						// about three seconds.
						cb.abort();
						break;
					}

					long t = 3000;

					try {
						if (cb.waitUntilDone(t))
							break;
					} catch (InterruptedException ie) {
						// An interrupt ends the wait by aborting, so a report shared afterwards is
						// ignored.
						cb.abort();
						break;
					}

					waitTimeout -= t;
				}
			}
			else {
				cb.abort();
			}

			// Callbacks are removed before the result is read; getData is null unless
			// onBugreportShared came first.
			dpm.removeCallbacks(cb);

			Uri dataUri = cb.getData();

			if(dataUri != null) {
				ContentResolver cr = context.getContentResolver();

				try {
					// The report is read through the content resolver from the shared URI; if the
					// copy fails, the partial file is deleted.
					FileUtils.copyInputStreamToFile(cr.openInputStream(dataUri), outFile.getAbsolutePath(), true);
				} catch (Exception copyEx) {
					/* remove incomplete output file */
					outFile.delete();
				}
			}
		} catch (Exception e) {
			/* ignore */
		}
	}

	/**
	 * Single-use latch: the first of shared, failed, declined or abort sets mDone and wakes the
	 * waiter, and every later event is ignored, so a share that arrives after an abort leaves
	 * mData null. Each method locks this object, which wait and notify require.
	 */
	private static class BugreportCallbacks implements DeviceAdmin.Callbacks {
		private boolean mDone = false;
		private Uri mData = null;

		public synchronized void onBugreportFailed(int errorCode) {
			if (this.mDone == false) {
				this.mDone = true;

				notify();
			}
		}

		public synchronized void onBugreportShared(Uri bugreportUri,
		                                           String bugreportHash) {
			if (this.mDone == false) {
				this.mDone = true;
				this.mData = bugreportUri;

				notify();
			}
		}

		public synchronized void onBugreportSharingDeclined() {
			if (this.mDone == false) {
				this.mDone = true;

				notify();
			}
		}

		public synchronized void abort() {
			if (this.mDone == false) {
				this.mDone = true;

				notify();
			}
		}

		public synchronized boolean isDone() {
			return mDone;
		}

		public synchronized Uri getData() {
			return mData;
		}

		/**
		 * Returns true at once if already done; otherwise it waits up to timeout ms, and a notify,
		 * a timeout or a spurious wakeup all return the current mDone for the caller's loop to
		 * recheck.
		 */
		public synchronized boolean waitUntilDone(long timeout) throws InterruptedException {
			if(this.mDone == false)
				wait(timeout);

			return mDone;
		}
	}
}
