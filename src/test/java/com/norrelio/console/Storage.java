package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.StructStatVfs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Device stand-in: the device's storage. StatFs reports the real figures of the folders that the
 * runner uses (the data folder "/data" is the app's data folder), and StorageManager lists the
 * primary emulated volume, the external storage folder.
 */
public class Storage {

	public static void start() {
		File external = Environment.getExternalStorageDirectory();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolume("emulated;0", external, external, "Internal shared storage", true, false, true, false,
						false, 0L, UserHandle.of(0), null, null, Environment.getExternalStorageState()));
	}

	@Implements(StatFs.class)
	public static class Stat {
		@Implementation
		protected static StructStatVfs doStat(String path) {
			File folder = new File(path);
			if (folder.equals(Environment.getDataDirectory())) folder = RuntimeEnvironment.getApplication().getDataDir();
			try {
				long blockSize = Files.getFileStore(folder.toPath()).getBlockSize();
				return new StructStatVfs(blockSize, blockSize, folder.getTotalSpace() / blockSize, folder.getFreeSpace() / blockSize,
						folder.getUsableSpace() / blockSize, 0L, 0L, 0L, 0L, 0L, 255L);
			} catch (IOException | RuntimeException e) {
				throw new IllegalArgumentException("Invalid path: " + path, e);
			}
		}
	}
}
