/*
 * Base for AltBeacon payloads: puts the built bytes in manufacturer data under MANUFACTURER_ID and
 * gives subclasses a power calibration that only clamps to a signed byte.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;

public abstract class RadiusNetworkBeacon extends BleBeacon {
    private static final String TAG = "RadiusNetworkBeacon";

    // Manufacturer Specific Data field
    public static final int MANUFACTURER_ID = 0x0118;

    // AltBeacon Code (big-endian)
    public static final int SUBTYPE_ALTBEACON = 0xBEAC;

    // Maximum AltBeacon data length (in bytes)
    public static final int MAX_DATA_LENGTH = 24;

    protected static int calibrateMeasuredTxPower(final int measuredTxPower) {
        // No offset, so -200 becomes -128 and values from -128 to 127 pass unchanged.
        return BleBeacon.calibrateMeasuredTxPower(measuredTxPower, 0, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    protected RadiusNetworkBeacon(final ByteBuffer data, final int advertiseTxPowerLevel) {
        super(new AdvertiseData.Builder().addManufacturerData(MANUFACTURER_ID, toByteArray(data)).build(),
                advertiseTxPowerLevel);
    }
}
