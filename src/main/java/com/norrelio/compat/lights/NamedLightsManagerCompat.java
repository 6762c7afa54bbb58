/*
 * Obtains the platform's "named_lights" system service and hands out NamedLightCompat wrappers for
 * its lights. getInstance is the only way to build one. The constructor wraps the service as
 * NamedLightsManagerEx when the extension has a version, and each lookup goes through that proxy,
 * wrapping every returned light. Without the proxy, or on failure, lookups return null or an empty
 * array.
 */
package com.norrelio.compat.lights;

import android.content.Context;
import android.lights.NamedLightEx;
import android.lights.NamedLightsManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class NamedLightsManagerCompat {
	private static final String TAG = "NamedLightsManagerCompat";
	private static final boolean DEBUG = false;

	public static final int EX_VERSION = 
			FrameworkExtensionInterfaceCompat.getVersion(NamedLightsManagerEx.class.getName());
	
	/**
	 * Returns null when the context is null or the service is not available, so callers must check
	 * the result.
	 */
	public static NamedLightsManagerCompat getInstance(final Context context) {
		if (context == null) {
			return null;
		}

		final Object namedLightsManager = 
				context.getSystemService("named_lights");

		if (namedLightsManager == null) {
			return null;
		}

		return new NamedLightsManagerCompat(namedLightsManager);
	}

	private final Object mNamedLightsManager;
	private final NamedLightsManagerEx mNamedLightsManagerEx;

	private NamedLightsManagerCompat(Object namedLightsManager) {
		NamedLightsManagerEx namedLightsManagerEx = null;
		try {
			if (EX_VERSION > 0) {
				namedLightsManagerEx = (NamedLightsManagerEx) ProxyUtil.wrap(
						namedLightsManager, new Class<?>[] {NamedLightsManagerEx.class});
			}
		} catch (Exception e) {
			onException(e);
		}

		mNamedLightsManager = namedLightsManager;
		mNamedLightsManagerEx = namedLightsManagerEx;
	}
	
	public Object getNamedLightsManager() {
		return mNamedLightsManager;
	}

	/**
	 * Null when the service has no light with this id, the extension is missing or too old, or the
	 * lookup throws.
	 */
	public NamedLightCompat getLightEx(int id) {
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx light = mNamedLightsManagerEx.getLightEx(id);
				return light != null ? new NamedLightCompat(light) : null;
			} 
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}
	
	/**
	 * Entries that come back null stay null at the same index. A null array or any failure gives
	 * an empty array, never null.
	 */
	public NamedLightCompat[] getLightsEx() {
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx[] lights = mNamedLightsManagerEx.getLightsEx();
				if (lights != null) {
					NamedLightCompat[] rv = new NamedLightCompat[lights.length];
					for (int i = 0; i < lights.length; i++) {
						rv[i] = lights[i] != null ? new NamedLightCompat(lights[i]) : null;
					}
					return rv;
				}
			} 
		} catch (Exception e) {
			onException(e);
		}
		return new NamedLightCompat[0];
	}
	
	/**
	 * Same wrapping and fallbacks as getLightsEx, applied to the lights the service matches by
	 * name.
	 */
	public NamedLightCompat[] getLightsByNameEx(String name) {
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx[] lights = mNamedLightsManagerEx.getLightsByNameEx(name);
				if (lights != null) {
					NamedLightCompat[] rv = new NamedLightCompat[lights.length];
					for (int i = 0; i < lights.length; i++) {
						rv[i] = lights[i] != null ? new NamedLightCompat(lights[i]) : null;
					}
					return rv;
				}
			} 
		} catch (Exception e) {
			onException(e);
		}
		return new NamedLightCompat[0];
	}
	
	/**
	 * Discards exceptions; callers then return their fallback.
	 */
	private static void onException(Throwable e) {
	}
}
