/*
 * Wraps the platform StorageManager and adds an optional StorageManagerEx view for adoptable
 * storage, plus version-dependent lookups of storage volumes. The Ex view exists only when
 * EX_VERSION is positive and the manager implements the Ex interface, because ProxyUtil.wrap in
 * non-strict mode returns null otherwise. Volume lookups use public APIs from Android N and
 * reflection on hidden StorageManager methods from KitKat. Below KitKat, or on any exception, they
 * give null or an empty list.
 */
package com.norrelio.compat.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerEx;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageManagerCompat {
	private static final boolean DEBUG = false;
	
	private static final String TAG = "StorageManagerCompat";
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.os.storage.StorageManagerEx");
	
	public static StorageManagerCompat getInstance(Context context) {
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// Null when the context has no storage service, so callers must check the result.
		if (storageManager == null)
			return null;
		return new StorageManagerCompat(storageManager);
	}
	
	private final StorageManager mStorageManager;
	private final StorageManagerEx mStorageManagerEx;
	
	private StorageManagerCompat(StorageManager storageManager) {
		StorageManagerEx storageManagerEx = null;
		if (EX_VERSION > 0)
			storageManagerEx = (StorageManagerEx) ProxyUtil.wrap(
					storageManager, StorageManagerEx.class);
		mStorageManager = storageManager;
		mStorageManagerEx = storageManagerEx;
	}
	
	public StorageManager getStorageManager() {
		return mStorageManager;
	}
	
	public boolean isAdoptable(File file) {
		// Without the Ex interface at version 20181019 or later, no volume is reported as
		// adoptable.
		if (mStorageManagerEx != null && EX_VERSION >= 20181019)
			return mStorageManagerEx.isAdoptableEx(file);
		return false;
	}
	
	public static final String ACTION_ADOPT_MEDIA = "android.os.storage.action.ADOPT_MEDIA";
	public static final String EXTRA_MIGRATE_DATA = "android.os.storage.extra.MIGRATE_DATA";
	public static final String EXTRA_NOT_INTERACTIVE = "android.os.storage.extra.NOT_INTERACTIVE";
	
	public Intent createAdoptMediaIntent(boolean migrateData, boolean interactive, File file) {
		// With the extension this builds an ADOPT_MEDIA intent. A null file leaves the data URI
		// unset, and the interactive flag is stored inverted as NOT_INTERACTIVE.
		if (mStorageManagerEx != null && EX_VERSION >= 20181019)
			return new Intent(ACTION_ADOPT_MEDIA).setData(file==null ? null : Uri.fromFile(file))
					.putExtra(EXTRA_MIGRATE_DATA, migrateData)
					.putExtra(EXTRA_NOT_INTERACTIVE, !interactive);
		// Without it, interactive callers fall back to the memory card settings screen and
		// non-interactive callers get null, so the result must be null-checked.
		if (interactive)
			return new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
		return null;
	}
	
	public StorageVolumeCompat getPrimaryStorageVolume() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// A null platform volume is still wrapped; the wrapper's own null checks then
				// answer null or false.
				StorageVolume sv = mStorageManager.getPrimaryStorageVolume();
				return new StorageVolumeCompat(sv);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				StorageVolume sv = (StorageVolume) StorageManager.class.getMethod("getPrimaryVolume").invoke(mStorageManager);
				return new StorageVolumeCompat(sv);
			}
		} catch (Exception e) {}
		return null;
	}
	
	public StorageVolumeCompat getStorageVolume(String path) {
		try {
			// A null path makes new File throw, which is caught and turned into null.
			File file = new File(path);
			return getStorageVolume(file);
		} catch (Exception e) {
			return null;
		}
	}
	
	public StorageVolumeCompat getStorageVolume(File file) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				StorageVolume sv = mStorageManager.getStorageVolume(file);
				return new StorageVolumeCompat(sv);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Canonical paths make relative or symlinked forms of the same location compare
				// equal.
				String pathCan = file.getCanonicalFile().getAbsolutePath();
				for (StorageVolume sv : (StorageVolume[]) StorageManager.class
						.getMethod("getVolumeList").invoke(mStorageManager)) {
					// A volume whose path cannot be resolved is skipped; the first matching volume
					// in list order wins.
					try {
						StorageVolumeCompat vc = new StorageVolumeCompat(sv);
						String volPathCan = vc.getPathFile().getCanonicalFile().getAbsolutePath();
						if (volPathCan.equals(pathCan))
							return vc;
						// Appending a slash stops false prefix matches: for volume
						// /storage/sdcard1, the file /storage/sdcard1/DCIM matches but
						// /storage/sdcard10/x does not.
						if (!volPathCan.endsWith("/")) volPathCan += "/";
						if (pathCan.startsWith(volPathCan))
							return vc;
					} catch (Exception e) {}
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	public List<StorageVolumeCompat> getStorageVolumes() {
		List<StorageVolumeCompat> results = new ArrayList<StorageVolumeCompat>();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				for (StorageVolume sv : mStorageManager.getStorageVolumes())
					results.add(new StorageVolumeCompat(sv));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				for (StorageVolume sv : (StorageVolume[]) StorageManager.class
						.getMethod("getVolumeList").invoke(mStorageManager))
					results.add(new StorageVolumeCompat(sv));
			}
		} catch (Exception e) {}
		// On an exception the list keeps whatever volumes were added before it, and it is empty
		// below KitKat.
		return results;
	}
}
