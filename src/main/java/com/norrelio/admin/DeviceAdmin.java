/*
 * Wraps DevicePolicyManager and DevicePolicyManagerCompat for a single admin component, Receiver,
 * exposing device-owner setup, policies, password reset, power, proxy, certificate and
 * system-update actions as plain methods. The platform delivers admin events to Receiver, which
 * forwards them to the Callbacks in a static registry. That registry is shared by every
 * DeviceAdmin instance, so a listener added through one instance hears events from any Receiver.
 * Each policy call acts for the admin component, so the app is first made admin and device owner
 * through setDeviceOwner or the provisioning intent. The reset password token lives in the app's
 * private preferences, and resetPassword uses it only once the platform reports it active.
 */
package com.norrelio.admin;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.compat.admin.DevicePolicyManagerCompat;
import com.norrelio.compat.admin.SystemUpdateInfoCompat;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's device administrator: DevicePolicyManager (as device owner) and its firmware
 * extensions through DevicePolicyManagerCompat, with Receiver as the admin component.
 */
public class DeviceAdmin {
    private static final String TAG = "DeviceAdmin";

    /**
     * Sent only to this package when the admin is enabled, so other parts of the app can learn of
     * it.
     */
    public static final String ACTION_DEVICE_ADMIN_ENABLED = "com.norrelio.admin.action.DEVICE_ADMIN_ENABLED";

    /**
     * Private preferences that keep the reset password token across restarts.
     */
    private static final String PREFERENCES = "device_admin";
    private static final String KEY_RESET_PASSWORD_TOKEN = "resetPasswordToken";

    /**
     * Events of the admin component. Each method has a default, so implementers override only
     * those they need.
     */
    public interface Callbacks {
        /**
         * Returning null passes the request on to the next listener in
         * Receiver.onChoosePrivateKeyAlias.
         */
        default String onChoosePrivateKeyAlias(int uid, Uri uri, String alias) {
            return null;
        }

        default void onPasswordChanged(UserHandle user) {
        }

        default void onPasswordFailed(UserHandle user) {
        }

        default void onPasswordSucceeded(UserHandle user) {
        }

        default void onBlankScreenStateChanged(boolean enabled) {
        }

        default void onBugreportFailed(int errorCode) {
        }

        default void onBugreportShared(Uri bugreportUri, String bugreportHash) {
        }

        default void onBugreportSharingDeclined() {
        }
    }

    /**
     * Reports a failure of installSystemUpdate, which can arrive after that call has returned.
     */
    public interface InstallSystemUpdateCallback {
        void onInstallUpdateError(int errorCode, String errorMessage);
    }

    // Receiver instances are created by the system for each event, so the registry is shared.
    private static final Set<Callbacks> sCallbacks = new CopyOnWriteArraySet<>();

    /**
     * The admin component: hands each event to every registered Callbacks.
     */
    public static class Receiver extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            // setPackage limits the broadcast to this app.
            context.sendBroadcast(new Intent(DeviceAdmin.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName()));
        }

        @Override
        public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {
            // Listeners are asked in the order they were added, and the first non-null alias wins.
            // When none answers, null is returned, the default answer of DeviceAdminReceiver.
            for (Callbacks callbacks : sCallbacks) {
                String result = callbacks.onChoosePrivateKeyAlias(uid, uri, alias);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
            // The registry is copy-on-write, so each loop runs over a snapshot. A listener may add
            // or remove listeners while it is being called without disturbing the loop.
            for (Callbacks callbacks : sCallbacks) callbacks.onPasswordChanged(user);
        }

        @Override
        public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
            for (Callbacks callbacks : sCallbacks) callbacks.onPasswordFailed(user);
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
            for (Callbacks callbacks : sCallbacks) callbacks.onPasswordSucceeded(user);
        }

        @Override
        public void onBugreportFailed(Context context, Intent intent, int failureCode) {
            for (Callbacks callbacks : sCallbacks) callbacks.onBugreportFailed(failureCode);
        }

        @Override
        public void onBugreportShared(Context context, Intent intent, String bugreportHash) {
            // The URI of the shared report comes from the intent's data.
            for (Callbacks callbacks : sCallbacks) callbacks.onBugreportShared(intent.getData(), bugreportHash);
        }

        @Override
        public void onBugreportSharingDeclined(Context context, Intent intent) {
            for (Callbacks callbacks : sCallbacks) callbacks.onBugreportSharingDeclined();
        }
    }

    private final Context mContext;
    private final ComponentName mAdmin;
    private final DevicePolicyManager mDevicePolicyManager;
    private final DevicePolicyManagerCompat mDevicePolicyManagerCompat;

    public DeviceAdmin(Context context) {
        mContext = context;
        // The admin component that every DevicePolicyManager call here names.
        mAdmin = new ComponentName(context, Receiver.class);
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDevicePolicyManagerCompat = DevicePolicyManagerCompat.getInstance(context);
    }

    /**
     * Adding the same listener twice keeps a single entry, as the registry is a set. The listener
     * stays registered until it is removed, even after this instance is gone.
     */
    public void addCallbacks(Callbacks callbacks) {
        sCallbacks.add(callbacks);
    }

    public void removeCallbacks(Callbacks callbacks) {
        sCallbacks.remove(callbacks);
    }

    // ---- device owner ----

    public boolean isDeviceOwnerApp() {
        return mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
    }

    public boolean isAdminActive() {
        return mDevicePolicyManager.isAdminActive(mAdmin);
    }

    /**
     * Makes the admin active and the app device owner, as the platform-signed app may.
     */
    public boolean setDeviceOwner() {
        try {
            // The true argument asks the platform to refresh the admin if it is already active.
            mDevicePolicyManager.setActiveAdmin(mAdmin, true);
            // A false from setDeviceOwner still counts as success when the app is already device
            // owner.
            return mDevicePolicyManager.setDeviceOwner(mAdmin, UserHandle.myUserId()) || isDeviceOwnerApp();
        } catch (Exception e) {
            Log.e(TAG, "setDeviceOwner", e);
            return false;
        }
    }

    /**
     * The intent that provisions this app as device owner, or null when the device can not be
     * provisioned that way (the device owner is then set directly).
     */
    public Intent createProvisionManagedDeviceIntent() {
        // When the platform reports that this provisioning is not allowed, null tells the caller
        // to use setDeviceOwner instead.
        if (!mDevicePolicyManager.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {
            return null;
        }
        return new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, mAdmin);
    }

    // ---- policies ----

    public boolean setPermissionGrantState(String packageName, String permission, int grantState) {
        return mDevicePolicyManager.setPermissionGrantState(mAdmin, packageName, permission, grantState);
    }

    /**
     * The screen turns off (and the screensaver starts) after the console's power save timer, or
     * never while that timer is disabled.
     */
    public void updateScreenOffTimeout() {
        SharedPreferences settings = mContext.getSharedPreferences(
                "adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        // The result is in milliseconds, and missing keys count as a disabled timer, which gives
        // Integer.MAX_VALUE. Otherwise minutes are multiplied by 60000 in long arithmetic (the
        // default 10 gives 600000) and capped at Integer.MAX_VALUE, so the setting stays in int
        // range.
        long timeout = settings.getBoolean("disablePowerSaveTimer", true) ? Integer.MAX_VALUE
                : Math.min(Integer.MAX_VALUE, settings.getInt("powerSaveTimerTimeoutMinutes", 10) * 60000L);
        try {
            // A failure is only logged, and the previous timeout stays in place.
            mDevicePolicyManager.setSystemSetting(mAdmin, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(timeout));
        } catch (Exception e) {
            Log.e(TAG, "updateScreenOffTimeout", e);
        }
    }

    public void setKeyguardDisabledFeaturesAll(boolean disabled) {
        // ALL turns off every keyguard feature, and NONE turns them all back on.
        mDevicePolicyManager.setKeyguardDisabledFeatures(mAdmin, disabled
                ? DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL
                : DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
    }

    public boolean setStatusBarDisabled(boolean disabled) {
        return mDevicePolicyManager.setStatusBarDisabled(mAdmin, disabled);
    }

    public boolean setLockTaskExFeatures(int flags) {
        return mDevicePolicyManagerCompat.setLockTaskExFeatures(mAdmin, flags);
    }

    public int getLockTaskExFeatures() {
        return mDevicePolicyManagerCompat.getLockTaskExFeatures(mAdmin);
    }

    /**
     * Adds the packages that may not yet enter lock task mode to those that may.
     */
    public void ensureLockTaskPermitted(String[] packages) {
        // A LinkedHashSet keeps the current order and drops duplicates, so the current {a, b} plus
        // {b, c} gives {a, b, c}.
        Set<String> permitted = new LinkedHashSet<>(Arrays.asList(mDevicePolicyManager.getLockTaskPackages(mAdmin)));
        // addAll is true only when at least one package was new, so an unchanged list is not
        // written back.
        if (permitted.addAll(Arrays.asList(packages))) {
            mDevicePolicyManager.setLockTaskPackages(mAdmin, permitted.toArray(new String[0]));
        }
    }

    public void addUserRestriction(String key) {
        mDevicePolicyManager.addUserRestriction(mAdmin, key);
    }

    public boolean isResetPasswordTokenActive() {
        return mDevicePolicyManager.isResetPasswordTokenActive(mAdmin);
    }

    /**
     * Sets this app's own token (random, kept in its private preferences) as the reset password
     * token.
     */
    public boolean setDefaultResetPasswordToken() {
        // The token takes effect only once isResetPasswordTokenActive reports it active; until
        // then resetPassword uses the plain reset.
        return mDevicePolicyManager.setResetPasswordToken(mAdmin, getResetPasswordToken());
    }

    /**
     * The token is created once and then reused, so the bytes passed to resetPasswordWithToken
     * match the ones set earlier.
     */
    private byte[] getResetPasswordToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_RESET_PASSWORD_TOKEN, null);
        if (token == null) {
            // 32 random bytes, stored as 44 Base64 characters with no line breaks.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes synchronously, so the token is stored before it is handed to the
            // platform.
            prefs.edit().putString(KEY_RESET_PASSWORD_TOKEN, token).commit();
        }
        return Base64.decode(token, Base64.NO_WRAP);
    }

    public boolean resetPassword(String password, int flags) {
        // An active token selects the token-based reset; otherwise the plain reset is used.
        if (isResetPasswordTokenActive()) {
            return mDevicePolicyManager.resetPasswordWithToken(mAdmin, password, getResetPasswordToken(), flags);
        }
        return mDevicePolicyManager.resetPassword(password, flags);
    }

    public int getCurrentFailedPasswordAttempts() {
        return mDevicePolicyManager.getCurrentFailedPasswordAttempts();
    }

    public boolean isDeviceSecure() {
        return mContext.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    public boolean isDeviceLocked() {
        return mContext.getSystemService(KeyguardManager.class).isDeviceLocked();
    }

    public void lockNow() {
        mDevicePolicyManager.lockNow();
    }

    public void reboot() {
        mDevicePolicyManager.reboot(mAdmin);
    }

    /**
     * Android has no device owner call to power off, so the platform-signed app asks the power
     * manager directly.
     */
    public boolean shutdown() {
        try {
            // The arguments ask for no confirmation prompt, give no reason and do not wait for the
            // shutdown to finish.
            mContext.getSystemService(PowerManager.class).shutdown(false, null, false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "shutdown", e);
            return false;
        }
    }

    public void wipeData() {
        // No wipe flags are passed, so none of the optional extra wipes apply.
        mDevicePolicyManager.wipeData(0);
    }

    public boolean isInteractive() {
        return mContext.getSystemService(PowerManager.class).isInteractive();
    }

    /**
     * Wakes the screen; false when it is on already.
     */
    public boolean turnScreenOn() {
        // An interactive device already has its screen on, so no wake-up is sent.
        if (isInteractive()) {
            return false;
        }
        // wakeUp takes a time on the uptime clock, which is why uptimeMillis is used rather than
        // wall time.
        mContext.getSystemService(PowerManager.class).wakeUp(SystemClock.uptimeMillis());
        return true;
    }

    public void clearPackagePersistentPreferredActivities(String packageName) {
        mDevicePolicyManager.clearPackagePersistentPreferredActivities(mAdmin, packageName);
    }

    public void addPersistentPreferredActivity(IntentFilter filter, Class<?> activity) {
        // The activity is resolved in this app's own package.
        mDevicePolicyManager.addPersistentPreferredActivity(mAdmin, filter, new ComponentName(mContext, activity));
    }

    public boolean setDelegatedScopes(String packageName, List<String> scopes) {
        mDevicePolicyManager.setDelegatedScopes(mAdmin, packageName, scopes);
        return true;
    }

    public boolean requestBugreportEx(int flags) {
        return mDevicePolicyManagerCompat.requestBugreportEx(mAdmin, flags);
    }

    // ---- proxy ----

    public void setRecommendedGlobalProxy(ProxyInfoCompat proxy) {
        // A null proxy clears the recommendation; otherwise the wrapped value is cast to ProxyInfo
        // and passed on.
        mDevicePolicyManager.setRecommendedGlobalProxy(mAdmin, (proxy == null) ? null : (ProxyInfo) proxy.getProxyInfo());
    }

    /**
     * The recommended proxy is the device's global proxy; null when there is none.
     */
    public ProxyInfoCompat getRecommendedGlobalProxy() {
        // The proxy is read back from ConnectivityManager, since the setter above goes through
        // DevicePolicyManager.
        ProxyInfo proxy = mContext.getSystemService(ConnectivityManager.class).getGlobalProxy();
        return (proxy == null) ? null : new ProxyInfoCompat(proxy);
    }

    // ---- certificates ----

    public boolean installCaCert(File file) {
        try {
            // A read error is logged and gives false, the same result as a refused certificate.
            return installCaCert(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            Log.e(TAG, "installCaCert " + file, e);
            return false;
        }
    }

    public boolean installCaCert(byte[] cert) {
        return mDevicePolicyManager.installCaCert(mAdmin, cert);
    }

    public boolean installWifiCaCert(File file, String alias) {
        try {
            return mDevicePolicyManagerCompat.installWifiCaCert(mAdmin, Files.readAllBytes(file.toPath()), alias);
        } catch (Exception e) {
            Log.e(TAG, "installWifiCaCert " + file, e);
            return false;
        }
    }

    public boolean uninstallCaCert(byte[] cert) {
        mDevicePolicyManager.uninstallCaCert(mAdmin, cert);
        return true;
    }

    public boolean uninstallAllUserCaCerts() {
        mDevicePolicyManager.uninstallAllUserCaCerts(mAdmin);
        return true;
    }

    public boolean installKeyPair(PrivateKey privateKey, Certificate[] chain, String alias) {
        // The final true asks that this app be granted use of the installed key right away.
        return mDevicePolicyManager.installKeyPair(mAdmin, privateKey, chain, alias, true);
    }

    public boolean installWifiKeyPair(PrivateKey privateKey, Certificate[] chain, String alias) {
        return mDevicePolicyManagerCompat.installWifiKeyPair(mAdmin, privateKey, chain, alias);
    }

    // ---- system update ----

    public SystemUpdatePolicyCompat getSystemUpdatePolicyCompat() {
        // of turns a null platform policy into the default policy, type 0.
        return SystemUpdatePolicyCompat.of(mDevicePolicyManager.getSystemUpdatePolicy());
    }

    public void setSystemUpdatePolicyCompat(SystemUpdatePolicyCompat policy) {
        // A type 0 compat carries a null policy, and passing null clears the platform policy.
        mDevicePolicyManager.setSystemUpdatePolicy(mAdmin, policy.getSystemUpdatePolicy());
    }

    /**
     * Never null: with no pending update, an info with no received time.
     */
    public SystemUpdateInfoCompat getPendingSystemUpdateCompat() {
        SystemUpdateInfoCompat info = SystemUpdateInfoCompat.of(mDevicePolicyManager.getPendingSystemUpdate(mAdmin));
        // When of gives null, an info is built from the default proto, which has no received time.
        return (info != null) ? info : SystemUpdateInfoCompat.parseFrom(SystemUpdateInfoProto.getDefaultInstance());
    }

    /**
     * Removes the files left in the app's cache folder for system updates ("system-update").
     */
    public void removeSystemUpdateTempFiles() {
        // listFiles gives null when the folder does not exist. Only the folder's direct entries
        // are deleted.
        File[] files = new File(mContext.getCacheDir(), "system-update").listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }

    /**
     * Hands the package to the platform, which reboots into it; errors come to the callback.
     */
    public boolean installSystemUpdate(Uri uri, InstallSystemUpdateCallback callback) {
        // Runnable::run delivers the error callback on the thread the platform reports from, with
        // no hop to another executor.
        mDevicePolicyManager.installSystemUpdate(mAdmin, uri, Runnable::run,
                new DevicePolicyManager.InstallSystemUpdateCallback() {
                    @Override
                    public void onInstallUpdateError(int errorCode, String errorMessage) {
                        callback.onInstallUpdateError(errorCode, errorMessage);
                    }
                });
        // True means only that the package was handed over; errors arrive later through the
        // callback.
        return true;
    }
}
