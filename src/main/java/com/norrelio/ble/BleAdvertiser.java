/*
 * Starts and stops advertising for a set of beacons, moving each beacon's state through its own
 * Callback. Each call looks up the platform advertiser once, then acts on each beacon by its
 * current state: it starts only from STOPPED or ERROR_STOPPED and stops only from STARTING or
 * STARTED. Results the platform does not report itself are posted to mHandler, so those state
 * changes land after the call returns.
 */
package com.norrelio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;

public class BleAdvertiser {
    private static final String TAG = "BleAdvertiser";
    private static final boolean DEBUG = false;

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothAdapter mBluetoothAdapter;

    public BleAdvertiser(final Context context, final Handler handler,
            final BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mHandler = handler;
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Start BLE advertising with the provided {@code beacons}.
     *
     * @param beacons The BLE beacons to be broadcasted
     */
    public void startAdvertising(final BleBeacon... beacons) {
        // A disabled adapter, or an exception from the lookup, leaves this null, and every
        // startable beacon then fails below.
        BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
        try {
            bluetoothLeAdvertiser = mBluetoothAdapter.isEnabled() ?
                    mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
        } catch (final Exception e) {
            // Treated as having no advertiser available
        }

        for (final BleBeacon beacon : beacons) {
            final BleBeacon.Callback callback = beacon.getAdvertiseCallback();
            switch (beacon.getState()) {
            case STOPPED:
            case ERROR_STOPPED:
                if (bluetoothLeAdvertiser != null) {
                    // STARTING until the platform answers, so that a second start is skipped and a
                    // stop is not.
                    callback.onStarting();
                    // The platform reports the outcome through onStartSuccess or onStartFailure on
                    // this same callback object, which later also identifies the advertisement to
                    // stopAdvertising.
                    bluetoothLeAdvertiser.startAdvertising(
                        beacon.getAdvertiseSettings(),
                        beacon.getAdvertiseData(),
                        beacon.getScanResponse(),
                        beacon.getAdvertiseCallback()
                    );
                } else {
                    // Without an advertiser the beacon moves to ERROR_STOPPED with
                    // ADVERTISE_FAILED_INTERNAL_ERROR, delivered through the handler rather than
                    // called directly.
                    mHandler.post(() ->
                        callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
                    );
                }
                break;

            // Beacons already STARTING or STARTED are skipped, so a repeated start issues no
            // second platform request.
            case STARTING:
            case STARTED:
            default:
                break;
            }
        }
    }

    /**
     * Stop BLE advertising with the provided {@code beacons}.
     *
     * @param beacons The BLE beacons to be stopped
     */
    public void stopAdvertising(final BleBeacon... beacons) {
        BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
        try {
            bluetoothLeAdvertiser = mBluetoothAdapter.isEnabled() ?
                    mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
        } catch (final Exception e) {
            // Treated as having no advertiser available
        }

        for (final BleBeacon beacon : beacons) {
            final BleBeacon.Callback callback = beacon.getAdvertiseCallback();
            switch (beacon.getState()) {
            case STARTED:
            case STARTING:
                if (bluetoothLeAdvertiser != null) {
                    // The platform finds the advertisement to stop by this callback instance.
                    bluetoothLeAdvertiser.stopAdvertising(beacon.getAdvertiseCallback());
                }
                // The beacon becomes STOPPED even when no advertiser is available, for example
                // after Bluetooth was turned off.
                mHandler.post(() -> callback.onStop());
                break;

            case STOPPED:
            case ERROR_STOPPED:
            default:
                break;
            }
        }
    }
}
