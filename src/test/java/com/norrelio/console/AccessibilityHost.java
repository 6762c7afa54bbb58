/*
 * Polls Settings.Secure enabled_accessibility_services every 500 ms on the main looper and
 * reconciles it with a static map of bound services. Listed components from the app's own package
 * that are not yet bound are bound with the AccessibilityService interface action. Bound ones no
 * longer listed are disconnected by hand and then unbound. Each Connection initializes the
 * service's client once connected. The map and the id counter are static, so start clears the map
 * before polling begins.
 */
package com.norrelio.console;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in: Android's accessibility manager for the app's own accessibility services. A
 * service named in Settings.Secure enabled_accessibility_services is bound and connected
 * (IAccessibilityServiceClient.init with a connection and a window token), which runs its
 * onServiceConnected; taken off the list, it is disconnected and unbound.
 */
public class AccessibilityHost {
	private static final String TAG = "AccessibilityHost";
	private static final long POLL_MILLIS = 500;

	/**
	 * Keyed by component. Holds every service this host has bound and not yet unbound, and is
	 * shared across polls.
	 */
	private static final Map<ComponentName, Connection> sBound = new HashMap<>();
	/**
	 * Incremented before each init, so the first connection gets id 1. Only the map is cleared by
	 * reset, so ids keep rising across restarts.
	 */
	private static int sConnectionId;

	public static void start(Application app) {
		reset();
		Handler handler = new Handler(Looper.getMainLooper());
		// The runnable reposts itself after each update, so polling continues as long as the main
		// looper runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				update(app);
				handler.postDelayed(this, POLL_MILLIS);
			}
		});
	}

	/** No service bound: those of a boot before are gone. */
	static void reset() {
		sBound.clear();
	}

	private static void update(Application app) {
		String enabled = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// Starts as a copy of every bound component. Each one still listed is removed from the
		// copy, so what is left after the loop was taken off the setting.
		Map<ComponentName, Connection> unbind = new HashMap<>(sBound);
		// Entries are colon-separated flattened component names. An empty or absent setting yields
		// no names, so every bound service is unbound.
		for (String name : TextUtils.isEmpty(enabled) ? new String[0] : enabled.split(":")) {
			ComponentName component = ComponentName.unflattenFromString(name);
			// Unparseable names and services of other packages are skipped, so they never enter
			// sBound.
			if (component == null || !app.getPackageName().equals(component.getPackageName())) continue;
			// remove returns null only for a component that was not bound before. An already-bound
			// service is therefore kept without binding it again.
			if (unbind.remove(component) == null) {
				Connection connection = new Connection(component);
				// Recorded before bindService, so a later poll does not bind it a second time
				// while the connection is still pending.
				sBound.put(component, connection);
				app.bindService(new Intent(AccessibilityService.SERVICE_INTERFACE).setComponent(component), connection,
						Context.BIND_AUTO_CREATE);
			}
		}
		for (Connection connection : unbind.values()) {
			sBound.remove(connection.mComponent);
			// Called directly because unbindService does not invoke onServiceDisconnected. This
			// sends the service its disconnect before the binding is dropped.
			connection.onServiceDisconnected(connection.mComponent);
			app.unbindService(connection);
		}
	}

	private static class Connection implements ServiceConnection {
		final ComponentName mComponent;
		private IAccessibilityServiceClient mClient;

		Connection(ComponentName component) {
			mComponent = component;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mClient = IAccessibilityServiceClient.Stub.asInterface(binder);
			try {
				// The Default connection answers every call with default values, and the new
				// Binder serves as the window token.
				mClient.init(new IAccessibilityServiceConnection.Default(), ++sConnectionId, new Binder());
				System.out.println("Device: accessibility service connected " + mComponent.flattenToShortString());
			} catch (Exception e) {
				Log.e(TAG, "init " + mComponent, e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A service that never connected has no client to tell, so nothing is sent or printed
			// for it.
			if (mClient == null) return;
			try {
				// A null connection, id -1 and no token are what this host sends to mark the
				// disconnect.
				mClient.init(null, -1, null);
			} catch (Exception e) {
				Log.e(TAG, "disconnect " + mComponent, e);
			}
			// Cleared even when init threw, so a second disconnect for the same connection does
			// nothing.
			mClient = null;
			System.out.println("Device: accessibility service disconnected " + mComponent.flattenToShortString());
		}
	}
}
