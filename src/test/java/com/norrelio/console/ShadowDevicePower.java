package com.norrelio.console;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RecoverySystem;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Device stand-in: the device's screen and power, which Robolectric's system services only
 * record. Going to sleep (also the device owner's lockNow) turns the screen off: PowerManager is
 * no longer interactive and ACTION_SCREEN_OFF is broadcast; a wake-up turns it on again. A
 * reboot, shutdown or data wipe prints one line, the device's part, and a reboot then boots the
 * app again (Device); the device owner's system update goes to recovery (RecoverySystem.installPackage).
 */
public class ShadowDevicePower {

	private static PowerManager power() {
		return RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
	}

	/** The power manager's calls reach the device's power and dream managers (DreamHost). */
	@Implements(PowerManager.class)
	public static class Power extends ShadowPowerManager {
		private static void post(Runnable task) {
			new Handler(Looper.getMainLooper()).post(task);
		}

		@Implementation
		protected void goToSleep(long time) {
			DreamHost.sleep();
		}

		@Implementation
		protected void goToSleep(long time, int reason, int flags) {
			DreamHost.sleep();
		}

		@Implementation
		protected void wakeUp(long time) {
			post(() -> DreamHost.wakeUp("wake-up"));
		}

		@Implementation
		protected void wakeUp(long time, String details) {
			post(() -> DreamHost.wakeUp("wake-up"));
		}

		@Implementation
		protected void wakeUp(long time, int reason, String details) {
			post(() -> DreamHost.wakeUp("wake-up"));
		}

		@Implementation
		protected void userActivity(long when, int event, int flags) {
			post(DreamHost::userActivity);
		}

		@Implementation
		protected void reboot(String reason) {
			super.reboot(reason);
			System.out.println("Device: reboot" + (reason != null ? " (" + reason + ")" : ""));
			Device.rebootSoon();
		}

		@Implementation
		protected void shutdown(boolean confirm, String reason, boolean wait) {
			System.out.println("Device: shutdown" + (reason != null ? " (" + reason + ")" : ""));
		}
	}

	/** The device owner's power calls, which reach the power manager as on a device. */
	@Implements(DevicePolicyManager.class)
	public static class DevicePolicy extends ShadowDeviceKeyPairs {
		@Implementation
		protected void lockNow() {
			super.lockNow();
			power().goToSleep(SystemClock.uptimeMillis());
		}

		@Implementation
		protected void reboot(ComponentName admin) {
			power().reboot("deviceowner");
		}

		/** Android's update installer (non-A/B): the package goes to recovery, which reboots to install it. */
		@Implementation
		protected void installSystemUpdate(ComponentName admin, Uri updateFilePath, Executor executor,
				DevicePolicyManager.InstallSystemUpdateCallback callback) {
			try {
				RecoverySystem.installPackage(RuntimeEnvironment.getApplication(), new File(updateFilePath.getPath()));
			} catch (IOException e) {
				executor.execute(() -> callback.onInstallUpdateError(
						DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UNKNOWN, e.toString()));
			}
		}

		@Implementation
		protected void wipeData(int flags) {
			super.wipeData(flags);
			System.out.println("Device: wipe data");
		}

	}
}
