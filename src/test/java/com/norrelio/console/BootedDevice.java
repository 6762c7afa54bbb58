package com.norrelio.console;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.ISignageService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that drive a job as its user does: each test boots the device as the runner
 * does, waits for the service, and shuts the device down after, so the next boot binds 8080 again.
 * HTTP calls run on another thread while the main looper turns, as on a device.
 */
@RunWith(Device.Runner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowServiceHost.ServiceStop.class, ShadowDeviceFeatures.class,
		ShadowDevicePower.DevicePolicy.class, ShadowGlobalProxy.Connectivity.class, ShadowRecoverySystem.class,
		ShadowDevicePower.Power.class, ShadowDeviceAlarms.class, ShadowScreen.Windows.class, ShadowScreen.Pages.class,
		DownloadService.Manager.class, PackageInstalls.Installer.class, PackageInstalls.Session.class, PackageInstalls.Signatures.class,
		Storage.Stat.class, Bluetooth.Adapter.class, Bluetooth.Advertiser.class, ScreenFrames.Virtual.class, ScreenFrames.Image.class,
		ShadowActivityHost.class})
public abstract class BootedDevice {
	private static final ExecutorService USER = Executors.newCachedThreadPool();

	@Before
	public void bootDevice() throws Exception {
		if (Boolean.getBoolean("device.log")) ShadowLog.stream = System.out;
		DeviceClock.setTime(System.currentTimeMillis());
		Device.boot();
		waitFor(() -> Device.sReady, 60000);
	}

	@After
	public void shutDownDevice() throws Exception {
		Device.shutdown();
	}

	/** The app's SignageService, bound as another app binds it. */
	protected static ISignageService signageService() throws InterruptedException {
		ISignageService[] service = new ISignageService[1];
		RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), SignageService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service[0] = ISignageService.Stub.asInterface(binder);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		waitFor(() -> service[0] != null, 10000);
		return service[0];
	}

	/** Turns the main looper until the condition holds, at most the given time. */
	protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Device.idle(20);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs a user's call on another thread while the device turns its main looper. */
	protected static <T> T user(Callable<T> call) throws Exception {
		Future<T> future = USER.submit(call);
		while (!future.isDone()) Device.idle(10);
		return future.get();
	}

	/** An HTTP request to the device's web server: the status code, a space, then the body. */
	protected static String http(String method, String path, String type, String body, String token) throws Exception {
		return user(() -> {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
			connection.setRequestMethod(method);
			if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", type);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) in.transferTo(bytes);
			}
			return code + " " + bytes.toString(StandardCharsets.UTF_8);
		});
	}

	/** The admin's token (empty password, as a new device has). */
	protected static String token() throws Exception {
		String reply = http("POST", "/v2/oauth2/token", "application/x-www-form-urlencoded",
				"grant_type=password&username=admin&password=", null);
		return new org.json.JSONObject(reply.substring(4)).getString("access_token");
	}

	/** A call of the ADAPI as admin with a JSON body (or none): the status code and the body. */
	protected static String adapi(String method, String path, String json) throws Exception {
		return http(method, path, "application/json", json, token());
	}
}
