/*
 * Abstract base Activity that adds corner-touch exit, a two-stage login flow and REST calls
 * through the shared client `ia`. Every touch goes through dispatchTouchEvent to
 * processTouchEvent. A press wakes the display through a background REST call, and a press inside
 * a corner square starts a five-second thread that finishes the activity with RESULT_OK unless a
 * release or a non-corner press stops it first. showLoginDialog may show a countdown dialog first,
 * then a password dialog whose OK button starts LoginThread, and each outcome reaches the
 * registered dismissed listener. onCreate loads credentials from the intent and reads the display
 * size that corner tests and dialog sizing depend on.
 */
package com.norrelio.adapi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.util.Countdown;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic Activity which offers login facilities.
 * <p>
 * Any touch turns the display on. Holding a touch on a corner of the page for five seconds
 * finishes the activity with RESULT_OK.
 * See the detail for switchTouchLogin();
 * </p>
 * 
 * Register callbacks for listening login dialog event.
 * setOnLoginDialogDismissedListener - event for login dialog is gone.
 * setOnLoginDialogShowedListener - event for login dialog is shown.
 *
 * <p>
 * Call switchTouchLogin(boolean enable) to set whether touches are handled.
 * switchTouchLogin(true) enables the corner detection described above.
 * If not called, it's enabled by default.
 * </p>
 * 
 * <p>
 * Call showLoginDialog() to explicitly show login password dialog.
 * Call dismissLoginDialog() to hide the countdown and login password dialogs.
 * </p>
 *
 * <p>
 * Call switchHideSystemUi(boolean) before onCreate() to set whether to hide system ui.
 * switchHideSystemUi(true) enables hiding system ui when the activity starts.
 * If not called, it's enabled by default.
 * </p>
 */


public abstract class AdapiActivity extends Activity {
    /**
     * Result of isTouchChecked; NOTIN means the point lies in none of the four corner squares, and
     * it is also returned before onCreate has measured the display.
     */
    private enum Corner {
        NOTIN, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    /** Infinite time out */
    public static final int LOGIN_TIMEOUT_INFINITE = 0;
    /** Bypass login password check */
    public static final int LOGIN_TIMEOUT_BYPASS = -1;
    /** Infinite wait */
    public static final int LOGIN_WAIT_INFINITE = 0;
    /** Bypass login dialog wait */
    public static final int LOGIN_WAIT_BYPASS = -1;

    /**
     * Used by the showLoginDialog overloads that take no timeout; showLoginPasswordDialog turns it
     * into milliseconds, so 60 becomes 60000.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT = 60;//sec
    /**
     * By default no countdown is shown.
     */
    public static final int DEFAULT_LOGIN_WAIT = LOGIN_WAIT_BYPASS; // sec
    /**
     * Listener for login dialog event
     */
    public interface OnLoginDialogShowedListener {
        /**
         * Called on the UI thread right after the password dialog is shown; it is not called for
         * the countdown dialog or when the timeout bypasses the password.
         */
        void onLoginDialogShowed();
    }

    /**
     * Receives the outcome of the login flow: true after a correct password or a bypassed timeout,
     * false on cancel, countdown expiry or a rejected password.
     */
    public interface OnLoginDialogDismissedListener {
        /**
         * Call back for login dialog dismissed.
         * @param isLogged  True if logged. False if not logged. Login means entering the correct application password.
         */
        void onLoginDialogDismissed(boolean isLogged);
    }

    /**
     * Set to true by goHome and reset to false on each onResume.
     */
    protected boolean m_isGoingHome = false;

    /**
     * Display size in pixels, filled in onCreate. While it is null, isTouchChecked reports NOTIN
     * and the countdown dialog falls back to 300x200.
     */
    private Point m_size;
    private boolean m_touchLoginEnabled = true;
    private boolean m_hideSystemUiEnabled = true;
    /**
     * Created in onCreate only when hiding is enabled, so switchHideSystemUi has effect only if
     * called before onCreate; onStart runs it.
     */
    protected SystemUiHider m_systemUiHider = null;
    private OnLoginDialogDismissedListener m_onLoginDialogDismissedListener;
    private OnLoginDialogShowedListener m_onLoginDialogShowedListener;
    /**
     * Countdown thread for the countdown dialog. Each start method stops the previous thread
     * first, so at most one runs per field.
     */
    private Thread m_loginTimerThread;
    private Thread m_4CornerTimerThread;
    /**
     * Non-null while the countdown dialog is showing. It is cleared by its button, by timer
     * completion, by dismissLoginDialog and by onDestroy.
     */
    private AlertDialog m_countdownLoginDialog = null;
    LoginDialog mLoginDialog = null;

    /**
     * Gates the logd overloads; info and error logs are always written.
     */
    protected boolean DEBUG = false;
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    public final String TAG = this.getClass().getSimpleName();

    public class AdapiActivityClient extends AdapiClient {
        public AdapiActivity getActivity() {
            return AdapiActivity.this;
        }
    }
    /**
     * Single client shared by the UI thread, turnOnScreen threads and LoginThread. Grant type and
     * token are mutated in place, which is why each caller sets the grant type right before login
     * or start.
     */
    public final AdapiActivityClient ia = new AdapiActivityClient();

    /**
     * Password login. Success is judged only by a non-null access token afterwards, and a
     * grant-type error is logged before that same check decides. LoginThread calls this off the UI
     * thread.
     */
    protected boolean login(String username, String password) {
        ia.setGrantType(AdapiContext.GrantType.PASSWORD);
        ia.setUserCredentials(username, password);
        try {
            ia.login();
        } catch (AdapiContext.GrantTypeNotResolvedException e) {
            Log.e("Error", "Grant Type Error");
        }
        return (null != ia.getAccessToken());
    }

    /**
     * Client-credentials login, using the same token check as the password variant.
     */
    protected boolean login() {
        ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
        try {
            ia.login();
        } catch (AdapiContext.GrantTypeNotResolvedException e) {
            loge("Grant Type Error");
        }
        return (null != ia.getAccessToken());
    }

    /**
     * Switches the device to home mode with the current access token. The response is only logged,
     * and a missing token is not checked here.
     */
    protected void goHome() {
        m_isGoingHome = true;

        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
        try {
            ia.start("v2/app/switch", "{'mode':'home'}", "POST", new RESTApiCallbackInterface() {
                public void onSuccess(int status, String response) {
                    Log.d("Switch HOME OK:", response);

                }
                public void onError(int status, String response) {
                    Log.e("Switch HOME Failed:", response);
                }
            });
        } catch (AdapiContext.GrantTypeNotResolvedException e) {
            Log.e("Error", "Grant Type Error");
        }
    }

    /**
     * Stops any running corner thread first, so a repeated corner press restarts the five-second
     * count instead of adding a second timer.
     */
    private synchronized void start4CornerTimer() {
        dismiss4CornerTimer();

        // 5000 ms total in 1000 ms steps, so a corner must stay pressed for five seconds.
        int totalMilliseconds = 5000;

        m_4CornerTimerThread = new Thread(new Countdown(totalMilliseconds, 1000, new Countdown.CountdownCallback() {
            @Override
            public void onTick(int passedInMilliseconds) {
            }

            @Override
            public void onCompleted() {
                // Countdown callbacks arrive on the countdown thread, so setResult and finish are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onInterrupted() {

            }
        }));
        m_4CornerTimerThread.start();
    }

    /**
     * Interrupts the thread, then polls every 100 ms until it is no longer alive. If the waiting
     * thread is itself interrupted it stops waiting, and the field is cleared in either case.
     * Being synchronized, a UI-thread caller blocks touch handling until the thread ends.
     */
    private synchronized void dismiss4CornerTimer() {

        if (m_4CornerTimerThread == null)
            return;

        m_4CornerTimerThread.interrupt();
        while (true) {
            try {
                if (m_4CornerTimerThread.isAlive()) {
                    Thread.sleep(100);
                }
                else
                    break;
            }
            catch (InterruptedException e) {
                break;
            }
        }
        m_4CornerTimerThread = null;
    }

    /**
     * Runs on a new thread for each press because it does network calls. With no token it first
     * logs in with client credentials, then POSTs power on for display 0 without a callback. If
     * login yields no token, nothing is sent.
     */
    private void turnOnScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ( ia.getAccessToken() == null ) {
                        ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
                        ia.login();
                    }

                    if ( ia.getAccessToken() != null ){
                        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                        ia.start("v2/hardware/display", "{\"id\":0, \"power\":\"on\"}", "POST", null);
                    }
                } catch (AdapiContext.GrantTypeNotResolvedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The client credentials are applied only when both id and secret are present; the refresh
     * token may be null. The access token is applied independently of them.
     */
    protected void initAuthInfo(Intent intent) {
        if (ia==null || intent==null)
            return;

        String clientId = intent.getStringExtra( "com.norrelio.adapi.android.extra.client_id" );
        String clientSecret = intent.getStringExtra( "com.norrelio.adapi.android.extra.client_secret" );
        String refreshToken = intent.getStringExtra( "com.norrelio.adapi.android.extra.refresh_token" );
        if (null != clientId && null != clientSecret)
            ia.setClientCredentials(clientId, clientSecret, refreshToken);

        String accessToken = intent.getStringExtra( "com.norrelio.adapi.android.extra.access_token" );
        if (null != accessToken)
            ia.setAccessToken(accessToken);
    }

    /**
     * The threshold is width/15 by integer division and is used vertically too, so corners are
     * squares. On a 1920x1080 display it is 128; a touch at (1900, 1000) gives 20 ≤ 128 and 80 ≤
     * 128, so RIGHT_BOTTOM. The checks run left-top first, so where squares overlap the earlier
     * corner wins.
     */
    private Corner isTouchChecked(float x, float y) {
        if (m_size != null) {
            float screenWidth = m_size.x;
            float screenHeight = m_size.y;

            float wThreshold = m_size.x / 15;
            float hThreshold = wThreshold;

            //left top
            if (x <= wThreshold && y <= hThreshold)
                return Corner.LEFT_TOP;

            if (x <= wThreshold && (screenHeight - y) <= hThreshold)
                return Corner.LEFT_BOTTOM;

            if ((screenWidth - x) <= wThreshold && y <= hThreshold)
                return Corner.RIGHT_TOP;

            if ((screenWidth - x) <= wThreshold && (screenHeight -y) <= hThreshold)
                return Corner.RIGHT_BOTTOM;
        }
        return Corner.NOTIN;
    }

    /**
     * Only the masked ACTION_DOWN and ACTION_UP are handled. Every down wakes the screen, even
     * outside corners. Moves are ignored, so sliding out of a corner while held does not cancel
     * the timer.
     */
    private void processTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (m_touchLoginEnabled) {
            int action = event.getActionMasked();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                turnOnScreen();

                if (Corner.NOTIN != isTouchChecked(x, y)) {
                    start4CornerTimer();
                }
                else {
                    dismiss4CornerTimer();
                }
                break;
            case MotionEvent.ACTION_UP:
                dismiss4CornerTimer();
                break;
           }
        }
    }

    /**
     * Read on every touch event, so it can be toggled at any time.
     */
    public final void switchTouchLogin(boolean enable) {
        m_touchLoginEnabled = enable;
    }

    /**
     * Read only in onCreate.
     */
    public final void switchHideSystemUi(boolean enable) {
        m_hideSystemUiEnabled = enable;
    }

    public final void setOnLoginDialogShowedListener(OnLoginDialogShowedListener listener) {
        m_onLoginDialogShowedListener = listener;
    }

    public final void setOnLoginDialogDismissedListener(OnLoginDialogDismissedListener listener) {
        m_onLoginDialogDismissedListener = listener;
    }

    /**
     * Stops the countdown timer, then closes both dialogs on the UI thread. The dismissed listener
     * is not notified here.
     */
    public final synchronized void dismissLoginDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoginDialogTimer();
                if (m_countdownLoginDialog != null) {
                    m_countdownLoginDialog.dismiss();
                    m_countdownLoginDialog = null;
                }
                if (mLoginDialog != null) {
                    mLoginDialog.dismiss();
                    mLoginDialog = null;
                }
            }
        });
    }

    /**
     * Uses the default wait, which bypasses the countdown, and the default 60-second timeout.
     */
    public final synchronized void showLoginDialog() {
        showCountdownDialog(DEFAULT_LOGIN_WAIT, DEFAULT_LOGIN_TIMEOUT);
    }

    public final synchronized void showLoginDialog(int wait_sec) {
        showCountdownDialog(wait_sec, DEFAULT_LOGIN_TIMEOUT);
    }

    public final synchronized void showLoginDialog(int wait_sec, int timeout_sec) {
        showCountdownDialog(wait_sec, timeout_sec);
    }

    /**
     * A wait of -1 or less goes straight to the password dialog. The size is the display divided
     * by 6, but a width under 300 resets both sides to 300x200: 1920x1080 gives 320x180, while
     * 1280x720 gives 213 and falls back. A wait of 0 shows the dialog with no timer.
     */
    private final synchronized void showCountdownDialog(final int wait_sec, final int timeout_sec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wait_sec <= LOGIN_WAIT_BYPASS) {
                    showLoginPasswordDialog(timeout_sec);
                    return;
                }

                int scale = 6;
                int w = 300;
                int h = 200;
                if (m_size != null) {
                    w = m_size.x / scale;
                    h = m_size.y / scale;
                }

                if (w < 300) {
                    w = 300;
                    h = 200;
                }

                // An existing dialog is only resized. Its countdown and the timeout its button
                // passes on stay as first set.
                if (m_countdownLoginDialog != null) {
                    m_countdownLoginDialog.getWindow().setLayout(w, h);
                }
                else {
                    m_countdownLoginDialog =
                            new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
                                    .setTitle(MultiLangStrings.getString(AdapiActivity.this, "Welcome"))
                                    .setMessage("")
                                    .setCancelable(false)
                                    .setPositiveButton(MultiLangStrings.getString(AdapiActivity.this, "Basic settings"), new DialogInterface.OnClickListener() {
                                        // Stops the timer and clears the field before the password
                                        // dialog opens, so the timer's completion check no longer
                                        // matches and the listener is not called with false.
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dismissLoginDialogTimer();
                                            dialogInterface.dismiss();
                                            m_countdownLoginDialog = null;
                                            showLoginPasswordDialog(timeout_sec);
                                        }
                                    }).create();
                    // The window layout is applied after show.
                    m_countdownLoginDialog.show();
                    m_countdownLoginDialog.getWindow().setLayout(w, h);
                    startLoginDialogTimer(wait_sec);
                }
            }
        });
    }

    /**
     * A wait of 0 or less starts no thread. The dialog is captured at start, and completion acts
     * only if the field still holds that same dialog. A dialog that was replaced or cleared
     * meanwhile is left alone and the listener is not told.
     */
    private synchronized void startLoginDialogTimer(int wait_sec) {
        dismissLoginDialogTimer();

        if (wait_sec <=0)
            return;
        final int wait_msec = wait_sec * 1000;
        final AlertDialog countdownDialog = m_countdownLoginDialog;

        m_loginTimerThread = new Thread(new Countdown(wait_msec, 1000, new Countdown.CountdownCallback() {
            @Override
            public void onTick(final int passedInMilliseconds) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Read once into a local before use.
                        AlertDialog dialog = m_countdownLoginDialog;
                        if (dialog != null) {
                            // With a 10 s wait (10000 ms), 3000 ms passed gives 7 and shows "Start
                            // in 7s". Integer division truncates toward zero, so a 500 ms
                            // overshoot still yields 0, while 1000 ms over gives -1 and is
                            // skipped.
                            int left_sec = (wait_msec - passedInMilliseconds) / 1000;
                            if (left_sec >= 0) {
                                String message = MultiLangStrings.getString(AdapiActivity.this, "Start in %1$ds");
                                message = String.format(message, left_sec);
                                dialog.setMessage(message);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCompleted() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (countdownDialog == null || m_countdownLoginDialog != countdownDialog)
                            return;
                        m_countdownLoginDialog.dismiss();
                        m_countdownLoginDialog = null;
                        if (m_onLoginDialogDismissedListener != null)
                            m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
                    }
                });
            }

            @Override
            public void onInterrupted() {

            }
        }));
        m_loginTimerThread.start();
    }

    /**
     * Same interrupt-and-poll shutdown as dismiss4CornerTimer, applied to the countdown thread.
     */
    private synchronized void dismissLoginDialogTimer() {
        if (m_loginTimerThread == null)
            return;

        m_loginTimerThread.interrupt();
        while (true) {
            try {
                if (m_loginTimerThread.isAlive()) {
                    Thread.sleep(100);
                }
                else
                    break;
            }
            catch (InterruptedException e) {
                break;
            }
        }
        m_loginTimerThread = null;
    }

    /**
     * Closes any earlier password dialog first. A timeout of -1 or less reports success without
     * asking for a password. Otherwise the timeout is passed in milliseconds, and the showed
     * listener fires after show.
     */
    private final synchronized void showLoginPasswordDialog(final int timeout_sec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoginDialog != null)
                    mLoginDialog.dismiss();

                if (timeout_sec <= LOGIN_TIMEOUT_BYPASS) {
                    if (m_onLoginDialogDismissedListener != null)
                        m_onLoginDialogDismissedListener.onLoginDialogDismissed(true);
                    return;
                }

                mLoginDialog = new LoginDialog(AdapiActivity.this);
                mLoginDialog.setOnOkClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Verification runs on LoginThread, off the UI thread, with the fixed user
                        // name "admin" and the typed password.
                        new LoginThread("admin", mLoginDialog.getPassword(), m_onLoginDialogDismissedListener).start();
                        mLoginDialog.dismiss();
                    }
                });

                mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (m_onLoginDialogDismissedListener != null) {
                            m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
                        }
                    }
                });

                mLoginDialog.show(1000 * timeout_sec);
                if (m_onLoginDialogShowedListener != null)
                    m_onLoginDialogShowedListener.onLoginDialogShowed();
            }
        });
    }
    /**
     * Saves the current token, then tries the password login. On success it cancels its unused
     * timer, reports true on the UI thread and calls goHome from this thread with the new token.
     * On failure it shows an error dialog: OK, cancel or the 60-second timer each restore the
     * saved token under the access-token grant and report false.
     */
    private class LoginThread extends Thread {
        String m_username;
        String m_password;
        OnLoginDialogDismissedListener m_onDissmissed;
        /**
         * Restored after a failed attempt so the client keeps the token it had before.
         */
        String mOriginalToken = null;
        AlertDialog dlg = null;
        /**
         * One Timer per attempt. Each exit path cancels it, so the auto-close task fires at most
         * once.
         */
        Timer t = new Timer();
        public LoginThread (String username, String password, OnLoginDialogDismissedListener onDissmissedListener) {
            m_username = username;
            m_password = password;
            m_onDissmissed = onDissmissedListener;
        }
        public void run() {
            mOriginalToken = ia.getAccessToken();
            if ( login(m_username, m_password) ) {
                t.cancel();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (m_onDissmissed != null)
                            m_onDissmissed.onLoginDialogDismissed(true);
                    }
                });
                goHome();
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dlg = new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
                                .setTitle(MultiLangStrings.getString(AdapiActivity.this, "Login failed"))
                                .setMessage(MultiLangStrings.getString(AdapiActivity.this, "Password is not correct"))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                                        ia.setAccessToken(mOriginalToken);

                                        if (m_onDissmissed != null)
                                            m_onDissmissed.onLoginDialogDismissed(false);
                                        t.cancel();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                                        ia.setAccessToken(mOriginalToken);

                                        if (m_onDissmissed != null)
                                            m_onDissmissed.onLoginDialogDismissed(false);
                                        t.cancel();
                                    }
                                }).show();
                        // After 60000 ms the task closes the error dialog and reports false, just
                        // as pressing OK does. It runs on the Timer's thread, not the UI thread.
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if ( dlg != null ){
                                    dlg.dismiss();

                                    ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                                    ia.setAccessToken(mOriginalToken);

                                    if (m_onDissmissed != null)
                                        m_onDissmissed.onLoginDialogDismissed(false);
                                }
                                t.cancel();
                            }
                        }, 60000);
                    }
                });
            }
        }
    }

    /**
     * Credentials are loaded first, then the display size, then the optional system UI hider.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAuthInfo(getIntent());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        m_size = new Point();
        display.getSize(m_size);

        if (m_hideSystemUiEnabled) {
            m_systemUiHider = new SystemUiHider(getWindow());
        }
    }

    /**
     * Runs the hider on every start, so system UI is hidden again each time the activity returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (m_systemUiHider != null) {
            m_systemUiHider.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_isGoingHome = false;
    }

    /**
     * Closes the password dialog and stops the corner timer so a held press cannot finish a paused
     * activity. The countdown dialog and its timer stay until onDestroy or dismissLoginDialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }

        dismiss4CornerTimer();
    }

    @Override
    protected void onDestroy() {
        dismissLoginDialogTimer();
        if (m_countdownLoginDialog != null) {
            m_countdownLoginDialog.dismiss();
            m_countdownLoginDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Reapplies credentials when an existing instance receives a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initAuthInfo(intent);
    }

    @Override
    public void onBackPressed() {
        // Ignore the back key
        logi("Back dropped");
    }

    /**
     * Every touch is inspected before normal dispatch, and the super result is returned, so views
     * still receive the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        processTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    protected final void logi(String tag, String message) {
        Log.i(tag, message);
    }
    protected final void logi(String message) {
        Log.i(TAG, message);
    }
    protected final void loge(String tag, String message) {
        Log.e(tag, message);
    }
    protected final void loge(String message) {
        Log.e(TAG, message);
    }
    protected final void loge(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
    protected final void loge(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
    /**
     * Debug output is written only when DEBUG is true.
     */
    protected final void logd(String tag, String message) {
        if (DEBUG)
            Log.d(tag, message);
    }
    protected final void logd(String message) {
        if (DEBUG)
            Log.d(TAG, message);
    }
}
