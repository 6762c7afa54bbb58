package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: a USB drive. The folder named by -Ddevice.usb is the drive: when it appears,
 * the device's storage service mounts it as a removable volume and broadcasts MEDIA_MOUNTED;
 * when it goes, it removes the volume and broadcasts MEDIA_REMOVED.
 */
public class UsbDrive {
	private static StorageVolume sVolume;

	/** Looks at the drive's folder, once per turn of the device's loop. */
	public static void poll() {
		String path = System.getProperty("device.usb");
		if (path == null) return;
		File folder = new File(path).getAbsoluteFile();
		if (folder.isDirectory() == (sVolume != null)) return;
		Application app = RuntimeEnvironment.getApplication();
		StorageManager storage = app.getSystemService(StorageManager.class);
		if (sVolume == null) {
			sVolume = new StorageVolumeBuilder("usb", folder, "USB drive", UserHandle.of(0), Environment.MEDIA_MOUNTED)
					.setIsRemovable(true).build();
			shadowOf(storage).addStorageVolume(sVolume);
			System.out.println("Device: USB drive mounted at " + folder);
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
		} else {
			List<StorageVolume> volumes = new ArrayList<>(storage.getStorageVolumes());
			volumes.remove(sVolume);
			shadowOf(storage).resetStorageVolumeList();
			for (StorageVolume volume : volumes) shadowOf(storage).addStorageVolume(volume);
			sVolume = null;
			System.out.println("Device: USB drive removed from " + folder);
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(folder)));
		}
	}
}
