/*
 * Creates an app setting through the ADAPI REST calls, then logs in as admin with the client SDK
 * and checks that AppSettings returns the stored default rather than its fallback.
 */
package com.norrelio.adapi.android;

import static org.junit.Assert.assertEquals;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.console.BootedDevice;

import org.junit.Test;

/** The client SDK against the running service: AdapiClient's login, then AppSettings reads a setting. */
public class ClientSdkTest extends BootedDevice {

	@Test
	public void loginThenAppSettingsReadsTheStoredValue() throws Exception {
		adapi("POST", "/v2/app/settings/new", "{\"key\":\"player\"}");
		// The setting's default "loud" is the value the test expects back; "quiet" would mean the
		// lookup found nothing.
		adapi("POST", "/v2/app/settings/player/new", "{\"settings\":[{\"name\":\"volume\",\"default\":\"loud\"}]}");
		AdapiClient client = new AdapiClient();
		assertEquals("loud", user(() -> {
			client.setGrantType(AdapiContext.GrantType.PASSWORD);
			client.setUserCredentials("admin", "");
			client.login();
			return AppSettings.getString(client, "player", "volume", "quiet");
		}));
	}
}
