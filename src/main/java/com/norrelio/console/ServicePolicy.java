/*
 * Computes a PolicyState for each named management policy from forbidden flags, the device-admin
 * system feature, two SharedPreferences files, app permissions and the SDK level. The constructor
 * maps every policy name to a private getter and then calls reset(null), so the flags match the
 * no-preset case before any query. get evaluates the getter on each call with nothing cached, so
 * answers follow current preferences and permissions. Most getters call others: the device
 * management state drives the service, launcher and privileged access states, and those in turn
 * gate the permission-based policies. reset changes the flags; toJson captures every policy at
 * once; get, reset and toJson synchronize on the instance.
 */
package com.norrelio.console;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norrelio.compat.admin.DevicePolicyManagerCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a state of management policies according to the fulfilled system and configuration requirements
 * <p>
 * <b>Policy is disabled</b>: the policy could be enabled in Console Settings; it can be fulfilled on the system and may work properly if it is enabled <br/>
 * <b>Policy is enabled</b>: the policy can be enabled in the system and this service can act according to this policy keeping the policy enabled <br/>
 * <b>Policy is enforced</b>: the policy is enabled forcedly because of the priority of {@link #POLICY_DEVICE_MANAGEMENT}, cannot be disabled <br/>
 * <b>Policy is forbidden</b>: the policy cannot be fulfilled on the system in principle
 */
public class ServicePolicy {
    /**
     * Used only when logging a failed JSON put in toJson.
     */
    private static final String TAG = "ServicePolicy";
    private final SignageServiceApp mApp;
    private final PackageManager mPackageManager;
    private final KeyguardManager mKeyguardManager;
    /**
     * Holds the disableSignageService and disableDeviceManagement keys; every other disable key is
     * read from mConsoleSettings.
     */
    private final SharedPreferences mCommonSettings;
    private final SharedPreferences mConsoleSettings;
    /**
     * Keys are exactly the twenty POLICY_ constants; a name outside them has no getter, and get
     * returns null for it.
     */
    private final HashMap<String, Supplier<PolicyState>> mPolicyGetters;
    /**
     * These flags are written only in reset, and each one forces its getter to FORBIDDEN. Getters
     * that require that state to be enabled become FORBIDDEN as well.
     */
    private boolean mSignageLauncherForbidden;
    private boolean mSignageServiceForbidden;
    private boolean mDeviceManagementForbidden;
    private boolean mRemoteManagementForbidden;
    private boolean mPrivilegedAccessForbidden;
    private boolean mNetworkAccessForbidden;
    private boolean mUsbConfigForbidden;
    private boolean mUsbDebugForbidden;
    /**
     * Set only by the ENTERPRISE preset and read only by the SCEP client getter.
     */
    private boolean mEnterpriseLicensed;

    public ServicePolicy(SignageServiceApp app) {
        mApp = app;
        mPackageManager = app.getPackageManager();
        mKeyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        mCommonSettings = app.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        mConsoleSettings = app.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        mPolicyGetters = new HashMap<>();
        mPolicyGetters.put(POLICY_SIGNAGE_LAUNCHER, this::getSignageLauncherPolicyState);
        mPolicyGetters.put(POLICY_SIGNAGE_SERVICE, this::getSignageServicePolicyState);
        mPolicyGetters.put(POLICY_DEVICE_MANAGEMENT, this::getDeviceManagementPolicyState);
        mPolicyGetters.put(POLICY_DEVICE_MANAGEMENT_EX, this::getDeviceManagementExPolicyState);
        mPolicyGetters.put(POLICY_REMOTE_MANAGEMENT, this::getRemoteManagementPolicyState);
        mPolicyGetters.put(POLICY_PRIVILEGED_ACCESS, this::getPrivilegedAccessPolicyState);
        mPolicyGetters.put(POLICY_SECURE_SETTINGS, this::getSecureSettingsPolicyState);
        mPolicyGetters.put(POLICY_AUTO_TIME, this::getAutoTimePolicyState);
        mPolicyGetters.put(POLICY_SYSTEM_UPDATE, this::getSystemUpdatePolicyState);
        mPolicyGetters.put(POLICY_REBOOT, this::getRebootPolicyState);
        mPolicyGetters.put(POLICY_SHUTDOWN, this::getShutdownPolicyState);
        mPolicyGetters.put(POLICY_GLOBAL_PROXY, this::getGlobalProxyPolicyState);
        mPolicyGetters.put(POLICY_INPUT_MONITOR, this::getInputMonitorPolicyState);
        mPolicyGetters.put(POLICY_SCREENSAVER, this::getScreensaverPolicyState);
        mPolicyGetters.put(POLICY_SECURE_KEYGUARD, this::getSecureKeyguardPolicyState);
        mPolicyGetters.put(POLICY_NETWORK_ACCESS, this::getNetworkAccessPolicyState);
        mPolicyGetters.put(POLICY_USB_CONFIG, this::getUsbConfigPolicyState);
        mPolicyGetters.put(POLICY_USB_SMIL_UPDATE, this::getUsbSmilUpdatePolicyState);
        mPolicyGetters.put(POLICY_USB_DEBUG, this::getUsbDebugPolicyState);
        mPolicyGetters.put(POLICY_SCEP_CLIENT, this::getScepClientPolicyState);
        // Runs after mPackageManager is assigned because reset reads it. Without this call,
        // mDeviceManagementForbidden would stay false on devices lacking the device-admin feature.
        reset(null);
    }

    /**
     * This indicator characterize how the policy is enabled actually.<br/>
     * Enforced policies have priority {@link #POLICY_DEVICE_MANAGEMENT} and don't depend on policy defined property values
     */
    public enum PolicyState {
        POLICY_STATE_DISABLED(false),
        POLICY_STATE_ENABLED(true),
        POLICY_STATE_ENFORCED(true),
        POLICY_STATE_FORBIDDEN(false);
        /**
         * True for ENABLED and ENFORCED, false for DISABLED and FORBIDDEN; isEnabled and the
         * getters test this field instead of comparing constants.
         */
        final boolean enabled;

        PolicyState(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static final String POLICY_SIGNAGE_LAUNCHER = "signageLauncher"; // set the service as user launcher
    public static final String POLICY_SIGNAGE_SERVICE = "signageService"; // control service behaviour
    public static final String POLICY_DEVICE_MANAGEMENT = "deviceManagement"; // use device policy manager (device admin)
    public static final String POLICY_DEVICE_MANAGEMENT_EX = "deviceManagementEx"; // check extended abilities of the signage service
    public static final String POLICY_REMOTE_MANAGEMENT = "remoteManagement"; // allow remote management
    public static final String POLICY_PRIVILEGED_ACCESS = "privilegedAccess"; // overall policy for privileged access commands group
    public static final String POLICY_SECURE_SETTINGS = "secureSettings";
    public static final String POLICY_AUTO_TIME = "autoTime";
    public static final String POLICY_SYSTEM_UPDATE = "systemUpdate"; // possibility to update OS silently
    public static final String POLICY_REBOOT = "reboot"; // the reboot can occur in any time from anywhere
    public static final String POLICY_SHUTDOWN = "shutdown"; // the shutdown can occur in any time from anywhere
    public static final String POLICY_GLOBAL_PROXY = "globalProxy";
    public static final String POLICY_INPUT_MONITOR = "inputMonitor"; // detect user input activity
    public static final String POLICY_SCREENSAVER = "screensaver";
    public static final String POLICY_SECURE_KEYGUARD = "secureKeyguard";
    public static final String POLICY_NETWORK_ACCESS = "networkAccess";
    public static final String POLICY_USB_CONFIG = "usbConfig";
    public static final String POLICY_USB_SMIL_UPDATE = "usbSmilUpdate"; // update signage content from USB storage
    public static final String POLICY_USB_DEBUG = "usbDebug";
    public static final String POLICY_SCEP_CLIENT = "scepClient";

    /**
     * Returns null for an unknown policy name; otherwise recomputes the state from current flags,
     * preferences and permissions.
     */
    public synchronized PolicyState get(String policy) {
        Supplier<PolicyState> getter = mPolicyGetters.get(policy);
        return getter == null
                ? null
                : getter.get();
    }

    /**
     * Return true if the policy is enforced or enabled
     */
    public boolean isEnabled(String policy) {
        // A null state from an unknown name counts as not enabled, so isDisabled reports true for
        // it.
        PolicyState policyState = get(policy);
        return policyState != null
                && policyState.enabled;
    }

    /**
     * Return true if the policy is disabled or forbidden
     */
    public boolean isDisabled(String policy) {
        return !isEnabled(policy);
    }

    /**
     * Return true if the policy cannot be supported by the service in principle (because of the service configuration or the device incompatibilities)
     */
    public boolean isForbidden(String policy) {
        PolicyState policyState = get(policy);
        // Comparing against the constant handles a null state, so an unknown name yields false
        // here, unlike isDisabled.
        return PolicyState.POLICY_STATE_FORBIDDEN.equals(policyState);
    }

    public boolean isAccessibilityOverlayRequired() {
        // LOLLIPOP_MR1 is API 22, so both an enabled device management policy and API 22 or higher
        // are needed.
        return isEnabled(POLICY_DEVICE_MANAGEMENT)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static final String PRESET_CUSTOM_LAUNCHER = "CUSTOM_LAUNCHER"; // custom launcher practice
    public static final String PRESET_ENTERPRISE = "ENTERPRISE"; // full scope of corporate management functions
    public static final String PRESET_MINIMAL_SERVICE = "MINIMAL_SERVICE"; // minimal service mode
    public static final String PRESET_OEM = "OEM";
    public static final String PRESET_STANDARD = "STANDARD";

    /**
     * Every flag is cleared before the preset applies, so presets never accumulate. For example,
     * reset("CUSTOM_LAUNCHER") followed by reset("OEM") leaves only remote management forbidden,
     * plus device management if the feature is absent. Null, STANDARD and any unmatched name all
     * leave just the cleared defaults.
     */
    public synchronized void reset(String policyPresetName) {
        mSignageLauncherForbidden = false;
        mSignageServiceForbidden = false;
        // Device management depends on the system feature under every preset; MINIMAL_SERVICE
        // forbids it even when the feature exists.
        mDeviceManagementForbidden = !mPackageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
        mRemoteManagementForbidden = false;
        mPrivilegedAccessForbidden = false;
        mNetworkAccessForbidden = false;
        mUsbConfigForbidden = false;
        mUsbDebugForbidden = false;
        mEnterpriseLicensed = false;
        if (policyPresetName != null) {
            switch (policyPresetName) {
                case PRESET_CUSTOM_LAUNCHER:
                    mSignageLauncherForbidden = true;
                    mNetworkAccessForbidden = true;
                    mUsbConfigForbidden = true;
                    break;
                case PRESET_ENTERPRISE:
                    mEnterpriseLicensed = true;
                    break;
                case PRESET_OEM:
                    mRemoteManagementForbidden = true;
                    break;
                case PRESET_MINIMAL_SERVICE:
                    mSignageLauncherForbidden = true;
                    // The service stays allowed only when the SKU is exactly "platform"; any other
                    // value, null included, forbids it and with it every policy that requires the
                    // service.
                    mSignageServiceForbidden = !"platform".equals(mApp.getSku());
                    mDeviceManagementForbidden = true;
                    mRemoteManagementForbidden = true;
                    mPrivilegedAccessForbidden = true;
                    mNetworkAccessForbidden = true;
                    mUsbConfigForbidden = true;
                    mUsbDebugForbidden = true;
                    break;
            }
        }
    }

    public synchronized JSONObject toJson() {
        JSONObject policyJson = new JSONObject();
        // HashMap iteration order is unspecified, so key order in the result can vary. Each getter
        // is called separately, and the values are enum names such as "POLICY_STATE_ENABLED".
        for (Map.Entry<String, Supplier<PolicyState>> policyEntry : mPolicyGetters.entrySet()) {
            try {
                policyJson.put(policyEntry.getKey(), policyEntry.getValue().get().toString());
            } catch (JSONException e) {
                // A failing entry is logged and left out, while the remaining policies are still
                // written.
                Log.e(TAG, "", e);
            }
        }
        return policyJson;
    }

    /**
     * Every caller passes false, so a missing key means the policy has not been switched off.
     */
    private boolean getBooleanPreference(SharedPreferences prefs, String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * The service check comes first, so a forbidden or disabled service forbids the launcher. With
     * no preset, the feature present and disableDeviceManagement unset, the service is ENFORCED
     * and the launcher becomes ENFORCED too, ignoring disableSignageLauncher.
     */
    private PolicyState getSignageLauncherPolicyState() {
        if (mSignageLauncherForbidden
                || !getSignageServicePolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (getBooleanPreference(mConsoleSettings, "disableSignageLauncher", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * An enabled device management policy overrides the disableSignageService preference, so that
     * preference only takes effect once device management is disabled or forbidden.
     */
    private PolicyState getSignageServicePolicyState() {
        if (mSignageServiceForbidden) return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (getBooleanPreference(mCommonSettings, "disableSignageService", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Root of most dependency chains: only the forbidden flag and the disableDeviceManagement
     * preference decide it.
     */
    private PolicyState getDeviceManagementPolicyState() {
        if (mDeviceManagementForbidden) return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getBooleanPreference(mCommonSettings, "disableDeviceManagement", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Forbidden unless device management is enabled; when it is,
     * DevicePolicyManagerCompat.EX_VERSION of zero or less gives DISABLED and a positive value
     * gives ENABLED.
     */
    private PolicyState getDeviceManagementExPolicyState() {
        if (getDeviceManagementPolicyState().enabled) {
            if (DevicePolicyManagerCompat.EX_VERSION <= 0) return PolicyState.POLICY_STATE_DISABLED;
            return PolicyState.POLICY_STATE_ENABLED;
        }
        return PolicyState.POLICY_STATE_FORBIDDEN;
    }

    /**
     * No preference applies, so the result is only ENABLED or FORBIDDEN, following the flag and
     * the device management state.
     */
    private PolicyState getRemoteManagementPolicyState() {
        if (mRemoteManagementForbidden
                || !getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * No preference can disable it: the result is FORBIDDEN when flagged or when the service is
     * not enabled. Otherwise it is ENFORCED under enabled device management and ENABLED without
     * it.
     */
    private PolicyState getPrivilegedAccessPolicyState() {
        if (mPrivilegedAccessForbidden
                || !getSignageServicePolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Needs privileged access; with it, holding WRITE_SECURE_SETTINGS decides between ENABLED and
     * DISABLED, and device management gives no ENFORCED state here.
     */
    private PolicyState getSecureSettingsPolicyState() {
        if (!getPrivilegedAccessPolicyState().enabled) return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.WRITE_SECURE_SETTINGS"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Device management is checked before privileged access, so when it is enabled the result is
     * ENFORCED and SET_TIME is never consulted.
     */
    private PolicyState getAutoTimePolicyState() {
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.SET_TIME"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * ENFORCED only on Android Q or later with device management enabled. Privileged access
     * matters only when the platform key id is "unknown"; with any other id the FORBIDDEN step is
     * skipped. ENABLED then needs both RECOVERY and ACCESS_CACHE_FILESYSTEM, and either one
     * missing gives DISABLED.
     */
    private PolicyState getSystemUpdatePolicyState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (mApp.getPlatformKeyId().equals("unknown")
                && !getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (mApp.hasPermission("android.permission.RECOVERY")
                && mApp.hasPermission("android.permission.ACCESS_CACHE_FILESYSTEM"))
            return PolicyState.POLICY_STATE_ENABLED;
        return PolicyState.POLICY_STATE_DISABLED;
    }

    /**
     * Same order as the auto time getter, with the REBOOT permission deciding between ENABLED and
     * DISABLED.
     */
    private PolicyState getRebootPolicyState() {
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.REBOOT"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * No ENFORCED state here. SHUTDOWN alone enables it; without it, REBOOT suffices only from
     * Android M (API 23). For example, an API 22 device holding only REBOOT gets DISABLED, and an
     * API 23 device gets ENABLED.
     */
    private PolicyState getShutdownPolicyState() {
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.SHUTDOWN")
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !mApp.hasPermission("android.permission.REBOOT")))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * ENFORCED under enabled device management; otherwise needs privileged access, then
     * CONNECTIVITY_INTERNAL decides between ENABLED and DISABLED.
     */
    private PolicyState getGlobalProxyPolicyState() {
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.CONNECTIVITY_INTERNAL"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Never ENFORCED: privileged access is required, and DISABLE_INPUT_DEVICE decides between
     * ENABLED and DISABLED.
     */
    private PolicyState getInputMonitorPolicyState() {
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.DISABLE_INPUT_DEVICE"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * ENFORCED under enabled device management; otherwise needs privileged access, then
     * WRITE_SETTINGS decides between ENABLED and DISABLED.
     */
    private PolicyState getScreensaverPolicyState() {
        if (getDeviceManagementPolicyState().enabled)
            return PolicyState.POLICY_STATE_ENFORCED;
        if (!getPrivilegedAccessPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (!mApp.hasPermission("android.permission.WRITE_SETTINGS"))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * With device management enabled, the disableSecureKeyguard preference chooses DISABLED or
     * ENABLED. Without it, the getter only reports the current keyguard: a secure keyguard gives
     * ENFORCED and an insecure one gives FORBIDDEN, and the preference is ignored.
     */
    private PolicyState getSecureKeyguardPolicyState() {
        if (getDeviceManagementPolicyState().enabled) {
            if (getBooleanPreference(mConsoleSettings, "disableSecureKeyguard", false))
                return PolicyState.POLICY_STATE_DISABLED;
            return PolicyState.POLICY_STATE_ENABLED;
        }
        return mKeyguardManager.isKeyguardSecure()
                ? PolicyState.POLICY_STATE_ENFORCED
                : PolicyState.POLICY_STATE_FORBIDDEN;
    }

    /**
     * The service must be enabled; device management gives no ENFORCED state, so
     * disableNetworkAccess can still switch it off.
     */
    private PolicyState getNetworkAccessPolicyState() {
        if (mNetworkAccessForbidden
                || !getSignageServicePolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getBooleanPreference(mConsoleSettings, "disableNetworkAccess", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * A missing READ_EXTERNAL_STORAGE permission gives FORBIDDEN rather than DISABLED, treating it
     * like the preset flag.
     */
    private PolicyState getUsbConfigPolicyState() {
        if (mUsbConfigForbidden
                || !getSignageServicePolicyState().enabled
                || !mApp.hasPermission("android.permission.READ_EXTERNAL_STORAGE"))
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getBooleanPreference(mConsoleSettings, "disableUsbConfig", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Requires an enabled USB config state; either disableUsbSmilUpdate or
     * temporalDisableUsbSmilUpdate set to true gives DISABLED.
     */
    private PolicyState getUsbSmilUpdatePolicyState() {
        if (!getUsbConfigPolicyState().enabled)
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getBooleanPreference(mConsoleSettings, "disableUsbSmilUpdate", false))
            return PolicyState.POLICY_STATE_DISABLED;
        if (getBooleanPreference(mConsoleSettings, "temporalDisableUsbSmilUpdate", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Mirrors the USB config getter but checks WRITE_EXTERNAL_STORAGE, and is not gated by the USB
     * config state.
     */
    private PolicyState getUsbDebugPolicyState() {
        if (mUsbDebugForbidden
                || !getSignageServicePolicyState().enabled
                || !mApp.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
            return PolicyState.POLICY_STATE_FORBIDDEN;
        if (getBooleanPreference(mConsoleSettings, "disableUsbDebug", false))
            return PolicyState.POLICY_STATE_DISABLED;
        return PolicyState.POLICY_STATE_ENABLED;
    }

    /**
     * Only ENABLED or FORBIDDEN: it needs the ENTERPRISE preset and an enabled service, and no
     * preference applies.
     */
    private PolicyState getScepClientPolicyState() {
        if (mEnterpriseLicensed
                && getSignageServicePolicyState().enabled)
            return PolicyState.POLICY_STATE_ENABLED;
        return PolicyState.POLICY_STATE_FORBIDDEN;
    }
}
