package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Device stand-in: Android's power manager and dream manager. When Settings.System
 * screen_off_timeout (unset: never) passes with no user activity, the device dreams the
 * screensaver that Settings.Secure screensaver_enabled, screensaver_activate_on_sleep and
 * screensaver_components name (the dream service is bound and attached, and its DreamActivity
 * started), or else goes to sleep; a dream that finishes itself puts the device to sleep. User
 * activity ends the dream: a touch reaches the dream's window, a wake-up (PowerManager.wakeUp)
 * stops the dream and turns the screen on. Lines typed in the runner's terminal, "touch" and
 * "wake", are the touchscreen and the power key.
 */
public class DreamHost {
	private static final String TAG = "DreamHost";
	private static final long POLL_MILLIS = 500;

	private static long sLastUserActivity;
	private static boolean sAsleep;
	private static Dream sDream;

	private static class Dream {
		final ComponentName mComponent;
		final IBinder mToken = new Binder();
		final long mStart = SystemClock.uptimeMillis();
		ServiceController<? extends Service> mService;
		IDreamService mClient;
		ActivityController<DreamActivity> mActivity;

		Dream(ComponentName component) {
			mComponent = component;
		}
	}

	/** The "dreams" system service, as much of it as a dream calls. */
	private static class DreamManager extends IDreamManager.Default {
		@Override
		public void startDreamActivity(Intent intent) {
			Dream dream = sDream;
			main().post(() -> {
				if (dream == null || sDream != dream) return;
				try {
					dream.mActivity = Robolectric.buildActivity(DreamActivity.class, intent).setup();
				} catch (Throwable e) {
					Log.e(TAG, "start dream activity", e);
				}
			});
		}

		@Override
		public void finishSelf(IBinder token, boolean immediate) {
			Dream dream = sDream;
			if (dream == null || dream.mToken != token) return;
			stopDream();
			// no user activity since the dream began: the device goes on to sleep
			if (sLastUserActivity < dream.mStart) sleep();
		}

		@Override
		public boolean isDreaming() {
			return sDream != null;
		}
	}

	private static Handler main() {
		return new Handler(Looper.getMainLooper());
	}

	public static void start(Application app) {
		sLastUserActivity = SystemClock.uptimeMillis();
		sAsleep = false;
		sDream = null;
		ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, new DreamManager());
		Handler handler = main();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// the activity manager's part: a dream activity that finished is destroyed
				Dream current = sDream;
				if (current != null && current.mActivity != null && current.mActivity.get().isFinishing()) {
					endActivity(current);
				}
				if (sDream == null && !sAsleep) {
					long timeout = Settings.System.getLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
					if (timeout > 0 && SystemClock.uptimeMillis() - sLastUserActivity >= timeout) {
						ComponentName dream = dreamComponent(app);
						if (dream != null) startDream(app, dream);
						else sleep();
					}
				}
				handler.postDelayed(this, POLL_MILLIS);
			}
		});
	}

	private static ComponentName dreamComponent(Application app) {
		if (Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.SCREENSAVER_ENABLED, 0) != 1
				|| Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.SCREENSAVER_ACTIVATE_ON_SLEEP, 0) != 1) {
			return null;
		}
		String components = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.SCREENSAVER_COMPONENTS);
		ComponentName component = (components == null) ? null : ComponentName.unflattenFromString(components.split(",")[0]);
		if (component == null || !app.getPackageName().equals(component.getPackageName())) return null;
		try {
			app.getPackageManager().getServiceInfo(component, 0);
			return component;
		} catch (Exception e) {
			return null;
		}
	}

	private static void startDream(Application app, ComponentName component) {
		Dream dream = new Dream(component);
		sDream = dream;
		System.out.println("Device: dream start " + component.flattenToShortString());
		Intent intent = new Intent(DreamService.SERVICE_INTERFACE).setComponent(component);
		try {
			dream.mService = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
					.create();
			dream.mClient = IDreamService.Stub.asInterface(dream.mService.get().onBind(intent));
			dream.mClient.attach(dream.mToken, false, false, new IRemoteCallback.Stub() {
				@Override
				public void sendResult(Bundle data) {
					if (sDream == dream) System.out.println("Device: dreaming " + component.flattenToShortString());
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "start dream " + component, e);
			stopDream();
			sleep();
			return;
		}
		app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
	}

	private static void stopDream() {
		Dream dream = sDream;
		if (dream == null) return;
		sDream = null;
		System.out.println("Device: dream stop " + dream.mComponent.flattenToShortString());
		try {
			if (dream.mClient != null) dream.mClient.detach();
		} catch (Exception e) {
			Log.e(TAG, "detach dream", e);
		}
		main().post(() -> {
			endActivity(dream);
			try {
				if (dream.mService != null) dream.mService.destroy();
			} catch (Throwable e) {
				Log.e(TAG, "end dream service", e);
			}
		});
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
	}

	private static void endActivity(Dream dream) {
		ActivityController<DreamActivity> activity = dream.mActivity;
		dream.mActivity = null;
		try {
			if (activity != null) activity.pause().stop().destroy();
		} catch (Throwable e) {
			Log.e(TAG, "end dream activity", e);
		}
	}

	static void sleep() {
		if (sAsleep) return;
		sAsleep = true;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		System.out.println("Device: sleep (screen off)");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
	}

	public static void userActivity() {
		sLastUserActivity = SystemClock.uptimeMillis();
	}

	/** A wake-up: the dream ends and the screen turns on. */
	public static void wakeUp(String reason) {
		userActivity();
		stopDream();
		if (!sAsleep) return;
		sAsleep = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
		System.out.println("Device: " + reason + " (screen on)");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
	}

	/** A tap in the middle of the screen: it reaches the dream's window while the device dreams. */
	public static void touch() {
		if (sAsleep) return;
		userActivity();
		Dream dream = sDream;
		if (dream == null || dream.mActivity == null) return;
		View decor = dream.mActivity.get().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, decor.getWidth() / 2f, decor.getHeight() / 2f, 0);
			decor.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The runner's terminal as the touchscreen ("touch") and the power key ("wake"). */
	public static void readInput(InputStream in) {
		Handler handler = main();
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String input = line.trim();
					handler.post(() -> {
						if (input.equals("touch")) touch();
						else if (input.equals("wake")) wakeUp("power key");
						else if (!input.isEmpty()) System.out.println("Device: input is \"touch\" or \"wake\"");
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "terminal input", e);
			}
		}, "DeviceInput");
		thread.setDaemon(true);
		thread.start();
	}
}
