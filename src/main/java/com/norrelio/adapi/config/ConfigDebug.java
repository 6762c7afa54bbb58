/*
 * Stages ADB debugging settings, compares them with the device and writes them through system
 * settings and a system property. Setters record the USB and TCP flags under the write lock. query
 * reads the current device state into ContentValues for both export and isDifferent. apply writes
 * the staged values and then clears them. init must run first, since it creates the lock and
 * stores the Context used by every query and write.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDebug {
	public static final String USER_PREF_PREFIX = "debug";
	private static final String TAG = "ConfigDebug";

	protected static Context m_context;
	protected static ReentrantReadWriteLock m_rwlock;

	/**
	 * Staged values; null means no change was requested.
	 */
	private static Boolean m_adb_enabled;
	private static Boolean m_adb_tcp_enabled;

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

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();
		return true;
	}

	public static boolean reset() {
		writeLock();

		m_adb_enabled = null;
		m_adb_tcp_enabled = null;

		writeUnlock();
		return true;
	}

	private static ContentValues query() {
		Boolean adb_enabled;
		try {
			// Settings.Global holds the ADB flag from JELLY_BEAN_MR1 on, and Settings.Secure holds
			// it before that; a missing or unreadable setting leaves adb_enabled null.
			int rc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt(m_context.getContentResolver(), Settings.Global.ADB_ENABLED) : Settings.Secure.getInt(m_context.getContentResolver(), Settings.Secure.ADB_ENABLED);
			adb_enabled = new Boolean(rc != 0);
		} catch (Exception e) {
			adb_enabled = null;
		}

		// TCP debugging counts as on when the property is above 0, so the port 5555 written by
		// apply reads back as true.
		Boolean adb_tcp_enabled = new Boolean(SystemPropertiesCompat.getInt("persist.sys.adb.tcp", 0) > 0);

		ContentValues values = new ContentValues();
		values.put("debug.adb.enabled",        adb_enabled);
		values.put("debug.adb.tcp.enabled",        adb_tcp_enabled);

		return values;
	}

	/**
	 * Entries whose value is null are left out. The TCP flag is never null, so that entry is
	 * present unless an exception makes the method return null.
	 */
	public static JSONArray export() {
		writeLock();
		try {
			ContentValues values = query();
			Boolean adb_enabled = (Boolean)values.get("debug.adb.enabled");
			Boolean adb_tcp_enabled = (Boolean)values.get("debug.adb.tcp.enabled");
			JSONArray ja = new JSONArray();
			JSONObject json;
			if(adb_enabled !=null){
				json = new JSONObject().put("name", "debug.adb.enabled").put("value", adb_enabled);
				ja.put(json);
			}
			if(adb_tcp_enabled != null){
				json = new JSONObject().put("name", "debug.adb.tcp.enabled").put("value", adb_tcp_enabled);
				ja.put(json);
			}
			return ja;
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
	 * Copies pending values under the read lock before comparing them.
	 */
	public static boolean isDifferent() {
		if (!isValid()) {
			return false;
		}
		
		readLock();
		Boolean adb_enabled = m_adb_enabled;
		Boolean adb_tcp_enabled = m_adb_tcp_enabled;
		readUnlock();

		ContentValues values = query();
		// If the device flag could not be read it is null, so any staged value counts as
		// different.
		if (adb_enabled != null && !adb_enabled.equals(values.get("debug.adb.enabled"))) {
			return true;
		}
		if (adb_tcp_enabled != null && !adb_tcp_enabled.equals(values.get("debug.adb.tcp.enabled"))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true on success. The finally block clears pending values on every path. reset
	 * re-takes the write lock, which works because the write lock is reentrant for the holder.
	 */
	public static boolean apply() {
		writeLock();
		try {
			if (!isValid()) {
				return false;
			}

			if(m_adb_enabled != null) {
				// A staged true is written as 1 and false as 0.
				int adb_enabled = (m_adb_enabled == true) ? 1 : 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Settings.Global.putInt(m_context.getContentResolver(), Settings.Global.ADB_ENABLED, adb_enabled);
				} else {
					Settings.Secure.putInt(m_context.getContentResolver(), Settings.Secure.ADB_ENABLED, adb_enabled);
				}
			}

			if(m_adb_tcp_enabled !=null) {
				// Enabling writes port 5555 to the property, and disabling writes 0.
				SystemPropertiesCompat.set("persist.sys.adb.tcp", String.valueOf((m_adb_tcp_enabled == true) ? 5555 : 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			reset();
			writeUnlock();
		}

		return true;
	}

	/**
	 * Only stages the flag; nothing changes on the device until apply runs.
	 */
	public static boolean setAdbEnabled(boolean enabled) {
		writeLock();
		m_adb_enabled = new Boolean(enabled);
		writeUnlock();
		return true;
	}

	public static boolean setAdbTcpEnabled(boolean enabled) {
		writeLock();
		m_adb_tcp_enabled = new Boolean(enabled);
		writeUnlock();
		return true;
	}

}
