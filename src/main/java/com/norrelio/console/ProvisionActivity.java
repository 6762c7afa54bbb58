/*
 * Finishes provisioning: it passes the result code given in the launching intent back as its own
 * result, and when that code is not RESULT_OK it writes preference flags turning off device
 * management, the launcher and, outside the platform SKU, the signage service. It then asks the
 * application to refresh component enabled states and finishes without showing UI.
 */
package com.norrelio.console;

import android.app.Activity;
import android.os.Bundle;

import com.norrelio.compat.pm.PackageManagerCompat;

public class ProvisionActivity extends Activity {
    public static final String EXTRA_FORWARD_RESULT = "FORWARD_RESULT";

    private static final String TAG = "Provision";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as RESULT_CANCELED, so launching without it takes the disabling
        // branch.
        int rc = getIntent().getIntExtra(EXTRA_FORWARD_RESULT, RESULT_CANCELED);

        setResult(rc);

        if (rc != RESULT_OK) {
            String sku = PackageManagerCompat.getInstance(this).getStringMetaData(
                    getPackageName(), "com.norrelio.metadata.SKU");

            // disable device management, and the signage service unless this is the platform SKU
            getSharedPreferences("adapi_servlet", MODE_PRIVATE)
                    .edit()
                    .putBoolean("disableDeviceManagement", true)
                    .putBoolean("disableSignageService",
                            !"platform".equals(sku))
                    .commit();

            // disable launcher
            getSharedPreferences("adapi_app_settings_key_com.norrelio.console",
                    MODE_PRIVATE)
                    .edit()
                    .putBoolean("disableSignageLauncher", true)
                    .commit();
        }

        ((SignageServiceApp)getApplication()).updateComponentEnabledSettings(true);

        finish();
    }
}
