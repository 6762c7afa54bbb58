/*
 * Defines, as constants only, the key strings and store names used for the player's preferences
 * and settings, plus a current settings version number. Most entries are single keys. The
 * APP_SETTINGS_ entries are built by joining APP_SETTINGS_PREFIX to an application name, and the
 * PREF_APP_SETTINGS_KEY_ entries hold just the part after that prefix. Every field is a
 * compile-time String or long constant, so its value is copied into each class that uses it, and a
 * changed value takes effect only in classes that are rebuilt.
 */
package com.norrelio.adapi.android;

/**
 * Global SharedPreferences Interface
 */
public interface AdapiPreferences {
    /**
     * Interface fields are implicitly public, static and final, so the modifiers written here add
     * nothing; this one is a long, unlike the String keys that follow.
     */
    public static final long CURRENT_VERSION = 4;
    public static final String PREF_DEFAULT_PLAYER = "defaultPlayer";
    public static final String PREF_AUTO_TIME_SERVER = "autoTimeServer";
    public static final String PREF_AUTO_TIME_ENABLED = "autoTimeEnabled";
    public static final String PREF_POWER_SAVE_TIMER_TIMEOUT_MINUTES = "powerSaveTimerTimeoutMinutes";
    public static final String PREF_POWER_SAVE_TIMER_TIMEOUT_ACTION = "powerSaveTimerTimeoutAction";
    public static final String PREF_DISABLE_AUTO_START = "disableAutoStart";
    public static final String PREF_DISABLE_SECURE_KEYGUARD = "disableSecureKeyguard";
    /**
     * The stored key is all lower case, unlike its neighbours, so code reading or writing this
     * setting must use the constant rather than a camel-case spelling.
     */
    public static final String PREF_RECOVERY_ENABLED = "autorecoveryenabled";
    public static final String PREF_DEMO_MODE_ENABLED = "demoModeEnabled";
    public static final String PREF_DISABLE_LOCK_TASK = "disableLockTask";
    public static final String PREF_DISABLE_TOUCH_SCREEN = "disableTouchScreen";
    public static final String PREF_HIDE_IP_ADDRESS = "hideIpAddress";
    public static final String PREF_OEM_CERTS_READY = "oemCertsReady";
    /**
     * These three keys carry an "info." prefix inside the key string itself, so they differ from a
     * key named "playerName" without it.
     */
    public static final String PREF_PUBLIC_PLAYER_NAME = "info.playerName";
    public static final String PREF_PUBLIC_PLAY_GROUP = "info.playGroup";
    public static final String PREF_PUBLIC_PLAY_GROUP_MASTER = "info.playGroupMaster";
    public static final String PREF_PUBLIC_POWER_SAVE = "powerSave";
    public static final String PREF_DISABLE_POWER_SAVE_TIMER = "disablePowerSaveTimer";
    public static final String PREF_TEMPORAL_DISABLE_USB_SMIL_UPDATE = "temporalDisableUsbSmilUpdate";
    public static final String PREF_DISABLE_NETWORK_ACCESS = "disableNetworkAccess";
    public static final String PREF_DISABLE_USB_CONFIG = "disableUsbConfig";
    public static final String PREF_DISABLE_USB_DEBUG = "disableUsbDebug";
    public static final String PREF_DISABLE_USB_SMIL_UPDATE = "disableUsbSmilUpdate";
    public static final String PREF_SOLUTION_STORE_ENABLED = "solutionStoreEnabled";
    public static final String PREF_DISABLE_DEVICE_MANAGEMENT = "disableDeviceManagement";
    public static final String PREF_DISABLE_SIGNAGE_SERVICE = "disableSignageService";
    public static final String PREF_DISABLE_SIGNAGE_LAUNCHER = "disableSignageLauncher";
    public static final String PREF_APP_START = "app_start";
    public static final String PREF_APP_FALLBACK = "app_fallback";
    public static final String PREF_LICENSE_TOKEN = "licenseToken";
    public static final String PREF_VERSION = "version";
    public static final String PREF_APP_UNLOCK_REGION = "unlockRegion";
    public static final String PREF_RECOMMENDED_GLOBAL_PROXY = "recommendedGlobalProxy";
    public static final String PREF_ENABLE_USB_SMIL_UPDATE = "enableUsbSmilUpdate";
    /**
     * These store names share the "adapi_" start but not the full APP_SETTINGS_PREFIX, so a test
     * for that prefix does not match them.
     */
    public static final String IMPORT_CONFIG = "adapi_import_config";
    public static final String AUTO_RECOVER = "recovery";
    public static final String PREF_MEDIA_ID_DEFAULT = "default";
    public static final String PREF_HTML_BACKGROUND_ATTACHMENT_FIX = "htmlBodyBackgroundAttachmentFix";
    public static final String MEDIA_LIST = "adapi_media_list";
    public static final String COMMON_SETTINGS = "adapi_servlet";
    public static final String HARDWARE_SETTINGS = "adapi_hardware_settings";
    public static final String PREF_HARDWARE_SERIAL_PREFIX = "serial";
    // Prefix of the per-application settings keys
    public static final String APP_SETTINGS_PREFIX = "adapi_app_settings_key_";
    /**
     * Evaluates to "adapi_app_settings_key_public", while PREF_APP_SETTINGS_KEY_PUBLIC below holds
     * only the suffix "public".
     */
    public static final String APP_SETTINGS_PUBLIC = APP_SETTINGS_PREFIX + "public";
    public static final String PREF_APP_SETTINGS_KEY_PUBLIC = "public";
    /**
     * Each per-app key is the prefix plus a package name, e.g.
     * "adapi_app_settings_key_com.norrelio.player".
     */
    public static final String APP_SETTINGS_WEBPLAYER = APP_SETTINGS_PREFIX + "com.automatic.webplayer";
    public static final String APP_SETTINGS_PLAYER = APP_SETTINGS_PREFIX + "com.norrelio.player";
    public static final String APP_SETTINGS_CONSOLE = APP_SETTINGS_PREFIX + "com.norrelio.console";
    /**
     * Holds just the console package name, which is the suffix of APP_SETTINGS_CONSOLE above.
     */
    public static final String PREF_APP_SETTINGS_KEY_CONSOLE = "com.norrelio.console";
    public static final String ACTION_NOTIFY = "com.norrelio.player.ACTION_NOTIFY";

    /**
     * Short unprefixed keys such as "mode" and "path" would clash with any other setting of the
     * same name written into the same store.
     */
    public static final String PREF_EASYPLAY_MODE = "mode";
    public static final String PREF_EASYPLAY_PATH = "path";
    public static final String PREF_EASYPLAY_SCHEDULE = "schedule";
    public static final String PREF_EASYPLAY_INTERVAL = "interval";
    public static final String PREF_EASYPLAY_TRANSITION_IN = "transitionIn";
    public static final String PREF_EASYPLAY_FIT = "fit";
    public static final String PREF_EXPANSION_AUTOFORMAT = "autoformat";
    /**
     * The only key whose value is upper case; the modifier order "final static" is equivalent to
     * "static final".
     */
    public final static String PREF_REBOOT_SCHEDULE = "REBOOT_SCHEDULE";
    public static final String APP_SETTINGS_EASYPLAY = APP_SETTINGS_PREFIX + "com.norrelio.easyPlay";
}
