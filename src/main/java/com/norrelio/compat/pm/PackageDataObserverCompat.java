/*
 * Callback reporting a package name and whether cache removal succeeded.
 */
package com.norrelio.compat.pm;

public interface PackageDataObserverCompat {

	void onRemoveCompleted(String packageName, boolean succeeded);

}
