/*
 * Variant hook that runs when the application is created and resets its service policy to the
 * "CUSTOM_LAUNCHER" profile.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.ServicePolicy;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class NDS implements VariantCallback {
	@Override
	public void onCreate(Application app) {
		SignageServiceApp signageApp = ((SignageServiceApp) app);
		ServicePolicy policy = signageApp.getServicePolicy();
		signageApp.getDefaultSettings();
		policy.reset("CUSTOM_LAUNCHER");
	}
}
