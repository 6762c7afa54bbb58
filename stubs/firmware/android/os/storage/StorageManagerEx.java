/*
 * Stand-in for the device firmware's framework extension interface
 * android.os.storage.StorageManagerEx (whether a volume can be adopted as internal storage). It
 * carries no FrameworkExtensionInterface version, so the app uses its fallbacks.
 */
package android.os.storage;

import java.io.File;

public interface StorageManagerEx {
    boolean isAdoptableEx(File path);
}
