package com.norrelio.console;

import android.app.Application;

/**
 * Callback invoked on application creation to run additional,
 * variant-specific initialization.
 */
public interface VariantCallback {
	/**
	 * Initialize application specific data.
	 *
	 * @param application
	 *      the application being created
	 */
	void onCreate(Application application);
}
