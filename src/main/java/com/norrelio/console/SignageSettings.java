/*
 * Shows the local basic settings page in a full-screen WebView and lets that page act on the
 * device through a JavaScript bridge. The launching intent supplies an access token and a binder
 * to the signage service. onResume closes the activity whenever the token is missing or the device
 * is locked, and loads the page only once. Through the bridge, the page can read the token,
 * resolve and start activities, hand off to the disable-service flow and check HTTP status codes.
 * Back walks the page history, and leaves the screen only when the launcher policy is not enabled.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelio.adapi.ISignageService;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.android.IntentUtil;
import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.compat.os.BuildCompat;

import java.util.Hashtable;

import org.json.JSONObject;

public class SignageSettings extends ActivityCompat {
    private static final boolean DEBUG = false;
    private static final String TAG = "SignageSettings";
    private static final String URL_BASIC_SETTINGS = "http://localhost:8080/launcher/basicsettings.html";
    private static final boolean ENABLE_GO_BACK = true;

    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_SIGNAGE_SERVICE = "SIGNAGE_SERVICE";

    private String mAccessToken;
    private WebView mWebView;
    /**
     * False until the first page finishes loading; onResume uses it so the cache is cleared and
     * the page loaded only once.
     */
    private boolean mLoaded;
    private JsExtender mJsExtender;
    private SignageServiceApp mApp;
    private DeviceAdmin mDeviceAdmin;
    private HttpChecker mHttpChecker;
    private ISignageService mSignageService;
    /**
     * Holds the WebView's final User-Agent, so HTTP status checks identify themselves the same way
     * as the page.
     */
    private Hashtable<String, String> mHttpHeaders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (SignageServiceApp) getApplication();
        mDeviceAdmin = new DeviceAdmin(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setTurnScreenOn(true);
        setShowWhenLocked(false);
        setStickyImmersiveFullscreenModeEnabled(true, false);
        setContentView(R.layout.settings);

        mWebView = findViewById(R.id.webview);
        mLoaded = false;

        mAccessToken = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN);
        mSignageService = ISignageService.Stub
                .asInterface(getIntent().getExtras().getBinder(EXTRA_SIGNAGE_SERVICE));
        mJsExtender = new JsExtender();
        mHttpChecker = new HttpChecker(getApplication());
        mHttpHeaders = new Hashtable<>();

        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // History is cleared after the first load and whenever the basic settings page
                // itself finishes, so Back on that page falls through to the policy check in
                // onBackPressed instead of reaching older pages.
                if (!mLoaded || URL_BASIC_SETTINGS.equals(url)) {
                    mWebView.clearHistory();
                }
                mLoaded = true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.addJavascriptInterface(mJsExtender, "ia");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // The extra user-agent text is appended before the header is stored below, so the checks
        // send the full string.
        webSettings.setUserAgentString(
                webSettings.getUserAgentString() + " " + BuildCompat.ADAPI.getUserAgentExtra(this));
        mHttpHeaders.put("User-Agent", webSettings.getUserAgentString());

        // One SoC model renders this WebView with a software layer instead of a hardware one.
        switch (BuildCompat.LONG_SOC_MODEL) {
            case "Rockchip RK3368":
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The intent is replaced so later getIntent calls see the newest one, and the token is
        // refreshed before onResume checks it.
        mAccessToken = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a relaunch without a token, or with the device locked,
        // closes the screen before the page runs.
        if (mAccessToken == null || mAccessToken.isEmpty() || mDeviceAdmin.isDeviceLocked()) {
            finish();
            return;
        }
        mWebView.onResume();
        mWebView.resumeTimers();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Before Android N MR1, the font scale is applied as text zoom by hand; e.g. a
            // fontScale of 1.5 gives a zoom of 150.
            int systemTextZoom = (int) (100F * getResources().getConfiguration().fontScale);
            mWebView.getSettings().setTextZoom(systemTextZoom);
        }
        if (!mLoaded) {
            // The first load drops cached files, including disk cache, so the page is fetched
            // fresh.
            mWebView.clearCache(true);
            mWebView.loadUrl(URL_BASIC_SETTINGS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        mWebView.pauseTimers();
    }

    @Override
    public void onBackPressed() {
        if (ENABLE_GO_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // The service returns its policy as JSON text, and the 'signageLauncher' entry names a
            // PolicyState constant. Only when that state is not enabled does the activity finish
            // with RESULT_OK and drop its task; any remote, JSON or name error leaves it open.
            try {
                ServicePolicy.PolicyState launcherPolicy =
                        ServicePolicy.PolicyState.valueOf(
                                new JSONObject(mSignageService.getServicePolicy())
                                        .getString("signageLauncher"));
                if (!launcherPolicy.enabled) {
                    setResult(RESULT_OK);
                    finishAndRemoveTask();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Page scripts call these methods on the WebView's bridge thread rather than the UI thread;
     * synchronizing on this object handles their calls one at a time.
     */
    public class JsExtender {
        private static final String TAG = "JsExtender";

        @JavascriptInterface
        public synchronized String get(String key) {
            // Only the key 'access_token' yields a value; any other key, or null, returns null.
            return (key != null) ? key.equals("access_token") ? mAccessToken : null : null;
        }

        @JavascriptInterface
        @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
        public synchronized String startActivity(String json) {
            String stringToReturn = null;
            try {
                final PackageManager pm = getPackageManager();
                final Intent intent = IntentUtil.getIntentFromJSONString(json, SignageSettings.this);
                ComponentName componentName = intent.resolveActivity(pm);
                ActivityInfo activityInfo = intent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);
                if ((componentName != null) && (activityInfo != null)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SignageSettings.this.startActivity(
                                        AutoRecover.createRecursiveIntent(SignageSettings.this, intent));
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }
                    });
                    stringToReturn = new JSONObject()
                            .put("packageName", componentName.getPackageName())
                            .put("className", componentName.getClassName()).toString();
                } else {
                    stringToReturn = new JSONObject().put("error", "cannot resolve activity").toString();
                }
            } catch (Exception e) {
                try {
                    stringToReturn = new JSONObject().put("error", e.toString()).toString();
                } catch (Exception e1) {
                    // Do nothing
                }
            }
            // Null only if even building the error JSON failed.
            return stringToReturn;
        }

        @JavascriptInterface
        public synchronized void disableService() {
            // Hands off to MainActivity with the disable-service action, then closes the settings
            // screen.
            SignageSettings.this.startActivity(mApp.getDisableServiceIntent());
            finish();
        }

        @JavascriptInterface
        public synchronized int httpStatus(String url, boolean ignoreCertificateErrors) {
            // The page's call waits until HttpChecker returns, and the request carries the stored
            // User-Agent header.
            return mHttpChecker.check(url, mHttpHeaders, ignoreCertificateErrors);
        }

        @JavascriptInterface
        public synchronized int httpStatus(String url) {
            return httpStatus(url, false);
        }
    }
}
