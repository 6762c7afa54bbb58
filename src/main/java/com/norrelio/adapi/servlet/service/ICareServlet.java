/*
 * Keeps a binding to a care service in step with the persist.sys.icare.enabled system property and
 * exposes that service over HTTP. Each init and each GET re-read the property and bind or unbind.
 * The ServiceConnection callbacks fill in or clear mService under the servlet's lock. GET reports
 * one of three states: not bound, bound but not yet connected, or the service's own status. POST
 * only sends an enable or disable broadcast and leaves the binding alone.
 */
package com.norrelio.adapi.servlet.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.cloud.NorreLioCareAidlInterface;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.json.JSONUtil;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ICareServlet extends AdapiServlet {
	/**
	 * True from a successful bindService until unbindService. mService is non-null only while this
	 * is true and the connection callback has run.
	 */
	private boolean mServiceBound = false;
	private NorreLioCareAidlInterface mService = null;
	/**
	 * Static, so every instance of this servlet shares the count of calls spent waiting for a
	 * connection.
	 */
	private static int mWaitForConnectionTimes;

	/**
	 * A failed bind or an exception leaves mServiceBound false, so the next call tries again.
	 * While the service is bound but unconnected, the post-increment check trips on the 12th such
	 * call (counter 11 > 10), then unbinds and resets the count.
	 */
	private synchronized void bindService() {
		if (!mServiceBound) {
			try {
				String component = PackageManagerCompat.getInstance(serverContext)
						.canonicalToCurrentPackageName("com.norrelio.icareservice");
				mServiceBound = serverContext.bindService(
						new Intent().setClassName(component, "com.norrelio.cloud.iCareService"),
						mServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			}
		} else if (mService == null && mWaitForConnectionTimes++ > 10) {
			// bound but never connected: allow a fresh bind on the next call
			unbindService();
			mWaitForConnectionTimes = 0;
			Log.i("ICareServlet", "service may not connect, re-bind next time");
		}
	}

	private synchronized void unbindService() {
		if (mServiceBound) {
			mServiceBound = false;
			mService = null;
			serverContext.unbindService(mServiceConnection);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (ICareServlet.this) {
				// A connection that arrives after unbindService is ignored, so a stale binder
				// never becomes mService.
				if (!mServiceBound) return;
				mService = NorreLioCareAidlInterface.Stub.asInterface(service);
			}
		}

		@Override
		public synchronized void onServiceDisconnected(ComponentName name) {
			synchronized (ICareServlet.this) {
				// A lost service is fully unbound, so the next updateConnection with the property
				// on binds again.
				unbindService();
			}
		}
	};

	private void updateConnection() {
		boolean enabled = false;
		try {
			enabled = Boolean.parseBoolean(SystemPropertiesCompat.get("persist.sys.icare.enabled", "false"));
		} catch (Exception e) {}
		if (enabled) bindService();
		else unbindService();
	}

	@Override
	public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		updateConnection();
	}

	@Override
	public final void destroy() {
		unbindService();
		super.destroy();
	}

	private synchronized void doGet(NorreLioRequest context) throws Exception {
		updateConnection();
		if (!mServiceBound) {
			context.reply(new JSONObject().put("enabled", false));
		} else if (mService == null) {
			context.reply(new JSONObject().put("enabled", true));
		} else {
			JSONObject resp = new JSONObject(mService.getStatus());
			if (!resp.has("enabled")) {
				// Without an enabled key, the value comes from status. A missing status counts as
				// 2003 and gives false; for example, status 2000 gives true.
				resp.put("enabled", 2003 != resp.optInt("status", 2003));
			}
			context.reply(resp);
		}
	}

	private void doPost(NorreLioRequest context) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject params = context.params;
		Boolean b = JSONUtil.getBoolean(context.params, "enabled");
		// Without a boolean enabled parameter nothing is broadcast, and the reply is an empty
		// object.
		if (b != null) {
			result.put("enabled", b);
			if (b) {
				serverContext.sendBroadcast(new Intent("norrelio.cloud.intent.action.ENABLE_SERVICE").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			} else {
				serverContext.sendBroadcast(new Intent("norrelio.cloud.intent.action.DISABLE_SERVICE").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			}
		}
		context.reply(result);
	}

	@Override
	public final void handleRequest(NorreLioRequest context) throws Exception {
		if (!verifyAccessToken(context.access_token)) {
			context.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			context.reply("error", "ACCESSVIOLATION");
			return;
		}

		String method = context.request.getMethod();
		switch (method) {
			case "GET":
				doGet(context);
				return;
			case "POST":
				doPost(context);
				return;
		}
		throw new ServletException("Method " + method + " not supported.");
	}
}
