/*
 * Reports and changes the power state of displays over GET and POST. The default display is driven
 * through a device-admin helper (wake up, lock) and, where the platform supports it, a screen-off
 * wake lock that turns the panel off completely; other displays are only reported. Screen-on and
 * screen-off broadcasts and device-admin blank-screen callbacks both notify two monitor objects,
 * which wakeup and standby wait on so that a POST replies after the change has happened or a
 * timeout passes. Loopback requests skip the token check.
 */
package com.norrelio.adapi.servlet.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.os.PowerManagerCompat;
import com.norrelio.compat.view.DisplayCompat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayServlet extends AdapiServlet {
    private static final String TAG = "DisplayServlet";

    private PowerManagerCompat mPowerManagerCompat;

    private DeviceAdmin mDeviceAdmin;
    private DeviceAdmin.Callbacks mDeviceAdminCallbacks;

    /**
     * Monitors used only as wait/notify points: one is signalled when the screen becomes
     * interactive, the other when it stops being interactive.
     */
    private final Object mInteractiveEvent = new Object();
    private final Object mNonInteractiveEvent = new Object();
    /**
     * Upper bound in milliseconds on how long wakeup and standby wait for the state change.
     */
    private static final long INTERACTIVE_CHANGE_TIMEOUT = 3000;

    private BroadcastReceiver mInteractiveChangeReceiver;
    private PowerManager.WakeLock mScreenOffWakeLock;

    @Override
    public final void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        mDeviceAdmin = new DeviceAdmin(this.serverContext);

        mPowerManagerCompat = PowerManagerCompat.getInstance(this.serverContext);
        mScreenOffWakeLock = null;
        try {
            // The screen-off wake lock exists only if the level is supported; if it is unsupported
            // or creation throws, it stays null and "off" falls back to standby.
            if (mPowerManagerCompat.isWakeLockLevelSupported(PowerManagerCompat.SCREEN_OFF_WAKE_LOCK)) {
                mScreenOffWakeLock = mPowerManagerCompat.newWakeLock(
                        PowerManagerCompat.SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        TAG
                );
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed to create screen-off wake lock", ex);
        }

        mInteractiveChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        synchronized (mInteractiveEvent) {
                            mInteractiveEvent.notifyAll();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        synchronized (mNonInteractiveEvent) {
                            mNonInteractiveEvent.notifyAll();
                        }
                        break;
                }
            }
        };
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            serverContext.registerReceiver(mInteractiveChangeReceiver, filter);
        }

        mDeviceAdminCallbacks = new DeviceAdmin.Callbacks() {
            @Override
            public void onBlankScreenStateChanged(boolean enabled) {
                // A blank-screen change does not say which way it went, so the current interactive
                // state decides which waiter to release.
                if (mDeviceAdmin.isInteractive()) {
                    synchronized (mInteractiveEvent) {
                        mInteractiveEvent.notifyAll();
                    }
                } else {
                    synchronized (mNonInteractiveEvent) {
                        mNonInteractiveEvent.notifyAll();
                    }
                }
            }
        };
        mDeviceAdmin.addCallbacks(mDeviceAdminCallbacks);
    }

    /**
     * Unregisters the broadcast receiver and releases the screen-off wake lock if held, so the
     * screen is not left forced off after shutdown.
     */
    @Override
    public final void destroy() {
        serverContext.unregisterReceiver(mInteractiveChangeReceiver);
        if ((mScreenOffWakeLock != null) && mScreenOffWakeLock.isHeld()) {
            mScreenOffWakeLock.release();
        }
        super.destroy();
    }

    /**
     * turnScreenOn is called while holding the monitor, so a notify from the receiver cannot run
     * until wait has released it and the signal is not lost; the wait happens only when blocking
     * was asked for and the call reported success.
     */
    private void wakeup(boolean isBlocking) {
        synchronized (mInteractiveEvent) {
            if (mDeviceAdmin.turnScreenOn() && isBlocking) {
                try {
                    mInteractiveEvent.wait(INTERACTIVE_CHANGE_TIMEOUT);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * The interactive state is read before lockNow because only a screen that was on will announce
     * a change; waiting on one already off would always run into the timeout.
     */
    private void standby(boolean isBlocking) {
        synchronized (mNonInteractiveEvent) {
            final boolean wasInteractive = mDeviceAdmin.isInteractive();
            mDeviceAdmin.lockNow();
            if (wasInteractive && isBlocking) {
                try {
                    mNonInteractiveEvent.wait(INTERACTIVE_CHANGE_TIMEOUT);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Lists every display with its power state; on the default display an off panel is "off" only
     * while the screen-off wake lock is held, otherwise "standby".
     */
    private void doGet(NorreLioRequest iar) throws Exception {
        DisplayCompat[] screens = DisplayCompat.getDisplays(this.serverContext);
        JSONArray disp_config = new JSONArray();

        for (DisplayCompat screen : screens) {
            JSONObject disp = new JSONObject();
            disp.put("id", screen.getDisplayId());

            String power = null;
            switch (screen.getState()) {
                // For an unknown state power stays null, and putOpt then leaves the key out.
                case Display.STATE_UNKNOWN: {
                    break;
                }
                case Display.STATE_OFF: {
                    if (screen.getDisplayId() == Display.DEFAULT_DISPLAY) {
                        if ((mScreenOffWakeLock != null) && mScreenOffWakeLock.isHeld()) {
                            power = "off";
                        } else {
                            power = "standby";
                        }
                    } else {
                        power = "off";
                    }
                    break;
                }
                default: {
                    if (screen.getDisplayId() == Display.DEFAULT_DISPLAY) {
                        power = mDeviceAdmin.isInteractive() ? "on" : "standby";
                    } else {
                        power = "on";
                    }
                    break;
                }
            }
            disp.putOpt("power", power);
            disp_config.put(disp);
        }

        iar.reply(disp_config);
    }

    /**
     * Applies a power request to one display and replies with the resulting state; with evalOnly
     * set it only reports the state the request would lead to.
     */
    private void doPost(NorreLioRequest iar) throws Exception {
        JSONObject params = iar.params;

        int id;
        try {
            id = params.getInt("id");
        } catch (Exception ex) {
            iar.reply("error", "id is not specified");
            return;
        }
        DisplayCompat screen = DisplayCompat.getDisplay(this.serverContext, id);
        if (screen == null) {
            iar.reply("error", "invalid id");
            return;
        }

        JSONArray disp_config = new JSONArray();
        JSONObject disp = new JSONObject();
        disp_config.put(disp);

        disp.put("id", screen.getDisplayId());

        boolean evalOnly = params.optBoolean("evalOnly", false);

        if (params.has("power")) {
            String power = null;
            try {
                // power is only set for the default display, and a non-string or unknown value
                // leaves it null; a ClassCastException or the null check in the switch is
                // swallowed below.
                switch ((String) params.opt("power")) {
                    case "on":
                        if (screen.getDisplayId() == Display.DEFAULT_DISPLAY) {
                            if (!evalOnly) {
                                // The wake lock is released before waking, since holding it would
                                // keep the panel forced off.
                                if ((mScreenOffWakeLock != null) && mScreenOffWakeLock.isHeld()) {
                                    mScreenOffWakeLock.release();
                                }

                                wakeup(true);
                            }
                            power = "on";
                        }
                        break;
                    case "standby":
                        if (screen.getDisplayId() == Display.DEFAULT_DISPLAY) {
                            if (!evalOnly) {
                                // Standby locks first and only then releases the wake lock, so the
                                // panel does not come back on between the two steps.
                                standby(true);

                                if ((mScreenOffWakeLock != null) && mScreenOffWakeLock.isHeld()) {
                                    mScreenOffWakeLock.release();
                                }
                            }
                            power = "standby";
                        }
                        break;
                    case "off":
                        if (screen.getDisplayId() == Display.DEFAULT_DISPLAY) {
                            // Without a screen-off wake lock the best that can be done is standby,
                            // and the reply says so.
                            if (mScreenOffWakeLock == null) {
                                if (!evalOnly) {
                                    standby(true);
                                }
                                power = "standby";
                            } else {
                                if (!evalOnly && !mScreenOffWakeLock.isHeld()) {
                                    mScreenOffWakeLock.acquire();
                                }
                                power = "off";
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
            }
            // A null power removes the key, so the reply omits power when nothing was applied.
            disp.put("power", power);
        }

        iar.reply(disp_config);
    }

    @Override
    public final void handleRequest(NorreLioRequest iar) throws Exception {
        // Requests from the loopback interface are accepted without an access token.
        if (!iar.isLoopback() && !this.verifyAccessToken(iar.access_token)) {
            iar.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            iar.reply("error", "ACCESSVIOLATION");
            return;
        }

        switch (iar.request.getMethod()) {
            case "GET":
                doGet(iar);
                break;
            case "POST":
                doPost(iar);
                break;
            default:
                throw new ServletException("Method " + iar.request.getMethod() + " not supported.");
        }

    }
}
