/*
 * Wraps a PackageManager to read string meta-data from installed packages and to resolve canonical
 * package names to installed names using SKU meta-data. It also clears an application's cache
 * through a reflected method and flushes package restrictions through the PackageManagerEx
 * extension. getInstance builds the wrapper, and the constructor reads this package's own SKU once
 * so that name resolution can prefer a matching package. Canonical-name resolution scans installed
 * applications into a CanonicalPackageNameSkuMap, then hands the rewritten names to the platform's
 * canonicalToCurrentPackageNames. The reflected and extension features return false when they are
 * unavailable.
 */
package com.norrelio.compat.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerEx;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PackageManagerCompat {

	private static final String TAG = "PackageManagerCompat";

	private static final boolean DEBUG = false;

	//---- META-DATA NAMES ------------------------------------------------------------------------

	public static final String META_DATA_CANONICAL_PACKAGE_NAME = "com.norrelio.metadata.CANONICAL_PACKAGE_NAME";
	public static final String META_DATA_SETUP_VERSION = "com.norrelio.metadata.SETUP_VERSION";
	public static final String META_DATA_SETUP_WIZARD = "com.norrelio.metadata.SETUP_WIZARD";
	public static final String META_DATA_SKU = "com.norrelio.metadata.SKU";

	//---- FEATURES -------------------------------------------------------------------------------

	public static final String FEATURE_NFC_KEYBOARD = "android.hardware.nfc.keyboard";

	//---- EXTENSION INTERFACE PackageManagerEx ---------------------------------------------------

	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.content.pm.PackageManagerEx");

	//---- reflected PackageManager methods -------------------------------------------------------

	public static final Method PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES;

	static {
		Method m;

		// Stays null if the method is not found, which makes deleteApplicationCacheFiles return
		// false.
		m = null;
		try {
			m = PackageManager.class.getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
		} catch (Exception ignore) {
		}
		PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES = m;
	}

	private final Context mContext;
	private final PackageManager mPackageManager;
	private final PackageManagerEx mPackageManagerEx;

	public static PackageManagerCompat getInstance(Context context){
		// Returns null instead of throwing when the context or its package manager is null.
		if(context==null){
			return null;
		}
		PackageManager pm=context.getPackageManager();
		if(pm==null){
			return null;
		}
		return new PackageManagerCompat(context,pm);
	}

	private static String getStringMetaData(ApplicationInfo applicationInfo, String key) {
		try {
			final Bundle bundle = applicationInfo.metaData;
			// A missing meta-data bundle makes bundle.get throw, which is caught and returns null.
			// Non-string values go through String.valueOf, so an integer 3 comes back as "3".
			final Object value = bundle.get(key);
			return (value == null) ? null : String.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	private final String mSku;

	private PackageManagerCompat(final Context context, final PackageManager packageManager) {
		// The extension proxy is created only when EX_VERSION is positive; otherwise
		// mPackageManagerEx stays null and flushPackageRestrictions returns false.
		final PackageManagerEx ex = (EX_VERSION > 0) ? (PackageManagerEx) ProxyUtil.wrap(packageManager, new Class[]{PackageManagerEx.class}) : null;

		mContext = context;
		mPackageManager = packageManager;
		mPackageManagerEx = ex;

		// Must run after mPackageManager is assigned, because the instance getStringMetaData reads
		// it. mSku is null when this package has no SKU meta-data.
		mSku = getStringMetaData(context.getPackageName(), META_DATA_SKU);
	}

	public PackageManager getPackageManager() {
		return mPackageManager;
	}

	/**
	 * @param packageName
	 * @param key         - of type String
	 * @return packageMetaData - null otherwise
	 */
	public String getStringMetaData(String packageName, String key) {

		try {
			// Any failure, including an unknown package name, gives null.
			ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return getStringMetaData(applicationInfo, key);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Converts a canonical package name to its current device-specific package name,
	 * preferring the installed package whose SKU meta-data matches this package's SKU.
	 *
	 * @param canonicalName - the canonical package name
	 * @return currentName - the current-device-specific package name
	 */
	public String canonicalToCurrentPackageName(String canonicalName) {

		// Resolves through the bulk method with a one-element array and returns its only result.
		return canonicalToCurrentPackageNames(new String[]{canonicalName})[0];
	}

	/**
	 * Similar to {@link #canonicalToCurrentPackageName(String)}, but allows for bulk queries
	 * in which it is more efficient to resolve multiple canonical package names into current
	 * device-specific names at once.
	 *
	 * @param canonicalNames - array of canonical package names
	 * @return currentNames  - the current name on this device for each canonical name
	 */
	public String[] canonicalToCurrentPackageNames(String[] canonicalNames) {

		// Built lazily inside the loop, so an empty array skips the scan of installed
		// applications; a fresh map is built on each call.
		CanonicalPackageNameSkuMap packageMap = null;

		for (int i = 0; i < canonicalNames.length; i++) {

			if (packageMap == null)
				packageMap = new CanonicalPackageNameSkuMap();

			String name = packageMap.resolve(canonicalNames[i], mSku);

			if (name != null) {

				// The caller's array is rewritten in place. Names with no canonical-name match are
				// left unchanged for the platform call below.
				canonicalNames[i] = name;
			}
		}

		return mPackageManager.canonicalToCurrentPackageNames(canonicalNames);
	}

	public boolean flushPackageRestrictions() {
		final PackageManagerEx pm = mPackageManagerEx;

		// Requires the extension at version 20190411 or higher.
		if (pm == null || EX_VERSION < 20190411)
			return false;

		pm.flushPackageRestrictionsEx();
		return true;
	}

	public boolean deleteApplicationCacheFiles(String packageName, final PackageDataObserverCompat observerCompat) {

		try {

			// Throws, and so returns false, when the reflected method was not found. True means
			// only that the request was issued; the result arrives later through the observer.
			PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES.invoke(mPackageManager, packageName, new IPackageDataObserver.Stub() {

				@Override
				public void onRemoveCompleted(String packageName, boolean succeeded) {

					// A null observerCompat is allowed, and the result is then dropped.
					final PackageDataObserverCompat observer = observerCompat;
					if (observer != null) {
						observer.onRemoveCompleted(packageName, succeeded);
					}
				}

			});
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Maps each canonical package name taken from meta-data to a TreeMap of installed package name
	 * to SKU (null when absent). The TreeMap keeps package names in sorted order.
	 */
	private class CanonicalPackageNameSkuMap extends HashMap<String, TreeMap<String, String>> {

		public CanonicalPackageNameSkuMap() {

			for (ApplicationInfo applicationInfo
					: mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {

				String canonicalName = getStringMetaData(applicationInfo, META_DATA_CANONICAL_PACKAGE_NAME);
				// Packages without canonical-name meta-data are skipped.
				if (canonicalName == null) continue;

				TreeMap<String, String> skuMap = get(canonicalName);
				if (skuMap == null) {
					skuMap = new TreeMap();
					put(canonicalName, skuMap);
				}

				String sku = getStringMetaData(applicationInfo, META_DATA_SKU);
				skuMap.put(applicationInfo.packageName, sku);
			}
		}

		public String resolve(final String canonicalName, final String sku) {

			try {
				final TreeMap<String, String> skuMap = get(canonicalName);

				if (skuMap != null) {

					// With a SKU, the first package in name order whose SKU matches wins. With no
					// SKU or no match, the lowest package name is used. Example: a.x with SKU eu
					// and a.y with SKU us resolve to a.y for us, and to a.x for jp or null.
					if (sku != null)
						for (Map.Entry<String, String> e : skuMap.entrySet()) {

							if (sku.equals(e.getValue())) {

								return e.getKey();
							}
						}

					return skuMap.firstKey();
				}
			} catch (Exception ignore) {
			}

			// Canonical names that no installed package declares return null.
			return null;
		}

	}

}
