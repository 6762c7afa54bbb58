/*
 * Variant hook that leaves the service policy unchanged and, when the application is created,
 * replaces the default admin password with a fixed string.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.DefaultSettings;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class Schneider implements VariantCallback {
	@Override
	public void onCreate(Application app) {
		SignageServiceApp signageApp = ((SignageServiceApp) app);
		signageApp.getServicePolicy();
		DefaultSettings  settings = signageApp.getDefaultSettings();
		settings.setAdminPassword("ADMIN_PASSWORD_PLACEHOLDER");
	}
}
