package com.norrelio.console;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Device stand-in: the device's global proxy, which Robolectric's system services drop. As on a
 * device, the device owner's recommended proxy becomes the global proxy that ConnectivityManager
 * reports.
 */
public class ShadowGlobalProxy {

	@Implements(DevicePolicyManager.class)
	public static class DevicePolicy extends ShadowDevicePolicyManager {
		@Implementation
		protected void setRecommendedGlobalProxy(ComponentName admin, ProxyInfo proxyInfo) {
			RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).setGlobalProxy(proxyInfo);
		}
	}

	@Implements(ConnectivityManager.class)
	public static class Connectivity extends ShadowConnectivityManager {
		private static ProxyInfo sGlobalProxy;

		@Implementation
		protected void setGlobalProxy(ProxyInfo proxyInfo) {
			sGlobalProxy = proxyInfo;
		}

		@Implementation
		protected ProxyInfo getGlobalProxy() {
			return sGlobalProxy;
		}
	}
}
