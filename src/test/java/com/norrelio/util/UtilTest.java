/*
 * Robolectric tests of two helpers. copyAssetsToDir must copy an asset byte for byte into the
 * app's private "jetty" folder. Countdown, run on its own thread through count, must report ticks
 * and then either completion or interruption.
 */
package com.norrelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** SignageService copies the jetty assets to the folder that Jetty runs from. */
	@Test
	public void copiesAnAssetTree() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File jettyDir = context.getDir("jetty", Context.MODE_PRIVATE);
		FileUtils.copyAssetsToDir(context.getAssets(), "jetty", jettyDir);
		File copy = new File(jettyDir, "etc/webdefault.xml");
		try (java.io.InputStream asset = context.getAssets().open("jetty/etc/webdefault.xml")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	/**
	 * Records the callbacks in order of arrival. The list is filled on the countdown thread and
	 * read only after join, which makes those writes visible. After 5 s the join gives up and
	 * returns what has been recorded so far.
	 */
	private static List<String> count(int totalMs, boolean interrupt) throws Exception {
		List<String> events = new ArrayList<>();
		Thread thread = new Thread(new Countdown(totalMs, 10, new Countdown.CountdownCallback() {
			@Override
			public void onTick(int passedInMilliseconds) {
				events.add("tick " + passedInMilliseconds);
			}

			@Override
			public void onCompleted() {
				events.add("completed");
			}

			@Override
			public void onInterrupted() {
				events.add("interrupted");
			}
		}));
		thread.start();
		// The interrupt lands right after start, before or during the first wait. The test
		// therefore checks only the last event and the absence of "completed", not how many ticks
		// came first.
		if (interrupt) thread.interrupt();
		thread.join(5000);
		return events;
	}

	@Test
	public void countdownTicksThenCompletesOrIsInterrupted() throws Exception {
		// A 25 ms total with a 10 ms step ticks at 0, 10 and 20, then once more at 25, the total,
		// before completing.
		assertEquals(List.of("tick 0", "tick 10", "tick 20", "tick 25", "completed"), count(25, false));
		List<String> interrupted = count(10000, true);
		assertEquals("interrupted", interrupted.get(interrupted.size() - 1));
		assertTrue(!interrupted.contains("completed"));
	}
}
