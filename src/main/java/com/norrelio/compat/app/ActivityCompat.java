/*
 * Activity base that sends receiver registration through the application's shared
 * ReceiverDelegateManager and keeps a requested system UI visibility in force. The flags chosen
 * through setStickyImmersiveFullscreenModeEnabled are stored and applied again whenever the system
 * changes the visibility or the window regains focus. The turn-screen-on and show-when-locked
 * setters call the platform method where it exists and also set or clear the matching window flag.
 */
package com.norrelio.compat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.norrelio.compat.content.ReceiverDelegateManager;

public class ActivityCompat extends Activity {
  private ReceiverDelegateManager mReceiverDelegateManager = null;
  private View mDecorView = null;
  /**
   * Flags last requested through setStickyImmersiveFullscreenModeEnabled; 0 means nothing is
   * enforced, so neither listener nor focus change reapplies anything.
   */
  private int mSystemUiVisibility = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The manager is shared per Application, so filters added elsewhere, such as a proxy-change
    // filter, also apply to this activity's receivers; registerReceiver called before this point
    // finds the manager still null.
    mReceiverDelegateManager = ReceiverDelegateManager.forApplication(this.getApplication());
    mDecorView = this.getWindow().getDecorView();
    mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // Reapplies the requested flags when the system changes them, e.g. after a swipe brings
        // the bars back; an equal value is skipped, so setting the same flags does not loop back
        // here.
        if (mSystemUiVisibility != 0 && mSystemUiVisibility != visibility) {
          mDecorView.setSystemUiVisibility(mSystemUiVisibility);
        }
      }

    });
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Registers the manager's wrapper instead of the receiver itself, so broadcasts matching a
    // manager filter can be intercepted before they reach it.
    return mReceiverDelegateManager.delegate((_r, _f) -> super.registerReceiver(_r, _f), receiver, filter);
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    mReceiverDelegateManager.delegate((r) -> super.unregisterReceiver(r), receiver);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (mSystemUiVisibility != 0 && hasFocus) {
      mDecorView.setSystemUiVisibility(mSystemUiVisibility);
    }
  }

  public void setStickyImmersiveFullscreenModeEnabled(boolean enabled, boolean layoutInStableScreen) {
    // Example: enabled=true, layoutInStableScreen=false yields only the three hide flags; both
    // false yields 0, which clears the UI flags and stops the reapplying above.
    int visibility = 0;
    if (enabled) {
      visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          /* sticky mode: hide the status bar and navigation bar
           * in immersive mode, the status bar and navigation bar can re-appear temporarily when user swipes from edges.
           * in sticky mode, the re-appeared status bar and navigation bar will automatically hide after a few seconds.
           */
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
    if (layoutInStableScreen) {
      visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    // The decor view is updated only when the flags differ from the stored ones.
    if (mSystemUiVisibility != visibility) {
      mSystemUiVisibility = visibility;
      mDecorView.setSystemUiVisibility(visibility);
    }
  }

  /**
   * Uses the same value for hiding the bars and for the stable fullscreen layout.
   */
  public void setStickyImmersiveFullscreenModeEnabled(boolean enabled) {
    setStickyImmersiveFullscreenModeEnabled(enabled, enabled);
  }

  @Override
  public void setTurnScreenOn(boolean turnOn) {
    // The platform setter exists from API 27; the window flag below is set or cleared on every API
    // level as well.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      super.setTurnScreenOn(turnOn);
    }
    if (turnOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  @Override
  public void setShowWhenLocked(boolean showWhenLocked) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      super.setShowWhenLocked(showWhenLocked);
    }
    if (showWhenLocked) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
  }
}
