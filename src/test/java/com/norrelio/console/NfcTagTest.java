package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The content's NFC tag, read by a reader through the NFC controller (host card emulation). */
public class NfcTagTest extends BootedDevice {
	private Messenger mService;
	private String mResponse;

	/** Binds the tag service as the NFC controller does when a reader comes into the field. */
	private void bindTagService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, NfcTagApduService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = new Messenger(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor(() -> mService != null, 5000);
	}

	/** Sends a command APDU to the tag service as the NFC controller does; the response APDU in hex. */
	private String exchange(String command) throws Exception {
		mResponse = null;
		Message message = Message.obtain(null, 0); // HostApduService.MSG_COMMAND_APDU
		Bundle data = new Bundle();
		data.putByteArray("data", Hex.decodeHex(command));
		message.setData(data);
		message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
			mResponse = Hex.encodeHexString(reply.getData().getByteArray("data")).toUpperCase();
			return true;
		}));
		mService.send(message);
		waitFor(() -> mResponse != null, 2000);
		return mResponse;
	}

	@Test
	public void readerReadsTheNdefMessageOfTheContentsUriTag() throws Exception {
		String uri = "norrelio.example/menu";
		assertTrue(adapi("POST", "/v2/app/start", "{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://signage.example/\","
				+ "\"nfcTag\":{\"records\":[{\"data\":\"https://" + uri + "\"}]}}").startsWith("200 "));
		assertTrue(adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}").startsWith("200 "));
		bindTagService();
		// one record, well-known type "U", URI prefix 04 ("https://")
		String ndef = "D101" + String.format("%02X", uri.length() + 1) + "5504"
				+ Hex.encodeHexString(uri.getBytes(StandardCharsets.US_ASCII)).toUpperCase();
		String nlen = String.format("%04X", ndef.length() / 2);
		waitFor(() -> {
			try {
				// SELECT the NDEF application by name, then the NDEF file by id, then READ BINARY its length
				return exchange("00A4040007D276000085010100").equals("9000") && exchange("00A4000C02E104").equals("9000")
						&& exchange("00B0000002").equals(nlen + "9000");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		assertEquals(ndef + "9000", exchange("00B00002" + nlen.substring(2)));
	}

	@Test
	public void commandsOutOfOrderOrUnknownAreRefusedWithTheirStatusWords() throws Exception {
		bindTagService();
		assertEquals("9400", exchange("00B0000002")); // READ BINARY before a file is selected
		assertEquals("6A82", exchange("00A4000C02E104")); // SELECT FILE before the application
		assertEquals("6A82", exchange("00A4040007D276000085010200")); // another application
		assertEquals("9000", exchange("00A4040007D276000085010100"));
		assertEquals("6A82", exchange("00A4000C02E105")); // a file the application lacks
		assertEquals("6E00", exchange("80A4040007D276000085010100")); // a class other than 00
		assertEquals("6700", exchange("00B0")); // too short
	}
}
