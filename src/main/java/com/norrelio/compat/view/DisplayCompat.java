/*
 * Wraps an android.view.Display and, when EX_VERSION is positive and the display implements
 * DisplayEx, a DisplayEx view of the same object. Each extension method checks that view and a
 * minimum EX_VERSION, then either delegates or falls back. For user rotation the fallback is
 * Settings.System values, and only for the default display. Video-format calls fall back to an
 * empty array, INVALID or false. Exceptions are swallowed and logged with the current EX_VERSION,
 * so callers see a fallback value instead of a failure.
 */
package com.norrelio.compat.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.DisplayEx;
import android.view.Surface;
import android.view.VideoFormatEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class DisplayCompat {
	private static final String TAG = "DisplayCompat";
	private static final boolean DEBUG = true;
	
	public static final int DEFAULT_DISPLAY = Display.DEFAULT_DISPLAY;
	
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayEx");
	
	/**
	 * Returns null when no display has the given id.
	 */
	public static DisplayCompat getDisplay(Context context, int displayId) {
		DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		Display display = manager.getDisplay(displayId);
		if (display == null)
			return null;
		return new DisplayCompat(context, display);
	}
	
	public static DisplayCompat[] getDisplays(Context context) {
		DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = manager.getDisplays();
		// A null display list becomes an empty array so callers can iterate without a check.
		if (displays == null)
			return new DisplayCompat[0];
		DisplayCompat[] results = new DisplayCompat[displays.length];
		for (int i = 0; i < results.length; i++)
			results[i] = new DisplayCompat(context, displays[i]);
		return results;
	}
	
	private static void onException(Throwable e) {
		// Debug-level log that carries EX_VERSION, so each failure can be matched to the extension
		// level present.
		Log.d(TAG, "EX_VERSION="+EX_VERSION, e);
	}
	
	private final Context mContext;
	private final Display mDisplay;
	private final DisplayEx mDisplayEx;
	
	private DisplayCompat(Context context, Display display) {
		DisplayEx displayEx = null;
		try {
			if (EX_VERSION > 0)
				displayEx = (DisplayEx) ProxyUtil.wrap(display, DisplayEx.class);
		} catch (Exception e) { onException(e); }
		mContext = context;
		mDisplay = display;
		mDisplayEx = displayEx;
	}
	
	public Display getDisplay() {
		return mDisplay;
	}
	
	public int getDisplayId() {
		return mDisplay.getDisplayId();
	}
	
	public int getState() {
		// Before KITKAT_WATCH only on and off can be reported, taken from PowerManager.isScreenOn;
		// any failure gives STATE_UNKNOWN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return mDisplay.getState();
		else
			try {
				return ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn() ?
						Display.STATE_ON : Display.STATE_OFF;
			} catch (Throwable e) {
				return Display.STATE_UNKNOWN;
			}
	}
	
	public static final int USER_ROTATION_0 = Surface.ROTATION_0;
	public static final int USER_ROTATION_90 = Surface.ROTATION_90;
	public static final int USER_ROTATION_180 = Surface.ROTATION_180;
	public static final int USER_ROTATION_270 = Surface.ROTATION_270;
	/**
	 * AUTO and INVALID sit outside the Surface rotation range 0 to 3, so they never collide with a
	 * fixed rotation.
	 */
	public static final int USER_ROTATION_AUTO = 4;
	public static final int USER_ROTATION_INVALID = -1;
	
	public void setUserRotationEx(int userRotation) {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180720) {
				mDisplayEx.setUserRotationEx(userRotation);
				return;
			}
		} catch (Exception e) { onException(e); }
		// Fallback used when the extension is absent, too old or throws.
		try {
			// Only the default display is driven through the system rotation settings; other
			// displays are left untouched.
			if (getDisplayId() != Display.DEFAULT_DISPLAY)
				return;
			// Each fixed rotation turns accelerometer rotation off, then stores the rotation as
			// USER_ROTATION. Values outside 0 to 4 write nothing.
			if (userRotation == USER_ROTATION_0) {
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, USER_ROTATION_0);
			} else if (userRotation == USER_ROTATION_90) {
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, USER_ROTATION_90);
			} else if (userRotation == USER_ROTATION_180) {
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, USER_ROTATION_180);
			} else if (userRotation == USER_ROTATION_270) {
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, USER_ROTATION_270);
			} else if (userRotation == USER_ROTATION_AUTO) {
				// AUTO enables accelerometer rotation only if an accelerometer sensor exists, and
				// resets the stored user rotation to 0.
				boolean supportsSensor;
				try {
					SensorManager mgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
					supportsSensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
				} catch (Exception e) {
					supportsSensor = false;
				}
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
						(supportsSensor ? 1 : 0));
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, USER_ROTATION_0);
			}
		} catch (Exception e) { onException(e); }
	}
	
	public int getUserRotationEx() {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180720)
				return mDisplayEx.getUserRotationEx();
		} catch (Exception e) { onException(e); }
		try {
			// Non-default displays report INVALID because these settings describe only the default
			// one.
			if (getDisplayId() != Display.DEFAULT_DISPLAY)
				return USER_ROTATION_INVALID;
			// Auto-rotation takes precedence over the stored rotation. With ACCELEROMETER_ROTATION
			// 0 and USER_ROTATION 1 the result is USER_ROTATION_90, and missing settings read as 0
			// give USER_ROTATION_0.
			if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
				return USER_ROTATION_AUTO;
			switch (Settings.System.getInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 0)) {
			case USER_ROTATION_0:   return USER_ROTATION_0;
			case USER_ROTATION_90:  return USER_ROTATION_90;
			case USER_ROTATION_180: return USER_ROTATION_180;
			case USER_ROTATION_270: return USER_ROTATION_270;
			default: return USER_ROTATION_INVALID;
			}
		} catch (Exception e) { onException(e); }
		return USER_ROTATION_INVALID;
	}
	
	public VideoFormatCompat[] getSupportedVideoFormatsEx() {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180919) {
				VideoFormatEx[] tmp = mDisplayEx.getSupportedVideoFormatsEx();
				// A null array from the extension also ends in the empty result.
				if (tmp != null) {
					VideoFormatCompat[] results = new VideoFormatCompat[tmp.length];
					for (int i = 0; i < results.length; i++)
						results[i] = VideoFormatCompat.valueOf(tmp[i]);
					return results;
				}
			}
		} catch (Exception e) { onException(e); }
		return new VideoFormatCompat[0];
	}
	
	public boolean requestVideoFormatEx(VideoFormatCompat format) {
		try {
			// A null format throws when unwrapped; the exception is logged and false is returned.
			if (mDisplayEx != null && EX_VERSION >= 20180919)
				return mDisplayEx.requestVideoFormatEx(format.getVideoFormatEx());
		} catch (Exception e) { onException(e); }
		return false;
	}
	
	public VideoFormatCompat getVideoFormatEx() {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180919)
				return VideoFormatCompat.valueOf(mDisplayEx.getVideoFormatEx());
		} catch (Exception e) { onException(e); }
		// INVALID marks a format that could not be read.
		return VideoFormatCompat.INVALID;
	}
	
	public boolean setPreferredVideoFormatEx(VideoFormatCompat format) {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180919)
				return mDisplayEx.setPreferredVideoFormatEx(format.getVideoFormatEx());
		} catch (Exception e) { onException(e); }
		return false;
	}
	
	public VideoFormatCompat getPreferredVideoFormatEx() {
		try {
			if (mDisplayEx != null && EX_VERSION >= 20180919)
				return VideoFormatCompat.valueOf(mDisplayEx.getPreferredVideoFormatEx());
		} catch (Exception e) { onException(e); }
		return VideoFormatCompat.INVALID;
	}
	
}
