/*
 * Covers BleBeacon.create and one case of BleAdvertiser. create picks a beacon subclass from the
 * "data" text of a JSON object. The local helper passes no "type", so the kind is inferred from
 * the data alone. The advertiser test checks a stop that arrives before the platform has run the
 * start.
 */
package com.norrelio.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** BLE advertising builds each beacon of the content from its JSON, and starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class BleBeaconTest {

    private static final String UUID_TEXT = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private static BleBeacon create(String data) throws Exception {
        return BleBeacon.create(new JSONObject().put("data", data));
    }

    @Test
    public void infersTheBeaconTypeFromTheData() throws Exception {
        // A UUID followed by major and minor selects an iBeacon. The minor -1 is kept as its low
        // 16 bits, 65535 or 0xFFFF.
        BleBeacon ibeacon = create(UUID_TEXT + ",1,-1");
        assertTrue(ibeacon instanceof AppleIBeacon);
        assertEquals(0xFFFF, ((AppleIBeacon) ibeacon).getMinor());
        // A UUID alone gives an Eddystone UID beacon. A UUID with three numbers, spaces allowed
        // after the commas, gives an AltBeacon that keeps the parsed UUID.
        assertTrue(create(UUID_TEXT) instanceof EddystoneUidBeacon);
        BleBeacon alt = create(UUID_TEXT + ", 1, 2, 3");
        assertTrue(alt instanceof RadiusNetworkAltBeacon);
        assertEquals(UUID.fromString(UUID_TEXT), ((UuidBeacon) alt).getUuid());
        assertTrue(create("https://example.com/") instanceof UrlBeacon);
    }

    @Test
    public void aBeaconStoppedBeforeThePlatformAnswersIsStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is enabled first because the advertiser is handed this adapter and uses its
        // LE advertiser.
        adapter.enable();
        BleAdvertiser advertiser = new BleAdvertiser(context, new Handler(Looper.getMainLooper()), adapter);
        BleBeacon beacon = create(UUID_TEXT + ",1,2");
        // Start and stop are both issued before the main looper runs, so the start is still
        // pending when the stop arrives.
        advertiser.startAdvertising(beacon);
        advertiser.stopAdvertising(beacon);
        shadowOf(Looper.getMainLooper()).idle();
        // No request reached the advertiser, so the pending start was dropped rather than sent and
        // then stopped.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void rejectsDataOfAnotherType() throws Exception {
        // An explicit type that disagrees with the data yields null instead of a beacon of another
        // kind. Data whose first part is not a UUID yields null as well.
        assertNull(BleBeacon.create(new JSONObject().put("type", "eddystone-url").put("data", UUID_TEXT)));
        assertNull(create("not-a-uuid,1,2"));
    }
}
