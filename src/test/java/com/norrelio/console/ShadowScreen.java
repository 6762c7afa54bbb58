/*
 * Prints one "Device:" line to standard output for each system window that is added to or removed
 * from a window manager and for each URL a web view loads, then passes every call on to
 * Robolectric's own shadows so their recording is kept. Both nested shadows label views with
 * describe, which joins the class's simple name and, when there is one, the view's resource entry
 * name.
 */
package com.norrelio.console;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Device stand-in: what the device's screen shows, one line each. System windows (overlays) that
 * the app adds or removes and the pages that web views load are printed.
 */
public class ShadowScreen {

	/**
	 * Yields labels such as "FrameLayout id/overlay" for a FrameLayout whose id resource is named
	 * overlay, and just "FrameLayout" when the view has no id.
	 */
	static String describe(View view) {
		String name = view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			try {
				// An id with no resource entry, such as one from View.generateViewId, makes
				// getResourceEntryName throw Resources.NotFoundException, a RuntimeException, so
				// the label keeps only the class name.
				name += " id/" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				// an id without a resource name
			}
		}
		return name;
	}

	@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
	public static class Windows extends ShadowWindowManagerImpl {
		@Override
		@Implementation
		public void addView(View view, ViewGroup.LayoutParams params) {
			if (params instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams window = (WindowManager.LayoutParams) params;
				// Only types at or above FIRST_SYSTEM_WINDOW (2000) are printed; application
				// windows and sub-windows have lower types and pass without output.
				if (window.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
					System.out.println("Device: window add " + describe(view) + " type " + window.type
							+ " at x=" + window.x + " y=" + window.y + " width=" + window.width + " height=" + window.height
							+ " gravity=0x" + Integer.toHexString(window.gravity));
				}
			}
			// The line is printed before delegating, so it appears even when the shadow's addView
			// throws.
			super.addView(view, params);
		}

		@Override
		@Implementation
		public void removeView(View view) {
			// removeView receives no params, so the view's current layout params decide whether it
			// is printed as a system window.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
				System.out.println("Device: window remove " + describe(view));
			}
			super.removeView(view);
		}
	}

	@Implements(WebView.class)
	public static class Pages extends ShadowWebView {
		/**
		 * Robolectric injects the WebView this shadow belongs to, so describe can label it.
		 */
		@RealObject
		private WebView mWebView;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			System.out.println("Device: web view " + describe(mWebView) + " loads " + url);
			super.loadUrl(url);
		}
	}
}
