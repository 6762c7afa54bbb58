/*
 * Probes a URL with an HTTP GET on a background thread and caches the response code, so repeated
 * polling returns it without a new request. check starts a probe and returns NO_STATUS while one
 * is running or no code has been stored; once run stores the code in mStatus, later calls with the
 * same URL and certificate flag return it. A call with a different URL or flag interrupts any
 * running thread and starts over. The synchronized blocks guard mConnection and mStatus, which
 * callers and the worker thread share.
 */
package com.norrelio.console;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.ssl.AllowAllHostnameVerifierCompat;
import com.norrelio.compat.ssl.SSLSocketFactoryCompat;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpChecker {
    private static final String TAG = "HttpChecker";

    private static final int NO_STATUS = -1;
    private static final int FINAL_STATUS = 0;

    /**
     * Connect and read timeouts in milliseconds, 30 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static SSLSocketFactoryCompat gInsecureSSLSocketFactory;
    private static HostnameVerifier gInsecureHostnameVerifier;

    private static SSLSocketFactoryCompat gSecureSSLSocketFactory;
    private static HostnameVerifier gSecureHostnameVerifier;

    static {
        // Fields are assigned in order, so if one step throws, the later ones stay null and run
        // leaves the connection's own defaults for them. On API levels up to KITKAT_WATCH all
        // protocols are enabled on both factories.
        try {
            gInsecureSSLSocketFactory = SSLSocketFactoryCompat.getInsecureInstance();
            gInsecureHostnameVerifier = new AllowAllHostnameVerifierCompat();
            gSecureSSLSocketFactory = SSLSocketFactoryCompat.getInstance();
            gSecureHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                gInsecureSSLSocketFactory.setEnabledAllProtocols(true);
                gSecureSSLSocketFactory.setEnabledAllProtocols(true);
            }
        } catch (Exception ignored) {
        }
        // Sits outside the try, so the process-wide cookie manager is installed even when the SSL
        // setup fails; HttpURLConnection requests in this process then keep cookies between
        // probes.
        CookieHandler.setDefault(new CookieManager());
    }

    private final Context mContext;
    private final ApplicationCompat mAppCompat;

    private String mURL;
    private boolean mIgnoreCertificateErrors;
    private URLConnection mConnection;

    private Thread mThread;
    private int mStatus;

    HttpChecker() {
        this(null);
    }

    HttpChecker(Application application) {
        mContext = application;
        // Connections open through mAppCompat only when the Application is an ApplicationCompat;
        // otherwise they open straight from the URL.
        mAppCompat = application instanceof ApplicationCompat ? (ApplicationCompat) application : null;

        mURL = null;
        mIgnoreCertificateErrors = false;
        mConnection = null;

        mThread = null;
        mStatus = NO_STATUS;
    }

    /**
     * An empty URL clears the state and starts no thread, so status stays NO_STATUS.
     */
    public void reset() {
        check("");
    }

    public int check(String url) {
        return check(url, null, false);
    }

    public synchronized int check(String url, Dictionary<String, String> headers, boolean ignoreCertificateErrors) {
        // url must be non-null, since equals is called on it. Headers are not part of the cache
        // key: a repeat call with the same URL and flag but other headers returns the cached
        // result.
        if (url.equals(mURL) && ignoreCertificateErrors == mIgnoreCertificateErrors) {
            if (mThread != null && mThread.isAlive()) {
                return NO_STATUS;
            } else if (mStatus != NO_STATUS) {
                // After a probe gets 200, each later call returns 200 until the URL or flag
                // changes.
                return mStatus;
            }
        }

        try {
            if (mThread != null && mThread.isAlive()) {
                // The old thread may still finish, but its result is dropped by the connection ==
                // mConnection check in run.
                mThread.interrupt();
            }
        } catch (Exception ignored) {
        }

        try {
            mURL = url;
            mIgnoreCertificateErrors = ignoreCertificateErrors;

            mConnection = null;
            mThread = null;
            mStatus = NO_STATUS;

            if (!mURL.isEmpty()) {
                URL location = new URL(ContentUtil.resolveURL(mURL, mContext));
                if (mAppCompat != null) {
                    mConnection = mAppCompat.openConnection(location);
                } else {
                    mConnection = location.openConnection();
                }
                // The thread is created here but started only after the headers are set, because
                // request properties must be in place before run connects.
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpChecker.this.run();
                    }
                }, TAG);
                if (headers != null) {
                    Enumeration<String> keys = headers.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        try {
                            mConnection.setRequestProperty(key, headers.get(key));
                        } catch (Exception ignored) {
                        }
                    }
                }
                mThread.start();
            }
        } catch (Exception ignored) {
            // A malformed URL or failed open clears mURL, so the next call with the same URL
            // retries instead of matching the cache.
            mURL = null;
            mConnection = null;

            mThread = null;
            mStatus = NO_STATUS;
        }

        return NO_STATUS;
    }

    private void run() {
        HttpURLConnection connection;

        synchronized (this) {
            // A non-HTTP connection ends the thread without a status; because mStatus stays
            // NO_STATUS, each later check for that URL opens a new connection and tries again.
            if (!(mConnection instanceof HttpURLConnection)) return;
            connection = (HttpURLConnection) mConnection;

            String userInfo = connection.getURL().getUserInfo();
            if (userInfo != null) {
                String authString = "Basic " + Base64.encodeToString(Uri.decode(userInfo).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", authString);
            }
        }

        if (connection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
                // The pair is chosen by the flag given to check; a field left null by the static
                // block keeps the connection's default.
                SSLSocketFactoryCompat sslSocketFactory = mIgnoreCertificateErrors ? gInsecureSSLSocketFactory : gSecureSSLSocketFactory;
                HostnameVerifier hostnameVerifier = mIgnoreCertificateErrors ? gInsecureHostnameVerifier : gSecureHostnameVerifier;
                if (sslSocketFactory != null) sslConnection.setSSLSocketFactory(sslSocketFactory);
                if (hostnameVerifier != null) sslConnection.setHostnameVerifier(hostnameVerifier);
            } catch (Exception ex) {
                Log.e(TAG, "https exception" + ex.toString());
            }
        }

        try {
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoInput(false);
            connection.setDoOutput(false);
            // Redirects are followed, so the stored code belongs to the final response; only the
            // response code is read.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");

            connection.connect();

            int responseCode = connection.getResponseCode();

            synchronized (this) {
                // A probe replaced by a later check must not overwrite the newer state, so only
                // the current connection stores its code.
                if (connection == mConnection) mStatus = responseCode;
            }
        } catch (Exception ex) {
            // On failure mStatus stays NO_STATUS, so later checks for the same URL start a new
            // probe.
            Log.e(TAG, "http exception" + ex.toString());
        } finally {
            try {
                // Runs on success and failure alike, so every probe's connection is disconnected.
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
