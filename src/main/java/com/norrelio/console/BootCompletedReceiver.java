/*
 * On boot, starts one of two services, or none, with the same boot action. If the setup-wizard
 * activity is not installed or is disabled, and the policy enables "signageService",
 * SignageService starts. Otherwise SystemUpdateManagerService starts, unless the platform key id
 * is "unknown". Any exception, including a failed cast of the application context, is swallowed
 * and nothing starts.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final SignageServiceApp app = (SignageServiceApp) context.getApplicationContext();
            final ServicePolicy servicePolicy = app.getServicePolicy();
            final PackageManager pm = app.getPackageManager();

            final ComponentName mainComponent = app.getSetupWizardComponent();
            // resolveActivityInfo returns null when no installed activity matches the component.
            final boolean existsSetupWizard = new Intent().setComponent(mainComponent).resolveActivityInfo(pm, 0) != null;

            if ((!existsSetupWizard || pm.getComponentEnabledSetting(mainComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    && servicePolicy.isEnabled("signageService")) {
                context.startService(new Intent(context, SignageService.class)
                        .setAction("com.norrelio.console.action.BOOT_COMPLETED"));
            } else if (!app.getPlatformKeyId().equals("unknown")) {
                context.startService(new Intent(context, SystemUpdateManagerService.class)
                        .setAction("com.norrelio.console.action.BOOT_COMPLETED"));
            }
        } catch (Exception ignored) {
        }
    }
}
