/*
 * Round-trips proxy options through ProxyAuthenticatorOptionsCompat.fromJSONObject and
 * toJSONObject and checks what survives. The host-and-port form must keep its port, its exclusion
 * list in order, and its user name. The PAC-file form must keep the PAC URL and come back with no
 * host key.
 */
package com.norrelio.compat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The global proxy options (net.global.proxy) keep the upstream proxy through their JSON form. */
@RunWith(RobolectricTestRunner.class)
public class ProxyAuthenticatorOptionsCompatTest {

	@Test
	public void keepsUpstreamProxyThroughJSON() throws Exception {
		JSONObject out = ProxyAuthenticatorOptionsCompat.fromJSONObject(new JSONObject(
				"{\"host\":\"proxy.corp.example\",\"port\":8080,"
				+ "\"exclusionList\":[\"*.corp.example\",\"localhost\"],\"username\":\"alice\"}"))
				.toJSONObject();
		assertEquals("proxy.corp.example", out.getString("host"));
		assertEquals(8080, out.getInt("port"));
		// The comparison is on the array's JSON text, so both entries must keep their order and
		// spelling.
		assertEquals("[\"*.corp.example\",\"localhost\"]", out.getJSONArray("exclusionList").toString());
		assertEquals("alice", out.getString("username"));

		out = ProxyAuthenticatorOptionsCompat.fromJSONObject(
				new JSONObject("{\"pacFileUrl\":\"http://wpad.corp.example/proxy.pac\"}")).toJSONObject();
		assertEquals("http://wpad.corp.example/proxy.pac", out.getString("pacFileUrl"));
		// An input with only a PAC URL must not gain a host when written out.
		assertFalse(out.has("host"));
	}
}
