/*
 * Reads JSON replies from the app's /v2 API through BootedDevice's adapi. The first test checks
 * model, player and storage information against Device.IDENTITY and the runner's folders. Another
 * checks the service policy and a licence activation that falls back to TRIAL. A third finds
 * screen lock and unlock events in the event log. The last has the signage service's binder write
 * a bug report and checks its sections.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Environment;

import com.norrelio.adapi.ISignageService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device's system info, service policy and licence, event log and bug report. */
public class SystemTest extends BootedDevice {

	/**
	 * Drops the four-character "200 " status prefix that adapi puts before the body.
	 */
	private static JSONObject json(String reply) throws Exception {
		return new JSONObject(reply.substring(4));
	}

	/** Model and player come from the device's identity, storage sizes from its disks. */
	@Test
	public void systemInfoDescribesTheDevice() throws Exception {
		assertEquals(Device.IDENTITY.getProperty("ro.adapi.modelName"),
				json(adapi("GET", "/v2/system/modelInfo", null)).getString("modelName"));
		JSONObject player = json(adapi("GET", "/v2/system/playerInfo", null));
		String androidId = Device.IDENTITY.getProperty("android_id");
		// The player id is built from android_id; for "0123456789abcdef" it is
		// "00000002-0123-4000-8000-456789abcdef": the first four characters, then the remaining
		// twelve.
		assertEquals("00000002-" + androidId.substring(0, 4) + "-4000-8000-" + androidId.substring(4),
				player.getString("playerId"));
		assertEquals(Device.IDENTITY.getProperty("ro.adapi.serialNumber"), player.getString("serialNumber"));
		JSONArray storage = new JSONArray(adapi("GET", "/v2/system/storageInfo", null).substring(4));
		File data = RuntimeEnvironment.getApplication().getDataDir();
		// Entry 0 is the data disk, whose StatFs figures come from the app's data folder through
		// Storage.Stat, so its capacity equals that folder's total space.
		assertEquals(data.getTotalSpace(), storage.getJSONObject(0).getLong("capacity"));
		// Free space changes between calls, so it is only checked to be positive.
		assertTrue(storage.getJSONObject(0).getLong("freeSpace") > 0);
		assertEquals(Environment.getExternalStorageDirectory().getTotalSpace(), storage.getJSONObject(1).getLong("capacity"));
	}

	/** The policy of a device owner; activation is refused by the licence server, back to TRIAL. */
	@Test
	public void policyAndLicenceActivation() throws Exception {
		JSONObject policy = json(adapi("GET", "/v2/service/policy", null));
		assertEquals("POLICY_STATE_ENABLED", policy.getString("deviceManagement"));
		assertEquals("POLICY_STATE_ENFORCED", policy.getString("signageService"));
		assertEquals("POLICY_STATE_ENABLED", policy.getString("remoteManagement"));
		// Activation answers ACTIVATING at once; the refusal arrives later and is polled for
		// below.
		assertEquals("ACTIVATING", json(adapi("POST", "/v2/service/license/activate", "{}")).getString("state"));
		String state;
		// The status is polled for at most 20 seconds; the do-while makes at least one query even
		// when the deadline has already passed.
		long end = System.currentTimeMillis() + 20000;
		do {
			state = json(adapi("GET", "/v2/service/license/status", null)).getString("state");
		} while ("ACTIVATING".equals(state) && System.currentTimeMillis() < end);
		assertEquals("TRIAL", state);
		// The log line from LicenseManagerService shows that the licence server refused, not that
		// the wait ran out.
		assertTrue(ShadowLog.getLogsForTag("LicenseManagerService").stream()
				.anyMatch(log -> "cannot get license token".equals(log.msg)));
	}

	/** The device locked and unlocked come back from the event log queried by type. */
	@Test
	public void lockAndUnlockAreLogged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The keyguard is set locked before SCREEN_OFF is broadcast, so code that checks
		// KeyguardManager on that broadcast finds the device locked.
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.idle(0);
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		List<Integer> categories = new ArrayList<>();
		long end = System.currentTimeMillis() + 10000;
		// The log is queried again for up to 10 seconds until three events are present. The list
		// is cleared on each round, so the assertion sees only the latest query.
		while (categories.size() < 3 && System.currentTimeMillis() < end) {
			JSONArray events = json(adapi("POST", "/v2/system/logs/query",
					"{\"type\":\"ADAPI_EVENT_LOG\",\"ascending\":true}")).optJSONArray("events");
			categories.clear();
			for (int i = 0; events != null && i < events.length(); i++) {
				categories.add(events.getJSONObject(i).getInt("category"));
			}
		}
		// 1: the log started, 3: locked, 4: unlocked
		assertEquals(List.of(1, 3, 4), categories);
	}

	/** A bug report asked through the service's binder writes ADAPI.txt with its sections. */
	@Test
	public void bugReportWritesTheAdapiDump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ISignageService service = signageService();
		File dir = new File(app.getCacheDir(), "report");
		user(() -> {
			service.saveBugReport(dir.getPath());
			return null;
		});
		String dump = new String(Files.readAllBytes(new File(dir, "ADAPI.txt").toPath()));
		for (String api : new String[] {"/v2/system/modelInfo", "/v2/service/policy", "/v2/task/exportConfiguration",
				"/v2/system/logs/query"}) {
			// The api path is the assertion message, so a failure names the missing "# ADAPI:
			// <path>" section header.
			assertTrue(api, dump.contains("# ADAPI: " + api + "\n"));
		}
		// The model name must appear in the dump as a pretty-printed JSON pair with a space after
		// the colon.
		assertTrue(dump.contains("\"modelName\": \"" + Device.IDENTITY.getProperty("ro.adapi.modelName") + "\""));
	}
}
