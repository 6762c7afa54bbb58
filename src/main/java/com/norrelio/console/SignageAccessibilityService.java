/*
 * Manages overlay windows on the default display: a web-content window sized and styled from JSON,
 * a status indicator in the top-right corner, and transparent unlock zones along edges or corners.
 * Another component obtains the two internal binders when an INTERNAL_SERVICE_CONNECTED start
 * command arrives, which passes them on through SignageService.notifyInternalServiceConnected.
 * Binder setters store the wanted state under mOverlayLock and post the matching update method to
 * mHandler, which adds, updates or removes windows. When policy requires accessibility-overlay
 * windows, updates do nothing until onServiceConnected. onDestroy clears all state and, once the
 * service has connected, runs updateAll so the windows are removed.
 */
package com.norrelio.console;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.norrelio.widget.AppUnlock;
import com.norrelio.widget.FloatingWindow;
import com.norrelio.widget.WebApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SignageAccessibilityService extends AccessibilityService {
    private static final String TAG = "SignageAccessibilityService";
    private static final boolean DEBUG = false;
    /**
     * When true, a dreaming receiver is registered and the overlay web view is set GONE while the
     * device dreams.
     */
    private static final boolean HIDE_OVERLAY_CONTENT_WHEN_DREAMING = true;

    private SignageServiceApp mApp;
    private ServicePolicy mServicePolicy;
    private Handler mHandler;
    /**
     * Binder implementations handed to SignageService in onStartCommand.
     */
    private IBinder mOverlayManagerInternalBinder;
    private IBinder mInputManagerInternalBinder;
    private BroadcastReceiver mDefaultNetworkConnectedReceiver;
    private BroadcastReceiver mDreamingReceiver;
    private DisplayManager mDisplayManager;
    private Context mDefaultDisplayContext;
    private SharedPreferences mConsoleSettings;
    private SharedPreferences.OnSharedPreferenceChangeListener mConsoleSettingsChangeListener;
    private WindowManager mWindowManager;
    private LayoutInflater mLayoutInflater;
    /**
     * Set in onServiceConnected; when accessibility-overlay windows are required, every update
     * method returns early until this is true.
     */
    private boolean mAccessibilityServiceEnabled = false;
    private boolean mDreamingStarted = false;

    // overlay content JSON; its "styles" array configures the floating window
    private JSONObject mOverlayContent = null;
    /**
     * Set by setOverlayContent and cleared when updateOverlayContent takes its snapshot, so
     * several content changes before the handler runs produce one posted update.
     */
    private boolean mOverlayContentChanged = false;
    private boolean mStatusIndicatorState = false;
    private boolean mUnlockHelperState = false;
    /**
     * Guards the content and state fields written through the binders and read by the update
     * methods.
     */
    private final Object mOverlayLock = new Object();
    private FloatingWindow mOverlayContentFloatingWindow = null;
    private WebApp mOverlayContentWebApp = null;
    private View mStatusIndicatorView = null;
    /**
     * Unlock-zone windows currently added; updateUnlockHelper removes them all and rebuilds the
     * list on each run.
     */
    private final List<AppUnlock> mUnlockHelperList = new ArrayList<>();
    private boolean mIsAccessibilityOverlayRequired = false;

    /**
     * Maps each region key accepted in the "unlockRegion" setting to a window size and gravity:
     * edges span a whole side, and corners wrap their content.
     */
    private static final HashMap<String, UnlockHelperProfile> UNLOCK_HELPER_PROFILES = new HashMap<String, UnlockHelperProfile>() {
        {
            put("left", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            put("top", new UnlockHelperProfile(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            put("right", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            put("bottom", new UnlockHelperProfile(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            put("topLeft", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            put("topRight", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            put("bottomLeft", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
            put("bottomRight", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (SignageServiceApp) getApplication();
        mServicePolicy = mApp.getServicePolicy();
        mIsAccessibilityOverlayRequired = mServicePolicy.isAccessibilityOverlayRequired();
        // Created on the thread running onCreate, so all posted update methods run there.
        mHandler = new Handler();
        mOverlayManagerInternalBinder = new OverlayManagerInternal();
        mInputManagerInternalBinder = new InputManagerInternal();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Views are inflated and built with this context so they use the default display's
        // configuration.
        mDefaultDisplayContext = createDisplayContext(mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY));
        mLayoutInflater = (LayoutInflater) mDefaultDisplayContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConsoleSettings = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
        // Only "unlockRegion" changes matter, and only while the unlock helper is enabled; other
        // keys are ignored.
        mConsoleSettingsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                switch (key) {
                    case "unlockRegion":
                        if (mUnlockHelperState) {
                            updateUnlockHelper();
                        }
                        break;
                }
            }
        };
        mConsoleSettings.registerOnSharedPreferenceChangeListener(mConsoleSettingsChangeListener);

        mDefaultNetworkConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards the connectivity event only when an overlay web view exists.
                if (mOverlayContentWebApp != null) {
                    mOverlayContentWebApp.onNetworkConnected();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrelio.console.action.DEFAULT_NETWORK_CONNECTED");
        registerReceiver(mDefaultNetworkConnectedReceiver, filter);

        if (HIDE_OVERLAY_CONTENT_WHEN_DREAMING) {
            mDreamingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case Intent.ACTION_DREAMING_STARTED:
                            // Repeated start or stop broadcasts return early, so
                            // updateOverlayContent runs only on a real change of dreaming state.
                            if (mDreamingStarted) {
                                return;
                            }
                            mDreamingStarted = true;
                            break;
                        case Intent.ACTION_DREAMING_STOPPED:
                            if (!mDreamingStarted) {
                                return;
                            }
                            mDreamingStarted = false;
                            break;
                        default:
                            return;
                    }

                    updateOverlayContent();
                }
            };
            IntentFilter dreamingFilter = new IntentFilter();
            dreamingFilter.addAction(Intent.ACTION_DREAMING_STARTED);
            dreamingFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
            registerReceiver(mDreamingReceiver, dreamingFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only this action publishes the binders; START_NOT_STICKY means the system does not
        // restart the service just to redeliver commands.
        if (intent != null && "com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED".equals(intent.getAction())) {
            SignageService.notifyInternalServiceConnected(this, "OVERLAY_MANAGER", mOverlayManagerInternalBinder);
            SignageService.notifyInternalServiceConnected(this, "INPUT_MANAGER", mInputManagerInternalBinder);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mConsoleSettingsChangeListener != null) {
            mConsoleSettings.unregisterOnSharedPreferenceChangeListener(mConsoleSettingsChangeListener);
            mConsoleSettingsChangeListener = null;
        }
        if (mDefaultNetworkConnectedReceiver != null) {
            unregisterReceiver(mDefaultNetworkConnectedReceiver);
            mDefaultNetworkConnectedReceiver = null;
        }
        if (mDreamingReceiver != null) {
            unregisterReceiver(mDreamingReceiver);
            mDreamingReceiver = null;
        }

        // With content null and both states false, updateAll removes the web view, the status
        // indicator and every unlock zone.
        synchronized (mOverlayLock) {
            mOverlayContent = null;
            mOverlayContentChanged = false;
            mStatusIndicatorState = false;
            mUnlockHelperState = false;
        }
        // Cleanup runs only after onServiceConnected has run, and the flag is cleared afterwards.
        if (mAccessibilityServiceEnabled) {
            updateAll();
            mAccessibilityServiceEnabled = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-running the update recomputes the layout params from the floating window and
        // reapplies them, for example after rotation.
        updateOverlayContent();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        mAccessibilityServiceEnabled = true;
        updateAll();
    }

    private void updateAll() {
        updateOverlayContent();
        updateStatusIndicator();
        updateUnlockHelper();
    }

    private void updateOverlayContent() {
        // Accessibility-overlay windows can only be added by a connected accessibility service, so
        // nothing is done before connection in that mode.
        if (mIsAccessibilityOverlayRequired && !mAccessibilityServiceEnabled) {
            return;
        }

        JSONObject overlayContent;
        boolean overlayContentChanged;

        // Takes a snapshot and clears the changed flag under the lock, so a setOverlayContent call
        // arriving later posts a fresh update.
        synchronized (mOverlayLock) {
            overlayContent = mOverlayContent;
            overlayContentChanged = mOverlayContentChanged;
            mOverlayContentChanged = false;
        }

        try {
            // Null content drops the floating window and falls through to remove the web view;
            // when neither exists there is nothing to do.
            if (overlayContent == null) {
                if (mOverlayContentFloatingWindow != null) {
                    mOverlayContentFloatingWindow = null;
                } else if (mOverlayContentWebApp == null) {
                    return;
                }
            } else {
                // A new floating window always gets the styles; an existing one only when the
                // content changed.
                if (mOverlayContentFloatingWindow == null) {
                    mOverlayContentFloatingWindow = new FloatingWindow(mDefaultDisplayContext);
                    mOverlayContentFloatingWindow.setStyles(overlayContent.optJSONArray("styles"));
                } else if (overlayContentChanged) {
                    mOverlayContentFloatingWindow.setStyles(overlayContent.optJSONArray("styles"));
                }
            }

            if (mOverlayContentFloatingWindow != null) {
                int type;
                WindowManager.LayoutParams params;

                // The accessibility-overlay type is used when policy requires it; otherwise the
                // system-error window type.
                type = mIsAccessibilityOverlayRequired ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                params = mOverlayContentFloatingWindow.getWindowLayoutParams(type);
                int backgroundColor = mOverlayContentFloatingWindow.getBackgroundColor();
                // The first run creates, adds and fills the web view; later runs reapply the
                // background colour and layout every time but reload content only when it changed.
                if (mOverlayContentWebApp == null) {
                    mOverlayContentWebApp = new WebApp(mDefaultDisplayContext);
                    mOverlayContentWebApp.setZOrderOverlay(true);
                    mOverlayContentWebApp.setBackgroundColor(backgroundColor);
                    mWindowManager.addView(mOverlayContentWebApp, params);
                    mOverlayContentWebApp.setContent(overlayContent);
                } else {
                    mOverlayContentWebApp.setBackgroundColor(backgroundColor);
                    mWindowManager.updateViewLayout(mOverlayContentWebApp, params);
                    if (overlayContentChanged) {
                        mOverlayContentWebApp.setContent(overlayContent);
                    }
                }
                // Hidden rather than removed while dreaming, so the content is kept and shown
                // again when dreaming stops.
                mOverlayContentWebApp.setVisibility(HIDE_OVERLAY_CONTENT_WHEN_DREAMING && mDreamingStarted ? View.GONE : View.VISIBLE);
            } else {
                if (mOverlayContentWebApp != null) {
                    // Removed from the window manager before its content is cleared and it is
                    // destroyed.
                    mWindowManager.removeView(mOverlayContentWebApp);
                    mOverlayContentWebApp.setContent(null);
                    mOverlayContentWebApp.destroy();
                    mOverlayContentWebApp = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to update overlay content", e);
        }
    }

    private void updateStatusIndicator() {
        if (mIsAccessibilityOverlayRequired && !mAccessibilityServiceEnabled) {
            return;
        }

        // Idempotent: an existing indicator is left alone, and a missing one means nothing to
        // remove.
        if (mStatusIndicatorState) {
            if (mStatusIndicatorView != null) {
                return;
            }
            int type;
            WindowManager.LayoutParams params;

            type = mIsAccessibilityOverlayRequired ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            try {
                View view = mLayoutInflater.inflate(R.layout.status, null);
                mWindowManager.addView(view, params);
                // Assigned only after addView succeeds, so a failed add is tried again on the next
                // update.
                mStatusIndicatorView = view;
            } catch (Exception e) {
                Log.e(TAG, "unable to add overlay for status indicator", e);
            }
        } else {
            if (mStatusIndicatorView == null) {
                return;
            }
            mWindowManager.removeView(mStatusIndicatorView);
            mStatusIndicatorView = null;
        }
    }

    private boolean onUnlockHelperLongClick(View v) {
        // Long-pressing an unlock zone opens the app's settings; returning true consumes the
        // event.
        startActivity(mApp.getSettingsIntent());
        return true;
    }

    private void updateUnlockHelper() {
        if (mIsAccessibilityOverlayRequired && !mAccessibilityServiceEnabled) {
            return;
        }

        // A disabled helper yields null here, so the loop below only removes existing zones.
        String unlockRegion = mUnlockHelperState ? mConsoleSettings.getString("unlockRegion", null) : null;
        JSONObject unlockRegionObject = null;

        // The setting may hold a JSON object of region keys or a bare key; for example "left" is
        // not JSON and becomes {"left": true}.
        if (unlockRegion != null && !unlockRegion.isEmpty()) {
            try {
                unlockRegionObject = new JSONObject(unlockRegion);
            } catch (Exception e) {
            }
            // not JSON: treat the value as a single profile name
            if (unlockRegionObject == null) {
                try {
                    unlockRegionObject = new JSONObject().put(unlockRegion, true);
                } catch (Exception e) {
                }
            }
        }

        // Old zones are always removed first, so each run reflects only the current setting.
        for (AppUnlock view : mUnlockHelperList) {
            mWindowManager.removeView(view);
        }
        mUnlockHelperList.clear();

        if (unlockRegionObject == null) {
            return;
        }

        // Keys missing from the object are skipped. For each profile key, false, an empty string
        // or JSON null skips it, a number becomes the size factor, and any other value adds a zone
        // with factor 0; e.g. {"left": true, "bottomRight": 1.5} adds a left zone with factor 0
        // and a bottom-right zone with factor 1.5.
        for (Map.Entry<String, UnlockHelperProfile> entry : UNLOCK_HELPER_PROFILES.entrySet()) {
            String key = entry.getKey();
            Object value = unlockRegionObject.opt(key);

            if (value == null) {
                continue;
            }

            float sizeFactor = 0.0f;
            Class<?> valueClass = value.getClass();

            if (valueClass.equals(Boolean.class)) {
                if (value.equals(false)) {
                    continue;
                }
            } else if (valueClass.equals(String.class)) {
                if (value.equals("")) {
                    continue;
                }
            } else if (value instanceof Number) {
                sizeFactor = ((Number) value).floatValue();
            } else if (value == JSONObject.NULL) {
                continue;
            }

            UnlockHelperProfile profile = entry.getValue();

            AppUnlock view = new AppUnlock(mDefaultDisplayContext);

            view.setSizeFactor(sizeFactor);
            view.setOnLongClickListener(v -> onUnlockHelperLongClick(v));

            int type = mIsAccessibilityOverlayRequired ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    profile.width,
                    profile.height,
                    type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = profile.gravity;
            // Alpha 0 makes the zone window fully transparent; long clicks are handled by the
            // view's listener.
            params.alpha = 0.0f;
            try {
                mWindowManager.addView(view, params);
                mUnlockHelperList.add(view);
            } catch (Exception e) {
                Log.e(TAG, "unable to add overlay for unlock helper, profile = " + key, e);
            }
        }
    }

    private void setOverlayContent(String content) {
        synchronized (mOverlayLock) {
            // True when no content was stored before; switching from none to none, including
            // unparsable input, posts nothing.
            boolean overlayContentRemoved = mOverlayContent == null;

            try {
                // Content that fails to parse is stored as null, which removes the overlay on the
                // next update.
                mOverlayContent = content == null ? null : new JSONObject(content);
            } catch (Exception e) {
                mOverlayContent = null;
            }
            if (overlayContentRemoved && mOverlayContent == null) {
                return;
            }
            // Posts at most one update while one is pending; the update reads the latest content
            // when it runs.
            if (!mOverlayContentChanged) {
                mOverlayContentChanged = true;
                mHandler.post(() -> updateOverlayContent());
            }
        }
    }

    private void setStatusIndicatorState(boolean state) {
        synchronized (mOverlayLock) {
            mStatusIndicatorState = state;
            // Posts on every call, which is harmless because updateStatusIndicator does nothing
            // when the window already matches the state.
            mHandler.post(() -> updateStatusIndicator());
        }
    }

    private void setUnlockHelperState(boolean state) {
        synchronized (mOverlayLock) {
            mUnlockHelperState = state;
            // Each posted run rebuilds the zones from the setting, or removes them when the state
            // is false.
            mHandler.post(() -> updateUnlockHelper());
        }
    }

    private boolean isBackPressedRecently() {
        return false;
    }

    /**
     * In-process binder whose asBinder returns itself; each call forwards to the outer service's
     * setter.
     */
    private class OverlayManagerInternal extends Binder implements IOverlayManagerInternal {
        @Override
        public void setOverlayContent(String content) {
            SignageAccessibilityService.this.setOverlayContent(content);
        }

        @Override
        public void setStatusIndicatorState(boolean state) {
            SignageAccessibilityService.this.setStatusIndicatorState(state);
        }

        @Override
        public void setUnlockHelperState(boolean state) {
            SignageAccessibilityService.this.setUnlockHelperState(state);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Binder for input queries, forwarding to the outer service in the same way.
     */
    private class InputManagerInternal extends Binder implements IInputManagerInternal {
        @Override
        public boolean isBackPressedRecently() {
            return SignageAccessibilityService.this.isBackPressedRecently();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Immutable window size and gravity for one unlock-zone region.
     */
    private static class UnlockHelperProfile {
        public final int width;
        public final int height;
        public final int gravity;

        public UnlockHelperProfile(int width, int height, int gravity) {
            this.width = width;
            this.height = height;
            this.gravity = gravity;
        }
    }
}
