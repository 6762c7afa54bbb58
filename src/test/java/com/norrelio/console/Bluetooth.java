/*
 * Shadows BluetoothAdapter and BluetoothLeAdvertiser. start clears the record and puts the adapter
 * in the off state. The adapter shadow steps through the TURNING states and posts one broadcast
 * for each actual change. The advertiser shadow first forwards each call to the framework's own
 * method through a Direct reflector, then records and prints what hex encodes. hex rebuilds the AD
 * structures from the AdvertiseData fields in a fixed order: device name, manufacturer data, TX
 * power, service UUIDs grouped by size, then service data.
 */
package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothUuid;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in: the device's Bluetooth LE radio. The device has FEATURE_BLUETOOTH_LE and its
 * adapter starts off; enable()/disable() change the state and broadcast ACTION_STATE_CHANGED as
 * Android does, and each advertisement that the app starts or stops prints one line with the
 * advertising data as the radio sends it (AD structures, in hex), also kept in ADVERTISED.
 */
public class Bluetooth {
	/** The advertising data of each advertisement started since the boot, in hex, as printed. */
	static final List<String> ADVERTISED = new CopyOnWriteArrayList<>();

	/**
	 * Clears whatever earlier runs recorded and puts the adapter back to off, so a later enable()
	 * prints and broadcasts again.
	 */
	public static void start() {
		ADVERTISED.clear();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
				.setState(BluetoothAdapter.STATE_OFF);
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		/**
		 * Applies the states in order and skips any that equal the current state, so enabling an
		 * adapter that is already on broadcasts nothing. From off, enable() broadcasts off to
		 * turning on, then turning on to on.
		 */
		private void change(int... states) {
			for (int state : states) {
				int previous = getState();
				if (previous == state) continue;
				setState(state);
				Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state);
				// Each posted broadcast carries its own intent built inside the loop, so the two
				// steps report distinct previous and new states. Posting defers receivers until
				// after enable() or disable() has returned.
				new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
			}
		}

		@Implementation
		protected boolean enable() {
			// Checked before change(), so the line is printed only when the adapter was not
			// already on.
			if (getState() != BluetoothAdapter.STATE_ON) System.out.println("Device: Bluetooth on");
			change(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
			return true;
		}

		@Implementation
		protected boolean disable() {
			// Same check as enable(): the line is printed only when the adapter was not already
			// off.
			if (getState() != BluetoothAdapter.STATE_OFF) System.out.println("Device: Bluetooth off");
			change(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
			return true;
		}
	}

	@Implements(BluetoothLeAdvertiser.class)
	public static class Advertiser extends ShadowBluetoothLeAdvertiser {
		/**
		 * The framework object this shadow belongs to, needed to call its own methods through the
		 * reflector.
		 */
		@RealObject
		private BluetoothLeAdvertiser mRealObject;

		@Implementation
		protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse,
				AdvertiseCallback callback) {
			// Calls the framework's own startAdvertising, not this shadow, so the call does not
			// recurse. If that call throws, nothing is recorded or printed.
			reflector(Real.class, mRealObject).startAdvertising(settings, advertiseData, scanResponse, callback);
			// Only the advertising data is recorded; the scan response is printed but not kept.
			ADVERTISED.add(hex(advertiseData));
			System.out.println("Device: BLE advertise " + hex(advertiseData)
					+ (scanResponse != null ? ", scan response " + hex(scanResponse) : ""));
		}

		@Implementation
		protected void stopAdvertising(AdvertiseCallback callback) {
			// Forwarded first as well, so the stop line is printed only after the framework call
			// returns.
			reflector(Real.class, mRealObject).stopAdvertising(callback);
			System.out.println("Device: BLE advertising stopped");
		}
	}

	@ForType(BluetoothLeAdvertiser.class)
	interface Real {
		@Direct
		void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse,
				AdvertiseCallback callback);

		@Direct
		void stopAdvertising(AdvertiseCallback callback);
	}

	/**
	 * Writes one AD structure: a length byte that counts the type byte plus all parts, then the
	 * type, then the parts. For an iBeacon manufacturer field, 2 id bytes + 23 data bytes + 1 type
	 * byte = 26, written as 0x1a.
	 */
	private static void field(ByteArrayOutputStream out, int type, byte[]... parts) {
		int length = 1;
		for (byte[] part : parts) length += part.length;
		out.write(length);
		out.write(type);
		for (byte[] part : parts) out.write(part, 0, part.length);
	}

	/** The advertising data as the Bluetooth stack puts it on the air. */
	static String hex(AdvertiseData data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The name is taken from the adapter when encoding happens, not from the AdvertiseData.
		if (data.getIncludeDeviceName()) {
			field(out, 0x09, RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
					.getName().getBytes());
		}
		SparseArray<byte[]> manufacturer = data.getManufacturerSpecificData();
		for (int i = 0; i < manufacturer.size(); i++) {
			int id = manufacturer.keyAt(i);
			// The company id is written low byte first, so 0x004c becomes the bytes 4c 00.
			field(out, 0xff, new byte[] {(byte) id, (byte) (id >> 8)}, manufacturer.valueAt(i));
		}
		// A level byte of 0 is written whenever the data asks for TX power.
		if (data.getIncludeTxPowerLevel()) field(out, 0x0a, new byte[] {0});
		List<byte[]> uuids16 = new ArrayList<>(), uuids32 = new ArrayList<>(), uuids128 = new ArrayList<>();
		// UUIDs are grouped by the size uuidToBytes returns, 2, 4 or 16 bytes, so that each size
		// forms one list structure of its own type.
		for (ParcelUuid uuid : data.getServiceUuids()) {
			byte[] bytes = BluetoothUuid.uuidToBytes(uuid);
			(bytes.length == 2 ? uuids16 : bytes.length == 4 ? uuids32 : uuids128).add(bytes);
		}
		if (!uuids16.isEmpty()) field(out, 0x03, uuids16.toArray(new byte[0][]));
		if (!uuids32.isEmpty()) field(out, 0x05, uuids32.toArray(new byte[0][]));
		if (!uuids128.isEmpty()) field(out, 0x07, uuids128.toArray(new byte[0][]));
		for (Map.Entry<ParcelUuid, byte[]> service : data.getServiceData().entrySet()) {
			byte[] uuid = BluetoothUuid.uuidToBytes(service.getKey());
			// The type follows the UUID size: 0x16 for 2 bytes, 0x20 for 4, and 0x21 for 16. The
			// UUID comes first, then the service data.
			field(out, uuid.length == 2 ? 0x16 : uuid.length == 4 ? 0x20 : 0x21, uuid, service.getValue());
		}
		StringBuilder hex = new StringBuilder();
		// %02x on a Byte prints its unsigned value, so -59 becomes c5. Each byte gives exactly two
		// lowercase digits.
		for (byte b : out.toByteArray()) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
