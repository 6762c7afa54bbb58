package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in: the device's alarm service, whose alarms Robolectric only records. An alarm
 * fires when its clock reaches its trigger time (RTC: the device's wall clock, DeviceClock;
 * ELAPSED: SystemClock.elapsedRealtime), on the main looper as on a device: its PendingIntent
 * is sent or its listener called, a one-shot alarm is removed and a repeating one set again.
 * setTime sets the device's wall clock and tells the apps (ACTION_TIME_CHANGED).
 */
@Implements(AlarmManager.class)
public class ShadowDeviceAlarms extends ShadowAlarmManager {
	private static final long TICK = 1000;
	private static final List<ShadowDeviceAlarms> sManagers = new CopyOnWriteArrayList<>();
	private static final Runnable sTick = new Runnable() {
		@Override
		public void run() {
			for (ShadowDeviceAlarms manager : sManagers) manager.fireDue();
			new Handler(Looper.getMainLooper()).postDelayed(this, TICK);
		}
	};

	public ShadowDeviceAlarms() {
		if (sManagers.isEmpty()) new Handler(Looper.getMainLooper()).postDelayed(sTick, TICK);
		sManagers.add(this);
	}

	@Resetter
	public static void reset() {
		ShadowAlarmManager.reset();
		sManagers.clear();
	}

	/** A reboot: the alarms set are gone. */
	static void clear() {
		for (ShadowDeviceAlarms manager : sManagers) {
			while (manager.getNextScheduledAlarm() != null);
		}
	}

	@Implementation
	protected void setTime(long millis) {
		DeviceClock.setTime(millis);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
	}

	private void fireDue() {
		for (ScheduledAlarm alarm : getScheduledAlarms()) {
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime > (rtc ? DeviceClock.currentTimeMillis() : SystemClock.elapsedRealtime())
					|| !getScheduledAlarms().contains(alarm)) continue;
			Intent intent = (alarm.operation != null) ? shadowOf(alarm.operation).getSavedIntent() : null;
			System.out.println("Device: alarm " + (rtc ? Instant.ofEpochMilli(alarm.triggerAtTime) : alarm.triggerAtTime + " ms")
					+ ", " + (intent == null ? alarm.getTag() : intent.getAction()
					+ (intent.getComponent() != null ? " to " + intent.getComponent().getClassName() : "")));
			fireAlarm(alarm);
		}
	}
}
