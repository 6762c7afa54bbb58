/*
 * Builds an AltBeacon payload from UUID, major, minor, reserved value and measured power;
 * RadiusNetworkBeacon wraps it as manufacturer data. The values are kept for the getters and
 * toString.
 */
package com.norrelio.ble;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class RadiusNetworkAltBeacon extends RadiusNetworkBeacon implements UuidBeacon {
    private static final String TAG = "RadiusNetworkAltBeacon";

    public static RadiusNetworkAltBeacon create(final String uuidStr, final int major, final int minor,
            final int mfgReserved, final int advertiseTxPowerLevel, final int measuredTxPower) {
        try {
            final UUID uuid = UUID.fromString(uuidStr);
            // Keeps the low 16 bits, e.g. 70000 becomes 4464; the getters return these masked
            // values.
            final int majorUnsigned = major & 0x0000FFFF;
            final int minorUnsigned = minor & 0x0000FFFF;
            // Layout is the two-byte code 0xBEAC, 16 UUID bytes, major, minor, power and reserved
            // byte, 24 in all, matching MAX_DATA_LENGTH; flip exposes every byte.
            final ByteBuffer data = (ByteBuffer) ((Buffer) ByteBuffer.allocate(MAX_DATA_LENGTH).order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) SUBTYPE_ALTBEACON)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .putShort((short) majorUnsigned)
                    .putShort((short) minorUnsigned)
                    .put((byte) calibrateMeasuredTxPower(measuredTxPower))
                    .put((byte) mfgReserved))
                    .flip();
            // mfgReserved is stored as given, while the payload holds only its low 8 bits because
            // of the byte cast, e.g. 300 is sent as 44.
            return new RadiusNetworkAltBeacon(data, advertiseTxPowerLevel, uuid, majorUnsigned, minorUnsigned,
                    mfgReserved);
        } catch (final Throwable e) {
            // A malformed UUID string is logged and yields null.
            Log.d(TAG, "", e);
            return null;
        }
    }

    /**
     * Constructs an AltBeacon advertise data.
     */
    protected RadiusNetworkAltBeacon(final ByteBuffer data, final int advertiseTxPowerLevel,
            final UUID uuid, final int major, final int minor, final int mfgReserved) {
        super(data, advertiseTxPowerLevel);

        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mMfgReserved = mfgReserved;
    }

    @Override
    public UUID getUuid() { return mUuid; }
    final UUID mUuid;

    /** @return The major value of this AltBeacon */
    public int getMajor() { return mMajor; }
    final int mMajor;

    /** @return The minor value of this AltBeacon */
    public int getMinor() { return mMinor; }
    final int mMinor;

    /** @return The manufacturer-reserved field of this AltBeacon */
    public int getMfgReserved() { return mMfgReserved; }
    final int mMfgReserved;

    @Override
    public String toString() {
        return String.format("%s: UUID=%s, major=%d, minor=%d, mfgReserved=%d",
                this.getClass().getSimpleName(), mUuid, mMajor, mMinor, mMfgReserved);
    }
}
