/*
 * Stand-in for the device firmware's framework extension interface android.view.DisplayEx (user
 * rotation and video output formats of a display). It carries no FrameworkExtensionInterface
 * version, so the app uses its fallbacks, as on a device without that firmware.
 */
package android.view;

public interface DisplayEx {
    void setUserRotationEx(int userRotation);

    int getUserRotationEx();

    VideoFormatEx[] getSupportedVideoFormatsEx();

    boolean requestVideoFormatEx(VideoFormatEx format);

    VideoFormatEx getVideoFormatEx();

    boolean setPreferredVideoFormatEx(VideoFormatEx format);

    VideoFormatEx getPreferredVideoFormatEx();
}
