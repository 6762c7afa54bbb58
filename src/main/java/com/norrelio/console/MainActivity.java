/*
 * The intent that started the activity is held in mPendingIntent while SignageService binds, and
 * onServiceConnected then hands it to handleIntent. DISABLE_SERVICE and LOCK_DEVICE run at once
 * and never bind. Intents arriving through onNewIntent run immediately when the service is
 * connected; otherwise each one replaces the pending intent, so only the latest is handled. LAUNCH
 * and SETTINGS wait on the login dialog from AdapiActivity, and its dismissal listener decides
 * whether the activity finishes. onDestroy unbinds and tolerates the case where nothing was bound.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ILocalService;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.android.AdapiActivity;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.android.IntentUtil;

import org.json.JSONObject;

/**
 * The console's main activity and the target of SignageServiceApp's intents:
 * LAUNCH counts down to the signage session, with the admin login to the settings on the way;
 * SETTINGS opens SignageSettings after the admin login; AUTO_RECOVER runs a session's content
 * through AutoRecover and hands its overlay, BLE advertising, NFC tag and screensaver to
 * SignageService; DISABLE_SERVICE turns the signage service off; LOCK_DEVICE locks the screen.
 */
public class MainActivity extends AdapiActivity {
    public static final String ACTION_LAUNCH = "com.norrelio.console.action.LAUNCH";
    public static final String ACTION_SETTINGS = "com.norrelio.console.action.SETTINGS";
    public static final String ACTION_DISABLE_SERVICE = "com.norrelio.console.action.DISABLE_SERVICE";
    public static final String ACTION_AUTO_RECOVER = "com.norrelio.console.action.AUTO_RECOVER";
    public static final String ACTION_LOCK_DEVICE = "com.norrelio.console.action.LOCK_DEVICE";

    /**
     * Carries the content as JSON text for ACTION_AUTO_RECOVER.
     */
    public static final String EXTRA_CONTENT = "CONTENT";
    public static final String EXTRA_LAUNCH_MODE = "LAUNCH_MODE";

    // Seconds of "Start in Ns" before the session starts, and of the password dialog.
    private static final int LAUNCH_WAIT = 10;

    private SignageServiceApp mApp;
    private ISignageService mSignageService;
    private ServiceConnection mSignageServiceConnection;
    /**
     * Holds at most one intent waiting for the binding. It is null once handled or when no intent
     * is waiting.
     */
    private Intent mPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (SignageServiceApp) getApplication();
        mPendingIntent = getIntent();
        mSignageServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mSignageService = ISignageService.Stub.asInterface(service);
                // Cleared before handling, so a later reconnection does not replay the same
                // intent.
                Intent intent = mPendingIntent;
                mPendingIntent = null;
                if (intent != null) {
                    handleIntent(intent);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // From here until the service reconnects, onNewIntent queues intents instead of
                // handling them.
                mSignageService = null;
            }
        };
        // Every action but these two needs the service, so they run once it is bound.
        switch (String.valueOf(mPendingIntent.getAction())) {
            case ACTION_DISABLE_SERVICE:
            case ACTION_LOCK_DEVICE:
                handleIntent(mPendingIntent);
                mPendingIntent = null;
                break;
            default:
                // BIND_AUTO_CREATE creates SignageService if it is not already running.
                bindService(new Intent(this, SignageService.class), mSignageServiceConnection,
                        Context.BIND_AUTO_CREATE);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest intent, whether it runs now or waits.
        setIntent(intent);
        if (mSignageService != null) {
            handleIntent(intent);
        } else {
            // Replaces any intent still waiting, so an earlier queued intent is dropped.
            mPendingIntent = intent;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException when nothing is bound, which is the case
        // after the DISABLE_SERVICE and LOCK_DEVICE paths.
        try {
            unbindService(mSignageServiceConnection);
        } catch (Exception e) {
            // not bound
        }
    }

    private void handleIntent(Intent intent) {
        // String.valueOf turns a null action into the text "null", which reaches the default
        // branch and is handled like LAUNCH.
        switch (String.valueOf(intent.getAction())) {
            case ACTION_SETTINGS:
                // A failed or cancelled login closes the activity. A successful login reaches
                // goHome.
                setOnLoginDialogDismissedListener(success -> {
                    if (!success) finish();
                });
                showLoginDialog(LOGIN_WAIT_BYPASS, DEFAULT_LOGIN_TIMEOUT);
                break;
            case ACTION_AUTO_RECOVER:
                // Finishes right away. The AutoRecover activity and the service calls started by
                // autoRecover carry on without it.
                autoRecover(intent.getStringExtra(EXTRA_CONTENT));
                finish();
                break;
            case ACTION_DISABLE_SERVICE:
                // The service is off only while device management is off too (ServicePolicy).
                getSharedPreferences("adapi_servlet", MODE_PRIVATE).edit()
                        .putBoolean("disableDeviceManagement", true)
                        .putBoolean("disableSignageService", true)
                        .commit();
                mApp.updateComponentEnabledSettings(true);
                finish();
                break;
            case ACTION_LOCK_DEVICE:
                // Needs no service connection, which is why this action skips binding.
                new DeviceAdmin(this).lockNow();
                finish();
                break;
            case ACTION_LAUNCH:
            default:
                // The countdown ending, or a failed login, starts the session.
                setOnLoginDialogDismissedListener(success -> {
                    if (!success) {
                        // If the service dropped while the dialog was open, the call inside
                        // switchMode fails there and is only logged.
                        switchMode("start");
                        finish();
                    }
                });
                // The countdown runs for LAUNCH_WAIT seconds, which is 10.
                showLoginDialog(LAUNCH_WAIT, DEFAULT_LOGIN_TIMEOUT);
                break;
        }
    }

    /**
     * After the admin login, the admin's home is the settings.
     */
    @Override
    protected void goHome() {
        Bundle extras = new Bundle();
        extras.putString(SignageSettings.EXTRA_ACCESS_TOKEN, ia.getAccessToken());
        // A null binder is passed when the service is disconnected.
        extras.putBinder(SignageSettings.EXTRA_SIGNAGE_SERVICE,
                (mSignageService == null) ? null : mSignageService.asBinder());
        startActivity(new Intent(this, SignageSettings.class).putExtras(extras));
        finish();
    }

    private void switchMode(String mode) {
        try {
            // Sends the mode as JSON text; for example, "start" gives {"mode":"start"}.
            mSignageService.getSessionManager().switchMode(new JSONObject().put("mode", mode).toString());
        } catch (Exception e) {
            Log.e(TAG, "switchMode " + mode, e);
        }
    }

    private void autoRecover(String contentString) {
        JSONObject content = ContentUtil.getContentFromJsonString(contentString);
        try {
            // A failure while resolving the content, building the intent or calling the service is
            // logged. The app-lock step below still runs.
            Intent proxiedIntent = IntentUtil.getIntentFromJSONObject(
                    ContentUtil.resolveContent(content, this), this);
            ILocalService inputManager = mSignageService.getInputManagerInternal();
            Bundle extras = new Bundle();
            extras.putParcelable(AutoRecover.EXTRA_PROXIED_INTENT, proxiedIntent);
            extras.putBinder(AutoRecover.EXTRA_INPUT_MANAGER,
                    (inputManager == null) ? null : inputManager.asBinder());
            startActivity(new Intent(this, AutoRecover.class).putExtras(extras));
        } catch (Exception e) {
            Log.e(TAG, "unable to recover " + contentString, e);
        }

        JSONObject overlay = ContentUtil.resolveOverlayContent(content, this);
        JSONObject bleAdvertising = ContentUtil.resolveBleAdvertising(content, this);
        JSONObject nfcTag = ContentUtil.resolveNfcTag(content, this);
        JSONObject screensaver = ContentUtil.resolveScreensaver(content, this);
        // Overlay, BLE and NFC count as present when non-empty, while the screensaver counts when
        // it is non-null. For example, a screensaver alone gives START_APP_LOCK with only the
        // screensaver extra set.
        boolean appLock = overlay.length() > 0 || bleAdvertising.length() > 0 || nfcTag.length() > 0
                || screensaver != null;
        // With none of the four parts present, STOP_APP_LOCK is sent with no extras.
        Intent intent = new Intent(this, SignageService.class).setAction(appLock
                ? SignageService.ACTION_START_APP_LOCK : SignageService.ACTION_STOP_APP_LOCK);
        if (appLock) {
            intent.putExtra(SignageService.EXTRA_OVERLAY_CONTENT, asExtra(overlay))
                    .putExtra(SignageService.EXTRA_BLE_ADVERTISING, asExtra(bleAdvertising))
                    .putExtra(SignageService.EXTRA_NFC_TAG, asExtra(nfcTag))
                    .putExtra(SignageService.EXTRA_SCREENSAVER_CONTENT,
                            (screensaver == null) ? null : screensaver.toString());
        }
        startService(intent);
    }

    /**
     * Maps an empty object to a null extra, so that {} gives null while {"a":1} gives its JSON
     * text.
     */
    private static String asExtra(JSONObject object) {
        return (object.length() > 0) ? object.toString() : null;
    }
}
