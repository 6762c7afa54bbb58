/*
 * Home-screen activity that, when the "signageLauncher" policy is enabled, starts the app's launch
 * intent and finishes at once; otherwise it finishes itself after five seconds.
 * setAsPersistentPreferredActivity registers it through a device admin as the persistent handler
 * for home intents.
 */
package com.norrelio.console;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.app.ActivityCompat;

public class Launcher extends ActivityCompat {
    private static final String TAG = "Launcher";
    private static final boolean DEBUG = false;

    /**
     * The filter matches MAIN with the HOME and DEFAULT categories, so home-button presses resolve
     * to this activity.
     */
    public static void setAsPersistentPreferredActivity(DeviceAdmin admin) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        admin.addPersistentPreferredActivity(intentFilter, Launcher.class);
    }

    private SignageServiceApp mApp;
    private ServicePolicy mServicePolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (SignageServiceApp) getApplication();
        mServicePolicy = mApp.getServicePolicy();

        // Dismiss the keyguard and show over the lock screen with the screen on.
        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setTurnScreenOn(true);
        setShowWhenLocked(true);

        setStickyImmersiveFullscreenModeEnabled(true);

        // If starting the launch intent throws, control falls through to the delayed finish below.
        if (mServicePolicy.isEnabled("signageLauncher")) {
            try {
                startActivity(mApp.getLaunchIntent());
                setResult(RESULT_OK);
                finish();
                return;
            } catch (Exception ignored) {
            }
        }

        // The Handler binds to the looper of the thread running onCreate, and finish runs 5000 ms
        // later.
        new Handler().postDelayed(this::finish, 5000L);
    }
}
