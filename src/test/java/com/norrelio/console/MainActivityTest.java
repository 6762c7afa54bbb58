/*
 * Starts MainActivity through the application's launch, lock and disable intents and waits for
 * each one's effect: a countdown dialog and then the player session, a locked keyguard, a disabled
 * service. The effects come some time after startActivity, so every check waits with a timeout
 * instead of asserting at once.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** MainActivity's actions: the launch countdown, locking the device, disabling the service. */
public class MainActivityTest extends BootedDevice {

	/** The message of the dialog shown last, while it shows. */
	private static String dialogMessage() {
		// Returns null for a dialog that is not an AlertDialog or no longer shows; callers wrap it
		// in String.valueOf, which turns null into "null", and that never starts with "Start in ".
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog instanceof AlertDialog && dialog.isShowing()) ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	@Test
	public void launchCountsDownThenStartsTheSession() throws Exception {
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		List<String> lines = SessionTest.printed();
		// The session's start content is posted before the launch, so the countdown has content to
		// start once it ends.
		adapi("POST", "/v2/app/start", "{\"data\":\"http://127.0.0.1/start\"}");
		app.startActivity(app.getLaunchIntent());
		waitFor(() -> String.valueOf(dialogMessage()).startsWith("Start in "), 15000);
		// the session's content in the player (Intent.toString keeps only the scheme and host of an http URL)
		waitFor(() -> SessionTest.started(lines, "act=android.intent.action.VIEW dat=http://127.0.0.1/..."), 30000);
	}

	@Test
	public void lockDeviceLocksTheScreen() throws Exception {
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		assertFalse(keyguard.isDeviceLocked());
		app.startActivity(app.getLockDeviceIntent());
		// The lock happens after the activity starts, not during startActivity, so the check waits
		// up to 10 seconds.
		waitFor(keyguard::isDeviceLocked, 10000);
	}

	@Test
	public void disableServiceTurnsTheSignageServiceOff() throws Exception {
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		app.startActivity(app.getDisableServiceIntent());
		// The disabled policy flag is awaited first; the component's state in the package manager
		// is then checked as well.
		waitFor(() -> app.getServicePolicy().isDisabled("signageService"), 30000);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SignageService.class)));
	}
}
