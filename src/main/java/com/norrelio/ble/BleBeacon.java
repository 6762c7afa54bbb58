/*
 * Base of every beacon type and the factory that turns JSON descriptions into beacons.
 * create(JSONArray) calls create(JSONObject) per entry, which resolves the Tx power level and
 * measured power; create(String, ...) then picks the concrete type from the type name or the shape
 * of the data and calls that type's factory. Subclasses hand a finished AdvertiseData to the
 * constructor, which also fixes the advertise settings. The nested Callback writes the state,
 * error code and settings in effect, and BleAdvertiser reads the state to decide whether to start
 * or stop.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BleBeacon {
    private static final String TAG = "BleBeacon";
    protected static final boolean DEBUG = true;

    private static final int DEFAULT_TX_POWER_LEVEL = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;

    private static final int DEFAULT_ADVERTISE_MODE = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;

    public static BleBeacon create(final JSONObject beaconInfo) {
        try {
            final String beaconData = beaconInfo.optString("data");
            final String beaconType = beaconInfo.optString("type");
            // A missing or unknown "txPowerLevel" name falls back to ADVERTISE_TX_POWER_LOW.
            final int txPowerLevel = TX_POWER_LEVEL_MAP.getOrDefault(beaconInfo.optString("txPowerLevel"),
                    DEFAULT_TX_POWER_LEVEL);
            // The default follows the chosen level, e.g. "medium" gives -66 unless
            // ro.ble.measured_tx_power overrides it; every level has an entry, so get does not
            // return null here.
            final int measuredTxPower = beaconInfo.optInt("measuredTxPower",
                    DEFAULT_MEASURED_TX_POWER_MAP.get(txPowerLevel));
            final BleBeacon beacon = create(beaconData, beaconType, txPowerLevel, measuredTxPower);
            if (beacon == null) {
                return null;
            }
            // The scan response is built as a full beacon with the same power values but only its
            // AdvertiseData is kept; if it fails to parse, the main beacon is still returned
            // without one.
            final JSONObject scanResponseInfo = beaconInfo.optJSONObject("scanResponse");
            if (scanResponseInfo != null) {
                final String scanResponseData = scanResponseInfo.optString("data");
                final String scanResponseType = scanResponseInfo.optString("type");
                final BleBeacon scanResponseBeacon =
                        create(scanResponseData, scanResponseType, txPowerLevel, measuredTxPower);
                if (scanResponseBeacon != null) {
                    beacon.mScanResponse = scanResponseBeacon.getAdvertiseData();
                }
            }
            return beacon;
        } catch (final Throwable e) {
            Log.d(TAG, "", e);
            return null;
        }
    }

    /**
     * Null input, entries that are not objects and entries that fail to parse are skipped, so the
     * result may be shorter than the input or empty, but never null.
     */
    public static BleBeacon[] create(final JSONArray beaconsInfo) {
        final List<BleBeacon> beacons = new ArrayList<>();
        if (beaconsInfo != null) {
            for (int i = 0; i < beaconsInfo.length(); ++i) {
                final JSONObject beaconInfo = beaconsInfo.optJSONObject(i);
                if (beaconInfo != null) {
                    BleBeacon beacon = create(beaconInfo);
                    if (beacon != null) {
                        beacons.add(beacon);
                    }
                }
            }
        }
        return beacons.toArray(new BleBeacon[beacons.size()]);
    }

    /**
     * Calculates the proper (single-byte) measured Tx power based on the provided measured
     * Tx power and constrains it according to the specified range.
     *
     * @param measuredTxPower  The measured Tx power to be calibrated and constrained
     * @param calibration      The calibration offset for the measured Tx power
     * @param min              The minimum allowed value for the measured Tx power
     * @param max              The maximum allowed value for the measured Tx power
     *
     * @return The calibrated Tx power constrained from {@code min} to {@code max}
     */
    protected static int calibrateMeasuredTxPower(
            final int measuredTxPower, final int calibration, final int min, final int max) {
        // Example: iBeacon and AltBeacon pass offset 0 and the signed byte range, so 200 becomes
        // 127; Eddystone adds 41 and clamps to -100..20, so -59 becomes -18.
        return Math.min(Math.max(min, measuredTxPower + calibration), max);
    }

    /**
     * Reads from position to limit and leaves the position at the limit, so the buffer must
     * already be flipped and yields its bytes only once.
     */
    protected static byte[] toByteArray(final ByteBuffer data) {
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    protected BleBeacon(final AdvertiseData advertiseData, final int advertiseTxPowerLevel) {
        mAdvertiseData = advertiseData;
        // Non-connectable, low latency and timeout 0, so advertising runs until stopped; only the
        // Tx power level comes from the caller.
        mAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(DEFAULT_ADVERTISE_MODE)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(advertiseTxPowerLevel)
                .build();
    }

    AdvertiseData getAdvertiseData() { return mAdvertiseData; }
    private final AdvertiseData mAdvertiseData;

    AdvertiseSettings getAdvertiseSettings() { return mAdvertiseSettings; }
    private final AdvertiseSettings mAdvertiseSettings;

    Callback getAdvertiseCallback() { return mAdvertiseCallback; }
    private final Callback mAdvertiseCallback = new Callback();

    public State getState() { return mState; }
    private State mState = State.STOPPED;

    /** Get the BLE error code. Valid only if the state is {@code ERROR_STOPPED}. */
    public int getErrorCode() { return mErrorCode; }
    /**
     * Stays 0 except after onStartFailure.
     */
    private int mErrorCode = 0;

    /** @return The advertise settings being used if {@link #getState()} returns STARTED. */
    public AdvertiseSettings getAdvertiseSettingsInEffect() { return mAdvertiseSettingsInEffect; }
    /**
     * Non-null only from onStartSuccess until the next failure or stop.
     */
    private AdvertiseSettings mAdvertiseSettingsInEffect = null;

    /** @return The scan response of this beacon */
    public AdvertiseData getScanResponse() { return mScanResponse; }
    /**
     * Set only by create(JSONObject) after construction; null means the beacon advertises without
     * a scan response.
     */
    private AdvertiseData mScanResponse = null;

    /**
     * Callback sets STARTING, STARTED, ERROR_STOPPED and STOPPED. BleAdvertiser starts a beacon
     * only from the two stopped states.
     */
    public enum State {
        STOPPED,
        STARTING,
        STARTED,
        ERROR_STOPPED,
    }

    public static final String TYPE_APPLE_IBEACON = "apple-ibeacon";
    public static final String TYPE_EDDYSTONE_UID = "eddystone-uid";
    public static final String TYPE_EDDYSTONE_URL = "eddystone-url";
    public static final String TYPE_ALT_BEACON = "alt-beacon";

    /**
     * The empty type counts here, so untyped data that fits UUID_PATTERN becomes one of the three
     * UUID types.
     */
    private static boolean maybeUuidType(final String beaconType) {
        switch (beaconType) {
            // Unspecified type that will be determined from major, minor and mfgReserved
            case "":

            case TYPE_APPLE_IBEACON:
            case TYPE_EDDYSTONE_UID:
            case TYPE_ALT_BEACON:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * The empty type also reaches this check when its data did not fit UUID_PATTERN, letting an
     * untyped URL become Eddystone-URL.
     */
    private static boolean maybeEddystoneUrlType(final String beaconType) {
        switch (beaconType) {
            // Unspecified type that will be determined from the data
            case "":

            case TYPE_EDDYSTONE_URL:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns defaultValue for null and for text that is not a decimal int, which is how an absent
     * optional group becomes 0.
     */
    private static Integer parseInt(final String number, final int defaultValue) {
        try {
            return Integer.parseInt(number);
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null for an unknown type, for data that fits no pattern allowed by the type, and
     * when the chosen factory fails; a factory's null is returned as is, without trying the URL
     * branch.
     */
    private static BleBeacon create(final String data, String beaconType,
            final int advertiseTxPowerLevel, final int measuredTxPower) {
        if (maybeUuidType(beaconType)) {
            final Matcher matcher = UuidBeacon.UUID_PATTERN.matcher(data);
            if (matcher.matches()) {
                final String uuid = matcher.group(1);
                final String majorStr = matcher.group(2);
                final String minorStr = matcher.group(3);
                final String mfgReservedStr = matcher.group(4);
                // Untyped data is classified by which optional groups matched: mfgReserved picks
                // AltBeacon, neither major nor minor picks Eddystone-UID, anything else iBeacon,
                // so a UUID with only a major becomes an iBeacon with minor 0.
                if (beaconType.isEmpty()) {
                    if (mfgReservedStr != null) {
                        beaconType = TYPE_ALT_BEACON;
                    } else if ((majorStr == null) && (minorStr == null)) {
                        beaconType = TYPE_EDDYSTONE_UID;
                    } else {
                        beaconType = TYPE_APPLE_IBEACON;
                    }
                }
                Log.d(TAG, "create BLE beacon: type = " + beaconType + ", data = " + data);
                if (beaconType.equals(TYPE_ALT_BEACON)) {
                    return RadiusNetworkAltBeacon.create(uuid, parseInt(majorStr, 0), parseInt(minorStr, 0),
                            parseInt(mfgReservedStr, 0), advertiseTxPowerLevel, measuredTxPower);
                } else if (beaconType.equals(TYPE_APPLE_IBEACON)) {
                    return AppleIBeacon.create(uuid, parseInt(majorStr, 0), parseInt(minorStr, 0),
                            advertiseTxPowerLevel, measuredTxPower);
                } else if (beaconType.equals(TYPE_EDDYSTONE_UID)) {
                    return EddystoneUidBeacon.create(uuid, advertiseTxPowerLevel, measuredTxPower);
                }
            }
        }

        // An explicit UUID type whose data failed UUID_PATTERN fails this check too and falls
        // through to the error log.
        if (maybeEddystoneUrlType(beaconType)) {
            if (EddystoneUrlBeacon.EDDYSTONE_URL_PATTERN.matcher(data).matches()) {
                if (beaconType.isEmpty()) {
                    beaconType = TYPE_EDDYSTONE_URL;
                }
                Log.d(TAG, "create BLE beacon: type = " + beaconType + ", data = " + data);
                if (beaconType.equals(TYPE_EDDYSTONE_URL)) {
                    return EddystoneUrlBeacon.create(data, advertiseTxPowerLevel, measuredTxPower);
                }
            }
        }

        Log.e(TAG, "malformed BLE beacon: type = " + beaconType + ", data = " + data);
        return null;
    }

    /**
     * Only these four names are recognised for the JSON "txPowerLevel".
     */
    private static final Map<String, Integer> TX_POWER_LEVEL_MAP = new HashMap<>();
    static {
        TX_POWER_LEVEL_MAP.put("ultralow", AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);
        TX_POWER_LEVEL_MAP.put("low", AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
        TX_POWER_LEVEL_MAP.put("medium", AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        TX_POWER_LEVEL_MAP.put("high", AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
    }

    private static final Map<Integer, Integer> DEFAULT_MEASURED_TX_POWER_MAP = new HashMap<>();
    static {
        // Defaults per level, used when an entry has no "measuredTxPower".
        DEFAULT_MEASURED_TX_POWER_MAP.put(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, -86);
        DEFAULT_MEASURED_TX_POWER_MAP.put(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, -76);
        DEFAULT_MEASURED_TX_POWER_MAP.put(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, -66);
        DEFAULT_MEASURED_TX_POWER_MAP.put(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, -56);

        // The measured Tx power for each Tx power level can be specified via the read-only
        // property, ro.ble.measured_tx_power, as:
        //
        // "measured Tx power at ultralow level" + "," +
        // "measured Tx power at low level" + "," +
        // "measured Tx power at medium level" + "," +
        // "measured Tx power at high level"
        //
        // Empty entries keep the default value. For example:
        //
        // ro.ble.measured_tx_power = -85,-75,-65,-55
        //
        final String[] measuredTxPowerStrs =
                SystemPropertiesCompat.get("ro.ble.measured_tx_power").split(",");
        // Entry i overrides key i, which lines up with the level constants because ultralow
        // through high are 0 to 3; an entry that is not an integer keeps its default through the
        // empty catch.
        for (int i = 0; i < measuredTxPowerStrs.length; ++i) {
            try {
                if (!measuredTxPowerStrs[i].isEmpty()) {
                    DEFAULT_MEASURED_TX_POWER_MAP.put(i, Integer.parseInt(measuredTxPowerStrs[i]));
                }
            } catch (final Exception e) {}
        }
    }

    // Tracks the advertising state of the enclosing beacon.
    class Callback extends AdvertiseCallback {
        Callback() {}

        @Override
        public void onStartSuccess(final AdvertiseSettings advertiseSettingsInEffect) {
            Log.d(TAG, String.format("%s: onStartSuccess", BleBeacon.this));

            // Called by the platform once advertising runs; keeps the settings the platform
            // actually applied.
            mState = State.STARTED;
            mErrorCode = 0;
            mAdvertiseSettingsInEffect = advertiseSettingsInEffect;
        }

        @Override
        public void onStartFailure(final int errorCode) {
            Log.d(TAG, String.format("%s: onStartFailure: errorCode = %d", BleBeacon.this, errorCode));

            // Called by the platform, or posted by BleAdvertiser when no advertiser exists; a
            // later start is allowed from this state.
            mState = State.ERROR_STOPPED;
            mErrorCode = errorCode;
            mAdvertiseSettingsInEffect = null;
        }

        /**
         * Not a platform callback; BleAdvertiser calls it before the platform start request.
         */
        void onStarting() {
            mState = State.STARTING;
        }

        /**
         * Not a platform callback; BleAdvertiser posts it after asking the platform to stop, and
         * it restores the initial state.
         */
        public void onStop() {
            Log.d(TAG, String.format("%s: onStop", BleBeacon.this));

            mState = State.STOPPED;
            mErrorCode = 0;
            mAdvertiseSettingsInEffect = null;
        }
    }
}
