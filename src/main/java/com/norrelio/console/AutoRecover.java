/*
 * Supervises a proxied intent from an activity that relaunches it when it ends in failure. A
 * non-recursive instance starts a second, recursive AutoRecover that wraps the same intent and
 * waits for its result; the recursive instance starts the proxied intent itself and passes the
 * result back up. On success or a recent back press the outer instance starts the app's launch
 * intent and finishes. On failure it respawns after a delay until a burst limit is reached, then
 * asks the session manager service for fail-safe handling and, if still in front after a timeout,
 * reboots through DeviceAdmin. Launches run on the main-thread Handler only while resumed, and
 * counters survive recreation through the saved state bundle.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.norrelio.adapi.ISessionManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.app.ActivityCompat;

public class AutoRecover extends ActivityCompat
{
    private static final boolean DEBUG = false;

    private static final String TAG = "AutoRecover";

    /**
     * Extra carrying the intent to supervise; a recursive instance starts a copy of it directly.
     */
    public static final String EXTRA_PROXIED_INTENT = "PROXIED_INTENT";

    /**
     * True only in the inner instance built by createRecursiveIntent; it decides whether results
     * are forwarded or acted on.
     */
    public static final String EXTRA_RECURSIVE = "RECURSIVE";

    // used to coordinate keyevents
    public static final String EXTRA_INPUT_MANAGER = "INPUT_MANAGER";

    /**
     * A burst is up to 3 launches each within 60 s of the previous one; failures inside a burst
     * respawn after 3 s, and after that the fail-safe path waits 30 s.
     */
    private static final int MAX_CONTINUAL_SPAWNS = 3;
    private static final long INITIAL_DELAY = 200; //ms
    private static final long SPAWN_DELAY = 3000; //ms
    private static final long LAUNCH_TIMEOUT = 5000; //ms
    private static final long MAX_CONTINUAL_SPAWN_INTERVAL = 60000; //ms
    private static final long FAILSAFE_TIMEOUT = 30000; //ms
    /**
     * Request code used to match onActivityResult to the launch made here; results with other
     * codes are ignored.
     */
    private static final int LAUNCH_REQUEST = 1000;

    private Handler mHandler;
    private SignageServiceApp mApp;
    private SharedPreferences mConsoleSettings;
    private DeviceAdmin mDeviceAdmin;

    /**
     * Launches, respawns, the launch timeout and the fail-safe timeout act only while this is
     * true.
     */
    private boolean mResumed;
    /**
     * True until a launch attempt runs; launch clears it in a finally block so later resumes do
     * not relaunch.
     */
    private boolean mShouldLaunch;
    /**
     * Set once a launch is issued and cleared when its result arrives; a resume while it is still
     * set is treated as the launched activity having returned.
     */
    private boolean mResultPending;

    // set at creation time
    private Intent mProxiedIntent;
    private boolean mRecursive;
    private IInputManagerInternal mInputManagerInternal;

    // process count, and recent spawn count
    private int mSpawnCount;
    private int mContinualSpawnCount;
    private long mLastSpawnTime;

    // startActivityForResult launch timeout
    private Runnable mLaunchTimeout;

    private ServiceConnection mSessionManagerServiceConnection;

    static Intent createRecursiveIntent(Context context, Intent proxiedIntent)
    {
        // The proxied intent is nested as an extra, so the inner instance sees it through
        // EXTRA_PROXIED_INTENT with EXTRA_RECURSIVE set.
        return new Intent(context, AutoRecover.class)
            .putExtra(AutoRecover.EXTRA_PROXIED_INTENT, proxiedIntent)
            .putExtra(AutoRecover.EXTRA_RECURSIVE, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (DEBUG) Log.d(TAG, "onCreate");

        mApp = (SignageServiceApp)getApplication();
        // Lets the supervisor come up over the keyguard with the screen on and in sticky immersive
        // mode, since it may be the first thing shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        setStickyImmersiveFullscreenModeEnabled(true);

        mHandler = new Handler();
        mConsoleSettings = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
        mDeviceAdmin = new DeviceAdmin(this);
        mResumed = false;

        // Must run after mHandler and mConsoleSettings are set, because onResume and launch use
        // the fields it fills.
        reset(getIntent(), savedInstanceState);
        
        mSessionManagerServiceConnection = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (DEBUG) Log.d(TAG, "onDestroy");

        // The binding exists only if recover reached the fail-safe path; unbind errors are ignored
        // because the connection may already be gone.
        if (mSessionManagerServiceConnection != null) {
            try {
                unbindService(mSessionManagerServiceConnection);
            } catch (Exception ignore) {
            }
            mSessionManagerServiceConnection = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (DEBUG) Log.d(TAG, "onNewIntent");

        // A new intent restarts all counters and sets mShouldLaunch, so the next onResume launches
        // the new proxied intent.
        reset(intent, null);
    }

    private void reset(Intent intent, Bundle savedInstanceState)
    {
        // A null bundle means first creation, read from the intent; a non-null bundle restores
        // what onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Intent proxiedIntent = intent.getParcelableExtra(AutoRecover.EXTRA_PROXIED_INTENT);

            boolean recursive = intent.getBooleanExtra(AutoRecover.EXTRA_RECURSIVE, false);

            // The input manager arrives as a raw binder in the extras and is cast directly to
            // IInputManagerInternal.
            IInputManagerInternal inputManagerInternal = (IInputManagerInternal)intent.getExtras().getBinder(AutoRecover.EXTRA_INPUT_MANAGER);

            // If instance state is null, it means this is 1st created
            mProxiedIntent = proxiedIntent;
            mRecursive = recursive;
            mInputManagerInternal = inputManagerInternal;
            mSpawnCount = 0;
            mContinualSpawnCount = 0;
            mLastSpawnTime = 0;
            mShouldLaunch = true;
            mResultPending = false;
        } else {
            // If instance state is non-null, it means this is recreated.
            Intent proxiedIntent = (Intent)savedInstanceState.getParcelable("mProxiedIntent");

            boolean recursive = savedInstanceState.getBoolean("mRecursive", false);
            IInputManagerInternal inputManagerInternal = (IInputManagerInternal)savedInstanceState.getBinder("mInputManagerInternal");

            mProxiedIntent = proxiedIntent;
            mRecursive = recursive;
            mInputManagerInternal = inputManagerInternal;
            mSpawnCount = savedInstanceState.getInt("mSpawnCount", 0);
            mContinualSpawnCount = savedInstanceState.getInt("mContinualSpawnCount", 0);
            mLastSpawnTime = savedInstanceState.getLong("mLastSpawnTime", 0);
            // Defaults mirror first creation: launch pending, no result outstanding.
            mShouldLaunch = savedInstanceState.getBoolean("mShouldLaunch", true);
            mResultPending = savedInstanceState.getBoolean("mResultPending", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (DEBUG) Log.d(TAG, "onSaveInstanceState");

        outState.putParcelable("mProxiedIntent", mProxiedIntent);
        outState.putBoolean("mRecursive", mRecursive);
        // Stored as its binder because a Bundle can hold binders but not arbitrary interfaces.
        outState.putBinder("mInputManagerInternal", (mInputManagerInternal == null) ? null : mInputManagerInternal.asBinder());

        outState.putInt("mSpawnCount", mSpawnCount);
        outState.putInt("mContinualSpawnCount", mContinualSpawnCount);
        outState.putLong("mLastSpawnTime", mLastSpawnTime);
        outState.putBoolean("mShouldLaunch", mShouldLaunch);
        outState.putBoolean("mResultPending", mResultPending);
        
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (DEBUG) Log.d(TAG, "onResume, mResultPending=" + mResultPending);

        mResumed = true;

        if (mShouldLaunch) {
            // The inner instance launches at once; the outer one waits 200 ms first.
            mHandler.postDelayed(() -> launch(), this.mRecursive ? 0 : INITIAL_DELAY);
        } else if (mResultPending) {
            finish(RESULT_OK);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (DEBUG) Log.d(TAG, "onPause, mResultPending=" + mResultPending);

        mResumed = false;

        // Dropping the runnable and nulling the field makes any copy already queued fail its
        // identity check.
        if (mLaunchTimeout != null) {
            mHandler.removeCallbacks(mLaunchTimeout);
            mLaunchTimeout = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        if (DEBUG) Log.d(TAG, "onBackPressed");
        // Intercepted
    }

    /**
     * Records the result for the caller. The inner instance just finishes; the outer one treats
     * RESULT_OK as done and starts the launch intent, and any other code as unrecoverable and
     * reboots.
     */
    private void finish(int proxiedActivityResult)
    {
        setResult(proxiedActivityResult);

        if (this.mRecursive) {
            if (DEBUG) Log.d(TAG, "finish");
            finish();
        } else {
            if (proxiedActivityResult == RESULT_OK) {
                if (DEBUG) Log.d(TAG, "launchLaunchActivity");
                startActivity(mApp.getLaunchIntent());
                finish();
            } else {
                if (DEBUG) Log.d(TAG, "reboot");
                mDeviceAdmin.reboot();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (DEBUG) Log.d(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Clearing mResultPending here, before onResume runs, keeps onResume from also finishing
        // with RESULT_OK.
        if (requestCode == LAUNCH_REQUEST) {
            mResultPending = false;

            // The inner instance never retries; the outer one decides what its result means.
            if (this.mRecursive) {
                finish(resultCode);
                return;
            }

            // A back press shortly before the exit is taken as the user leaving on purpose, so it
            // counts as success rather than a crash.
            if (resultCode == RESULT_OK || isBackPressedRecently()) {
                finish(RESULT_OK);
            } else {
                recover();
            }
        }
    }

    private boolean isBackPressedRecently()
    {
        try {
            // A missing input manager or a failing remote call both count as no recent back press.
            return mInputManagerInternal != null && mInputManagerInternal.isBackPressedRecently();
        } catch (Exception ignore) {
        }
        return false;
    }

    private void launch()
    {
        // A queued launch can fire after a pause or after another launch already ran; both cases
        // are dropped here.
        if (!mShouldLaunch || !mResumed) return;

        long now = SystemClock.uptimeMillis();
        // More than 60 s since the previous spawn starts a new burst: a launch at 10 s after one
        // at 5 s makes the count 2, but a launch at 70 s after one at 5 s resets it to 0 and then
        // counts 1.
        if (now - mLastSpawnTime > MAX_CONTINUAL_SPAWN_INTERVAL) {
            mContinualSpawnCount = 0;
        }

        mSpawnCount++;
        mContinualSpawnCount++;
        mLastSpawnTime = now;

        try {
            final Intent intent;
            // The recursive instance launches the proxied intent itself; otherwise wrap it in a recursive instance.
            if (this.mRecursive) {
                intent = new Intent(mProxiedIntent);
            } else {
                intent = createRecursiveIntent(this, mProxiedIntent);
            }

            if (DEBUG) Log.d(TAG, "launch, intent=" + intent + ",recursive=" + mRecursive);

            // With auto recovery switched off the inner instance hands the intent to a new task
            // and awaits no result; onResume later finishes it through mResultPending.
            if (this.mRecursive && isAutoRecoveryOff()) {
                if (DEBUG) Log.d(TAG, "recursive and auto recovery off");
                // Not expecting result to this because no further recovery is needed.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                startActivityForResult(intent, LAUNCH_REQUEST);
            }
            mResultPending = true;

            // If this activity is still in front with no result 5 s after launching, the launched
            // activity never took over, so this is treated as a failed launch.
            mLaunchTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest scheduled timeout may act; one replaced by a newer
                        // launch or cleared in onPause returns immediately.
                        if (this != mLaunchTimeout) return;
                        if (mResumed && mResultPending) {
                            if (DEBUG) Log.d(TAG, "launchTimeout");
                            finish(RESULT_CANCELED);
                        }
                    }
            };
            mHandler.postDelayed(mLaunchTimeout, LAUNCH_TIMEOUT);
        } catch (Exception ex) {
            if (DEBUG) Log.d(TAG, "launchFailed", ex);
            // A launch that throws is treated as a cancelled run, which in the outer instance
            // leads to a reboot.
            finish(RESULT_CANCELED);
        } finally {
            mShouldLaunch = false;
        }
    }

    private void spawn()
    {
        // Skipped if paused meanwhile; mShouldLaunch then stays false, so no relaunch happens on
        // the next resume.
        if (!mResumed) return;
        mShouldLaunch = true;
        launch();
    }

    private void onFailSafeTimeout()
    {
        if (DEBUG) Log.d(TAG, "onFailSafeTimeout");
        if (!mResumed) return;
        finish(RESULT_CANCELED);
    }

    private void recover()
    {
        // Counts 1 and 2 respawn after 3 s; once the third launch in a burst fails, the fail-safe
        // path runs instead.
        if (mContinualSpawnCount < MAX_CONTINUAL_SPAWNS) {
            mHandler.postDelayed(() -> spawn(), SPAWN_DELAY);
        } else {
            // Gives the session manager 30 s to act on failSafe; if this activity is still resumed
            // then, it finishes with RESULT_CANCELED and the outer instance reboots.
            mHandler.postDelayed(() -> onFailSafeTimeout(), FAILSAFE_TIMEOUT);
            try {
                // Binds only once per instance; the connection is reused and released in
                // onDestroy.
                if (mSessionManagerServiceConnection == null) {
                    mSessionManagerServiceConnection = new ServiceConnection() {

                        public void onServiceConnected(ComponentName className, IBinder service) {
                            if (DEBUG) Log.d(TAG, "onServiceConnected");
                            try {
                                // The fail-safe request is made as soon as the service connects; a
                                // failing call is logged and the fail-safe timeout still runs.
                                ISessionManager.Stub.asInterface(service).failSafe();
                            } catch (Exception ex) {
                                Log.e(TAG, "", ex);
                            }
                        }

                        public void onServiceDisconnected(ComponentName className) {
                            // unexpectedly disconnected
                        }
                    };
                    bindService(new Intent(this, SessionManagerService.class),
                                mSessionManagerServiceConnection,
                                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                }
            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
        }
    }

    private boolean isAutoRecoveryOff()
    {
        try {
            // The setting defaults to enabled, and any error reading it also counts as enabled.
            return !mConsoleSettings.getBoolean("autorecoveryenabled", true);
        } catch (Exception ignore) {
        }

        return false;
    }

}
