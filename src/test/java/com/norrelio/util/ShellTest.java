package com.norrelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A command's output is collected whole, however much it writes. */
public class ShellTest {

	@Test(timeout = 60000)
	public void collectsMoreOutputThanAPipeHolds() {
		Shell.ShellExecuteResult result = Shell.execute("seq 1 1000000");
		assertEquals(0, result.exitValue);
		assertTrue(result.stdout.endsWith("\n999999\n1000000\n"));
		assertEquals("", result.stderr);
	}
}
