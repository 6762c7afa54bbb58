package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that holds the screensaver config (mode and content) that SignageService sets and
 * ScreensaverDreamService shows, and tells the dream when it changes.
 */
public class ScreensaverManagerService extends Service {
    private static final boolean DEBUG = false;

    private static final String TAG = "ScreensaverManagerService";

    private final IBinder mBinder = new ScreensaverManagerInternal();

    /**
     * Empty until set, which the dream reads as mode 2 (black screen).
     */
    private Bundle mConfig = new Bundle();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local binder handed to clients; asBinder returns itself.
     */
    private class ScreensaverManagerInternal extends Binder implements IScreensaverManagerInternal {
        @Override
        public Bundle getConfig() {
            return mConfig;
        }

        @Override
        public void setConfig(Bundle bundle) {
            if (DEBUG) Log.d(TAG, "setConfig: " + bundle);
            mConfig = bundle;
            sendBroadcast(new Intent(ACTION_SCREENSAVER_CHANGED).setPackage(getPackageName()));
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
