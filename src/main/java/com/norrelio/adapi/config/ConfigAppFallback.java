/*
 * Manages the user preference named "app.fallback", which arrives as entries in a JSONArray and is
 * stored as one JSON object string. Entries may give the value directly or split it over seven
 * alias keys such as "app.fallback.packageName"; these are merged into a single object, with
 * packageName, className and extras adjusted, and written back into the array as one
 * "app.fallback" entry. filterInvalid performs that merge and replaces a value that is not valid
 * JSON with "{}"; isDifferent compares the incoming value with the saved one; apply stores it;
 * exportAsJSONArray reads it back as a name/value entry. The saved value lives in the
 * SharedPreferences file "adapi_servlet" under the key "app_fallback". Every public method except
 * the factory is synchronized on the instance.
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

public class ConfigAppFallback
{
    private final String TAG = "ConfigAppFallback";
    
    public static final String USER_PREF_PREFIX = "app.fallback";
    private static final String APP_FALLBACK = "app.fallback";
    
    /**
     * The third dot-separated part of each key becomes a field name in the merged object, for
     * example "app.fallback.uri" becomes "uri".
     */
    private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>()
    {
        {
            add(APP_FALLBACK + ".packageName");
            add(APP_FALLBACK + ".className");
            add(APP_FALLBACK + ".action");
            add(APP_FALLBACK + ".data");
            add(APP_FALLBACK + ".uri");
            add(APP_FALLBACK + ".type");
            add(APP_FALLBACK + ".extras");
        }
    };
    
    private Context currentContext;
    
    /**
     * Load AppFallback data from shared preferences
     * 
     * @return the saved value, or null if the shared preferences could not be opened
     */
    private String loadSavedAppFallback()
    {
        SharedPreferences sharedPreferences;
        // The file name and the key "app_fallback" must match those used in apply, or exported and
        // compared values will not reflect what was stored.
        sharedPreferences = this.currentContext
            .getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        String saved = null;
        if (sharedPreferences != null)
        {
            // The "{}" default lets isDifferent and exportAsJSONArray treat a never-saved value as
            // an empty JSON object.
            saved = sharedPreferences.getString("app_fallback", "{}");
        }
        else
        {
            Log.e(TAG, "Shared preferences open failed");
        }
        return saved;
    }
    
    /**
     * if user preset contains alias for 'app.fallback',All prefixes(@see APP_FALLBACK)<br/>
     * should be combined to a JSONObject
     * 
     * @param preset
     * @return the combined JSON string, or null if no alias is present
     */
    private String resolveAppFallbackAlias(Map<String, String> preset)
    {
        // Returns null when none of the alias keys is present; otherwise always returns a
        // serialized object, even one with no fields.
        JSONObject appobj = new JSONObject();
        String targetJSON = null;
        // check if any alias key is present
        if (!Collections.disjoint(preset.keySet(), ALIAS_KEY_APP_PREFIX_LIST))
        {
            
            for (Map.Entry<String, String> entrySet : preset.entrySet())
            {
                String key = entrySet.getKey();
                if (ALIAS_KEY_APP_PREFIX_LIST.contains(key))
                {
                    try
                    {
                        // "app.fallback.packageName" splits into "app", "fallback" and
                        // "packageName", so index 2 is the field name.
                        String aliasprefix = key.split("\\.")[2];
                        appobj.put(aliasprefix, entrySet.getValue());
                    }
                    catch (JSONException jsone)
                    {
                        Log.e(TAG, "Resolve user preference failed : " + key);
                    }
                }
            }
            // Remove className if packageName is empty
            if (appobj.optString("packageName").isEmpty())
            {
                try
                {
                    appobj.remove("className");
                }
                catch (Exception e)
                {
                }
            }
            else if (appobj.optString("className").isEmpty()
                && (!appobj.optString("data").isEmpty()
                    || !appobj.optString("uri").isEmpty() || !appobj
                    .optString("action").isEmpty()))
            {
                // If className is empty and one of data uri action have values
                // packagename has to be removed
                try
                {
                    appobj.remove("packageName");
                }
                catch (Exception e)
                {
                }
            }
            // The extras string is removed and re-added only if it parses to a JSON array or
            // object, as a nested structure. A string or number value, or text that fails to
            // parse, leaves extras removed.
            if (!appobj.optString("extras").isEmpty())
            {
                try
                {
                    String jsonString = appobj.getString("extras");
                    appobj.remove("extras");
                    Object json = new JSONTokener(jsonString).nextValue();
                    if (json instanceof JSONArray)
                    {
                        appobj.put("extras", new JSONArray(jsonString));
                    }
                    else if (json instanceof JSONObject)
                    {
                        appobj.put("extras", new JSONObject(jsonString));
                    }
                }
                catch (Exception e)
                {
                }
            }
            targetJSON = appobj.toString();
            Log.d(TAG, "appobj:" + targetJSON);
        }
        return targetJSON;
    }
    
    /**
     * All different prefixes related to `app.fallback`
     * 
     * @param preset
     * @return key-value map of the main and sub prefixes related to
     *         `app.fallback`
     */
    private Map<String, String> resolveAliasToMap(Map<String, String> preset)
    {
        // An explicit "app.fallback" entry wins and alias keys are then ignored. When neither is
        // present an empty map is returned, not null.
        if (null == preset)
        {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        if (preset.get(APP_FALLBACK) != null)
        {
            result.put(APP_FALLBACK, preset.get(APP_FALLBACK));
        }
        else if (this.resolveAppFallbackAlias(preset) != null)
        {
            result.put(APP_FALLBACK, this.resolveAppFallbackAlias(preset));
        }
        return result;
    }
    
    private JSONArray resolveAlias(JSONArray preset)
    {
        
        // Holds only "app.fallback" and alias entries, or null when there are none.
        Map<String, String> presetData = fetchUserPrefToMap(preset);
        // exclude undesired user prefs
        if (null != presetData)
        {
            Map<String, String> filteredMap = resolveAliasToMap(presetData);
            if (null != filteredMap)
            {
                
                // Writes the merged or explicit value into the array under "app.fallback".
                for (String key : filteredMap.keySet())
                {
                    preset = JSONUtil.putUserPrefValue(preset, key,
                        filteredMap.get(key));
                }
                // Removes every original key not kept in filteredMap, which drops all alias
                // entries, so the array ends with at most one fallback entry.
                for (String prev : presetData.keySet())
                {
                    if (!filteredMap.keySet().contains(prev))
                    {
                        preset = JSONUtil.removeUserPref(preset, prev);
                    }
                }
            }
        }
        return preset;
    }
    
    /**
     * Fetch user preferences for `app.fallback`
     * 
     * @param incomingPref
     * @return the matching preferences, or null if there are none
     */
    private Map<String, String> fetchUserPrefToMap(JSONArray incomingPref)
    {
        Map<String, String> presetData;
        // The conversion may yield null, which is passed through unchanged.
        presetData = JSONUtil.convertJSONArrayToMap(incomingPref);
        if (null != presetData)
        {
            Iterator<Map.Entry<String, String>> iterator = presetData
                .entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> e = iterator.next();
                String key = e.getKey();
                // Keeps only "app.fallback" and the seven alias keys; all other preferences are
                // discarded from this map.
                if (!APP_FALLBACK.equals(key)
                    && !ALIAS_KEY_APP_PREFIX_LIST.contains(key))
                {
                    iterator.remove();
                }
            }
            // An empty result becomes null so callers need only one null check.
            if (presetData.size() <= 0)
            {
                presetData = null;
            }
        }
        return presetData;
    }
    
    public static ConfigAppFallback newInstance(Context context)
    {
        return new ConfigAppFallback(context);
    }
    
    private ConfigAppFallback(Context context)
    {
        this.currentContext = context;
    }
    
    /**
     * Resolves aliases and replaces an invalid `app.fallback` value with an empty object
     * 
     * @param preset
     */
    synchronized public JSONArray filterInvalid(JSONArray preset)
    {
        // Aliases are merged first so validation sees the single combined value.
        preset = resolveAlias(preset);
        Map<String, String> presetData = fetchUserPrefToMap(preset);
        if (null != presetData)
        {
            String value = presetData.get(APP_FALLBACK);
            if (!JSONUtil.isValidJSONString(value))
            {
                Log.d(TAG, "Invalid json data:" + value);
                // An invalid value is replaced by an empty object instead of being removed.
                preset = JSONUtil.putUserPrefValue(preset, APP_FALLBACK, "{}");
            }
        }
        return preset;
    }
    
    synchronized public JSONArray exportAsJSONArray()
    {
        JSONArray jsonArray = new JSONArray();
        try
        {
            // If the preferences could not be opened the saved value is null, and org.json drops a
            // null put, so the entry then has no "value".
            JSONObject json = new JSONObject("{}");
            json.put("name", APP_FALLBACK).put("value",
                loadSavedAppFallback());
            jsonArray.put(json);
            
        }
        catch (JSONException jsonexc)
        {
            Log.e(TAG, "'export preference to JSONArray failed; value : "
                + loadSavedAppFallback());
        }
        return jsonArray;
    }
    
    /**
     * Returns true for any input, including null.
     */
    synchronized public boolean needRestart(JSONArray preset)
    {
        return true;
    }
    
    synchronized public boolean isDifferent(JSONArray preset)
    {
        boolean result = false;
        try
        {
            String newAppFallBackValue = null;
            Map<String, String> presetData = fetchUserPrefToMap(preset);
            if (null != presetData)
            {
                Map<String, String> filteredMap = resolveAliasToMap(presetData);
                if (null != filteredMap)
                {
                    newAppFallBackValue = filteredMap.get(APP_FALLBACK);
                    // True only when a value is present and JSONUtil.compareUserPref reports it
                    // differs from the saved object. A value that does not parse as a JSON object
                    // raises JSONException and yields false.
                    result = (null != newAppFallBackValue)
                        ? !JSONUtil.compareUserPref(
                            new JSONObject(loadSavedAppFallback()),
                            new JSONObject(newAppFallBackValue))
                        : false;
                }
            }
        }
        catch (JSONException e)
        {
            result = false;
        }
        return result;
    }
    
    synchronized public void apply(JSONArray preset)
    {
        // Aliases are not merged here, so an array holding only alias keys is logged and not
        // stored; filterInvalid has to run first.
        Map<String, String> userpref = fetchUserPrefToMap(preset);
        if (null != userpref && userpref.get(APP_FALLBACK) != null)
        {
            SharedPreferences sharedPreferences = this.currentContext
                .getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("app_fallback", userpref.get(APP_FALLBACK));
                // SharedPreferences.Editor.apply commits asynchronously and does not report
                // failure.
                editor.apply();
            }
        }
        else
        {
            Log.e(TAG, "Value is null , not update AppFallback");
        }
    }
}
