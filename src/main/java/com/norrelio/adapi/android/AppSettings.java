/*
 * Fetches one per-application setting over the REST client with a blocking call. getString starts
 * the request on a new thread and polls until that thread ends or a minute passes. The worker logs
 * in with client credentials if the client has no access token yet, then issues a GET. The GET's
 * callbacks store the response's "value" field, or null, in mCallbackValue, which getString
 * returns once it stops waiting.
 */
package com.norrelio.adapi.android;

import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.json.JSONUtil;

/**
 * AppSettings methods
 */
public class AppSettings implements Runnable, RESTApiCallbackInterface {

    private static final boolean DEBUG = false;

    private String mCallbackValue;
    private AdapiClient mAdapiClient;
    private String mURL;

    private static final String HTTP_METHOD_GET = "GET";
    private static final String APP_SETTINGS_PATH = "v2/app/settings/";

    private static final String TAG = "AppSettings";


    private static void Logd(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a stored "yes" or
     * "1" reads as false, and a null result returns the given default.
     */
    public static boolean getBoolean(AdapiClient adapiClient, String appName, String key, boolean value) {
        String result = getString(adapiClient, appName, key, String.valueOf(value));

        if (result == null) {
            return value;
        } else {
            return Boolean.parseBoolean(result);
        }
    }

    public static String getString(AdapiClient adapiClient, String appName, String key, String value) {
        AppSettings settings = new AppSettings(adapiClient, appName, key);

        Thread t = new Thread(settings);
        t.start();

        long start = System.currentTimeMillis();

        // Wait for the request thread, giving up after one minute
        while (true) {
            boolean alive = t.isAlive();

            if (!alive) {
                break;
            }

            // Polling every 200 ms, each check past 10 s logs an error. After 60 s the wait ends
            // and the worker thread is left running, so a callback arriving later is not returned.
            long idle = System.currentTimeMillis() - start;

            if (idle > 60 * 1000) {
                break;
            }

            if (idle > 10 * 1000) {
                Loge("getString(): Rest took over " + idle + "ms");
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                break;
            }
        }

        Logd("getString(pkg=" + appName + ", pref=" + key + ", default=" + value + "): " + settings.mCallbackValue);

        return settings.mCallbackValue;
    }


    private AppSettings(AdapiClient adapiClient, String appName, String key) {
        mAdapiClient = adapiClient;
        // For appName "com.norrelio.player" and key "public" this gives
        // "v2/app/settings/com.norrelio.player/public".
        mURL = APP_SETTINGS_PATH + appName + "/" + key;
    }

    public void run() {
        try {
            // If login yields no token, no request is made and the value stays null.
            mCallbackValue = null;

            if (mAdapiClient.getAccessToken() == null) {
                mAdapiClient.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
                mAdapiClient.login();
            }

            if (mAdapiClient.getAccessToken() != null) {
                mAdapiClient.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                mAdapiClient.start(mURL, "", HTTP_METHOD_GET, this);
            }
        } catch (AdapiContext.GrantTypeNotResolvedException e) {
            e.printStackTrace();
            mCallbackValue = null;
        }
    }

    public void onSuccess(int status, String responseString) {
        Logd("RESTApiCallbackInterface::onSuccess() err=" + status + ", value=" + responseString);
        // A body {"value":"true"} stores "true"; a body without that field stores null.
        mCallbackValue = JSONUtil.getString(responseString, "value", null);
    }

    public void onError(int errorCode, String responseString) {
        Loge("RESTApiCallbackInterface::onError() err=" + errorCode + ", value=" + responseString);
        mCallbackValue = null;
    }
}
