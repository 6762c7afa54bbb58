package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The session's content: the start content played, its overlay window, the fallback when it can't start. */
public class SessionTest extends BootedDevice {

	/** The lines that the device prints from now on (the runner's "Device: ..." lines). */
	static List<String> printed() {
		List<String> lines = new CopyOnWriteArrayList<>();
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				lines.add(line);
				super.println(line);
			}
		});
		return lines;
	}

	static boolean started(List<String> lines, String intent) {
		return lines.stream().anyMatch(line -> line.startsWith("Device: start Intent { " + intent));
	}

	private static final String PLAYER = " cmp=com.norrelio.player/.SmilActivity }";

	/** The start content is stored, and switching to start plays its URL in the player. */
	@Test
	public void startContentIsStoredAndSwitchStartPlaysItInThePlayer() throws Exception {
		List<String> lines = printed();
		String content = "{\"data\":\"http://lobby.example/menu\"}";
		adapi("POST", "/v2/app/start", content);
		assertEquals("200 " + new JSONObject(content), adapi("GET", "/v2/app/start", null));
		// the reply is the first content of the session started
		String session = adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}");
		assertEquals("http://lobby.example/menu", new JSONObject(session.substring(4)).getString("data"));
		// Intent.toString keeps only the scheme and host of an http URL
		waitFor(() -> started(lines, "act=android.intent.action.VIEW dat=http://lobby.example/..." + PLAYER), 30000);
	}

	/** A device with no start content launches nothing on start; a start content set then plays in the player. */
	@Test
	public void withoutStartContentStartLaunchesNothingUntilOneIsSet() throws Exception {
		List<String> lines = printed();
		assertEquals("200 {}", adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}"));
		Device.idle(2000);
		assertTrue(ShadowLog.getLogsForTag("SessionManagerService").stream().noneMatch(log -> log.msg.startsWith("RELOAD CONTENT")));
		adapi("POST", "/v2/app/start", "{\"data\":\"http://lobby.example/\"}");
		waitFor(() -> started(lines, "act=android.intent.action.VIEW dat=http://lobby.example/..." + PLAYER), 30000);
	}

	/** A content's overlay becomes an accessibility overlay window where its style puts it. */
	@Test
	public void contentOverlayIsAWindowWhereItsStyleSays() throws Exception {
		adapi("POST", "/v2/app/start", "{\"data\":\"http://lobby.example/\",\"overlay\":{\"data\":\"http://lobby.example/ticker\","
				+ "\"styles\":[{\"left\":\"10px\",\"top\":\"20px\",\"width\":\"120px\",\"height\":\"30px\"}]}}");
		adapi("POST", "/v2/app/switch", "{\"mode\":\"start\"}");
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
		WindowManager.LayoutParams[] overlay = new WindowManager.LayoutParams[1];
		waitFor(() -> {
			for (View view : windows.getViews()) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
				if (params.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && view instanceof com.norrelio.widget.WebApp) {
					overlay[0] = params;
				}
			}
			return overlay[0] != null;
		}, 30000);
		assertEquals("10 20 120 30", overlay[0].x + " " + overlay[0].y + " " + overlay[0].width + " " + overlay[0].height);
	}

	/** A start content whose app isn't installed: AutoRecover gives up after its retries and the session plays the fallback. */
	@Test
	public void startContentThatCannotStartFallsBackToTheFallbackContent() throws Exception {
		List<String> lines = printed();
		adapi("POST", "/v2/app/start", "{\"packageName\":\"com.example.absent\"}");
		adapi("POST", "/v2/app/fallback", "{\"data\":\"http://fallback.example/\"}");
		// the boot's launch countdown switches the session to start
		waitFor(() -> started(lines, "act=android.intent.action.VIEW dat=http://fallback.example/..." + PLAYER), 60000);
	}
}
