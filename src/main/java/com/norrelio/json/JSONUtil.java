/*
 * Wraps org.json reads so that a missing key, a bad index or a value the library can't convert
 * comes back as null or a caller-supplied default instead of an exception. It also handles "user
 * pref" arrays, which are JSONArrays of objects holding a "name" and a "value". Their readers
 * build on the null-returning getters. Their writers find entries by exact name or by name prefix
 * through two private index finders, then either change the given array in place or build a new
 * one. Conversion helpers move data between name/value arrays, flat JSONObjects and Maps, and the
 * jsonStringify overloads render primitives and arbitrary values as JSON text; every method is
 * static and no state is shared.
 */
package com.norrelio.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Null-safe helpers for reading and building JSON objects and name/value arrays.
 */
public final class JSONUtil {
    
    /**
     * Accepts JSON text, a JSONObject or a name/value JSONArray and returns a new flat JSONObject.
     * Text is parsed first with JSONTokener.nextValue, and a parse failure is swallowed, so
     * unparseable text (or text that parses to a plain string or number) falls through to the null
     * return.
     */
    public static JSONObject getObjectFromArrayOrObjectOrString(Object eventData) {
        if (eventData instanceof String) {
            try {
                eventData = new JSONTokener((String) eventData).nextValue();
            } catch (Exception ex) {
            }
        }
        if (eventData instanceof JSONObject) {
            JSONObject newobj = new JSONObject();
            JSONObject eventDataObj = (JSONObject) eventData;

            // Copies key by key into a fresh top-level object, so later puts on the result don't
            // touch the caller's object.
            Iterator<String> keys = eventDataObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    newobj.put(key, eventDataObj.opt(key));
                } catch (Exception ex) {
                }
            }
            return newobj;
        }
        else if (eventData instanceof JSONArray) {
            JSONObject newobj = new JSONObject();
            JSONArray eventDataArr = (JSONArray) eventData;

            for (int i = 0; i < eventDataArr.length(); i++) {
                JSONObject entry = eventDataArr.optJSONObject(i);

                // Entries that aren't objects, or whose "name" isn't a String, are skipped. A
                // later entry with the same name overwrites an earlier one:
                // [{"name":"a","value":1},{"name":"a","value":2}] gives {"a":2}. An entry with no
                // "value" passes null to put, which in org.json removes the key.
                if (entry != null && entry.opt("name") instanceof String) {
                    try {
                        newobj.put((String) entry.opt("name"), entry.opt("value"));
                    } catch (Exception ex) {
                    }
                }
            }
            return newobj;
        }
        else {
            return null;
        }
    }
    
    
    /**
     * Delegates to the boxed overload and uses null there as the signal for "absent or
     * unreadable".
     */
    public static long getLong(JSONObject json, String name, long defValue) {
        Long result = getLong(json, name);
        return result != null ? result.longValue() : defValue;
    }
    
    
    /**
     * The json argument must be non-null, since only JSONException is caught; a missing key or
     * non-numeric value yields null.
     */
    public static Long getLong(JSONObject json, String name) {
        Long result = null;
        try {
            result = new Long(json.getLong(name));
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * Same null-on-failure pattern for int values; getBoolean relies on it for its numeric
     * fallback.
     */
    public static Integer getInteger(JSONObject json, String name) {
        Integer result = null;
        try {
            result = json.getInt(name);
        } catch (JSONException e) {
        }
        return result;
    }


    public static boolean getBoolean(JSONObject json, String name, boolean defValue) {
        Boolean result = getBoolean(json, name);
        return result != null ? result.booleanValue() : defValue;
    }


    public static Boolean getBoolean(JSONObject json, String name) {
        Boolean result = null;
        try {
            // getBoolean throws for a value that isn't a boolean, which sends control to the
            // fallback. With "flag":2 the result is true, with 0 or -3 false, and with "flag":"x"
            // it is null.
            result = json.getBoolean(name);
        } catch (JSONException e) {
            // fall back to a numeric value, where anything above 0 counts as true
            Integer intObj = getInteger(json, name);
            if (intObj != null) {
                result = intObj.intValue() > 0;
            }
        }
        return result;
    }


    public static String getString(JSONObject json, String name, String defValue) {
        String result = getString(json, name);
        return result != null ? result : defValue;
    }


    public static String getString(JSONObject json, String name) {
        String result = null;
        try {
            result = json.getString(name);
        } catch (JSONException e) {
        }
        return result;
    }
    

    /**
     * Returns the raw stored value, which for an explicit JSON null is JSONObject.NULL rather than
     * Java null.
     */
    public static Object getJavaObject(JSONObject json, String name) {
        Object result = null;
        try {
            result = json.get(name);
        } catch (JSONException e) {
        }
        return result;
    }


    public static JSONObject getJSONObject(JSONObject json, String name) {
        JSONObject result = null;
        try {
            result = json.getJSONObject(name);
        } catch (JSONException e) {
        }
        return result;
    }
    

    public static JSONArray getJSONArray(JSONObject jobj, String name) {
        JSONArray result = null;
        try {
            result = jobj.getJSONArray(name);
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * Parses the text first; malformed JSON leaves result at defValue, so bad input and a missing
     * key look the same to the caller.
     */
    public static String getString(String jsonStr, String name, String defValue) {
        String result = defValue;
        try {
            result = getString(new JSONObject(jsonStr), name, defValue);
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * Same parse-then-read pattern as the String overload, with defValue covering both malformed
     * text and a missing key.
     */
    public static boolean getBoolean(String jsonStr, String name, boolean defValue) {
        boolean result = defValue;
        try {
            result = getBoolean(new JSONObject(jsonStr), name, defValue);
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * An index outside the array, or an element that isn't an object, gives null.
     */
    public static JSONObject getJSONObject(JSONArray json, int index) {
        JSONObject result = null;
        try {
            result = json.getJSONObject(index);
        } catch (JSONException e) {
        }
        return result;
    }

    public static Object getJavaObject(JSONArray json, int index) {
        Object result = null;
        try {
            result = json.get(index);
        } catch (JSONException e) {
        }
        return result;
    }
    
    /** Sets the "deprecated" flag on the object and returns it.
     */
    public static JSONObject markDeprecated(JSONObject jobj) {
        // Stores the string "true", not a boolean. The same object is returned mutated; a null
        // input yields null.
        JSONObject result = null;
        if (jobj != null) {
            try {
                jobj.put("deprecated", "true");
                result = jobj;
            } catch (JSONException e) {
            }
        }
        return result;
    }
    
    
    /**
     * Convenience methods to convert tuples.
     *
     * @param name
     * @param value
     * @return
     */
    public static JSONObject getNameValueJSON(String name, String value) {
        // Returns null only if a put fails; with a null value org.json drops the "value" key,
        // leaving just "name".
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("name", name);        // $NON-NLS-1$
            result.put("value", value);     // $NON-NLS-1$
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
    
    
    /**
     * Same shape, but "value" holds a JSON number rather than a string.
     */
    public static JSONObject getNameValueJSON(String name, int value) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("name", name);        // $NON-NLS-1$
            result.put("value", value);     // $NON-NLS-1$
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
    
    
    public static JSONObject getNameValueJSON(String name, boolean value) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("name", name);        // $NON-NLS-1$
            result.put("value", value);     // $NON-NLS-1$
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
    
    /**
     * Tries the object parser, then the array parser. A bare number or quoted string is therefore
     * reported invalid, and so is null.
     */
    public static boolean isValidJSONString(String formArgs) {
        boolean valid = true;
        if (formArgs != null) {
            try {
                new JSONObject(formArgs);
            }
            catch (JSONException ex) {
                try {
                    new JSONArray(formArgs);
                }
                catch (JSONException ex2) {
                    valid = false;
                }
            }
        }
        else {
            valid = false;
        }
        return valid;
    }
    

    /**
     * Builds and returns a new array, leaving the input untouched. Every entry named key is
     * dropped, as is every non-object entry: [{"name":"a"},{"name":"b"},"x",{"name":"a"}] with key
     * "a" gives [{"name":"b"}]. key must be non-null because key.equals is called on it.
     */
    public static JSONArray removeUserPref(JSONArray userPrefs, String key) {
        JSONArray filteredPrefs = null;
        if (userPrefs != null) {
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < userPrefs.length(); i++) {
                JSONObject thisObj = userPrefs.optJSONObject(i);
                if (thisObj != null) {
                    if (!key.equals(thisObj.optString("name"))) {
                        newArray.put(thisObj);
                    }
                }
            }
            filteredPrefs = newArray;
        }
        return filteredPrefs;
    }


    /**
     * optString returns "" for a missing name, so an empty prefix matches any object entry;
     * userPrefs must be non-null.
     */
    public static boolean isArrayContainsKeyPrefix(String prefix, JSONArray userPrefs) {
        for (int i = 0; i < userPrefs.length(); i++) {
            JSONObject jo = userPrefs.optJSONObject(i);
            if (jo != null && jo.optString("name") != null && jo.optString("name").startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    

    /**
     * Returns the index of the first entry whose name equals key exactly, or -1 when none does.
     */
    private static int getIndexByKey(JSONArray array, String key) {
        int res = -1;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && key.equals(obj.optString("name"))) {
                res = i;
                break;
            }
        }
        return res;
    }


    /**
     * Collects every matching index in ascending order; putUserPrefValuesByPrefix uses it to
     * rewrite all matches.
     */
    private static Integer[] getIndicesByPrefix(JSONArray array, String prefix) {
        ArrayList<Integer> res = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo != null && jo.optString("name") != null && jo.optString("name").startsWith(prefix)) {
                res.add(Integer.valueOf(i));
            }
        }
        return res.toArray(new Integer[0]);
    }
    
    
    /**
     * Mutates and returns the same array; a null array is returned as null with nothing done.
     */
    public static JSONArray putUserPrefValue(JSONArray userPrefs, String key, String value) {
        try {
            JSONArray array = userPrefs;
            if (array != null) {
                int index = getIndexByKey(array, key);
                if (index >= 0) {
                    // Replaces the first matching entry with a brand-new object, so any extra keys
                    // it held are lost. A null value is stored as JSONObject.NULL so the "value"
                    // key stays present.
                    array.put(index, new JSONObject().put("name", key).put("value", (value == null ? JSONObject.NULL : value)));
                }
                else {
                    // No entry has this name, so a new name/value pair is appended at the end.
                    array.put(new JSONObject().put("name", key).put("value", (value == null ? JSONObject.NULL : value)));
                }
            }
        }
        catch (JSONException ex) {
        }
        return userPrefs;
    }


    /**
     * Sets the value of all the values in the array with keys like the specified prefix.
     *
     * @param userPrefs
     * @param prefix
     * @param value
     * @return
     */
    public static JSONArray putUserPrefValuesByPrefix(JSONArray userPrefs, String prefix, String value){
        try {
            JSONArray array = userPrefs;
            if (array != null) {
                // With prefix "ui." over names "ui.a", "ui.b" and "x", indices 0 and 1 are
                // rewritten with the new value and keep their own names, while "x" is left alone.
                Integer[] indices =  getIndicesByPrefix(array, prefix);
                for (int i = 0; i < indices.length; i++) {
                    JSONObject obj = getJSONObject(array, indices[i].intValue());
                    String key = getString(obj, "name");
                    array.put(indices[i].intValue(), new JSONObject().put("name", key).put("value", (value == null ? JSONObject.NULL : value)));
                }
            }
        }
        catch (JSONException ex) {
        }
        return userPrefs;
    }

    /*
     * Returns the value of the first entry whose name equals the key, or null.
     */
    public static String getFromUserPref(String key, JSONArray userPrefs) {
        // Non-object entries are skipped. The value is read with getString, so a missing or
        // unreadable value returns null even when the name matches; userPrefs must be non-null.
        String result = null;
        JSONObject obj;
        for (int i = 0; i < userPrefs.length(); i++) {
            obj = JSONUtil.getJSONObject(userPrefs, i);
            if (obj == null) {
                continue;
            }
            String name = JSONUtil.getString(obj, "name");
            result = JSONUtil.getString(obj, "value");
            if (name != null) {
                if (name.equals(key)) {
                    return result;
                }
            }
        }
        return null;
    }
    
    
    /**
     * Convenience method to support converting a user pref array to a JSONObject
     *
     * @param userPrefs
     * @return
     */
    public static JSONObject convertToJSONObjectUserPref(JSONArray userPrefs) {
        // optString turns a missing name into the key "" and a missing value into "". Numbers
        // become their string form, so every value in the result is a String; with duplicate names
        // the last entry wins.
        JSONObject params = null;
        if (userPrefs != null) {
            params = new JSONObject();
            for (int i = 0; i < userPrefs.length(); i++) {
                JSONObject obj = userPrefs.optJSONObject(i);
                if (obj != null) {
                    String name = obj.optString("name");
                    String value = obj.optString("value");
                    try {
                        params.put(name, value);
                    }
                    catch (JSONException exe) {
                    }
                }
            }
        }

        return params;
    }
    
    /**
    *
    * Utility to convert JSONObjects to name-value JSONArrays
    *
    * @param jobj
    * @return
    */
    public static JSONArray covertToNameValueArray(JSONObject jobj) {
    // Reverse of convertToJSONObjectUserPref; values are stringified through optString, and entry
    // order follows keys() iteration, which JSONObject doesn't fix.
    JSONArray arr = null ;
    if (jobj != null) {
        arr = new JSONArray();
        for (Iterator<String> i = jobj.keys(); i.hasNext();) {
            String key = i.next();
            String value = jobj.optString(key);

            try {
                JSONObject obj = new JSONObject()
                .put("name", key)
                        .put("value", value);
                arr.put(obj);
            }
            catch (JSONException ex) {
            }
        }
    }
        return arr;
    }
    
    /**
     * Same conversion as convertToJSONObjectUserPref but into a HashMap; later duplicate names
     * overwrite earlier ones and missing fields become "".
     */
    public static Map<String, String> convertJSONArrayToMap(JSONArray sAray) {
        Map<String, String> result = null;

        if (sAray != null) {
            result = new HashMap<String, String>();
            for (int i = 0; i < sAray.length(); i++) {
                JSONObject sett = sAray.optJSONObject(i);
                if (sett != null) {
                    result.put(sett.optString("name"), sett.optString("value"));
                }
            }
        }

        return result;
    }


    /**
     * Compares two objects by key count and by the string form of each value.
     *
     * @param newSet
     * @param oldSet
     * @return
     */
    public static boolean compareUserPref(JSONObject newSet, JSONObject oldSet) {
        // Both arguments must be non-null. Values are compared by their optString form, so 1 and
        // "1" count as equal.
        if (newSet.length() != oldSet.length()) {
            return false;
        }
        for (Iterator<String> i = newSet.keys(); i.hasNext();) {
            String key = i.next();
            if (!newSet.optString(key).equals(oldSet.optString(key))) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Returns the JSON representation of a boolean.
     *
     * @param jsonInput
     * @return
     */
    public static String jsonStringify(boolean jsonInput) {
        return String.valueOf(jsonInput);
    }


    /**
     * Returns the JSON representation of an int.
     *
     * @param jsonInput
     * @return
     */
    public static String jsonStringify(int jsonInput) {
        return String.valueOf(jsonInput);
    }


    /**
     * Returns the JSON representation of a long.
     *
     * @param jsonInput
     * @return
     */
    public static String jsonStringify(long jsonInput) {
        return String.valueOf(jsonInput);
    }

    /**
     * Returns the JSON representation of a double; values JSON cannot hold are returned quoted.
     *
     * @param jsonInput
     * @return
     */
    public static String jsonStringify(double jsonInput) {
        String result = null;
        try {

            // numberToString throws for NaN or infinite values, and those land in the catch as a
            // quoted string such as "NaN". It also trims trailing zeros, so 2.0 becomes 2.
            result = JSONObject.numberToString(new Double(jsonInput));

        }
        catch (Exception ex) {
            result = "\"" + String.valueOf(jsonInput) + "\"";
        }
        return result;
    }
   
    /**
     * Returns the string form of the value as a quoted, escaped JSON string.
     * Null, JSONObject.NULL, Boolean, JSONObject and JSONArray are returned unquoted as their string form.
     *
     * @param jsonInput
     * @return
     */
    public static String jsonStringify(Object jsonInput) {
        // These values are already valid JSON text, or print as null, so they pass through without
        // quoting.
        if (jsonInput == null || jsonInput == JSONObject.NULL || jsonInput instanceof Boolean || jsonInput instanceof JSONObject || jsonInput instanceof JSONArray) {
            return String.valueOf(jsonInput);
        }

        StringBuilder sb = new StringBuilder();
        char c;
        String string = String.valueOf(jsonInput);
        int i;
        int len = string.length();

        sb.append('"');
        // Escapes backslash, double quote and '/' with a backslash and maps the common control
        // characters to their short escapes.
        for (i = 0; i < len; i += 1) {
            c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        String t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }
    
    /*
     * private constructor (don't instantiate this class).
     */
    private JSONUtil() {
        // not called
    }
}
