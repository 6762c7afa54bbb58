/*
 * Stand-in for the device firmware's framework extension interface
 * android.content.pm.PackageManagerEx (writing package restrictions out at once). It carries no
 * FrameworkExtensionInterface version, so the app uses its fallbacks.
 */
package android.content.pm;

public interface PackageManagerEx {
    void flushPackageRestrictionsEx();
}
