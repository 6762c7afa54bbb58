package com.norrelio.console;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Device stand-in: Android's part in hosting the app's services, which Robolectric only records.
 * A service of the app that is started or bound is created on first use; a start reaches its
 * onStartCommand and a bind gets the service's own onBind binder, on the main looper as on a
 * device. A service that is stopped (stopService, stopSelf) and has no bound client left, or
 * whose last client unbinds while it is not started, is destroyed (onUnbind, onDestroy). A bind
 * to a package that is not installed fails. The system services that the runner registers are
 * served to every context.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceHost extends ShadowContextImpl {
	private static final String TAG = "ShadowServiceHost";

	private static final Map<String, Service> sServices = new LinkedHashMap<>();
	private static final Map<String, IBinder> sBinders = new HashMap<>();
	private static final Map<String, Intent> sBindIntents = new HashMap<>();
	// what keeps a service: its last start id while started, its bound clients (any thread)
	private static final Map<String, Integer> sStarted = new HashMap<>();
	private static final Map<String, Set<ServiceConnection>> sConnections = new HashMap<>();
	private static final Map<String, Object> sSystemServices = new HashMap<>();
	// services in onCreate: Robolectric turns the main looper meanwhile, and Android would not
	private static final Set<String> sCreating = new HashSet<>();
	private static final List<Runnable> sDeferred = new ArrayList<>();
	private static int sStartId;

	public static void addSystemService(String name, Object service) {
		sSystemServices.put(name, service);
	}

	/** The device shuts down: the app's services are destroyed, the last created first. */
	static void destroyAll() {
		List<Service> services = new ArrayList<>(sServices.values());
		sServices.clear();
		sBinders.clear();
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				services.get(i).onDestroy();
			} catch (Throwable e) {
				Log.e(TAG, "onDestroy " + services.get(i).getClass().getName(), e);
			}
		}
	}

	@Resetter
	public static void reset() {
		sServices.clear();
		sBinders.clear();
		sBindIntents.clear();
		sStarted.clear();
		sConnections.clear();
		sSystemServices.clear();
		sCreating.clear();
		sDeferred.clear();
	}

	@Implementation
	protected Object getSystemService(String name) {
		Object service = sSystemServices.get(name);
		return (service != null) ? service : super.getSystemService(name);
	}

	private static ComponentName resolve(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) return null;
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		return app.getPackageName().equals(component.getPackageName()) ? component : null;
	}

	private static Service service(ComponentName component, Intent intent) throws Exception {
		Service service = sServices.get(component.getClassName());
		if (service == null) {
			sCreating.add(component.getClassName());
			try {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
						.create().get();
			} finally {
				sCreating.remove(component.getClassName());
				for (Runnable deferred : sDeferred) new Handler(Looper.getMainLooper()).post(deferred);
				sDeferred.clear();
			}
			sServices.put(component.getClassName(), service);
		}
		return service;
	}

	private static void post(String what, ComponentName component, Runnable task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sCreating.contains(component.getClassName())) {
					sDeferred.add(this);
					return;
				}
				try {
					task.run();
				} catch (Throwable e) {
					Log.e(TAG, what + " " + component.getClassName(), e);
				}
			}
		});
	}

	private ComponentName start(Intent intent) {
		ComponentName component = resolve(intent);
		if (component != null) {
			final int startId;
			synchronized (sStarted) {
				startId = ++sStartId;
				sStarted.put(component.getClassName(), startId);
			}
			post("start", component, () -> {
				try {
					service(component, intent).onStartCommand(intent, 0, startId);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		return component;
	}

	private boolean bind(Intent intent, ServiceConnection connection) {
		ComponentName component = resolve(intent);
		if (component == null) return false;
		String name = component.getClassName();
		synchronized (sStarted) {
			sConnections.computeIfAbsent(name, key -> new HashSet<>()).add(connection);
		}
		post("bind", component, () -> {
			synchronized (sStarted) {
				if (!sConnections.getOrDefault(name, Set.of()).contains(connection)) return;
			}
			if (!sBinders.containsKey(name)) {
				IBinder binder = null;
				try {
					binder = service(component, intent).onBind(intent);
				} catch (Exception e) {
					// a service that the system binds itself (accessibility, NFC) has a final onBind
					Log.w(TAG, "onBind " + name + ": " + e);
				}
				sBinders.put(name, binder);
				sBindIntents.put(name, intent);
			}
			connection.onServiceConnected(component, sBinders.get(name));
		});
		return true;
	}

	/** Android's answer to a bind that no service of the app takes: false if the package is not installed. */
	private boolean installed(Intent intent) {
		String packageName = (intent.getComponent() != null) ? intent.getComponent().getPackageName() : intent.getPackage();
		if (packageName == null) return true;
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** On the main looper, in turn with its start and bind: a start or bind after it creates a new instance. */
	private static void destroy(String name) {
		Service service = sServices.remove(name);
		sBinders.remove(name);
		sBindIntents.remove(name);
		if (service != null) service.onDestroy();
	}

	/**
	 * Stops the started service, as stopService and stopSelf(startId) do: false if it was not
	 * started (or startId is not its last). Without bound clients it is destroyed.
	 */
	static boolean stop(ComponentName component, int startId) {
		String name = component.getClassName();
		synchronized (sStarted) {
			Integer last = sStarted.get(name);
			if (last == null || (startId >= 0 && startId != last)) return false;
			sStarted.remove(name);
			if (sConnections.containsKey(name)) return true;
		}
		post("destroy", component, () -> destroy(name));
		return true;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		ComponentName component = resolve(intent);
		return (component != null) ? stop(component, -1) : super.stopService(intent);
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		String name = null;
		boolean destroy;
		synchronized (sStarted) {
			for (Map.Entry<String, Set<ServiceConnection>> entry : sConnections.entrySet()) {
				if (entry.getValue().remove(connection)) name = entry.getKey();
			}
			if (name != null && !sConnections.get(name).isEmpty()) return;
			// the last client is gone: onUnbind, and onDestroy unless it is started
			sConnections.remove(name);
			destroy = !sStarted.containsKey(name);
		}
		if (name == null) {
			super.unbindService(connection);
			return;
		}
		String unbound = name;
		post("unbind", new ComponentName(RuntimeEnvironment.getApplication(), name), () -> {
			Service service = sServices.get(unbound);
			if (service != null) service.onUnbind(sBindIntents.get(unbound));
			if (destroy) destroy(unbound);
		});
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		ComponentName component = start(intent);
		return (component != null) ? component : super.startService(intent);
	}

	@Implementation
	protected ComponentName startServiceAsUser(Intent intent, UserHandle user) {
		return startService(intent);
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		return bind(intent, connection) || installed(intent) && super.bindService(intent, connection, flags);
	}

	@Implementation
	protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
		return bind(intent, connection) || installed(intent) && super.bindService(intent, flags, executor, connection);
	}

	@Implementation
	protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
		return bind(intent, connection) || installed(intent) && super.bindServiceAsUser(intent, connection, flags, user);
	}

	/** A service's stopSelf reaches the host, which stops it as Android does. */
	@Implements(Service.class)
	public static class ServiceStop extends ShadowService {
		@RealObject
		private Service mService;

		private ComponentName component() {
			return new ComponentName(mService, mService.getClass());
		}

		@Implementation
		protected void stopSelf() {
			super.stopSelf();
			stop(component(), -1);
		}

		@Implementation
		protected void stopSelf(int startId) {
			super.stopSelf(startId);
			stop(component(), startId);
		}

		@Implementation
		protected boolean stopSelfResult(int startId) {
			super.stopSelfResult(startId);
			return stop(component(), startId);
		}
	}
}
