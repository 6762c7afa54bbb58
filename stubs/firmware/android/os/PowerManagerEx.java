/*
 * Stand-in for the device firmware's framework extension interface android.os.PowerManagerEx (a
 * wake lock level that keeps the device awake with the screen off). It carries no
 * FrameworkExtensionInterface version, so the app does not use it. The constant is no compile-time
 * constant, so that the firmware's own value is read on the device.
 */
package android.os;

public interface PowerManagerEx {
    int SCREEN_OFF_WAKE_LOCK = Integer.valueOf(0);
}
