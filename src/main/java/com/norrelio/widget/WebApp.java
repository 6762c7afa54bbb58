/*
 * Shows one piece of content, described by a JSON object, in a WebView whose public loading
 * methods and client setters do nothing. setContent picks a URL from the content's type and data
 * and adjusts the settings. When a declared type must override what the source reports, it also
 * records an intercept entry, then calls load. load closes open intercepted streams, stops the
 * view and loads the URL or a blank page. Page-finish and main-frame error callbacks drive a small
 * state machine, while intercepted requests are fetched from data, content or http(s) sources and
 * discarded if the content changed meanwhile.
 */
package com.norrelio.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelio.compat.os.BuildCompat;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WebApp extends WebView {
    private static final String TAG = "WebApp";
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG = false;
    private static final String BLANK_URI = "about:blank";
    private static final String VIRTUAL_ASSET_PREFIX = "file:///virtual_asset/";
    private static final String ANDROID_ASSET_QRCODE_URI = "file:///android_asset/qrcode/qrcode.html";
    private static final String VIRTUAL_ASSET_WEBARCHIVE_URI = "file:///virtual_asset//webarchive/index.mhtml";
    private static final List<String> WEBARCHIVE_MIMETYPES = Arrays.asList("multipart/related", "message/rfc822", "application/x-mimearchive");
    private static final String TYPE_QRCODE = "qrcode";
    /**
     * The low bits hold the target state and the 0x100 bit marks a load still in progress, so
     * STATE_BLANKING is 0x101 and STATE_LOADING is 0x102.
     */
    private static final int STATE_BLANK = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_BLANKING = STATE_BLANK | 0x100;
    private static final int STATE_LOADING = STATE_LOADED | 0x100;
    private static final boolean INTERCEPT_HTTP_URI_FOR_ANY_TYPE_OVERRIDING = true;
    private static final boolean INTERCEPT_CONTENT_URI_FOR_ANY_TYPE_OVERRIDING = true;
    private static final boolean ENABLE_OVERLAY_ON_ALL_CHROME_VERSIONS = true;
    private static final int CHROME_VERSION_PATTERN_PRODUCT = 1;
    private static final int CHROME_VERSION_PATTERN_VERSION = 2;
    private static final int CHROME_VERSION_PATTERN_VERSION_MAJOR = 3;
    private static final int CHROME_VERSION_PATTERN_COMMENT = 4;
    /**
     * The lookbehind requires the product name at the start or after whitespace, so a token like
     * HeadlessChrome/ does not match; group 3 takes only the leading digits, e.g. Chromium/12.0
     * gives 12, and group 4 catches an optional parenthesised comment.
     */
    private static final Pattern CHROME_VERSION_PATTERN = Pattern.compile("(?<=^|\\s)(Chrome|Chromium)/(([0-9]+)\\S*)(?:\\s*\\((.*)\\))?");

    /**
     * Guards mCloseables, mStopping, mInterceptMap, mSequence and mContent, which are touched both
     * from the UI thread and from the WebView's request-interception thread.
     */
    private final Object mLock = new Object();
    /**
     * Streams handed to the WebView by interception; load() closes all of them so an abandoned
     * fetch cannot keep running.
     */
    private final List<Closeable> mCloseables = new ArrayList<>();
    private JSONObject mContent;
    private boolean mStopping = false;
    private ContentResolver mContentResolver = null;
    private String mUserAgent = null;
    private Integer mChromeVersion = null;
    private boolean mIsOverlay = false;
    private boolean mIgnoreCertificateErrors;
    private String mRootUrl;
    /**
     * Maps the exact URL the WebView will request to the real source and overriding type;
     * setContent clears it and adds at most one entry.
     */
    private Map<String, InterceptTarget> mInterceptMap = new HashMap<>();
    /**
     * Incremented by every setContent so an interception that started under older content can
     * detect the change and drop its result.
     */
    private long mSequence = 0;
    private int mState = STATE_BLANK;

    /**
     * Returns the semicolon-separated parameters before the first comma, e.g.
     * data:text/html;base64,... gives [text/html, base64]; a URL that is not a data URL gives an
     * empty list.
     */
    private static List<String> getDataUriAttributes(String url) {
        Matcher m = Pattern.compile("^data:([^,]*),.*$").matcher(url);
        if (m.matches()) {
            return Arrays.asList(m.group(1).split(";"));
        }
        return Collections.emptyList();
    }

    /**
     * Registers itself in mCloseables on construction and unregisters on close, so load() can
     * close any body the WebView is still reading.
     */
    private class WebResourceInputStream extends FilterInputStream {
        public WebResourceInputStream(final InputStream in) {
            super(in);
            synchronized (mLock) {
                mCloseables.add(this);
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (mLock) {
                mCloseables.remove(this);
            }
            super.close();
        }
    }

    /**
     * Where an intercepted URL is really served from (url), with the MIME type and encoding to
     * report in place of the source's own.
     */
    private static class InterceptTarget {
        final String type;
        final String encoding;
        final String url;

        public InterceptTarget(final String type, final String encoding, final String url) {
            this.type = type;
            this.encoding = encoding;
            this.url = url;
        }
    }

    private class WebViewClientImpl extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            try {
                final String url = request.getUrl().toString();
                final InterceptTarget interceptedTarget;
                final long sequence;
                synchronized (mLock) {
                    // load() sets mStopping while it closes streams and stops the view, so
                    // requests arriving then get 503 rather than opening new streams.
                    if (mStopping) {
                        return createErrorWebResourceResponse(503, "Service Unavailable", null);
                    }
                    if ((interceptedTarget = mInterceptMap.get(url)) == null) {
                        // Only the registered virtual-asset URL is served; any other virtual_asset
                        // URL gets 404, and returning null lets the WebView load everything else
                        // itself.
                        if (INTERCEPT_HTTP_URI_FOR_ANY_TYPE_OVERRIDING && url.startsWith(VIRTUAL_ASSET_PREFIX)) {
                            return createErrorWebResourceResponse(404, "Not Found", null);
                        } else {
                            return null;
                        }
                    }
                    if (!request.getMethod().equals("GET")) {
                        return createErrorWebResourceResponse(405, "Method Not Allowed", null);
                    }
                    sequence = mSequence;
                }
                // Error responses from this call carry no body, so getData() below can be null.
                final WebResourceResponse resp = createForwardWebResourceResponse(interceptedTarget.type, interceptedTarget.encoding, interceptedTarget.url, request.getRequestHeaders());
                synchronized (mLock) {
                    final Closeable c = resp.getData();
                    // The content changed or is being stopped while fetching, so the fresh stream
                    // is closed here and a 503 returned instead of leaking it.
                    if (mStopping || mSequence != sequence) {
                        if (c != null) {
                            try {
                                c.close();
                            } catch (final Exception e) {
                            }
                        }
                        return createErrorWebResourceResponse(503, "Service Unavailable", null);
                    }
                    if (c != null) {
                        mCloseables.add(c);
                    }
                }
                return resp;
            } catch (final Exception e) {
                // Any unexpected failure falls back to the WebView's own loading of the URL.
                return null;
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            Log.e(TAG, "onReceivedHttpAuthRequest: not supported: host = " + host + ", realm = " + realm);
            // HTTP authentication is always cancelled, so protected pages fail rather than prompt.
            handler.cancel();
        }

        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            final boolean isForMainFrame = request.isForMainFrame();
            Log.e(TAG, "onReceivedHttpError: statusCode = " + errorResponse.getStatusCode() + ", reason = '" + errorResponse.getReasonPhrase() + "', isForMainFrame = " + isForMainFrame + ", failingUrl = " + request.getUrl());
            // Subresource HTTP errors are only logged; a failing main frame blanks the view
            // through onReceivedError.
            if (isForMainFrame) {
                WebApp.this.onReceivedError();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            Log.e(TAG, "onReceivedError: errorCode = " + errorCode + ", description = '" + description + "', isForMainFrame = true, failingUrl = " + failingUrl);
            WebApp.this.onReceivedError();
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            final boolean isForMainFrame = request.isForMainFrame();
            Log.e(TAG, "onReceivedError: errorCode = " + error.getErrorCode() + ", description = '" + error.getDescription() + "', isForMainFrame = " + isForMainFrame + ", failingUrl = " + request.getUrl());
            if (isForMainFrame) {
                WebApp.this.onReceivedError();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            WebApp.this.onPageStarted();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // The URL passed on may differ from the requested one after redirects and becomes the
            // new root URL.
            WebApp.this.onPageFinished(url);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Set per content from extras adapi:ignoreCertificateErrors, false by default;
            // otherwise every certificate error cancels the load.
            final boolean ignore = mIgnoreCertificateErrors;
            Log.e(TAG, "onReceivedSslError: ignore = " + ignore + ", error = " + error);
            if (ignore) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            // Returning true marks every console message as handled, so none reach the default
            // console logging.
            return true;
        }
    }

    private void init(final Context context) {
        // The overrides of these setters are empty, so the class must call super to install its
        // own client, Chrome client and download listener.
        super.setWebViewClient(new WebViewClientImpl());
        super.setWebChromeClient(new WebChromeClientImpl());
        super.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
        mContentResolver = context.getContentResolver();
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getPath());
        // The Chrome version is parsed from the original agent string, before the extra suffix
        // from BuildCompat is appended.
        final String userAgent = settings.getUserAgentString();
        final String userAgentExtra = BuildCompat.ADAPI.getUserAgentExtra(context);
        if (!userAgentExtra.isEmpty()) {
            mUserAgent = userAgent + " " + userAgentExtra;
            settings.setUserAgentString(mUserAgent);
        } else {
            mUserAgent = userAgent;
        }
        try {
            final Matcher m = CHROME_VERSION_PATTERN.matcher(userAgent);
            if (m.find()) {
                // mChromeVersion stays null when no token matches or the digits fail to parse; the
                // exception is swallowed.
                mChromeVersion = Integer.parseInt(m.group(CHROME_VERSION_PATTERN_VERSION_MAJOR), 10);
            }
        } catch (final Exception e) {
        }
        // Only on that one SoC model does the view render in software; every other model keeps the
        // default layer type.
        switch (BuildCompat.LONG_SOC_MODEL) {
        case "Rockchip RK3368":
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            break;
        }
    }

    public WebApp(final Context context) {
        super(context);
        init(context);
    }

    public WebApp(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebApp(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Empty so callers cannot replace the listener installed in init; the same holds for the two
     * client setters below.
     */
    @Override
    public void setDownloadListener(final DownloadListener listener) {
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
    }

    public void setZOrderOverlay(final boolean isOverlay) {
        mIsOverlay = isOverlay;
    }

    /**
     * optString returns an empty string for a missing key, so an absent type reads as empty; with
     * null content, Uri.parse(null) throws, the catch leaves url null, and load blanks the view.
     */
    public void setContent(final JSONObject content) {
        String url = null;
        String charset = null;
        String type = null;
        String data = null;
        JSONObject extras = null;
        boolean needHttpIntercepting = false;
        try {
            if (content != null) {
                data = content.optString("data");
                type = content.optString("type");
                extras = content.optJSONObject("extras");
            }
            switch (String.valueOf(type)) {
            case TYPE_QRCODE:
                // For a QR code the data is passed as a content query parameter to the bundled
                // page, e.g. data abc gives qrcode.html?content=abc.
                url = ANDROID_ASSET_QRCODE_URI;
                if (!TextUtils.isEmpty(data)) {
                    final Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("content", data).build();
                    url = uri.toString();
                }
                break;
            default:
                final Uri uri = Uri.parse(data);
                switch (String.valueOf(uri.getScheme())) {
                case "content":
                    // A content URI with an explicit type is intercepted so that type replaces the
                    // provider's; without one, the provider's type is recorded and the WebView
                    // opens the URI directly.
                    if (!TextUtils.isEmpty(type)) {
                        needHttpIntercepting = INTERCEPT_CONTENT_URI_FOR_ANY_TYPE_OVERRIDING;
                    } else {
                        type = mContentResolver.getType(uri);
                    }
                    url = data;
                    break;
                case "data":
                    url = data;
                    // A data URL without a declared type takes the first attribute as its type,
                    // e.g. text/html from data:text/html;base64,....
                    if (TextUtils.isEmpty(type)) {
                        final List<String> attributes = getDataUriAttributes(url);
                        if (!attributes.isEmpty()) {
                            type = attributes.get(0);
                        }
                    }
                    break;
                case "http":
                case "https":
                    // http(s) is only intercepted when a type is given, since only then must the
                    // server's Content-Type be overridden.
                    needHttpIntercepting = !TextUtils.isEmpty(type);
                    url = data;
                    break;
                default:
                    Log.e(TAG, "invalid webapp scheme " + uri.getScheme());
                    break;
                }
                // web archives are served through a virtual asset URL
                if (data != null && !TextUtils.isEmpty(type) && WEBARCHIVE_MIMETYPES.contains(type.toLowerCase())) {
                    // All three archive types are normalised to multipart/related, and the archive
                    // is requested under the virtual asset URL while the intercept entry maps back
                    // to the real data URL.
                    type = WEBARCHIVE_MIMETYPES.get(0);
                    charset = "UTF-8";
                    url = VIRTUAL_ASSET_WEBARCHIVE_URI;
                    needHttpIntercepting = true;
                }
                break;
            }
        } catch (final Exception e) {
            needHttpIntercepting = false;
        }
        if (extras == null) {
            extras = new JSONObject();
        }
        // File access is enabled only for file: URLs, and cross-file and universal access only for
        // real files outside the virtual asset prefix, such as the QR code page.
        final boolean fileUrl = url != null && url.startsWith("file:");
        final boolean privileged = fileUrl && !url.startsWith(VIRTUAL_ASSET_PREFIX);
        // Desktop mode flips the defaults of zoom, wide viewport and overview mode to false; each
        // extra can still override its own setting.
        final boolean desktopMode = extras.optBoolean("adapi:desktopMode", false);
        final boolean builtInZoomControls = extras.optBoolean("adapi:supportZoom", !desktopMode);
        final boolean useWideViewPort = extras.optBoolean("adapi:supportViewport", !desktopMode);
        final boolean loadWithOverviewMode = extras.optBoolean("adapi:loadWithOverviewMode", !desktopMode);
        final boolean ignoreCertificateErrors = extras.optBoolean("adapi:ignoreCertificateErrors", false);
        final WebSettings settings = getSettings();
        settings.setAllowFileAccess(fileUrl);
        settings.setAllowFileAccessFromFileURLs(privileged);
        settings.setAllowUniversalAccessFromFileURLs(privileged);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(builtInZoomControls);
        settings.setSupportZoom(builtInZoomControls);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(useWideViewPort);
        settings.setLoadWithOverviewMode(loadWithOverviewMode);
        synchronized (mLock) {
            // Only non-empty fields are kept, so mContent can be reused by onDownloadStart to
            // rebuild the same content.
            mContent = new JSONObject();
            try {
                if (!TextUtils.isEmpty(data)) {
                    mContent.put("data", data);
                }
                if (!TextUtils.isEmpty(type)) {
                    mContent.put("type", type);
                }
                if (extras.length() > 0) {
                    mContent.put("extras", extras);
                }
            } catch (final Exception e) {
            }
            mRootUrl = url;
            mInterceptMap.clear();
            // Bumping the sequence together with clearing the map makes any in-flight interception
            // for the previous content discard its result.
            mSequence++;
            mIgnoreCertificateErrors = ignoreCertificateErrors;
            if (needHttpIntercepting) {
                mInterceptMap.put(mRootUrl, new InterceptTarget(type, charset, data));
            }
        }
        load(mRootUrl);
    }

    /**
     * A null URL blanks the view unless it is already blank; any URL marks the state as loading
     * until onPageFinished.
     */
    private void load(final String url) {
        Closeable[] closeables;
        synchronized (mLock) {
            // Streams are collected under the lock but closed outside it, since closing a
            // WebResourceInputStream takes the lock again and may block on I/O.
            mStopping = true;
            closeables = mCloseables.toArray(new Closeable[mCloseables.size()]);
            mCloseables.clear();
        }
        for (final Closeable c : closeables) {
            try {
                c.close();
            } catch (final Exception e) {
            }
        }
        // The overridden stopLoading is empty, so super is called directly.
        super.stopLoading();
        synchronized (mLock) {
            mStopping = false;
        }
        if (url != null) {
            super.loadUrl(url);
            mState = STATE_LOADING;
        } else if (mState != STATE_BLANK) {
            super.loadUrl(BLANK_URI);
            mState = STATE_BLANKING;
        }
    }

    /**
     * The WebView hands the root URL here when it cannot render its type; archive types are
     * retried through setContent with the type forced, and anything else blanks the view.
     */
    private void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        if (!url.equals(mRootUrl)) {
            return;
        }
        if (WEBARCHIVE_MIMETYPES.contains(mimetype.toLowerCase())) {
            try {
                // put returns mContent itself, so the stored extras are reapplied and the new type
                // makes setContent route the archive through interception.
                setContent(mContent.put("data", url).put("type", WEBARCHIVE_MIMETYPES.get(0)));
                return;
            } catch (final Exception e) {
            }
        }
        Log.e(TAG, "unable to load type " + mimetype + " url " + url);
        onReceivedError();
    }

    /**
     * The public load methods are empty, so content can only be shown through setContent.
     */
    @Override
    public void loadData(final String data, final String mimetype, final String charset) {
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimetype, final String charset, final String historyUrl) {
    }

    @Override
    public void loadUrl(final String url) {
    }

    @Override
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
    }

    @Override
    public void destroy() {
        // Closes intercepted streams and stops loading before the view is destroyed.
        load(null);
        super.destroy();
    }

    @Override
    public void stopLoading() {
    }

    /**
     * Reloads the last root URL when the page never reached the loaded state, e.g. after a network
     * error blanked it.
     */
    public void onNetworkConnected() {
        final String uri = mRootUrl;
        if (uri != null && mState != STATE_LOADED) {
            load(uri);
        }
    }

    private void onReceivedError() {
        // Skipped while blank or blanking so an error on the blank page cannot trigger another
        // blank load.
        if (mState != STATE_BLANK && mState != STATE_BLANKING) {
            load(null);
        }
    }

    private void onPageStarted() {
    }

    private void onPageFinished(final String url) {
        switch (mState) {
        case STATE_BLANKING:
            // History is cleared once each load finishes, so back navigation cannot return to the
            // blank page or earlier content.
            super.clearHistory();
            mState = STATE_BLANK;
            break;
        case STATE_LOADING:
            super.clearHistory();
            mState = STATE_LOADED;
            // Keeps the URL after redirects, so a later reload and onDownloadStart compare against
            // the final address.
            mRootUrl = url;
            break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The WebView handles the key first; back and forward navigation are only offered once a
        // page is fully loaded.
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mState == STATE_LOADED) {
                if (canGoBack()) {
                    super.goBack();
                    return true;
                }
            }
            break;
        case KeyEvent.KEYCODE_FORWARD:
            if (mState == STATE_LOADED) {
                if (canGoForward()) {
                    super.goForward();
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Builds a text/plain response with no headers; a null content gives a response with no body.
     */
    private WebResourceResponse createErrorWebResourceResponse(final int statusCode, final String reasonPhrase, final String content) {
        final InputStream in = content == null ? null : new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        return new WebResourceResponse("text/plain", "UTF-8", statusCode, reasonPhrase, null, in);
    }

    /**
     * Opens the real source for an intercepted request; any failure closes what was opened and
     * returns 503, and a successful body is wrapped so load() can close it.
     */
    private WebResourceResponse createForwardWebResourceResponse(final String type, final String encoding, final String url, final Map<String, String> requestHeaders) {
        InputStream in = null;
        Map<String, String> responseHeaders = new HashMap<>();
        String contentType = null;
        String contentEncoding = null;
        String reasonPhrase = "OK";
        int statusCode = 200;
        try {
            final Uri uri = Uri.parse(url);
            switch (String.valueOf(uri.getScheme())) {
            case "data":
                contentType = type;
                contentEncoding = encoding;
                // A data URL without a comma leaves the body null.
                final int index = url.indexOf(',');
                if (index < 0) {
                    break;
                }
                final String payload = url.substring(index + 1);
                in = new ByteArrayInputStream(getDataUriAttributes(url).contains("base64") ? Base64.decode(payload, Base64.DEFAULT) : payload.getBytes(StandardCharsets.UTF_8));
                statusCode = 200;
                reasonPhrase = "OK";
                // Only fills the type when none was declared, taking the first attribute that is
                // non-empty.
                for (final String attr : getDataUriAttributes(url)) {
                    if (TextUtils.isEmpty(contentType)) {
                        contentType = attr;
                    }
                }
                break;
            case "content":
                try {
                    in = mContentResolver.openInputStream(uri);
                } catch (final FileNotFoundException e) {
                    // A missing content item maps to 404 rather than the generic 503.
                    return createErrorWebResourceResponse(404, "Not Found", null);
                }
                contentType = type;
                if (TextUtils.isEmpty(contentType)) {
                    contentType = mContentResolver.getType(uri);
                }
                statusCode = 200;
                reasonPhrase = "OK";
                contentEncoding = encoding;
                break;
            case "http":
            case "https":
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                boolean hasContentLocation = false;
                try {
                    // The WebView's own request headers are copied so the server sees the same
                    // request the WebView would have sent.
                    for (final Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    try {
                        connection.connect();
                    } catch (final Exception e) {
                        // A connect failure is tolerated when a response status is still
                        // available, so the error status reaches the WebView instead of a 503.
                        if (connection.getResponseCode() < 0) {
                            throw e;
                        }
                    }
                    // After connect, getURL reflects any redirects HttpURLConnection followed,
                    // used below for Content-Location.
                    final String movedUrl = connection.getURL().toString();
                    statusCode = connection.getResponseCode();
                    reasonPhrase = connection.getResponseMessage();
                    // Only a 200 response takes the declared type and encoding; other statuses
                    // pass the error body with the server's own headers.
                    if (statusCode == 200) {
                        in = connection.getInputStream();
                        contentType = type;
                        contentEncoding = encoding;
                    } else {
                        in = connection.getErrorStream();
                    }
                    in = new FilterInputStream(in) {
                        @Override
                        public void close() {
                            connection.disconnect();
                        }
                    };
                    for (final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        final String key = entry.getKey();
                        final List<String> values = entry.getValue();
                        if (TextUtils.isEmpty(key) || values == null || values.isEmpty()) {
                            continue;
                        }
                        // Only the last value of a repeated header is kept, since the response
                        // takes one value per name.
                        final String lastValue = values.get(values.size() - 1);
                        if (key.equalsIgnoreCase("Content-Location")) {
                            hasContentLocation = true;
                        } else if (key.equalsIgnoreCase("Content-Type") && contentType != null) {
                            continue;
                        }
                        responseHeaders.put(key, lastValue);
                    }
                    // When redirected and the server sent no Content-Location, the final URL is
                    // added so relative links resolve against it.
                    if (!hasContentLocation && !url.equals(movedUrl)) {
                        responseHeaders.put("Content-Location", movedUrl);
                    }
                } catch (final Exception e) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw e;
                }
                break;
            default:
                // Any other scheme is reported as 503 by the outer catch.
                throw new RuntimeException("cannot open " + url);
            }
            return new WebResourceResponse(contentType, contentEncoding, statusCode, reasonPhrase, responseHeaders, new WebResourceInputStream(in));
        } catch (final Exception e) {
            Log.e(TAG, "open error", e);
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception f) {
                }
            }
            return createErrorWebResourceResponse(503, "Service Unavailable", null);
        }
    }
}
