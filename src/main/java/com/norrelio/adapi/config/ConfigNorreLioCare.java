/*
 * Manages one service's settings: an enabled flag read from a system property, plus host, port,
 * protocol, settings and two pre-pair values in a private SharedPreferences file. Setters stage
 * values under the write lock. isDifferent checks the staged values against a fresh query
 * snapshot, and apply sends an enable or disable broadcast for the flag and writes the other
 * fields to preferences. export reports only the enabled flag. init must run before anything else,
 * since it creates the lock and sets the Context.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each m_NorreLioCare_* field stages one setting, and null means leave it unchanged. query() reads
 * the live values, and apply() writes the staged ones before calling reset().
 */
public class ConfigNorreLioCare {
	/**
	 * Created by init; calling any lock helper earlier throws NullPointerException.
	 */
	protected static ReentrantReadWriteLock m_rwlock;
	private static final String TAG = "ConfigNorreLioCare";
	protected static Context m_context;
	private static Boolean m_NorreLioCare_enabled;
	private static String m_NorreLioCare_host;
	private static Integer m_NorreLioCare_port;
	private static String m_NorreLioCare_prepair_token;
	private static String m_NorreLioCare_prepair_vid;
	private static String m_NorreLioCare_protocol;
	private static String m_NorreLioCare_settings;
	public static final String USER_PREF_PREFIX = "service.icare";
	public static final String USER_PREF_PREFIX_OLD = "app.settings.com.norrelio.icareservice";
	/**
	 * Same file name that query and apply spell out as literals, so all of these must change
	 * together or reads and writes will use different files.
	 */
	public static final String USER_PREF_NAME = "adapi_app_settings_key_com.norrelio.icareservice";

	protected static void readLock() {
		m_rwlock.readLock().lock();
	}

	protected static void readUnlock() {
		m_rwlock.readLock().unlock();
	}

	protected static void writeLock() {
		m_rwlock.writeLock().lock();
	}

	protected static void writeUnlock() {
		m_rwlock.writeLock().unlock();
	}

	public static boolean init(Context mContext) {
		m_context = mContext;
		m_rwlock = new ReentrantReadWriteLock();
		return true;
	}

	public static boolean reset() {
		writeLock();
		m_NorreLioCare_enabled = null;
		m_NorreLioCare_host = null;
		m_NorreLioCare_port = null;
		m_NorreLioCare_protocol = null;
		m_NorreLioCare_settings = null;
		m_NorreLioCare_prepair_token = null;
		m_NorreLioCare_prepair_vid = null;
		writeUnlock();
		return true;
	}

	/**
	 * Takes a snapshot of live values keyed by their exported setting names. Missing preference
	 * keys read as "" or as port 0, so a staged empty host counts as equal to an unset one. A read
	 * that throws leaves its string as null, or the port as 0. The enabled flag comes from a
	 * property that defaults to "false".
	 */
	private static ContentValues query() {
		String jvid = null;
		String jtoken = null;
		Boolean enabled = null;
		String host = null;
		// Kept as a primitive so the snapshot always holds a non-null Integer, which isDifferent
		// unboxes without a null check.
		int port = 0;
		String protocol = null;
		String settings = null;
		try {
			enabled = Boolean.parseBoolean(SystemPropertiesCompat.get("persist.sys.icare.enabled", "false"));
		} catch (Exception e) {
		}
		try {
			host = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("host", "");
		} catch (Exception e2) {
		}
		try {
			port = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getInt("port", 0);
		} catch (Exception e3) {
		}
		try {
			protocol = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("protocol", "");
		} catch (Exception e4) {
		}
		try {
			settings = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("settings", "");
		} catch (Exception e7) {
		}
		try {
			jtoken = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("prepair.token", "");
		} catch (Exception e5) {
		}
		try {
			jvid = m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).getString("prepair.virtualDeviceName", "");
		} catch (Exception e6) {
		}
		ContentValues values = new ContentValues();
		values.put("service.icare.enabled", enabled);
		values.put("service.icare.server.host", host);
		values.put("service.icare.server.port", Integer.valueOf(port));
		values.put("service.icare.server.protocol", protocol);
		values.put("service.icare.settings", settings);
		values.put("service.icare.prepair.token", jtoken);
		values.put("service.icare.prepair.virtualDeviceName", jvid);
		return values;
	}

	/**
	 * Exports only the live enabled flag as a single name/value entry; host, port and the other
	 * fields are not exported.
	 */
	public static JSONArray export() {
		writeLock();
		try {
			JSONArray o = new JSONArray();
			Boolean enabled = (Boolean) query().get("service.icare.enabled");
			if (enabled != null) {
				o.put(new JSONObject().put("name", "service.icare.enabled").put("value", enabled.booleanValue()));
			}
			return o;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			writeUnlock();
		}
	}

	public static boolean isValid() {
		return true;
	}

	/**
	 * Checks the staged fields in order and returns true at the first one that is non-null and
	 * differs from the snapshot. Unstaged fields are ignored, so with nothing staged the result is
	 * false. For example, staging port 8443 when no port is saved compares 8443 with 0 and reports
	 * a change.
	 */
	public static boolean isDifferent() {
		if (!isValid()) {
			return false;
		}
		ContentValues current = query();
		if (m_NorreLioCare_enabled != null && !m_NorreLioCare_enabled.equals(current.get("service.icare.enabled"))) {
			return true;
		}
		if (m_NorreLioCare_host != null && !m_NorreLioCare_host.equals(current.get("service.icare.server.host"))) {
			return true;
		}
		if (m_NorreLioCare_port != null && m_NorreLioCare_port.intValue() != current.getAsInteger("service.icare.server.port").intValue()) {
			return true;
		}
		if (m_NorreLioCare_protocol != null && !m_NorreLioCare_protocol.equals(current.get("service.icare.server.protocol"))) {
			return true;
		}
		if (m_NorreLioCare_settings != null && !m_NorreLioCare_settings.equals(current.get("service.icare.settings"))) {
			return true;
		}
		if (m_NorreLioCare_prepair_token != null && !m_NorreLioCare_prepair_token.equals(current.get("service.icare.prepair.token"))) {
			return true;
		}
		// The test for the last field is written inverted, returning false when it is unstaged or
		// equal, but it has the same meaning as the checks above.
		if (m_NorreLioCare_prepair_vid == null || m_NorreLioCare_prepair_vid.equals(current.get("service.icare.prepair.virtualDeviceName"))) {
			return false;
		}
		return true;
	}

	/**
	 * The enabled flag only triggers a broadcast; apply never sets the system property that query
	 * reads. The other fields are written one by one with SharedPreferences.apply, which updates
	 * memory at once and writes to disk asynchronously. If a write throws, the fields already
	 * written keep their new values and the method returns false.
	 */
	public static boolean apply() {
		writeLock();
		try {
			if (isValid()) {
				Intent intent;
				if (m_NorreLioCare_enabled != null) {
					intent = new Intent();
					if (m_NorreLioCare_enabled.booleanValue()) {
						intent.setAction("norrelio.cloud.intent.action.ENABLE_SERVICE");
					} else {
						intent.setAction("norrelio.cloud.intent.action.DISABLE_SERVICE");
					}
					// Receivers in packages that have never been started also get the broadcast.
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					m_context.sendBroadcast(intent);
				}
				if (m_NorreLioCare_host != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("host", m_NorreLioCare_host).apply();
				}
				if (m_NorreLioCare_port != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putInt("port", m_NorreLioCare_port.intValue()).apply();
				}
				if (m_NorreLioCare_protocol != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("protocol", m_NorreLioCare_protocol).apply();
				}
				if (m_NorreLioCare_settings != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("settings", m_NorreLioCare_settings).apply();
				}
				if (m_NorreLioCare_prepair_token != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("prepair.token", m_NorreLioCare_prepair_token).apply();
				}
				if (m_NorreLioCare_prepair_vid != null) {
					m_context.getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", Context.MODE_PRIVATE).edit().putString("prepair.virtualDeviceName", m_NorreLioCare_prepair_vid).apply();
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// reset re-enters the write lock already held and clears every staged field after both
			// success and failure.
			reset();
			writeUnlock();
		}
	}

	/**
	 * Stages the flag; apply sends an enable broadcast for true and a disable broadcast for false.
	 */
	public static boolean setiCareEnabled(boolean enabled) {
		writeLock();
		m_NorreLioCare_enabled = new Boolean(enabled);
		writeUnlock();
		return true;
	}

	/**
	 * Passing null here, or to any other String setter, leaves the field unstaged, because null
	 * means unchanged.
	 */
	public static boolean setServerHost(String host) {
		writeLock();
		m_NorreLioCare_host = host;
		writeUnlock();
		return true;
	}

	/**
	 * No range check is made, so a negative port or one above 65535 is staged and later written as
	 * it is.
	 */
	public static boolean setServerPort(int port) {
		writeLock();
		m_NorreLioCare_port = new Integer(port);
		writeUnlock();
		return true;
	}

	public static boolean setServerProtocol(String protocol) {
		writeLock();
		m_NorreLioCare_protocol = protocol;
		writeUnlock();
		return true;
	}

	public static boolean setSettings(String settings) {
		writeLock();
		m_NorreLioCare_settings = settings;
		writeUnlock();
		return true;
	}

	public static boolean setPrepairToken(String token) {
		writeLock();
		m_NorreLioCare_prepair_token = token;
		writeUnlock();
		return true;
	}

	public static boolean setPrepairVid(String vid) {
		writeLock();
		m_NorreLioCare_prepair_vid = vid;
		writeUnlock();
		return true;
	}
}
