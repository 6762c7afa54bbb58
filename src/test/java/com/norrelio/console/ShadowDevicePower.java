package com.norrelio.console;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/**
 * Device stand-in: the device's screen and power, which Robolectric's system services only
 * record. Going to sleep (also the device owner's lockNow) turns the screen off: PowerManager is
 * no longer interactive and ACTION_SCREEN_OFF is broadcast; a wake-up turns it on again. A
 * reboot, shutdown, data wipe or recovery package install prints one line, the device's part.
 */
public class ShadowDevicePower {

	private static PowerManager power() {
		return RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
	}

	@Implements(PowerManager.class)
	public static class Power extends ShadowPowerManager {
		private void screen(boolean on) {
			if (isInteractive() == on) return;
			System.out.println("Device: screen " + (on ? "on" : "off"));
			turnScreenOn(on);
		}

		@Implementation
		protected void goToSleep(long time) {
			screen(false);
		}

		@Implementation
		protected void goToSleep(long time, int reason, int flags) {
			screen(false);
		}

		@Implementation
		protected void wakeUp(long time) {
			screen(true);
		}

		@Implementation
		protected void wakeUp(long time, String details) {
			screen(true);
		}

		@Implementation
		protected void wakeUp(long time, int reason, String details) {
			screen(true);
		}

		@Implementation
		protected void reboot(String reason) {
			super.reboot(reason);
			System.out.println("Device: reboot" + (reason != null ? " (" + reason + ")" : ""));
		}

		@Implementation
		protected void shutdown(boolean confirm, String reason, boolean wait) {
			System.out.println("Device: shutdown" + (reason != null ? " (" + reason + ")" : ""));
		}
	}

	/** The device owner's power calls, which reach the power manager as on a device. */
	@Implements(DevicePolicyManager.class)
	public static class DevicePolicy extends ShadowGlobalProxy.DevicePolicy {
		@Implementation
		protected void lockNow() {
			super.lockNow();
			power().goToSleep(SystemClock.uptimeMillis());
		}

		@Implementation
		protected void reboot(ComponentName admin) {
			power().reboot("deviceowner");
		}

		@Implementation
		protected void wipeData(int flags) {
			super.wipeData(flags);
			System.out.println("Device: wipe data");
		}
	}

	@Implements(RecoverySystem.class)
	public static class Recovery {
		@Implementation
		protected static void installPackage(Context context, File packageFile) {
			System.out.println("Device: install package " + packageFile);
		}

		@Implementation
		protected static void installPackage(Context context, File packageFile, boolean processed) {
			System.out.println("Device: install package " + packageFile);
		}
	}
}
