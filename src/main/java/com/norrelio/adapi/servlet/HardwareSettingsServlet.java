/*
 * Serves hardware settings requests: audio and video output through ConfigAudio and
 * HardwareVideoOutSettings, and display, light, serial and RS232 through a bound
 * DriverManagerService reached by Android Messenger, or through DisplayServlet and LightServlet
 * delegates where that service is not used. A dedicated Looper thread owns the Handler that binds
 * the service, sends messages, routes replies to pending callbacks keyed by [what, arg1, arg2],
 * and runs timeouts. Request threads post work to that thread and block on a Wait until a reply, a
 * timeout or an error arrives. init must bind the service before initSerialPorts re-sends the
 * serial driver settings stored in SharedPreferences. Static helpers also group
 * "hardware.<device>.<id>.<key>" config entries into one object per id.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.servlet.hardware.DisplayServlet;
import com.norrelio.adapi.servlet.hardware.LightServlet;
import com.norrelio.json.JSONUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet to control LCD, Light and RS232.
 */
public class HardwareSettingsServlet extends AdapiServlet {
	
	private static final String LOG_TAG = "HardwareSettingsServlet";
	
	/**
	 * whether display, light and serial requests are handled by DriverManagerService
	 */
	private static boolean HAS_DRIVER_MANAGER;
	
	/**
	 * should support serial port setting
	 */
	private static boolean HAS_SERIAL_PORTS;
	
	/**
	 * Package, class and action together form the explicit Intent that initServiceBinding uses to
	 * bind the service.
	 */
	private static final String DRIVER_MANAGER_PACKAGE = "com.norrelio.driver";
	private static final String DRIVER_MANAGER_CLASS = "com.norrelio.driverManager.DriverManagerService";
	private static final String DRIVER_MANAGER_ACTION = "com.norrelio.adapi.android.action.startDriverManagerService";
	/**
	 * Delay before a bind retry, and also how long a bind may take before onServiceConnected
	 * counts as timed out.
	 */
	private static final long BIND_TIMEOUT = 1000L;
	
	/**
	 * Package used for serial driver class names that are given without a package of their own.
	 */
	private static final String DEFAULT_SERIAL_DRIVER_PACKAGE = DRIVER_MANAGER_PACKAGE;
	
	// message to DriverManagerService
	private static final int MSG_INIT                = 1;
	/**
	 * Outgoing message codes go in Message.what; arg1 carries the hardware type and arg2 the
	 * hardware id, or 0 for list queries.
	 */
	private static final int MSG_BIND_DRIVER         = 2;
	private static final int MSG_LIST_IDS_BY_TYPE  = 0x00010001;
	private static final int MSG_QUERY_GET         = 0x00020001;
	private static final int MSG_QUERY_POST        = 0x00020002;
	
	// message reply from DriverManagerService
	private static final int MSG_LIST_IDS_BY_TYPE_REPLY = 0x80010001;
	/**
	 * Each reply code is its request code with the top bit set, for example 0x80020001 answers
	 * 0x00020001; newReplyHandler maps it back to the request's key.
	 */
	private static final int MSG_QUERY_GET_REPLY        = 0x80020001;
	private static final int MSG_QUERY_POST_REPLY       = 0x80020002;
	
	/**
	 * One GET or POST request, including every per-id query it makes, must finish within 10
	 * seconds or getReturnValue throws.
	 */
	private static final long QUERY_TIMEOUT = 10000L;
	
	// hardware types
	private static final int TYPE_DISPLAY = 1;
	/**
	 * Hardware types, with TYPE_DISPLAY above, travel as arg1 of every query and choose which
	 * translator builds the JSON reply.
	 */
	private static final int TYPE_LIGHT   = 2;
	private static final int TYPE_RS232  = 3;
	
	/**
	 * Used as the id list when a list reply carries no Bundle, so a GET then replies with an empty
	 * array.
	 */
	private static final int[] EMPTY_INT_ARRAY = new int[0];
	
	/**
	 * Waits whose timeout timer is armed; retryConnect fails them all with IllegalStateException
	 * when the service connection is lost.
	 */
	private final Set <Wait> waitsWithTimeout = Sets.newHashSet ();
	/**
	 * Maps a reply key to the callbacks waiting for it; several callbacks may share a key when
	 * concurrent requests send the same query, and a LinkedHashMultimap keeps them in insertion
	 * order.
	 */
	private final Multimap <Object, IReplyCallback> pendingReplyCallbacks = LinkedHashMultimap.create ();
	
	/**
	 * Created on the binding thread, so every Runnable posted here, every reply and every timeout
	 * runs on that one thread.
	 */
	private android.os.Handler handler = null;
	private Messenger replyMessenger = null;
	private Messenger managerMessenger = null;
	/**
	 * Only set when the driver manager is used; holds serial settings as JSON strings under keys
	 * "serial<id>".
	 */
	private SharedPreferences sharedPreferences = null;
	
	/**
	 * Delegates that take over "/display" and "/light" requests; each stays null on platforms
	 * where the service handles that hardware.
	 */
	private DisplayServlet mDisplayServlet = null;
	private LightServlet mLightServlet = null;
	
	/**
	 * Copies a value only when the Bundle holds a non-null String there; otherwise the JSON key
	 * stays absent.
	 */
	private static void setStringFromBundleToJSONObj (Bundle b, String key, JSONObject jo, String joKey) throws JSONException {
		String s = b.getString (key);
		if (s != null) {jo.put (joKey, s);}
	}

	/**
	 * The Bundle value must be an Integer; a missing key or a value of another type leaves the
	 * JSON key absent.
	 */
	private static void setIntFromBundleToJSONObj (Bundle b, String key, JSONObject jo, String joKey) throws JSONException {
		Object o = b.get (key);
		if (o instanceof Integer) {
			jo.put (joKey, (Integer)o);
		}
	}

	private static void setBooleanFromBundleToJSONObj (Bundle b, String key, JSONObject jo, String joKey) throws JSONException {
		Object o = b.get (key);
		if (o instanceof Boolean) {jo.put (joKey, (Boolean)o);}
	}

	private static void setDoubleFromBundleToJSONObj (Bundle b, String key, JSONObject jo, String joKey) throws JSONException {
		Object o = b.get (key);
		if (o instanceof Double) {jo.put (joKey, (Double)o);}
	}

	/**
	 * Turns a double[] into a JSON array of numbers, keeping the order, for example {20.5, 31.0}
	 * becomes [20.5,31.0].
	 */
	private static void setDoubleArrayFromBundleToJSONObj (Bundle b, String key, JSONObject jo, String joKey) throws JSONException {
		Object o = b.get (key);
		if (o instanceof double[] ) {
			JSONArray jArray = new JSONArray(); 
			
			for ( double db :  (double[])o)
			{
				jArray.put(db);
			}
			jo.put (joKey, jArray);
		}
	}
	
	/**
	 * Missing or unconvertible JSON values are skipped by swallowing the JSONException, so the
	 * Bundle key stays absent and the service sees it as not given.
	 */
	private static void setIntFromJSONObjToBundle (JSONObject jo, String joKey, Bundle b, String key) throws JSONException {
		try {b.putInt (key, jo.getInt (joKey));} catch (JSONException e) {}
	}
	
	private static void setStringFromJSONObjToBundle (JSONObject jo, String joKey, Bundle b, String key) throws JSONException {
		try {b.putString (key, jo.getString (joKey));} catch (JSONException e) {}
	}
	
	private static void setBooleanFromJSONObjToBundle (JSONObject jo, String joKey, Bundle b, String key) throws JSONException {
		try {b.putBoolean (key, jo.getBoolean (joKey));} catch (JSONException e) {}
	}
	
	/**
	 * Accepts a number, or a string ending in "%": "75 %" trims to "75" and stores 75.0, not 0.75.
	 * Any other string or an unparsable number is skipped.
	 */
	private static void setLevelFromJSONObjToBundle (JSONObject jo, String joKey, Bundle b, String key) throws JSONException {
		try {
			b.putDouble (key, jo.getDouble (joKey));
		} catch (JSONException e) {
			try {
				String s = jo.getString (joKey).trim ();
				if (s.endsWith ("%")) {
					b.putDouble (key, Double.parseDouble (s.substring (0, s.length () - 1).trim ()));
				}
			} catch (NumberFormatException | JSONException e1) {}
		}
	}
	
	/**
	 * Builds the {"error": message} object that handlers reply with on bad input or a failed
	 * query.
	 */
	private static JSONObject buildJSONError (String errorMsg) throws JSONException {
		JSONObject result = new JSONObject ();
		result.put ("error", errorMsg);
		return result;
	}
	
	static {
		// FAMILY is read from the superclass; the platform family decides once per class load
		// whether the driver manager and serial ports are used.
		switch (FAMILY) {
			case AML8726M3_ADAPI:
				HAS_DRIVER_MANAGER = true;
				HAS_SERIAL_PORTS = true;
			break;
			
			case RK3188_ADAPI:
				HAS_DRIVER_MANAGER = true;
				HAS_SERIAL_PORTS = false;
			break;
			
			case RK3288_ADAPI:
				// On this family the service is used only on Android KitKat (API 19).
				HAS_DRIVER_MANAGER = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
				HAS_SERIAL_PORTS = false;
			break;
			
			default:
				HAS_DRIVER_MANAGER = false;
				HAS_SERIAL_PORTS = false;
			break;
		}
	}
	
	/**
	 * Builds one display entry; the id comes from the query argument, since the reply Bundle is
	 * not read for it.
	 */
	private static final IQueryGetCallback displayGetCallback = new IQueryGetCallback () {
		@Override public JSONObject translate (int type, int id, Bundle b) throws JSONException {
			JSONObject jo = new JSONObject ();
			
			jo.put ("id", id);
			setStringFromBundleToJSONObj (b, "modelName", jo, "modelName");
			setStringFromBundleToJSONObj (b, "vendorId", jo, "vendorId");
			setStringFromBundleToJSONObj (b, "productId", jo, "productId");
			setStringFromBundleToJSONObj (b, "serialNumber", jo, "serialNumber");
			setStringFromBundleToJSONObj (b, "version", jo, "version");
			setDoubleArrayFromBundleToJSONObj (b, "temperatures", jo, "temperatures");
			setStringFromBundleToJSONObj (b, "diagnosis", jo, "diagnosis");
			setStringFromBundleToJSONObj (b, "power", jo, "power");
			setStringFromBundleToJSONObj (b, "input", jo, "input");
			setDoubleFromBundleToJSONObj (b, "brightness", jo, "brightness");
			setDoubleFromBundleToJSONObj (b, "soundLevel", jo, "soundLevel");
			setBooleanFromBundleToJSONObj (b, "mute", jo, "mute");
			setBooleanFromBundleToJSONObj (b, "screenSaver", jo, "screenSaver");
			setBooleanFromBundleToJSONObj (b, "hdcpEnabled", jo, "hdcpEnabled");
			
			return jo;
		}
	};
	
	/**
	 * Builds one light entry; unlike the display translator, id is read from the reply Bundle.
	 */
	private static final IQueryGetCallback lightGetCallback = new IQueryGetCallback () {
		@Override public JSONObject translate (int type, int id, Bundle b) throws JSONException {
			JSONObject jo = new JSONObject ();
			
			setIntFromBundleToJSONObj (b, "id", jo, "id");
			setStringFromBundleToJSONObj (b, "name", jo, "name");
			setDoubleFromBundleToJSONObj (b, "brightness", jo, "brightness");
			setStringFromBundleToJSONObj (b, "color", jo, "color");
			setStringFromBundleToJSONObj (b, "trigger", jo, "trigger");
			setIntFromBundleToJSONObj (b, "on", jo, "on");
			setIntFromBundleToJSONObj (b, "off", jo, "off");
			// Nested Bundle of stored light parameters, copied into a nested "savedParameters"
			// object only when present.
			Bundle sp = b.getBundle ("savedParameters");
			if (sp != null) {
				JSONObject jo1 = new JSONObject ();
				setDoubleFromBundleToJSONObj (sp, "brightness", jo1, "brightness");
				setStringFromBundleToJSONObj (sp, "color", jo1, "color");
				setStringFromBundleToJSONObj (sp, "trigger", jo1, "trigger");
				setIntFromBundleToJSONObj (sp, "on", jo1, "on");
				setIntFromBundleToJSONObj (sp, "off", jo1, "off");
				jo.put ("savedParameters", jo1);
			}
			
			return jo;
		}
	};
	
	/**
	 * Type 0 is passed by handleRequestRS232Post for "control" requests and returns only
	 * "control"; any other type returns the port settings, with "controls" parsed from the JSON
	 * string the service stores.
	 */
	private static final IQueryGetCallback rs232GetCallback = new IQueryGetCallback () {
		@Override public JSONObject translate (int type, int id, Bundle b) throws JSONException {
			JSONObject jo = new JSONObject ();
			
			if (type == 0) { // for post reply bundle
				setStringFromBundleToJSONObj (b, "control", jo, "control");
			} else {
				setStringFromBundleToJSONObj (b, "baudrate", jo, "baudrate");
				setStringFromBundleToJSONObj (b, "repeatCount", jo, "repeatCount");
				setStringFromBundleToJSONObj (b, "repeatInterval", jo, "repeatInterval");
				jo.put ("controls", new JSONArray (b.getString ("controls")));
			}
			return jo;
		}
	};
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Binding must finish before initSerialPorts, which posts to the handler created during
		// binding and reads managerMessenger.
		if (HAS_DRIVER_MANAGER) {
			sharedPreferences = serverContext.getSharedPreferences ("adapi_hardware_settings", Context.MODE_PRIVATE);
			initServiceBinding ();
			initSerialPorts ();
		}
		
		// With the driver manager on API 20 or later, display requests still go to DisplayServlet
		// while light and serial use the service.
		if (!HAS_DRIVER_MANAGER || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			mDisplayServlet = new DisplayServlet();
			mDisplayServlet.init(config);
		}
		
		if (!HAS_DRIVER_MANAGER) {
			mLightServlet = new LightServlet();
			mLightServlet.init(config);
		}
		
	
	}
	
	@Override
	public void destroy() {
		// Delegates are destroyed and nulled so handleRequest stops routing to them.
		if (mDisplayServlet != null) {
			mDisplayServlet.destroy();
			mDisplayServlet = null;
		}
		
		if (mLightServlet != null) {
			mLightServlet.destroy();
			mLightServlet = null;
		}
		super.destroy();
	}
	
	/**
	 * Starts the handler thread, posts the bind attempt to it, and blocks the caller until the
	 * first of connection, bind failure, bind timeout or setup exception.
	 */
	private void initServiceBinding () {
		final Wait <Void> wait = new Wait <Void> ();
		
		new Thread () {public void run () {
			// The Looper must be prepared before the Handler is built, so the Handler attaches to
			// this new thread rather than to the caller's.
			Looper.prepare ();
			
			try {
				handler = newReplyHandler ();
				replyMessenger = new Messenger (handler);
				
				final Intent intent = new Intent (DRIVER_MANAGER_ACTION).setClassName (DRIVER_MANAGER_PACKAGE, DRIVER_MANAGER_CLASS);
				
				// This Runnable is the bind attempt; retryConnect posts the same instance again,
				// so bindFailures carries over between attempts.
				handler.post (new Runnable () {
					
					private int bindFailures = 0;
					
					// Fails every timed wait, drops all pending reply callbacks and nulls
					// managerMessenger so new queries throw until the service reconnects;
					// removeCallbacks keeps at most one retry queued.
					private void retryConnect () {
						for (Wait wait : waitsWithTimeout) {
							wait.setThrowable (new IllegalStateException ());
						}
						waitsWithTimeout.clear ();
						pendingReplyCallbacks.clear ();
						
						managerMessenger = null;
						
						handler.removeCallbacks (this);
						handler.postDelayed (this, BIND_TIMEOUT);
					}
					
					@Override public void run () {
						final Wait <Void> bindWait = new Wait <Void> ();
						
						final ServiceConnection serviceConnection = new ServiceConnection () {
							@Override public void onServiceConnected (ComponentName name, IBinder binder) {
								Log.i (LOG_TAG, "Start initialization DriverManagerService");
								
								managerMessenger = new Messenger (binder);
								
								try {
									// MSG_INIT is sent once on each connection, before any query
									// from this side can use the new messenger.
									managerMessenger.send (Message.obtain (null, MSG_INIT));
								} catch (RemoteException e) {
									Log.e (LOG_TAG, "Exception occurs while sending MSG_INIT to DriverManagerService", e);
								}
								
								// Releasing both waits lets init continue and cancels the bind
								// timeout; on a reconnect the outer wait is already done and
								// setReady does nothing.
								wait.setReady (null);
								bindWait.setReady (null);
							}
							
							@Override public void onServiceDisconnected (ComponentName name) {
								Log.wtf (LOG_TAG, "DriverManagerService has been disconnected, retry connection again");
								
								// Unbinding before retryConnect drops this connection so the retry
								// binds with a fresh ServiceConnection.
								serverContext.unbindService (this);
								retryConnect ();
							}
						};
						
						// A false return means the service could not be found or bound; the outer
						// wait is released so init does not block.
						if (!serverContext.bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
							Log.wtf (LOG_TAG, "Failed to bind to DriverManagerService, retry again");
							wait.setReady (null);
							// bindFailures is pre-incremented: failures 1 to 7 schedule a retry
							// and the 8th stops retrying, leaving managerMessenger null.
							if (++bindFailures < 8) {retryConnect ();}
							return;
						}
						
						// A successful bindService call resets the failure count even if the
						// connection later times out.
						bindFailures = 0;
						Log.i (LOG_TAG, "Bound to DriverManagerService");
						
						// If onServiceConnected does not arrive within BIND_TIMEOUT, the binding
						// is dropped and retried; setReady from onServiceConnected cancels this
						// timer.
						bindWait.setTimeout (BIND_TIMEOUT, new Runnable () {@Override public void run () {
							Log.wtf (LOG_TAG, "Timeout occurs while binding to DriverManagerService, retry again");
							serverContext.unbindService (serviceConnection);
							wait.setReady (null);
							retryConnect ();
						}});
					}
				});
			} catch (Throwable e) {
				Log.wtf (LOG_TAG, "Exception occurs while binding to DriverManagerService", e);
				wait.setThrowable (e);
			}
			
			// Runs the message loop for the life of the process; the bind Runnable posted above is
			// the first task it handles.
			Looper.loop ();
		}}.start ();
		
		// Every path above calls setReady or setThrowable, and those post to the handler, so this
		// returns only after the looper is running.
		wait.waitReady ();
	}
	
	/**
	 * Sends one MSG_BIND_DRIVER per valid stored "serial<id>" entry; this is the only place stored
	 * serial settings reach the service, so a changed setting takes effect at the next init.
	 */
	private void initSerialPorts () {
		final Wait <Void> wait = new Wait <Void> ();
		
		handler.post (new Runnable () {@Override public void run () {
			try {
				// When binding failed, nothing is sent but the wait is still released so init can
				// finish.
				if (managerMessenger != null) {
					Map.Entry<String, ?> entry;
					for (Iterator it = sharedPreferences.getAll ().entrySet ().iterator (); it.hasNext (); ) {
						entry = (Map.Entry)it.next ();
						final SerialSettings settings = retrieveSerialSettings (entry.getKey (), entry.getValue ());
						if (settings == null) {continue;}
						
						String driverPackage, driverClass;
						String driver = settings.driver;
						
						// Driver strings take the form "package/class" or a single name. Examples:
						// "a.b/.C" and "a.b/C" give class "a.b.C"; "a.b/x.y.Z" keeps "x.y.Z";
						// "a.b.C" gives package "a.b" and class "a.b.C".
						final String [] arr = driver.split ("/");
						// split returns an empty array only when the string is made of slashes
						// alone, such as "/".
						if (arr.length < 1) {continue;}
						driverPackage = arr [0].trim ();
						if (arr.length >= 2) {
							driverClass = arr [1].trim ();
							if (driverClass.startsWith (".")) {
								driverClass = driverPackage + driverClass;
							} else if (!driverClass.contains (".")) {
								driverClass = driverPackage + "." + driverClass;
							}
						} else if (driverPackage.startsWith (".")) {
							driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
							driverClass = driverPackage + arr [0].trim ();
						} else if (driverPackage.contains (".")) {
							driverClass = driverPackage;
							int i = driverPackage.lastIndexOf (".");
							driverPackage = (i >= 0) ? driverPackage.substring (0, i) : driverPackage;
						} else {
							// A bare name without dots, such as "Serial", is also treated as a
							// class in the default package.
							driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
							driverClass = driverPackage + "." + arr [0].trim ();
						}
						
						// Options are sent as a Bundle of string name/value pairs built by
						// SerialSettings.
						Bundle data = new Bundle ();
						data.putString ("driverPackage", driverPackage);
						data.putString ("driverClass", driverClass);
						data.putBundle ("options", settings.options);
						Message msg = Message.obtain (null, MSG_BIND_DRIVER);
						msg.setData (data);
						try {
							managerMessenger.send (msg);
						} catch (RemoteException e) {
							Log.e (LOG_TAG, "Exception occurs while sending MSG_BIND_DRIVER(" + driverPackage + "/" + driverClass + ") to DriverManagerService", e);
						}
					}
				}
				
				wait.setReady (null);
			} catch (Throwable e) {
				Log.wtf (LOG_TAG, "Exception occurs while binding to serial drivers", e);
				wait.setThrowable (e);
			}
		}});

		wait.waitReady ();
	}
	
	/**
	 * Replies with a one-entry array of id 0 and the "value" of ConfigAudio's first exported entry
	 * as masterSoundLevel.
	 */
	private void  replyAudioOut (NorreLioRequest req) throws ServletException, JSONException {
		String masterSoundLevel = ((JSONObject) ConfigAudio.export ().get (0)).getString ("value");
		JSONArray baOut = new JSONArray ().put (new JSONObject ().put ("id", 0).put ("masterSoundLevel", masterSoundLevel));
		req.reply (baOut);
	}
	
	/**
	 * One JSON entry per video output that HardwareVideoOutSettings.fetchSystem reports.
	 */
	private void replyVideoOut(NorreLioRequest req) throws ServletException, JSONException {
		JSONArray result = new JSONArray();

		HardwareVideoOutSettings[] settings = HardwareVideoOutSettings.fetchSystem(serverContext);
		for (int i = 0; i < settings.length; i++) {
			result.put(settings[i].toJSON());
		}

		req.reply(result);
	}
	
	@Override
	public void handleRequest(NorreLioRequest request) throws Exception {
		
		// Matching delegate requests return before the access-token check below.
		if (mDisplayServlet != null && request.request.getPathInfo().equals("/display")) {
			mDisplayServlet.handleRequest(request);
			return;
		} else if (mLightServlet != null && request.request.getPathInfo().equals("/light")) {
			mLightServlet.handleRequest(request);
			return;
		}
		
		String func = request.getFunc ();
		String method = request.request.getMethod ();
		
		// Loopback requests skip the token check; any other request without a verified token gets
		// 403 and an error body.
		if (! (request.isLoopback () || verifyAccessToken (request.access_token))) {
			request.response.setStatus (403);
			request.reply ("{'error':'ACCESSVIOLATION'}");
			return;
		}
		
		try {
			if (func.equals ("audioOut")) {
				if (method.equals ("GET")) {
					handleRequestAudioOutGet (request);
				} else if (method.equals ("POST")) {
					handleRequestAudioOutPost (request);
				} else {
					throw new ServletException ("Method " + method + " not supported.");
				}
			} else if (func.equals ("videoOut")) {
				if (method.equals ("GET")) {
					handleRequestVideoOutGet (request);
				} else if (method.equals ("POST")) {
					handleRequestVideoOutPost (request);
				} else {
					throw new ServletException ("Method " + method + " not supported.");
				}
			} else if (HAS_DRIVER_MANAGER) {
				if (func.equals ("display")) {
					if (method.equals ("GET")) {
						handleRequestGet (request, TYPE_DISPLAY, displayGetCallback);
					} else if (method.equals ("POST")) {
						handleRequestDisplayPost (request);
					} else {
						throw new ServletException ("Method " + method + " not supported.");
					}
				} else if (func.equals ("light")) {
					if (method.equals ("GET")) {
						handleRequestGet (request, TYPE_LIGHT, lightGetCallback);
					} else if (method.equals ("POST")) {
						handleRequestLightPost (request);
					} else {
						throw new ServletException ("Method " + method + " not supported.");
					}
				} else if (func.equals ("serial")) {
					if (method.equals ("GET")) {
						handleRequestSerialGet (request);
					} else if (method.equals ("POST")) {
						handleRequestSerialPost (request);
					} else {
						throw new ServletException ("Method " + method + " not supported.");
					}
				} else if (func.equals ("rs232")) {
					Log.d("rs232", "rs232 request");
					if (method.equals ("POST")){
						handleRequestRS232Post (request);
					}else {
						throw new ServletException ("Method " + method + " not supported.");
					}
				} else {
					throw new ServletException (func + " not supported.");
				}
			} else {
				throw new ServletException (func + " not supported.");
			}
		} catch (Exception e) {
			// Exceptions pass through unchanged; only non-Exception Throwables such as Errors are
			// wrapped in ServletException.
			throw e;
		} catch (Throwable e) {
			throw new ServletException (e);
		}
	}
	
	private void handleRequestAudioOutGet (NorreLioRequest request) throws ServletException, JSONException {
		replyAudioOut (request);
	}
	
	
	/**
	 * masterSoundLevel is one of "mute" (any case), "<n>dB", "<n>%", or a plain ratio, and an id
	 * must be given.
	 */
	private void handleRequestAudioOutPost(NorreLioRequest request) throws ServletException, JSONException {
		Integer id = JSONUtil.getInteger(request.params, "id");
		String masterSoundLevel = JSONUtil.getString(request.params, "masterSoundLevel");
		Boolean evalOnly = JSONUtil.getBoolean (request.params, "evalOnly");
		
		if (id == null) {
			request.reply(buildJSONError("id is not specified"));
			return;
		}
		if (masterSoundLevel == null) {
			request.reply(buildJSONError("mastersoundlevel is not specified"));
			return;
		}
		
		try {
			// The audio config is reset before each parse so the new level is checked on its own.
			ConfigAudio.reset ();
			
			if (masterSoundLevel.toLowerCase().equals("mute")) {
				ConfigAudio.setMute();
			} else if (masterSoundLevel.contains("dB")) {
				// Reads the number before the first "dB": "-6dB" gives -6.0 decibels.
				double db = Double.parseDouble(masterSoundLevel.substring(0, masterSoundLevel.indexOf("dB")));
				ConfigAudio.setSoundLevelDB(db);
			} else if (masterSoundLevel.contains("%")) {
				// Percent becomes a ratio: "50%" gives 0.5.
				double percent = Double.parseDouble(masterSoundLevel.substring(0, masterSoundLevel.lastIndexOf('%'))) / 100;
				ConfigAudio.setSoundLevelRatio(percent);
			} else {
				// A plain number is already a ratio, so "0.5" and "50%" set the same level.
				double percent = Double.parseDouble(masterSoundLevel);
				ConfigAudio.setSoundLevelRatio(percent);
			}
			
			// Parse errors and invalid levels both reply "data is not valid" with nothing applied.
			if (!ConfigAudio.isValid()) {
				request.reply(buildJSONError("data is not valid"));
				return;
			}
			
			// evalOnly checks the level without applying it.
			if (evalOnly == null || !evalOnly) {
				ConfigAudio.apply ();
			}
		} catch (Exception e) {
			request.reply(buildJSONError("data is not valid"));
			return;
		}
		
		// For the reply, a missing evalOnly counts as true. The false branch replies in another
		// shape: id as the string "0" and the key lowercase "mastersoundlevel".
		if (evalOnly == null || evalOnly) {
			replyAudioOut (request);
		} else {
			String baOut = ((JSONObject) ConfigAudio.export().get(0)).getString("value");
			JSONObject joOut = new JSONObject().put("id", "0").put("mastersoundlevel", baOut);
			request.reply(new JSONArray().put(joOut));
		}
	}
	
	/**
	 * Whitespace-only or empty values count as missing and come back as null.
	 */
	private String getParameters(JSONObject params, String param) {
		String result = JSONUtil.getString(params, param);
		if (result != null && result.trim ().equals ("")) {result = null;}
		return result;
	}
	
	/**
	 * Writes the string as UTF-8 to the given path and returns whether opening and writing
	 * succeeded; an error while closing is only logged and does not change the result.
	 */
	public boolean writeSysClass(String path, String str) {
		OutputStream os = null;
		boolean result = false;

		try {
			os = new FileOutputStream(path);
			os.write(str.getBytes("utf-8"));
			result = true;
		} catch (IOException e) {
			result = false;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				logd("write watchdog failed: " + e);
			}
		}
		return result;
	}
	
	/**
	 * With "control" present, only the control is sent and the reply is translated as type 0;
	 * otherwise the port settings go out, with "controls" passed on as a JSON string.
	 */
	private void handleRequestRS232Post(NorreLioRequest request) throws ServletException, JSONException {
		Bundle connectedMsgBundle = new Bundle();
		
		int type = 1;
		if (JSONUtil.getString(request.params, "control") != null) {
			type = 0;
			setStringFromJSONObjToBundle (request.params, "control", connectedMsgBundle, "control");
		} else {
			setStringFromJSONObjToBundle (request.params, "baudrate", connectedMsgBundle, "baudrate");
			setStringFromJSONObjToBundle (request.params, "repeatCount", connectedMsgBundle, "repeatCount");
			setStringFromJSONObjToBundle (request.params, "repeatInterval", connectedMsgBundle, "repeatInterval");
			// getJSONArray throws when "controls" is missing or not an array, which ends the
			// request with an exception.
			JSONArray controlJSON = request.params.getJSONArray("controls");
			connectedMsgBundle.putString("controls", controlJSON.toString());
		}
		
		// RS232 queries always use id 0.
		Bundle result = queryPost (TYPE_RS232, 0, connectedMsgBundle);
		
		if (result == null) {
			Log.d("HardwareSettingsServlet", "Failed to POST data to hardware/RS232");
			request.reply(buildJSONError("Failed to POST data to hardware/RS232"));
			return;
		} else {
			JSONArray array = new JSONArray ();

			// The same type chosen above is passed, so the reply has the same shape as the
			// request.
			array.put (rs232GetCallback.translate (type, 0, result));
			
			request.reply (array);
		}

	}
	
	/**
	 * Builds the light Bundle from the request; lights are picked by the "id" or "name" inside the
	 * Bundle, not by the message id.
	 */
	private void handleRequestLightPost (NorreLioRequest request) throws ServletException, JSONException {
		Bundle lightData = new Bundle ();
		setIntFromJSONObjToBundle (request.params, "id", lightData, "id");
		setStringFromJSONObjToBundle (request.params, "name", lightData, "name");
		setLevelFromJSONObjToBundle (request.params, "brightness", lightData, "brightness");
		setStringFromJSONObjToBundle (request.params, "color", lightData, "color");
		setStringFromJSONObjToBundle (request.params, "trigger", lightData, "trigger");
		setBooleanFromJSONObjToBundle (request.params, "evalOnly", lightData, "evalOnly");
		setBooleanFromJSONObjToBundle (request.params, "persistent", lightData, "persistent");
		
		// on/off parameters are only taken when trigger is set to "timer"
		String trigger = JSONUtil.getString (request.params, "trigger");
		if(trigger != null && !trigger.isEmpty() & trigger.equalsIgnoreCase("timer")){
		setIntFromJSONObjToBundle (request.params, "on", lightData, "on");
		setIntFromJSONObjToBundle (request.params, "off", lightData, "off");
		}
		// Validation happens after the Bundle is built, so nothing is sent when neither id nor
		// name is given.
		Integer id = JSONUtil.getInteger(request.params, "id");
		String name = JSONUtil.getString(request.params, "name");
		
		if (id == null && name == null) {
			request.reply(buildJSONError("id or name is not specified"));
			return;
		}
		
		// Light posts use message id 0, so concurrent light posts share one reply key.
		Bundle result = queryPost (TYPE_LIGHT, 0, lightData);
		
		if (result == null) {
			Log.d("HardwareSettingsServlet", "Failed to POST data to hardware/light");
			request.reply(buildJSONError("Failed to POST data to hardware/light"));
			return;
		}
		
		JSONArray array = new JSONArray ();
		
		// The reply shows the light state returned by the service, not the request parameters.
		array.put (lightGetCallback.translate (TYPE_LIGHT, 0, result));
		
		request.reply (array);
	}
	
	private void handleRequestVideoOutGet(NorreLioRequest request) throws ServletException, JSONException {
		replyVideoOut (request);
	}
	
	/**
	 * A missing evalOnly means apply; with evalOnly the parameters are only parsed and checked.
	 */
	private void handleRequestVideoOutPost(NorreLioRequest request) throws ServletException, JSONException {
		boolean evalOnly = JSONUtil.getBoolean(request.params, "evalOnly", false);

		try {
			// parse reports bad input as IllegalArgumentException, whose message becomes the error
			// text.
			HardwareVideoOutSettings settings = HardwareVideoOutSettings.parse(request.params);
			if (! evalOnly) {
				settings.apply(serverContext);
			}
		} catch (IllegalArgumentException e) {
			request.reply(buildJSONError(e.getMessage()));
			return;
		}

		// Replies with the settings read back from the system, so the reply shows the state after
		// applying.
		replyVideoOut (request);
	}
	
	/**
	 * Display fields are copied as given; brightness and soundLevel accept a number or a percent
	 * string.
	 */
	private void handleRequestDisplayPost (NorreLioRequest request) throws ServletException, JSONException {
		Bundle lcdData = new Bundle ();
		setStringFromJSONObjToBundle (request.params, "power", lcdData, "power");
		setStringFromJSONObjToBundle (request.params, "input", lcdData, "input");
		setLevelFromJSONObjToBundle (request.params, "brightness", lcdData, "brightness");
		setLevelFromJSONObjToBundle (request.params, "soundLevel", lcdData, "soundLevel");
		setBooleanFromJSONObjToBundle (request.params, "mute", lcdData, "mute");
		setBooleanFromJSONObjToBundle (request.params, "screenSaver", lcdData, "screenSaver");
		setBooleanFromJSONObjToBundle (request.params, "hdcpEnabled", lcdData, "hdcpEnabled");
		setBooleanFromJSONObjToBundle (request.params, "evalOnly", lcdData, "evalOnly");

		Integer id = JSONUtil.getInteger(request.params, "id");
		
		if (id == null) {
			request.reply(buildJSONError("id is not specified"));
			return;
		}
		
		// The display id goes as arg2, so replies for different displays have different keys.
		Bundle result = queryPost (TYPE_DISPLAY, id.intValue (), lcdData);
		
		if (result == null) {
			request.reply(buildJSONError("Failed to POST data to hardware/display"));
			return;
		}

		JSONArray array = new JSONArray ();
		
		array.put (displayGetCallback.translate (TYPE_DISPLAY, id.intValue (), result));
		
		request.reply (array);
	}
	
	/**
	 * Lists stored serial settings in their normalized form; entries that fail
	 * retrieveSerialSettings are left out.
	 */
	private void handleRequestSerialGet (NorreLioRequest request) {
		JSONArray result = new JSONArray ();
		
		Map.Entry<String, ?> entry;
		for (Iterator it = sharedPreferences.getAll().entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry)it.next ();
			final SerialSettings settings = retrieveSerialSettings (entry.getKey (), entry.getValue ());
			if (settings == null) {continue;}
			
			result.put (settings.joSettings);
		}
		
		request.reply (result);
	}
	
	/**
	 * A missing id makes SerialSettings use -1, which ends the request here.
	 */
	private void handleRequestSerialPost (NorreLioRequest request) throws ServletException, JSONException {
		SerialSettings settings = new SerialSettings (request.params);
		if (settings.id < 0) {throw new ServletException ();}
		
		String key = "serial" + settings.id;
		JSONArray result = new JSONArray ();

		// With a driver, the whole request JSON is stored under "serial<id>"; without one, the
		// entry is deleted and the reply is an empty array.
		if (settings.driver != null) {
			String value = request.params.toString ();
			sharedPreferences.edit ().putString (key, value).commit ();
			
			// Read back through the same check used at startup, so an entry that would be skipped
			// there does not appear in the reply.
			SerialSettings settings2 = retrieveSerialSettings (key, value);
			if (settings2 != null) {result.put (settings2.joSettings);}
		} else {
			sharedPreferences.edit ().remove (key).commit ();
		}
		
		request.reply (result);
	}
	
	/**
	 * Accepts only keys "serial<n>" holding a JSON string whose id equals n and which names a
	 * driver; for example "serial2" holding {"id":3,...} is rejected. Returns null for anything
	 * else.
	 */
	private SerialSettings retrieveSerialSettings (String key, Object obj) {
		int id;
		
		if (!key.startsWith ("serial")) {return null;}
		try {
			// Strips the 6-character "serial" prefix; "serial" alone or "serialX" throws and is
			// rejected.
			id = Integer.parseInt (key.substring (6));
		} catch (NumberFormatException e) {return null;}
		
		if (!(obj instanceof String)) {return null;}
		
		JSONObject jo;
		try {
			jo = new JSONObject ((String)obj);
		} catch (JSONException e) {return null;}
		
		SerialSettings result = new SerialSettings (jo);
		if (result.id != id) {return null;}
		
		if (result.driver == null) {return null;}
		
		return result;
	}
	
	/**
	 * @param type TYPE_DISPLAY, TYPE_LIGHT, or TYPE_RS232
	 * @param callback callback implementation to translate hardware query result to JSONObject
	 */
	private void handleRequestGet (NorreLioRequest req, final int type, final IQueryGetCallback callback) throws ServletException {
		// Runs in two steps on the handler: list the ids of this type, then query each id,
		// gathering one JSON entry per answered id.
		final Wait <JSONArray> wait = new Wait <JSONArray> ();
		
		handler.post (new Runnable () {
			@Override public void run () {
				try {
					// Records every key and callback this request registers so its timeout removes
					// only them, leaving callbacks of other requests that share a key.
					Multimap<Object, IReplyCallback> usedReplyCallbacks = LinkedHashMultimap.create ();
					
					// reply callback for override query
					final IReplyCallback replyCallback = new IReplyCallback () {
						@Override public void onReply (Bundle b) {
							// Replies that arrive after a timeout or error are ignored.
							if (!wait.isWaiting ()) {return;}
							
							final JSONArray ja = new JSONArray ();
							
							// get list of hardware ids
							int [] ids = EMPTY_INT_ARRAY;
							if (b != null) {
								ids = b.getIntArray ("ids");
							}
							
							// reply callback for specific query
							final Set <Integer> waitingHardwareIds = Sets.newHashSet ();
							// For ids [1,2] of type 1 this sends keys [MSG_QUERY_GET,1,1] and
							// [MSG_QUERY_GET,1,2] and waits until both ids have answered.
							for (final int id : ids) {
								IReplyCallback replyCallback = new IReplyCallback () {
									@Override public void onReply (Bundle b) {
										// An id answers only once; a reply for an id no longer
										// awaited is dropped. A null Bundle or a translation error
										// still counts as an answer but adds no entry.
										if (!wait.isWaiting ()) {return;}
										
										// match id
										if (!waitingHardwareIds.remove (id)) {return;}
										
										// get detailed information
										if (b != null) {
											try {
												ja.put (callback.translate (type, id, b));
											} catch (JSONException e) {}
										}
										
										if (waitingHardwareIds.isEmpty ()) {
											wait.setReady (ja);
										}
									}
								};
								
								try {
									// An id joins the waiting set only after its query is sent; if
									// sending fails it is skipped.
									Object replyKey = sendMessageToManager (MSG_QUERY_GET, type, id, null, replyCallback);
									usedReplyCallbacks.put (replyKey, replyCallback);
									waitingHardwareIds.add (id);
								} catch (Exception e) {
									Log.e (LOG_TAG, "Exception occurs while sending MSG_QUERY_GET(" + type + ", " + id + " to DriverManagerService", e);
								}
							}
							
							// Covers an empty id list or every send failing: the reply is an empty
							// array at once.
							if (waitingHardwareIds.isEmpty ()) {
								wait.setReady (ja);
							}
						}
					};
					
					// send override query
					Object replyKey = sendMessageToManager (MSG_LIST_IDS_BY_TYPE, type, 0, null, replyCallback);
					// The list query uses id 0, matching the fixed arg2 of 0 in the reply key
					// built by newReplyHandler.
					usedReplyCallbacks.put (replyKey, replyCallback);
					
					// set timeout
					wait.setTimeout (QUERY_TIMEOUT, new Runnable () {@Override public void run () {
						// prevent callback from being run again
						for (Map.Entry <Object, IReplyCallback> used : usedReplyCallbacks.entries ()) {
							// Removing this request's callbacks stops late replies from running
							// them.
							pendingReplyCallbacks.remove (used.getKey (), used.getValue ());
						}
					}});
				} catch (Throwable e) {
					Log.wtf (LOG_TAG, "Exception occurs while processing GET request", e);
					wait.setThrowable (e);
				}
			}
		});
		
		// Blocks the servlet thread; getReturnValue throws ServletException on timeout or error.
		wait.waitReady ();
		req.reply (wait.getReturnValue ());
	}
	
	/**
	 * @param type TYPE_DISPLAY, TYPE_LIGHT or TYPE_RS232
	 * @return reply data, or null if none was returned
	 */
	private Bundle queryPost (int type, int id, Bundle args) throws ServletException {
		// Posts one MSG_QUERY_POST and blocks for its reply; returns the last Bundle in the
		// reply's "list" array, or null when the reply has no Bundle or no list.
		final Wait <Bundle> wait = new Wait <Bundle> ();
		
		handler.post (new Runnable () {
			@Override public void run () {
				try {
					final IReplyCallback replyCallback = new IReplyCallback () {
						@Override public void onReply (Bundle b) {
							// get detail information
							Bundle d = null;
							if (b != null) {
								Parcelable [] list = b.getParcelableArray ("list");
								if (list != null) {
									d = (Bundle)list [list.length - 1];
								}
							}
							// A reply without data still completes the wait, with null, which
							// callers report as a failed post.
							wait.setReady (d);
						}
					};
					
					// send query
					final Object replyKey = sendMessageToManager (MSG_QUERY_POST, type, id, args, replyCallback);
					
					// set timeout
					wait.setTimeout (QUERY_TIMEOUT, new Runnable () {@Override public void run () {
						// On timeout the callback is removed so a late reply is dropped.
						pendingReplyCallbacks.remove (replyKey, replyCallback);
					}});
				} catch (Throwable e) {
					Log.wtf (LOG_TAG, "Exception occurs while processing POST request", e);
					wait.setThrowable (e);
				}
			}
		});
		
		wait.waitReady ();
		return wait.getReturnValue ();
	}

	/**
	 * To be called in handler
	 */
	private Object sendMessageToManager (int msg, int arg1, int arg2, Bundle args, IReplyCallback replyCallback) throws IllegalStateException, RemoteException {
		// Throws when the service is not connected, as after a failed bind or during a reconnect;
		// callers turn this into an error or a skipped id.
		if (managerMessenger == null) {throw new IllegalStateException ();}
		
		Message message;
		message = Message.obtain (null, msg, arg1, arg2);
		message.setData (args);
		// replyTo tells the service where to send replies, which newReplyHandler then receives.
		message.replyTo = replyMessenger;
		managerMessenger.send (message);
		
		// The key is a List, so equal values compare equal; a reply with the same what, arg1 and
		// arg2 finds this callback. Registering after send is fine, since replies run on this same
		// thread.
		Object replyKey = Arrays.asList (msg, arg1, arg2);
		pendingReplyCallbacks.put (replyKey, replyCallback);
		return replyKey;
	}
	
	/**
	 * Turns each reply code back into its request key and hands the reply data to the waiting
	 * callbacks.
	 */
	private Handler newReplyHandler () {
		return new Handler () {
			@Override public void handleMessage (android.os.Message msg) {
				Object replyKey;
				switch (msg.what) {
					case MSG_QUERY_GET_REPLY:
						replyKey = Arrays.asList (MSG_QUERY_GET, msg.arg1, msg.arg2);
						handleMsgReply (replyKey, msg.getData ());
					break;
					
					case MSG_QUERY_POST_REPLY:
						replyKey = Arrays.asList (MSG_QUERY_POST, msg.arg1, msg.arg2);
						handleMsgReply (replyKey, msg.getData ());
					break;
					
					case MSG_LIST_IDS_BY_TYPE_REPLY:
						// List queries are sent with id 0, so arg2 is fixed to 0 here whatever the
						// reply carries.
						replyKey = Arrays.asList (MSG_LIST_IDS_BY_TYPE, msg.arg1, 0);
						handleMsgReply (replyKey, msg.getData ());
					break;
					
					default:
						super.handleMessage (msg);
					break;
				}
			}
		};
	}
	
	private void handleMsgReply (Object replyKey, Bundle args) {
		// copy replyCallbacks before removal
		List <IReplyCallback> replyCallbacks = Lists.newArrayList (pendingReplyCallbacks.get (replyKey));
		
		// All callbacks for the key are taken at once, so each is called once per reply; the copy
		// also lets a callback register new queries while the list is iterated.
		pendingReplyCallbacks.removeAll (replyKey);
		
		for (IReplyCallback replyCallback : replyCallbacks) {
			replyCallback.onReply (args);
		}
	}
	
	/**
	 * Return the default when the key is missing.
	 */
	private String getStringFromJSONObj (JSONObject jo, String key, String def) {
		String result = JSONUtil.getString (jo, key);
		return (result != null) ? result : def;
	}
	private int getIntFromJSONObj (JSONObject jo, String key, int def) {
		Integer result = JSONUtil.getInteger (jo, key);
		return (result != null) ? result : def;
	}
	
	/**
	 * Method added to support dividing hardware entries into individual objects
	 * @param programs array representing multiple config entries
	 * @param device_name name of the hardware device
	 * @param index index to use for hardware entry
	 * @return the config object with the given id, or null if there is none
	 */
	public static JSONObject getConfigById(JSONArray programs, String device_name, int index) {
	    
		// Returns the first grouped object whose id equals index, or null when none matches or the
		// config is malformed.
		try {
		    JSONArray outgoingPrograms = splitConfigById(programs, device_name);
		    
		    for(int i = 0; i < outgoingPrograms.length(); i++) {
				JSONObject jProgram = outgoingPrograms.getJSONObject(i);
				int jId = jProgram.getInt("id");
				if(index == jId)return jProgram;
		    }
		} catch (JSONException e) {
		    return null;
		}
		
		return null;
	}
	
	/**
	 * Groups entries named "hardware.<device_name>.<id>.<key>" into one object per id; for example
	 * "hardware.light.2.color"="red" becomes {"id":2,"color":"red"}. Entries without a name or not
	 * matching are skipped.
	 */
	public static JSONArray splitConfigById(JSONArray programs, String device_name) throws JSONException {
	    Map<Integer, JSONObject> programMap = new HashMap<>();
	    
		for (int i = 0; i < programs.length(); i++) {
			JSONObject program = (JSONObject)programs.get(i);
			String name = JSONUtil.getString(program, "name");
			if (name == null)
				continue;

			// device_name is inserted into the pattern as regex text; the last group takes
			// everything after the id, dots included.
			Pattern r = Pattern.compile("^hardware\\." + device_name + "\\.(\\d+)\\.(.*)$");
			Matcher m = r.matcher(name);
			if (!m.find())
				continue;

			int id = Integer.parseInt(m.group(1));
			
			JSONObject newObj;

			// Later entries for the same id add keys to the same object; a repeated key keeps the
			// last value.
			if(programMap.containsKey(id)) {
                newObj = programMap.get(id);
			} else {
                newObj = new JSONObject();
                programMap.put(id, newObj);
                newObj.put("id", id);
			}
                    
            newObj.put(m.group(2), JSONUtil.getString(program, "value"));
		}
	
		// Groups come out in HashMap iteration order, not in input order.
		JSONArray group = new JSONArray();
		
		Iterator it = programMap.keySet().iterator();
		while(it.hasNext()) {
            group.put(programMap.get(it.next()));
		}
		
		return group;
	}
	
	/**
	 * Turns a reply Bundle into one JSON entry; type and id come from the query.
	 */
	private interface IQueryGetCallback {
		public JSONObject translate (int type, int id, Bundle b) throws JSONException;
	}
	/**
	 * Receives a reply's data Bundle, which may be null; always called on the handler thread.
	 */
	private interface IReplyCallback {
		public void onReply (Bundle b);
	}
	
	/**
	 * Parses serial settings from request or stored JSON; joSettings is the normalized copy
	 * returned to clients, keeping only id, driver and the valid options.
	 */
	private final class SerialSettings {
		private final int id;
		private final String driver;
		private final Bundle options = new Bundle ();
		private final JSONObject joSettings = new JSONObject ();
		
		private SerialSettings (JSONObject jo) {
			// -1 marks a missing id, which the handlers reject.
			id = getIntFromJSONObj (jo, "id", -1);
			driver = JSONUtil.getString (jo, "driver");
			JSONArray jaOptions = JSONUtil.getJSONArray (jo, "options");
			
			int count = (jaOptions != null ? jaOptions.length () : 0);
			JSONArray jaSettingsOptions = new JSONArray ();
			for (int i = 0; i < count; ++ i) {
				try {
					JSONObject jo1 = jaOptions.getJSONObject (i);
					String name = JSONUtil.getString (jo1, "name");
					String value = JSONUtil.getString (jo1, "value");
					
					// Options without both name and value are dropped from both the Bundle and the
					// JSON copy.
					if (name == null || value == null) {continue;}
					
					options.putString (name, value);
					JSONObject jo2 = new JSONObject ();
					jo2.put ("name", name);
					jo2.put ("value", value);
					jaSettingsOptions.put (jo2);
				} catch (JSONException e) {}
			}
			
			try {
				joSettings.put ("id", id);
				joSettings.put ("driver", driver);
				joSettings.put ("options", jaSettingsOptions);
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * One-shot result holder shared between a blocked request thread and the handler thread. State
	 * moves from WAITING once to READY, TIMEOUT or EXCEPTION, and the first change wins.
	 */
	private final class Wait <T> {
		private static final int WAITING   = 0;
		private static final int READY     = 1;
		private static final int TIMEOUT   = 2;
		private static final int EXCEPTION = 3;
		
		/**
		 * Written under the monitor and read by the waiting thread through waitReady and
		 * getReturnValue.
		 */
		private int state = WAITING;
		private T retValue = null;
		private Throwable throwable = null;
		
		private Runnable timeoutRunnable = null;
		
		/**
		 * Lets callbacks drop replies that arrive after the wait has ended.
		 */
		private synchronized boolean isWaiting () {return state == WAITING;}
		
		/**
		 * Arms the timer on the handler thread; the optional runnable cleans up pending callbacks
		 * before the waiter wakes.
		 */
		private void setTimeout (final long retryMills, final Runnable runnable) {
			// wait until this query was started
			handler.post (new Runnable () {
				@Override public void run () {
					// When a reply already completed the wait, no timer is armed.
					if (state != WAITING) {return;}
					
					// Tracked so retryConnect can fail this wait when the connection is lost.
					waitsWithTimeout.add (Wait.this);
					
					// Runs on the handler after retryMills; setReady and setThrowable remove it,
					// so it fires only while still waiting.
					timeoutRunnable = new Runnable () {@Override public void run () {
						synchronized (Wait.this) {
							state = TIMEOUT;
							
							waitsWithTimeout.remove (Wait.this);
							
							if (runnable != null) {runnable.run ();}
							
							Wait.super.notifyAll ();
						}
					}};
					handler.postDelayed (timeoutRunnable, retryMills);
				}
			});
		}
		
		/**
		 * Posted rather than set directly, so the state changes on the handler thread in order
		 * with timeouts; the value is taken only if still WAITING.
		 */
		private void setReady (final T rv) {
			handler.post (new Runnable () {@Override public void run () {
				synchronized (Wait.this) {
					if (state != WAITING) {return;}
					state = READY;
					retValue = rv;
					
					waitsWithTimeout.remove (Wait.this);
					if (timeoutRunnable != null) {handler.removeCallbacks (timeoutRunnable);}
					
					Wait.super.notifyAll ();
				}
			}});
		}
		
		/**
		 * Same rules as setReady; getReturnValue later rethrows the Throwable wrapped in
		 * ServletException.
		 */
		private void setThrowable (final Throwable t) {
			handler.post (new Runnable () {@Override public void run () {
				synchronized (Wait.this) {
					if (state != WAITING) {return;}
					state = EXCEPTION;
					throwable = t;
					
					waitsWithTimeout.remove (Wait.this);
					if (timeoutRunnable != null) {handler.removeCallbacks (timeoutRunnable);}
					
					Wait.super.notifyAll ();
				}
			}});
		}
		
		/**
		 * Loops while WAITING and ignores interrupts, so the caller waits until a result, a
		 * timeout or an error is set.
		 */
		private synchronized void waitReady () {
			while (state == WAITING) {
				try {
					Wait.super.wait ();
				} catch (InterruptedException e) {}
			}
		}
		
		/**
		 * READY returns the value, which may be null; TIMEOUT and EXCEPTION throw; calling while
		 * still WAITING returns null.
		 */
		private synchronized T getReturnValue () throws ServletException {
			switch (state) {
				case READY:
					return retValue;
				
				case TIMEOUT:
					throw new ServletException ("Time out occurs");
				
				case EXCEPTION:
					throw new ServletException (throwable);
				
				default:
					return null;
			}
		}
	}

}
