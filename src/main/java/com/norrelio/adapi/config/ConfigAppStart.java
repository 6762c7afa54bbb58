/*
 * Normalizes the launch target carried in a preference array of name/value entries and stores it
 * as one JSON string in the private "adapi_servlet" SharedPreferences under "app_start". The
 * target may arrive as a literal "app.start" entry, as separate "app.start.*" fields, or as
 * "content.*" server settings. resolveAlias folds these into a single "app.start" entry, and
 * filterInvalid also replaces invalid JSON there with "{}". isDifferent compares the folded value
 * with the stored one, apply stores the literal "app.start" entry, and exportAsJSONArray reports
 * the stored value; public methods synchronize on the instance.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigAppStart {
    public static final String USER_PREF_PREFIX = "app.start";

    private static final String APP_START = "app.start";
    /**
     * Alias keys that each carry one field of the launch object; the field name is the third
     * dot-separated segment of the key.
     */
    private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>() {{
        add("app.start.packageName");
        add("app.start.className");
        add("app.start.action");
        add("app.start.data");
        add("app.start.uri");
        add("app.start.type");
        add("app.start.extras");
    }};
    private final String TAG = "ConfigAppStart";
    /**
     * Alias keys that describe a launch from a server URL instead of a named app.
     */
    private static final List<String> ALIAS_KEY_CONTENT_PREFIX_LIST = new ArrayList<String>() {{
        add("content.bootFromServer");
        add("content.serverUrl");
    }};

    private Context currentContext;

    private ConfigAppStart(Context context) {
        currentContext = context;
    }

    public static ConfigAppStart newInstance(Context context) {
        return new ConfigAppStart(context);
    }

    /**
     * Returns the stored JSON, "{}" when nothing has been stored yet, or null when the preferences
     * cannot be opened.
     */
    private String loadSavedAppStart() {
        String savedAppStart = null;
        SharedPreferences sharedPreferences =
                currentContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            savedAppStart = sharedPreferences.getString("app_start", "{}");
        } else {
            Log.e(TAG, "Shared preferences open failed");
        }
        return savedAppStart;
    }

    /**
     * Builds a launch object from the app.start.* aliases present in pref, or returns null when
     * none is present. Entries with other keys are ignored.
     */
    private String resolveAppStartAlias(Map<String, String> pref) {
        String appobj = null;
        if (!Collections.disjoint(pref.keySet(), ALIAS_KEY_APP_PREFIX_LIST)) {
            JSONObject jo = new JSONObject();
            for (Map.Entry entry : pref.entrySet()) {
                String key = (String) entry.getKey();
                if (ALIAS_KEY_APP_PREFIX_LIST.contains(key)) {
                    try {
                        // Splitting "app.start.packageName" on dots gives the field name
                        // "packageName" as element 2.
                        jo.put(key.split("\\.")[2], entry.getValue());
                    } catch (JSONException je) {
                        Log.e(TAG, "Resolve user preference failed : " + key);
                    }
                }
            }

            // optString yields "" for absent keys. Without a package, className is dropped. With a
            // package but no className, packageName is dropped if any of data, uri or action is
            // set. Example: packageName "p" with action "a" leaves only action "a".
            try {
                if (jo.optString("packageName").isEmpty()) {
                    jo.remove("className");
                } else if (jo.optString("className").isEmpty() && (!jo.optString("data").isEmpty() || !jo.optString("uri").isEmpty() || !jo.optString("action").isEmpty())) {
                    jo.remove("packageName");
                }
            } catch (Exception e) {

            }

            // extras arrives as text and is replaced by the parsed array or object. Because the
            // string is removed first, extras that parse to anything else, or fail to parse, are
            // left out of the result.
            if (!jo.optString("extras").isEmpty()) {
                try {
                    String extrasArry = jo.getString("extras");
                    jo.remove("extras");
                    Object json = new JSONTokener(extrasArry).nextValue();
                    if (json instanceof JSONArray) {
                        jo.put("extras", new JSONArray(extrasArry));
                    } else if (json instanceof JSONObject) {
                        jo.put("extras", new JSONObject(extrasArry));
                    }
                } catch (Exception e) {

                }

            }
            appobj = jo.toString();
            Log.d(TAG, "appobj:" + appobj);
        }
        return appobj;
    }


    /**
     * Returns null when no content.* key is present. Otherwise it returns "{}" unless
     * bootFromServer parses as true, in which case it returns a fixed player launch that views
     * serverUrl, which is "" if that key is absent.
     */
    private String resolveContentAlias(Map<String, String> pref) {
        String contentObj = null;
        if (!Collections.disjoint(pref.keySet(), ALIAS_KEY_CONTENT_PREFIX_LIST)) {
            JSONObject jo = new JSONObject();
            String serverUrl = "";
            boolean bootFromServer = false;
            for (Map.Entry entry : pref.entrySet()) {
                String key = (String) entry.getKey();
                if ("content.bootFromServer".equals(key)) {
                    // Boolean.parseBoolean accepts "true" in any letter case; any other text, or
                    // null, gives false.
                    bootFromServer = Boolean.parseBoolean((String) entry.getValue());
                } else if ("content.serverUrl".equals(key)) {
                    serverUrl = (String) entry.getValue();
                }
            }
            if (bootFromServer) {
                try {
                    jo.put("packageName", "com.norrelio.player");
                    jo.put("className", "com.norrelio.player.SmilActivity");
                    jo.put("action", "android.intent.action.VIEW");
                    jo.put("uri", serverUrl);
                } catch (JSONException e) {
                    Log.e(TAG, "Generate server smil app start failed");
                }
            }
            contentObj = jo.toString();

        }

        return contentObj;
    }

    /*
       @Return A map of keys without alias
    */
    private Map<String, String> resolveAliasToMap(Map<String, String> pref) {
        // Precedence is a literal app.start entry, then the app.start.* aliases, then the
        // content.* aliases; each resolver is called a second time to fetch its value once it
        // proves non-null. A null pref gives null, and a map with none of these keys gives an
        // empty map.
        if (pref == null) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        if (pref.get(USER_PREF_PREFIX) != null) {
            result.put(USER_PREF_PREFIX, pref.get(USER_PREF_PREFIX));
        } else if (resolveAppStartAlias(pref) != null) {
            result.put(USER_PREF_PREFIX, resolveAppStartAlias(pref));
        } else if (resolveContentAlias(pref) != null) {
            result.put(USER_PREF_PREFIX, resolveContentAlias(pref));
        }
        return result;
    }

    /**
     * Rewrites the array so the folded app.start value replaces its alias entries. Keys outside
     * this config are never touched, because inMap holds only app.start and alias keys; an array
     * with none of them is returned unchanged.
     */
    private JSONArray resolveAlias(JSONArray preferences) {
        Map<String, String> inMap = fetchUserPrefToMap(preferences);
        if (inMap != null) {
            Map<String, String> outMap = resolveAliasToMap(inMap);
            if (outMap != null) {
                for (String key : outMap.keySet()) {
                    preferences = JSONUtil.putUserPrefValue(preferences, key, outMap.get(key));
                }
                // Example: entries app.start.packageName and app.start.className become one
                // app.start entry holding both fields, and the two alias entries are removed here.
                for (String key : inMap.keySet()) {
                    if (!outMap.keySet().contains(key)) {
                        preferences = JSONUtil.removeUserPref(preferences, key);
                    }
                }
            }
        }
        return preferences;
    }

    /**
     * Keeps only the app.start and alias entries of the array, or returns null when none remain,
     * which callers take as nothing to do for this config.
     */
    private Map<String, String> fetchUserPrefToMap(JSONArray preferences) {
        Map<String, String> pref = JSONUtil.convertJSONArrayToMap(preferences);
        if (pref != null) {
            Iterator<Map.Entry<String, String>> iterator = pref.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().getKey();
                if (!USER_PREF_PREFIX.equals(key) && !ALIAS_KEY_APP_PREFIX_LIST.contains(key) && !ALIAS_KEY_CONTENT_PREFIX_LIST.contains(key)) {
                    iterator.remove();
                }
            }
            if (pref.size() <= 0) {
                pref = null;
            }
        }
        return pref;
    }

    /**
     * Works on the folded array, so only the app.start value is checked; a value that is not valid
     * JSON is reset to "{}".
     */
    public synchronized JSONArray filterInvalid(JSONArray value) {
        JSONArray preferences = resolveAlias(value);
        Map<String, String> pref = fetchUserPrefToMap(preferences);
        if (pref != null) {
            String testStr = pref.get(USER_PREF_PREFIX);
            if (!JSONUtil.isValidJSONString(testStr)) {
                Log.d(TAG, "Invalid json data:" + testStr);
                preferences = JSONUtil.putUserPrefValue(preferences, USER_PREF_PREFIX, "{}");
            }
        }
        return preferences;
    }

    /**
     * Produces a single entry named app.start whose value is the stored JSON string.
     */
    public synchronized JSONArray exportAsJSONArray() {
        JSONArray results = new JSONArray();
        try {
            JSONObject json = new JSONObject("{}");
            json.put("name", APP_START).put("value", loadSavedAppStart());
            results.put(json);
        } catch (JSONException e) {
            Log.e(TAG, "'export preference to JSONArray failed; value : " + loadSavedAppStart());
        }
        return results;
    }


    /**
     * Returns false when the array holds none of this config's keys, when no app.start value can
     * be derived, or when either side fails to parse as a JSON object.
     */
    public synchronized boolean isDifferent(JSONArray value) {
        boolean isDifferent = false;
        try {
            Map<String, String> pref = fetchUserPrefToMap(value);
            if (pref != null) {
                Map<String, String> result = resolveAliasToMap(pref);
                if (result != null && result.get(USER_PREF_PREFIX) != null) {
                    isDifferent = !JSONUtil.compareUserPref(new JSONObject(loadSavedAppStart()), new JSONObject(result.get(USER_PREF_PREFIX)));
                }
            }
        } catch (JSONException je) {

        }
        return isDifferent;
    }

    public synchronized boolean needRestart(JSONArray value) {
        // Any change to the launch target is reported as needing a restart, whatever the value.
        return true;
    }

    /**
     * Reads only the literal app.start entry, so an array that carries just aliases logs an error
     * and stores nothing. Running it through filterInvalid first folds the aliases into that
     * entry.
     */
    public synchronized void apply(JSONArray value) {
        Map<String, String> pref = fetchUserPrefToMap(value);
        if (pref != null && pref.get(USER_PREF_PREFIX) != null) {
            SharedPreferences sharedPreferences = currentContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("app_start", pref.get(USER_PREF_PREFIX));
                // The in-memory value is visible to later reads right away, while the disk write
                // happens asynchronously.
                editor.apply();
            }
        } else {
            Log.e(TAG, "Value is null , not update AppStart");
        }
    }
}
