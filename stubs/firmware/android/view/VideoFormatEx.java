/*
 * Stand-in for the device firmware's framework class android.view.VideoFormatEx (a video output
 * format and its CEA-861 VIC). It carries no FrameworkExtensionInterface version, so the app treats
 * the extension as absent and uses its fallbacks, as on a device without that firmware.
 */
package android.view;

public final class VideoFormatEx {
    private final String mName;
    private final int mVic;

    private VideoFormatEx(String name, int vic) {
        mName = name;
        mVic = vic;
    }

    public static VideoFormatEx valueOf(String name) {
        throw new IllegalArgumentException("No video format " + name);
    }

    public static VideoFormatEx valueOf(int vic) {
        throw new IllegalArgumentException("No video format with VIC " + vic);
    }

    public static VideoFormatEx valueOfIgnoreCase(String name) {
        return null;
    }

    public String name() {
        return mName;
    }

    public int getVIC() {
        return mVic;
    }
}
