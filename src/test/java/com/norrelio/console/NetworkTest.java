/*
 * Tests the player's network behaviour from outside: a UPnP search over UDP, a global proxy and an
 * SNTP clock source. The proxy and time server are set the way a management server sets them, an
 * import followed by a commit of its commitId, and their effects show up later, so the tests poll.
 * The time test runs its own one-shot SNTP responder on a loopback address and waits for the
 * device clock to match the time it sent.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The player on the network: UPnP discovery, the global proxy, the clock from a time server. */
public class NetworkTest extends BootedDevice {
	/**
	 * Seconds from 1900 to 1970, the NTP epoch offset: 70 years of 365 days plus 17 leap days is
	 * 25567 days, or 2,208,988,800 seconds.
	 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	/** Imports and commits a configuration as a management server does. */
	private static void importAndCommit(String userPref) throws Exception {
		String imported = adapi("POST", "/v2/task/importConfiguration", "{\"userPref\":" + userPref + "}");
		// The import only returns a commitId; the commit must name that same id, and its reply is
		// checked to echo it.
		String commitId = new JSONObject(imported.substring(4)).getString("commitId");
		String committed = adapi("POST", "/v2/task/commitConfiguration", "{\"commitId\":\"" + commitId + "\"}");
		assertTrue(committed, committed.startsWith("200 {\"commitId\":\"" + commitId + "\""));
	}

	@Test
	public void searchIsAnsweredWithTheDescriptionOfThisPlayer() throws Exception {
		InetAddress address = null;
		// Picks the first IPv4 address that is not loopback, over all interfaces.
		for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(netIf.getInetAddresses())) {
				if (address == null && !a.isLoopbackAddress() && a instanceof Inet4Address) address = a;
			}
		}
		assumeNotNull(address); // the player answers on its network interfaces, not on loopback
		// An SSDP search for root devices, sent straight to the player's address on port 1900
		// rather than to the multicast group.
		byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
				+ "ST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		InetAddress player = address;
		String answer = user(() -> {
			try (DatagramSocket socket = new DatagramSocket(0, player)) {
				socket.setSoTimeout(500);
				DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
				// A lost datagram gets a fresh search after each 500 ms timeout; after 21 sends,
				// about 10.5 seconds, the timeout is rethrown and fails the test.
				for (int i = 0; ; i++) {
					socket.send(new DatagramPacket(search, search.length, player, 1900));
					try {
						socket.receive(reply);
						return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
					} catch (SocketTimeoutException e) {
						if (i == 20) throw e;
					}
				}
			}
		});
		String udn = "uuid:00000002-0123-4000-8000-456789abcdef"; // the player id of android_id 0123456789abcdef
		assertTrue(answer, answer.contains("USN: " + udn + "::upnp:rootdevice\r\n"));
		Matcher location = Pattern.compile("LOCATION: (\\S+)\r\n").matcher(answer);
		assertTrue(answer, location.find());
		// The description is served over HTTP on port 8080 of the same address that answered the
		// search.
		assertEquals("http://" + player.getHostAddress() + ":8080/upnphost/desc.xml", location.group(1));
		String description = user(() -> new String(new URL(location.group(1)).openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(description, description.contains("<UDN>" + udn + "</UDN>"));
	}

	@Test
	public void importedProxyBecomesTheGlobalProxy() throws Exception {
		importAndCommit("{\"net.global.proxy.host\":\"proxy.example\",\"net.global.proxy.port\":\"3128\","
				+ "\"net.global.proxy.exclusionList\":\"intranet.example\"}");
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		waitFor(() -> connectivity.getGlobalProxy() != null, 5000);
		ProxyInfo proxy = connectivity.getGlobalProxy();
		assertEquals("proxy.example", proxy.getHost());
		assertEquals(3128, proxy.getPort());
		assertTrue(Arrays.asList(proxy.getExclusionList()).contains("intranet.example"));
	}

	@Test
	public void clockIsSetFromTheConfiguredTimeServer() throws Exception {
		// One hour ahead, truncated to whole seconds, so it fits NTP seconds with a zero fraction
		// and differs clearly from the current clock.
		long time = (System.currentTimeMillis() + 3600000) / 1000 * 1000;
		// a loopback address other than the local host names, which the app skips as time servers
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			Thread sntp = new Thread(() -> {
				try {
					byte[] buffer = new byte[48];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					server.receive(packet);
					// The first byte becomes 0x1C: leap indicator 0, version 3 in bits 3 to 5,
					// mode 4.
					buffer[0] = 4 | (3 << 3); // server, version 3
					buffer[1] = 1; // stratum
					long seconds = time / 1000 + OFFSET_1900_TO_1970;
					// Writes the seconds big-endian into the first four bytes of the receive
					// timestamp at offset 32 and the transmit timestamp at offset 40, with zero
					// fraction bytes; the other bytes stay as the request sent them.
					for (int i = 0; i < 8; i++) {
						buffer[32 + i] = buffer[40 + i] = (i < 4) ? (byte) (seconds >> (24 - 8 * i)) : 0;
					}
					// After receive the packet holds the sender's address and port, so sending it
					// back answers the client.
					server.send(packet);
				} catch (Exception ignored) {
				}
			});
			sntp.start();
			importAndCommit("{\"time.autoTime.enabled\":\"true\",\"time.autoTime.server\":\"ntp://127.0.0.2:"
					+ server.getLocalPort() + "\"}");
			// Passes once the device clock is within one second of the served time.
			waitFor(() -> Math.abs(DeviceClock.currentTimeMillis() - time) < 1000, 30000);
		}
	}
}
