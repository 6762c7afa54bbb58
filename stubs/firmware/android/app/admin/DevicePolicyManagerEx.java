/*
 * Stand-in for the device firmware's framework extension interface
 * android.app.admin.DevicePolicyManagerEx (bug reports with flags, extra lock-task features, Wi-Fi
 * certificates, USB permission policy). It carries no FrameworkExtensionInterface version, so the
 * app uses the platform's DevicePolicyManager alone.
 */
package android.app.admin;

import android.content.ComponentName;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface DevicePolicyManagerEx {
    boolean requestBugreportEx(ComponentName admin, int flags);

    void setLockTaskExFeatures(ComponentName admin, int flags);

    int getLockTaskExFeatures(ComponentName admin);

    boolean installWifiCaCert(ComponentName admin, byte[] certBuffer, String alias);

    boolean removeWifiCaCert(ComponentName admin, String alias);

    boolean installWifiKeyPair(ComponentName admin, PrivateKey privateKey, Certificate[] chain,
            String alias);

    boolean removeWifiKeyPair(ComponentName admin, String alias);

    void setUsbPermissionPolicyEx(ComponentName admin, int policy);

    int getUsbPermissionPolicyEx(ComponentName admin);
}
