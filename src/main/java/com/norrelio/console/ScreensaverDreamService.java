/*
 * Runs a dream that shows screensaver content according to the configuration held by the bound
 * ScreensaverManagerService. onCreate binds that service; the config is applied when the
 * connection arrives, when the window is attached, and whenever the SCREENSAVER_CHANGED broadcast
 * is received, all through updateScreensaver. The mode decides whether to show a WebApp, end the
 * dream, lock or shut down the device, or wake up. While shown, system UI flags are forced to
 * fullscreen, and to sticky immersive unless the content is interactive, and reapplied whenever
 * the decor view's visibility changes.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.widget.WebApp;

import org.json.JSONObject;

public class ScreensaverDreamService extends DreamService {
  private static final String TAG = "ScreensaverDreamService";
  private static final boolean DEBUG = false;

  private static int SCREENSAVER_SYSTEM_UI_FLAG_FULLSCREEN =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_FULLSCREEN;

  private static int SCREENSAVER_SYSTEM_UI_FLAG_STICKY_IMMERSIV_FULLSCREEN =
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  /**
   * Bits that applySystemUiVisibilityFlags owns; any bits outside this set in the current
   * visibility are left untouched.
   */
  private static int SCREENSAVER_SYSTEM_UI_FLAG_MASK =
          SCREENSAVER_SYSTEM_UI_FLAG_STICKY_IMMERSIV_FULLSCREEN;

  private boolean mStickyImmersiveFullscreenModeEnabled;

  /**
   * Clears the owned bits and sets either the sticky-immersive or plain fullscreen group; it
   * writes only when the result differs, so the visibility listener it also serves stops once the
   * flags are already in place.
   */
  private void applySystemUiVisibilityFlags(int visibility) {
    View decorView = mDecorView;
    if (decorView != null) {
      int flags = (visibility & ~SCREENSAVER_SYSTEM_UI_FLAG_MASK) | (
              mStickyImmersiveFullscreenModeEnabled ?
                      SCREENSAVER_SYSTEM_UI_FLAG_STICKY_IMMERSIV_FULLSCREEN :
                      SCREENSAVER_SYSTEM_UI_FLAG_FULLSCREEN);
      if (flags != visibility) {
        decorView.setSystemUiVisibility(flags);
        decorView.requestLayout();
      }
    }
  }

  /**
   * Stores the choice first so later focus and visibility events keep using it, then applies it
   * immediately if the window is attached.
   */
  private void setStickyImmersiveFullscreenModeEnabled(boolean enabled) {
    mStickyImmersiveFullscreenModeEnabled = enabled;
    View decorView = mDecorView;
    if (decorView != null) {
      applySystemUiVisibilityFlags(decorView.getSystemUiVisibility());
    }
  }

  private DeviceAdmin mDeviceAdmin;
  private BroadcastReceiver mScreensaverChangedReceiver;
  private IScreensaverManagerInternal mScreensaverManagerInternal;
  private ServiceConnection mScreensaverManagerServiceConnection;
  private WebApp mWebApp;
  private View mDecorView;
  private SignageServiceApp mApp;
  private SharedPreferences mConsoleSettings;

  @Override
  public void onCreate() {
    super.onCreate();

    mApp = (SignageServiceApp)getApplication();
    mDeviceAdmin = new DeviceAdmin(this);
    mConsoleSettings = getSharedPreferences(
            "adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);

    // Created here but only registered between onAttachedToWindow and onDetachedFromWindow, so
    // broadcasts outside that window time are not received.
    mScreensaverChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // the bound service holds the current config; if not connected yet,
        // onServiceConnected applies it
        IScreensaverManagerInternal manager = mScreensaverManagerInternal;
        if (manager != null) {
          updateScreensaver(manager.getConfig());
        }
      }
    };

    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast directly, which requires the service to run in this process and
        // return its local object.
        mScreensaverManagerInternal = (IScreensaverManagerInternal)service;
        updateScreensaver(mScreensaverManagerInternal.getConfig());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        mScreensaverManagerInternal = null;
      }
    };

    try {
      bindService(new Intent(this, ScreensaverManagerService.class), connection,
              Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      // Stays null if binding throws; onAttachedToWindow then finishes the dream because no config
      // source exists.
      mScreensaverManagerServiceConnection = connection;
    } catch (Exception ex) {
      Log.e(TAG, "unable to bind service", ex);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mScreensaverManagerServiceConnection != null) {
      try {
        unbindService(mScreensaverManagerServiceConnection);
      } catch (Exception ex) {}
      mScreensaverManagerServiceConnection = null;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (mDecorView != null && focused) {
      applySystemUiVisibilityFlags(mDecorView.getSystemUiVisibility());
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    mDecorView = getWindow().getDecorView();
    // Reapplies the forced flags whenever the system changes visibility, for example after a swipe
    // reveals the bars.
    mDecorView.setOnSystemUiVisibilityChangeListener(this::applySystemUiVisibilityFlags);

    setFullscreen(true);
    setInteractive(false);
    // Starts non-interactive with sticky immersive mode; updateScreensaver may switch both when
    // content marks itself interactive.
    setStickyImmersiveFullscreenModeEnabled(true);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.norrelio.console.action.SCREENSAVER_CHANGED");

    registerReceiver(mScreensaverChangedReceiver, intentFilter);

    try {
      if (mScreensaverManagerServiceConnection != null) {
        // if not connected yet, onServiceConnected applies the config
        if (mScreensaverManagerInternal != null) {
          updateScreensaver(mScreensaverManagerInternal.getConfig());
        }
        return;
      }
    } catch (Exception ex) {
    }
    // service could not be bound
    finish();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    unregisterReceiver(mScreensaverChangedReceiver);

    mDecorView = null;

    if (mWebApp != null) {
      WebApp webApp = mWebApp;
      mWebApp = null;
      webApp.destroy();
    }
  }

  /**
   * Ignores configs that arrive before the window is attached; onAttachedToWindow applies the
   * current config once attached.
   */
  private void updateScreensaver(Bundle bundle) {
    if (mDecorView == null)
      return;

    int mode = bundle.getInt("adapi:screensaver.mode", IScreensaverManagerInternal.SCREENSAVER_MODE_STANDBY);
    String content_json = bundle.getString("adapi:screensaver.content");
    JSONObject parsedContent = null;
    JSONObject content = null;

    try {
      if (content_json != null) {
        parsedContent = new JSONObject(content_json);
      }
    } catch (Exception ex) {
    }

    switch (mode) {
      case IScreensaverManagerInternal.SCREENSAVER_MODE_CUSTOM: // screensaver
        // Custom mode with no usable content, including JSON that failed to parse, ends the dream
        // instead of showing a blank view.
        if (ContentUtil.isEmptyContent(parsedContent)) {
          finish();
        } else {
          content = parsedContent;
        }
        break;
      case IScreensaverManagerInternal.SCREENSAVER_MODE_STANDBY: // black screen
        finish();
        break;
      case IScreensaverManagerInternal.SCREENSAVER_MODE_POWERSAVE: // lock device
        // Only the value "shutdown" attempts a shutdown; the default "sleep", any other value, or
        // a failed shutdown launches the lock-device intent instead.
        String action = mConsoleSettings.getString("powerSaveTimerTimeoutAction", "sleep");
        boolean success = false;
        switch (action) {
          case "shutdown":
            success = mDeviceAdmin.shutdown();
            break;
        }
        if (!success) {
          startActivity(mApp.getLockDeviceIntent());
        }
        finish();
        break;
      // Unknown modes end the dream by waking the device.
      default:
        wakeUp();
        break;
    }

    // Every path except valid custom content leaves content null, so the dream becomes
    // non-interactive and any existing WebApp is hidden.
    boolean interactive = content != null && content.optBoolean("interactive", false);

    setInteractive(interactive);
    setStickyImmersiveFullscreenModeEnabled(!interactive);

    // The layout is inflated only on the first non-null content; later configs reuse the same
    // WebApp and just replace its content.
    if (mWebApp == null && content != null) {
      setContentView(R.layout.screensaver);
      mWebApp = (WebApp)findViewById(R.id.screensaver_webapp);
    }

    if (mWebApp != null) {
      mWebApp.setContent(content);
      mWebApp.setVisibility(content == null ? View.INVISIBLE : View.VISIBLE);
    }
  }
}
