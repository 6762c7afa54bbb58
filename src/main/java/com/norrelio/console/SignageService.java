/*
 * Runs the console's long-lived background service. On first creation it seeds or upgrades the
 * stored settings. On a start action a worker thread waits briefly for external storage, takes
 * device-owner control where policy allows, and starts or binds the child services, keeping each
 * returned binder in a field. Preference listeners and settings observers registered during that
 * start keep system settings, network time sources, the touch-screen lock and the global proxy in
 * step with stored preferences. Other components reach the managers through the ISignageService
 * binder, and further start actions toggle app-lock overlays, scheduled reboots and the foreground
 * notification, while doStop, reached from onDestroy, tears the services down.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.ILocalService;
import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.IProxyManager;
import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.android.IntentUtil;
import com.norrelio.android.wifi.AccessPointConfiguration;
import com.norrelio.android.wifi.WifiManagerHelper;
import com.norrelio.compat.net.ProxyAuthenticatorOptionsCompat;
import com.norrelio.compat.net.ProxyBypasser;
import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.console.httpd.IAJettyService;
import com.norrelio.proxy.ProxyManagerService;
import com.norrelio.time.HttpTrustedTime;
import com.norrelio.time.NetworkTimeUpdateService;
import com.norrelio.time.NtpTrustedTime;
import com.norrelio.time.TrustedTime;
import com.norrelio.util.FileUtils;
import com.norrelio.util.SystemWatchdog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A single Service instance owns all the state below. Most of it is written on the worker thread
 * created by doStartInThread and read on the main thread by onStartCommand, listeners and
 * observers, so start and stop go through doStart and doStop rather than calling the child start
 * and stop methods directly.
 */
public class SignageService extends Service
{	
	/**
	 * Gates the verbose Log.d tracing used throughout the class; error, warning and info logging
	 * is written regardless of this flag.
	 */
	private static boolean DEBUG = BuildConfig.DEBUG | false;
	private static final String TAG = "SignageService";
	
	// actions
	public static final String ACTION_START_SERVICE = "com.norrelio.console.action.START_SERVICE";
	public static final String ACTION_STOP_SERVICE = "com.norrelio.console.action.STOP_SERVICE";
	/**
	 * Handled exactly like ACTION_START_SERVICE in onStartCommand: both are ignored when the
	 * signageService policy is disabled, and both otherwise start the worker thread and go
	 * foreground.
	 */
	public static final String ACTION_BOOT_COMPLETED = "com.norrelio.console.action.BOOT_COMPLETED";
	/**
	 * This action and ACTION_STOP_REBOOT are not handled by onStartCommand. They are delivered as
	 * broadcasts to receivers registered at run time by startSystemWatchdog and
	 * updateScheduleReboot.
	 */
	private static final String ACTION_STOP_WATCHDOG = "com.norrelio.console.action.STOP_WATCHDOG";
	private static final String ACTION_STOP_REBOOT = "com.norrelio.console.action.STOP_REBOOT";
	/**
	 * Sent to this service by the PendingIntent that updateScheduleReboot hands to
	 * RebootScheduler. onStartCommand passes it to RebootScheduler.onPendingReboot and then
	 * re-arms the schedule.
	 */
	public static final String ACTION_REBOOT = "com.norrelio.console.action.REBOOT";
	/**
	 * Its extras (overlay content, BLE advertising, NFC tag, screensaver mode and content, global
	 * policy control) are fanned out to the internal managers in onStartCommand.
	 * ACTION_STOP_APP_LOCK resets the same managers.
	 */
	public static final String ACTION_START_APP_LOCK = "com.norrelio.console.action.START_APP_LOCK";
	public static final String ACTION_STOP_APP_LOCK = "com.norrelio.console.action.STOP_APP_LOCK";
	/**
	 * Carries binder extras keyed by the EXTRA_*_MANAGER constants. onStartCommand casts each
	 * present binder straight to its internal interface and stores it in the matching field.
	 */
	public static final String ACTION_INTERNAL_SERVICE_CONNECTED = "com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED";
	/**
	 * Toggles the status indicator through the overlay manager; nothing happens if the overlay
	 * manager has not yet reported in.
	 */
	public static final String ACTION_SHOW_STATUS_INDICATOR = "com.norrelio.console.action.SHOW_STATUS_INDICATOR";
	public static final String ACTION_HIDE_STATUS_INDICATOR = "com.norrelio.console.action.HIDE_STATUS_INDICATOR";
	
	// extras
	public static final String EXTRA_INPUT_MANAGER = "INPUT_MANAGER";
	/**
	 * These keys name Bundle binder extras, not plain values, so they are read with getBinder in
	 * onStartCommand.
	 */
	public static final String EXTRA_OVERLAY_MANAGER = "OVERLAY_MANAGER";
	public static final String EXTRA_NFC_TAG_MANAGER = "NFC_TAG_MANAGER";
	/**
	 * Key under which startWebService passes this service's own binder to the web server service.
	 */
	public static final String EXTRA_SIGNAGE_SERVICE = "SIGNAGE_SERVICE";
	public static final String EXTRA_DEVICE_LOCKED = "DEVICE_LOCKED";
	/**
	 * Extras read from the app-lock intents in onStartCommand; the screensaver mode defaults to
	 * SCREENSAVER_MODE_CUSTOM when absent.
	 */
	public static final String EXTRA_OVERLAY_CONTENT = "OVERLAY_CONTENT";
	public static final String EXTRA_BLE_ADVERTISING = "BLE_ADVERTISING";
	public static final String EXTRA_NFC_TAG = "NFC_TAG";
	public static final String EXTRA_SCREENSAVER_MODE = "SCREENSAVER_MODE";
	public static final String EXTRA_SCREENSAVER_CONTENT = "SCREENSAVER_CONTENT";
	public static final String EXTRA_GLOBAL_SETTINGS_POLICY_CONTROL = "GLOBAL_SETTINGS_POLICY_CONTROL";
	public static final String EXTRA_LAUNCH_BOUNDS = "LAUNCH_BOUNDS";
	public static final String EXTRA_BACKGROUND_COLOR = "BACKGROUND_COLOR";
	
	public static final int APP_UNLOCK_STYLE_NONE = 0;
	public static final int APP_UNLOCK_STYLE_DEFAULT = 1;
	public static final int APP_UNLOCK_STYLE_FOUR_CORNERS = 1;
	public static final int APP_UNLOCK_STYLE_FULLSCREEN = 2;
	
	/**
	 * Custom permission names. The first three form the allow-list for the magic token broadcasts,
	 * and a token is broadcast only to holders of the requested permission.
	 */
	public static final String PERMISSION_SIGNAGE_SERVICE = "norrelio.permission.SIGNAGE_SERVICE";
	public static final String PERMISSION_SIGNAGE_LAUNCHER = "norrelio.permission.SIGNAGE_LAUNCHER";
	public static final String PERMISSION_CLOUD_SERVICE = "norrelio.permission.CLOUD_SERVICE";
	public static final String PERMISSION_AUTO_RECOVER = "norrelio.permission.AUTO_RECOVER";
	
	/**
	 * Granted to this package through the device admin only when the service is device owner, in
	 * startDeviceManagement.
	 */
	public static final String[] REQUIRED_RUNTIME_PERMISSIONS = {
		"android.permission.READ_EXTERNAL_STORAGE",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.READ_PHONE_STATE",
	};
	
	// model variants and options
	
	private static final Set<String> g_ModelVariants = BuildCompat.ADAPI.FACTORY_DEFAULTS;
	/**
	 * The variant set selects per-deployment defaults in setFactoryDefaultSettings and decides
	 * demo mode in upgradeSettings; the option set adds extra switches checked in both places.
	 */
	private static final Set<String> g_ModelOptions = BuildCompat.ADAPI.OPTIONS;

	/**
	 * Packs a binder under the given extra key and delivers it to this service's onStartCommand as
	 * ACTION_INTERNAL_SERVICE_CONNECTED. The receiving branch casts the binder directly to an
	 * internal interface, so the sender must run in this process.
	 */
	static final void notifyInternalServiceConnected(Context context, String extra, IBinder service)
	{
		Bundle data = new Bundle();
		data.putBinder(extra, service);
		// startService, not a direct call, routes the binder through onStartCommand on the main
		// thread, so the internal manager fields are written from one place.
		context.startService(new Intent(context, SignageService.class)
			.setAction(SignageService.ACTION_INTERNAL_SERVICE_CONNECTED)
			.putExtras(data));
	}
	
	/**
	 * Notification id used by startForeground; the same notification object is reused each time.
	 */
	public static final int NOTIFY_SERVICE_RUNNING = 4000;
	private static final String NOTIFICATION_CHANNEL_ID = "SignageService";

	/**
	 * Distinct request codes keep the settings-activity, stop-service and reboot PendingIntents
	 * from replacing one another under FLAG_UPDATE_CURRENT.
	 */
	public static final int REQUEST_SETTINGS_ACTIVITY = 5000;
	public static final int REQUEST_STOP_SERVICE = 5001;
	public static final int REQUEST_REBOOT = 5002;
	
	/**
	 * These three are taken from the Application object in appInit during onCreate and stay null
	 * before that. Every start path reads mServicePolicy.
	 */
	private SignageServiceApp mApp = null;
	private ServicePolicy mServicePolicy = null;
	private DefaultSettings mDefaultSettings = null;

	// ==== shared preferences ====

	private SharedPreferences mCommonSettings = null;
	private SharedPreferences mConsoleSettings = null;
	private SharedPreferences mPublicSettings = null;

	/**
	 * SharedPreferences holds registered listeners only weakly, so these fields keep the anonymous
	 * listeners reachable for as long as they stay registered.
	 */
	private OnSharedPreferenceChangeListener m_prefListenerCommon = null;
	private OnSharedPreferenceChangeListener m_prefListenerConsole = null;
	private OnSharedPreferenceChangeListener m_prefListenerPublic = null;
	
	// ==== device administrator ====
	
	private class DeviceAdminCallback implements DeviceAdmin.Callbacks
	{
		/**
		 * Returns null, so this service never picks a private key alias on behalf of the
		 * requesting app.
		 */
		@Override
		public String onChoosePrivateKeyAlias(int uid, Uri uri, String alias)
		{
			return null;
		}

		/**
		 * Forwards password changes to appLockOnPasswordChanged, which acts only while app lock is
		 * on.
		 */
		@Override
		public void onPasswordChanged(UserHandle user)
		{
			appLockOnPasswordChanged();
		}
	}

	/**
	 * Null until startDeviceManagement runs on the worker thread. setPermissionGrantState checks
	 * this field to decide between applying and queuing.
	 */
	private DeviceAdmin mDeviceAdmin = null;
	/**
	 * Keyed by (package, permission), so a second request for the same pair overwrites the first
	 * and only the latest grant state is applied.
	 */
	private Map<Pair<String,String>,Integer> mPendingPermissionGrantStates =
		new HashMap<Pair<String,String>,Integer>();
	private final DeviceAdminCallback mDeviceAdminCallback = new DeviceAdminCallback();
	
	/**
	 * Applies the grant immediately when the device admin exists; otherwise it queues the grant.
	 * Both the check and the queuing happen under the map's lock, and startDeviceManagement drains
	 * the map under the same lock, so a queued entry cannot be missed by a concurrent drain.
	 * Queued entries are applied only on the device-owner path; if the service is not device owner
	 * they stay queued, while later calls go straight to the admin.
	 */
	private void setPermissionGrantState(String pkg,
		String permission, int grantState)
	{
		// set permission grant state now, or keep it until device admin is ready
		
		synchronized(mPendingPermissionGrantStates)
		{
			if(mDeviceAdmin != null)
				mDeviceAdmin.setPermissionGrantState(pkg, permission, grantState);
			else mPendingPermissionGrantStates.put(new Pair<String,String>(pkg, permission), grantState);
		}
	}
	
	/**
	 * The null check lets settings paths call this before device management has started.
	 */
	private void updateScreenOffTimeout()
	{
		if(mDeviceAdmin != null)
			mDeviceAdmin.updateScreenOffTimeout();
	}
	
	/**
	 * Creates the device admin and registers callbacks on every start. Device-owner-only
	 * configuration then runs only if the deviceManagement policy is on and the app already is, or
	 * just became, device owner. `feature` records that outcome as 1; it stays 0 when policy is
	 * off or ownership failed.
	 */
	private void startDeviceManagement()
	{
		int feature = 0;
		
		// create device admin and set device owner
		
		mDeviceAdmin = new DeviceAdmin(this);
		mDeviceAdmin.addCallbacks(mDeviceAdminCallback);
		
		// If ownership cannot be obtained, the next lines turn off device management and the
		// signage launcher in stored preferences. commit() blocks until they are written, so the
		// flags are in place before the rest of doStart runs.
		if(mServicePolicy.isEnabled("deviceManagement"))
		{
			if(mDeviceAdmin.isDeviceOwnerApp() || mDeviceAdmin.setDeviceOwner())
				feature = 1;
			else
			{
				getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE)
					.edit().putBoolean("disableDeviceManagement", true)
					.commit();
				getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE)
					.edit().putBoolean("disableSignageLauncher", true)
					.commit();
			}
		}
		
		// Every step in this block needs device-owner rights. It disables keyguard features,
		// leaves the status bar enabled, sets lock-task features, grants this app's own runtime
		// permissions, flushes queued grants, adds two user restrictions, and creates a
		// reset-password token only when none is active.
		if(feature != 0)
		{
			// disable keyguard if device owner app
			
			mDeviceAdmin.setKeyguardDisabledFeaturesAll(true);
	
			// enable status bar if device owner app
			
			mDeviceAdmin.setStatusBarDisabled(false);

			// set lock task features if device owner app
			
			mDeviceAdmin.setLockTaskExFeatures(15);
			
			// grant permissions
			
			for(String permission : REQUIRED_RUNTIME_PERMISSIONS)
				mDeviceAdmin.setPermissionGrantState(getPackageName(), permission,
					DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

			// apply pending permission grant states
			
			synchronized(mPendingPermissionGrantStates)
			{
				// Replays grants that were requested before the admin existed. The map is cleared
				// afterwards so the next start does not apply them again.
				for(Map.Entry<Pair<String,String>,Integer> entry: mPendingPermissionGrantStates.entrySet())
				{
					Pair<String,String> key = entry.getKey();
					Integer grantState = entry.getValue();
					mDeviceAdmin.setPermissionGrantState(key.first, key.second, grantState.intValue());
				}
				mPendingPermissionGrantStates.clear();
			}
			
			// add user restrictions
			
			mDeviceAdmin.addUserRestriction("no_system_error_dialogs");
			mDeviceAdmin.addUserRestriction("no_config_screen_timeout");
			
			// initialize reset password token
			
			if(!mDeviceAdmin.isResetPasswordTokenActive())
				mDeviceAdmin.setDefaultResetPasswordToken();
		}
	}
	
	/**
	 * Only detaches the callbacks. Device-owner status, user restrictions, keyguard settings and
	 * grants made in startDeviceManagement stay in effect after the service stops.
	 */
	private void stopDeviceManagement()
	{
		// remove device admin callbacks
		
		mDeviceAdmin.removeCallbacks(mDeviceAdminCallback);
	}
	
	/**
	 * Triggered by the console listener when disableSignageLauncher changes; it recomputes which
	 * components are enabled.
	 */
	private void resetSignageLauncher()
	{
		mApp.updateComponentEnabledSettings(false);
	}
	
	/**
	 * Turns the stored recommendedGlobalProxy JSON into the device's recommended global proxy, and
	 * does nothing unless the globalProxy policy is on. It is called when the proxy manager
	 * connects and when the preference changes. With credentials and a plain host, the local
	 * authenticator is enabled and the device is pointed at localhost on its local port. For
	 * example, an upstream proxy with user name and password and local port 3128 becomes
	 * localhost:3128, keeping the upstream exclusion list.
	 */
	private void updateRecommendedGlobalProxy()
	{
		if(!mServicePolicy.isEnabled("globalProxy"))
			return;
		
		SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		String proxyString = prefs.getString("recommendedGlobalProxy", null);
		boolean proxyEnabled = false;
		ProxyInfoCompat proxy = null;
		
		// An empty string, which updateNetworkPreference stores when the device had no proxy,
		// skips parsing. proxy stays null and proxyEnabled false, so the authenticator is disabled
		// and null is passed to setRecommendedGlobalProxy.
		if(!TextUtils.isEmpty(proxyString))
		{
			try
			{
				JSONObject json = new JSONObject(proxyString);
				ProxyAuthenticatorOptionsCompat opts = ProxyAuthenticatorOptionsCompat.fromJSONObject(json);
				Bundle bundle = opts.toBundle();
				String hostname;
				ProxyBypasser bypasser;
				
				// getUpstreamProxy supplies the host and exclusion list used below; if it is null,
				// the next call throws and the outer catch logs the value as invalid.
				proxy = opts.getUpstreamProxy();
				hostname = proxy.getHost();
				
				// The localhost rewrite is skipped when the host is empty or a PAC file URL is
				// set; in that case the upstream proxy is passed on unchanged.
				if(!TextUtils.isEmpty(hostname) && proxy.isPacFileUrlEmpty())
				{
					// Both the user-name and password keys must be present in the options bundle.
					// A proxy without credentials keeps its upstream host and only goes through
					// the bypasser.
					if(bundle.containsKey("com.norrelio.proxy.extra.USER_NAME")
							&& bundle.containsKey("com.norrelio.proxy.extra.PASSWORD"))
					{
						try
						{
							proxyEnabled = mProxyManager.getDefaultAuthenticator().enable(bundle);
							// Once the authenticator runs, clients talk to it on localhost and it
							// forwards to the upstream proxy, so only the local endpoint is
							// published.
							if(proxyEnabled)
								proxy = new ProxyInfoCompat("localhost",
									opts.getLocalPort(), Arrays.asList(proxy.getExclusionList()));
							else Log.e(TAG, "unable to enable proxy authenticator");
						}
						catch (Exception e)
						{
							Log.e(TAG, "unable to enable proxy authenticator", e);
						}
					}
					
					// Applied in the plain-host case whether or not the authenticator was enabled,
					// so the published proxy always carries the bypasser's adjustments for the
					// app's LOCALHOST value.
					bypasser = new ProxyBypasser(SignageServiceApp.LOCALHOST);
					proxy = bypasser.applyTo(proxy);
				}
			}
			catch(Exception e)
			{
				// On any exception, proxy keeps whatever it held when the failure happened (null
				// if the JSON could not be parsed) and proxyEnabled stays false.
				Log.e(TAG, "invalid global proxy: " + proxyString);
			}
		}

		// Disabling whenever the authenticator was not turned on in this call ensures that
		// removing credentials, or clearing the proxy, stops a previously running authenticator.
		// Errors, such as the proxy manager not being bound yet, are ignored.
		if(!proxyEnabled)
		{
			try
			{
				mProxyManager.getDefaultAuthenticator().disable();
			}
			catch(Exception e)
			{
				// ignore
			}
		}
		
		try
		{
			// Failures are logged rather than thrown, so a bad proxy value cannot break the
			// listener or the connection callback that called this method.
			mDeviceAdmin.setRecommendedGlobalProxy(proxy);
		}
		catch(Exception e)
		{
			Log.e(TAG, "updateRecommendeddGlobalProxy: " + e.toString());
		}
	}
	
	/**
	 * Acts only on POLICY_STATE_DISABLED, asking the user manager to turn the secure keyguard off;
	 * every other policy state leaves the keyguard as it is. It runs when the user manager
	 * connects and when disableSecureKeyguard changes. A null or failing user manager is ignored.
	 */
	private void updateSecureKeyguard()
	{
		// update secure keyguard
		
		switch(mServicePolicy.get("secureKeyguard"))
		{
		// The user manager may still be unbound here, and the empty catch absorbs the resulting
		// exception.
		case POLICY_STATE_DISABLED:
			try
			{
				mUserManager.disableSecureKeyguard();
			}
			catch(Exception e)
			{
				// ignore exception
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Before Lollipop, Ethernet is set as the preferred network. On every version, the device's
	 * current recommended proxy is then copied into the recommendedGlobalProxy preference once,
	 * when that key is absent.
	 */
	private void updateNetworkPreference()
	{
		SharedPreferences prefs;
		ConnectivityManager manager;
		
		// setNetworkPreference is only attempted below LOLLIPOP; on newer versions the method is
		// skipped entirely.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			manager = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
			if(manager != null)
			{
				try
				{
					manager.setNetworkPreference(ConnectivityManager.TYPE_ETHERNET);
				}
				catch(Exception e)
				{
					Log.e(TAG, "setNetworkPreference: " + e.toString());
				}
			}
		}
		
		prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console",
			Context.MODE_PRIVATE);
		// Storing "" when there is no proxy still creates the key, so this seeding happens only on
		// the first start and never overwrites a value set later.
		if(!prefs.contains("recommendedGlobalProxy"))
		{
			ProxyInfoCompat proxy = mDeviceAdmin.getRecommendedGlobalProxy();
			String proxyString = (proxy == null) ? "" :
				proxy.toJSONObject().toString();
			prefs.edit().putString("recommendedGlobalProxy", proxyString).apply();
		}
	}
	
	/**
	 * Installs OEM CA certificates once per app data lifetime. The oemCertsReady flag is set after
	 * the loop whether or not individual installs succeeded, so a failed certificate is logged and
	 * not retried on later starts.
	 */
	private void updateCertificates()
	{
		SharedPreferences prefs;
		
		prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console",
			Context.MODE_PRIVATE);
		// Only the flag's presence matters here; clearing app data resets it and repeats the
		// install.
		if(!prefs.getBoolean("oemCertsReady", false))
		{
			// OEM_ROOT overrides the default partition root, so the two certificate directories
			// resolve under that root, for example <root>/etc/security/cacerts.
			String root = System.getenv("OEM_ROOT");
			File dir, files[];
			boolean installed;
			
			if(root == null)
				root = "/oem";
			
			// install OEM ca certificates
			
			dir = new File(root, "/etc/security/cacerts");
			if(dir.isDirectory())
			{
				files = dir.listFiles();
				for(File file : files)
				{
					if(file.isFile())
					{
						// Only regular files are installed; subdirectories are skipped, and each
						// result is logged individually.
						installed = mDeviceAdmin.installCaCert(file);
						Log.i(TAG, "install " + file.getPath() +
							(installed ? " successfully" : " failed"));
					}
				}
			}
			
			// install OEM wifi ca certificates
			
			dir = new File(root, "/etc/security/wificacerts");
			if(dir.isDirectory())
			{
				files = dir.listFiles();
				for(File file : files)
				{
					if(file.isFile())
					{
						// Wi-Fi CA certificates also need an alias, and the file name is used for
						// it.
						installed = mDeviceAdmin.installWifiCaCert(file, file.getName());
						Log.i(TAG, "install " + file.getPath() +
							(installed ? " successfully" : " failed"));
					}
				}
			}
			
			// done
			
			prefs.edit().putBoolean("oemCertsReady", true).apply();
		}
	}
	
	// ==== auto time server ====
	
	private Object mTimeServerLock = new Object();
	/**
	 * Together with the two fields below, guarded by mTimeServerLock. A null value means automatic
	 * time is not running, and updateTimeServer then returns at once.
	 */
	private NetworkTimeUpdateService mNetworkTimeUpdateService;
	/**
	 * The URI list most recently applied to the time service. updateTimeServerLocked compares
	 * against it to skip rebuilding identical sources.
	 */
	private List<URI> mAutoTimeUriList;
	/**
	 * Set while updateTimeServerLocked runs, so a nested call on the same thread returns instead
	 * of recursing.
	 */
	private boolean mTimeServerUpdating;
	
	/**
	 * Creates and starts the network time service only once. The applied list is reset first so
	 * the first update always pushes sources, and force is false so the stored preferences are
	 * synced from the current AUTO_TIME value.
	 */
	private void startAutoTimeServer()
	{
		synchronized(mTimeServerLock)
		{
			if(mNetworkTimeUpdateService == null)
			{
				mNetworkTimeUpdateService = new NetworkTimeUpdateService(this);
				// A null list can never equal a newly built one, so the following update is
				// guaranteed to call setTrustedTimeList.
				mAutoTimeUriList = null;
				
				mNetworkTimeUpdateService.start();
				updateTimeServer(false);
			}
		}
	}
	
	/**
	 * After the time service stops, recoverSystemTimeService runs outside the lock and may hand
	 * timekeeping back to the system.
	 */
	private void stopAutoTimeServer()
	{
		synchronized(mTimeServerLock)
		{
			if(mNetworkTimeUpdateService != null)
			{
				mNetworkTimeUpdateService.stop();
				mNetworkTimeUpdateService = null;
				mAutoTimeUriList = null;
			}
		}
		
		// Runs even if the time service was never started, because stopChildServices calls this
		// path unconditionally.
		recoverSystemTimeService();
	}
	
	/**
	 * Only when the signageService policy is disabled: if the app recorded auto time as enabled
	 * but system AUTO_TIME is off, the record is removed and AUTO_TIME is turned back on. commit()
	 * writes synchronously before the global setting changes.
	 */
	private void recoverSystemTimeService()
	{
		if(mServicePolicy.isDisabled("signageService"))
		{
			SharedPreferences prefs;
			boolean autoTimeEnabled;
			boolean autoTimeSystem;
			
			prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
			autoTimeEnabled = prefs.getBoolean("autoTimeEnabled", false);
			autoTimeSystem = Settings.Global.getInt(getContentResolver(),
				Settings.Global.AUTO_TIME, 0) != 0;
			// Example: autoTimeEnabled=true with AUTO_TIME=0 restores AUTO_TIME to 1; any other
			// combination leaves both untouched.
			if(autoTimeEnabled && !autoTimeSystem)
			{
				prefs.edit().remove("autoTimeEnabled").commit();
				Settings.Global.putInt(getContentResolver(),
					Settings.Global.AUTO_TIME, 1);
			}
		}
	}
	
	/**
	 * Entry point for the listeners, observers and start path. It holds the lock for the whole
	 * rebuild, and force is passed through to decide which side, preferences or AUTO_TIME, wins a
	 * disagreement.
	 */
	private void updateTimeServer(boolean force)
	{
		synchronized(mTimeServerLock)
		{
			if(mNetworkTimeUpdateService == null)
				return;
			
			// Java monitors are reentrant, so the lock alone would not stop a nested call on the
			// same thread. For example, a settings write inside the rebuild whose observer runs
			// synchronously would recurse; this flag makes such a call return instead.
			if(!mTimeServerUpdating)
			{
				mTimeServerUpdating = true;
				updateTimeServerLocked(force);
				mTimeServerUpdating = false;
			}
		}
	}
	
	/**
	 * Reconciles three sources: stored autoTimeEnabled, stored autoTimeServer and system
	 * AUTO_TIME. With force, the preferences drive AUTO_TIME; without it, AUTO_TIME drives the
	 * preferences. It then builds the list of time-source URIs and hands it to
	 * NetworkTimeUpdateService when the list changed. The server value may be "system" (system
	 * time), "default", "content" (the host taken from the app_start intent's data URI) or a
	 * comma-separated list of URLs.
	 */
	private void updateTimeServerLocked(boolean force)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		String autoTimeServer;
		boolean autoTimeSystem, autoTimeEnabled;
		List<URI> autoTimeUriList = new ArrayList<URI>();
		// Certificate errors are ignored by default on API 20 and below. The "content" mode can
		// override this with the app_start intent's adapi:ignoreCertificateErrors extra.
		boolean ignoreCertificateErrors = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
		
		try
		{
			// get auto time server preferences
			
			prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
			editor = prefs.edit();
			autoTimeSystem = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) != 0;
			// A missing autoTimeEnabled defaults to the current system AUTO_TIME, and a missing
			// server defaults to "default".
			autoTimeEnabled = prefs.getBoolean("autoTimeEnabled", autoTimeSystem);
			autoTimeServer = prefs.getString("autoTimeServer", "default");
			
			// save auto time server preferences if not set
			
			if(!prefs.contains("autoTimeServer"))
			{
				// First run with no server stored: the service forces automatic time on with the
				// "default" server. apply() updates the in-memory preferences at once, so the
				// autoTimeEnabled check below then finds the key and skips its block.
				force = true;
				autoTimeEnabled = true;
				editor.putBoolean("autoTimeEnabled", autoTimeEnabled);
				editor.putString("autoTimeServer", autoTimeServer);
				editor.apply();
			}
			
			// Reached when a server was stored without an enable flag, as factory defaults do for
			// many variants. The computed flag is saved and force is set, and a conflicting system
			// NTP_SERVER value is removed.
			if(!prefs.contains("autoTimeEnabled"))
			{
				force = true;
				editor.putBoolean("autoTimeEnabled", autoTimeEnabled);
				editor.apply();
				
				// WORKAROUND: remove the Settings.Global.NTP_SERVER setting
				
				String host = null;
				try
				{
					if(autoTimeServer.equals("default"))
						host = "pool.ntp.org";
					else
					{
						// matches() needs the whole string to fit, so with a comma-separated list
						// the capture group keeps the text after the scheme, including the later
						// entries.
						Matcher matcher = Pattern.compile("s?ntp://(.*)",
							Pattern.CASE_INSENSITIVE).matcher(autoTimeServer);
						if(matcher.matches())
							host = matcher.group(1);
					}
				}
				catch(Exception e)
				{
					host = null;
				}
				
				try
				{
					// The NTP_SERVER key name is read by reflection. A missing field, or a null
					// current value making contains() throw, ends up in the empty catch, and the
					// setting is then left alone.
					String ntpServerKey = (String)
						Settings.Global.class.getField("NTP_SERVER").get(null);
					String ntpServerValue = Settings.Global.getString(getContentResolver(), ntpServerKey);

					if(DEBUG) Log.d(TAG, "Settings.Global(NTP_SERVER) = " + ntpServerValue);
					if(ntpServerValue.contains("://") || ntpServerValue.equalsIgnoreCase(host))
					{
						Log.d(TAG, "delete Settings.Global(NTP_SERVER) = " + ntpServerValue);
						getContentResolver().delete(Settings.Global.getUriFor(ntpServerKey), null, null);
					}
				}
				catch(Exception e)
				{
					// ignore
				}
			}
			
			// With force, AUTO_TIME is set to 1 only when automatic time is enabled and the server
			// is "system", and to 0 otherwise. The local copy is updated only if the write
			// succeeds.
			if(force)
			{
				// Example: enabled=true with server "content" gives system=false, so AUTO_TIME is
				// switched off and this service's own sources take over.
				boolean system = autoTimeEnabled && autoTimeServer.equals("system");
				
				if(autoTimeSystem != system)
				{
					try
					{
						Settings.Global.putInt(getContentResolver(),
							Settings.Global.AUTO_TIME, system ? 1 : 0);
						autoTimeSystem = system;
					}
					catch(Exception e)
					{
						// ignore
					}
				}
			}
			else
			{
				// sync auto time preferences with AUTO_TIME
				
				if(autoTimeSystem)
				{
					// AUTO_TIME was switched on outside this service: the preferences follow it to
					// enabled with server "system". The editor then writes only the values that
					// actually differ.
					if(!autoTimeEnabled)
					{
						autoTimeEnabled = true;
						editor.putBoolean("autoTimeEnabled", autoTimeEnabled);
					}
					if(!autoTimeServer.equals("system"))
					{
						autoTimeServer = "system";
						editor.putString("autoTimeServer", autoTimeServer);
					}
				}
				else if(autoTimeEnabled && autoTimeServer.equals("system"))
				{
					// AUTO_TIME is off while the preferences still say "system": automatic time is
					// recorded as disabled, and the server value stays "system" for when AUTO_TIME
					// returns.
					autoTimeEnabled = false;
					editor.putBoolean("autoTimeEnabled", autoTimeEnabled);
				}
				
				// This write can notify the console listener, which calls updateTimeServer(true).
				// The nested call returns at once because mTimeServerUpdating is still set.
				editor.apply();
			}
			
			// build auto time server uri list
			
			if(autoTimeEnabled && !autoTimeSystem)
			{
				// Sources are built only when this service, not the system, keeps time. In every
				// other case the list stays empty and an empty list is pushed below, which clears
				// previously applied sources.
				try
				{
					String[] hosts;
					
					// "content" uses the data URI of the app_start launch intent. If app_start is
					// missing or cannot be parsed, the exception is caught below and the pool
					// default is used.
					if(autoTimeServer.equals("content"))
					{
						Intent intent = IntentUtil.getIntentFromJSONString(
							getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE)
							.getString("app_start", null));
						hosts = new String[]{ intent.getDataString() };
						ignoreCertificateErrors = intent.getBooleanExtra("adapi:ignoreCertificateErrors",
							ignoreCertificateErrors);
					}
					else if(autoTimeServer.equals("default"))
						hosts = new String[]{"ntp://pool.ntp.org"};
					else hosts = autoTimeServer.split(",");
					
					for(String host : hosts)
					{
						boolean valid = true;
						
						try
						{
							// Each entry is trimmed and parsed separately, so one bad entry is
							// only logged. An entry with no scheme, such as "time.example", makes
							// getScheme() return null, and the resulting exception marks it
							// invalid.
							URI uri = URI.create(host.trim());
							String scheme = uri.getScheme().toLowerCase();
							String hostname = uri.getHost();
							int port = uri.getPort();
							String path = null;
							String fragment = null;
							
							// getHost() returns IPv6 literals with brackets, which is why the
							// bracketed forms appear among the loopback and any-address cases.
							switch(hostname.toLowerCase())
							{
							case "localhost":
							case "127.0.0.1":
							case "[::1]":
							case "0.0.0.0":
							case "[::0]":
								// local addresses are skipped
								hostname = null;
								break;
							default:
								switch(scheme)
								{
								case "ntp":
								case "sntp":
									break;
								case "http":
								case "https":
									path = "/";
									fragment = ignoreCertificateErrors ? "ignoreCertificateErrors" : null;
									break;
								default:
									// unsupported schemes are skipped
									hostname = null;
									break;
								}
								break;
							}
							
							// Loopback hosts and unsupported schemes set hostname to null and are
							// dropped silently rather than logged as invalid.
							if(hostname != null)
								autoTimeUriList.add(new URI(scheme, null, hostname, port, path, null, fragment));
						}
						catch(Exception e)
						{
							// Parse failures, for example an unparsable URI, a null scheme or a
							// null host, mark the entry invalid and it is logged by its original
							// text.
							valid = false;
						}
						
						if(!valid)
							Log.e(TAG, "invalid time server: " + host);
					}
				}
				catch(Exception e)
				{
					// ignore
				}
				
				// If no entry survived, the built-in pool source is used, so an enabled non-system
				// configuration always has at least one source.
				if(autoTimeUriList.isEmpty())
					autoTimeUriList.add(URI.create("ntp://pool.ntp.org"));
			}
		}
		catch(Throwable t)
		{
			// The fallback entry is added, then the failure is rethrown to updateTimeServer.
			if(autoTimeUriList.isEmpty())
				autoTimeUriList.add(URI.create("ntp://pool.ntp.org"));
			
			throw t;
		}
		
		if(DEBUG) Log.d(TAG,
			"autoTimeSystem = " + autoTimeSystem +
			", autoTimeEnabled = " + autoTimeEnabled +
			", autoTimeServer = " + autoTimeServer +
			", autoTimeUriList = " + Arrays.deepToString(autoTimeUriList.toArray()));
		
		// List.equals compares element by element in order, so reordering the same servers counts
		// as a change and rebuilds the sources.
		if(autoTimeUriList.equals(mAutoTimeUriList))
			return;

		// The applied list is recorded before pushing. Each URI becomes an NtpTrustedTime from
		// host and port (-1 when absent) or an HttpTrustedTime from the full string, fragment
		// included.
		mAutoTimeUriList = autoTimeUriList;
		if(mNetworkTimeUpdateService != null)
		{
			ArrayList<TrustedTime> list = new ArrayList<TrustedTime>();

			for(URI uri : autoTimeUriList)
			{
				String scheme = uri.getScheme();
				// Only the four schemes kept by the parser can reach this switch, so every URI
				// produces exactly one time source.
				switch(scheme)
				{
				case "ntp":
				case "sntp":
					list.add(new NtpTrustedTime(this, uri.getHost(), uri.getPort()));
					break;
				case "http":
				case "https":
					list.add(new HttpTrustedTime(this, uri.toString(), ignoreCertificateErrors));
					break;
				}
			}

			// Replaces the whole source list, including with an empty list when automatic time is
			// off or left to the system.
			mNetworkTimeUpdateService.setTrustedTimeList(list);
		}
	}
	
	// ==== input device monitor ====

	private InputDeviceMonitor mInputDeviceMonitor = null;
	
	/**
	 * Creates the monitor once and immediately applies the stored disableTouchScreen value.
	 */
	private void startInputDeviceMonitor()
	{
		if(mInputDeviceMonitor == null)
		{
			mInputDeviceMonitor = new InputDeviceMonitor(this);
			updateInputDeviceMonitor();
		}
	}
	
	private void stopInputDeviceMonitor()
	{
		if(mInputDeviceMonitor != null)
		{
			mInputDeviceMonitor.release(); 
			mInputDeviceMonitor = null;
		}
	}
	
	/**
	 * Passes a tri-state value: null when disableTouchScreen is absent or stored with a
	 * non-boolean type, otherwise the stored boolean. It is called on start and whenever that key
	 * changes.
	 */
	private void updateInputDeviceMonitor()
	{
		SharedPreferences prefs;
		Boolean disabled;
		
		if(mInputDeviceMonitor == null)
			return;
		
		prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		// Starting from null keeps the "no value" meaning when the key is missing.
		disabled = null;
		// getBoolean throws ClassCastException for a value of another type; the catch leaves
		// disabled at null.
		if(prefs.contains("disableTouchScreen"))
		{
			try
			{
				disabled = prefs.getBoolean("disableTouchScreen", false);
			}
			catch(Exception e)
			{
				// ignore exception
			}
		}
		// Reached even when the key was absent, so removing the preference passes null to the
		// monitor.
		mInputDeviceMonitor.setTouchScreenDisabled(disabled);
	}

	// ==== shared preferences ====
	
	private void registerPrefListeners()
	{
		// Three preference files are observed, and each listener dispatches on the changed key to
		// one update method. The listener objects stay in fields both for unregisterPrefListeners
		// and because SharedPreferences holds them only weakly.
		mCommonSettings =
			getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		m_prefListenerCommon = new OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key)
			{
				if(DEBUG) Log.d(TAG, "preference change adapi_servlet / " + key);
				// app_start matters to time because the "content" server mode takes its source
				// from the app_start intent, so a new launch target forces a time source rebuild.
				if(key.equals("app_start"))
					updateTimeServer(true);
				else if(key.equals("REBOOT_SCHEDULE"))
					updateScheduleReboot();
			}
		};
		mCommonSettings.registerOnSharedPreferenceChangeListener(m_prefListenerCommon);

		// The console file holds most runtime switches; each key in the dispatch below maps to one
		// update method.
		mConsoleSettings =
			getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
		m_prefListenerConsole = new OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key)
			{
				if(DEBUG) Log.d(TAG, "preference change adapi_app_settings_key_com.norrelio.console / " + key);
				// A change to either time key forces preferences to drive AUTO_TIME, unlike the
				// AUTO_TIME observer, which passes false so that AUTO_TIME drives the preferences.
				if(key.equals("autoTimeEnabled") || key.equals("autoTimeServer"))
					updateTimeServer(true);
				else if(key.equals("recommendedGlobalProxy"))
					updateRecommendedGlobalProxy();
				else if(key.equals("disableTouchScreen"))
					updateInputDeviceMonitor();
				else if(key.equals("unlockRegion"))
					appLockOnPreferenceChanged();
				else if(key.equals("disableSignageLauncher"))
					resetSignageLauncher();
				else if(key.equals("disableNetworkAccess"))
					resetNetworkService();
				else if(key.equals("disableSecureKeyguard"))
					updateSecureKeyguard();
			}
		};
		mConsoleSettings.registerOnSharedPreferenceChangeListener(m_prefListenerConsole);
		
		// The public file is watched only for the player name. When the name is removed, the
		// default name is pushed instead.
		mPublicSettings = getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE);
		m_prefListenerPublic = new OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key)
			{
				if(DEBUG) Log.d(TAG, "perference change adapi_app_settings_key_public / " + key);
				// Runs on every change of info.playerName, so BuildCompat always carries the
				// current stored name.
				if(key.equals("info.playerName"))
				{
					BuildCompat.ADAPI.setPlayerName(prefs.getString("info.playerName",
						BuildCompat.ADAPI.getDefaultPlayerName(SignageService.this)));
				}
			}
		};
		mPublicSettings.registerOnSharedPreferenceChangeListener(m_prefListenerPublic);
	}
	
	/**
	 * Must follow registerPrefListeners: it dereferences the three files without null checks, then
	 * drops both files and listeners.
	 */
	private void unregisterPrefListeners()
	{
		mCommonSettings.unregisterOnSharedPreferenceChangeListener(m_prefListenerCommon);
		mConsoleSettings.unregisterOnSharedPreferenceChangeListener(m_prefListenerConsole);
		mPublicSettings.unregisterOnSharedPreferenceChangeListener(m_prefListenerPublic);
		
		mCommonSettings = null;
		mConsoleSettings = null;
		mPublicSettings = null;

		m_prefListenerCommon = null;
		m_prefListenerConsole = null;
		m_prefListenerPublic = null;
	}
	
	// look up the settings key by field name, falling back to the lower-case name
	
	private static final String getSecureSettingKey(String name)
	{
		// Example: "SCREENSAVER_ENABLED" resolves through the public Settings.Secure constant when
		// the field exists. Without the field, or on any other reflective failure, it falls back
		// to the lowercase "screensaver_enabled".
		try
		{
			return (String)Settings.Secure.class.getField(name.toUpperCase()).get(null);
		}
		catch(Throwable cause)
		{
			return name.toLowerCase();
		}
	}
	
	/**
	 * Same lookup against Settings.Global; it is used for the POLICY_CONTROL key, which is written
	 * or deleted during app lock.
	 */
	private static String getGlobalSettingKey(String name)
	{
		try
		{
			return (String)Settings.Global.class.getField(name.toUpperCase()).get(null);
		}
		catch(Throwable cause)
		{
			return name.toLowerCase();
		}
	}
	
	/**
	 * Treats a secure setting as a colon-separated set and adds the given values. It writes back
	 * only when something was added and returns whether it did. Example: "a:b" plus "b" and "c"
	 * gives the set {a,b,c}, written in HashSet order, and returns true.
	 */
	private static final boolean appendToSecureSetting(ContentResolver resolver, String name, String... values)
	{
		String value = Settings.Secure.getString(resolver, name);
		// A null or empty setting becomes an empty set. Splitting into a set also collapses
		// duplicate entries already present.
		Set<String> set = new HashSet<String>(Arrays.asList(TextUtils.isEmpty(value) ? new String[0] : value.split(":")));
		boolean changed = false;
		
		for(String v : values)
			changed |= set.add(v);
		
		// Skipping the write when nothing changed avoids notifying observers of the setting,
		// including this service's accessibility observer.
		if(changed)
			Settings.Secure.putString(resolver, name, TextUtils.join(":", set));
		
		return changed;
	}
	
	/**
	 * Mirror of appendToSecureSetting: it removes values and writes back only if at least one was
	 * present. A rewrite can reorder the remaining entries.
	 */
	private static final boolean removeFromSecureSetting(ContentResolver resolver, String name, String... values)
	{
		String value = Settings.Secure.getString(resolver, name);
		Set<String> set = new HashSet<String>(Arrays.asList(TextUtils.isEmpty(value) ? new String[0] : value.split(":")));
		boolean changed = false;
		
		for(String v : values)
			changed |= set.remove(v);
		
		if(changed)
			Settings.Secure.putString(resolver, name, TextUtils.join(":", set));
		
		return changed;
	}
	
	// ==== content observer ====

	private ContentResolver m_ContentResolver;
	/**
	 * One observer per concern, so a change only triggers the matching update. All of them are
	 * registered by registerContentObservers and removed together.
	 */
	private ContentObserver m_ContentObserverAutoTime;
	private ContentObserver m_ContentObserverAccessibility;
	private ContentObserver m_ContentObserverScreensaver;

	// global settings
	
	private static final String[] OBSERVED_GLOBAL_AUTOTIME_SETTINGS =
	{
		Settings.Global.AUTO_TIME,
	};
	
	// secure settings
	
	private static final String SECURE_SETTING_ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES =
		getSecureSettingKey("ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES");
	/**
	 * These keys are resolved once at class load, through reflection with the lowercase fallback.
	 */
	private static final String SECURE_SETTING_ENABLED_ACCESSIBILITY_SERVICES =
		getSecureSettingKey("ENABLED_ACCESSIBILITY_SERVICES");
	private static final String SECURE_SETTING_SCREENSAVER_ENABLED =
		getSecureSettingKey("SCREENSAVER_ENABLED");
	private static final String SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_SLEEP =
		getSecureSettingKey("SCREENSAVER_ACTIVATE_ON_SLEEP");
	private static final String SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_DOCK =
		getSecureSettingKey("SCREENSAVER_ACTIVATE_ON_DOCK");
	private static final String SECURE_SETTING_SCREENSAVER_COMPONENTS =
		getSecureSettingKey("SCREENSAVER_COMPONENTS");
	
	/**
	 * Watched so the service can re-add its accessibility component if something else rewrites the
	 * enabled list.
	 */
	private static final String[] OBSERVED_SECURE_ACCESSIBILITY_SETTINGS =
	{
		SECURE_SETTING_ENABLED_ACCESSIBILITY_SERVICES,
	};

	/**
	 * Watched together with the system screen-off timeout below; any change re-runs
	 * updateScreensaverSystemSettings.
	 */
	private static final String[] OBSERVED_SECURE_SCREENSAVER_SETTINGS =
	{
		SECURE_SETTING_SCREENSAVER_ENABLED,
		SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_SLEEP,
		SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_DOCK,
		SECURE_SETTING_SCREENSAVER_COMPONENTS,
	};
	
	// global policy control
	
	private static final String GLOBAL_SETTING_POLICY_CONTROL =
		getGlobalSettingKey("POLICY_CONTROL");
	
	// system settings
	
	private static final String[] OBSERVED_SYSTEM_SCREENSAVER_SETTINGS =
	{
		Settings.System.SCREEN_OFF_TIMEOUT,
	};
	
	/**
	 * Observers deliver onChange through m_Handler, which onCreate created on the main thread, so
	 * callbacks run there even though registration happens on the worker thread. Each callback
	 * ignores self changes and calls one update method.
	 */
	private void registerContentObservers()
	{
		m_ContentResolver = getContentResolver();
		// Turning AUTO_TIME on or off from outside calls updateTimeServer(false), so the stored
		// preferences follow the system value.
		m_ContentObserverAutoTime = new ContentObserver(m_Handler)
		{
			@Override
			public boolean deliverSelfNotifications()
			{
				return false;
			}

			@Override
			public void onChange(boolean selfChange)
			{
				if(DEBUG) Log.d(TAG, "auto-time settings changed");
				// Self changes are skipped, and deliverSelfNotifications returns false, so
				// notifications this observer caused do not re-enter the update.
				if(!selfChange)
				{
					updateTimeServer(false);
				}
			}
		};
		
		m_ContentObserverAccessibility = new ContentObserver(m_Handler)
		{
			@Override
			public boolean deliverSelfNotifications()
			{
				return false;
			}
			
			@Override
			public void onChange(boolean selfChange)
			{
				if(DEBUG) Log.d(TAG, "accessibility settings changed");
				if(!selfChange)
				{
					updateAccessibilitySystemSettings();
				}
			}
		};
		
		m_ContentObserverScreensaver = new ContentObserver(m_Handler)
		{
			@Override
			public boolean deliverSelfNotifications()
			{
				return false;
			}
			
			@Override
			public void onChange(boolean selfChange)
			{
				if(DEBUG) Log.d(TAG, "screensaver settings changed");
				if(!selfChange)
				{
					updateScreensaverSystemSettings();
				}
			}
		};
		
		// notifyForDescendants is false, so only changes to these exact setting URIs are reported.
		for(String key : OBSERVED_GLOBAL_AUTOTIME_SETTINGS)
			m_ContentResolver.registerContentObserver(Settings.Global.getUriFor(key), false, m_ContentObserverAutoTime);
		for(String key : OBSERVED_SECURE_ACCESSIBILITY_SETTINGS)
			m_ContentResolver.registerContentObserver(Settings.Secure.getUriFor(key), false, m_ContentObserverAccessibility);
		for(String key : OBSERVED_SECURE_SCREENSAVER_SETTINGS)
			m_ContentResolver.registerContentObserver(Settings.Secure.getUriFor(key), false, m_ContentObserverScreensaver);
		for(String key : OBSERVED_SYSTEM_SCREENSAVER_SETTINGS)
			m_ContentResolver.registerContentObserver(Settings.System.getUriFor(key), false, m_ContentObserverScreensaver);
	}
	
	/**
	 * Uses a fresh resolver lookup rather than m_ContentResolver; both refer to this context's
	 * resolver.
	 */
	private void unregisterContentObservers()
	{
		getContentResolver().unregisterContentObserver(m_ContentObserverAutoTime);
		getContentResolver().unregisterContentObserver(m_ContentObserverAccessibility);
		getContentResolver().unregisterContentObserver(m_ContentObserverScreensaver);
	}
	
	/**
	 * Applied only with the privilegedAccess policy. An exception from the admin call is logged
	 * and does not stop startPrefService.
	 */
	private void initializeSystemSettings()
	{
		if(!mServicePolicy.isEnabled("privilegedAccess"))
			return;
		
		try
		{
			// initialize screen off timeout
			
			updateScreenOffTimeout();
		}
		catch(Exception e)
		{
			Log.e(TAG, "unable to initialize system settings", e);
		}
	}
	
	/**
	 * Unlike initializeSystemSettings, this runs regardless of policy and ignores every error; it
	 * is called last in stopPrefService, after the observers are gone.
	 */
	private void recoverSystemSettings()
	{
		try
		{
			// recover screen off timeout
			
			updateScreenOffTimeout();
		}
		catch(Exception e)
		{
			// ignore exception
		}
	}
	
	/**
	 * When policy needs the accessibility overlay, the service's own component ("package/class")
	 * is added to the enabled accessibility services. The observer re-runs this method, so
	 * removing the entry from outside gets it re-added.
	 */
	private void updateAccessibilitySystemSettings()
	{
		if(!mServicePolicy.isAccessibilityOverlayRequired())
			return;
		
		try
		{
			// enable signage accessibility service

			appendToSecureSetting(m_ContentResolver,
				SECURE_SETTING_ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(this, SignageAccessibilityService.class).flattenToString());
		}
		catch(Exception e)
		{
			Log.e(TAG, "unable to update screensaver system settings", e);
		}
	}
	
	/**
	 * Under the screensaver policy, this forces the screensaver on, activates it on sleep and
	 * dock, and selects this app's dream component. Each value is written only when it differs, so
	 * when the observer calls back after these writes, the second pass finds everything in place
	 * and writes nothing.
	 */
	private void updateScreensaverSystemSettings()
	{
		if(!mServicePolicy.isEnabled("screensaver"))
			return;
		
		try
		{
			// update screen off timeout
			
			updateScreenOffTimeout();
			
			// enable screensaver dream service if required
			
			if(Settings.Secure.getInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ENABLED, -1) != 1)
				Settings.Secure.putInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ENABLED, 1);
			// A missing value reads as -1 and is treated like "off", so an absent setting is
			// created as 1.
			if(Settings.Secure.getInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_SLEEP, -1) != 1)
				Settings.Secure.putInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_SLEEP, 1);
			if(Settings.Secure.getInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_DOCK, -1) != 1)
				Settings.Secure.putInt(m_ContentResolver, SECURE_SETTING_SCREENSAVER_ACTIVATE_ON_DOCK, 1);
			
			// update default screensaver service if required
			
			String c = new ComponentName(this, ScreensaverDreamService.class).flattenToString();
			// The component string is compared by equality, so any other screensaver, or none, is
			// replaced.
			if(!c.equals(Settings.Secure.getString(m_ContentResolver, SECURE_SETTING_SCREENSAVER_COMPONENTS)))
				Settings.Secure.putString(m_ContentResolver, SECURE_SETTING_SCREENSAVER_COMPONENTS, c);
		}
		catch(Exception e)
		{
			Log.e(TAG, "unable to update screensaver system settings", e);
		}
	}
	
	// ==== auth service ====
	
	private static final String[] g_TokenPermissions =
	{
		PERMISSION_CLOUD_SERVICE,
		PERMISSION_SIGNAGE_SERVICE,
		PERMISSION_SIGNAGE_LAUNCHER,
	};

	/**
	 * Created by startMagicTokenProvider and removed by stopMagicTokenProvider; a null value means
	 * not registered.
	 */
	private BroadcastReceiver m_MagicTokenReceiver = null;
	
	/**
	 * Serves token requests by broadcast. A request names a permission (cloud service by default),
	 * is checked against g_TokenPermissions, and is answered with ACTION_REPORT_TOKEN sent only to
	 * holders of that permission. An expire request must name an allowed permission and carry the
	 * token.
	 */
	private void startMagicTokenProvider()
	{
		m_MagicTokenReceiver = new BroadcastReceiver()
		{
			// The two incoming actions match the filter registered below; the report action is
			// outgoing only.
			private static final String ACTION_REQUEST_TOKEN = "norrelio.intent.action.REQUEST_TOKEN";
			private static final String ACTION_EXPIRE_TOKEN = "norrelio.intent.action.EXPIRE_TOKEN";
			private static final String ACTION_REPORT_TOKEN = "norrelio.intent.action.REPORT_TOKEN";
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// The receiver's filter only allows REQUEST_TOKEN and EXPIRE_TOKEN, so one of
				// these two branches always matches.
				if(action.equals(ACTION_REQUEST_TOKEN))
				{
					String permission = intent.getStringExtra("permission");
					if(permission == null)
						permission = PERMISSION_CLOUD_SERVICE;

					// A permission outside the allow-list gets no reply at all, not an error.
					if(!Arrays.asList(g_TokenPermissions).contains(permission))
						return;

					AuthenticationService manager = (AuthenticationService)ManagerFactory.getMananger("AuthenticationManager");
					if(manager != null)
					{
						String token = manager.getMagicToken(permission);
						// Passing the permission to sendBroadcast restricts delivery to apps
						// holding it, so each token only reaches holders of the permission it was
						// issued for.
						sendBroadcast(new Intent(ACTION_REPORT_TOKEN).putExtra("token", token), permission);
					}
				}
				else if(action.equals(ACTION_EXPIRE_TOKEN))
				{
					String permission = intent.getStringExtra("permission");
					String token;
					// Unlike a request, an expire does not default the permission; a missing
					// permission or token ignores the broadcast.
					if(permission != null && Arrays.asList(g_TokenPermissions).contains(permission))
					{
						token = intent.getStringExtra("token");
						if(token == null)
							return;

						AuthenticationService manager = (AuthenticationService)ManagerFactory.getMananger("AuthenticationManager");
						if(manager != null)
							manager.expireMagicToken(permission, token);
					}
				}
			}
		};
		// Registered without a sender permission, so any app may send these two actions; responses
		// are limited by the permission on the reply.
		IntentFilter f = new IntentFilter();
		f.addAction("norrelio.intent.action.REQUEST_TOKEN");
		f.addAction("norrelio.intent.action.EXPIRE_TOKEN");
		registerReceiver(m_MagicTokenReceiver, f);
	}
	
	private void stopMagicTokenProvider()
	{
		if(m_MagicTokenReceiver != null)
		{
			unregisterReceiver(m_MagicTokenReceiver);
			m_MagicTokenReceiver = null;
		}
	}
	
	// ==== system watchdog ====
	
	private SystemWatchdog m_SystemWatchdog = null;
	private BroadcastReceiver m_WatchdogReceiver = null;
	
	/**
	 * Creates the system watchdog and a receiver that stops it on ACTION_STOP_WATCHDOG or device
	 * shutdown. startChildServices adjusts its keep-alive around the rest of startup.
	 */
	private void startSystemWatchdog()
	{
		m_SystemWatchdog = new SystemWatchdog(this);
		m_WatchdogReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				String action = intent.getAction();
				// Stopping on shutdown keeps the watchdog from reacting while the device is
				// powering off.
				if(action.equals(ACTION_STOP_WATCHDOG) || action.equals(Intent.ACTION_SHUTDOWN))
				{
					Log.d(TAG, "stopping watchdog...");
					stopSystemWatchdog();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_WATCHDOG);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(m_WatchdogReceiver, filter);
	}
	
	/**
	 * Idempotent: it can run from the receiver and again from stopChildServices, and each part is
	 * released only if still present.
	 */
	private void stopSystemWatchdog()
	{
		if(m_SystemWatchdog != null)
		{
			m_SystemWatchdog.close();
			m_SystemWatchdog = null;
		}
		if(m_WatchdogReceiver != null)
		{
			unregisterReceiver(m_WatchdogReceiver);
			m_WatchdogReceiver = null;
		}
	}
	
	// ==== scheduled reboot ====

	private boolean m_ScheduleRebootStarted = false;
	/**
	 * Registered on the first updateScheduleReboot and removed by stopScheduleReboot; it listens
	 * only for ACTION_STOP_REBOOT.
	 */
	private BroadcastReceiver m_RebootReceiver = null;
	/**
	 * Created once and reused, so RebootScheduler always receives the same PendingIntent for
	 * scheduling and unscheduling.
	 */
	private PendingIntent m_PendingReboot = null;

	/**
	 * Marks scheduling as active before the first update; updateScheduleReboot refuses to act
	 * while this flag is false.
	 */
	private void startScheduleReboot()
	{
		m_ScheduleRebootStarted = true;
		updateScheduleReboot();
	}
	
	/**
	 * Re-arms the next reboot from the current schedule. It runs on start, on every
	 * REBOOT_SCHEDULE preference change, and after each ACTION_REBOOT. The flag check makes a
	 * preference change before start, or after ACTION_STOP_REBOOT, do nothing.
	 */
	private void updateScheduleReboot()
	{
		if(!m_ScheduleRebootStarted)
			return;
		
		// FLAG_UPDATE_CURRENT with REQUEST_REBOOT gives the same PendingIntent identity each time,
		// so rescheduling replaces the previous alarm rather than adding one.
		if(m_PendingReboot == null)
		{
			m_PendingReboot = PendingIntent.getService(this, REQUEST_REBOOT,
				new Intent(ACTION_REBOOT, null, this, SignageService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Scheduling is delegated to RebootScheduler; this method only supplies the PendingIntent
		// that will bring ACTION_REBOOT back.
		if(m_PendingReboot != null)
			RebootScheduler.scheduleReboot(this, m_PendingReboot);
		
		// The receiver is registered only once, however many times the schedule is updated.
		if(m_RebootReceiver == null)
		{
			m_RebootReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if(action.equals(ACTION_STOP_REBOOT))
					{
						stopScheduleReboot();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_STOP_REBOOT);
			registerReceiver(m_RebootReceiver, filter);
		}
	}
	
	/**
	 * Unschedules, unregisters and clears the started flag, so later REBOOT_SCHEDULE changes are
	 * ignored until startScheduleReboot runs again.
	 */
	private void stopScheduleReboot()
	{
		if(m_PendingReboot != null)
		{
			RebootScheduler.unscheduleReboot(this, m_PendingReboot);
			m_PendingReboot = null;
		}
		if(m_RebootReceiver != null)
		{
			unregisterReceiver(m_RebootReceiver);
			m_RebootReceiver = null;
		}
		m_ScheduleRebootStarted = false;
	}
	
	// ==== internal services ====

	private ILogManager mLogManager = null;
	/**
	 * Each bound manager has an interface field, set in onServiceConnected and cleared on
	 * disconnect or stop, and a connection field that marks whether bindService was issued. A
	 * start method does nothing while its connection field is non-null.
	 */
	private ServiceConnection mLogManagerServiceConnection = null;
	
	private IUserManager mUserManager = null;
	private ServiceConnection mUserManagerServiceConnection = null;
	
	private ILicenseManager mLicenseManager = null;
	private ServiceConnection mLicenseManagerServiceConnection = null;

	private ICertificateManager mCertificateManager = null;
	private ServiceConnection mCertificateManagerServiceConnection = null;
	
	private ICalendarManager mCalendarManager = null;
	private ServiceConnection mCalendarManagerServiceConnection = null;
	
	private ISessionManager mSessionManager = null;
	private ServiceConnection mSessionManagerServiceConnection = null;

	private ISolutionManager mSolutionManager = null;
	private ServiceConnection mSolutionManagerServiceConnection = null;

	private ITaskManager mTaskManager = null;
	private ServiceConnection mTaskManagerServiceConnection = null;

	private IProxyManager mProxyManager = null;
	private ServiceConnection mProxyManagerServiceConnection = null;

	private ISystemUpdateManager mSystemUpdateManager = null;
	private ServiceConnection mSystemUpdateManagerServiceConnection = null;

	/**
	 * These two are not set by the accessibility connection callback. They arrive through
	 * ACTION_INTERNAL_SERVICE_CONNECTED in onStartCommand, and isServiceReady needs both.
	 */
	private IOverlayManagerInternal mOverlayManagerInternal = null;
	private IInputManagerInternal mInputManagerInternal = null;
	private ServiceConnection mAccessibilityServiceConnection = null;

	/**
	 * The BLE and screensaver binders are cast directly to internal interfaces in their connection
	 * callbacks, which only works for services in this process.
	 */
	private IBleManagerInternal mBleManagerInternal = null;
	private ServiceConnection mBleManagerServiceConnection = null;
	
	/**
	 * Like the overlay and input managers, this field is filled in by onStartCommand, not by its
	 * connection callback.
	 */
	private INfcTagManagerInternal mNfcTagManagerInternal = null;
	private ServiceConnection mNfcTagManagerServiceConnection = null;
	
	private IScreensaverManagerInternal mScreensaverManagerInternal = null;
	private ServiceConnection mScreensaverManagerServiceConnection = null;
	
	/**
	 * Hands the current user manager, or null after a disconnect, to the registered authentication
	 * manager. It does nothing if none is registered.
	 */
	private void updateAuthenticationService()
	{
		AuthenticationService manager = (AuthenticationService)ManagerFactory.getMananger("AuthenticationManager");
		if(manager != null)
			manager.setUserManager(mUserManager);
	}
	
	/**
	 * The in-process start wrappers below always return true, so only bound or started services
	 * can make startChildServices report failure.
	 */
	private boolean startTimeService()
	{
		startAutoTimeServer();
		return true;
	}
	
	private void stopTimeService()
	{
		stopAutoTimeServer();
	}
	
	private boolean startInputService()
	{
		startInputDeviceMonitor();
		return true;
	}
	
	private void stopInputService()
	{
		stopInputDeviceMonitor();
	}
	
	/**
	 * Listeners and observers are registered before the system settings are applied, so later
	 * outside changes to those settings are answered from then on.
	 */
	private boolean startPrefService()
	{
		registerPrefListeners();
		registerContentObservers();
		initializeSystemSettings();
		updateAccessibilitySystemSettings();
		updateScreensaverSystemSettings();
		return true;
	}
	
	/**
	 * Observers are removed before recoverSystemSettings, so whatever that recovery changes cannot
	 * loop back into updateScreensaverSystemSettings.
	 */
	private void stopPrefService()
	{
		unregisterPrefListeners();
		unregisterContentObservers();
		recoverSystemSettings();
	}
	
	/**
	 * A new AuthenticationService is created, initialized and started on each start.
	 * stopAuthenticationService later finds it through ManagerFactory, not through a field.
	 */
	private boolean startAuthenticationService()
	{
		AuthenticationService authenticationService = new AuthenticationService();
		authenticationService.init();
		authenticationService.start();
		startMagicTokenProvider();
		return true;
	}
	
	/**
	 * Works on whatever instance ManagerFactory holds under "AuthenticationManager", then stops
	 * the token receiver even if no manager was found.
	 */
	private void stopAuthenticationService()
	{
		AuthenticationService authenticationService = (AuthenticationService)
			ManagerFactory.getMananger("AuthenticationManager");
		if(authenticationService != null)
		{
			authenticationService.uninit();
			authenticationService.interrupt();
		}
		stopMagicTokenProvider();
	}
	
	private boolean startWatchdogService()
	{
		startSystemWatchdog();
		return true;
	}
	
	private void stopWatchdogService()
	{
		stopSystemWatchdog();
	}
	
	private boolean startRebootService()
	{
		startScheduleReboot();
		return true;
	}
	
	private void stopRebootService()
	{
		stopScheduleReboot();
	}
	
	/**
	 * startService returns null when the component cannot be found, which is the only
	 * non-exception way this reports false.
	 */
	private boolean startUPnPService()
	{
		return startService(new Intent(this, UPnPService.class)) != null;
	}
	
	private void stopUPnPService()
	{
		stopService(new Intent(this, UPnPService.class));
	}
	
	private boolean startUSBService()
	{
		return startService(new Intent(this, USBService.class)) != null;
	}
	
	private void stopUSBService()
	{
		stopService(new Intent(this, USBService.class));
	}
	
	/**
	 * Sets the process-wide default locale to US before starting the web server, then passes this
	 * service's binder as a Bundle binder extra so the server can call back into it.
	 */
	private boolean startWebService()
	{
		Intent intent;
		Bundle bundle;
		
		// Locale.setDefault changes the default locale for the whole process, not just the web
		// server.
		Locale.setDefault(Locale.US);
		intent = new Intent(this, IAJettyService.class);
		bundle = new Bundle();
		// The extra key is EXTRA_SIGNAGE_SERVICE; the receiving service reads the binder back
		// under that key.
		bundle.putBinder(EXTRA_SIGNAGE_SERVICE, m_Binder);
		intent.putExtras(bundle);
		return startService(intent) != null;
	}
	
	private void stopWebService()
	{
		stopService(new Intent(this, IAJettyService.class));
	}
	
	/**
	 * Binds with BIND_AUTO_CREATE | BIND_IMPORTANT and stores the connection. Only an exception
	 * from bindService makes this return false; the connection field then stays null, so a later
	 * call tries again.
	 */
	private boolean startLogManager()
	{
		if(mLogManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "LogManagerService connected");

					mLogManager = ILogManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "LogManagerService disconnected");
					
					mLogManager = null;
				}
				
			};
			
			try
			{
				// The manager field becomes usable only once onServiceConnected runs on the main
				// thread, so readers such as isServiceReady see null until then.
				bindService(new Intent(this, LogManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				// Stored after bindService returns, so the stop method can unbind this exact
				// connection.
				mLogManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind LogManagerService", e);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Pattern shared by the stop methods below: the unbind error is ignored, and both fields are
	 * cleared here because onServiceDisconnected is not called for a connection the client unbinds
	 * itself.
	 */
	private void stopLogManager()
	{
		if(mLogManagerServiceConnection != null)
		{
			try
			{
				unbindService(mLogManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			// Cleared after unbinding so that callers of the binder getters see null once the
			// manager is gone.
			mLogManager = null;
			mLogManagerServiceConnection = null;
		}
	}
	
	/**
	 * Same bind pattern. The connection callback also pushes the user manager into the
	 * authentication service and re-applies the secure keyguard policy, both of which read
	 * mUserManager.
	 */
	private boolean startUserManager()
	{
		if(mUserManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "UserManagerService connected");
					
					// The field is set before the two updates below, because both read it.
					mUserManager = IUserManager.Stub.asInterface(service);
					updateAuthenticationService();
					updateSecureKeyguard();
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "UserManagerService disconnected");
					
					// The authentication service is also updated on disconnect, so it is not left
					// holding a dead user manager.
					mUserManager = null;
					updateAuthenticationService();
				}
				
			};
			
			try
			{
				bindService(new Intent(this, UserManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mUserManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind UserManagerService", e);
				return false;
			}
		}
		
		return true;
	}
	
	private void stopUserManager()
	{
		if(mUserManagerServiceConnection != null)
		{
			try
			{
				unbindService(mUserManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mUserManager = null;
			mUserManagerServiceConnection = null;
		}
	}
	
	/**
	 * Same bind pattern for the license manager, which the binder's getLicenseManager exposes and
	 * isServiceReady requires.
	 */
	private boolean startLicenseManager()
	{
		if(mLicenseManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "LicenseManagerService connected");

					mLicenseManager = ILicenseManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "LicenseManagerService disconnected");
					
					mLicenseManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, LicenseManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mLicenseManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind LicenseManagerService", e);
				return false;
			}
		}
		
		return true;
	}
	
	private void stopLicenseManager()
	{
		if(mLicenseManagerServiceConnection != null)
		{
			try
			{
				unbindService(mLicenseManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mLicenseManager = null;
			mLicenseManagerServiceConnection = null;
		}
	}

	/**
	 * Same bind pattern for the certificate manager. Certificate installs made through the binder
	 * go to the device admin instead.
	 */
	private boolean startCertificateManager()
	{
		if(mCertificateManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "CertificateManagerService connected");

					mCertificateManager = ICertificateManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "CertificateManagerService disconnected");
					
					mCertificateManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, CertificateManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mCertificateManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind CertificateManagerService", e);
				return false;
			}
		}
		
		return true;
	}
	
	private void stopCertificateManager()
	{
		if(mCertificateManagerServiceConnection != null)
		{
			try
			{
				unbindService(mCertificateManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mCertificateManager = null;
			mCertificateManagerServiceConnection = null;
		}
	}

	/**
	 * Same bind pattern for the calendar manager, exposed by getCalendarManager.
	 */
	private boolean startCalendarManager()
	{
		if(mCalendarManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "CalendarManagerService connected");
					
					mCalendarManager = ICalendarManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "CalendarManagerService disconnected");
					
					mCalendarManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, CalendarManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mCalendarManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind CalendarManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopCalendarManager()
	{
		if(mCalendarManagerServiceConnection != null)
		{
			try
			{
				unbindService(mCalendarManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mCalendarManager = null;
			mCalendarManagerServiceConnection = null;
		}
	}

	/**
	 * Same bind pattern for the session manager, which also serves getSessionData("token") and the
	 * mode switch in appLockOnPasswordChanged.
	 */
	private boolean startSessionManager()
	{
		if(mSessionManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "SessionManagerService connected");
					
					mSessionManager = ISessionManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "SessionManagerService disconnected");
					
					mSessionManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, SessionManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mSessionManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind SessionManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopSessionManager()
	{
		if(mSessionManagerServiceConnection != null)
		{
			try
			{
				unbindService(mSessionManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mSessionManager = null;
			mSessionManagerServiceConnection = null;
		}
	}

	/**
	 * Same bind pattern for the solution manager, exposed by getSolutionManager.
	 */
	private boolean startSolutionManager()
	{
		if(mSolutionManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "SolutionManagerService connected");
					
					mSolutionManager = ISolutionManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "SolutionManagerService disconnected");
					
					mSolutionManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, SolutionManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mSolutionManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind SolutionManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopSolutionManager()
	{
		if(mSolutionManagerServiceConnection != null)
		{
			try
			{
				unbindService(mSolutionManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mSolutionManager = null;
			mSolutionManagerServiceConnection = null;
		}
	}

	/**
	 * Same bind pattern for the task manager, exposed by getTaskManager.
	 */
	private boolean startTaskManager()
	{
		if(mTaskManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "TaskManagerService connected");
					
					mTaskManager = ITaskManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "TaskManagerService disconnected");
					
					mTaskManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, TaskManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mTaskManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind TaskManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopTaskManager()
	{
		if(mTaskManagerServiceConnection != null)
		{
			try
			{
				unbindService(mTaskManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mTaskManager = null;
			mTaskManagerServiceConnection = null;
		}
	}
	
	/**
	 * Bound only when the globalProxy policy is on. On connect it calls
	 * updateRecommendedGlobalProxy, which needs this manager to enable or disable the proxy
	 * authenticator.
	 */
	private boolean startProxyManager()
	{
		if(mProxyManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "ProxyManagerService connected");
					
					// The field is assigned before updating the proxy, because that update calls
					// getDefaultAuthenticator on it.
					mProxyManager = IProxyManager.Stub.asInterface(service);
					updateRecommendedGlobalProxy();
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "ProxyManagerService disconnected");
					
					mProxyManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, ProxyManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mProxyManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind ProxyManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopProxyManager()
	{
		if(mProxyManagerServiceConnection != null)
		{
			try
			{
				unbindService(mProxyManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mProxyManager = null;
			mProxyManagerServiceConnection = null;
		}
	}
	
	/**
	 * Same bind pattern for the system update manager, exposed by getSystemUpdateManager.
	 */
	private boolean startSystemUpdateManager()
	{
		if(mSystemUpdateManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "SystemUpdateManagerService connected");
					
					mSystemUpdateManager = ISystemUpdateManager.Stub.asInterface(service);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "SystemUpdateManagerService disconnected");
					
					mSystemUpdateManager = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, SystemUpdateManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mSystemUpdateManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind SystemUpdateManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	private void stopSystemUpdateManager()
	{
		if(mSystemUpdateManagerServiceConnection != null)
		{
			try
			{
				unbindService(mSystemUpdateManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mSystemUpdateManager = null;
			mSystemUpdateManagerServiceConnection = null;
		}
	}

	/**
	 * The binder from this connection is not kept. On connect, the two internal managers are reset
	 * and the accessibility service is started with ACTION_INTERNAL_SERVICE_CONNECTED; the overlay
	 * and input managers are set later, when an intent carrying them reaches onStartCommand.
	 */
	private boolean startAccessibilityService()
	{
		if(mAccessibilityServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "SignageAccessibilityService connected");
					
					// Clearing first means the fields hold only managers reported after this
					// connection, never ones from a previous one.
					mOverlayManagerInternal = null;
					mInputManagerInternal = null;
					
					// Starting the bound service with this action prompts it to report its
					// managers back. The binding keeps the service alive.
					startService(new Intent(SignageService.this,
						SignageAccessibilityService.class)
						.setAction(ACTION_INTERNAL_SERVICE_CONNECTED));
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "SignageAccessibilityService disconnected");
					
					mOverlayManagerInternal = null;
					mInputManagerInternal = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, SignageAccessibilityService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mAccessibilityServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind SignageAccessibilityService", e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Resets the unlock helper, overlay content and status indicator before unbinding, so nothing
	 * stays on screen after the service stops.
	 */
	private void stopAccessibilityService()
	{
		if(mAccessibilityServiceConnection != null)
		{
			try
			{
				// All three calls share one try: if the first throws, for example because the
				// overlay manager never reported in, the other two are skipped.
				mOverlayManagerInternal.setUnlockHelperState(false);
				mOverlayManagerInternal.setOverlayContent(null);
				mOverlayManagerInternal.setStatusIndicatorState(false);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				unbindService(mAccessibilityServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mOverlayManagerInternal = null;
			mInputManagerInternal = null;
			mAccessibilityServiceConnection = null;
		}
	}

	/**
	 * Binds the BLE manager. Its binder is cast straight to IBleManagerInternal, so the service
	 * must return its local object from onBind.
	 */
	private boolean startBleManager()
	{
		if(mBleManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "BleManagerService connected");
					
					// A direct cast, not Stub.asInterface, because the binder is an in-process
					// object that implements the interface itself.
					mBleManagerInternal = (IBleManagerInternal)service;
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "BleManagerService disconnected");
					
					mBleManagerInternal = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, BleManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mBleManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind BleManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stops BLE advertising before unbinding; a null or failing manager is ignored.
	 */
	private void stopBleManager()
	{
		if(mBleManagerServiceConnection != null)
		{
			try
			{
				mBleManagerInternal.setBleAdvertising(null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				unbindService(mBleManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mBleManagerInternal = null;
			mBleManagerServiceConnection = null;
		}
	}

	/**
	 * Binds the NFC tag service, but the internal manager comes back through onStartCommand, as
	 * with the accessibility service.
	 */
	private boolean startNfcTagManager()
	{
		if(mNfcTagManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "NfcTagManagerService connected");
					
					mNfcTagManagerInternal = null;
					
					// Prompts the bound NFC service to report its manager under
					// EXTRA_NFC_TAG_MANAGER.
					startService(new Intent(SignageService.this, NfcTagApduService.class)
						.setAction(ACTION_INTERNAL_SERVICE_CONNECTED));
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "NfcTagManagerService disconnected");
					
					mNfcTagManagerInternal = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, NfcTagApduService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mNfcTagManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind NfcTagManagerService", e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Clears the emulated NFC tag before unbinding; a manager that never reported in is ignored.
	 */
	private void stopNfcTagManager()
	{
		if(mNfcTagManagerServiceConnection != null)
		{
			try
			{
				mNfcTagManagerInternal.setNfcTag(null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				unbindService(mNfcTagManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mNfcTagManagerInternal = null;
			mNfcTagManagerServiceConnection = null;
		}
	}

	/**
	 * Bound only under the screensaver policy. The binder is cast directly to the internal
	 * interface.
	 */
	private boolean startScreensaverManager()
	{
		if(mScreensaverManagerServiceConnection == null)
		{
			ServiceConnection conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					if(DEBUG) Log.d(TAG, "ScreensaverManagerService connected");
					
					// Direct cast of an in-process binder, as for the BLE manager.
					mScreensaverManagerInternal = (IScreensaverManagerInternal)service;
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					if(DEBUG) Log.d(TAG, "ScreensaverManagerService disconnected");
					
					mScreensaverManagerInternal = null;
				}
				
			};
			
			try
			{
				bindService(new Intent(this, ScreensaverManagerService.class),
					conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				mScreensaverManagerServiceConnection = conn;
			}
			catch(Exception e)
			{
				Log.e(TAG, "unable to bind ScreensaverManagerService", e);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Switches the screensaver to standby while the manager is still set, then unbinds; after the
	 * fields are cleared, setScreensaverConfig would do nothing.
	 */
	private void stopScreensaverManager()
	{
		if(mScreensaverManagerServiceConnection != null)
		{
			// Standby mode with null content; the return value is not needed here.
			setScreensaverConfig(IScreensaverManagerInternal.SCREENSAVER_MODE_STANDBY, null);
			try
			{
				unbindService(mScreensaverManagerServiceConnection);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			mScreensaverManagerInternal = null;
			mScreensaverManagerServiceConnection = null;
		}
	}
	
	/**
	 * Sends the mode and content as a Bundle under the adapi:screensaver.* keys. It returns true
	 * only when a manager is connected and accepts the call; it returns false when the manager is
	 * missing or throws.
	 */
	private boolean setScreensaverConfig(int mode, String content)
	{
		try
		{
			if(mScreensaverManagerInternal != null)
			{
				Bundle options = new Bundle();
				options.putInt("adapi:screensaver.mode", mode);
				options.putString("adapi:screensaver.content", content);
				mScreensaverManagerInternal.setConfig(options);
				return true;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "", e);
		}

		return false;
	}
	
	/**
	 * Restarts the network-facing services after disableNetworkAccess changes. UPnP stops before
	 * the web server and starts after it, so UPnP never runs without the server.
	 */
	private void resetNetworkService()
	{
		stopUPnPService();
		stopWebService();
		startWebService();
		startUPnPService();
	}
	
	/**
	 * Starts everything in a fixed order and returns the AND of all results. &= evaluates every
	 * call, so one failure does not prevent the later services from starting.
	 */
	private boolean startChildServices()
	{
		boolean result = true;
		
		// The watchdog comes first and gets a keep-alive of 5 × 60 × 1000 = 300000 ms covering the
		// rest of startup; it is raised to Long.MAX_VALUE once all starts have been issued.
		result &= startWatchdogService();
		if(m_SystemWatchdog != null)
			m_SystemWatchdog.keepAlive(5L * 60 * 1000);
		
		// start core services
		
		result &= startLogManager();
		// The user manager binds before the authentication service starts; its connection callback
		// later feeds the manager to that service.
		result &= startUserManager();
		result &= startLicenseManager();
		result &= startAuthenticationService();
		result &= startPrefService();
		
		// These four depend on policy. isServiceReady accepts a missing proxy manager only when
		// globalProxy is off, and a missing screensaver manager only when screensaver is off.
		if(mServicePolicy.isEnabled("inputMonitor"))
			result &= startInputService();
		if(mServicePolicy.isEnabled("autoTime"))
			result &= startTimeService();
		if(mServicePolicy.isEnabled("reboot"))
			result &= startRebootService();
		if(mServicePolicy.isEnabled("globalProxy"))
			result &= startProxyManager();
		
		// start additional services

		result &= startUSBService();
		// Bind calls return before the connections complete, so the manager fields fill in later
		// on the main thread.
		result &= startCertificateManager();
		result &= startCalendarManager();
		result &= startSessionManager();
		result &= startSolutionManager();
		result &= startTaskManager();
		result &= startWebService();
		result &= startUPnPService();
		result &= startAccessibilityService();
		result &= startBleManager();
		result &= startNfcTagManager();
		result &= startSystemUpdateManager();
		
		if(mServicePolicy.isEnabled("screensaver"))
			result &= startScreensaverManager();
		
		// Once the starts have been issued, the keep-alive is set to Long.MAX_VALUE and
		// fireOnProcessKilled is set to false.
		if(m_SystemWatchdog != null)
		{
			m_SystemWatchdog.keepAlive(Long.MAX_VALUE);
			m_SystemWatchdog.fireOnProcessKilled(false);
		}

		// The result is returned to doStart.
		return result;
	}

	/**
	 * Local services are stopped first, then the optional bound and started services, and the log,
	 * user and license managers last. The guarded stop methods check their own fields, so a
	 * service that policy never started is skipped.
	 */
	private void stopChildServices()
	{
		// stop core services
		
		stopTimeService();
		// Preference listeners and observers go away before the services they would update are
		// unbound.
		stopInputService();
		stopPrefService();
		stopAuthenticationService();
		stopWatchdogService();
		stopRebootService();
		
		// stop additional services
		
		stopUSBService();
		stopScreensaverManager();
		stopSystemUpdateManager();
		stopNfcTagManager();
		stopBleManager();
		stopAccessibilityService();
		stopUPnPService();
		stopWebService();
		stopCertificateManager();
		stopCalendarManager();
		stopSessionManager();
		stopSolutionManager();
		stopTaskManager();
		stopProxyManager();
		
		// stop core services
		
		stopLicenseManager();
		// The user manager is released near the end, after the authentication service that holds a
		// reference to it has been stopped.
		stopUserManager();
		stopLogManager();
	}
	
	//
	// override methods
	//
	
	@Override
	public void onCreate()
	{
		// The handler created here belongs to the main thread; it must exist before the worker
		// thread registers the content observers.
		super.onCreate();
		if(DEBUG) Log.d(TAG, "onCreate()");
		// doPrepare runs synchronously in onCreate, so settings are seeded before the first
		// onStartCommand.
		m_Handler = new Handler();
		doPrepare();
	}

	/**
	 * Dispatches on the intent action. Every action returns START_NOT_STICKY, so the system does
	 * not restart the service after it is killed unless a new start intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// A null intent returns at once.
		if(intent == null) return START_NOT_STICKY;
		String action = intent.getAction();
		if(DEBUG) Log.d(TAG, "onStartCommand: action = " + action);
		switch(action)
		{
		case ACTION_START_SERVICE:
		case ACTION_BOOT_COMPLETED:
			// With the signageService policy disabled, start and boot actions do nothing: no
			// worker thread and no foreground state.
			if(mServicePolicy.isDisabled("signageService"))
				break;
			
			// The foreground call does not wait for the worker thread; the notification and wake
			// lock are in place while startup is still running.
			doStartInThread();
			doStartForeground();
			break;
		// Leaves foreground but keeps the notification; stopSelf leads to onDestroy, where doStop
		// tears down the services and the notification is cancelled.
		case ACTION_STOP_SERVICE:
			doStopForeground();
			stopSelf();
			break;
		// Each present extra replaces its field; extras not present leave their fields unchanged.
		case ACTION_INTERNAL_SERVICE_CONNECTED:
			if(intent.hasExtra(EXTRA_OVERLAY_MANAGER))
			{
				mOverlayManagerInternal = (IOverlayManagerInternal)
					intent.getExtras().getBinder(EXTRA_OVERLAY_MANAGER);
			}
			if(intent.hasExtra(EXTRA_INPUT_MANAGER))
			{
				mInputManagerInternal = (IInputManagerInternal)
					intent.getExtras().getBinder(EXTRA_INPUT_MANAGER);
			}
			if(intent.hasExtra(EXTRA_NFC_TAG_MANAGER))
			{
				mNfcTagManagerInternal = (INfcTagManagerInternal)
					intent.getExtras().getBinder(EXTRA_NFC_TAG_MANAGER);
			}
			break;
		// Each manager call has its own try, so a manager that is not yet connected only skips its
		// own part of app lock.
		case ACTION_START_APP_LOCK:
			m_AppLockEnabled = true;
			try
			{
				mOverlayManagerInternal.setUnlockHelperState(true);
				mOverlayManagerInternal.setOverlayContent(intent.getStringExtra(EXTRA_OVERLAY_CONTENT));
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				mBleManagerInternal.setBleAdvertising(intent.getStringExtra(EXTRA_BLE_ADVERTISING));
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				mNfcTagManagerInternal.setNfcTag(intent.getStringExtra(EXTRA_NFC_TAG));
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			// Without EXTRA_SCREENSAVER_MODE, the mode defaults to SCREENSAVER_MODE_CUSTOM with
			// whatever content extra was sent, possibly null.
			setScreensaverConfig(intent.getIntExtra(EXTRA_SCREENSAVER_MODE, IScreensaverManagerInternal.SCREENSAVER_MODE_CUSTOM),
				intent.getStringExtra(EXTRA_SCREENSAVER_CONTENT));
			try
			{
				// A supplied policy-control string is written to the global setting; without one
				// the setting is deleted, so each app-lock start fully replaces the previous
				// value.
				String policyControl = intent.getStringExtra(EXTRA_GLOBAL_SETTINGS_POLICY_CONTROL);
				if(policyControl != null)
					Settings.Global.putString(getContentResolver(), GLOBAL_SETTING_POLICY_CONTROL, policyControl);
				else
				{
					getContentResolver().delete(Settings.Global.getUriFor(GLOBAL_SETTING_POLICY_CONTROL), null, null);
				}
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			break;
		// Clears overlay, BLE, NFC and the policy-control setting. The screensaver still takes its
		// mode and content from the intent extras, so the caller decides what shows after unlock.
		case ACTION_STOP_APP_LOCK:
			m_AppLockEnabled = false;
			try
			{
				mOverlayManagerInternal.setUnlockHelperState(false);
				mOverlayManagerInternal.setOverlayContent(null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				mBleManagerInternal.setBleAdvertising(null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			try
			{
				mNfcTagManagerInternal.setNfcTag(null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			// Same default as in app-lock start: without an explicit mode, SCREENSAVER_MODE_CUSTOM
			// is applied.
			setScreensaverConfig(intent.getIntExtra(EXTRA_SCREENSAVER_MODE, IScreensaverManagerInternal.SCREENSAVER_MODE_CUSTOM),
				intent.getStringExtra(EXTRA_SCREENSAVER_CONTENT));
			try
			{
				getContentResolver().delete(Settings.Global.getUriFor(GLOBAL_SETTING_POLICY_CONTROL), null, null);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			break;
		case ACTION_SHOW_STATUS_INDICATOR:
			try
			{
				mOverlayManagerInternal.setStatusIndicatorState(true);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			break;
		case ACTION_HIDE_STATUS_INDICATOR:
			try
			{
				mOverlayManagerInternal.setStatusIndicatorState(false);
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			break;
		// RebootScheduler handles the pending reboot, then the schedule is re-armed for the next
		// occurrence.
		case ACTION_REBOOT:
			RebootScheduler.onPendingReboot(this);
			updateScheduleReboot();
			break;
		default:
			Log.w(TAG, "action '" + action + "' is not supported");
			break;
		}
		// Unknown actions are only logged.
		return START_NOT_STICKY;
	}
	
	/**
	 * doStop interrupts and joins the worker thread on the main thread before tearing down. The
	 * interrupt only cuts short the external-storage wait, so a start already past that point
	 * finishes before teardown begins.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(DEBUG) Log.d(TAG, "onDestroy()");
		
		// Teardown must precede cancelAll, and the wake lock is released last.
		doStop();
		m_NotificationManager.cancelAll();
		if(m_WakeLock.isHeld())
			m_WakeLock.release();
	}
	
	/**
	 * Binding also starts the service, so any client that binds triggers the same start path as
	 * ACTION_START_SERVICE.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		if(DEBUG) Log.d(TAG, "onBind()");
		startService(new Intent(this, SignageService.class)
				.setAction(ACTION_START_SERVICE));
		return m_Binder;
	}
	
	// ==== service binder ====

	private boolean m_AppLockEnabled = false;
	
	/**
	 * While app lock is on and the device has a secure credential but is unlocked, a new thread
	 * asks the session manager to switch to mode "start", sending the JSON {"mode":"start"}. If
	 * that fails for any reason, including a null session manager, the device is locked instead.
	 */
	private void appLockOnPasswordChanged()
	{
		if(!m_AppLockEnabled)
			return;
		
		// Both checks go through the device admin, which startDeviceManagement must have created
		// before callbacks can arrive.
		if(mDeviceAdmin.isDeviceSecure() && !mDeviceAdmin.isDeviceLocked())
		{
			if(DEBUG) Log.d(TAG, "make device secure locked on password changed");
			// A separate thread keeps the session manager call off the thread that delivered the
			// password callback.
			new Thread(() ->
			{
				try
				{
					// switch session mode to start
					
					ISessionManager sessionManager;
					sessionManager = mSessionManager;
					sessionManager.switchMode(new JSONObject().put("mode", "start").toString());
				}
				catch(Exception e)
				{
					// lock device otherwise

					mDeviceAdmin.lockNow();
				}
			}).start();
		}
	}
	
	/**
	 * Re-asserts the unlock helper after unlockRegion changes, but only while app lock is on.
	 */
	private void appLockOnPreferenceChanged()
	{
		if(!m_AppLockEnabled)
			return;
		
		try
		{
			mOverlayManagerInternal.setUnlockHelperState(true);
		}
		catch(Exception e)
		{
			// ignore exception 
		}
	}

	/**
	 * The binder returned by onBind and passed to the web server. Most getters return the current
	 * manager field, which is null while that manager is unbound.
	 */
	private final ISignageService.Stub m_Binder = new ISignageService.Stub()
	{
		// Only the key "token" is recognised; every other key, or a failure, returns null.
		@Override
		public String getSessionData(String key)
		{
			try
			{
				switch(key)
				{
				case "token":
					return mSessionManager.getToken();
				}
			}
			catch(Exception e)
			{
				// ignore exception
			}

			return null;
		}
		
		// Ready means the web server runs and every required manager is connected. The proxy and
		// screensaver managers count only when their policies are on. The user manager's readiness
		// check runs last, with a 0 timeout.
		@Override
		public boolean isServiceReady()
		{
			try
			{
				// && short-circuits, so waitForServiceReady is only called once every field above
				// is non-null; any exception returns false.
				return IAJettyService.isRunning() &&
					mLogManager != null &&
					mUserManager != null &&
					mLicenseManager != null &&
					mCertificateManager != null &&
					mCalendarManager != null &&
					mSessionManager != null &&
					mSolutionManager != null &&
					mTaskManager != null &&
					(!mServicePolicy.isEnabled("globalProxy") || mProxyManager != null) &&
					mSystemUpdateManager != null &&
					mOverlayManagerInternal != null &&
					mInputManagerInternal != null &&
					mBleManagerInternal != null &&
					mNfcTagManagerInternal != null &&
					(!mServicePolicy.isEnabled("screensaver") || mScreensaverManagerInternal != null) &&
					mUserManager.waitForServiceReady(0L);
			}
			catch(Exception e)
			{
				return false;
			}
		}

		// Applies the grant for the calling app, identified by its binder uid. Only the first
		// package for that uid is used. The call goes straight to the device admin, unlike
		// setPermissionGrantState, which queues while the admin is missing.
		@Override
		public void requestPermission(String permission, int grantState)
		{
			try
			{
				// set permission grant state
				
				int uid = Binder.getCallingUid();
				// Errors here, or a missing device admin, end in the catch, which prints the stack
				// trace and returns normally.
				String[] pkgs = getPackageManager().getPackagesForUid(uid);
				if(pkgs.length > 0)
				{
					mDeviceAdmin.setPermissionGrantState(
						pkgs[0], permission, grantState);
					Log.i(TAG, pkgs[0] + ": " + permission + ": " + grantState);
				}
				else Log.e(TAG, "package not found for uid: " + uid);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Same lookup as the token broadcast, but with no allow-list check on the permission; it
		// returns null when no authentication manager is registered.
		@Override
		public String getMagicToken(String permission)
		{
			AuthenticationService manager = (AuthenticationService)ManagerFactory.getMananger("AuthenticationManager");
			if(manager != null)
				return manager.getMagicToken(permission);
			return null;
		}
		
		@Override
		public ILocalService getInputManagerInternal()
		{
			return mInputManagerInternal;
		}
		
		// Writes four dumps into the given directory in sequence: a service dump to ADAPI.txt, a
		// platform bug report to bugreport.zip, then two app dumps chosen by DebugUtil.
		@Override
		public void saveBugReport(String path)
		{
			File dir = new File(path);
			File file;
			
			// save signage services dump file
			
			file = new File(dir, "ADAPI.txt");
			DebugUtil.dumpSignageService(file);
			
			// save android bugreport file
			
			file = new File(dir, "bugreport.zip");
			DebugUtil.requestBugreport(SignageService.this, file);
			
			// save signage player dump file
			
			DebugUtil.dumpSignagePlayer(SignageService.this, dir);
			
			// save norrelio care dump file
			
			DebugUtil.dumpNorreLioCare(SignageService.this, dir);
		}
		
		// user manager
		
		@Override
		public IUserManager getUserManager()
		{
			// This and the getters below return whatever the field currently holds, so a caller
			// may receive null before the connection completes or after a disconnect.
			return mUserManager;
		}
		
		// log manager
		
		@Override
		public ILogManager getLogManager()
		{
			return mLogManager;
		}
		
		// license manager
		
		@Override
		public ILicenseManager getLicenseManager()
		{
			return mLicenseManager;
		}
		
		// certificate manager
		
		@Override
		public ICertificateManager getCertificateManager()
		{
			return mCertificateManager;
		}

		// calendar manager
		
		@Override
		public ICalendarManager getCalendarManager()
		{
			return mCalendarManager;
		}
		
		// session manager
		
		@Override
		public ISessionManager getSessionManager()
		{
			return mSessionManager;
		}
		
		// solution manager
		
		@Override
		public ISolutionManager getSolutionManager()
		{
			return mSolutionManager;
		}

		// task manager
		
		@Override
		public ITaskManager getTaskManager()
		{
			return mTaskManager;
		}

		// proxy manager
		
		@Override
		public IProxyManager getProxyManager()
		{
			return mProxyManager;
		}
		
		// system update manager
		
		@Override
		public ISystemUpdateManager getSystemUpdateManager()
		{
			return mSystemUpdateManager;
		}
		
		// config service policies
		
		@Override
		public String getServicePolicy()
		{
			// Serialises the whole service policy so clients can check which optional services
			// should be present.
			return mServicePolicy.toJson().toString();
		}

		@Override
		public int getRemoteVersion()
		{
			// Constant reported as the remote interface version.
			return 20210730;
		}
		
		// configure device admin
		
		@Override
		public boolean uninstallCaCert(byte[] cert)
		{
			// This and the following device-admin wrappers return false on any exception,
			// including when the device admin has not been created yet.
			try
			{
				return mDeviceAdmin.uninstallCaCert(cert);
			}
			catch(Exception e)
			{
				// ignore exception
			}
			return false;
		}
		
		@Override
		public boolean uninstallAllUserCaCerts()
		{
			try
			{
				return mDeviceAdmin.uninstallAllUserCaCerts();
			}
			catch(Exception e)
			{
				// ignore exception
			}
			return false;
		}
		
		@Override
		public boolean installCaCert(byte[] cert)
		{
			try
			{
				return mDeviceAdmin.installCaCert(cert);
			}
			catch(Exception e)
			{
				// ignore exception
			}
			return false;
		}
		
		@Override
		public boolean setDelegatedScopes(String targetApp, List<String> scopes)
		{
			try
			{
				return mDeviceAdmin.setDelegatedScopes(targetApp, scopes);
			}
			catch(Exception e)
			{
				// ignore exception
			}
			return false;
		}
		
	};
	
	/**
	 * Runs once from onCreate. appInit must come first because the settings PendingIntent reads
	 * mApp, then assets are copied, settings seeded, and the wake lock, PendingIntents, channel
	 * and notification prepared for doStartForeground.
	 */
	private void doPrepare()
	{
		appInit();
		copyAssets();
		setDefaultSettings();

		// A partial wake lock keeps the CPU on while the screen is off; it is acquired in
		// doStartForeground and released in onDestroy.
		m_PowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		m_WakeLock = m_PowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		m_NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		m_StartActivityPendingIntent = PendingIntent.getActivity(this, REQUEST_SETTINGS_ACTIVITY,
			mApp.getSettingsIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		m_StopServicePendingIntent = PendingIntent.getService(this, REQUEST_STOP_SERVICE,
			new Intent(this, SignageService.class).setAction(ACTION_STOP_SERVICE),
			PendingIntent.FLAG_UPDATE_CURRENT);
		
		// A notification channel is needed from Android O; creation errors are logged and the
		// notification is still built with the channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			m_ServiceNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			m_ServiceNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			try
			{
				m_NotificationManager.createNotificationChannel(m_ServiceNotificationChannel);
			}
			catch(Exception e)
			{
				Log.e(TAG, "", e);
			}
		}
		
		// Tapping the notification opens the settings activity; the stop PendingIntent is prepared
		// but not attached here.
		m_ServiceRunningNotification =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) :
				new Notification.Builder(this))
			.setSmallIcon(R.drawable.ic_service)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.tap_to_settings))
			.setContentIntent(m_StartActivityPendingIntent)
			.build();
	}

	/**
	 * The policy and default settings belong to the Application, so every start reads the same
	 * policy object.
	 */
	private void appInit()
	{
		mApp = (SignageServiceApp)getApplication();
		mServicePolicy = mApp.getServicePolicy();
		mDefaultSettings = mApp.getDefaultSettings();
	}
	
	/**
	 * Copies the jetty and webapps asset trees into the app's private jetty directory on every
	 * creation; a failure is logged and the service continues.
	 */
	private void copyAssets()
	{
		File jettydir = null;
		File webappsdir = null;
		try
		{
			jettydir = getDir("jetty", Context.MODE_PRIVATE);
			webappsdir = new File(jettydir, "webapps");
			
			FileUtils.copyAssetsToDir(getAssets(), "jetty", jettydir);
			FileUtils.copyAssetsToDir(getAssets(), "webapps", webappsdir);
		}
		catch(Exception e)
		{
			Log.e(TAG, "cannot copy assets to storage", e);
		}
	}
	
	/**
	 * Seeds defaults on the very first run: a daily reboot at 04:00, the default player name, an
	 * empty play group and demo mode on. It then applies per-variant overrides in the iteration
	 * order of g_ModelVariants. Preference changes are committed together at the end, while system
	 * settings, volumes and Wi-Fi are changed immediately inside the loop.
	 */
	private void setFactoryDefaultSettings()
	{
		Context ctx = this;
		SharedPreferences.Editor adapi_config_editor =
			ctx.getSharedPreferences("adapi_servlet",
			Context.MODE_PRIVATE).edit();
		
		SharedPreferences.Editor hw_config_editor =
			ctx.getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE).edit();
		
		SharedPreferences.Editor conf_editor =
			ctx.getSharedPreferences("adapi_app_settings_key_com.norrelio.console",
			Context.MODE_PRIVATE).edit();
		
		SharedPreferences.Editor global_editor =
			ctx.getSharedPreferences("adapi_app_settings_key_public",
			Context.MODE_PRIVATE).edit();
		
		SharedPreferences.Editor player_editor =
			ctx.getSharedPreferences("adapi_app_settings_key_com.norrelio.player",
			Context.MODE_PRIVATE).edit();
		
		// The token may appear in either the variants or the options set.
		boolean iadeacare_supported = g_ModelVariants.contains("NorreLioCare-on") ||
			g_ModelOptions.contains("NorreLioCare-on");
		if(iadeacare_supported)
		{
			// enable iadeacare service
			
			try
			{
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that have never been
				// started or were force-stopped; a failure is ignored.
				sendBroadcast(new Intent("norrelio.cloud.intent.action.ENABLE_SERVICE")
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			}
			catch(Exception e)
			{
				// ignore
			}
		}
		
		// Seven days at 04:00. Several variants below replace it, some with an empty day list.
		adapi_config_editor.putString("REBOOT_SCHEDULE",
			"{\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],\"time\":\"04:00\"}");
		global_editor.putString("info.playerName", BuildCompat.ADAPI.getDefaultPlayerName(ctx));
		global_editor.putString("info.playGroup", "");
		global_editor.putString("info.playGroupMaster", "");
		
		// Demo mode starts on; most variant cases turn it off, and an unknown variant keeps it.
		conf_editor.putBoolean("demoModeEnabled", true);
		
		// When several variants are present, a later one overwrites keys set by an earlier one,
		// because they share the same editors.
		for(String model : g_ModelVariants)
		{
			// Trimming lets entries with surrounding spaces still match their case.
			model = model.trim();
			switch(model)
			{
			case "EMS-GSK":
			{
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"http://rooms-b.example/EMSGlance\"}");
				// "content" makes updateTimeServerLocked take its time source from the app_start
				// URI written just above.
				conf_editor.putString("autoTimeServer", "content");
				conf_editor.putBoolean("demoModeEnabled", false);
				Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
				
				// set music and system volume to 0
				
				AudioManager audioManager = (AudioManager)ctx.getSystemService(AUDIO_SERVICE);
				// Volume changes apply immediately through AudioManager, not through the editors,
				// so they take effect even if the commit later fails.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				break;
			}
			case "EMS-GSK-3288":
			{
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"http://rooms-b.example/EMSGlance\"}");
				conf_editor.putString("autoTimeServer", "content");
				conf_editor.putBoolean("demoModeEnabled", false);
				Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
				
				// disable spell checker
				
				Settings.Secure.putInt(ctx.getContentResolver(),
					"spell_checker_enabled", 0);

				// WORKAROUND: access notification policy

				if(SECURE_SETTING_ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES != null)
				{
					appendToSecureSetting(ctx.getContentResolver(),
						SECURE_SETTING_ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES,
						getPackageName());
				}
				
				// WORKAROUND: set music, system and alarm volume to 0
				
				AudioManager audioManager = (AudioManager)ctx.getSystemService(AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				
				// WORKAROUND: enable NFC keyboard emulation
				
				Settings.Secure.putInt(ctx.getContentResolver(), "nfc_keyboard_enabled", 1);
				Settings.Secure.putString(ctx.getContentResolver(), "nfc_keyboard_options",
					"{\"onTagDiscovered\":[" +
					"{\"data\":\"HidGlobal.pacs\",\"strictBitLength\":35,\"customBitOffset\":14,\"customBitLength\":20,\"format\":\"DEC\"}," +
					"{\"keyCode\":\"KEYCODE_ENTER\"}" +
					"]}");
				break;
			}
			case "UCView":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"android.intent.action.ACTION_MAIN" +
					"\",\"className\":\"md50b0502f0ceac08e04868521ee92cf454.SplashScreen\",\"packageName\":\"com.ucview.adclient\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "SignageLive":
				adapi_config_editor.putString("app_start",
				"{\"action\":\""+ Intent.ACTION_VIEW +
				"\",\"className\":\"com.norrelio.player.SmilActivity" +
				"\",\"packageName\":\"com.iadea.player" +
				"\",\"uri\":\"http://go.content-a.example\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "GDIT":
				adapi_config_editor.putString("app_start",
				"{\"action\":\""+ Intent.ACTION_VIEW +
				"\",\"className\":\"com.norrelio.player.SmilActivity" +
				"\",\"packageName\":\"com.iadea.player\"" +
				",\"uri\":\"https://rooms.corp-c.example/roomsignapp\"" +
				",\"extras\":[{\"name\":\"adapi:ignoreCertificateErrors\",\"value\":true}]}");
				// An explicit ntp URL becomes a single NTP source host when the time server is
				// rebuilt.
				conf_editor.putString("autoTimeServer", "ntp://time.corp-c.example");
				conf_editor.putBoolean("demoModeEnabled", false);

				// disable spell checker
				
				Settings.Secure.putInt(ctx.getContentResolver(),
					"spell_checker_enabled", 0);
				break;
			case "4YouSee":
				adapi_config_editor.putString("app_start",
				"{\"action\":\""+ Intent.ACTION_MAIN +
				"\",\"className\":\"com.yousee.player.SplashActivity\",\"packageName\":\"com.yousee.player\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Visix7":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_MAIN +
					"\",\"className\":\"connect.roomsign.activities.ScheduleActivity\",\"packageName\":\"connect.roomsign\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
				break;
			case "Visix9":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_MAIN +
					"\",\"className\":\"connect.roomsign.activities.ScheduleActivity\",\"packageName\":\"connect.roomsign\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
				break;
			case "Visix":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"air.Connect10.AppEntry\",\"packageName\":\"air.Connect10\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "WDBGateway":
				conf_editor.putString("defaultPlayer", "com.norrelio.wdb.gateway");
				break;
			case "WifiMonitor":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"http://monitor-g.example/index_smil\"}");
				break;
			case "directAd":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_VIEW +
					"\",\"className\":\"com.directadnetwork.app.PlayActivity\",\"packageName\":\"com.directadnetwork.app\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Planar":
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "ViewSonic":
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Ryarc":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_MAIN +
					"\",\"className\":\"com.ryarc.cmplayer.views.player.ScreenPlayer\",\"packageName\":\"com.ryarc.cmplayer\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Scala":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_VIEW +
					"\",\"className\":\"com.scala.player.InstallActivity\",\"packageName\":\"com.scala.player\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "SignageDrive":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_MAIN +
					"\",\"className\":\"com.signagedrive.cloud.SignageDriveActivity\",\"packageName\":\"com.signagedrive.cloud\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "RevelDigital":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_MAIN +
					"\",\"className\":\"com.reveldigital.player.SplashActivity\",\"packageName\":\"com.reveldigital.player\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Appspace":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_VIEW +
					"\",\"className\":\"com.appspace.app.MainActivity\",\"packageName\":\"com.appspace.app\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "OnSignTV":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"" + Intent.ACTION_VIEW +
					"\",\"className\":\"tv.onsign.PlayActivity\",\"packageName\":\"tv.onsign\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Fairview":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player\"" +
					",\"uri\":\"http://content-f.example\"}");
				conf_editor.putString("autoTimeServer", "content");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Pronestor":
				adapi_config_editor.putString("app_start",
				"{\"action\":\""+ Intent.ACTION_VIEW +
				"\",\"className\":\"kioskandroid.kioskactivity\",\"packageName\":\"com.bitlayer.kiosk\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Lexmark":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.lexmark.digitalendcap.activity.MainActivity\",\"packageName\":\"com.lexmark.digitalendcap\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "AirVision":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"asia.air_vision.PlayActivity\",\"packageName\":\"asia.air_vision\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Deloitte":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"https://rooms-e.example/glance\"}");
				Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
				((AlarmManager)ctx.getSystemService(ALARM_SERVICE)).setTimeZone("Europe/London");
				try
				{
					Locale locale = new Locale("en", "GB");
					Class localePickerClass = Class.forName("com.android.internal.app.LocalePicker");
					Method method = localePickerClass.getMethod("updateLocale", new Class[]{Locale.class});
					method.invoke(null, locale);
				}
				catch(Exception e)
				{
					Log.d(TAG, "failed to update locale: " + e);
				}
				break;
			case "Hitachi":
				// "system" hands timekeeping to the platform: on the first rebuild with force,
				// AUTO_TIME is switched on.
				conf_editor.putString("autoTimeServer", "system");
				conf_editor.putBoolean("demoModeEnabled", false);
				
				// configure wifi
				
				AccessPointConfiguration apconfig = new AccessPointConfiguration();
				
				// Wi-Fi is switched on and a stored network configured through WifiManagerHelper;
				// these changes apply immediately.
				apconfig.setEnableWifi(true);
				apconfig.setQuotedSSID("Example_AP1");
				apconfig.setPassword(1, "<wifi-password-1>");
				
				WifiManagerHelper.getHelper(ctx).apply(apconfig);
				
				// workaround
				
				AudioManager audioManager = (AudioManager)ctx.getSystemService(AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				
				Settings.Global.putInt(ctx.getContentResolver(), "charging_sounds_enabled", 0);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
				Settings.System.putInt(ctx.getContentResolver(), "lockscreen_sounds_enabled", 0);
				
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0xff);
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.USER_ROTATION, 0);
				break;
			case "Hitachi-Dual":
				conf_editor.putBoolean("demoModeEnabled", false);
				
				// configure wifi
				
				AccessPointConfiguration apconfig2 = new AccessPointConfiguration();
				
				apconfig2.setEnableWifi(true);
				apconfig2.setQuotedSSID("Example_AP1");
				apconfig2.setPassword(1, "<wifi-password-1>");
				
				WifiManagerHelper.getHelper(ctx).apply(apconfig2);
				break;
			case "Hitachi-Tsutaya":
				conf_editor.putBoolean("demoModeEnabled", false);
				
				// configure wifi
				
				AccessPointConfiguration apconfig3 = new AccessPointConfiguration();
				
				apconfig3.setEnableWifi(true);
				apconfig3.setQuotedSSID("Example01");
				apconfig3.setPassword(1, "<wifi-password-2>");
				
				WifiManagerHelper.getHelper(ctx).apply(apconfig3);

				// configure date/time
				
				Settings.System.putString(ctx.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy/MM/dd");
				Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
				break;
			case "Gingco":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"net.gingco.display\"}");
				break;
			case "Bechtle":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"com.bechtle.belossmartdisplay\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Bosch":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"com.samsung.lfd.magicinfo.mobile.player\"}");
				// unlockRegion is also watched by the console listener, but listeners are not
				// registered yet during seeding.
				conf_editor.putBoolean("autorecoveryenabled", false);
				conf_editor.putString("unlockRegion", "topRight");
				conf_editor.putString("autoTimeServer", "ntp://time.corp-k.example");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "MagicInfo":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"com.samsung.lfd.magicinfo.mobile.player\"}");
				conf_editor.putBoolean("autorecoveryenabled", false);
				conf_editor.putString("unlockRegion", "topRight");
				break;
			case "GoBright":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"com.gobright.brightbooking.display\"," +
					"\"extras\":[" +
					"{\"name\":\"adapi:autoGrantRuntimePermission\",\"value\":true}," +
					"{\"name\":\"adapi:additionalPackages\",\"value\":\"com.android.settings\"}]}");
				conf_editor.putBoolean("demoModeEnabled", false);
				conf_editor.putBoolean("disableNetworkAccess", true);
				
				// WORKAROUND: access notification policy

				if(SECURE_SETTING_ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES != null)
				{
					appendToSecureSetting(ctx.getContentResolver(),
						SECURE_SETTING_ENABLED_NOTIFICATION_POLICY_ACCESS_PACKAGES,
						"com.gobright.brightbooking.display");
				}
				
				break;
			case "SpaceConnect":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"co.spaceconnect.apppanel\"}");
				conf_editor.putBoolean("autorecoveryenabled", false);
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "EMS-TIAA":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"https://rooms.corp-j.example/roomsignapp/\"}");
				// Seeds recommendedGlobalProxy, so updateNetworkPreference later finds the key and
				// does not copy the device's current proxy over it.
				conf_editor.putString("recommendedGlobalProxy",
					"{\"host\":\"proxy.corp-j.example\",\"port\":8080," +
					"\"exclusionList\":[\"*.corp-j.example\",\"localhost\"]}");
				conf_editor.putString("autoTimeServer", "sntp://ntp.corp-j.example");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "EMS-Accenture":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"https://rooms-d.example\"" +
					",\"extras\":[{\"name\":\"adapi:reloadOnNetworkConnect\",\"value\":true}]}");
				conf_editor.putString("autoTimeServer", "content");
				conf_editor.putBoolean("demoModeEnabled", false);
				Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE,
					Settings.Secure.LOCATION_MODE_OFF);
				break;
			case "SignComm":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"net.signcomm.mediaplayer.MainActivity\",\"packageName\":\"net.signcomm.mediaplayer\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				
				// configure wifi
				
				AccessPointConfiguration config = new AccessPointConfiguration();
				
				config.setEnableWifi(true);
				WifiManagerHelper.getHelper(ctx).apply(config);
				break;
			case "X2O":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.x2omedia.adsp.MainActivity\",\"packageName\":\"com.x2omedia.adsp\"}");
				// Overrides the all-days default with an empty day list at 04:00.
				adapi_config_editor.putString("REBOOT_SCHEDULE", "{\"days\":[],\"time\":\"04:00\"}");
				conf_editor.putString("autoTimeServer", "system");
				conf_editor.putBoolean("demoModeEnabled", false);
				
				Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
				break;
			case "MITSUBISHI-Sirius":
				adapi_config_editor.putString("app_fallback",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"http://localhost:8080/v2/user-data/usbdata/index.smil\"}");
				adapi_config_editor.putString("REBOOT_SCHEDULE",
					"{\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],\"time\":\"02:00\"}");
				
				// The extra hardware serial configuration is written only when the OPS option is
				// also present.
				if(g_ModelOptions.contains("OPS"))
					hw_config_editor.putString("serial0", "{\"id\":0,\"driver\":\"MIT\"}");
				
				conf_editor.putString("autoTimeServer", "content");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "cedemo-signagelive-italy":
				conf_editor.putBoolean("demoModeEnabled", false);
				
				// configure wifi
				
				AccessPointConfiguration config2 = new AccessPointConfiguration();
				
				config2.setEnableWifi(true);
				config2.setQuotedSSID("EXAMPLE-VIDEO");
				config2.setPassword(1, "<wifi-password-3>");
				WifiManagerHelper.getHelper(ctx).apply(config2);
				break;
			case "Factory":
				adapi_config_editor.putString("REBOOT_SCHEDULE", "{\"days\":[],\"time\":\"04:00\"}");
				conf_editor.putBoolean("disablePowerSaveTimer", true);
				
				// The system property is set immediately; the powerSave preference is committed
				// with the public editor at the end.
				SystemPropertiesCompat.set("persist.vendor.factory", "1");
				global_editor.putString("powerSave", "off");
				break;
			case "EmergingSoft":
				conf_editor.putBoolean("demoModeEnabled", false);
				player_editor.putBoolean("htmlBodyBackgroundAttachmentFix", true);
				break;
			case "SignChannel":
				adapi_config_editor.putString("app_start",
					"{\"packageName\":\"com.scala.signchannel\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Concierge":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\"," +
					"\"className\":\"com.lumi.conciergeand.MainActivity\"," +
					"\"packageName\":\"com.lumi.conciergeand\"}");
				adapi_config_editor.putString("REBOOT_SCHEDULE",
					"{\"days\":[],\"time\":\"04:00\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "SignChannelmrss":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\"," +
						"\"className\":\"com.norrelio.player.SmilActivity\"," +
						"\"packageName\":\"com.iadea.player\"," +
						"\"uri\":\"http://rss.content-i.example/productId=IAMP003HD/frameId={$player-id}/firmware={$fw-version}\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "Wondersign":
				adapi_config_editor.putString("app_start", "{\"action\":\"" + Intent.ACTION_VIEW + "\"," +
					"\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\"," +
					"\"uri\":\"http://content-h.example/playlist.smil\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "NEO":
				conf_editor.putBoolean("demoModeEnabled", false);
				((WifiManager)ctx.getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.norrelio.player.SmilActivity" +
					"\",\"packageName\":\"com.iadea.player" +
					"\",\"uri\":\"http://203.0.113.10/storage/resources/playlists/factory_default/playlist.smil\"}");
				break;
			case "Stino":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.stinova.lib.player.ui.activities.PlayerActivity\",\"packageName\":\"com.stinova.player\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "UX2D":
				adapi_config_editor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\"," +
					"\"className\":\"com.ctikc.ux2d.iadeainstaller.MainActivity\"," +
					"\"packageName\":\"com.ctikc.ux2d.iadeainstaller\"," +
					"\"extras\":[" +
					"{\"name\":\"adapi:trust\",\"value\":true}," +
					"{\"name\":\"adapi:autoGrantRuntimePermission\",\"value\":true}," +
					"{\"name\":\"adapi:autoGrantUsbPermission\",\"value\":true}]}");
				((AlarmManager)ctx.getSystemService(ALARM_SERVICE)).setTimeZone("America/Chicago");
				((AudioManager)ctx.getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
				((WifiManager)ctx.getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
				// AUTO_TIME_ZONE moved to Settings.Global at API 17, so older versions write the
				// System setting.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
				else Settings.System.putInt(ctx.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
				Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
				break;
			case "Schneider":
				adapi_config_editor.putString("app_start",
					"{\"action\":\""+ Intent.ACTION_VIEW +
					"\",\"className\":\"com.automatic.webplayer.MainActivity\",\"packageName\":\"com.automatic.webplayer\"" +
					",\"uri\":\"http://192.168.0.10\"}");
				adapi_config_editor.putString("REBOOT_SCHEDULE", "{\"days\":[],\"time\":\"04:00\"}");
				conf_editor.putString("autoTimeServer", "ntp://time-l.example");
				conf_editor.putBoolean("demoModeEnabled", false);
				global_editor.putString("info.playerName",
					"5000ETP10-" + BuildCompat.ADAPI.getDefaultPlayerName(ctx));
				// A separate preferences file is written and committed at once, independently of
				// the five editors above.
				ctx.getSharedPreferences("adapi_app_settings_key_com.automatic.webplayer", Context.MODE_PRIVATE).edit()
					.putString("username", "admin")
					.putString("password", "<password>")
					.putInt("backlight", 0)
					.putString("touch", "false")
					.putString("ssl", "false")
					.commit();
				break;
			case "22Miles":
				adapi_config_editor.putString("app_start", "{\"packageName\":\"com.miles22.adsign\"}");
				conf_editor.putBoolean("demoModeEnabled", false);
				break;
			case "SolutionStore":
				conf_editor.putBoolean("solutionStoreEnabled", true);
				break;
			default:
				break;
			}
		}
		
		// commit default settings
		
        adapi_config_editor.commit();
		// All five editors are committed synchronously, so setDefaultSettings records the version
		// only after the defaults are on disk.
		hw_config_editor.commit();
        conf_editor.commit();
        global_editor.commit();
        player_editor.commit();
	}
	
	/**
	 * Brings the settings from an older stored version up to the current one. The cases
	 * deliberately fall through: starting at version 2 runs the steps for 2 and 3, and starting at
	 * 1 runs all three.
	 */
	private void upgradeSettings(long fromVersion)
	{
		// get current settings
		
		SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
		SharedPreferences publicPrefs = getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		SharedPreferences.Editor publicEditor = publicPrefs.edit();
		String key;
		
		// each step falls through to the next one
		
		switch((int)fromVersion)
		{
		// Case 0 only falls through to 1; setDefaultSettings sends version 0 to factory defaults,
		// so here it arrives only from versions 1 to 3.
		case 0:
		case 1:
			// An empty variant set enables demo mode; any variant disables it.
			if(g_ModelVariants.isEmpty())
			{
				// enable demo mode for non ifactory devices
				
				editor.putBoolean("demoModeEnabled", true);
			}
			else
			{
				// disable demo mode for ifactory devices
				
				editor.putBoolean("demoModeEnabled", false);
			}
		case 2:
			// enableUsbSmilUpdate -> disableUsbSmilUpdate
			
			key = "enableUsbSmilUpdate";
			// Inverts the old flag: a stored false becomes disableUsbSmilUpdate=true, while a
			// stored true is simply dropped, because the new key's absence means false.
			if(prefs.contains(key))
			{
				// disableUsbSmilUpdate defaults to false if we remove this key
				
				if(!prefs.getBoolean(key, true))
					editor.putBoolean("disableUsbSmilUpdate", true);

				// deprecated
				
				editor.remove(key);
			}
		case 3:
			// powerSave on/off -> powerSaveTimerTimeoutAction
			
			key = "powerSave";
			// Starts as true, so a device with no powerSave value gets the timer disabled.
			boolean disable = true;
			if(publicPrefs.contains(key))
			{
				// Only the exact string "on" enables the timer; "off" or any other value disables
				// it. The old key is then removed from the public file.
				disable = !publicPrefs.getString(key, "off")
					.equals("on");
				publicEditor.remove(key);
			}
			// Whatever the old value, the timeout action is set to shutdown and the timeout to 10
			// minutes.
			editor.putBoolean("disablePowerSaveTimer", disable);
			editor.putString("powerSaveTimerTimeoutAction", "shutdown");
			editor.putInt("powerSaveTimerTimeoutMinutes", 10);
		}
		
		// upgrade completed
		
		editor.commit();
		// Both files are committed synchronously before setDefaultSettings stamps the new version.
		publicEditor.commit();
	}
	
	/**
	 * Stamps the settings version. A missing or zero version gets factory defaults, versions 1 to
	 * 3 are upgraded, and the result is recorded as version 4. Example: a stored 2 runs the
	 * upgrade from 2 and is then stamped 4, and a device at 4 skips both. The player name is then
	 * pushed into BuildCompat on every creation.
	 */
	private void setDefaultSettings()
	{
		long currentVersion;
		SharedPreferences adapiPrefs;
		
		try
		{
			adapiPrefs = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
			currentVersion = adapiPrefs.getLong("version", 0);
			// The version is written only after the defaults or upgrade return; an exception skips
			// the stamp, so the same step runs again on the next creation.
			if(currentVersion < 4)
			{
				// perform factory default settings or upgrade

				if(currentVersion <= 0)
					setFactoryDefaultSettings();
				else upgradeSettings(currentVersion);

				SharedPreferences.Editor editor = adapiPrefs.edit();
				// Raising this number alone would re-run the fall-through steps; a new version
				// also needs a matching case in upgradeSettings.
				editor.putLong("version", 4);
				editor.commit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE).edit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Uses the stored name, or the default name when none is stored.
			SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE);
			BuildCompat.ADAPI.setPlayerName(prefs.getString("info.playerName",
				BuildCompat.ADAPI.getDefaultPlayerName(SignageService.this)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// ==== service runner ====
	
	private static final long EXTERNAL_STORAGE_POLL_MILLIS = 250L;
	/**
	 * With 250 ms polls and a 60000 ms limit, the storage wait makes at most about 240 checks.
	 */
	private static final long EXTERNAL_STORAGE_TIMEOUT_MILLIS = 60000L;
	
	/**
	 * Main-thread handler created in onCreate; the content observers post their callbacks to it.
	 */
	private Handler m_Handler = null;
	/**
	 * Set only at the end of doStart, and cleared by doStop after teardown; it keeps a second
	 * start from repeating the setup.
	 */
	private boolean m_Started = false;
	private boolean m_Foreground = false;
	/**
	 * Stays non-null after the thread finishes, so doStartInThread never starts a second thread
	 * until doStop clears it.
	 */
	private Thread m_StartThread = null;
	private PowerManager m_PowerManager = null;
	private PowerManager.WakeLock m_WakeLock = null;
	private NotificationManager m_NotificationManager = null;
	private PendingIntent m_StartActivityPendingIntent = null;
	private PendingIntent m_StopServicePendingIntent = null;
	private NotificationChannel m_ServiceNotificationChannel = null;
	private Notification m_ServiceRunningNotification = null;
	
	/**
	 * Polls the primary external storage state until it is mounted. It returns true as soon as the
	 * storage is mounted, and false on timeout or interruption.
	 */
	private boolean waitForExternalStorage()
	{
		long startWaitTime, usedWaitTime;
		
		// wait for external storage
		
		usedWaitTime = 0;
		// uptimeMillis is used because it does not jump when the wall clock changes, which the
		// time service may do during startup.
		startWaitTime = SystemClock.uptimeMillis();
		do
		{
			// check external storage available
			
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return true;

			// check interrupted or timed-out
			
			usedWaitTime = SystemClock.uptimeMillis() - startWaitTime;
			// Sleeps the smaller of the remaining time and the poll interval. Example: after 59900
			// ms it sleeps 100 ms, and the next pass sees at least 60000 ms used and returns
			// false.
			long remainingWaitTime = Math.min(EXTERNAL_STORAGE_TIMEOUT_MILLIS - usedWaitTime,
				EXTERNAL_STORAGE_POLL_MILLIS);
			
			// Zero or negative remaining time means the 60-second limit is reached.
			if(remainingWaitTime <= 0)
				return false;
			
			try
			{
				Thread.sleep(remainingWaitTime);
			}
			catch(InterruptedException e)
			{
				// Thread.sleep clears the interrupt status when it throws, and this path then
				// reports storage as unavailable.
				return false;
			}
		}
		while(true);
	}
	
	/**
	 * Runs on the worker thread: storage wait, then device management, component states, network
	 * preference, certificates and finally the child services. Device management must run before
	 * the network and certificate steps, which call the device admin.
	 */
	private void doStart()
	{
		if(m_Started)
			return;
		
		// A missing external storage is only logged; startup continues without it.
		boolean external_storage_available = waitForExternalStorage();
		if(Thread.interrupted())
			return;

		// check external storage avaibility
		
		if(!external_storage_available)
			Log.w(TAG, "primary external storage is not available");

		// configure system
		
		startDeviceManagement();
		// Recomputes component states right after device management, which may just have written
		// disableSignageLauncher.
		mApp.updateComponentEnabledSettings(false);
		updateNetworkPreference();
		updateStoragePreference();
		updateCertificates();
		// The child services start last, after the device admin and certificates exist.
		startChildServices();
		// Set after every step has run, so doStop tears down only a fully started service.
		m_Started = true;
	}
	
	/**
	 * Starts the setup on a thread named "StartThread" so onStartCommand returns quickly. A thread
	 * already created, whether running or finished, makes later calls do nothing.
	 */
	private void doStartInThread()
	{
		// Null only before the first start or after doStop, so repeated start and boot actions
		// cannot run doStart twice at once.
		if(m_StartThread == null)
		{
			m_StartThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					doStart();
				}
			}, "StartThread");
			m_StartThread.start();
		}
	}
	
	/**
	 * Interrupts and joins the worker thread before checking m_Started, so teardown never overlaps
	 * a start in progress.
	 */
	private void doStop()
	{
		if(m_StartThread != null)
		{
			try
			{
				m_StartThread.interrupt();
				// join blocks the calling main thread until doStart returns, which can take up to
				// the storage wait plus the rest of startup.
				m_StartThread.join();
			}
			catch(Exception e)
			{
				// ignore exception 
			}
			m_StartThread = null;
		}
		
		// If startup never completed, nothing was started and there is nothing to undo.
		if(!m_Started)
			return;
		
		// restore system
		
		stopChildServices();
		stopDeviceManagement();
		m_Started = false;
	}
	
	/**
	 * Holds the wake lock and enters the foreground once. Both checks make repeated start actions
	 * leave the service in the same state.
	 */
	private void doStartForeground()
	{
		// The wake lock is acquired on every start action but released only in onDestroy; the
		// isHeld check keeps it from being acquired twice.
		if(!m_WakeLock.isHeld())
			m_WakeLock.acquire();

		if(!m_Foreground)
		{
			// From Android Q the overload with an explicit service-type argument is used; older
			// versions use the two-argument form.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(SignageService.NOTIFY_SERVICE_RUNNING, m_ServiceRunningNotification, -1);
			else startForeground(SignageService.NOTIFY_SERVICE_RUNNING, m_ServiceRunningNotification);
			m_Foreground = true;
		}
	}
	
	/**
	 * stopForeground(false) leaves the notification showing; onDestroy removes it with cancelAll.
	 */
	private void doStopForeground()
	{
		if(m_Foreground)
		{
			stopForeground(false);
			m_Foreground = false;
		}
	}
	
	private void updateStoragePreference() {
	}

}
