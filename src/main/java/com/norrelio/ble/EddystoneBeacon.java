/*
 * Base for Eddystone frames: the frame bytes go into service data under the 0xFEAA service UUID,
 * and the same UUID is also listed as a service UUID. Subclasses size their buffers with
 * MAX_DATA_LENGTH and use this class's power calibration.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;

public abstract class EddystoneBeacon extends BleBeacon {
    private static final String TAG = "EddystoneBeacon";

    public static final String SERVICE_UUID = "0000FEAA-0000-1000-8000-00805F9B34FB";

    // Eddystone frame types
    public static final int FRAME_TYPE_UID = 0x00;
    public static final int FRAME_TYPE_URL = 0x10;
    public static final int FRAME_TYPE_TLM = 0x20;
    public static final int FRAME_TYPE_EID = 0x30;

    // Maximum Eddystone Frame data length (in bytes)
    public static final int MAX_DATA_LENGTH = 20;

    protected static int calibrateMeasuredTxPower(final int measuredTxPower) {
        // Adds 41 and clamps to -100..20, e.g. -59 becomes -18 and -150 becomes -100.
        return BleBeacon.calibrateMeasuredTxPower(measuredTxPower, 41, -100, 20);
    }

    protected EddystoneBeacon(final ByteBuffer data, final int advertiseTxPowerLevel) {
        super(new AdvertiseData.Builder().addServiceUuid(ParcelUuid.fromString(SERVICE_UUID))
                .addServiceData(ParcelUuid.fromString(SERVICE_UUID), toByteArray(data)).build(),
                advertiseTxPowerLevel);
    }
}
