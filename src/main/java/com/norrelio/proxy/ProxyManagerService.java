/*
 * Bound Android service that creates one ProxyAuthenticatorService in onCreate and stops it in
 * onDestroy. Clients reach it through the IProxyManager binder.
 */
package com.norrelio.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norrelio.adapi.IProxyAuthenticator;
import com.norrelio.adapi.IProxyManager;

public class ProxyManagerService extends Service {
	private final IProxyManager.Stub mBinder = new IProxyManager.Stub() {
		@Override
		public IProxyAuthenticator getDefaultAuthenticator() {
			// Every caller receives the same instance, which was created in onCreate.
			return mProxyAuthenticatorService;
		}

		@Override
		public int getRemoteVersion() {
			return IProxyManager.VERSION;
		}
	};
	
	private ProxyAuthenticatorService mProxyAuthenticatorService;
	@Override
	public void onCreate() {
		super.onCreate();
		mProxyAuthenticatorService = new ProxyAuthenticatorService(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mProxyAuthenticatorService.destroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
