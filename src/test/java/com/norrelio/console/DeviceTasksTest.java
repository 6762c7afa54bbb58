/*
 * Posts the notify and reboot tasks as the admin and checks their effects through what Robolectric
 * records: notified() filters the app's sent broadcasts for ACTION_NOTIFY and returns their
 * "params" extras in order, and the reboot test reads the reasons the PowerManager shadow
 * recorded.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** Device tasks of the ADAPI (/v2/task/...). */
public class DeviceTasksTest extends BootedDevice {

	private static List<String> notified() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.norrelio.player.ACTION_NOTIFY".equals(i.getAction()))
				.map(i -> i.getStringExtra("params")).collect(Collectors.toList());
	}

	@Test
	public void notifyIsBroadcastOncePerMessageId() throws Exception {
		String first = "{\"messageId\":\"m-1\",\"smilEvent\":\"play\"}";
		String second = "{\"messageId\":\"m-2\",\"smilEvent\":\"stop\"}";
		// The first body goes twice: both sends answer 200, yet a repeated messageId is broadcast
		// only once, so two broadcasts are expected.
		for (String body : new String[] {first, first, second}) {
			assertEquals("200 ", adapi("POST", "/v2/task/notify", body));
		}
		List<String> params = notified();
		assertEquals(2, params.size());
		// Compared with the body reparsed and written back by JSONObject, so only the JSON
		// content, not the spacing, has to match.
		assertEquals(new JSONObject(first).toString(), params.get(0));
		assertEquals(new JSONObject(second).toString(), params.get(1));
	}

	@Test
	public void notifyIsForThisPlayerAndByPostOnly() throws Exception {
		// The one playerId is refused with 400 and the other accepted; GET is refused too, so only
		// the accepted POST is broadcast.
		assertEquals("400 ", adapi("POST", "/v2/task/notify", "{\"playerId\":\"00000002-ffff-4000-8000-000000000000\"}"));
		assertEquals("400 ", adapi("GET", "/v2/task/notify", null));
		assertEquals("200 ", adapi("POST", "/v2/task/notify", "{\"playerId\":\"00000002-0123-4000-8000-456789ABCDEF\"}"));
		assertEquals(1, notified().size());
	}

	@Test
	public void rebootReachesTheDevice() throws Exception {
		// The task answers 200 with an empty object; the power manager shadow then holds the one
		// reason "deviceowner".
		assertEquals("200 {}", adapi("POST", "/v2/task/reboot", null));
		// the device owner's reboot, as the device's power manager received it
		assertEquals(List.of("deviceowner"), shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(PowerManager.class)).getRebootReasons());
	}
}
