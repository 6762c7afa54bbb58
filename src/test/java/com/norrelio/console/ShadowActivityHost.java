package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Device stand-in: Android's activity manager, which Robolectric only records. An intent that
 * nothing installed resolves throws ActivityNotFoundException; the rest are started in order on
 * one back stack: the app's activities are created (or, singleTop/singleTask, get onNewIntent),
 * the one they cover is paused and stopped, a finished one is destroyed and its result goes to
 * the activity that started it for result, and HOME is shown again when the stack is empty.
 * The other apps that the console starts on a device are installed packages here: the player,
 * the Settings app and the system's provisioning app, which makes the admin it is given the
 * device owner (-Ddevice.provisioning=cancel: it is cancelled) and answers the result.
 */
@Implements(Instrumentation.class)
public class ShadowActivityHost extends ShadowInstrumentation {
	private static final String TAG = "ShadowActivityHost";

	private static final String PLAYER = "com.norrelio.player";
	private static final String SETTINGS = "com.android.settings";
	private static final String PROVISIONING = "com.android.managedprovisioning";

	/** An activity on the back stack: the app's own (with its controller) or another app's. */
	private static class Record {
		final ActivityInfo info;
		ActivityController<? extends Activity> controller;
		Record resultTo;
		int requestCode;
		boolean resumed, stopped;
		// another app's activity that finished, and its result
		boolean finished;
		int resultCode = Activity.RESULT_CANCELED;

		Record(ActivityInfo info, Record resultTo, int requestCode) {
			this.info = info;
			this.resultTo = resultTo;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return (controller == null) ? null : controller.get();
		}

		boolean isFinishing() {
			return (controller == null) ? finished : controller.get().isFinishing();
		}

		boolean is(ActivityInfo other) {
			return info.packageName.equals(other.packageName) && info.name.equals(other.name);
		}
	}

	private static class Start {
		final Intent intent;
		final ActivityInfo info;
		final Activity caller;
		final int requestCode;

		Start(Intent intent, ActivityInfo info, Activity caller, int requestCode) {
			this.intent = intent;
			this.info = info;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private static final Queue<Start> sStarts = new ConcurrentLinkedQueue<>();
	private static final List<Record> sStack = new ArrayList<>();
	private static boolean sHomeShown;

	@Resetter
	public static void reset() {
		sStarts.clear();
		sStack.clear();
		sHomeShown = false;
	}

	/** A reboot: every activity ends, the top one first, and nothing is shown until the next boot. */
	static void destroyAll() {
		List<Record> records = new ArrayList<>(sStack);
		sStarts.clear();
		sStack.clear();
		sHomeShown = true;
		for (int i = records.size() - 1; i >= 0; i--) destroy(records.get(i));
	}

	/** Installs the other apps that the console starts on a device. */
	public static void installOtherApps() {
		// the player views the content that the console hands it
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		for (String scheme : new String[] {"http", "https", "file", "content"}) view.addDataScheme(scheme);
		install(PLAYER, PLAYER + ".SmilActivity", view);
		install(SETTINGS, SETTINGS + ".Settings", new IntentFilter("android.settings.SETTINGS"));
		install(PROVISIONING, PROVISIONING + ".preprovisioning.PreProvisioningActivity",
				new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE));
	}

	private static void install(String packageName, String activityName, IntentFilter filter) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		shadowOf(pm).installPackage(packageInfo);
		ComponentName activity = new ComponentName(packageName, activityName);
		shadowOf(pm).addActivityIfNotPresent(activity).exported = true;
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(activity, filter);
	}

	@Implementation
	protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent intent, int requestCode, Bundle options) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = null;
		if (intent.getComponent() != null) {
			// an explicit intent reaches its component whatever its filters (the app targets SDK 30)
			try {
				info = pm.getActivityInfo(intent.getComponent(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		} else if (intent.getPackage() != null || intent.getAction() != null || intent.getType() != null
				|| intent.getScheme() != null) {
			// Android looks an implicit intent up by its action, type or data scheme: with none, nothing resolves
			ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolved != null) info = resolved.activityInfo;
		}
		if (info == null) throw new ActivityNotFoundException("No Activity found to handle " + intent);
		Intent started = new Intent(intent).setComponent(new ComponentName(info.packageName, info.name));
		sStarts.add(new Start(started, info, target, requestCode));
		return null;
	}

	/**
	 * Android's part after a turn of the main looper: the activities started meanwhile, in order,
	 * then those that finished (on a device a start is handled at once, before a finish that
	 * follows it).
	 */
	public static void turn() {
		do {
			Start start;
			while ((start = sStarts.poll()) != null) {
				try {
					start(start);
				} catch (Throwable e) {
					Log.e(TAG, "start " + start.info.name, e);
				}
			}
			for (int i = 0; i < sStack.size(); i++) {
				if (sStack.get(i).isFinishing()) {
					destroy(sStack.get(i));
					i = -1;
				}
			}
		} while (!sStarts.isEmpty());
		if (!sStack.isEmpty()) {
			sHomeShown = false;
		} else if (!sHomeShown) {
			sHomeShown = true;
			try {
				RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e) {
				System.out.println("Device: no home activity");
			}
		}
	}

	private static Record find(Activity activity) {
		for (Record record : sStack) {
			if (activity != null && record.activity() == activity) return record;
		}
		return null;
	}

	private static Record top() {
		return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
	}

	private static void start(Start start) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = start.intent;
		ActivityInfo info = start.info;
		Record caller = find(start.caller);
		Record resultTo = (start.requestCode >= 0) ? caller : null;
		int requestCode = start.requestCode;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && caller != null) {
			resultTo = caller.resultTo;
			requestCode = caller.requestCode;
			caller.resultTo = null;
		}
		boolean own = app.getPackageName().equals(info.packageName);
		if (own) {
			boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
			boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			boolean clearTop = singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			// the running activities, top first: a finishing one counts no more
			Record existing = null;
			for (int i = sStack.size() - 1; i >= 0 && existing == null; i--) {
				Record record = sStack.get(i);
				if (record.isFinishing()) continue;
				if (record.is(info)) existing = record;
				else if (!clearTop) break;
			}
			if (existing != null && !clearTop && !singleTop) existing = null;
			if (existing != null) {
				List<Record> above = new ArrayList<>(sStack.subList(sStack.indexOf(existing) + 1, sStack.size()));
				sStack.removeAll(above);
				for (Record record : above) destroy(record);
				if (singleTask || singleTop) {
					if (existing.resumed) pause(existing);
					existing.controller.newIntent(intent);
					resume(existing);
					return;
				}
				sStack.remove(existing);
				destroy(existing);
			}
		} else {
			System.out.println("Device: start " + intent);
		}
		Record top = top();
		if (top != null) pause(top);
		Record record = new Record(info, resultTo, requestCode);
		sStack.add(record);
		if (own) {
			record.controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
			try {
				record.controller.create();
				// finished in onCreate: destroyed without a start
				record.stopped = record.isFinishing();
				if (record.stopped) return;
				record.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
				record.resumed = true;
			} catch (RuntimeException e) {
				sStack.remove(record);
				if (top != null) resume(top);
				throw e;
			}
		} else if (PROVISIONING.equals(info.packageName)) {
			provision(record, intent);
		}
		if (top != null) stop(top);
	}

	/** The system's provisioning app: the admin becomes the device owner, then it answers. */
	private static void provision(Record record, Intent intent) throws Exception {
		record.finished = true;
		if ("cancel".equals(System.getProperty("device.provisioning"))) {
			System.out.println("Device: provisioning cancelled");
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME);
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
		System.out.println("Device: device owner " + admin.flattenToShortString());
		// the admin's receiver gets DEVICE_ADMIN_ENABLED, sent by the system, which holds BIND_DEVICE_ADMIN
		BroadcastReceiver receiver = Class.forName(admin.getClassName()).asSubclass(BroadcastReceiver.class)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
		record.resultCode = Activity.RESULT_OK;
	}

	private static void pause(Record record) {
		if (!record.resumed) return;
		record.controller.pause();
		record.resumed = false;
	}

	private static void stop(Record record) {
		if (record.controller == null || record.stopped || record.isFinishing()) return;
		pause(record);
		record.controller.stop();
		record.stopped = true;
	}

	private static void resume(Record record) {
		if (record.controller == null || record.resumed || record.isFinishing()) return;
		if (record.stopped) record.controller.restart();
		record.stopped = false;
		record.controller.resume().topActivityResumed(true);
		record.resumed = true;
	}

	/** Removes a record: pauses it, answers its caller, resumes the one below, then destroys it. */
	private static void destroy(Record record) {
		boolean wasTop = record == top();
		sStack.remove(record);
		try {
			pause(record);
			if (record.resultTo != null && sStack.contains(record.resultTo) && record.resultTo.controller != null) {
				Activity activity = record.activity();
				int resultCode = (activity == null) ? record.resultCode : shadowOf(activity).getResultCode();
				Intent data = (activity == null) ? null : shadowOf(activity).getResultIntent();
				shadowOf(record.resultTo.activity()).callOnActivityResult(record.requestCode, resultCode, data);
			}
			if (wasTop && top() != null) resume(top());
			if (record.controller != null) {
				if (!record.stopped) record.controller.stop();
				record.controller.destroy();
			}
		} catch (Throwable e) {
			Log.e(TAG, "destroy " + record.info.name, e);
		}
	}
}
