/*
 * Stand-in for the device firmware's framework extension interface android.view.InputDeviceEx
 * (enabling and disabling an input device). It carries no FrameworkExtensionInterface version, so
 * the app uses its fallbacks, as on a device without that firmware.
 */
package android.view;

public interface InputDeviceEx {
    boolean isEnabledEx();

    void enableEx();

    void disableEx();
}
