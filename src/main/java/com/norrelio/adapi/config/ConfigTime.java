/*
 * Stages time settings (time zone, automatic time on/off and automatic time server), then compares
 * them with the system or writes them to it. The time zone is read from the JVM default and set
 * through AlarmManager. The two automatic-time values live only in this app's SharedPreferences
 * file named by PREFS_NAME, with defaults false and "default". init builds a
 * lowercase-to-canonical table of time zone IDs so that setTimeZone accepts names in any case, and
 * it creates the lock that the other methods need. apply writes only non-null staged values and
 * then clears them all.
 */
package com.norrelio.adapi.config;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigTime {

	private static final String TAG = "ConfigTime";

	public static final String USER_PREF_PREFIX = "time";

	private static final String PREFS_NAME = "adapi_app_settings_key_com.norrelio.console";

	protected static Context m_context = null;

	protected static ReentrantReadWriteLock m_rwlock = null;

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

	/**
	 * Maps each lowercased ID to Java's spelling, for example "america/new_york" to
	 * "America/New_York"; init fills it.
	 */
	private static Hashtable<String, String> g_availTimeZones = new Hashtable<String, String>();

	private static String m_timeZone = null;
	private static Boolean m_autoTime_enabled = null;
	private static String m_autoTime_server = null;

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();

		String availIDs[] = TimeZone.getAvailableIDs();
		for (int i = 0; i < availIDs.length; i++)
			g_availTimeZones.put(availIDs[i].toLowerCase(), availIDs[i]);

		return true;
	}

	/* reset current data */
	public static boolean reset() {
		writeLock();
		m_timeZone = null;
		m_autoTime_enabled = null;
		m_autoTime_server = null;
		writeUnlock();
		return true;
	}

	/* query system data */
	private static ContentValues query() {
		ContentValues mContentValues = new ContentValues();

		String timezone = null;
		try {
			// A failure in any of these reads leaves that value null, and export then omits it.
			timezone = TimeZone.getDefault().getID();
		} catch (Exception e) {
		}

		Boolean autoTimeEnabled = null;
		try {
			autoTimeEnabled = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("autoTimeEnabled", false);
		} catch (Exception e) {
		}

		String autoTimeServer = null;
		try {
			autoTimeServer = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("autoTimeServer", "default");
		} catch (Exception e) {
		}

		// These keys are shared by export, as the JSON names, and by isDifferent, as lookup keys.
		mContentValues.put(USER_PREF_PREFIX + ".timeZone", timezone);
		mContentValues.put(USER_PREF_PREFIX + ".autoTime.enabled", autoTimeEnabled);
		mContentValues.put(USER_PREF_PREFIX + ".autoTime.server", autoTimeServer);

		return mContentValues;
	}

	/* export current data to a JSON array object */
	public static JSONArray export() {
		JSONArray jsonArray = null;
		writeLock();
		try {
			ContentValues mContentValues = query();

			String timeZone = (String) mContentValues.get(USER_PREF_PREFIX + ".timeZone");

			Boolean autoTimeEnabled = (Boolean) mContentValues.get(USER_PREF_PREFIX + ".autoTime.enabled");
			String autoTimeServer = (String) mContentValues.get(USER_PREF_PREFIX + ".autoTime.server");

			jsonArray = new JSONArray();

			if (timeZone != null)
				jsonArray.put(new JSONObject().put("name", USER_PREF_PREFIX + ".timeZone").put("value", timeZone));
			if (autoTimeEnabled != null)
				jsonArray.put(new JSONObject().put("name", USER_PREF_PREFIX + ".autoTime.enabled").put("value", autoTimeEnabled.booleanValue()));
			if (autoTimeServer != null)
				jsonArray.put(new JSONObject().put("name", USER_PREF_PREFIX + ".autoTime.server").put("value", autoTimeServer));

		} catch (Exception e) {
			e.printStackTrace();
			jsonArray = null;
		} finally {
			writeUnlock();
		}

		return jsonArray;
	}

	public static boolean isValid() {
		return true;
	}

	/* returns true if current data is different from system data */
	public static boolean isDifferent() {
		if (isValid() == false)
			return false;

		boolean differents = false;
		ContentValues contentValues = query();

		// An unset staged field never counts as different; the checks stop at the first mismatch.
		if (differents == false)
			if (m_timeZone != null && !m_timeZone.equals(contentValues.get(USER_PREF_PREFIX + ".timeZone")))
				differents = true;

		if (differents == false)
			if (m_autoTime_enabled != null && !m_autoTime_enabled.equals(contentValues.get(USER_PREF_PREFIX + ".autoTime.enabled")))
				differents = true;
		if (differents == false)
			if (m_autoTime_server != null && !m_autoTime_server.equals(contentValues.get(USER_PREF_PREFIX + ".autoTime.server")))
				differents = true;

		return differents;
	}

	/* apply current data to the system */
	public static boolean apply() {
		boolean reboot = false;
		writeLock();
		try {
			if (isValid() == true) {

				if (m_timeZone != null) {
					AlarmManager mAlarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.setTimeZone(m_timeZone);
					// Only a time zone change sets reboot; the preference writes below do not.
					reboot = true;
				}

				if (m_autoTime_enabled != null)
					m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("autoTimeEnabled", m_autoTime_enabled.booleanValue()).apply();

				if (m_autoTime_server != null)
					m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("autoTimeServer", m_autoTime_server).apply();

			}
		} catch (Exception e) {
			e.printStackTrace();
			reboot = false;
		} finally {
			reset();
			writeUnlock();
		}

		return reboot;
	}

	/* set timezone name */
	public static boolean setTimeZone(String timeZone) {
		boolean ret = false;
		writeLock();
		// The lookup ignores case; an unknown name returns false and keeps the previously staged
		// zone.
		String tz = g_availTimeZones.get(timeZone.toLowerCase());
		if (tz != null) {
			m_timeZone = tz;
			ret = true;
		}
		writeUnlock();
		return ret;
	}

	/* set auto time enable */
	public static boolean setAutoTimeEnabled(boolean value) {
		boolean ret = true;
		writeLock();
		m_autoTime_enabled = new Boolean(value);
		writeUnlock();
		return ret;
	}

	/* set auto time server */
	public static boolean setAutoTimeServer(String type) {
		boolean ret = true;
		writeLock();
		// Stores the value unchecked, unlike the two-argument overload.
		m_autoTime_server = type;
		writeUnlock();
		return ret;
	}

	/* set auto time server */
	public static boolean setAutoTimeServer(String type, String address) {
		boolean ret = true;
		writeLock();
		// The type match is case-sensitive. content, default and system are stored bare and the
		// address is ignored. ntp, sntp and http need a non-empty address and are stored as the
		// type, then "://", then the address. Any other type returns false and keeps the earlier
		// value.
		if (type.equals("content") || type.equals("default") || type.equals("system")) {
			m_autoTime_server = type;
		} else if (type.equals("ntp") || type.equals("sntp") || type.equals("http")) {
			if (address == null || address.isEmpty() == true)
				ret = false;
			else
				m_autoTime_server = type + "://" + address;
		} else
			ret = false;
		writeUnlock();
		return ret;
	}

}
