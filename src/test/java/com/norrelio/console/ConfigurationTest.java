package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The device's configuration: import, commit and export of user preferences. */
public class ConfigurationTest extends BootedDevice {

	private static JSONObject post(String func, String json) throws Exception {
		return new JSONObject(adapi("POST", "/v2/task/" + func, json).substring(4));
	}

	/** The exported value of a preference, or null. */
	private static Object exported(String name) throws Exception {
		JSONArray prefs = post("exportConfiguration", "{}").getJSONArray("userPref");
		for (int i = 0; i < prefs.length(); i++) {
			if (name.equals(prefs.getJSONObject(i).getString("name"))) return prefs.getJSONObject(i).opt("value");
		}
		return null;
	}

	/** An imported player name and time zone, once committed, are exported; a wrong commitId is refused. */
	@Test
	public void importCommitExport() throws Exception {
		String commitId = post("importConfiguration",
				"{\"userPref\":{\"info.playerName\":\"Lobby\",\"time.timeZone\":\"Europe/Paris\"}}").getString("commitId");
		assertFalse(commitId.isEmpty());
		assertEquals("commit id not valid", post("commitConfiguration", "{\"commitId\":\"x" + commitId + "\"}").getString("error"));
		assertEquals("Etc/UTC", exported("time.timeZone"));
		assertEquals(commitId, post("commitConfiguration", "{\"commitId\":\"" + commitId + "\"}").getString("commitId"));
		long end = System.currentTimeMillis() + 10000;
		while (!"Europe/Paris".equals(exported("time.timeZone")) && System.currentTimeMillis() < end) Device.idle(100);
		assertEquals("Europe/Paris", exported("time.timeZone"));
		assertEquals("Lobby", exported("info.playerName"));
	}

	/** An unknown time zone is dropped from the import, and an import that changes nothing stages nothing. */
	@Test
	public void importFiltersAndStagesOnlyChanges() throws Exception {
		JSONObject imported = post("importConfiguration", "{\"userPref\":{\"time.timeZone\":\"Mars/Olympus\"}}");
		assertEquals(JSONObject.NULL, imported.getJSONArray("userPref").getJSONObject(0).get("value"));
		assertEquals("", imported.getString("commitId"));
		assertEquals("", post("importConfiguration", "{\"userPref\":{\"time.timeZone\":\"Etc/UTC\"}}").getString("commitId"));
		assertEquals("commit id not valid", post("commitConfiguration", "{\"commitId\":\"\"}").getString("error"));
	}

	/** A configured Wi-Fi network without a key is exported as OPEN, also once sent back as listed. */
	@Test
	public void anOpenWifiNetworkIsExportedAsOpen() throws Exception {
		adapi("POST", "/v2/android.net.wifi.WifiManager/addNetwork", "{\"SSID\":\"\\\"lobby\\\"\",\"allowedKeyManagement\":1}");
		assertEquals("OPEN", exported("net.wifi.authentication"));
		String wifi = "/v2/android.net.wifi.WifiManager/";
		JSONObject listed = new JSONArray(adapi("POST", wifi + "getConfiguredNetworks", null).substring(4)).getJSONObject(0);
		adapi("POST", wifi + "updateNetwork", listed.toString());
		assertEquals("OPEN", exported("net.wifi.authentication"));
	}

	/** A USB drive with a config.xml: its userPref values are imported. */
	@Test
	public void configXmlOfAMountedUsbDriveIsImported() throws Exception {
		File drive = Files.createTempDirectory("usb").toFile();
		Files.writeString(new File(drive, "config.xml").toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n"
				+ "  <userPref name=\"info.playerName\" value=\"Hall 7\"/>\n</config>\n");
		System.setProperty("device.usb", drive.getPath());
		try {
			long end = System.currentTimeMillis() + 60000;
			while (!"Hall 7".equals(exported("info.playerName")) && System.currentTimeMillis() < end) Device.idle(100);
			assertEquals("Hall 7", exported("info.playerName"));
		} finally {
			Files.delete(new File(drive, "config.xml").toPath());
			Files.delete(drive.toPath());
			Device.idle(100);
			System.clearProperty("device.usb");
		}
	}
}
