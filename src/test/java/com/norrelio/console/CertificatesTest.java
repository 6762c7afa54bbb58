package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The device's certificates through /v2/security/certs. */
public class CertificatesTest extends BootedDevice {
	private static final String CERTS = "/v2/security/certs/";

	@Test
	public void aCertificateIsInsertedQueriedAndDeleted() throws Exception {
		adapi("POST", CERTS + "insert", "{\"name\":\"wifi\",\"request\":{\"subject\":\"CN=lobby\"},"
				+ "\"key\":{\"algorithm\":\"RSA\",\"size\":2048},\"usages\":[\"WIFI\"]}");
		JSONObject wifi = new JSONObject(adapi("POST", CERTS + "query", "{\"name\":\"wifi\"}").substring(4));
		assertEquals("CN=lobby", wifi.getJSONObject("request").getString("subject"));
		assertEquals(2048, wifi.getJSONObject("key").getInt("size"));
		assertEquals("[\"WIFI\"]", wifi.getJSONArray("usages").toString());
		assertEquals("RESET", wifi.getString("state"));
		adapi("POST", CERTS + "delete", "{\"name\":\"wifi\"}");
		assertEquals("200 null", adapi("POST", CERTS + "query", "{\"name\":\"wifi\"}"));
		assertEquals("200 []", adapi("POST", CERTS + "list", "{}"));
	}

	@Test
	public void restrictedNamesAreRefused() throws Exception {
		assertEquals("200 null", adapi("POST", CERTS + "insert", "{\"name\":\"adapi:wifi\"}"));
		assertEquals("200 []", adapi("POST", CERTS + "list", "{}"));
	}
}
