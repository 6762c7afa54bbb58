/*
 * Wraps the system PowerManager and fills gaps for older API levels. getInstance yields null when
 * the context or the power service is missing, so callers must check for null. EX_VERSION, read
 * through FrameworkExtensionInterfaceCompat, gates the PowerManagerEx extension.
 * SCREEN_OFF_WAKE_LOCK is read only at or above a fixed version threshold and is otherwise 0. The
 * constructor proxies the manager to the extension interface through ProxyUtil only when the
 * version is positive.
 */
package com.norrelio.compat.os;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class PowerManagerCompat {
    private static final String TAG = "PowerManagerCompat";
    private static final boolean DEBUG = false;
    
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.os.PowerManagerEx");

    public static final int SCREEN_OFF_WAKE_LOCK;
    static {
        // Stays 0 when the extension version is below the threshold or reading the constant
        // throws.
        int screenOffWakeLock = 0;
        if (EX_VERSION >= 20200728) {
            try {
                screenOffWakeLock = PowerManagerEx.SCREEN_OFF_WAKE_LOCK;
            }
            catch (Exception e) {
            }
        }
        SCREEN_OFF_WAKE_LOCK = screenOffWakeLock;
    }
    
    private final Context mContext;
    private final PowerManager mPowerManager;

    private final PowerManagerEx mPowerManagerEx;

    public static PowerManagerCompat getInstance(Context context) {
        if (context == null) {
            return null;
        }

        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null) {
            return null;
        }

        return new PowerManagerCompat(context, power);
    }
    
    private PowerManagerCompat(Context context, PowerManager powerManager) {
        PowerManagerEx powerManagerEx = null;
        if (EX_VERSION > 0) {
            powerManagerEx = (PowerManagerEx) ProxyUtil.wrap(powerManager, new Class<?>[] { PowerManagerEx.class });
        }
        mContext = context;
        mPowerManager = powerManager;
        mPowerManagerEx = powerManagerEx;
    }

    public PowerManager getPowerManager() {
        return mPowerManager;
    }
    
    /**
     * From Lollipop the platform answers directly. Earlier releases use a fixed table: partial
     * locks are always supported, dim locks only below API 17, bright locks only below API 15, and
     * any other level is false.
     */
    public boolean isWakeLockLevelSupported(int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mPowerManager.isWakeLockLevelSupported(level);
        }
        else {
            switch (level) {
            case PowerManager.PARTIAL_WAKE_LOCK:
                return true;
            case PowerManager.SCREEN_DIM_WAKE_LOCK:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
            case PowerManager.SCREEN_BRIGHT_WAKE_LOCK:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
            }
        }
        return false;
    }
    
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        return mPowerManager.newWakeLock(levelAndFlags, tag);
    }

    public boolean isInteractive() {
        // isInteractive exists from API 20. Earlier releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return mPowerManager.isInteractive();
        }
        else {
            return mPowerManager.isScreenOn();
        }
    }
}
