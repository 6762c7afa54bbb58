/*
 * Stores per-app settings in named groups called keys, each a separate Android SharedPreferences
 * file named by the URL-encoded key behind a fixed prefix, and serves them over GET and POST.
 * handleRequest checks the access token, then routes by path: one segment lists, creates or
 * deletes keys, and two segments read or change settings inside the key named by the first
 * segment. The get and post handlers first check that the key's XML file exists under the app's
 * shared_prefs directory, so a key must be created with new before it can hold settings. Values
 * are returned as boolean, double, long or string, and any other stored type is reported as null.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppSettingsServlet extends AdapiServlet {

	private static final String TAG = "AdapiAppSettingsServlet";
	private static final boolean DEBUG = false;

	private static final String FUNCTION_IS_NOT_SUPPORTED = "function is not supported";

	/**
	 * Used both when a key's store file is missing and when a setting name is absent from an
	 * existing key.
	 */
	private static final String KEY_DOES_NOT_EXIST = "INVALID_NAME";
	private static final String VALUE_TYPE_IS_INVALID = "INVALID_VALUE";

	/**
	 * Writes only when DEBUG is true; with the constant false these calls emit nothing, while Loge
	 * always logs.
	 */
	private static void Logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
	private static void Loge(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * URL-encoding lets any key text form a single file name, e.g. "my app/1" becomes
	 * adapi_app_settings_key_my+app%2F1; if encoding throws, the raw key is appended instead.
	 */
	private static String getPreferenceName(String key) {
		String res = null;
		try {
			res = "adapi_app_settings_key_" + URLEncoder.encode(key, "UTF-8");
		} catch (Exception e) {
			res = "adapi_app_settings_key_" + key;
		}
		return res;
	}

	private File getPreferencesDir() {
		// Android keeps SharedPreferences XML files in shared_prefs under the app data directory,
		// so a key's file here is how the handlers tell whether the key exists.
		return new File(serverContext.getApplicationInfo().dataDir, "shared_prefs");
	}

	private File getPreferencesFile(String key) {
		// Must match the name getSharedPreferences receives for the same key, plus .xml, or the
		// existence checks would miss stores that are present.
		String keyname = getPreferenceName(key) + ".xml";
		return new File(getPreferencesDir(), keyname);
	}

	/**
	 * List all keys.
	 */
	private JSONObject norrelioListKeys(JSONObject jsonParams) throws JSONException, IOException {
		JSONObject key = null;
		JSONArray keys = new JSONArray();
		File preference_dir = getPreferencesDir();
		// Names are rebuilt from file names and so stay URL-encoded:
		// adapi_app_settings_key_my+app%2F1.xml is listed as my+app%2F1. Other preference files of
		// the app fail the prefix test and are skipped.
		for (File f : preference_dir.listFiles()) {
			if (f.isDirectory()) continue;
			String keyname = f.getName();
			if (!keyname.startsWith("adapi_app_settings_key_")) continue;
			// Cutting at the last dot strips the .xml suffix.
			keyname = keyname.substring(0, keyname.lastIndexOf(".")); // remove ".xml"
			// 23 is the length of the prefix adapi_app_settings_key_.
			keyname = keyname.substring(23); // remove "adapi_app_settings_key_"
			try {
				key = new JSONObject();
				key.put("key", keyname);
				keys.put(key);
			} catch (Exception ex) {
				continue;
			}
		}
		return new JSONObject().put("keys", keys);
	}

	/**
	 * Create a new key.
	 */
	private JSONObject norrelioNewKey(JSONObject jsonParams) throws JSONException, IOException {
		String key = JSONUtil.getString(jsonParams, "key");
		// A missing or empty key gets an error object without touching storage.
		if (key != null && key.length() > 0) {
			// Opening the store and committing a clear sets up the key's preferences; for a key
			// that already exists this empties every setting it holds. commit writes
			// synchronously, unlike the apply calls in the post handler.
			SharedPreferences preferences = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		} else {
			Loge("norrelioNewKey(): key is null");
			return new JSONObject("{'error':'json format error'}");
		}
		return new JSONObject("{}");
	}

	/**
	 * Delete a key.
	 */
	private JSONObject norrelioDeleteKey(JSONObject jsonParams) throws JSONException, IOException {
		String key = JSONUtil.getString(jsonParams, "key");
		// Only a null key is rejected here, and the key public is refused before any storage is
		// touched.
		if (key == null) {
			Loge("norrelioNewKey(): key is null");
			return new JSONObject("{'error':'json format error'}");
		} else if ("public".equals(key)) {
			Loge("norrelioNewKey(): Key \"public\" can not be deleted");
			return new JSONObject("{'error':'Key \"public\" can not be deleted'}");
		} else {
			// Clearing empties the SharedPreferences object for this name as well as its file;
			// deleting the XML file is what makes list and the existence checks stop seeing the
			// key.
			SharedPreferences preferences = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();

			File preference_file = getPreferencesFile(key);
			preference_file.delete();
		}
		return new JSONObject("{}");
	}

	/**
	 * Get settings of an APP.
	 */
	private JSONObject norrelioGetSettings(String key, String name, NorreLioRequest request) throws JSONException, IOException {
		JSONObject retval = null;
		JSONArray array = null;
		JSONObject jsonParams = request.params;

		String paramsString = null;
		if (jsonParams != null) {
			paramsString = jsonParams.toString();
		}
		Logd("norrelioGetSettings(): name = " + name + ", key = " + key + ", jsonParams = " + paramsString);
		// A key without its XML file gives 404 with the key echoed and INVALID_NAME.
		if (!getPreferencesFile(key).exists()) {
			request.response.setStatus(404);
			Logd("norrelioGetSettings(): Key does not exist. key = " + key);
			return new JSONObject()
					.put("key", key)
					.put("error", KEY_DOES_NOT_EXIST);
		} else {
			SharedPreferences preferences = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			// The name all returns every setting of the key as a settings array, so a setting
			// actually called all can only be read through this listing.
			if ("all".equals(name)) {
				array = new JSONArray();
				Map<String, ?> all_keyvalue = preferences.getAll();
				Set<String> all_keys = all_keyvalue.keySet();
				for (Iterator it=all_keys.iterator(); it.hasNext(); ) {
					String temp_key = (String)it.next();
					Object temp_value = all_keyvalue.get(temp_key);
					Logd("temp_key = " + temp_key + ", temp_value = " + temp_value);
					// Empty names are skipped. Boolean stays boolean, Float and Double become
					// double, other Numbers such as Integer or Long become long, String stays a
					// string, and any other type, e.g. a string set, is reported as null.
					if (temp_key == null || temp_key.length() <= 0) {
						continue;
					} else if (temp_value instanceof Boolean) {
						array.put(new JSONObject()
								.put("name", temp_key)
								.put("value", ((Boolean) temp_value).booleanValue())
						);
					} else if ((temp_value instanceof Double) || (temp_value instanceof Float)) {
						array.put(new JSONObject()
								.put("name", temp_key)
								.put("value", ((Number) temp_value).doubleValue())
						);
					} else if (temp_value instanceof Number) {
						array.put(new JSONObject()
								.put("name", temp_key)
								.put("value", ((Number) temp_value).longValue())
						);
					} else if (temp_value instanceof String) {
						array.put(new JSONObject()
								.put("name", temp_key)
								.put("value", (String)temp_value)
						);
					} else {
						array.put(new JSONObject()
								.put("name", temp_key)
								.put("value", JSONObject.NULL)
						);
					}
				}
				retval = new JSONObject().put("settings", array);
			} else if (preferences.contains(name)) {
				Map<String, ?> all_keyvalue = preferences.getAll();
				Object temp_value = all_keyvalue.get(name);
				Logd("temp_key = " + name + ", temp_value = " + temp_value);
				if (temp_value instanceof Boolean) {
					retval = new JSONObject()
							.put("name", name)
							.put("value", ((Boolean) temp_value).booleanValue())
					;
				} else if ((temp_value instanceof Double) || (temp_value instanceof Float)) {
					retval = new JSONObject()
							.put("name", name)
							.put("value", ((Number) temp_value).doubleValue())
					;
				} else if (temp_value instanceof Number) {
					retval = new JSONObject()
							.put("name", name)
							.put("value", ((Number) temp_value).longValue())
					;
				} else if (temp_value instanceof String) {
					retval = new JSONObject()
							.put("name", name)
							.put("value", (String)temp_value)
					;
				} else {
					retval = new JSONObject()
							.put("name", name)
							.put("value", JSONObject.NULL)
					;
				}
			} else {
				// An unknown name inside an existing key gives 404 with a null value and
				// INVALID_NAME.
				request.response.setStatus(404);
				Logd("norrelioGetSettings(): Settings does not exist. name = " + name);
				retval = new JSONObject()
						.put("name", name)
						.put("value", JSONObject.NULL)
						.put("error", KEY_DOES_NOT_EXIST);
			}
		}
		return retval;
	}

	/**
	 * Create/Update/Delete settings of an APP.
	 */
	private JSONObject norrelioPostSettings(String key, String operation, NorreLioRequest request) throws JSONException, IOException, ServletException {
		JSONObject retval = null;

		JSONObject jsonParams = request.params;

		Logd("norrelioPostSettings(): operation = " + operation + ", key = " + key);

		// Every operation needs the key's file to exist, so an unknown operation on a missing key
		// gets this 404 rather than the ServletException below.
		if (!getPreferencesFile(key).exists()) {
			request.response.setStatus(404);
			Logd("norrelioPostSettings(): Key does not exist. key = " + key);
			return new JSONObject()
					.put("key", key)
					.put("error", KEY_DOES_NOT_EXIST);
		} else {
			SharedPreferences preferences = serverContext.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
			// new writes each entry's default member, creating the name or overwriting any value
			// it has, whereas update reads value and changes only names that already exist.
			if ("new".equals(operation)) {
				JSONArray settings = JSONUtil.getJSONArray(jsonParams, "settings");
				// A missing settings array counts as empty, giving {"settings":[]} with nothing
				// written.
				settings = (settings == null) ? new JSONArray("[]") : settings;
				JSONArray array = new JSONArray();
				if (settings.length() > 0) {
					SharedPreferences.Editor editor = preferences.edit();
					for (int i = 0; i < settings.length(); i++) {
						JSONObject entry = JSONUtil.getJSONObject(settings, i);
						// Entries that are not objects or lack a non-empty name are skipped
						// without a result entry, so the reply array can be shorter than the
						// request array.
						if (entry == null) continue;
						String temp_key = JSONUtil.getString(entry, "name");
						if (temp_key == null || temp_key.length() <= 0) continue;
						Object temp_value = JSONUtil.getJavaObject(entry, "default");
						if (temp_value instanceof Boolean) {
							boolean temp_value_boolean = ((Boolean) temp_value).booleanValue();
							editor.putBoolean(temp_key, temp_value_boolean);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_boolean)
							);
						} else if ((temp_value instanceof Double) || (temp_value instanceof Float)) {
							// Fractional numbers are stored as float, so 0.1 is kept as the
							// nearest float and echoed as 0.10000000149011612.
							float temp_value_float = ((Number) temp_value).floatValue();
							editor.putFloat(temp_key, temp_value_float);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_float)
							);
						} else if (temp_value instanceof Number) {
							// Other numbers go through longValue and putLong, so they are read
							// back later as long.
							long temp_value_long = ((Number) temp_value).longValue();
							editor.putLong(temp_key, temp_value_long);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_long)
							);
						} else if (temp_value instanceof String) {
							String temp_value_string = (String) temp_value;
							editor.putString(temp_key, temp_value_string);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_string)
							);
						} else {
							// Values of no recognised type are not written and are reported with
							// INVALID_VALUE.
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", JSONObject.NULL)
									.put("error", VALUE_TYPE_IS_INVALID)
							);
						}
					}
					// apply commits the whole batch to memory at once and writes the file in the
					// background, so a later read on this store sees the new values.
					editor.apply();
				}
				retval = new JSONObject().put("settings", array);
			} else if ("delete".equals(operation)) {
				// delete removes the single name given in the params; a name that is absent or
				// missing still returns {} without an error.
				String temp_key = JSONUtil.getString(jsonParams, "name");
				if (temp_key != null && preferences.contains(temp_key)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove(temp_key);
					editor.apply();
				}
				retval = new JSONObject("{}");
			} else if ("update".equals(operation)) {
				JSONArray settings = JSONUtil.getJSONArray(jsonParams, "settings");
				settings = (settings == null) ? new JSONArray("[]") : settings;
				JSONArray array = new JSONArray();
				if (settings.length() > 0) {
					SharedPreferences.Editor editor = preferences.edit();
					for (int i = 0; i < settings.length(); i++) {
						JSONObject entry = JSONUtil.getJSONObject(settings, i);
						if (entry == null) continue;
						String temp_key = JSONUtil.getString(entry, "name");
						if (temp_key == null || temp_key.length() <= 0) continue;
						Object temp_value = JSONUtil.getJavaObject(entry, "value");
						// Presence is checked against the values stored before this batch, so
						// update never creates a name and unknown names get INVALID_NAME.
						if (!preferences.contains(temp_key)) {
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", JSONObject.NULL)
									.put("error", KEY_DOES_NOT_EXIST)
							);
						} else if (temp_value instanceof Boolean) {
							boolean temp_value_boolean = ((Boolean) temp_value).booleanValue();
							editor.putBoolean(temp_key, temp_value_boolean);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_boolean)
							);
						} else if ((temp_value instanceof Double) || (temp_value instanceof Float)) {
							float temp_value_float = ((Number) temp_value).floatValue();
							editor.putFloat(temp_key, temp_value_float);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_float)
							);
						} else if (temp_value instanceof Number) {
							long temp_value_long = ((Number) temp_value).longValue();
							editor.putLong(temp_key, temp_value_long);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_long)
							);
						} else if (temp_value instanceof String) {
							String temp_value_string = (String) temp_value;
							editor.putString(temp_key, temp_value_string);
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", temp_value_string)
							);
						} else {
							array.put(new JSONObject()
									.put("name", temp_key)
									.put("value", JSONObject.NULL)
									.put("error", VALUE_TYPE_IS_INVALID)
							);
						}
					}
					editor.apply();
				}
				retval = new JSONObject().put("settings", array);
			} else {
				// Any operation other than new, delete or update on an existing key ends here.
				throw new ServletException(String.format("%s does not support %s %s", TAG, "POST", request.request.getPathInfo()));
			}
		}
		return retval;
	}

	@Override
	public void handleRequest(NorreLioRequest request) throws Exception {
		//check accesstoken
		if (!verifyAccessToken(request.access_token)) {
			// A rejected token gets 403 and an error reply, and no handler runs.
			request.response.setStatus(403);
			request.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}

		final String method = request.request.getMethod();
		final List<String> pathsegs = request.getPathSegments();
		switch (method) {
			case "POST":
				switch (pathsegs.size()) {
					case 2:
						// Two segments are key then operation, e.g. POST /myapp/update calls
						// norrelioPostSettings("myapp", "update", request).
						request.reply(norrelioPostSettings(pathsegs.get(0), pathsegs.get(1), request));
						return;
					case 1:
						// A single segment other than delete or new falls through to default and
						// then to the ServletException.
						switch (pathsegs.get(0)) {
							case "delete":
								request.reply(norrelioDeleteKey(request.params));
								return;
							case "new":
								request.reply(norrelioNewKey(request.params));
								return;
						}
					default:
				}
				break;
			case "GET":
				switch (pathsegs.size()) {
					case 2:
						// GET /myapp/all lists every setting of myapp, GET /myapp/volume reads
						// one, and GET /list lists the keys.
						request.reply(norrelioGetSettings(pathsegs.get(0), pathsegs.get(1), request));
						return;
					case 1:
						switch (pathsegs.get(0)) {
							case "list":
								request.reply(norrelioListKeys(request.params));
								return;
						}
					default:
				}
				break;
		}

		// Reached for methods other than GET and POST and for unmatched paths or segment counts.
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, request.request.getPathInfo()));
	}

}
