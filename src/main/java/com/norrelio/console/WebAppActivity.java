/*
 * Shows web content, passed as JSON in an intent extra, inside a WebApp view in a non-focusable,
 * translucent, immersive window. Content, launch bounds and background color come from the
 * launching or a new intent, or from saved state after recreation. Both loaders keep the previous
 * content, so doUpdate reloads the view only when the JSON text changes. Missing or unparsable
 * content finishes the activity, and launch bounds on Android N and later move it into
 * picture-in-picture.
 */
package com.norrelio.console;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.widget.WebApp;

import org.json.JSONObject;

/**
 * This activity pops up the configured web content.
 *
 */
public class WebAppActivity extends ActivityCompat {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "WebAppActivity";

	private SignageServiceApp mApp;
	private WebApp mWebApp;

	private JSONObject mContent;
	private Rect mLaunchBounds;
	private Integer mBackgroundColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (SignageServiceApp) getApplication();

	    final Window window = getWindow();
	    // The trailing 0 only closes the OR chain of window flags.
	    window.addFlags(
	    	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	    	WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
			0);

	    setTurnScreenOn(false);
	    setShowWhenLocked(false);
		setStickyImmersiveFullscreenModeEnabled(true, false);

		mWebApp = new WebApp(this);

		mContent = null;
		mLaunchBounds = null;
		mBackgroundColor = null;

		setContentView(mWebApp);

		// A fresh start reads the intent; a recreation reads the values onSaveInstanceState stored
		// under the field names.
		if (null == savedInstanceState) {
			loadContent(getIntent());
		} else {
			loadContent(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		loadContent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only non-null values are saved; absent keys load back as null, and absent content then
		// finishes the activity.
		if (null != mContent) {
			outState.putString("mContent", mContent.toString());
		}
		if (null != mLaunchBounds) {
			outState.putParcelable("mLaunchBounds", mLaunchBounds);
		}
		if (null != mBackgroundColor) {
			outState.putInt("mBackgroundColor", mBackgroundColor);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mWebApp.destroy();
	}

	private void loadContent(final Intent intent) {
		JSONObject backup;
		backup = mContent;
		try {
			// A missing or malformed OVERLAY_CONTENT extra throws and leaves mContent null.
			mContent = new JSONObject(
					intent.getStringExtra(
							"OVERLAY_CONTENT"
					));
		} catch (Throwable e) {
			mContent = null;
		}
		try {
			mLaunchBounds = (Rect) intent.getParcelableExtra("LAUNCH_BOUNDS");
		} catch (Throwable e) {
			mLaunchBounds = null;
		}
		try {
			// The color is applied only when the extra is present, so the WHITE default is never
			// reached.
			mBackgroundColor = intent.hasExtra("BACKGROUND_COLOR")
					? intent.getIntExtra("BACKGROUND_COLOR", Color.WHITE)
					: null;
		} catch (Throwable e) {
			mBackgroundColor = null;
		}
		doUpdate(backup);
	}

	private void loadContent(Bundle saved) {
		JSONObject backup;
		backup = mContent;
		try {
			mContent = new JSONObject(saved.getString("mContent"));
		} catch (Exception e) {
			mContent = null;
		}
		try {
			mLaunchBounds = saved.getParcelable("mLaunchBounds");
		} catch (Throwable e) {
			mLaunchBounds = null;
		}
		try {
			mBackgroundColor = (Integer) saved.get("mBackgroundColor");
		} catch (Throwable e) {
			mBackgroundColor = null;
		}
		doUpdate(backup);
	}

	private void doUpdate(JSONObject backup) {
		if (null == mContent) {
			finish();
		} else if (!String.valueOf(backup).equals(String.valueOf(mContent))) {
			// set content
			mWebApp.setContent(mContent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Picture-in-picture starts only with both content and bounds, and not when already in
			// that mode.
			if (null != mContent && null != mLaunchBounds && !isInPictureInPictureMode()) {
				enterPictureInPictureMode();
			}
		}
		if (null != mBackgroundColor) {
			mWebApp.setBackgroundColor(mBackgroundColor);
		}
	}
}
