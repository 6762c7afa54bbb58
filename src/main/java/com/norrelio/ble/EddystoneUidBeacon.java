/*
 * Builds an Eddystone-UID frame from a UUID string and measured power, keeping the UUID for
 * getUuid and toString.
 */
package com.norrelio.ble;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class EddystoneUidBeacon extends EddystoneBeacon implements UuidBeacon {
    private static final String TAG = "EddystoneUidBeacon";

    public static EddystoneUidBeacon create(final String uuidStr,
            final int advertiseTxPowerLevel, final int measuredTxPower) {
        try {
            final UUID uuid = UUID.fromString(uuidStr);
            // Layout is frame type, calibrated power, the 16 UUID bytes as namespace and instance,
            // and two zero reserved bytes, 20 in all, matching MAX_DATA_LENGTH; flip makes the
            // whole frame readable.
            final ByteBuffer data = (ByteBuffer) ((Buffer) ByteBuffer.allocate(MAX_DATA_LENGTH).order(ByteOrder.BIG_ENDIAN)
                    .put((byte) FRAME_TYPE_UID)
                    .put((byte) calibrateMeasuredTxPower(measuredTxPower))
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .putShort((short) 0))
                    .flip();
            return new EddystoneUidBeacon(data, advertiseTxPowerLevel, uuid);
        } catch (final Throwable e) {
            // A malformed UUID string is logged and yields null.
            Log.d(TAG, "", e);
            return null;
        }
    }

    /**
     * Constructs a Eddystone-UID advertise data.
     */
    protected EddystoneUidBeacon(final ByteBuffer data, final int advertiseTxPowerLevel,
            final UUID uuid) {
        super(data, advertiseTxPowerLevel);

        mUuid = uuid;
    }

    @Override
    public UUID getUuid() { return mUuid; }
    final UUID mUuid;

    @Override
    public String toString() {
        return String.format("%s: UUID=%s", this.getClass().getSimpleName(), mUuid);
    }
}
