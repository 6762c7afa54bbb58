/*
 * Each test starts a file server on a free loopback port and stops it afterwards. The test
 * inserts, through the app's /v2 API, a solution whose single MEDIA component links to that
 * server. It polls until the solution leaves SYNCING, then checks the outcome for a matching and
 * for a non-matching SHA-256 checksum.
 */
package com.norrelio.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Solutions through /v2/app/solutions: their components fetched from a file server and verified. */
public class SolutionsTest extends BootedDevice {
	private static final byte[] MENU = "Soup of the day: tomato\n".getBytes(StandardCharsets.UTF_8);
	private HttpServer mServer;

	@Before
	public void startFileServer() throws Exception {
		// Port 0 lets the system pick a free port, which sync reads back through getAddress;
		// backlog 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/menu.txt", exchange -> {
			// The length is the 24 bytes of MENU, so the response is sent with a fixed
			// Content-Length rather than chunked.
			exchange.sendResponseHeaders(200, MENU.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(MENU);
			}
		});
		mServer.start();
	}

	@After
	public void stopFileServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		mServer.stop(0);
	}

	/** Inserts a solution with one MEDIA component, the served menu, and waits until its sync ends. */
	private JSONObject sync(String checksum) throws Exception {
		String link = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/menu.txt";
		adapi("POST", "/v2/app/solutions/insert", "{\"name\":\"lobby\",\"version\":\"1.0\",\"components\":{\"menu\":"
				+ "{\"type\":\"MEDIA\",\"link\":\"" + link + "\",\"checksum\":\"" + checksum + "\",\"checksumAlgorithm\":\"SHA-256\"}}}");
		JSONObject[] solution = new JSONObject[1];
		waitFor(() -> {
			try {
				// adapi replies start with the status code and a space, such as "200 ", and
				// substring(4) drops them before the JSON is parsed.
				solution[0] = new JSONObject(adapi("POST", "/v2/app/solutions/query", "{\"name\":\"lobby\"}").substring(4));
				return !"SYNCING".equals(solution[0].getString("state"));
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so a failed query or parse is
				// rethrown as an AssertionError and ends the wait.
				throw new AssertionError(e);
			}
		}, 30000);
		return solution[0];
	}

	@Test
	public void aSolutionsMediaComponentIsFetchedAndTheSolutionReady() throws Exception {
		// The checksum is the hex SHA-256 of exactly the bytes the server sends, so verification
		// should pass.
		JSONObject solution = sync(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(MENU)));
		assertEquals("READY", solution.getString("state"));
		JSONObject menu = solution.getJSONObject("details").getJSONObject("componentStatus").getJSONObject("menu");
		assertEquals("INSTALLED", menu.getString("state"));
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse(menu.getString("contentUri")))) {
			assertArrayEquals(MENU, in.readAllBytes());
		}
	}

	@Test
	public void aComponentWithAnotherChecksumFailsItsSolution() throws Exception {
		// The digest of "Soup" cannot match the 24 served bytes, so the component fails
		// verification and the whole solution goes to ERROR.
		JSONObject solution = sync(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("Soup".getBytes())));
		assertEquals("ERROR", solution.getString("state"));
		assertEquals("VERIFY_FAILED_CHECKSUM", solution.getJSONObject("details").getJSONObject("componentStatus")
				.getJSONObject("menu").getString("state"));
	}
}
