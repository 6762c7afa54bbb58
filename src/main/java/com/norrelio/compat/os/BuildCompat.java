/*
 * Derives descriptive device strings once, when the class loads, and offers helpers that compute
 * identity values on each call. The static block maps the board platform property to a SoC vendor
 * and model. getLongModel then merges vendor and model names into LONG_DEVICE_MODEL and
 * LONG_SOC_MODEL. The nested ADAPI class reads its constants from ro.adapi.* system properties,
 * passing Build values or those long model names as defaults. Its Context-taking methods combine
 * those constants with installed package versions and the secure Android ID to build identifiers,
 * player names, a user agent fragment and adapi: URIs.
 */
package com.norrelio.compat.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildCompat extends Build {
    /**
     * Built from Build.MANUFACTURER and Build.MODEL through getLongModel. For example,
     * manufacturer "abc" with model "Xyz 1" does not share a prefix and is not in the fixed
     * spelling list, so the result is "abc Xyz 1".
     */
    public static final String LONG_DEVICE_MODEL;
    static {
        // Map the board platform to the SoC manufacturer and model.
        String platform = SystemPropertiesCompat.get("ro.board.platform").toUpperCase();
        // Starts as "M7221" so that the M7221 case, which sets only the manufacturer, yields
        // "MStar M7221". The default case clears it.
        String socModel = "M7221";
        String socManufacturer = "";
        switch (platform) {
        case "RK3188":
            socManufacturer = "Rockchip";
            socModel = "RK3188";
            break;
        case "RK3288":
            socManufacturer = "Rockchip";
            socModel = "RK3288";
            break;
        case "RK3368":
            socManufacturer = "Rockchip";
            socModel = "RK3368";
            break;
        case "M7221":
            socManufacturer = "MStar";
            break;
        // Unknown platforms leave both manufacturer and model empty, so getLongModel returns the
        // empty model and LONG_SOC_MODEL is "".
        default:
            socModel = "";
            break;
        }
        LONG_DEVICE_MODEL = getLongModel(Build.MANUFACTURER, Build.MODEL);
        // Java allows a static block to assign a static final declared later in the class by its
        // simple name. Each final here is set exactly once in this block.
        LONG_SOC_MODEL = getLongModel(socManufacturer, socModel);
    }
    public static final String LONG_SOC_MODEL;

    /**
     * ADAPI identity values. The constants are captured once, at class initialisation, from system
     * properties. The methods compute per-call values that need a Context.
     */
    public static class ADAPI {
        private static final String FALLBACK_SOFTWARE_VERSION = "2.0";
        private static final String FALLBACK_PLAYER_VERSION = "";

        /**
         * Matches a semantic-version-like string. Group 1 is the dotted numeric core, group 2 an
         * optional pre-release part starting with "-", and group 3 optional build metadata
         * starting with "+". For "3.2.1-beta+7", group 1 is "3.2.1". A leading dot fails the
         * match, as does a non-numeric start such as "v3".
         */
        private static final Pattern SEMVER_PATTERN = Pattern.compile(
            "^(?!\\.)((?:(?:^|\\.)[0-9]+)+)((?=-)(?:(?:-|\\.)[0-9A-Za-z-]+(?!-))+)?((?=\\+)(?:(?:\\+|\\.)[0-9A-Za-z-]+(?!\\+))+)?$"
            );

        // Platform values and values from system properties
        //
        public static final String PLATFORM = "android";
        public static final String RELEASE = Build.VERSION.RELEASE;
        /**
         * SUPPORTED_ABIS exists only from API 21, so older releases report the single CPU_ABI.
         * Newer ones report the first, most preferred, ABI.
         */
        public static final String ARCH = android.os.Build.VERSION.SDK_INT < 21 ?
            android.os.Build.CPU_ABI : android.os.Build.SUPPORTED_ABIS[0];

        /**
         * Each two-argument get passes the Build or long-model value as the default for the named
         * ro.adapi property. Properties read with one argument get no fallback here.
         */
        public static final String MANUFACTURER = SystemPropertiesCompat.get("ro.adapi.manufacturer", Build.MANUFACTURER);
        public static final String MANUFACTURER_URL = SystemPropertiesCompat.get("ro.adapi.manufacturerUrl");
        public static final String MODEL_NAME = SystemPropertiesCompat.get("ro.adapi.modelName", LONG_DEVICE_MODEL);
        public static final String MODEL_DESCRIPTION = SystemPropertiesCompat.get("ro.adapi.modelDescription", LONG_DEVICE_MODEL);
        public static final String MODEL_URL = SystemPropertiesCompat.get("ro.adapi.modelUrl");
        public static final String PCB = SystemPropertiesCompat.get("ro.adapi.PCB", Build.BOARD);
        public static final String PCB_REVISION = SystemPropertiesCompat.get("ro.adapi.PCBRevision");
        public static final String DTB = SystemPropertiesCompat.get("ro.adapi.DTB");
        public static final String LICENSE_MODEL = SystemPropertiesCompat.get("ro.adapi.licenseModel");
        public static final Set<String> OPTIONS = SystemPropertiesCompat.getSet("ro.adapi.options");

        private static final String PLAYER_ID = SystemPropertiesCompat.get("ro.adapi.playerId");
        private static final String ADAPI_SERIAL_NUMBER = SystemPropertiesCompat.get("ro.adapi.serialNumber");

        /**
         * The default player name is the same ro.adapi.serialNumber value. getDefaultPlayerName
         * falls through to other sources when it is empty.
         */
        private static final String DEFAULT_PLAYER_NAME = ADAPI_SERIAL_NUMBER;

        public static final Set<String> FACTORY_DEFAULTS = SystemPropertiesCompat.getSet("ro.adapi.factoryDefaults");

        /**
         * Without the property the family is "ANDROID-ADAPI": PLATFORM upper-cased plus the
         * suffix.
         */
        public static final String FAMILY = SystemPropertiesCompat.get("ro.adapi.family", PLATFORM.toUpperCase() + "-ADAPI");
        public static final String FIRMWARE_VERSION = SystemPropertiesCompat.get("ro.adapi.firmwareVersion", Build.VERSION.INCREMENTAL);

        public static final Set<String> FEATURES = SystemPropertiesCompat.getSet("ro.adapi.features");

        public static final String ADDON_ID = SystemPropertiesCompat.get("ro.adapi.addonId");
        public static final String ADDON_DESCRIPTION = SystemPropertiesCompat.get("ro.adapi.addonDescription");
        public static final String ADDON_VERSION = SystemPropertiesCompat.get("ro.adapi.addonVersion");

        /**
         * Resolves the canonical package name to its current installed name through
         * PackageManagerCompat, then reads versionName from PackageManager. A null or empty
         * versionName gives defaultVersion. Any exception, such as the package not being
         * installed, gives null, so callers can tell the two outcomes apart.
         */
        private static final String getPackageVersion(Context context, String packageName, String defaultVersion) {
            try {
                PackageManagerCompat compat = PackageManagerCompat.getInstance(context);
                String currentName = compat.canonicalToCurrentPackageName(packageName);
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(currentName, 0);
                String version = packageInfo.versionName;
                if (!TextUtils.isEmpty(version)) {
                    return version;
                }
                return defaultVersion;
            }
            catch (Exception e) {
            }
            return null;
        }

        public static String getSoftwareVersion(Context context) {
            return getPackageVersion(context, "com.norrelio.console", FALLBACK_SOFTWARE_VERSION);
        }

        public static String getPlayerVersion(Context context) {
            return getPackageVersion(context, "com.norrelio.player", FALLBACK_PLAYER_VERSION);
        }

        /**
         * Picks the ADAPI version in three steps. The ADAPI_1 option forces "1.0". Otherwise the
         * numeric core of the console package version is used. A missing package or a non-matching
         * version falls back to "2.0". For example, "3.2.1-beta+7" gives "3.2.1", and "v3" gives
         * "2.0".
         */
        public static String getAdapiVersion(Context context) {
            if (OPTIONS.contains("ADAPI_1")) {
                return "1.0";
            }
            String software = getSoftwareVersion(context);
            if (software != null) {
                Matcher matcher = SEMVER_PATTERN.matcher(software);
                if (matcher.matches()) {
                    // Only the numeric core is kept, so pre-release and build suffixes never reach
                    // the user agent or the URI version.
                    String semver = matcher.group(1);
                    if (!TextUtils.isEmpty(semver)) {
                        return semver;
                    }
                }
            }
            return FALLBACK_SOFTWARE_VERSION;
        }

        /**
         * getPlayerId Returns an identifier that uniquely identifies this media player.
         * 
         * @param context a non-null context object
         * @return the identifier string
         */
        public static String getPlayerId(Context context) {
            // A non-empty ro.adapi.playerId property overrides the ID derived from ANDROID_ID.
            if (!TextUtils.isEmpty(PLAYER_ID)) {
                return PLAYER_ID;
            }

            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            android_id = android_id == null ? null : android_id.toLowerCase();
            if (!TextUtils.isEmpty(android_id) && 
                android_id.matches("[0-9a-f]{16}")) {
                // ANDROID_ID is lower-cased first, so upper-case hex still passes the 16-hex-digit
                // check. It is then split into 4 and 12 characters to fill a UUID-shaped string.
                // For "0123456789ABCDEF" this gives "00000002-0123-4000-8000-456789abcdef". Other
                // lengths or non-hex characters skip this branch.
                return String.format("00000002-%s-4000-8000-%s", android_id.substring(0, 4), android_id.substring(4, 16));
            }

            // A missing, empty or malformed ANDROID_ID yields this one fixed identifier, so every
            // such device reports the same ID.
            return "00000000-0000-0000-0000-000000000000";
        }

        public static String getSerialNumber(Context context) {
            if (!TextUtils.isEmpty(ADAPI_SERIAL_NUMBER)) {
                return ADAPI_SERIAL_NUMBER;
            }

            // Build.getSerial is called only from API 26 (O). Any exception it throws is
            // swallowed, so the older Build.SERIAL field is tried next. A result equal to
            // Build.UNKNOWN is also skipped.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String serialNumber = Build.getSerial();
                    if (!TextUtils.isEmpty(serialNumber) && !serialNumber.equals(Build.UNKNOWN)) {
                        return serialNumber;
                    }
                }
            }
            catch (Exception e) {
            }

            // Last fallbacks: the legacy Build.SERIAL field when it is non-empty, then the
            // Build.UNKNOWN constant.
            if (!TextUtils.isEmpty(Build.SERIAL)) {
                return Build.SERIAL;
            }

            return Build.UNKNOWN;
        }

        /**
         * Returns the serial only when it is known and is not already the tail of the player ID,
         * compared case-insensitively; otherwise it returns null. For example, serial
         * "456789ABCDEF" with player ID "00000002-0123-4000-8000-456789abcdef" gives null, while
         * "SN42" gives "SN42".
         */
        public static String getRealSerialNumber(Context context) {
            String serialNumber = getSerialNumber(context);
            if (!TextUtils.isEmpty(serialNumber) &&
                !serialNumber.equalsIgnoreCase(Build.UNKNOWN) &&
                !getPlayerId(context).toLowerCase().endsWith("-" + serialNumber.toLowerCase())) {
                return serialNumber;
            }
            return null;
        }

        public static String getDefaultPlayerName(Context context) {
            if (!TextUtils.isEmpty(DEFAULT_PLAYER_NAME)) {
                return DEFAULT_PLAYER_NAME;
            }

            // With no serial-number property, the name is "android-" plus the lower-cased
            // ANDROID_ID, such as "android-0123456789abcdef". With no ANDROID_ID,
            // MODEL_DESCRIPTION is used.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                return String.format("android-%s", android_id.toLowerCase());
            }

            return MODEL_DESCRIPTION;
        }

        public static boolean setPlayerName(String name) {
            return SystemPropertiesCompat.set("net.playername", name);
        }

        public static String getPlayerName(Context context) {
            // getDefaultPlayerName runs on every call, even when net.playername is set, because
            // Java evaluates the argument before get runs.
            return SystemPropertiesCompat.get("net.playername", getDefaultPlayerName(context));
        }

        /**
         * Builds up to three space-separated segments: "ADAPI/<version> (UUID:<id>)",
         * "<family>/<firmware> (MODEL:<model>)" and "A-SMIL/<player version>". Each segment is
         * skipped when its leading value is empty, and every value passes through Uri.encode. With
         * version "2.0", family "ANDROID-ADAPI", firmware "123", model "Foo 2" and no player
         * package, the result is "ADAPI/2.0 (UUID:<id>) ANDROID-ADAPI/123 (MODEL:Foo%202)". The
         * missing package yields null, which TextUtils.isEmpty treats as empty.
         */
        public static String getUserAgentExtra(Context context) {
            String ADAPI_VERSION = getAdapiVersion(context);
            String PLAYER_ID = getPlayerId(context);
            String PLAYER_NAME = getPlayerName(context);
            String FAMILY = BuildCompat.ADAPI.FAMILY;
            String FIRMWARE_VERSION = BuildCompat.ADAPI.FIRMWARE_VERSION;
            String MODEL_NAME = BuildCompat.ADAPI.MODEL_NAME;

            String PLAYER_VERSION = getPlayerVersion(context);

            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(ADAPI_VERSION)) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                // The NAME field is added only when the ro.adapi.factoryDefaults set contains
                // "webpname".
                if (FACTORY_DEFAULTS.contains("webpname")) {
                    sb.append(String.format("ADAPI/%s (UUID:%s; NAME:%s)", Uri.encode(ADAPI_VERSION), Uri.encode(PLAYER_ID), Uri.encode(PLAYER_NAME)));
                }
                else {
                    sb.append(String.format("ADAPI/%s (UUID:%s)", Uri.encode(ADAPI_VERSION), Uri.encode(PLAYER_ID)));
                }
            }

            if (!TextUtils.isEmpty(FAMILY)) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }

                sb.append(Uri.encode(FAMILY));
                if (!TextUtils.isEmpty(FIRMWARE_VERSION)) {
                    sb.append("/").append(Uri.encode(FIRMWARE_VERSION));
                }
                // MODEL is appended whenever the family is non-empty, even when the firmware
                // version is empty.
                sb.append(String.format(" (MODEL:%s)", Uri.encode(MODEL_NAME)));
            }

            if (!TextUtils.isEmpty(PLAYER_VERSION)) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                sb.append("A-SMIL");
                if (!TextUtils.isEmpty(PLAYER_VERSION)) {
                    sb.append("/").append(Uri.encode(PLAYER_VERSION));
                }
            }

            return sb.toString();
        }

        public static String getFeatureStatus(Context context, String feature) {
            return SystemPropertiesCompat.get("ro.adapi.f." + feature);
        }

        public static String getMulticastHostName(Context context) {
            return String.format("%s.local", getPlayerId(context));
        }

        public static String getUriFor(Context context, String host, String path) {
            // Only the major version goes into the URI: "2.0" becomes "2", and the ADAPI_1 value
            // "1.0" becomes "1".
            String version = getAdapiVersion(context).split("[.]")[0];
            // Host and version are URI-encoded but path is inserted as given, so path must already
            // be in URI form. For example, host "abc.local" and path "status" give
            // "adapi:abc.local:v2/status".
            return String.format("adapi:%s:v%s/%s", Uri.encode(host), Uri.encode(version), path);
        }

        public static String getUriFor(Context context, String path) {
            // The default host is the player ID plus ".local", taken from getMulticastHostName.
            return getUriFor(context, getMulticastHostName(context), path);
        }
    }
    
    /**
     * Merges manufacturer and model into one name. ("htc", "HTC One") gives "HTC One", and
     * ("norrelio", "XMP-6200") gives "NorreLio XMP-6200". When the model equals the manufacturer, the
     * separator and rest are empty, so only the manufacturer is returned.
     */
    private static String getLongModel(String manufacturer, String model) {
        // Alter model name.
        //
        if (manufacturer.isEmpty()) {
            return model;
        }

        String manufacturerLC = manufacturer.toLowerCase();
        String modelLC = model.toLowerCase();

        String sep = " ";
        String altModel = "";
        if (modelLC.startsWith(manufacturerLC)) {
            // Take the manufacturer spelling and the separator from the model name.
            int end = Math.min(model.length(), manufacturer.length()+1);
            altModel = model.substring(0, manufacturer.length());
            sep = model.substring(manufacturer.length(), end);
            model = model.substring(end);
            manufacturer = altModel;
        }
        // Only an all-lowercase manufacturer is replaced by the fixed-list spelling, matched
        // case-insensitively. A mixed-case name is kept as given: "htc" becomes "HTC", but "Htc"
        // stays.
        if (manufacturer.equals(manufacturer.toLowerCase())) {
            for (String mfr : Arrays.asList("NorreLio", "ViewSonic", "HTC")) {
                if (manufacturer.equalsIgnoreCase(mfr)) {
                    manufacturer = mfr;
                    break;
                }
            }
        }
        
        if (model.isEmpty()) {
            return manufacturer;
        }
        else {
            return manufacturer+sep+model;
        }
    }
    
}
