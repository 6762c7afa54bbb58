/*
 * Adapts a light object from the platform extension to a stable API, calling through a
 * NamedLightEx proxy when the extension reports a version and falling back otherwise. EX_VERSION,
 * read once per class, picks each method's path. At the newest level, Bundles pass straight
 * through. At the older level, a mode/color/brightness Bundle is translated to and from a single
 * ARGB color plus a "trigger" string. With no proxy, methods return defaults such as -1, null or
 * fixed lists. Exceptions go to onException, which discards them, so callers see only the fallback
 * value.
 */
package com.norrelio.compat.lights;

import android.lights.NamedLightEx;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.util.BitSet;

public class NamedLightCompat {
	/**
	 * Mode values stored under PARAMETER_MODE; they also serve as bit indices in the BitSet from
	 * getSupportedLightModes.
	 */
	public static final int LIGHT_MODE_UNKNOWN = 0;
	public static final int LIGHT_MODE_ON = 1;
	public static final int LIGHT_MODE_FLASH = 2;
	public static final int LIGHT_MODE_SLOWBLINK = 3;
	public static final int LIGHT_MODE_FASTBLINK = 4;
	public static final int LIGHT_MODE_OFF = 5;
	public static final int LIGHT_MODE_PACS_DATA = 6;
	public static final int LIGHT_MODE_PACS_LED = 7;
	public static final int LIGHT_MODE_PACS_LED1 = 8;
	public static final int LIGHT_MODE_PACS_LED2 = 9;
	
	public static final String PARAMETER_COLOR = "color";
	public static final String PARAMETER_BRIGHTNESS = "brightness";
	public static final String PARAMETER_MODE = "mode";
	
	private static final String TAG = "NamedLightCompat";
	private static final boolean DEBUG = false;

	/**
	 * Read once at class load. A value of zero or below means no instance gets a proxy, so every
	 * method takes its fallback.
	 */
	public static final int EX_VERSION = 
			FrameworkExtensionInterfaceCompat.getVersion(NamedLightEx.class.getName());

	private final Object mNamedLight;
	private final NamedLightEx mNamedLightEx;
	
	/**
	 * Wraps the given object as NamedLightEx via ProxyUtil. If wrapping throws, the instance still
	 * keeps the raw object but has no proxy.
	 */
	public NamedLightCompat(Object namedLight) {
		NamedLightEx namedLightEx = null;
		try {
			if (EX_VERSION > 0) {
				namedLightEx = (NamedLightEx) ProxyUtil.wrap(namedLight,
						new Class<?>[] {NamedLightEx.class});
			}
		} catch (Exception e) {
			onException(e);
		}
		
		mNamedLight = namedLight;
		mNamedLightEx = namedLightEx;
	}
	
	public Object getNamedLight() {
		return mNamedLight;
	}
	
	public int getId() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				return mNamedLightEx.getId();
			}
		} catch (Exception e) {
			onException(e);
		}
		// -1 means no id: the proxy is absent, the extension is too old, or the call threw.
		return -1;
	}
	
	public String getName() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				return mNamedLightEx.getName();
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}
	
	public Bundle getCurrentParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				Bundle parameters = mNamedLightEx.getCurrentParameters();
				return canonicalizeParameters(parameters);
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}
	
	/**
	 * At the newest extension level the Bundle goes through unchanged. At the older level it is
	 * reduced to one setColor call, with alpha carrying brightness. Example: brightness 0.5 and no
	 * color gives alpha round(127.5)=128 with default white, so setColor(0x80FFFFFF).
	 */
	public void setCurrentParameters(Bundle parameters) {
		try {
			if (mNamedLightEx != null) {
				if (EX_VERSION >= 20200811) {
					mNamedLightEx.setCurrentParameters(parameters);
				} else if (EX_VERSION >= 20190221) {
					float brightness = parameters.getFloat(
							PARAMETER_BRIGHTNESS, Float.NaN);
					int color = parameters.getInt(
							PARAMETER_COLOR, 0);
					// Only the RGB bits of the caller's color are kept; the top byte is rebuilt
					// from brightness below.
					color &= 0x00FFFFFF;
					final int mode = parameters.getInt(
							PARAMETER_MODE, LIGHT_MODE_UNKNOWN);
					// A Bundle with no brightness, a zero RGB color and unknown mode changes
					// nothing.
					if ((!Float.isNaN(brightness) || color != 0) ||
							(mode != LIGHT_MODE_UNKNOWN)) {
						switch (mode) {
						case LIGHT_MODE_UNKNOWN:
							// With no mode given, the new color or brightness applies only if the
							// light currently reads as ON; otherwise the call returns without
							// touching the light.
							Bundle oldParameters = 
								canonicalizeParameters(
										mNamedLightEx.getCurrentParameters());
							int oldMode = oldParameters.getInt(
									PARAMETER_MODE, LIGHT_MODE_UNKNOWN);
							if (oldMode != LIGHT_MODE_ON) {
								return;
							}
							break;
						case LIGHT_MODE_ON:
							break;
						default:
							/* any other mode switches the light off */
							mNamedLightEx.setColor(0);
							return;
						}
						// A zero RGB after masking means no color was asked for, so white is used,
						// matching what canonicalizeParameters reports for a zero color.
						if (color == 0) {
							color = 0x00FFFFFF;
						}
						if (!Float.isNaN(brightness)) {
							int rgb = Math.round(brightness * 255.0f);
							// Clamps out-of-range brightness: 1.2 gives 306, which is stored as
							// 255.
							rgb = Math.max(0, Math.min(255, rgb));
							color |= rgb << 24;
						} else {
							// Without a brightness the color is sent fully opaque.
							color = 0xFF000000 | color;
						}
						mNamedLightEx.setColor(color);
					}
				}
			}
		} catch (Exception e) {
			onException(e);
		}
	}

	public Bundle getSavedParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				Bundle parameters = mNamedLightEx.getSavedParameters();
				return canonicalizeParameters(parameters);
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}
	
	public void saveCurrentParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				mNamedLightEx.saveCurrentParameters();
			}
		} catch (Exception e) {
			onException(e);
		}
	}

	/**
	 * Below the restore-capable level, restoring is emulated by reading the saved Bundle and
	 * feeding it to setCurrentParameters, so it goes through that method's translation.
	 */
	public void restoreCurrentParameters() {
		try {
			if (mNamedLightEx != null) {
				if (EX_VERSION >= 20210112) {
					mNamedLightEx.restoreCurrentParameters();
				} else {
					Bundle savedParameters = getSavedParameters();
					setCurrentParameters(savedParameters);
				}
			}
		} catch (Exception e) {
			onException(e);
		}
	}

	public String[] getSupportedParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20200811) {
				return mNamedLightEx.getSupportedParameters();
			}
		} catch (Exception e) {
			onException(e);
		}
		
		// Fallback list used when the extension cannot report its own set.
		return new String[] {PARAMETER_COLOR, PARAMETER_MODE};
	}
	
	public BitSet getSupportedLightModes() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20200811) {
				return mNamedLightEx.getSupportedLightModes();
			}
		} catch (Exception e) {
			onException(e);
		}
		
		// The fallback offers only ON and OFF, the two modes the older color translation can
		// express.
		BitSet rv = new BitSet();
		rv.set(LIGHT_MODE_ON);
		rv.set(LIGHT_MODE_OFF);
		return rv;
	}
	
	/**
	 * Converts a Bundle from the older extension to the mode/color form. No trigger and a zero RGB
	 * reads as OFF, no trigger and a nonzero RGB as ON, and any trigger as UNKNOWN. A zero color
	 * is reported as white. Returns null for null input or when EX_VERSION is below both levels.
	 */
	private Bundle canonicalizeParameters(Bundle parameters) {
		if (parameters != null) {
			if (EX_VERSION >= 20200811) {
				return parameters;
			} else if (EX_VERSION >= 20190221) {
				final String trigger = parameters.getString("trigger", "");
				final int color = parameters.getInt("color", 0) & 0x00FFFFFF;
				final int mode = "".equals(trigger) ? 
						(color == 0 ? LIGHT_MODE_OFF : LIGHT_MODE_ON) :
							LIGHT_MODE_UNKNOWN;
				Bundle rv = new Bundle();
				rv.putInt("color", color == 0 ? 0x00FFFFFF : color);
				rv.putInt("mode", mode);
				return rv;
			}
		}
		return null;
	}
	
	/**
	 * Discards the exception; each caller then returns its fallback value.
	 */
	private static void onException(Throwable e) {
	}
}
