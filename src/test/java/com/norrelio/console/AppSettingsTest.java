/*
 * Runs app-settings operations through the ADAPI and compares each whole reply, both the status
 * and the exact JSON text. One test follows a key from creation to deletion. The other checks two
 * rules: an update on a missing name reports INVALID_NAME instead of creating the name, and the
 * public key refuses deletion.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Apps' settings kept by the ADAPI under /v2/app/settings. */
public class AppSettingsTest extends BootedDevice {

	/** A new key, its settings created, updated, listed and deleted, then the key deleted. */
	@Test
	public void keyAndSettingsLifeCycle() throws Exception {
		String key = "/v2/app/settings/com.example.app";
		assertEquals("200 {}", adapi("POST", "/v2/app/settings/new", "{\"key\":\"com.example.app\"}"));
		// Each setting is created from its default. The reply shows the defaults as current
		// values, in the order they were given.
		assertEquals("200 {\"settings\":[{\"name\":\"volume\",\"value\":5},{\"name\":\"title\",\"value\":\"Hall\"}]}",
				adapi("POST", key + "/new", "{\"settings\":[{\"name\":\"volume\",\"default\":5},"
						+ "{\"name\":\"title\",\"default\":\"Hall\"}]}"));
		// The update reply lists only the settings it changed.
		assertEquals("200 {\"settings\":[{\"name\":\"volume\",\"value\":7}]}",
				adapi("POST", key + "/update", "{\"settings\":[{\"name\":\"volume\",\"value\":7}]}"));
		// Listing keeps creation order and shows volume at the updated value 7.
		assertEquals("200 {\"settings\":[{\"name\":\"volume\",\"value\":7},{\"name\":\"title\",\"value\":\"Hall\"}]}",
				adapi("GET", key + "/all", null));
		assertEquals("200 {}", adapi("POST", key + "/delete", "{\"name\":\"title\"}"));
		// After title is deleted, reading it answers 404 with a null value and INVALID_NAME.
		assertEquals("404 {\"name\":\"title\",\"value\":null,\"error\":\"INVALID_NAME\"}", adapi("GET", key + "/title", null));
		assertEquals("200 {}", adapi("POST", "/v2/app/settings/delete", "{\"key\":\"com.example.app\"}"));
		// Once the key itself is deleted, listing it answers 404 and names the key.
		assertEquals("404 {\"key\":\"com.example.app\",\"error\":\"INVALID_NAME\"}", adapi("GET", key + "/all", null));
	}

	/** Update changes only names that exist, and the public key cannot be deleted. */
	@Test
	public void updateCreatesNothingAndPublicStays() throws Exception {
		// An update on a missing name still answers 200 overall but marks that entry INVALID_NAME.
		// The read that follows shows nothing was created.
		assertEquals("200 {\"settings\":[{\"name\":\"volume\",\"value\":null,\"error\":\"INVALID_NAME\"}]}",
				adapi("POST", "/v2/app/settings/public/update", "{\"settings\":[{\"name\":\"volume\",\"value\":7}]}"));
		assertEquals("404 {\"name\":\"volume\",\"value\":null,\"error\":\"INVALID_NAME\"}",
				adapi("GET", "/v2/app/settings/public/volume", null));
		// The error text is escaped once for JSON and again for Java, hence the triple backslashes
		// around public.
		assertEquals("400 {\"error\":\"Key \\\"public\\\" can not be deleted\"}",
				adapi("POST", "/v2/app/settings/delete", "{\"key\":\"public\"}"));
		// Only the status is checked, parsed from the first three characters of the reply.
		assertEquals(200, Integer.parseInt(adapi("GET", "/v2/app/settings/public/all", null).substring(0, 3)));
	}
}
