package com.norrelio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.json.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains intent-related methods.
 * Intent objects are created, populated, etc.
 */
public class IntentUtil {

    public static Intent getIntentFromJSONString(String intentJSONString) throws JSONException {
        return getIntentFromJSONString(intentJSONString, null);
    }
    
    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public static Intent getIntentFromJSONString(String intentJSONString, Context applicationContext) throws JSONException {
        return getIntentFromJSONObject(new JSONObject(intentJSONString), applicationContext);
    }
    
    public static Intent getIntentFromJSONObject(JSONObject intentJSON) {
        return getIntentFromJSONObject(intentJSON, null);
    }

    public static Intent getIntentFromJSONObject(JSONObject intentJSON, Context applicationContext) {
        Intent intent = new Intent();

        final String packageName = intentJSON.optString("packageName", null);
        final String className = intentJSON.optString("className", null);
        final String action = intentJSON.optString("action", null);
        final String data = intentJSON.optString("data", null);
        final String uri = intentJSON.optString("uri", null);
        final String type = intentJSON.optString("type", null);
        final String category = intentJSON.optString("category", null);
        final JSONArray categories = intentJSON.optJSONArray("categories");
        final JSONObject extras = JSONUtil.getObjectFromArrayOrObjectOrString(intentJSON.opt("extras"));
        final JSONArray flags = intentJSON.optJSONArray("flags");
        // When "flags" is an array, optInt falls back to 0, and when it is a number, optJSONArray
        // above gives null. So only one of the two flag branches below ever acts for a given
        // input.
        final int rawFlags = intentJSON.optInt("flags", 0);
        
        if (packageName != null) {
            final PackageManagerCompat pm = PackageManagerCompat.getInstance(applicationContext);
            
            // With no PackageManagerCompat, the package name is used exactly as given.
            final String canonicalPackageName = (pm != null) ? pm.canonicalToCurrentPackageName(packageName) : packageName;
                
            if (className != null) {
                intent.setClassName(canonicalPackageName, className);
            } else {
                // Any addressing field, or a missing PackageManagerCompat, only restricts the
                // intent to the package. The launcher component is looked up only for a bare
                // package name.
                if (action != null || data != null || uri != null ||
                        type != null || category != null || categories != null ||
                        pm == null) {
                    intent.setPackage(canonicalPackageName);
                }
                else {
                    // The launch intent's component is copied in, along with its action and
                    // categories, because this intent has none of its own yet. If the package has
                    // no launcher entry, the intent stays without package or component.
                    final Intent launchIntent = pm.getPackageManager().getLaunchIntentForPackage(canonicalPackageName);
                    if (launchIntent != null) {
                        intent.fillIn(launchIntent, Intent.FILL_IN_COMPONENT);
                        intent.setFlags(0); // drop flags taken over from the launch intent
                    }
                }
            }
        }
        
        // Without an explicit action, data or uri makes this a view intent. An action already
        // copied from a launch intent is replaced only by an explicit one.
        if (action != null) {
            intent.setAction(action);
        } else if (data != null || uri != null) {
            intent.setAction(Intent.ACTION_VIEW);
        }

        // "data" wins over "uri" when both are given. Data and type are set in one call because
        // setting either one alone clears the other. The normalize variants lower-case the URI
        // scheme and the MIME type.
        if (data != null) {
            if (type != null) {
                intent.setDataAndTypeAndNormalize(Uri.parse(data), type);
            } else {
                intent.setDataAndNormalize(Uri.parse(data));
            }
        } else if (uri != null) {
            if (type != null) {
                intent.setDataAndTypeAndNormalize(Uri.parse(uri), type);
            } else {
                intent.setDataAndNormalize(Uri.parse(uri));
            }
        } else if (type != null) {
            intent.setTypeAndNormalize(type);
        }

        if (category != null) {
            intent.addCategory(category);
        }

        if (categories != null) {
            for (int c = 0; c < categories.length(); c++) {
                final String categoryName = categories.optString(c);
                if (categoryName != null) {
                    intent.addCategory(categoryName);
                }
            }
        }

        if (extras != null) {
            // org.json parses whole numbers as Integer or Long and numbers with a point or
            // exponent as Double. For example {"a":5,"b":5.0,"c":3000000000} gives an int, a
            // double and a long extra, and the receiver must read each with the matching getter.
            for (Iterator k = extras.keys(); k.hasNext();) {
                final String key = (String) k.next();
                final Object value = extras.opt(key);
                if (value instanceof Number) {
                    final Number number = (Number) value;

                    if (number instanceof Double) {
                        intent.putExtra(key, number.doubleValue());
                    } else if (number instanceof Float) {
                        intent.putExtra(key, number.floatValue());
                    } else if (number instanceof Long) {
                        intent.putExtra(key, number.longValue());
                    } else if (number instanceof Integer) {
                        intent.putExtra(key, number.intValue());
                    } else if (number instanceof Short) {
                        intent.putExtra(key, number.shortValue());
                    } else if (number instanceof Byte) {
                        intent.putExtra(key, number.byteValue());
                    } else {
                        // Number types other than the boxed primitives fall back to a double.
                        intent.putExtra(key, number.doubleValue());
                    }
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (boolean)value);
                } else if (value != null && value != JSONObject.NULL) {
                    // Strings are kept as they are, and nested objects and arrays are passed on as
                    // their JSON text. JSON null adds nothing.
                    intent.putExtra(key, value.toString());
                }
            }
        }
        
        if (flags != null) {
            for (int f = 0; f < flags.length(); f++) {
                final String flagName = flags.optString(f);
                if (flagName != null && flagName.startsWith("FLAG_")) {
                    try {
                        // Flag names are looked up as public static fields of Intent, so the
                        // "FLAG_" prefix keeps other constants out. Unknown names, and fields that
                        // are not ints, throw and are skipped without notice.
                        final int flag = Intent.class.getField(flagName).getInt(Intent.class);
                        intent.addFlags(flag);
                    } catch (Exception e) {}
                }
            }
        }
        
        // Raw flags are OR-ed onto any named flags, e.g. 0x10000000 together with a name adds both
        // bits.
        if (rawFlags != 0) {
            intent.addFlags(rawFlags);
        }

        return intent;
    }

    /**
     * @param value
     * @return A boolean (true|false) - or null if cannot be "parsed"/accepted
     */
    private static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            // Only the exact lower-case texts count, so "TRUE", "1" or "yes" give null.
            switch ((String) value) {
                case "true":

                    return Boolean.TRUE;

                case "false":

                    return Boolean.FALSE;
            }
        }

        return null;
    }

    private static String asNonEmptyString(Object value) {
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static String asEnumString(Object value, Set<String> allowedValues) {
        return value instanceof String && allowedValues.contains((String) value) ? (String) value : null;
    }

    private static List<String> asStringList(JSONArray stringArray) {
        List<String> list = new ArrayList<>();
        if (stringArray != null) {
            for (int i = 0; i < stringArray.length(); i++) {
                // Non-string and empty entries are skipped, so the list can be shorter than the
                // array.
                String string = asNonEmptyString(stringArray.opt(i));
                if (string != null) {
                    list.add(string);
                }
            }
        }

        return list;
    }
    
    /**
     * @param object
     * @return object, if object is a non-null, non-empty JSONObject; else null
     */
    private static JSONObject asNonEmptyJsonObject(JSONObject object) {
        return (object != null && object.length() > 0) ? object : null;
    }
    
    /**
     * @param array
     * @return array, if array is a non-null, non-empty JSONArray; else null
     */
    private static JSONArray asNonEmptyJsonArray(JSONArray array) {
        return (array != null && array.length() > 0) ? array : null;
    }

    /**
     * @param value
     * @return value, if value is a non-null, non-empty JSONObject or a non-nul, non-empty JSONArray; else null
     */
    private static Object asNonEmptyJsonObjectOrArray(Object value) {
        if (value instanceof JSONObject) {
            return asNonEmptyJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return asNonEmptyJsonArray((JSONArray) value);
        }

        return null;
    }

    private static Number asNumber(Object value) {
        return asNumber(value, null, null);
    }
        
    private static Number asNumber(Object value, Number minValue, Number maxValue) {
        try {
            Number number = null;

            // A numeric string always becomes a Double, e.g. "10" is returned as 10.0 rather than
            // an Integer.
            if      (value instanceof Number) { number = (Number) value; }
            else if (value instanceof String) { number = new Double((String) value); }
            
            // Bounds are inclusive and compared as doubles. numberToString throws for NaN or
            // infinity, which lands in the catch, so "NaN" and "Infinity" give null even with no
            // bounds.
            if (number != null &&
                    (minValue == null || number.doubleValue() >= minValue.doubleValue()) &&
                    (maxValue == null || number.doubleValue() <= maxValue.doubleValue()) &&
                    JSONObject.numberToString(number) != null) {
                return number;
            }
        } catch (Exception e) {
            // NOOP
        }

        return null;
    }

    /**
     * @param value
     * @return String representation of value if number is valid; else null
     */
    private static String asNumberString(Object value) {
        return asNumberString(value, null, null);
    }
    
    /**
     * @param value
     * @return String representation of value if number is valid within bounds; else null
     */
    private static String asNumberString(Object value, Number minValue, Number maxValue) {
        try {
            Number number = asNumber(value, minValue, maxValue);
            if (number != null) {
                return JSONObject.numberToString(number);
            }
        } catch (Exception e) {
            // NOOP
        }
        
        return null;
    }

    /**
     * @param value
     * @return String representation of value if dimension is valid; else null
     */
    private static String asDimensionString(Object value) {
        return asDimensionString(value, false);
    }
    
    /**
     * @param value
     * @return String representation of value if non-negative dimension is valid; else null
     */
    private static String asNonnegativeDimensionString(Object value) {
        return asDimensionString(value, true);
    }
    
    private static String asDimensionString(Object value, boolean onlyNonnegativeValues) {
        try {
            if (value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                // A number is returned as plain text without a unit. -0 passes the non-negative
                // test because -0.0 >= 0.
                if (!onlyNonnegativeValues || doubleValue >= 0d) {
                    return JSONObject.numberToString(doubleValue);
                }
            }
            else if (value instanceof String) {
                // A string is trimmed and then kept as written, with its unit, e.g. " 50% "
                // becomes "50%" and "12vw" stays "12vw". With onlyNonnegativeValues, "-5px" gives
                // null.
                String trimmedValue = ((String) value).trim();
                Matcher matcher = DIMENSION_PATTERN.matcher(trimmedValue);
                if (matcher.matches()) {
                    if (!onlyNonnegativeValues ||
                            (onlyNonnegativeValues && Double.parseDouble(matcher.group(DIMENSION_PATTERN_VALUE)) >= 0d)) {
                        return trimmedValue;
                    }
                }
            }
        } catch (Exception e) {
            // NOOP
        }
        return null;
    }
    
    private static String asColorString(Object value) {
        try {
            if (value instanceof String) {
                // The colour is lower-cased before matching, so "#FF00AA" is returned as "#ff00aa"
                // and "Red" as "red".
                String colorString = ((String) value).trim().toLowerCase();
                if (COLOR_PATTERN.matcher(colorString).matches()) {
                    return colorString;
                }
            }
        } catch (Exception e) {
            // NOOP
        }
        return null;
    }
    
    /**
     * @param constraintObj
     * @return normalized constraintObj; new JSONObject, if constrainObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeConstraintObject(JSONObject constraintObj) {
        if (constraintObj == null) { return null; }
        
        JSONObject constraint = new JSONObject();
        
        try {
            constraint.putOpt("orientation", asEnumString(constraintObj.opt("orientation"), ORIENTATION_VALUES));
        } catch (Exception e) {}
        
        return constraint;
    }
    
    /**
     * @param styleConstraintObj
     * @return normalized styleConstraintObj; new JSONObject, if styleConstrainObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeStyleConstraint(JSONObject styleConstraintObj) {
        if (styleConstraintObj == null) { return null; }
        
        JSONObject styleConstraint = new JSONObject();
        
        try {
            styleConstraint.putOpt("screen", asNonEmptyJsonObject(normalizeConstraintObject(styleConstraintObj.optJSONObject("screen"))));
        } catch (Exception e) {}
        
        return styleConstraint;
    }

    /**
     * @param styleObj
     * @return normalized styleObj; new JSONObject, if styleObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeStyleObject(JSONObject styleObj) {
        if (styleObj == null) { return null; }
        
        JSONObject style = new JSONObject();
        
        // putOpt skips null values, so a rejected field is absent rather than null. An exception
        // stops the remaining fields but keeps those already put.
        try {
            style.putOpt("left", asNonnegativeDimensionString(styleObj.opt("left")));
            style.putOpt("top", asNonnegativeDimensionString(styleObj.opt("top")));
            style.putOpt("right", asNonnegativeDimensionString(styleObj.opt("right")));
            style.putOpt("bottom", asNonnegativeDimensionString(styleObj.opt("bottom")));
            style.putOpt("width", asNonnegativeDimensionString(styleObj.opt("width")));
            style.putOpt("height", asNonnegativeDimensionString(styleObj.opt("height")));
            style.putOpt("maxWidth", asNonnegativeDimensionString(styleObj.opt("maxWidth")));
            style.putOpt("maxHeight", asNonnegativeDimensionString(styleObj.opt("maxHeight")));
            style.putOpt("aspectRatio", asNumber(styleObj.opt("aspectRatio"), MIN_ASPECT_RATIO, MAX_ASPECT_RATIO));
            style.putOpt("backgroundColor", asColorString(styleObj.opt("backgroundColor")));
            style.putOpt("constraint", asNonEmptyJsonObject(normalizeStyleConstraint(styleObj.optJSONObject("constraint"))));
        } catch (Exception e) {}
        
        return style;
    }

    /**
     * @param stylesArray
     * @return normalized stylesArray; new JSONArray, if stylesArray is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeStyleArray(JSONArray stylesArray) {
        if (stylesArray == null) { return null; }
        
        JSONArray styles = new JSONArray();
        
        try {
            for (int i = 0; i < stylesArray.length(); i++) {
                // Elements that are not objects are dropped, but an object whose fields were all
                // rejected is still kept as an empty style.
                JSONObject styleObj = normalizeStyleObject(stylesArray.optJSONObject(i));
                if (styleObj != null) {
                    styles.put(styleObj);
                }
            }
        } catch (Exception e) {}
        
        return styles;
    }
    
    /**
     * @param style
     * @return normalized style as JSONArray; new JSONArray, if style is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeStyleArray(Object style) {
        // A single style object is wrapped into a one-element array, so callers always get an
        // array or null.
        if (style instanceof JSONObject) {
            JSONArray styles = new JSONArray();
            try {
                styles.put(normalizeStyleObject((JSONObject) style));
            } catch (Exception e) {}
            return styles;
        }
        else if (style instanceof JSONArray) {
            return normalizeStyleArray((JSONArray) style);
        }
        
        return null;
    }
    
    /**
     * @param extras
     * @return normalized extras; new JSONObject, if extras is non-null or can be parsed to non-null JSONOBject. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeExtrasObject(Object extras) {
        JSONObject extrasObj = JSONUtil.getObjectFromArrayOrObjectOrString(extras);
        if (extrasObj == null) { return null; }
        
        JSONObject contents = new JSONObject();
        
        try {
            Iterator<String> iterator = extrasObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = extrasObj.opt(key);
                
                // Keys in BOOLEAN_EXTRAS and STRING_EXTRAS are coerced and dropped when invalid.
                // All other keys are copied unchanged.
                if (BOOLEAN_EXTRAS.contains(key)) {
                    contents.putOpt(key, asBoolean(value));
                } else if (STRING_EXTRAS.contains(key)) {
                    contents.putOpt(key, asNonEmptyString(value));
                } else {
                    contents.putOpt(key, value);
                }
            }
        } catch (Exception e) {
            // NOOP
        }
        
        return contents;
    }
    
    /**
     * @param overlayObj
     * @return normalized overlayObj; new JSONObject, if overlayObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeOverlayObject(JSONObject overlayObj) {
        if (overlayObj == null) { return null; }
        
        JSONObject overlay = new JSONObject();
        
        try {
            overlay.putOpt("data", asNonEmptyString(overlayObj.opt("data")));
            overlay.putOpt("type", asNonEmptyString(overlayObj.opt("type")));
            overlay.putOpt("extras", asNonEmptyJsonObject(normalizeExtrasObject(overlayObj.opt("extras"))));
            overlay.putOpt("styles", asNonEmptyJsonArray(normalizeStyleArray(overlayObj.opt("styles"))));
        } catch (Exception e) {}
        
        return overlay;
    }

    /**
     * @param bleBeaconScanResponseObj
     * @return normalized bleBeaconScanResponseObj; new JSONObject, if bleBeaconScanResponseObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeBleBeaconScanResponse(JSONObject bleBeaconScanResponseObj) {
        if (bleBeaconScanResponseObj == null) { return null; }

        JSONObject bleBeaconScanResponse = new JSONObject();

        try {
            bleBeaconScanResponse.putOpt("data", asNonEmptyString(bleBeaconScanResponseObj.opt("data")));
            bleBeaconScanResponse.putOpt("type", asNonEmptyString(bleBeaconScanResponseObj.opt("type")));
        } catch (Exception e) {}

        return bleBeaconScanResponse;
    }
    
    /**
     * @param bleBeaconObj
     * @return normalized bleBeaconObj; new JSONObject, if bleBeaconObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeBleBeacon(JSONObject bleBeaconObj) {
        if (bleBeaconObj == null) { return null; }

        JSONObject bleBeaconScanResponse = normalizeBleBeaconScanResponse(bleBeaconObj.optJSONObject("scanResponse"));

        JSONObject bleBeacon = new JSONObject();

        try {
            bleBeacon.putOpt("data", asNonEmptyString(bleBeaconObj.opt("data")));
            bleBeacon.putOpt("type", asNonEmptyString(bleBeaconObj.opt("type")));
            bleBeacon.putOpt("scanResponse", asNonEmptyJsonObject(bleBeaconScanResponse));
            // txPowerLevel is kept as a non-empty string, while measuredTxPower must be a finite
            // number.
            bleBeacon.putOpt("txPowerLevel", asNonEmptyString(bleBeaconObj.opt("txPowerLevel")));
            bleBeacon.putOpt("measuredTxPower", asNumber(bleBeaconObj.opt("measuredTxPower")));
        } catch (Exception e) {}

        return bleBeacon;
    }

    /**
     * @param beaconsArray
     * @return normalized beacons; new JSONArray, if beacons is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeBleBeaconArray(JSONArray beaconsArray) {
        if (beaconsArray == null) { return null; }
        
        JSONArray beacons = new JSONArray();
        
        try {
            for (int i = 0; i < beaconsArray.length(); i++) {
                // Beacons whose fields were all rejected are dropped, unlike styles.
                JSONObject beaconObj = asNonEmptyJsonObject(normalizeBleBeacon(beaconsArray.optJSONObject(i)));
                if (beaconObj != null) {
                    beacons.put(beaconObj);
                }
            }
        } catch (Exception e) {}
        
        return beacons;
    }

    /**
     * @param beacons
     * @return normalized beacons as JSONArray; new JSONArray, if beacons is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeBleBeaconArray(Object beacons) {
        if (beacons instanceof JSONObject) {
            JSONArray beaconsArray = new JSONArray();
            try {
                JSONObject beaconObj = asNonEmptyJsonObject(normalizeBleBeacon((JSONObject) beacons));
                if (beaconObj != null) {
                    beaconsArray.put(beaconObj);
                }
            } catch (Exception e) {}
            return beaconsArray;
        }
        else if (beacons instanceof JSONArray) {
            return normalizeBleBeaconArray((JSONArray) beacons);
        }

        return null;
    }

    /**
     * @param bleAdvertisingObj
     * @return normalized bleAdvertisingObj; new JSONObject, if bleAdvertisingObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeBleAdvertising(JSONObject bleAdvertisingObj) {
        if (bleAdvertisingObj == null) { return null; }

        JSONObject bleAdvertising = new JSONObject();
        
        try {
            bleAdvertising.putOpt("beacons", asNonEmptyJsonArray(normalizeBleBeaconArray(bleAdvertisingObj.opt("beacons"))));
            bleAdvertising.putOpt("allowEnableBluetooth", asBoolean(bleAdvertisingObj.opt("allowEnableBluetooth")));
        } catch (Exception e) {}
        
        return bleAdvertising;
    }

    /**
     * @param nfcRecordObj
     * @return normalized nfcRecordObj; new JSONObject, if nfcRecordObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeNfcRecord(JSONObject nfcRecordObj) {
        if (nfcRecordObj == null) { return null; }

        JSONObject nfcRecord = new JSONObject();
        
        try {
            nfcRecord.putOpt("data", asNonEmptyString(nfcRecordObj.opt("data")));
            nfcRecord.putOpt("type", asNonEmptyString(nfcRecordObj.opt("type")));
        } catch (Exception e) {}
        
        return nfcRecord;
    }

    /**
     * @param recordsArray
     * @return normalized records; new JSONArray, if records is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeNfcRecordArray(JSONArray recordsArray) {
        if (recordsArray == null) { return null; }

        JSONArray records = new JSONArray();
        
        try {
            for (int i = 0; i < recordsArray.length(); i++) {
                // Records whose data and type were both rejected are dropped.
                JSONObject recordObj = asNonEmptyJsonObject(normalizeNfcRecord(recordsArray.optJSONObject(i)));
                if (recordObj != null) {
                    records.put(recordObj);
                }
            }
        } catch (Exception e) {}
        
        return records;
    }

    /**
     * @param records
     * @return normalized records as JSONArray; new JSONArray, if records is non-null. If new JSONArray is empty, it can be replaced with a "only a null value"
     */
    public static JSONArray normalizeNfcRecordArray(Object records) {
        if (records instanceof JSONObject) {
            JSONArray recordsArray = new JSONArray();
            try {
                JSONObject recordObj = asNonEmptyJsonObject(normalizeNfcRecord((JSONObject) records));
                if (recordObj != null) {
                    recordsArray.put(recordObj);
                }
            } catch (Exception e) {}
            return recordsArray;
        }
        else if (records instanceof JSONArray) {
            return normalizeNfcRecordArray((JSONArray) records);
        }

        return null;
    }

    /**
     * @param nfcTagObj
     * @return normalized nfcTagObj; new JSONObject, if nfcTagObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeNfcTag(JSONObject nfcTagObj) {
        if (nfcTagObj == null) { return null; }

        JSONObject nfcTag = new JSONObject();
        
        try {
            nfcTag.putOpt("records", asNonEmptyJsonArray(normalizeNfcRecordArray(nfcTagObj.opt("records"))));
        } catch (Exception e) {}
        
        return nfcTag;
    }
    
    /**
     * @param screensaverObj
     * @return normalized screensaverObj; new JSONObject, if screensaverObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeScreensaverObject(JSONObject screensaverObj) {
        if (screensaverObj == null) { return null; }
        
        JSONObject screensaver = new JSONObject();

        try {
            screensaver.putOpt("data", asNonEmptyString(screensaverObj.opt("data")));
            screensaver.putOpt("type", asNonEmptyString(screensaverObj.opt("type")));
            screensaver.putOpt("extras", asNonEmptyJsonObject(normalizeExtrasObject(screensaverObj.opt("extras"))));
            screensaver.putOpt("timeout", asNumber(screensaverObj.opt("timeout"), MIN_SCREENSAVER_TIMEOUT, MAX_SCREENSAVER_TIMEOUT));
            screensaver.putOpt("interactive", asBoolean(screensaverObj.opt("interactive")));
        } catch (Exception e) {}
        
        return screensaver;
    }

    /**
     * @param screensaver
     * @return normalized screensaver as JSONObject; new JSONObject, if screensaver is Boolean.TRUE or a JSONObject; else null
     */
    public static JSONObject normalizeScreensaverObject(Object screensaver) {
        // true means enabled with default settings and yields an empty object. false or any other
        // type yields null.
        if (screensaver instanceof Boolean) {
            if ((Boolean) screensaver) {
                // Boolean true yields an empty JSONObject
                return new JSONObject();
            }
        }
        else if (screensaver instanceof JSONObject) {
            return normalizeScreensaverObject((JSONObject) screensaver);
        }

        return null;
    }

    /**
     * @param intentObj
     * @return normalized intentObj; new JSONObject, if intentObj is non-null. If new JSONObject is empty, it can be replaced with a "only a null value"
     */
    public static JSONObject normalizeIntentObject(JSONObject intentObj) {
        if (intentObj == null) { return null; }

        JSONObject intent = new JSONObject();
        
        try {
            intent.putOpt("id", asNonEmptyString(intentObj.opt("id")));
            intent.putOpt("packageName", asNonEmptyString(intentObj.opt("packageName")));
            intent.putOpt("className", asNonEmptyString(intentObj.opt("className")));
            intent.putOpt("action", asNonEmptyString(intentObj.opt("action")));
            intent.putOpt("data", asNonEmptyString(intentObj.opt("data")));
            // "uri" is taken only when "data" is missing or not a non-empty string. The output
            // then always carries the value under "data".
            if (!intent.has("data")) {
                intent.putOpt("data", asNonEmptyString(intentObj.opt("uri")));
            }
            intent.putOpt("type", asNonEmptyString(intentObj.opt("type")));

            String singleCategory = asNonEmptyString(intentObj.opt("category"));
            JSONArray multipleCategories = intentObj.optJSONArray("categories");
            JSONArray categories = new JSONArray();
            // The single "category" is folded into "categories" ahead of the listed ones, and the
            // output never holds a separate "category" key.
            if (singleCategory != null) {
                categories.put(singleCategory);
            }
            if ( multipleCategories != null ) {
                for (String category : asStringList(multipleCategories)) {
                    categories.put(category);
                }
            }
            if ( categories.length() > 0 ) {
                intent.putOpt("categories", categories);
            }

            intent.putOpt("extras", asNonEmptyJsonObject(normalizeExtrasObject(intentObj.opt("extras"))));
            
            final Object flagsObj = intentObj.opt("flags");
            if (flagsObj instanceof JSONArray) {
                JSONArray flags = new JSONArray();
                // Flag names are only filtered to non-empty strings here. Unknown names pass
                // through and are ignored later when the intent is built.
                for (String flag : asStringList((JSONArray) flagsObj)) {
                    flags.put(flag);
                }
                if ( flags.length() > 0 ) {
                    intent.putOpt("flags", flags);
                }
            } else if (flagsObj instanceof Number) {
                // A numeric flags value is stored as a long, so a fraction is truncated, e.g. 3.7
                // becomes 3.
                intent.putOpt("flags", ((Number) flagsObj).longValue());
            }

            intent.putOpt("overlay", asNonEmptyJsonObject(normalizeOverlayObject(intentObj.optJSONObject("overlay"))));
            intent.putOpt("bleAdvertising", asNonEmptyJsonObject(normalizeBleAdvertising(intentObj.optJSONObject("bleAdvertising"))));
            intent.putOpt("nfcTag", asNonEmptyJsonObject(normalizeNfcTag(intentObj.optJSONObject("nfcTag"))));
            // Unlike the other sub-objects, the screensaver is not passed through
            // asNonEmptyJsonObject. An empty object from a boolean true is kept, so the
            // screensaver stays enabled with no settings.
            intent.putOpt("screensaver", normalizeScreensaverObject(intentObj.opt("screensaver")));
        } catch (Exception e) {}
        
        return intent;
    }

    
    public static final Set<String> BOOLEAN_EXTRAS = new HashSet<String>(Arrays.asList(
        "adapi:trust",
        "adapi:forceWebAppMode",
        "adapi:desktopMode",
        "adapi:supportZoom",
        "adapi:supportViewport",
        "adapi:loadWithOverviewMode",
        "adapi:ignoreCertificateErrors",
        "adapi:reloadOnNetworkConnect",
        "adapi:failOnNetworkDisconnect",
        "adapi:autoGrantRuntimePermission",
        "adapi:autoGrantUsbPermission"
    ));
    
    public static final Set<String> STRING_EXTRAS = new HashSet<String>(Arrays.asList(
        "adapi:additionalPackages",
        "adapi:mimeType"
    ));
    
    public static final Set<String> ORIENTATION_VALUES = new HashSet<String>(Arrays.asList(
        "landscape", "portrait"
    ));
    
    /**
     * Group 1 holds the number and group 2 the unit, which may be empty for a unitless value.
     */
    public static final int DIMENSION_PATTERN_VALUE = 1;
    public static final int DIMENSION_PATTERN_UNIT = 2;
    public static final Pattern DIMENSION_PATTERN = Pattern.compile("^(-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)(%|vw|vh|vmin|vmax|in|mm|cm|pt|pc|dp|dip|sp|px|)$");
    public static final Pattern COLOR_PATTERN = Pattern.compile("^(transparent|#\\p{XDigit}{8}|#\\p{XDigit}{6}|red|blue|green|black|white|gray|cyan|magenta|yellow|lightgray|darkgray|grey|lightgrey|darkgrey|aqua|fuchsia|lime|maroon|navy|olive|purple|silver|teal)$");
    /**
     * aspectRatio is accepted between 1/65536 and 65536 inclusive.
     */
    public static final float MIN_ASPECT_RATIO = 1f/65536f;
    public static final float MAX_ASPECT_RATIO = 65536f;
    /**
     * Timeouts are in seconds: 1 to 86400 inclusive.
     */
    public static final long  MIN_SCREENSAVER_TIMEOUT = TimeUnit.SECONDS.toSeconds(1);
    public static final long  MAX_SCREENSAVER_TIMEOUT = TimeUnit.DAYS.toSeconds(1);
}
