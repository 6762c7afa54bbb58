/*
 * Holds one certificate's settings and status as a row of the CertificateData table, with the
 * request, key and provider settings flattened into prefixed columns. An instance is built from a
 * name, or from a JSON object whose fields update() copies in. toJson() turns the row back into
 * JSON, adding key store details read through CertificateAccess and a summary of the stored task
 * state. The nested TypeConverters store CertificateState by constant name, so renaming a constant
 * stops rows saved under the old name from reading back their state.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unique index on name makes SQLite reject a second row with an existing name; the refreshTime
 * index serves lookups by that column.
 */
@Entity(tableName = CertificateData.TABLE_NAME,
        indices = {
                @Index(value = "name", unique = true),
                @Index(value = "refreshTime")
        })
public class CertificateData {
    public static final String TABLE_NAME = "CertificateData";


    // True for null, for empty, and for any name beginning with "adapi:"; for example
    // "adapi:device" and "" are restricted while "device" is not.
    public static boolean isNameRestricted(String name) {
        return name == null || name.isEmpty() || name.startsWith("adapi:");
    }

    // With autoGenerate, an id of 0 on insert lets SQLite assign the next row id, which the
    // @Ignore constructors rely on by passing 0.
    @PrimaryKey(autoGenerate = true)
    public final long id;

    @NonNull
    public final String name;

    // Normal Columns

    public Float renewalDaysBeforeExpiration;

    public Set<String> usages;

    public CertificateState state;

    // Task State Columns

    public long taskId;

    @Nullable
    public JSONObject taskState;

    @Nullable
    public Long refreshTime;

    // Request Columns

    @Embedded(prefix = "request_")
    public RequestColumns request;

    public static class RequestColumns {
        public String subject;
        /**
         * The explicit name combines with the embedded prefix, giving the column
         * request_signatureAlgorithm.
         */
        @ColumnInfo(name = "signatureAlgorithm")
        public String signatureAlgorithm;
    }

    // Key Columns

    @Embedded(prefix = "key_")
    public KeyColumns key;

    public static class KeyColumns {
        public String algorithm;
        public Integer size;
    }

    // Provider Columns

    @Embedded(prefix = "provider_")
    public ProviderColumns provider;

    public static class ProviderColumns {
        public String type;
        public String url;
        public String profile;
        public String fingerprint;
        @ColumnInfo(name = "fingerprintAlgorithm")
        public String fingerprintAlgorithm;
    }


    // Room reads rows through this constructor because the others are marked @Ignore; state starts
    // at RESET and is overwritten by the stored value when a row is loaded.
    public CertificateData(long id, @NonNull String name) {
        this.id = id;
        this.name = name;
        state = CertificateState.RESET;
    }

    @Ignore
    public CertificateData(@NonNull String name) {
        this(0, name);
    }

    @Ignore
    public CertificateData(@NonNull JSONObject json) throws JSONException {
        // The name is taken only when the JSON value is a string; a missing or non-string value
        // gives null.
        this(0, asString(json.opt("name")));
        update(json);
    }

    private static String asString(Object object) {
        return object instanceof String ? (String) object : null;
    }

    // Non-integral numbers are truncated, so 2048.9 becomes 2048; non-numbers, including numeric
    // strings such as "2048", give null.
    private static Integer asInteger(Object object) {
        if (object instanceof Number) {
            return ((Number) object).intValue();
        } else {
            return null;
        }
    }

    private static Float asFloat(Object object) {
        if (object instanceof Number) {
            return ((Number) object).floatValue();
        } else {
            return null;
        }
    }

    // Each embedded group is replaced only when the JSON holds an object under its key, so a
    // partial update keeps any group that is absent, while missing or non-string fields inside a
    // replaced group become null. renewalDaysBeforeExpiration, by contrast, is always reassigned
    // and becomes null when absent or not a number. A null argument changes nothing, and this is
    // returned for chaining.
    public CertificateData update(@Nullable JSONObject json) {
        if (json != null) {
            JSONObject jsonObject;
            JSONArray jsonArray;

            if ((jsonObject = json.optJSONObject("request")) != null) {
                request = new RequestColumns();
                request.subject = asString(jsonObject.opt("subject"));
                request.signatureAlgorithm = asString(jsonObject.opt("signatureAlgorithm"));
            }
            if ((jsonObject = json.optJSONObject("key")) != null) {
                key = new KeyColumns();
                key.algorithm = asString(jsonObject.opt("algorithm"));
                key.size = asInteger(jsonObject.opt("size"));
            }
            if ((jsonObject = json.optJSONObject("provider")) != null) {
                provider = new ProviderColumns();
                provider.type = asString(jsonObject.opt("type"));
                provider.url = asString(jsonObject.opt("url"));
                provider.profile = asString(jsonObject.opt("profile"));
                provider.fingerprint = asString(jsonObject.opt("fingerprint"));
                provider.fingerprintAlgorithm = asString(jsonObject.opt("fingerprintAlgorithm"));
            }
            renewalDaysBeforeExpiration = asFloat(json.opt("renewalDaysBeforeExpiration"));
            // Non-string entries are skipped and repeats collapse, so ["tls", 5, "tls"] yields
            // {"tls"}.
            if ((jsonArray = json.optJSONArray("usages")) != null) {
                usages = new HashSet<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    String usage = asString(jsonArray.opt(i));
                    if (usage != null) {
                        usages.add(usage);
                    }
                }
            }
        }
        return this;
    }

    public JSONObject toJson() {
        return toJson(null);
    }

    // putOpt leaves out null values, so unset fields do not appear in the output. details is
    // always present; its keystore array appears only when certificateAccess is given, and its
    // taskState only when a task state is stored. Any JSONException makes the whole result null.
    public JSONObject toJson(@Nullable CertificateAccess certificateAccess) {
        try {
            JSONObject data = new JSONObject();

            data.put("name", name);

            if (request != null) {
                data.put("request", new JSONObject()
                        .putOpt("subject", request.subject)
                        .putOpt("signatureAlgorithm", request.signatureAlgorithm));
            }
            if (key != null) {
                data.put("key", new JSONObject()
                        .putOpt("algorithm", key.algorithm)
                        .putOpt("size", key.size));
            }
            if (provider != null) {
                data.put("provider", new JSONObject()
                        .putOpt("type", provider.type)
                        .putOpt("url", provider.url)
                        .putOpt("profile", provider.profile)
                        .putOpt("fingerprint", provider.fingerprint)
                        .putOpt("fingerprintAlgorithm", provider.fingerprintAlgorithm));
            }

            data.putOpt("renewalDaysBeforeExpiration", renewalDaysBeforeExpiration);

            if (usages != null) {
                data.put("usages", new JSONArray(usages));
            }
            if (state != null) {
                data.put("state", state.name());
            }

            JSONObject details = new JSONObject();
            data.put("details", details);

            if (certificateAccess != null) {
                JSONArray keyStoreInfos = new JSONArray();
                details.put("keystore", keyStoreInfos);
                CertificateKeyStore.Info[] infos = certificateAccess.listKeyStoreInfoByDataId(id);
                if (infos != null) {
                    // the first key store listed is the one in use
                    int n = 0;
                    // With three infos the statuses come out IN_USE, REPLACED, REPLACED, because
                    // n++ compares the old value before incrementing.
                    for (CertificateKeyStore.Info info : infos) {
                        JSONObject json = info.toJson();
                        json.put("status", n++ == 0
                                ? "IN_USE"
                                : "REPLACED");
                        keyStoreInfos.put(json);
                    }
                }
            }
            if (taskState != null) {
                // Only the details member of the task state is exposed; without one an empty
                // object is written so the key is still present.
                if (taskState.has("details")) {
                    details.putOpt("taskState", taskState.opt("details"));
                } else {
                    details.putOpt("taskState", new JSONObject());
                }
            }
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    public static class TypeConverters {

        @TypeConverter
        public static CertificateState stringToCertificateState(String value) {
            if (value != null) {
                try {
                    return CertificateState.valueOf(value);
                } catch (IllegalArgumentException e) {}
            }
            return null;
        }

        @TypeConverter
        public static String certificateStateToString(CertificateState certificateState) {
            return certificateState == null
                    ? null
                    : certificateState.name();
        }


    }

    public interface Predicate {

        /**
         * Decides whether the given non-null row matches.
         */
        boolean test(@NonNull CertificateData certificateData);
    }

    public enum CertificateState {
        RESET, ENROLLING, ERROR, ENROLLED, RENEWING, SYNCING, EXPIRED, CANCELING
    }
}
