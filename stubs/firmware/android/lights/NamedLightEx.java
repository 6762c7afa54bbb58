/*
 * Stand-in for the device firmware's framework extension interface android.lights.NamedLightEx: one
 * named light (LED) of the device, with its parameters ("color", "brightness", "mode") in a Bundle.
 * A device stand-in that implements it is what the "named_lights" system service hands out.
 */
package android.lights;

import android.os.Bundle;

import com.norrelio.annotation.FrameworkExtensionInterface;

import java.util.BitSet;

@FrameworkExtensionInterface(version = 20210112)
public interface NamedLightEx {
    int getId();

    String getName();

    Bundle getCurrentParameters();

    void setCurrentParameters(Bundle parameters);

    void setColor(int argb);

    Bundle getSavedParameters();

    void saveCurrentParameters();

    void restoreCurrentParameters();

    String[] getSupportedParameters();

    BitSet getSupportedLightModes();
}
