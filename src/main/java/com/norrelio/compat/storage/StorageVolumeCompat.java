/*
 * Null-tolerant wrapper around a platform StorageVolume, created only inside its package by
 * StorageManagerCompat. The path getters call hidden StorageVolume methods by reflection and
 * return null on older releases or on any failure. The other accessors delegate directly and
 * answer null or false when no volume is held.
 */
package com.norrelio.compat.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageVolume;

import java.io.File;

public class StorageVolumeCompat {
	private static final String TAG = "StorageVolumeCompat";
	private static final boolean DEBUG = false;
	
	/**
	 * May be null, for instance when the platform found no volume for a file; every accessor
	 * checks it before use.
	 */
	final StorageVolume mStorageVolume;
	
	StorageVolumeCompat(StorageVolume storageVolume) {
		mStorageVolume = storageVolume;
	}
	
	public StorageVolume getStorageVolume() {
		return mStorageVolume;
	}
	
	public String getPath() {
		try {
			if (mStorageVolume != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				return (String) StorageVolume.class.getMethod("getPath").invoke(mStorageVolume);
		} catch (Exception e) {}
		return null;
	}
	
	public File getPathFile() {
		try {
			if (mStorageVolume != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				return (File) StorageVolume.class.getMethod("getPathFile").invoke(mStorageVolume);
		} catch (Exception e) {}
		return null;
	}
	
	public String getInternalPath() {
		try {
			if (mStorageVolume != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				return (String) StorageVolume.class.getMethod("getInternalPath").invoke(mStorageVolume);
		} catch (Exception e) {}
		return null;
	}
	
	public String getDescription(Context context) {
		if (mStorageVolume != null)
			return mStorageVolume.getDescription(context);
		return null;
	}
	
	public String getState() {
		if (mStorageVolume != null)
			return mStorageVolume.getState();
		return null;
	}
	
	public String getUuid() {
		if (mStorageVolume != null)
			return mStorageVolume.getUuid();
		return null;
	}
	
	public boolean isEmulated() {
		if (mStorageVolume != null)
			return mStorageVolume.isEmulated();
		return false;
	}
	
	public boolean isPrimary() {
		if (mStorageVolume != null)
			return mStorageVolume.isPrimary();
		return false;
	}
	
	public boolean isRemovable() {
		if (mStorageVolume != null)
			return mStorageVolume.isRemovable();
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StorageVolumeCompat))
			return false;
		StorageVolumeCompat other = (StorageVolumeCompat) obj;
		// Equality and hashing follow the wrapped volume. Two wrappers of equal volumes are equal,
		// and two wrappers of null are equal with hash 0.
		if (mStorageVolume != null)
			return mStorageVolume.equals(other.mStorageVolume);
		return other.mStorageVolume == null;
	}
	
	@Override
	public int hashCode() {
		if (mStorageVolume != null)
			return mStorageVolume.hashCode();
		return 0;
	}
	
	@Override
	public String toString() {
		if (mStorageVolume != null)
			return mStorageVolume.toString();
		// With no volume, falls back to Object's class-and-hash string.
		return super.toString();
	}
}
