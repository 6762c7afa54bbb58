/*
 * Decides when the activity is created whether device-owner provisioning should run, then launches
 * the provisioning intent from onResume, either at once or after a countdown. onCreate checks the
 * service policy, the SDK level and whether the app is already device owner. When provisioning is
 * still needed it sets mProvisionOnResume, which the next onResume consumes and which survives
 * recreation through the saved instance state. A DEVICE_ADMIN_ENABLED broadcast ends the activity
 * with RESULT_OK. Every exit, including plain finish() calls, goes through finish(int), which
 * hands the result code on to ProvisionActivity.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.widget.TimeProgress;

public class SetupWizardActivity extends Activity {
    private static final String TAG = "SetupWizard";
    /**
     * Passed to every startActivityForResult call and matched again in onActivityResult.
     */
    private static final int REQUEST_PROVISION_MANAGED_DEVICE = 1000;
    /**
     * Countdown length in milliseconds (60000 = 60 s) before a non-standard provisioning intent is
     * launched automatically.
     */
    private static final long SETUP_WIZARD_DEFAULT_TIMEOUT = 60000;

    private DeviceAdmin mDeviceAdmin;
    private SignageServiceApp mApp;
    private ServicePolicy mServicePolicy;
    private BroadcastReceiver mDeviceAdminReceiver;
    /**
     * Set in onCreate when provisioning is pending, re-armed by onPause while the countdown is
     * visible, and cleared by onResume's finally block so each pending launch runs once.
     */
    private boolean mProvisionOnResume;
    private View mProgressLayout;
    private TimeProgress mTimeProgress;
    private View mMenuPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProvisionOnResume = false;
        mDeviceAdmin = new DeviceAdmin(this);
        mApp = (SignageServiceApp) getApplication();
        mServicePolicy = mApp.getServicePolicy();

        // Registered here and unregistered in onDestroy; the admin-enabled broadcast completes the
        // wizard with RESULT_OK.
        mDeviceAdminReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "com.norrelio.admin.action.DEVICE_ADMIN_ENABLED":
                        onAdminActiveChanged(true);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrelio.admin.action.DEVICE_ADMIN_ENABLED");
        registerReceiver(mDeviceAdminReceiver, filter);

        // Restored before the checks below, so a recreated activity keeps the value it had when
        // its state was saved.
        if (savedInstanceState != null) {
            mProvisionOnResume = savedInstanceState.getBoolean("mProvisionOnResume", mProvisionOnResume);
        }

        updateImmersiveModePreference();

        if (mServicePolicy.isDisabled("deviceManagement")) {
            Log.d(TAG, "device management is disabled");
            // finish(int) does not return from onCreate, so the layout below is still set and the
            // views are still looked up.
            finish(RESULT_CANCELED);
        } else {
            // The device-owner path needs API 23 (M) or later; older releases end with
            // RESULT_CANCELED.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d(TAG, "device owner is not supported");
                finish(RESULT_CANCELED);
            } else {
                if (mDeviceAdmin.isDeviceOwnerApp()) {
                    Log.d(TAG, "device owner has been provisioned");
                    finish(RESULT_OK);
                } else {
                    Log.d(TAG, "device owner provisioning will be started");
                    // Forced true only on a fresh start; after recreation the restored value is
                    // kept, so a launch that already happened is not repeated.
                    if (savedInstanceState == null) {
                        mProvisionOnResume = true;
                    }
                }
            }
        }

        setContentView(R.layout.setup_wizard);

        mProgressLayout = findViewById(R.id.setup_wizard_progress_layout);
        mTimeProgress = findViewById(R.id.setup_wizard_time_progress);
        mMenuPause = findViewById(R.id.setup_wizard_menu_pause);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mProvisionOnResume", mProvisionOnResume);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDeviceAdminReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (mProvisionOnResume) {
                // A null intent means no provisioning activity is used; the else branch tries to
                // become device owner directly.
                Intent intent = mDeviceAdmin.createProvisionManagedDeviceIntent();

                if (intent != null) {
                    String action = intent.getAction();

                    // A null action makes this string switch throw, and the outer catch then
                    // finishes with RESULT_CANCELED.
                    switch (action) {
                        case "android.app.action.PROVISION_MANAGED_DEVICE":
                            startActivityForResult(intent, REQUEST_PROVISION_MANAGED_DEVICE);
                            break;
                        // Any other action shows a 60 s countdown; on timeout the intent is
                        // launched with its own action, while tapping the pause menu rewrites the
                        // action to PROVISION_MANAGED_DEVICE and launches it at once.
                        default:
                            mProgressLayout.setVisibility(View.VISIBLE);
                            mTimeProgress.setIndeterminate(false);
                            mTimeProgress.setTimeout(SETUP_WIZARD_DEFAULT_TIMEOUT);
                            mTimeProgress.setOnTimeoutCallback(progress -> {
                                try {
                                    mProgressLayout.setVisibility(View.INVISIBLE);
                                    startActivityForResult(intent, REQUEST_PROVISION_MANAGED_DEVICE);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    finish(RESULT_CANCELED);
                                }
                            });
                            mTimeProgress.start();
                            mMenuPause.setOnClickListener(v -> {
                                try {
                                    intent.setAction("android.app.action.PROVISION_MANAGED_DEVICE");
                                    mProgressLayout.setVisibility(View.INVISIBLE);
                                    startActivityForResult(intent, REQUEST_PROVISION_MANAGED_DEVICE);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    finish(RESULT_CANCELED);
                                }
                            });
                            break;
                    }
                } else {
                    // Read before setDeviceOwner: if an admin was already active, the wizard
                    // finishes OK here; otherwise it waits for the admin-enabled broadcast.
                    boolean adminActive = mDeviceAdmin.isAdminActive();
                    if (!mDeviceAdmin.setDeviceOwner()) {
                        finish(RESULT_CANCELED);
                    } else {
                        if (adminActive) {
                            onAdminActiveChanged(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            finish(RESULT_CANCELED);
        } finally {
            // Cleared even when an exception occurs, so a failing launch is not retried on every
            // resume.
            mProvisionOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the countdown and hides it. If it was still showing, the flag is set again so a
        // later onResume rebuilds it.
        if (mProgressLayout.getVisibility() == View.VISIBLE) {
            mProvisionOnResume = true;
        }
        mTimeProgress.reset();
        mProgressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Only a non-OK result ends the activity here; after RESULT_OK it stays open until the
     * admin-enabled broadcast or another finish path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PROVISION_MANAGED_DEVICE:
                if (resultCode != RESULT_OK) {
                    finish(resultCode);
                }
                break;
        }
    }

    private void onAdminActiveChanged(boolean adminActive) {
        if (!adminActive) {
            return;
        }

        finish(RESULT_OK);
    }

    private void finish(int resultCode) {
        // FLAG_ACTIVITY_FORWARD_RESULT passes the result ProvisionActivity sets to this activity's
        // caller, and the extra tells it which code this wizard ended with.
        startActivity(new Intent(this, ProvisionActivity.class).putExtra("FORWARD_RESULT", resultCode).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        setResult(resultCode);
        super.finish();
    }

    /**
     * Routes any plain finish() call through the forwarding path as RESULT_CANCELED.
     */
    @Override
    public void finish() {
        finish(RESULT_CANCELED);
    }

    /**
     * Left empty, so the back key cannot leave the wizard.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Looks up the hidden constant through reflection and writes "confirmed" only when the stored
     * value differs; any failure, such as a missing field or a refused write, is ignored.
     */
    private void updateImmersiveModePreference() {
        try {
            // hidden setting, looked up by reflection
            String IMMERSIVE_MODE_CONFIRMATIONS = (String) Settings.Secure.class.getField("IMMERSIVE_MODE_CONFIRMATIONS").get(null);

            if (!"confirmed".equals(Settings.Secure.getString(getContentResolver(), IMMERSIVE_MODE_CONFIRMATIONS))) {
                Settings.Secure.putString(getContentResolver(), IMMERSIVE_MODE_CONFIRMATIONS, "confirmed");
            }
        } catch (Exception e) {
        }
    }

    private void onProgressTimeout(TimeProgress progress) {
    }

    /**
     * Adds no members and runs the same flow under a second class name.
     */
    public static class V1 extends SetupWizardActivity { }
}
