package com.norrelio.console;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Device stand-in: the signage device's system features, from the start of the app on. It
 * supports device administration, which Robolectric's default device lacks.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class ShadowDeviceFeatures extends ShadowApplicationPackageManager {
	@Implementation
	protected boolean hasSystemFeature(String name) {
		return PackageManager.FEATURE_DEVICE_ADMIN.equals(name) || super.hasSystemFeature(name);
	}
}
