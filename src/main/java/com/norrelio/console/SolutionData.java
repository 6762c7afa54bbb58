/*
 * Represents one stored solution: a name fixed at construction, plus fields rebuilt from incoming
 * JSON by update. update first clears every parsed field, then copies back only the values that
 * pass normalization. Components are filtered by type into a fixed set of keys, contents go
 * through IntentUtil, and tasks are kept only as an empty object. toJson writes the fields back
 * out with a details object whose timestamps are UTC ISO-8601 strings. When a SolutionAccess is
 * given, details also carry a per-component status read from the stored SolutionComponent rows.
 */
package com.norrelio.console;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrelio.android.IntentUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionData {
    /**
     * Table name of this database table.
     */
    public static final String TABLE_NAME = "SolutionData";

    /**
     * Numeric solution data ID.
     */
    public final long id;
    /**
     * Solution name.
     */
    @NonNull
    public final String name;
    /**
     * Solution version.
     */
    @Nullable
    public String version;
    /**
     * Solution localized descriptions, null if no description.
     */
    @Nullable
    public JSONObject description;
    /**
     * Solution components, null if no component.
     */
    @Nullable
    public JSONObject components;
    /**
     * Solution contents, null if no content.
     */
    @Nullable
    public JSONObject contents;
    /**
     * Solution tasks, null if no task.
     */
    @Nullable
    public JSONObject tasks;
    /**
     * Install, modify and sync times plus signing info; only the name constructor creates it, and
     * the id constructor leaves it null until it is assigned.
     */
    @NonNull
    public SolutionDetails details;
    /**
     * Current solution state.
     */
    @NonNull
    public SolutionState state;
    /**
     * Solution sequence ID.
     */
    public long sequenceId;
    /**
     * Solution refresh time.
     */
    @Nullable
    public Long refreshTime;

    /**
     * Sets only id and name; details, state and every parsed field stay null until the caller
     * assigns them.
     */
    public SolutionData(long id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A new solution gets id 0, the SYNCING state, and the current time as its first install time.
     */
    public SolutionData(@NonNull String name) {
        this(0, name);
        this.state = SolutionState.SYNCING;
        this.details = new SolutionDetails(new Date());
    }

    public SolutionData(JSONObject data) throws JSONException {
        // asString gives null when the name key is missing or is not a string.
        this(SolutionData.asString(data.opt("name")));
        // Passes the first install time as the modify time, so both timestamps of a freshly parsed
        // solution are equal.
        this.update(data, this.details.firstInstallTime);
    }

    /**
     * Checks whether the solution name is restricted or not. This method only checks the
     * length and restricted keywords of the solution name, but does not check whether the
     * solution name is URL-safe.
     *
     * @param name The solution name.
     * @return True if the solution name is null, empty or matches a restricted keyword, or False otherwise.
     */
    public static boolean isNameRestricted(@Nullable String name) {
        // Only null, the empty string and the adapi: prefix are rejected; for example, adapi:foo
        // returns true and foo returns false.
        return (name == null || name.isEmpty() ||
                name.startsWith("adapi:"));
    }

    @Nullable
    private static String asString(@Nullable Object object) {
        // Only real String values pass; numbers or booleans give null rather than being converted.
        return (object instanceof String) ? (String) object : null;
    }

    @Nullable
    private static String asNonEmptyString(@Nullable Object object) {
        String str = SolutionData.asString(object);
        // TextUtils.isEmpty treats null and the empty string alike, so both give null.
        return (TextUtils.isEmpty(str)) ? null : str;
    }

    @Nullable
    private static Integer asInteger(@Nullable Object object, int minimum, int maximum) {
        if (object instanceof Number) {
            int value = ((Number) object).intValue();
            if (minimum <= value && value <= maximum) return value;
        }
        return null;
    }

    @Nullable
    private static JSONObject asNonEmptyJsonObject(@Nullable Object object) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            // Empty objects count as absent, so callers that use putOpt leave them out.
            if (jsonObject.length() > 0) return jsonObject;
        }
        return null;
    }

    @Nullable
    private static JSONArray asApkSplitsJsonArray(@Nullable Object object) {
        if (object instanceof JSONArray) {
            JSONArray source = (JSONArray) object;
            JSONArray destination = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                String split = asNonEmptyString(source.opt(i));
                if (split != null) destination.put(split);
            }
            if (destination.length() > 0) return destination;
        }
        return null;
    }

    @Nullable
    private static Boolean asBoolean(@Nullable Object object) {
        // Only a real Boolean passes; the string "true" gives null.
        return (object instanceof Boolean) ? (Boolean) object : null;
    }

    /**
     * Public entry point that stamps the modify time with the current time.
     */
    public SolutionData update(@Nullable JSONObject data) {
        return update(data, new Date());
    }

    /**
     * Every parsed field is reset first, so a key missing from data clears the previous value
     * instead of keeping it, and null data clears them all.
     */
    private SolutionData update(@Nullable JSONObject data, @NonNull Date date) {
        this.version = null;
        this.description = null;
        this.components = null;
        this.contents = null;
        this.tasks = null;
        // details must already be set; the id constructor leaves it null, and this line then
        // throws a NullPointerException.
        this.details.lastModifyTime = date;
        if (data != null) {
            if (data.has("version")) {
                this.version = asString(data.opt("version"));
            }
            if (data.has("description")) {
                this.description = normalizeSolutionDescription(data.opt("description"));
            }
            if (data.has("components")) {
                // A components value that is not an object leaves components null, even though the
                // key is present.
                JSONObject components = data.optJSONObject("components");
                if (components != null) {
                    this.components = new JSONObject();
                    for (Iterator<String> iter = components.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        JSONObject component = normalizeComponentObject(components.optJSONObject(key));
                        try {
                            // putOpt drops null, so components rejected by
                            // normalizeComponentObject are left out rather than stored as null
                            // entries.
                            this.components.putOpt(key, component);
                        } catch (JSONException ignored) {
                            // Unreachable
                        }
                    }
                }
            }
            if (data.has("contents")) {
                JSONObject contents = data.optJSONObject("contents");
                if (contents != null) {
                    this.contents = new JSONObject();
                    for (Iterator<String> iter = contents.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        // Any entry that IntentUtil normalizes to null is likewise dropped by
                        // putOpt.
                        JSONObject content = IntentUtil.normalizeIntentObject(contents.optJSONObject(key));
                        try {
                            this.contents.putOpt(key, content);
                        } catch (JSONException ignored) {
                            // Unreachable
                        }
                    }
                }
            }
            if (data.has("tasks") && data.optJSONObject("tasks") != null) {
                // Task entries are not kept; only an empty object is stored
                this.tasks = new JSONObject();
            }
        }
        return this;
    }

    public JSONObject toJson() {
        return toJson(null);
    }

    /**
     * Component rows are read by this solution's id only when solutionAccess is given; without it,
     * details omit componentStatus. putOpt skips null fields, so cleared fields are left out
     * rather than written as null. state and details must be set, or this throws a
     * NullPointerException.
     */
    public JSONObject toJson(SolutionAccess solutionAccess) {
        try {
            SolutionComponent[] components = (solutionAccess == null) ? null :
                    solutionAccess.listComponentByDataId(this.id);
            JSONObject result = new JSONObject();
            result.put("name", this.name)
                    .putOpt("version", this.version)
                    .putOpt("description", this.description)
                    .putOpt("components", this.components)
                    .putOpt("contents", this.contents)
                    .putOpt("tasks", this.tasks)
                    .putOpt("state", this.state.name())
                    .putOpt("details", this.details.toJson(components));
            return result;
        } catch (JSONException ignored) {
            // Unreachable
        }
        return null;
    }

    @Nullable
    private static JSONObject normalizeSolutionDescription(@Nullable Object object) {
        try {
            if (object instanceof String) {
                return new JSONObject().put("default", (String) object);
            }
            if (object instanceof JSONObject) {
                JSONObject result = new JSONObject();
                JSONObject source = (JSONObject) object;
                for (Iterator<String> iter = source.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    result.putOpt(key, asString(source.opt(key)));
                }
                return result;
            }
        } catch (JSONException ignored) {
            // Unreachable
        }
        return null;
    }

    @Nullable
    private static JSONObject normalizeComponentObject(@Nullable JSONObject data) {
        if (data == null) return null;
        String type = asNonEmptyString(data.opt("type"));
        if (type == null) return null;
        switch (type) {
            case "APK": {
                try {
                    String packageName = asNonEmptyString(data.opt("packageName"));
                    if (packageName == null) return null;
                    JSONObject result = new JSONObject();
                    result.putOpt("type", type);
                    result.putOpt("packageName", packageName);
                    // versionCode is stored as a decimal string, not as a number.
                    result.putOpt("versionCode", normalizeApkVersionCode(data.opt("versionCode")));
                    result.putOpt("versionName", asNonEmptyString(data.opt("versionName")));
                    String fingerprint = asNonEmptyString(data.opt("fingerprint"));
                    if (fingerprint != null) {
                        result.putOpt("fingerprint", fingerprint);
                        // The algorithm is written only alongside a fingerprint, defaulting to MD5
                        // when it is absent or unsupported.
                        result.putOpt("fingerprintAlgorithm", normalizeApkDigestAlgorithm(data.opt("fingerprintAlgorithm"), "MD5"));
                    }
                    String checksum = asNonEmptyString(data.opt("checksum"));
                    if (checksum != null) {
                        result.putOpt("checksum", checksum);
                        result.putOpt("checksumAlgorithm", normalizeApkDigestAlgorithm(data.opt("checksumAlgorithm"), "MD5"));
                    }
                    result.putOpt("link", asNonEmptyString(data.opt("link")));
                    result.putOpt("mimeType", asNonEmptyString(data.opt("mimeType")));
                    result.putOpt("etag", asNonEmptyString(data.opt("etag")));
                    result.putOpt("allowUninstall", asBoolean(data.opt("allowUninstall")));
                    // Omitted when no non-empty split names remain.
                    result.putOpt("splits", asApkSplitsJsonArray(data.opt("splits")));
                    return result;
                } catch (JSONException ignored) {
                    // Unreachable
                }
                return null;
            }
            // Split APK and media share one layout: a link plus an optional checksum, mimeType and
            // etag.
            case "SPLIT_APK":
            case "MEDIA": {
                try {
                    String link = asNonEmptyString(data.opt("link"));
                    if (link == null) return null;
                    JSONObject result = new JSONObject();
                    result.putOpt("type", type);
                    result.putOpt("link", link);
                    String checksum = asNonEmptyString(data.opt("checksum"));
                    if (checksum != null) {
                        result.putOpt("checksum", checksum);
                        result.putOpt("checksumAlgorithm", normalizeApkDigestAlgorithm(data.opt("checksumAlgorithm"), "MD5"));
                    }
                    result.putOpt("mimeType", asNonEmptyString(data.opt("mimeType")));
                    result.putOpt("etag", asNonEmptyString(data.opt("etag")));
                    return result;
                } catch (JSONException ignored) {
                    // Unreachable
                }
                return null;
            }
            case "CALENDAR":
                try {
                    String link = asNonEmptyString(data.opt("link"));
                    if (link == null) return null;
                    JSONObject result = new JSONObject();
                    result.putOpt("type", type);
                    result.putOpt("link", link);
                    String checksum = asNonEmptyString(data.opt("checksum"));
                    if (checksum != null) {
                        result.putOpt("checksum", checksum);
                        result.putOpt("checksumAlgorithm", normalizeApkDigestAlgorithm(data.opt("checksumAlgorithm"), "MD5"));
                    }
                    result.putOpt("mimeType", asNonEmptyString(data.opt("mimeType")));
                    result.putOpt("etag", asNonEmptyString(data.opt("etag")));
                    // The event is normalized by CalendarData and left out when that gives null or
                    // an empty object.
                    result.putOpt("event", asNonEmptyJsonObject(CalendarData.normalizeJsonEventObject(data.optJSONObject("event"))));
                    return result;
                } catch (JSONException ignored) {
                    // Unreachable
                }
                return null;
            default:
                return null;
        }
    }

    @Nullable
    private static String normalizeApkVersionCode(@Nullable Object object) {
        try {
            long value = (object instanceof Number) ? ((Number) object).longValue() :
                    ((object instanceof String) ? Long.parseLong((String) object, 10) : -1);
            if (value >= 0) {
                return Long.toString(value);
            }
        } catch (NumberFormatException ignored) {
            // Ignored
        }
        return null;
    }

    @NonNull
    private static String normalizeApkDigestAlgorithm(@Nullable Object object, @NonNull String defaultAlgorithm) {
        String algorithm = asString(object);
        if (algorithm == null) {
            return defaultAlgorithm;
        }
        switch (algorithm) {
            case "SHA-512":
            case "SHA-384":
            case "SHA-256":
            case "MD5":
                return algorithm;
            default:
                return defaultAlgorithm;
        }
    }

    /**
     * Converters between SolutionState and its stored name; null maps to null in both directions.
     */
    public static class TypeConverters {
        @Nullable
        public static SolutionState stringToSolutionState(@Nullable String value) {
            SolutionState state = null;
            if (value != null) {
                try {
                    state = SolutionState.valueOf(value);
                } catch (IllegalArgumentException ignored) {
                    // Unknown state names map to null
                }
            }
            return state;
        }

        @Nullable
        public static String solutionStateToString(@Nullable SolutionState value) {
            return (value != null) ? value.name() : null;
        }
    }

    public enum SolutionState {
        SYNCING,
        READY,
        ERROR,
        UNREADY,
    }

    /**
     * Timestamps and signing info reported under details by toJson.
     */
    public static class SolutionDetails {
        @NonNull
        public final Date firstInstallTime;
        public JSONObject signingInfo;
        public Date lastModifyTime;
        public Date lastSyncTime;

        public SolutionDetails(@NonNull Date firstInstallTime) {
            this.firstInstallTime = firstInstallTime;
        }

        public JSONObject toJson(SolutionComponent[] components) {
            // A new formatter is built on each call, and the literal Z is accurate only because
            // the next line sets the zone to UTC.
            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                JSONObject result = new JSONObject();
                result.putOpt("signingInfo", this.signingInfo);
                if (this.firstInstallTime != null) {
                    result.putOpt("firstInstallTime", iso8601.format(this.firstInstallTime));
                }
                if (this.lastModifyTime != null) {
                    result.putOpt("lastModifyTime", iso8601.format(this.lastModifyTime));
                }
                if (this.lastSyncTime != null) {
                    result.putOpt("lastSyncTime", iso8601.format(this.lastSyncTime));
                }
                // An empty array is treated like null, so componentStatus appears only when at
                // least one component row exists.
                if (components != null && components.length > 0) {
                    JSONObject componentStatus = new JSONObject();
                    for (SolutionComponent component : components) {
                        JSONObject status = new JSONObject();
                        status.putOpt("state", component.state.name());
                        // progress and contentUri are omitted when the component's task state
                        // lacks them or holds another type.
                        status.putOpt("progress", component.getProgress());
                        status.putOpt("contentUri", component.getContentUri());
                        // Status is keyed by component name, so when two rows share a name only
                        // the later one is kept.
                        componentStatus.putOpt(component.name, status);
                    }
                    result.putOpt("componentStatus", componentStatus);
                }
                return result;
            } catch (JSONException ignored) {
                // Unreachable
            }
            return null;
        }
    }
}
