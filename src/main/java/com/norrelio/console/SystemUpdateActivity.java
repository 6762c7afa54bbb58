/*
 * Shows the device's system update status and lets the user start an update check, an over-the-air
 * install, or an install from a package picked in a dialog. On create it binds
 * SystemUpdateManagerService. Once connected, it installs any package URI passed in the launching
 * intent (only once per activity instance, tracked across recreation), registers a callback and
 * renders the current status. Status arrives as serialized protobuf bytes, both from direct
 * queries and from the callback; it is parsed and then rendered by updateDisplay on the main
 * thread. If policy disables the systemUpdate feature, it hands off to the system settings instead
 * and finishes.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.update.FirmwareInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;

import java.util.ArrayList;
import java.util.List;

public class SystemUpdateActivity extends Activity {
    /**
     * Intent extra carrying a package URI to install as soon as the service connects;
     * SystemUpdateSettings fills it in from its own launch intent.
     */
    public static final String EXTRA_UPDATE_PACKAGE_URI = "com.norrelio.console.extra.UPDATE_PACKAGE_URI";

    private static final String TAG = "SystemUpdateActivity";
    private static final boolean DEBUG = true || BuildConfig.DEBUG;
    private static final boolean VERBOSE = true || BuildConfig.DEBUG;

    private static final String ACTION_SYSTEM_UPDATE_SETTINGS = "android.settings.SYSTEM_UPDATE_SETTINGS";
    /**
     * Second fallback target in startSystemUpdateSettings, tried when no activity handles
     * ACTION_SYSTEM_UPDATE_SETTINGS.
     */
    private static final ComponentName COMPONENT_SYSTEM_DASHBOARD_ACTIVITY = new ComponentName(
            "com.android.settings", "com.android.settings.Settings$SystemDashboardActivity");

    private SignageServiceApp mApp;
    private ServicePolicy mServicePolicy;

    /**
     * Whether the launch intent's package URI has already been acted on. It is saved in
     * onSaveInstanceState, so a recreated activity does not request the same install again.
     */
    private boolean mIntentChecked;

    private TextView mTextMessage;
    private Button mButtonUsbCheck;
    private Button mButtonOtaCheck;
    private Button mButtonOtaUpdate;

    /**
     * Null until onServiceConnected, and null again after a disconnect; the methods that use it
     * either check for null or catch the resulting exception.
     */
    private ISystemUpdateManager mSystemUpdateManager;
    private ServiceConnection mSystemUpdateManagerServiceConnection;
    /**
     * Receives status updates on a binder thread. The bytes are parsed there, and updateDisplay is
     * posted to mHandler because views may only be touched on the main thread. A parse failure
     * yields null, which renders as the disconnected state.
     */
    private IGeneralCallbackProto.Stub mSystemUpdateCallback = new IGeneralCallbackProto.Stub() {
        @Override
        public void onCallback(byte[] reply) {
            SystemUpdateInfoProto systemUpdateInfo = toSystemUpdateInfoProto(reply);
            mHandler.post(() -> updateDisplay(systemUpdateInfo));
        }
    };

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (SignageServiceApp)getApplication();
        mServicePolicy = mApp.getServicePolicy();

        // Created on the main thread with no looper argument, so work posted to it runs on the
        // main looper.
        mHandler = new Handler();

        final String FEATURE = "systemUpdate";
        // When policy disables the feature, no layout or binding is set up.
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to the settings
        // screen. RESULT_CANCELED is reported only if none of the three settings screens could be
        // started.
        if (mServicePolicy.isDisabled(FEATURE)) {
            if (!startSystemUpdateSettings(Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
                setResult(RESULT_CANCELED);
            }
            finish();
            return;
        }

        setContentView(R.layout.system_update);

        mTextMessage = (TextView)findViewById(R.id.system_update_message);
        mButtonUsbCheck = (Button)findViewById(R.id.system_update_button_usb_check);
        mButtonOtaCheck = (Button)findViewById(R.id.system_update_button_ota_check);
        mButtonOtaUpdate = (Button)findViewById(R.id.system_update_button_ota_update);

        mButtonUsbCheck.setOnClickListener(v -> onUsbCheck(v));
        mButtonOtaCheck.setOnClickListener(v -> onOtaCheck(v));
        mButtonOtaUpdate.setOnClickListener(v -> onOtaUpdate(v));

        // Start in the disconnected state: message hidden, check buttons disabled and the update
        // button gone until the service reports a status.
        updateDisplay(null);

        if (savedInstanceState == null) {
            mIntentChecked = false;
        } else {
            mIntentChecked = savedInstanceState.getBoolean("mIntentChecked", false);
        }

        mSystemUpdateManager = null;
        // Both connection callbacks run on the main thread, so they may update views directly.
        mSystemUpdateManagerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "SystemUpdateManagerService connected");
                mSystemUpdateManager = ISystemUpdateManager.Stub.asInterface(iBinder);
                SystemUpdateActivity.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "SystemUpdateManagerService disconnected");
                mSystemUpdateManager = null;
                SystemUpdateActivity.this.onServiceDisconnected();
            }
        };

        try {
            // BIND_AUTO_CREATE starts the service if it is not already running. A bind failure is
            // only logged, which leaves the screen in its disconnected state.
            bindService(new Intent(this, SystemUpdateManagerService.class),
                    mSystemUpdateManagerServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Log.e(TAG, "unable to bind SystemUpdateManagerService", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is unregistered before unbinding, while the manager reference is still
        // usable. If the feature was disabled, onCreate returned early, so the manager and the
        // connection are both null and nothing happens here.
        unregisterSystemUpdateCallback();

        if (mSystemUpdateManagerServiceConnection != null) {
            try {
                unbindService(mSystemUpdateManagerServiceConnection);

            } catch (Exception e) {
            }

            mSystemUpdateManagerServiceConnection = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIntentChecked", mIntentChecked);
    }

    /**
     * Tries the system update settings action, then the settings dashboard component, then the
     * device info screen, and returns true on the first that starts; false means none of the three
     * exists. flags is 0 for a plain launch, or FLAG_ACTIVITY_FORWARD_RESULT when this activity
     * finishes in its place.
     */
    private boolean startSystemUpdateSettings(int flags) {
        try {
            startActivity(new Intent(ACTION_SYSTEM_UPDATE_SETTINGS).addFlags(flags));
            return true;

        } catch (ActivityNotFoundException e) {
        }

        try {
            startActivity(new Intent().setComponent(COMPONENT_SYSTEM_DASHBOARD_ACTIVITY)
                    .addFlags(flags));
            return true;

        } catch (ActivityNotFoundException e) {
        }

        try {
            startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                    .addFlags(flags));
            return true;

        } catch (ActivityNotFoundException e) {
        }

        return false;
    }

    private void onServiceConnected() {
        // The launch URI is handled on the first connection only; later reconnects and recreated
        // activities skip it because mIntentChecked stays true.
        if (!mIntentChecked) {
            String packageUri = getIntent().getStringExtra(EXTRA_UPDATE_PACKAGE_URI);
            if (!TextUtils.isEmpty(packageUri)) {
                installSystemUpdate(packageUri);
            }
            mIntentChecked = true;
        }

        // The callback is registered and the current status is also fetched directly, so the
        // screen is filled in without waiting for the first callback.
        registerSystemUpdateCallback();

        SystemUpdateInfoProto systemUpdateInfo = getSystemUpdateInfoProto();
        updateDisplay(systemUpdateInfo);
    }

    private void onServiceDisconnected() {
        updateDisplay(null);
    }

    /**
     * Returns false when not connected or when the remote call fails; the callers here ignore the
     * result.
     */
    private boolean registerSystemUpdateCallback() {
        if (mSystemUpdateManager != null) {
            try {
                mSystemUpdateManager.addSystemUpdateCallback(mSystemUpdateCallback);
                return true;

            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        return false;
    }

    private boolean unregisterSystemUpdateCallback() {
        if (mSystemUpdateManager != null) {
            try {
                mSystemUpdateManager.removeSystemUpdateCallback(mSystemUpdateCallback);
                return true;

            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        return false;
    }

    /**
     * Maps one status to the message text and the state of the three buttons. A null status, from
     * a disconnect or from unparseable bytes, leaves every flag false: message hidden, both check
     * buttons disabled, update button gone. For example, WAITING_INSTALL sets all flags, so the
     * text shows the last check time, the waiting-to-install message and the firmware version,
     * release date and notice, one per line, with both check buttons enabled and the update button
     * visible.
     */
    private void updateDisplay(SystemUpdateInfoProto systemUpdateInfo) {
        // -1 means no status line is added.
        int messageId = -1;
        boolean showCheckTime = false;
        boolean showFirmware = false;

        boolean enableUsbCheck = false;
        boolean enableOtaCheck = false;

        boolean showOtaUpdate = false;

        if (systemUpdateInfo != null) {
            SystemUpdateInfoProto.UpdateStatus updateStatus = systemUpdateInfo.getUpdateStatus();

            switch (updateStatus) {
                case CHECKING: {
                    messageId = R.string.system_update_status_checking;
                    break;
                }

                case DOWNLOADING: {
                    messageId = R.string.system_update_status_downloading;
                    showCheckTime = true;
                    showFirmware = true;
                    break;
                }

                case INSTALLING:
                case WAITING_REBOOT: {
                    messageId = R.string.system_update_status_installing;
                    showCheckTime = true;
                    showFirmware = true;
                    break;
                }

                case WAITING_CHECK: {
                    messageId = R.string.system_update_status_waiting_check;
                    showCheckTime = true;
                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    break;
                }

                case WAITING_INSTALL: {
                    messageId = R.string.system_update_status_waiting_install;
                    showCheckTime = true;
                    showFirmware = true;

                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    showOtaUpdate = true;
                    break;
                }

                case CHECK_FAILED: {
                    messageId = R.string.system_update_status_check_failed;
                    showCheckTime = true;
                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    break;
                }

                case DOWNLOAD_FAILED: {
                    messageId = R.string.system_update_status_download_failed;
                    showCheckTime = true;
                    showFirmware = true;
                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    break;
                }

                case INSTALL_FAILED: {
                    messageId = R.string.system_update_status_install_failed;
                    showCheckTime = true;
                    showFirmware = true;
                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    break;
                }

                // Any other status, such as UPDATE_STATUS_UNKNOWN, shows no status line but still
                // lets the user start a check.
                default: {
                    enableUsbCheck = true;
                    enableOtaCheck = true;
                    break;
                }
            }
        }

        List<String> messages = new ArrayList<>();
        // showCheckTime and showFirmware are only set when systemUpdateInfo is non-null, so the
        // short-circuit keeps these calls from dereferencing null. The check time comes first,
        // with date, year and time in the device locale.
        if (showCheckTime && systemUpdateInfo.hasLastCheckTime()) {
            messages.add(getString(R.string.system_update_check_time_format,
                    DateUtils.formatDateTime(this,
                            Timestamps.toMillis(systemUpdateInfo.getLastCheckTime()),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_TIME)));
        }

        if (messageId >= 0) {
            messages.add(getString(messageId));
        }

        if (showFirmware && systemUpdateInfo.hasFirmware()) {
            FirmwareInfoProto firmware = systemUpdateInfo.getFirmware();

            String fwVersion = firmware.getFirmwareVersion();
            if (!TextUtils.isEmpty(fwVersion)) {
                messages.add(
                        getString(R.string.system_update_firmware_version_format, fwVersion));
            }

            // The release date omits the time of day, unlike the check time.
            if (firmware.hasReleaseTime()) {
                messages.add(getString(R.string.system_update_firmware_release_date_format,
                        DateUtils.formatDateTime(this,
                                Timestamps.toMillis(firmware.getReleaseTime()),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
            }

            String notice = firmware.getNotice();
            if (!TextUtils.isEmpty(notice)) {
                messages.add(getString(R.string.system_update_firmware_notice_format, notice));
            }
        }

        // GONE rather than INVISIBLE, so an empty message takes no space in the layout.
        if (messages.isEmpty()) {
            mTextMessage.setVisibility(View.GONE);

        } else {
            String text = TextUtils.join("\n", messages);
            mTextMessage.setText(text);
            mTextMessage.setVisibility(View.VISIBLE);
            if (DEBUG) {
                Log.d(TAG, "message = " + text);
            }
        }

        mButtonUsbCheck.setEnabled(enableUsbCheck);
        mButtonOtaCheck.setEnabled(enableOtaCheck);
        // Only the WAITING_INSTALL status shows the update button.
        mButtonOtaUpdate.setVisibility(showOtaUpdate ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes a null receiver. Any exception, including one from calling while not connected, is
     * logged and reported as false.
     */
    private boolean checkForSystemUpdate() {
        try {
            mSystemUpdateManager.checkForSystemUpdateProto(/*receiver*/null);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "unable to check", e);
        }

        return false;
    }

    /**
     * A null or empty URI leaves the update package unset, which is what onOtaUpdate sends;
     * otherwise the URI goes into the serialized options. As in checkForSystemUpdate, calling
     * while not connected ends in the catch and returns false.
     */
    private boolean installSystemUpdate(String packageUri) {
        try {
            SystemUpdateOptionsProto.Builder builder = SystemUpdateOptionsProto.newBuilder();
            if (!TextUtils.isEmpty(packageUri)) {
                builder.setUpdatePackage(packageUri);
            }

            mSystemUpdateManager.installSystemUpdateProto(builder.build().toByteArray());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "unable to install " + packageUri, e);
        }

        return false;
    }

    /**
     * Returns null for bytes that do not parse, so callers treat bad data like no data.
     */
    private SystemUpdateInfoProto toSystemUpdateInfoProto(byte[] bytes) {
        try {
            return SystemUpdateInfoProto.newBuilder().mergeFrom(bytes).build();

        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    /**
     * Copies the field to a local before the null check. Returns null when not connected, or when
     * the remote call or the parse fails.
     */
    private SystemUpdateInfoProto getSystemUpdateInfoProto() {
        SystemUpdateInfoProto ret = null;

        try {
            ISystemUpdateManager mgr = mSystemUpdateManager;
            if (mgr != null) {
                ret = toSystemUpdateInfoProto(mgr.getSystemUpdateInfoProto());
            }

        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Opens a package picker. The install is started from the dismiss listener, which runs on
     * cancel as well as on any other dismissal, and only when the dialog returns a non-null
     * package URI.
     */
    private void onUsbCheck(View view) {
        PackagePickerDialog dialog = new PackagePickerDialog(this);
        dialog.setTitle(getString(R.string.activity_system_update));
        dialog.setCancelable(true);
        // The back key can cancel the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String packageUri = dialog.getPackageUri();
                if (packageUri != null) {
                    installSystemUpdate(packageUri);
                }
            }
        });

        dialog.show();
    }

    /**
     * The settings fallback is considered only after the check request was sent successfully, and
     * it reads the status right after sending.
     */
    private void onOtaCheck(View view) {
        if (checkForSystemUpdate()) {
            // Without a known platform key, fall back to the system settings
            // when the update status stays unknown.
            if (mApp.getPlatformKeyId().equals("unknown")) {
                SystemUpdateInfoProto systemUpdateInfo = getSystemUpdateInfoProto();
                if (systemUpdateInfo != null &&
                        systemUpdateInfo.getUpdateStatus() ==
                                SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN) {
                    startSystemUpdateSettings(0);
                }
            }
        }
    }

    /**
     * A null URI sends options with no update package set.
     */
    private void onOtaUpdate(View view) {
        installSystemUpdate(null);
    }
}
