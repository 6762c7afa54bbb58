package com.norrelio.adapi.android;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Keeps the system UI (status bar and navigation bar) hidden for the given window.
 * The hiding flags are re-applied whenever the system UI visibility changes or the
 * decor view gains focus.
 * 
 */
public class SystemUiHider implements Runnable, View.OnSystemUiVisibilityChangeListener, View.OnFocusChangeListener {

	/**
	 * Window flags added on top of {@link #WINDOW_FLAGS} each time {@link #run()} executes.
	 */
	private int mExtraWindowFlags;

	private static final int WINDOW_FLAGS;
	private static final int VIEW_FLAGS;
	private static final long DELAY_MILLIS;
	private static final Method Window_addPrivateFlags_Method;
	private static final int WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR;

	private final Window mWindow;

	private final View mView;

	static {
		// Each group is added only when the running SDK level defines those flags, so older
		// devices get 0 for the newer bits.
		VIEW_FLAGS = ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0)
				| ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) : 0)
				| ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0);

		WINDOW_FLAGS = ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
				: 0)
				| ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0);

		// From API 19 a visibility change re-hides the bars at once. Below 19 the re-hide is
		// postponed by 10000 ms (10 s).
		DELAY_MILLIS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 0 : 10000;

		// Hidden platform API, only available on some builds; looked up by reflection.
		Method _Window_addPrivateFlags_Method = null;
		// Both stay null/0 unless the method and the field are both found. The method is stored
		// only after the field read succeeds, so a non-null method always comes with a read flag
		// value.
		int _WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR = 0;
		try {
			Method addPrivateFlags = Window.class.getMethod("addPrivateFlags", int.class);
			Field f = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
			_WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR = f.getInt(null);
			_Window_addPrivateFlags_Method = addPrivateFlags;
		}
		catch (Exception e) {
		}
		Window_addPrivateFlags_Method = _Window_addPrivateFlags_Method;
		WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR = _WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR;
	}

	/**
	 * Creates and initialized the UI hider.
	 * 
	 */
	public SystemUiHider(Window window) {
		mWindow = window;
		// hide this navigation bar automatically.
		if (null != Window_addPrivateFlags_Method) {
			try {
				Window_addPrivateFlags_Method.invoke(window, WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR);
			}
			catch (Exception ex) {
			}
		}

		// Below API 16, or with a null window, mView is null and only the window flags are
		// applied.
		mView = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? (window != null ? window.getDecorView() : null) : null;
		if (mView != null) {
			mView.setOnSystemUiVisibilityChangeListener(this);
			mView.setOnFocusChangeListener(this);
		}

		mExtraWindowFlags = 0;

		// Apply the flags immediately.
		run();
	}

	public void addExtraWindowFlags(int flag) {
		// Flags only accumulate; nothing here clears a flag once added.
		mExtraWindowFlags |= flag;
		run();
	}

	@Override
	public void run() {
		if (null != mWindow) {
			mWindow.addFlags(WINDOW_FLAGS | mExtraWindowFlags);
		}
		if (null != mView) {
			mView.setSystemUiVisibility(VIEW_FLAGS);
			// Dropping focus lets a later focus gain reach onFocusChange and re-apply the flags.
			mView.clearFocus();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSystemUiVisibilityChange(int vis) {
		// Schedule a call-back to {@link #run}
		if (DELAY_MILLIS > 0) {
			// This listener is registered only when mView is non-null, so mView is never null
			// here.
			mView.postDelayed(this, DELAY_MILLIS);
		}
		else {
			run();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			run();
		}
	}

}
