/*
 * Turns screen-off and user-present broadcasts into ADAPI lock and unlock events. It passes them
 * to a device logger obtained by binding to LogManagerService. The logger arrives asynchronously
 * in onServiceConnected, so events before the binding completes, or after a disconnect, are
 * dropped. destroy() unregisters the receiver and unbinds, so it belongs after the constructor,
 * once.
 */
package com.norrelio.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IDeviceLogger;
import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.logging.DeviceLogProto;
import com.norrelio.console.LogManagerService;

/**
 * Logs the device's lock and unlock as ADAPI events, through LogManagerService's logger of type
 * ADAPI_EVENT_LOG, from creation until destroy().
 */
public class AdapiEventLogger {
    // AdapiEventCategory numbers of adapi/logging.proto
    private static final int DEVICE_LOCKED = 3;
    private static final int DEVICE_UNLOCKED = 4;

    private final Context mContext;
    private final String mTag;
    private IDeviceLogger mDeviceLogger;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mDeviceLogger = ILogManager.Stub.asInterface(service)
                        .getDeviceLogger(DeviceLogProto.LogType.ADAPI_EVENT_LOG_VALUE);
            } catch (Exception e) {
                Log.e(mTag, "getDeviceLogger", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDeviceLogger = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlock is the user-present broadcast. A screen-off counts as a lock only when the
            // keyguard is already locked at that moment, so a screen-off that leaves the device
            // unlocked logs nothing.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                log(DEVICE_UNLOCKED);
            } else if (context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                log(DEVICE_LOCKED);
            }
        }
    };

    public AdapiEventLogger(Context context, String tag) {
        mContext = context;
        mTag = tag;
        mContext.bindService(new Intent(mContext, LogManagerService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void log(int category) {
        // Reads the field once, so a disconnect between the null check and the call cannot clear
        // it; a failing call is logged, not thrown back to the receiver.
        IDeviceLogger logger = mDeviceLogger;
        if (logger != null) {
            try {
                logger.log(category, null);
            } catch (Exception e) {
                Log.e(mTag, "log " + category, e);
            }
        }
    }

    public void destroy() {
        // The receiver goes first, so no event arrives while the logger is being released.
        mContext.unregisterReceiver(mReceiver);
        mContext.unbindService(mConnection);
        mDeviceLogger = null;
    }
}
