package com.norrelio.compat.admin;

import android.app.admin.DevicePolicyManager;
import android.app.admin.DevicePolicyManagerEx;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Wraps the platform DevicePolicyManager. Every extension call is gated on a non-null extension
 * object and a minimum EX_VERSION, so on builds without the extension each method returns its
 * fallback value instead of throwing.
 */
public class DevicePolicyManagerCompat {

    /**
     * Resolved once when the class loads. A value of 0 or below means no extension, and the
     * constructor then leaves the extension field null.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.app.admin.DevicePolicyManagerEx");

    public static final int FLAG_BUGREPORT_SKIP_USER_CONSENT = 0x00000001;

    /**
     * Default state of feature
     */
    public static final int LOCK_TASK_EX_FEATURE_NONE = 0;

    /**
     * Disable transient status bar mode
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR = 1 << 0;

    /**
     * Disable transient navigation bar mode
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR = 1 << 1;

    /**
     * Enable device polling for NFC devices when the device is locked.
     */
    public static final int LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED = 1 << 2;

    /**
     * Enable wakeup when NFC is invoked.
     */
    public static final int LOCK_TASK_EX_FEATURE_WAKE_ON_NFC = 1 << 3;

    /**
     * Disable NFC background reading.
     */
    public static final int LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING = 1 << 4;

    private static final String TAG = "DevicePolicyManagerCompat";
    private static final boolean DEBUG = false;

    /**
     * Returns null when the device policy service is unavailable, so callers must check before
     * use.
     */
    public static DevicePolicyManagerCompat getInstance(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (null == dpm) return null;
        return new DevicePolicyManagerCompat(dpm);
    }

    private DevicePolicyManagerCompat(DevicePolicyManager dpm) {
        DevicePolicyManagerEx ex = null;
        if (EX_VERSION > 0) {
            // Built only when the extension reports a version. The result is used through the
            // DevicePolicyManagerEx interface.
            ex = (DevicePolicyManagerEx) ProxyUtil.wrap(dpm, new Class[]{DevicePolicyManagerEx.class});
        }
        mDevicePolicyManager = dpm;
        mDevicePolicyManagerEx = ex;
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return mDevicePolicyManager;
    }

    private final DevicePolicyManager mDevicePolicyManager;
    private final DevicePolicyManagerEx mDevicePolicyManagerEx;

    /**
     * Like {@link DevicePolicyManager#requestBugreport(ComponentName admin)}, but supports suppress user consent.
     *
     * @param admin the whichever DeviceAdminReceiver component is used must be active
     * @param flags 1 to suppress consent, 0 otherwise
     * @return true or false, depending on whether the request was sent to bugreport manager successfully or not
     */
    public boolean requestBugreportEx(ComponentName admin, int flags) {
        // With the extension, the flags are passed through unchanged, including
        // FLAG_BUGREPORT_SKIP_USER_CONSENT.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20190312) {
            return mDevicePolicyManagerEx.requestBugreportEx(admin, flags);
        }
        // The platform requestBugreport exists only from Android N and cannot skip consent. Any
        // non-zero flags without the extension therefore yield false rather than a request that
        // asks for consent.
        if (flags == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mDevicePolicyManager.requestBugreport(admin);
        }
        return false;
    }

    /**
     * Sets the extra features to be enabled when lock task mode is started.
     *
     * @param who           the whichever DeviceAdminReceiver component is used must be active
     * @param lockTaskFlags is one or a combination of {@code LOCK_TASK_EX_FEATURE_NONE},
     *                      {@code LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR}
     *                      {@code LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR}
     *                      {@code LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED}
     * @return {@code true} if the extension is available and the call was made, {@code false} otherwise.
     */
    public boolean setLockTaskExFeatures(ComponentName who, int lockTaskFlags) {
        // true means only that the call was forwarded. The extension call returns nothing, so
        // there is no confirmation that the features took effect.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20190906) {
            mDevicePolicyManagerEx.setLockTaskExFeatures(who, lockTaskFlags);
            return true;
        }
        return false;
    }

    /**
     * Gets the extra features currently enabled for LockTask mode.
     *
     * <p>See {@link #setLockTaskExFeatures(android.content.ComponentName, int)}.
     *
     * @param who the whichever DeviceAdminReceiver component is used must be active
     * @return A bitmask of the flags {@code LOCK_TASK_EX_FEATURE_NONE} or a combination of {@code LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_STATUS_BAR}
     * {@code LOCK_TASK_EX_FEATURE_DISABLE_TRANSIENT_NAVIGATION_BAR} {@code LOCK_TASK_EX_FEATURE_NFC_POLLING_WHEN_LOCKED}
     */
    public int getLockTaskExFeatures(ComponentName who) {
        // Returns 0 when the extension is missing, which cannot be told apart from
        // LOCK_TASK_EX_FEATURE_NONE being set.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20190906) {
            return mDevicePolicyManagerEx.getLockTaskExFeatures(who);
        }
        return 0;
    }

    /**
     * Installs the given CA certificate into the WiFi system credential store.
     *
     * @param who      the whichever DeviceAdminReceiver component is used must be active
     * @param certBuffer the raw bytes of the certificate (DER-encoded).
     * @param alias    the alias to install the CA certificate under.
     * @return {@code true} if the keys were installed, {@code false} otherwise.
     */
    public boolean installWifiCaCert(ComponentName who, byte[] certBuffer, String alias) {
        // All four WiFi credential methods share the same minimum extension version. Without it
        // they return false without contacting the device.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.installWifiCaCert(who, certBuffer, alias);
        }
        return false;
    }

    /**
     * Removes the CA certificate identified by the alias from the WiFi system credential store.
     *
     * @param who   the whichever DeviceAdminReceiver component is used must be active
     * @param alias the alias of the CA certificate installed in the WiFi system credential store.
     * @return {@code true} if a key was removed, {@code false} otherwise.
     */
    public boolean removeWifiCaCert(ComponentName who, String alias) {
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.removeWifiCaCert(who, alias);
        }
        return false;
    }

    /**
     * Installs the given certificate chain with the corresponding private key for the WiFi system credential store,
     * associating them with the given alias.
     *
     * @param who   the whichever DeviceAdminReceiver component is used must be active
     * @param privateKey the private key to install.
     * @param chain      the certificate chain to install.
     * @param alias   the alias to install the key pair under.
     * @return {@code true} if the keys were installed, {@code false} otherwise.
     */
    public boolean installWifiKeyPair(ComponentName who, PrivateKey privateKey, Certificate[] chain, String alias) {
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.installWifiKeyPair(who, privateKey, chain, alias);
        }
        return false;
    }

    /**
     * Removes a keypair from the WiFi system credential store with the given alias.
     *
     * @param who   the whichever DeviceAdminReceiver component is used must be active
     * @param alias the alias under which the key pair is installed in the WiFi system credential store.
     * @return {@code true} if the key pair was removed, {@code false} otherwise.
     */
    public boolean removeWifiKeyPair(ComponentName who, String alias) {
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200110) {
            return mDevicePolicyManagerEx.removeWifiKeyPair(who, alias);
        }
        return false;
    }

    /**
     * Called by a device owner to set the new USB access permission policy.
     *
     * @param who    the whichever DeviceAdminReceiver component is used must be active
     * @param policy The new USB access permission control policy.
     * @return {@code true} if the extension is available and the call was made, {@code false} otherwise.
     */
    public boolean setUsbPermissionPolicyEx(ComponentName who, int policy) {
        // As with lock task features, true only confirms the call was made.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200226) {
            mDevicePolicyManagerEx.setUsbPermissionPolicyEx(who, policy);
            return true;
        }
        return false;
    }

    /**
     * Called by device owner to get the new USB access permission policy.
     *
     * @param who the whichever DeviceAdminReceiver component is used must be active
     * @return the current USB access permission policy, or 0 if the extension is unavailable.
     */
    public int getUsbPermissionPolicyEx(ComponentName who) {
        // 0 doubles as the "extension unavailable" result, so it is ambiguous when 0 is also a
        // valid policy.
        if (mDevicePolicyManagerEx != null && EX_VERSION >= 20200226) {
            return mDevicePolicyManagerEx.getUsbPermissionPolicyEx(who);
        }
        return 0;
    }
}
