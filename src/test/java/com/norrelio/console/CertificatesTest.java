/*
 * Drives the certificate endpoints under /v2/security/certs as the admin, on a device booted with
 * the Enterprise factory defaults. Each reply is the status code, a space and a body, so the first
 * four characters are cut before the JSON is parsed. enroll inserts a certificate "vpn" whose
 * provider is the SCEP server on ScepServerStandIn.PORT, asks for its enrolment and polls query
 * until the state leaves ENROLLING and SYNCING. The tests then check the state, the keystore entry
 * and the error the server's refusal leaves.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The device's certificates through /v2/security/certs, on an Enterprise device (SCEP client enabled). */
@Device.Property(name = "ro.adapi.factoryDefaults", value = "Enterprise")
public class CertificatesTest extends BootedDevice {
	private static final String CERTS = "/v2/security/certs/";

	private static JSONObject query(String name) throws Exception {
		// The name goes into the JSON unescaped, so it must hold no quote; a name with no
		// certificate answers "200 null", which this constructor cannot parse as an object.
		return new JSONObject(adapi("POST", CERTS + "query", "{\"name\":\"" + name + "\"}").substring(4));
	}

	/** Inserts a certificate of the SCEP stand-in, enrols it with the password and waits until the enrolment ends. */
	private static JSONObject enroll(String password) throws Exception {
		adapi("POST", CERTS + "insert", "{\"name\":\"vpn\",\"request\":{\"subject\":\"CN=lobby,O=Norrelio\"},"
				+ "\"provider\":{\"type\":\"SCEP\",\"url\":\"http://127.0.0.1:" + ScepServerStandIn.PORT + "/scep\"}}");
		adapi("POST", CERTS + "enroll", "{\"name\":\"vpn\",\"password\":\"" + password + "\"}");
		// The supplier cannot throw a checked exception, so a failed query becomes an
		// AssertionError that ends the test at once; after 30 seconds waitFor fails with "timed
		// out".
		waitFor(() -> {
			try {
				String state = query("vpn").getString("state");
				return !state.equals("ENROLLING") && !state.equals("SYNCING");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 30000);
		// Queried once more so the caller gets the state the loop ended on.
		return query("vpn");
	}

	@Test
	public void aCertificateIsInsertedQueriedAndDeleted() throws Exception {
		adapi("POST", CERTS + "insert", "{\"name\":\"wifi\",\"request\":{\"subject\":\"CN=lobby\"},"
				+ "\"key\":{\"algorithm\":\"RSA\",\"size\":2048},\"usages\":[\"WIFI\"]}");
		JSONObject wifi = query("wifi");
		assertEquals("CN=lobby", wifi.getJSONObject("request").getString("subject"));
		assertEquals(2048, wifi.getJSONObject("key").getInt("size"));
		assertEquals("[\"WIFI\"]", wifi.getJSONArray("usages").toString());
		// An inserted certificate that was never enrolled is in state RESET.
		assertEquals("RESET", wifi.getString("state"));
		adapi("POST", CERTS + "delete", "{\"name\":\"wifi\"}");
		// Called through adapi and not query, because a deleted name answers JSON null rather than
		// an object.
		assertEquals("200 null", adapi("POST", CERTS + "query", "{\"name\":\"wifi\"}"));
		assertEquals("200 []", adapi("POST", CERTS + "list", "{}"));
	}

	@Test
	public void restrictedNamesAreRefused() throws Exception {
		// A name with the "adapi:" prefix is refused: insert answers null and nothing is listed
		// afterwards.
		assertEquals("200 null", adapi("POST", CERTS + "insert", "{\"name\":\"adapi:wifi\"}"));
		assertEquals("200 []", adapi("POST", CERTS + "list", "{}"));
	}

	@Test
	public void aCertificateIsEnrolledAtTheScepServer() throws Exception {
		JSONObject vpn = enroll(ScepServerStandIn.CHALLENGE_PASSWORD);
		assertEquals("ENROLLED", vpn.getString("state"));
		JSONObject keystore = vpn.getJSONObject("details").getJSONArray("keystore").getJSONObject(0);
		assertEquals("IN_USE", keystore.getString("status"));
		// issued by the CA for the request's subject
		assertEquals("CN=lobby,O=Norrelio", keystore.getString("subject"));
		assertEquals("CN=Console SCEP CA (throw-away)", keystore.getString("issuer"));
	}

	@Test
	public void anEnrolmentTheServerRefusesEndsInError() throws Exception {
		// Any password other than ScepServerStandIn.CHALLENGE_PASSWORD makes the server refuse,
		// leaving the failInfo badRequest and an empty keystore.
		JSONObject vpn = enroll("guess");
		assertEquals("ERROR", vpn.getString("state"));
		assertEquals("badRequest", vpn.getJSONObject("details").getJSONObject("taskState").getJSONObject("error")
				.getString("failInfo"));
		assertEquals(0, vpn.getJSONObject("details").getJSONArray("keystore").length());
	}
}
