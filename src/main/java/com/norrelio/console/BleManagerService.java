/*
 * Keeps one JSON beacon-advertising configuration, set through the bound binder, and reapplies it
 * to the Bluetooth adapter whenever the configuration changes or the adapter settles on or off.
 * Binder calls, the state-change receiver and onDestroy all funnel into updateBleAdvertising while
 * holding mLock. That method first stops whatever beacons it last started, then starts new ones
 * only while the adapter is on. When the adapter is off it may ask to enable it, and the resulting
 * STATE_ON broadcast runs the update again. onDestroy clears the configuration, so advertising
 * stops.
 */
package com.norrelio.console;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.ble.BleAdvertiser;
import com.norrelio.ble.BleBeacon;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleManagerService extends Service {
    private static final boolean DEBUG = false;

    private static final String TAG = "BleManagerService";

    /**
     * Handed to every client in onBind; its one operation forwards to setBleAdvertising.
     */
    private final IBinder mBinder = new BleManagerInternal();

    /**
     * Guards mBleAdvertising and mBleBeacons, which binder calls and the broadcast receiver both
     * change.
     */
    private final Object mLock = new Object();

    private Handler mHandler;

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    private BroadcastReceiver mBluetoothStateChangedReceiver;

    private BleAdvertiser mBleAdvertiser;

    /**
     * Parsed configuration; null means advertise nothing. Only the "beacons" array and the
     * "allowEnableBluetooth" flag are read.
     */
    private JSONObject mBleAdvertising;

    /**
     * Beacons currently advertised, kept so the next update stops exactly this set.
     */
    private BleBeacon[] mBleBeacons;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate and passed to BleAdvertiser.
        mHandler = new Handler();

        // Without the BLE feature the advertiser and receiver stay null, so every update returns
        // at once and onDestroy skips unregistering.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
            mBleAdvertiser = mBluetoothAdapter == null ? null : new BleAdvertiser(this, mHandler, mBluetoothAdapter);

            mBluetoothStateChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as STATE_OFF, which still triggers a refresh.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    // Transitional states such as turning on or off are ignored; only settled
                    // states refresh advertising.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                        case BluetoothAdapter.STATE_OFF:
                            updateAll();
                            break;
                    }
                }
            };
            registerReceiver(mBluetoothStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBluetoothStateChangedReceiver != null) {
            unregisterReceiver(mBluetoothStateChangedReceiver);
            mBluetoothStateChangedReceiver = null;
        }

        synchronized (mLock) {
            // Clearing the configuration first makes the update stop the current beacons and start
            // none.
            mBleAdvertising = null;
            updateBleAdvertising();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void setBleAdvertising(String bleAdvertising) {
        synchronized (mLock) {
            try {
                // A null or empty string clears the configuration, and so does malformed JSON; the
                // old configuration is not kept in either case.
                mBleAdvertising = TextUtils.isEmpty(bleAdvertising)
                        ? null : new JSONObject(bleAdvertising);
            } catch (final Exception e) {
                mBleAdvertising = null;
            }

            updateBleAdvertising();
        }
    }

    private void updateAll() {
        synchronized (mLock) {
            updateBleAdvertising();
        }
    }

    private void updateBleAdvertising() {
        if (mBleAdvertiser == null) {
            return;
        }

        try {
            // The previous set is always stopped first, so each update starts from nothing
            // advertised.
            if (mBleBeacons != null) {
                mBleAdvertiser.stopAdvertising(mBleBeacons);

                mBleBeacons = null;
            }

            if (mBleAdvertising == null) {
                return;
            }

            final JSONArray jsBeacons = mBleAdvertising.optJSONArray("beacons");
            if (jsBeacons == null || jsBeacons.length() == 0) {
                return;
            }

            // Example: adapter off and allowEnableBluetooth true leads to an enable() request and
            // no beacons; the STATE_ON broadcast then reruns this and reaches the start branch.
            // Other states do nothing.
            switch (mBluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_OFF:
                    if (mBleAdvertising.optBoolean("allowEnableBluetooth", false)) {
                        try {
                            mBluetoothAdapter.enable();
                        } catch (final Throwable t) {
                            Log.e(TAG, "unable to enable bluetooth", t);
                        }
                    }

                    break;
                case BluetoothAdapter.STATE_ON: {
                    // If create returns null, nothing is started and there is nothing to stop next
                    // time.
                    mBleBeacons = BleBeacon.create(jsBeacons);
                    if (mBleBeacons != null) {
                        mBleAdvertiser.startAdvertising(mBleBeacons);
                    }

                    break;
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, "unable to update BLE advertising", e);
        }
    }

    /**
     * Binder that also implements the interface, so asBinder returns itself.
     */
    private class BleManagerInternal extends Binder implements IBleManagerInternal {
        @Override
        public void setBleAdvertising(String bleAdvertising) {
            BleManagerService.this.setBleAdvertising(bleAdvertising);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
