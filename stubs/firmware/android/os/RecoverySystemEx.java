/*
 * Stand-in for the device firmware's framework class android.os.RecoverySystemEx, which checks that
 * an OTA package's "compatible" block fits this device. It carries no FrameworkExtensionInterface
 * version, so the app treats the check as unavailable, as on a device without that firmware.
 */
package android.os;

import org.json.JSONObject;

import java.security.GeneralSecurityException;

public class RecoverySystemEx {
    public static void verifyNorreLioPackageCompatibility(JSONObject compatible)
            throws GeneralSecurityException {
        throw new GeneralSecurityException("Package compatibility check not available");
    }
}
