package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.EthernetManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.admin.DeviceAdmin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Properties;

/**
 * The device runner: Robolectric stands in for the signage device. It boots the app as the device
 * does (the application from the manifest, then BOOT_COMPLETED), with the device's part around it,
 * and serves until it is stopped (Ctrl-C). None of the app's own logic is here.
 */
@RunWith(Device.Runner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowServiceHost.ServiceStop.class, ShadowDeviceFeatures.class,
		ShadowDevicePower.DevicePolicy.class, ShadowGlobalProxy.Connectivity.class, ShadowRecoverySystem.class,
		ShadowDevicePower.Power.class, ShadowDeviceAlarms.class, ShadowScreen.Windows.class, ShadowScreen.Pages.class,
		DownloadService.Manager.class, PackageInstalls.Installer.class, PackageInstalls.Session.class, PackageInstalls.Signatures.class,
		Storage.Stat.class, Bluetooth.Adapter.class, Bluetooth.Advertiser.class, ScreenFrames.Virtual.class, ScreenFrames.Image.class,
		ShadowActivityHost.class})
public class Device {
	public static final String ACTION_SERVICE_READY = "com.norrelio.console.action.SERVICE_READY";

	private static File sOtaCerts;
	static volatile boolean sReady;
	// when a reboot that was asked for goes ahead (0: none)
	private static volatile long sRebootAt;

	static final Properties IDENTITY = new Properties();
	static {
		try (Reader reader = new FileReader("stubs/device/device.properties")) {
			IDENTITY.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the vendor's system properties (and the start command's -Dro.*, -Dpersist.*) before Robolectric
	 * creates the application, and loads the app's classes on the device's clock (DeviceClock).
	 */
	/** A system property of the device that a test class boots, over the identity file. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Property {
		String name();

		String value();
	}

	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass, defaultInjector().bind(ClassInstrumentor.class, new DeviceClock.Instrumentor()).build());
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedPackage(DeviceClock.Instrumentor.APP_PACKAGE).build();
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			Method override = sandbox.bootstrappedClass(ShadowSystemProperties.class)
					.getMethod("override", String.class, String.class);
			for (String key : IDENTITY.stringPropertyNames()) {
				if (key.startsWith("ro.")) override.invoke(null, key, IDENTITY.getProperty(key));
			}
			// another device: the start command's -Dro.* and -Dpersist.* over the identity file
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith("ro.") || key.startsWith("persist.")) override.invoke(null, key, System.getProperty(key));
			}
			Property property = getTestClass().getJavaClass().getAnnotation(Property.class);
			if (property != null) override.invoke(null, property.name(), property.value());
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}
	}

	/**
	 * The device's part: a privileged install, provisioned as device owner, with every permission
	 * the manifest asks for, the device's identity and firmware services, the licence, OTA and SCEP
	 * servers, then BOOT_COMPLETED and the home screen.
	 */
	public static void boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		if (!"false".equals(System.getProperty("device.provisioned"))) {
			shadowOf(app.getSystemService(DevicePolicyManager.class))
					.setDeviceOwner(new ComponentName(app, DeviceAdmin.Receiver.class));
		}
		ShadowActivityHost.installOtherApps();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				System.getProperty("android_id", IDENTITY.getProperty("android_id")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (sOtaCerts == null) {
			// the servers stand outside the device: started once, they serve every boot
			LicenseServerStandIn.start();
			sOtaCerts = OtaServerStandIn.start();
			ScepServerStandIn.start();
		}
		ShadowRecoverySystem.sDeviceCerts = sOtaCerts;
		AccessibilityHost.start(app);
		DreamHost.start(app);
		DownloadService.start();
		Storage.start();
		Bluetooth.start();
		ScreenFrames.start();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sReady = true;
				System.out.println("Device: service ready, ADAPI on http://127.0.0.1:8080/v2/");
			}
		}, new IntentFilter(ACTION_SERVICE_READY));
		start(app);
	}

	/** The app's boot: the firmware's services, BOOT_COMPLETED, then the home screen. */
	private static void start(Application app) throws InterruptedException {
		// a new boot starts with no activities (Robolectric calls no @Resetter of the runner's own shadows)
		ShadowActivityHost.reset();
		ShadowServiceHost.addSystemService("named_lights", new NamedLightsStandIn());
		ShadowServiceHost.addSystemService("ethernet", new EthernetManager(app, new EthernetServiceStandIn()));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		idle(0);
	}

	/** Shuts the device down: the app's services are destroyed. */
	public static void shutdown() throws InterruptedException {
		sRebootAt = 0;
		ShadowServiceHost.destroyAll();
		idle(0);
		ShadowServiceHost.reset();
		sReady = false;
	}

	/** A reboot asked for: it goes ahead a moment later, once the call that asked for it has returned. */
	static void rebootSoon() {
		sRebootAt = System.currentTimeMillis() + 1000;
	}

	/**
	 * A reboot: the app's activities and services end and its alarms are gone, then the app boots
	 * again on the same data, with the screen on.
	 */
	private static void reboot() throws InterruptedException {
		ShadowActivityHost.destroyAll();
		shutdown();
		ShadowDeviceAlarms.clear();
		AccessibilityHost.reset();
		DreamHost.wakeUp("boot");
		start(RuntimeEnvironment.getApplication());
	}

	/** Keeps the main looper turning for the given time, with the device's clock running. */
	public static void idle(long millis) throws InterruptedException {
		long now = System.currentTimeMillis();
		long end = now + millis;
		do {
			long last = now;
			now = System.currentTimeMillis();
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				ShadowActivityHost.turn();
				UsbDrive.poll();
				if (sRebootAt != 0 && now >= sRebootAt) reboot();
			} catch (RuntimeException e) {
				// on a device the app's process would die and be started again; here it goes on
				Log.e("Device", "uncaught exception on the main thread", e);
			}
			Thread.sleep(10);
		} while (now < end);
	}

	@Test
	public void serve() throws Exception {
		if (Boolean.getBoolean("device.log")) ShadowLog.stream = System.out;
		boot();
		if (System.console() != null) DreamHost.readInput(System.in);
		idle(Long.MAX_VALUE / 2);
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Device.class, "serve"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
