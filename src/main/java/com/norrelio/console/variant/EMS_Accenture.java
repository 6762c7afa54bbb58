/*
 * Variant hook that resets the service policy to the "ENTERPRISE" profile when the application is
 * created.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.DefaultSettings;
import com.norrelio.console.ServicePolicy;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class EMS_Accenture implements VariantCallback {
	@Override
	public void onCreate(Application app) {
		SignageServiceApp signageApp = ((SignageServiceApp) app);
		ServicePolicy policy = signageApp.getServicePolicy();
		DefaultSettings  settings = signageApp.getDefaultSettings();
		policy.reset("ENTERPRISE");
		// Runs after the policy reset and replaces the default admin password with a fixed string.
		settings.setAdminPassword("ADMIN_PASSWORD_PLACEHOLDER");
	}
}
