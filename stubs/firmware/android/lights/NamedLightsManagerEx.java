/*
 * Stand-in for the device firmware's framework extension interface android.lights.NamedLightsManagerEx:
 * the "named_lights" system service that lists the device's named lights.
 */
package android.lights;

import com.norrelio.annotation.FrameworkExtensionInterface;

@FrameworkExtensionInterface(version = 20210112)
public interface NamedLightsManagerEx {
    NamedLightEx getLightEx(int id);

    NamedLightEx[] getLightsEx();

    NamedLightEx[] getLightsByNameEx(String name);
}
