/*
 * Gives Android services a shared AdapiClient, which each start command fills with credentials
 * taken from the starting intent's extras. It also provides logging helpers tagged with the
 * concrete class name. Debug output from logd is written only when a subclass sets DEBUG to true.
 */
package com.norrelio.adapi.android;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;

/**
 * Abstract base class for AdapiService implementations
 */

public abstract class AdapiService extends Service {

    protected boolean DEBUG = false;
    /**
     * Resolved from the runtime class, so each subclass logs under its own simple name.
     */
    public final String TAG = this.getClass().getSimpleName();
    public final AdapiClient ia = new AdapiClient();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The result from Service is returned unchanged, so the restart behaviour stays the
        // platform default.
        int result = super.onStartCommand(intent, flags, startId);

        initAuthInfo(intent);

        return result;
    }

    protected void initAuthInfo(Intent intent) {
        // The intent can be null when the system restarts the service; in that case the client
        // keeps its earlier credentials.
        if (ia != null && intent != null) {
            String client_id = intent.getStringExtra("com.norrelio.adapi.android.extra.client_id");
            String client_secret = intent.getStringExtra("com.norrelio.adapi.android.extra.client_secret");
            String refresh_token = intent.getStringExtra("com.norrelio.adapi.android.extra.refresh_token");

            // Client id and secret must both be present; the refresh token may be null and is
            // passed as is.
            if (client_id != null && client_secret != null) {
                ia.setClientCredentials(client_id, client_secret, refresh_token);
            }

            String access_token = intent.getStringExtra("com.norrelio.adapi.android.extra.access_token");

            // The access token is applied on its own, so an intent may carry a token without
            // client credentials.
            if (access_token != null) {
                ia.setAccessToken(access_token);
            }
        }
    }


    protected final void logi(String t, String s) {
        Log.i(t, s);
    }

    protected final void logi(String s) {
        Log.i(TAG, s);
    }

    protected final void loge(String t, String s) {
        Log.e(t, s);
    }

    protected final void loge(String s) {
        Log.e(TAG, s);
    }

    protected final void loge(String t, String s, Throwable throwable) {
        Log.e(t, s, throwable);
    }

    protected final void loge(String s, Throwable throwable) {
        Log.e(TAG, s, throwable);
    }

    protected final void logd(String t, String s) {
        if (DEBUG) {
            Log.d(t, s);
        }
    }

    protected final void logd(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
