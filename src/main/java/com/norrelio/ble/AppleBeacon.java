package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;

public abstract class AppleBeacon extends BleBeacon {
    private static final String TAG = "AppleBeacon";

    // Manufacturer Specific Data field
    public static final int MANUFACTURER_ID = 0x004C;

    // Subtype for the proximity beacon scan record - 0x02: iBeacon
    public static final int SUBTYPE_IBEACON = 0x02;

    // Maximum iBeacon data length (in bytes)
    public static final int MAX_DATA_LENGTH = 23;

    /**
     * Clamps to the signed byte range, -128..127, so the later cast to byte keeps the value; 200
     * becomes 127.
     */
    protected static int calibrateMeasuredTxPower(final int measuredTxPower) {
        return BleBeacon.calibrateMeasuredTxPower(measuredTxPower, 0, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    /**
     * Consumes data from its position to its limit, so callers pass a flipped buffer.
     */
    protected AppleBeacon(final ByteBuffer data, final int advertiseTxPowerLevel) {
        super(new AdvertiseData.Builder().addManufacturerData(MANUFACTURER_ID, toByteArray(data)).build(),
                advertiseTxPowerLevel);
    }
}
