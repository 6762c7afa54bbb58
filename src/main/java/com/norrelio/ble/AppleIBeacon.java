/*
 * Builds an iBeacon advertisement from a UUID string, major, minor and measured power. create
 * packs a 23-byte big-endian payload, and AppleBeacon wraps it as manufacturer data under
 * MANUFACTURER_ID. The parsed values are kept for the getters and toString.
 */
package com.norrelio.ble;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class AppleIBeacon extends AppleBeacon implements UuidBeacon {
    private static final String TAG = "AppleIBeacon";

    // Manufacturer specific data and proximity UUID data length for iBeacon (in bytes)
    public static final int IBEACON_DATA_LENGTH = 21;

    public static AppleIBeacon create(final String uuidStr, final int major, final int minor,
            final int advertiseTxPowerLevel, final int measuredTxPower) {
        try {
            final UUID uuid = UUID.fromString(uuidStr);
            // Masking keeps the low 16 bits, so -1 becomes 65535 and 70000 becomes 4464; the
            // getters return these masked values.
            final int majorUnsigned = major & 0x0000FFFF;
            final int minorUnsigned = minor & 0x0000FFFF;
            // Layout is subtype, length 21, 16 UUID bytes, major, minor and power, 23 bytes in
            // all, which fills the buffer; 21 counts the bytes after the length byte. flip sets
            // position 0 and limit 23 so toByteArray reads the whole payload, and the Buffer cast
            // keeps the call on Buffer.flip, hence the cast back.
            final ByteBuffer data = (ByteBuffer) ((Buffer) ByteBuffer.allocate(MAX_DATA_LENGTH).order(ByteOrder.BIG_ENDIAN)
                    .put((byte) SUBTYPE_IBEACON)
                    .put((byte) IBEACON_DATA_LENGTH)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .putShort((short) majorUnsigned)
                    .putShort((short) minorUnsigned)
                    .put((byte) calibrateMeasuredTxPower(measuredTxPower)))
                    .flip();
            return new AppleIBeacon(data, advertiseTxPowerLevel, uuid, majorUnsigned, minorUnsigned);
        } catch (final Throwable e) {
            // An invalid UUID string makes UUID.fromString throw; the error is logged and null is
            // returned to BleBeacon.create.
            Log.d(TAG, "", e);
            return null;
        }
    }

    /**
     * Constructs an iBeacon advertise data.
     */
    protected AppleIBeacon(final ByteBuffer data, final int advertiseTxPowerLevel,
            final UUID uuid, final int major, final int minor) {
        super(data, advertiseTxPowerLevel);

        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public UUID getUuid() { return mUuid; }
    final UUID mUuid;

    /** @return The major value of this iBeacon */
    public int getMajor() { return mMajor; }
    final int mMajor;

    /** @return The minor value of this iBeacon */
    public int getMinor() { return mMinor; }
    final int mMinor;

    @Override
    public String toString() {
        return String.format("%s: UUID=%s, major=%d, minor=%d",
                this.getClass().getSimpleName(), mUuid, mMajor, mMinor);
    }
}
