/*
 * Acts as the application object: on startup it loads manifest metadata and works out which
 * platform signing key the device carries. It also builds intent templates for the main activity
 * and the home screen, and creates optional variant callbacks by class name. The ServicePolicy it
 * creates drives updateComponentEnabledSettings, which switches this package's launcher, services,
 * receivers and update screens on or off and keeps the persistent home activity in step. The
 * platform key result is cached in onCreate, and an 'unknown' result also decides boot handling,
 * the system update settings screen and the update file extension.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.pm.PackageManagerCompat;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Other code reaches this object by casting getApplication(), as SignageSettings does, to get the
 * policy, settings and intent templates.
 */
public class SignageServiceApp extends ApplicationCompat {
    private static final String TAG = "SignageServiceApp";

    private ApplicationInfo mApplicationInfo;
    /**
     * Null until onCreate computes it; after that, every getPlatformKeyId call returns this value,
     * including 'unknown', without reading signatures again.
     */
    private String mCachedPlatformKeyId;
    /**
     * Both intent fields are templates only; the getters hand out copies, so callers can set
     * actions or extras without altering them.
     */
    private Intent mHomeIntent;
    private Intent mMainActivityIntent;
    private ServicePolicy mServicePolicy;
    private DefaultSettings mDefaultSettings;
    /**
     * Holds only the variant callbacks whose class was found and whose onCreate returned without
     * throwing.
     */
    private ArrayList<VariantCallback> mVariantCallbacks;

    public SignageServiceApp() {
        // Registered in the constructor, so the proxy bypass is in place before attachBaseContext
        // and onCreate run.
        bypassProxyForHosts(LOCALHOST, MULTICAST_DNS_HOSTS);
        bypassProxyForReceivers(CHROMIUM_PROXY_CHANGE_RECEIVERS);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext because MultiDex needs the base context, and must
        // run before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVariantCallbacks = new ArrayList<>();
        mServicePolicy = new ServicePolicy(this);
        mDefaultSettings = new DefaultSettings(this);
        // If this lookup fails, mApplicationInfo stays null and the metadata getters below fall
        // back to their defaults through their catch blocks.
        try {
            mApplicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Log.e(TAG, "unable to get application info", e);
        }
        // The field is still null here, so this call performs the full signature check once and
        // caches whatever it returns.
        mCachedPlatformKeyId = getPlatformKeyId();
        mHomeIntent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.HOME")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mMainActivityIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Each factory default name becomes a class name with hyphens turned into underscores,
        // e.g. 'x-y' loads com.norrelio.console.variant.x_y; the class needs a public no-argument
        // constructor, and a missing class is skipped silently.
        for (String variant : BuildCompat.ADAPI.FACTORY_DEFAULTS) {
            try {
                Class<?> variantCallbackClass = Class
                        .forName("com.norrelio.console.variant." + variant.replace('-', '_'));
                VariantCallback variantCallback = (VariantCallback) variantCallbackClass
                        .getConstructor().newInstance();
                variantCallback.onCreate(this);
                mVariantCallbacks.add(variantCallback);
            } catch (ClassNotFoundException ce) {
                //VariantCallback not found
            } catch (Exception e) {
                Log.e(TAG, "VariantCallback error", e);
            }
        }
    }

    public ServicePolicy getServicePolicy() {
        return mServicePolicy;
    }

    public DefaultSettings getDefaultSettings() {
        return mDefaultSettings;
    }

    /**
     * Returns null when the application info or its metadata bundle is missing, because the
     * resulting exception is caught.
     */
    public String getSku() {
        try {
            return mApplicationInfo.metaData.getString("com.norrelio.metadata.SKU");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing metadata, or text that is not a decimal integer, yields 0 because Integer.valueOf
     * throws and the catch returns 0.
     */
    public int getSetupVersion() {
        try {
            return Integer.valueOf(mApplicationInfo.metaData.getString("com.norrelio.metadata.SETUP_VERSION"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The metadata value is used as a class name inside this package; when the info or the value
     * is missing, the lookup throws and null is returned.
     */
    public ComponentName getSetupWizardComponent() {
        try {
            return new ComponentName(this,
                    mApplicationInfo.metaData.getString("com.norrelio.metadata.SETUP_WIZARD"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Digests each signing certificate of the 'android' system package with the algorithm named in
     * resources, Base64-encodes the digest without line breaks and looks it up in
     * platform_key_fingerprints. A match at index i returns entry i of platform_key_ids, so both
     * arrays must stay in the same order; e.g. a match on the second fingerprint returns the
     * second key ID. No match, or any throwable, gives 'unknown'.
     */
    public String getPlatformKeyId() {
        if (mCachedPlatformKeyId != null) {
            return mCachedPlatformKeyId;
        }
        try {
            int flags = PackageManager.GET_SIGNATURES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            }
            PackageInfo androidPackage =
                    getPackageManager().getPackageInfo("android", flags);
            MessageDigest messageDigest =
                    MessageDigest.getInstance(getString(R.string.platform_key_fingerprint_algorithm));
            Signature[] signatures;
            // On Android P and later, several signers mean the current APK signers are checked,
            // while a single signer's whole certificate history is checked, so a rotated key still
            // matches an older fingerprint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = androidPackage.signingInfo;
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = androidPackage.signatures;
            }
            List<String> platformKeyFingerprints =
                    Arrays.asList(getResources().getStringArray(R.array.platform_key_fingerprints));
            // MessageDigest.digest resets the digest after each call, so one instance can be
            // reused for every certificate.
            for (Signature signature : signatures) {
                int keyIndex = platformKeyFingerprints.indexOf(
                        Base64.encodeToString(messageDigest.digest(signature.toByteArray()),
                                Base64.NO_WRAP));
                if (keyIndex >= 0) {
                    return Arrays.asList(getResources().getStringArray(R.array.platform_key_ids))
                            .get(keyIndex);
                }
            }
        } catch (Throwable t) {
            //do nothing
        }
        return "unknown";
    }

    public String getSystemUpdateFileExtension() {
        // Gives 'zip' when no platform key matched and 'pkg' otherwise.
        return getPlatformKeyId().equals("unknown") ? "zip" : "pkg";
    }

    public Intent getHomeIntent() {
        // Returns a copy so the shared template is never modified by callers.
        return new Intent(mHomeIntent);
    }

    /**
     * Each of these action getters copies the MainActivity template, with NEW_TASK, CLEAR_TOP and
     * TASK_ON_HOME, and changes only the action string.
     */
    public Intent getDisableServiceIntent() {
        return new Intent(mMainActivityIntent).setAction("com.norrelio.console.action.DISABLE_SERVICE");
    }

    public Intent getLaunchIntent() {
        return new Intent(mMainActivityIntent).setAction("com.norrelio.console.action.LAUNCH");
    }

    public Intent getSettingsIntent() {
        return new Intent(mMainActivityIntent).setAction("com.norrelio.console.action.SETTINGS");
    }

    public Intent getAutoRecoverIntent() {
        return new Intent(mMainActivityIntent).setAction("com.norrelio.console.action.AUTO_RECOVER");
    }

    public Intent getLockDeviceIntent() {
        return new Intent(mMainActivityIntent)
                .setAction("com.norrelio.console.action.LOCK_DEVICE");
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public File getDatabasePath(String name) {
        // Only 'FileDB' is redirected to a databases folder under app-specific external storage.
        // The result of mkdir is ignored, so an existing folder is fine, and null is returned when
        // external storage is unavailable; every other name uses the default location.
        switch (name) {
            case "FileDB": {
                File externalFilesDir = getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    File databaseDir = new File(externalFilesDir, "databases");
                    databaseDir.mkdir();
                    return new File(databaseDir, name);
                }
                return null;
            }
        }
        return super.getDatabasePath(name);
    }

    /**
     * Applies the current ServicePolicy to this package's components. With restartSelfService,
     * SignageService is stopped before the changes when it is being disabled, and started
     * afterwards when it is enabled, so each intent reaches the service while its component is
     * enabled.
     */
    public void updateComponentEnabledSettings(boolean restartSelfService) {
        // A DeviceAdmin is created only when device management is enabled; without it, the
        // preferred-activity steps below are skipped.
        DeviceAdmin deviceAdmin = mServicePolicy.isEnabled("deviceManagement")
                ? new DeviceAdmin(this)
                : null;
        boolean keyIsUnknown = getPlatformKeyId().equals("unknown");
        boolean enableSelfService = mServicePolicy.isEnabled("signageService");
        boolean enableSystemUpdate = mServicePolicy.isEnabled("systemUpdate");
        if (restartSelfService && !enableSelfService) {
            try {
                startService(new Intent(this, SignageService.class)
                        .setAction("com.norrelio.console.action.STOP_SERVICE"));
            } catch (Exception e) {
                // ignore
            }
        }
        // Clears this package's persistent preferred activities before the Launcher component is
        // disabled below.
        if (null != deviceAdmin
                && mServicePolicy.isDisabled("signageLauncher")) {
            deviceAdmin.clearPackagePersistentPreferredActivities(getPackageName());
        }
        setComponentEnabledSetting(
                new ComponentName(this, Launcher.class),
                mServicePolicy.isEnabled("signageLauncher"));
        // MainActivity follows isForbidden rather than isEnabled, so it can stay enabled while
        // SignageService is off.
        setComponentEnabledSetting(
                new ComponentName(this, MainActivity.class),
                !mServicePolicy.isForbidden("signageService"));
        setComponentEnabledSetting(
                new ComponentName(this, SignageService.class), enableSelfService);
        setComponentEnabledSetting(
                new ComponentName(this, SignageAccessibilityService.class), enableSelfService);
        setComponentEnabledSetting(
                new ComponentName(this, NfcTagApduService.class), enableSelfService);
        setComponentEnabledSetting(
                new ComponentName(this, ScreensaverDreamService.class), enableSelfService);
        // Boot handling stays enabled when the service is on, or when a known platform key was
        // found.
        setComponentEnabledSetting(
                new ComponentName(this, BootCompletedReceiver.class),
                enableSelfService || !keyIsUnknown);
        setComponentEnabledSetting(
                new ComponentName(this, DeviceAdmin.Receiver.class),
                mServicePolicy.isEnabled("deviceManagement"));
        setComponentEnabledSetting(
                new ComponentName(this, SystemUpdateActivity.class),
                enableSystemUpdate);
        // The settings screen also needs a known platform key, whereas SystemUpdateActivity
        // follows the policy alone.
        setComponentEnabledSetting(
                new ComponentName(this, SystemUpdateSettings.class),
                enableSystemUpdate && !keyIsUnknown);
        // The setup wizard component named in metadata is switched off on every call.
        setComponentEnabledSetting(getSetupWizardComponent(), false);
        if (mServicePolicy.isDisabled("remoteManagement")) {
            disableApplication("com.norrelio.icareservice");
        }
        if (null != deviceAdmin) {
            // Runs after the component states are written, so the Launcher is registered as the
            // persistent home activity only when it is enabled; otherwise any such entries are
            // cleared.
            if (mServicePolicy.isEnabled("signageLauncher")) {
                Launcher.setAsPersistentPreferredActivity(deviceAdmin);
            } else {
                deviceAdmin.clearPackagePersistentPreferredActivities(getPackageName());
            }
        }
        PackageManagerCompat.getInstance(this).flushPackageRestrictions();
        if (restartSelfService && enableSelfService) {
            try {
                startService(new Intent(this, SignageService.class)
                        .setAction("com.norrelio.console.action.START_SERVICE"));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Writes the state only when it differs from the current setting, and returns true when it
     * did; DONT_KILL_APP keeps this process running. A component still at its manifest default
     * counts as different, so the first call records an explicit state. Errors are logged and give
     * false.
     */
    private boolean setComponentEnabledSetting(ComponentName componentName, boolean enabled) {
        try {
            int newState = enabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (getPackageManager().getComponentEnabledSetting(componentName) != newState) {
                getPackageManager().setComponentEnabledSetting(componentName, newState,
                        PackageManager.DONT_KILL_APP);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private void disableApplication(String packageName) {
        try {
            // The canonical package name is translated to the currently installed name before the
            // package is disabled; any failure is ignored.
            getPackageManager().setApplicationEnabledSetting(
                    PackageManagerCompat.getInstance(this).canonicalToCurrentPackageName(packageName),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    0);
        } catch (Exception e) {
            // ignore
        }
    }
}
