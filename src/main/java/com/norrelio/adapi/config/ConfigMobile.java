/*
 * Stages mobile-data settings (APN name, user, password, SIM PIN and preferred network) in static
 * fields, then compares them with the system or writes them to it. The setters fill the staged
 * fields under a write lock. query reads the live values from the carriers provider row named
 * DEFAULT and from two system properties, and export turns that live state into name/value JSON.
 * isDifferent and apply work on the staged values, where null means leave that setting alone, and
 * apply clears every staged field when it finishes. init must run before any other method, because
 * it creates the lock and stores the context they all use.
 */
package com.norrelio.adapi.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigMobile {

	private static final String TAG = "ConfigMobile";

	public static final String USER_PREF_PREFIX = "net.mobile";

	/**
	 * System properties holding the SIM PIN and the preferred network; query reads them and apply
	 * writes them.
	 */
	final static String SYSTEM_PROPERTY_SIM_PIN = "persist.norrelio.sim_pin";
	final static String SYSTEM_PROPERTY_PREFERRED_NETWORK = "persist.norrelio.mobile_network";

	/**
	 * APN table, plus the table that records which APN id is preferred; apply rewrites both.
	 */
	final static Uri CARRIERS_CONTENT_URI;
	final static Uri CARRIERS_PREFERAPN_URI;

	protected static Context m_context = null;

	static {
		CARRIERS_CONTENT_URI = Uri.parse("content://telephony/carriers");
		CARRIERS_PREFERAPN_URI = Uri.parse("content://telephony/carriers/preferapn");
	}

	private static TelephonyManager m_telmgr = null;
	/**
	 * Guards the staged fields; it is created by init, so the lock helpers throw if init has not
	 * run.
	 */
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
	 * Staged values; null means not set, so apply skips the field and isDifferent ignores it.
	 */
	private static String m_apn = null;
	private static String m_user = null;
	private static String m_password = null;
	private static String m_pin = null;
	private static String m_preferredNetwork = null;

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();

		m_telmgr = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		return true;
	}

	/* reset current data */
	public static boolean reset() {
		writeLock();
		m_apn = null;
		m_user = null;
		m_password = null;
		m_pin = null;
		m_preferredNetwork = null;
		writeUnlock();
		return true;
	}

	/* query system data */
	private static ContentValues query() {

		// Columns read from the DEFAULT row; a missing row, a missing column or an unreadable
		// value comes back as "", so comparisons are made against "" rather than null.
		String[] projection = new String[] { "apn", "user", "password" };
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("pin", SystemPropertiesCompat.get(SYSTEM_PROPERTY_SIM_PIN));
		// The preferred network reads as AUTO when its property is unset.
		mContentValues.put("preferredNetwork", SystemPropertiesCompat.get(SYSTEM_PROPERTY_PREFERRED_NETWORK, "AUTO"));
		Cursor cursor = m_context.getContentResolver().query(CARRIERS_CONTENT_URI, projection, "name = 'DEFAULT'", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				String value = null;
				try {
					int columnIndex = cursor.getColumnIndex(column);
					if (columnIndex >= 0)
						value = cursor.getString(columnIndex);
				} catch (Exception e) {
				}
				mContentValues.put(column, (value == null) ? "" : value);
			}
		} else {
			for (int i = 0; i < projection.length; i++) {
				mContentValues.put(projection[i], "");
			}
		}
		if (cursor != null)
			cursor.close();

		return mContentValues;
	}

	/* export current data to a JSON array object */
	public static JSONArray export() {
		JSONArray jsonArray = null;
		writeLock();
		try {
			ContentValues mContentValues = query();

			jsonArray = new JSONArray();
			// query also reads the password, but only apn, user and preferredNetwork are exported.
			jsonArray.put(new JSONObject().put("name", "net.mobile.apn").put("value", mContentValues.getAsString("apn")));
			jsonArray.put(new JSONObject().put("name", "net.mobile.user").put("value", mContentValues.getAsString("user")));
			jsonArray.put(new JSONObject().put("name", "net.mobile.preferredNetwork").put("value", mContentValues.getAsString("preferredNetwork")));
			// The pin_rejected entry is added only when the PIN property reads exactly "REJ"; any
			// exception in this block makes export return null.
			if (mContentValues.getAsString("pin").equals("REJ"))
				jsonArray.put(new JSONObject().put("name", "net.mobile.pin_rejected").put("value", true));
		} catch (Exception e) {
			e.printStackTrace();
			jsonArray = null;
		} finally {
			writeUnlock();
		}

		return jsonArray;
	}

	/* returns true if current data is valid */
	public static boolean isValid() {
		// Only the PIN is checked: null, empty or exactly four digits pass, so "1234" is valid,
		// while "12345" or "12a4" is invalid and makes apply write nothing.
		if (m_pin == null || m_pin.isEmpty() || m_pin.matches("^\\d{4}$"))
			return true;
		else
			return false;
	}

	/* returns true if current data is different from system data */
	public static boolean isDifferent() {
		if (isValid() == false)
			return false;

		boolean differents = false;
		// Checks stop at the first mismatch, and an unset staged field never counts; for example,
		// with only m_apn set to "x" and a stored apn of "", the result is true.
		ContentValues mContentValues = query();

		if (differents == false)
			if (m_pin != null && !m_pin.equals(mContentValues.getAsString("pin")))
				differents = true;
		if (differents == false)
			if (m_preferredNetwork != null && !m_preferredNetwork.equals(mContentValues.getAsString("preferredNetwork")))
				differents = true;
		if (differents == false)
			if (m_apn != null && !m_apn.equals(mContentValues.getAsString("apn")))
				differents = true;
		if (differents == false)
			if (m_user != null && !m_user.equals(mContentValues.getAsString("user")))
				differents = true;
		if (differents == false)
			if (m_password != null && !m_password.equals(mContentValues.getAsString("password")))
				differents = true;

		return differents;
	}

	/* apply current data to the system */
	public static boolean apply() {
		boolean reboot = false;
		writeLock();
		try {
			if (isValid() == true) {

				// APN fields go to the carriers row named DEFAULT: it is found by _id, inserted
				// with fixed defaults if absent, and updated in place otherwise.
				if (m_apn != null || m_user != null || m_password != null) {
					ContentValues mContentValues = new ContentValues();

					if (m_apn != null)
						mContentValues.put("apn", m_apn);
					if (m_user != null)
						mContentValues.put("user", m_user);
					if (m_password != null)
						mContentValues.put("password", m_password);

					// authtype is set to 3 only when a non-empty user or password is staged; if
					// both are staged as "", the stored authtype is left unchanged.
					if ((m_user != null && !m_user.isEmpty()) || (m_password != null && !m_password.isEmpty()))
						mContentValues.put("authtype", new Integer(3));

					long id = -1;
					Cursor cursor = m_context.getContentResolver().query(CARRIERS_CONTENT_URI, new String[] { "_id" }, "name = 'DEFAULT'", null, null);
					if (cursor != null && cursor.moveToFirst()) {
						try {
							id = cursor.getLong(0);
						} catch (Exception e) {
							id = -1;
						}
					}
					if (cursor != null)
						cursor.close();

					// A negative id means no DEFAULT row was found or its _id could not be read.
					if (id < 0) {
						mContentValues.put("name", "DEFAULT");
						mContentValues.put("numeric", "**");
						mContentValues.put("mcc", "*");
						mContentValues.put("mnc", "*");
						mContentValues.put("type", "default");
						mContentValues.put("current", new Integer(1));

						Uri newUri = m_context.getContentResolver().insert(CARRIERS_CONTENT_URI, mContentValues);
						if (newUri != null)
							id = ContentUris.parseId(newUri);
					} else {
						Uri apnUri = ContentUris.withAppendedId(CARRIERS_CONTENT_URI, id);
						m_context.getContentResolver().update(apnUri, mContentValues, null, null);
					}

					mContentValues = new ContentValues();
					mContentValues.put("apn_id", new Integer((int) id));
					// The preferred-APN table is emptied before the insert, so afterwards it holds
					// only this row's id.
					m_context.getContentResolver().delete(CARRIERS_PREFERAPN_URI, null, null);
					m_context.getContentResolver().insert(CARRIERS_PREFERAPN_URI, mContentValues);

					reboot = true;
				}

				if (m_preferredNetwork != null) {
					SystemPropertiesCompat.set(SYSTEM_PROPERTY_PREFERRED_NETWORK, m_preferredNetwork);
					reboot = true;
				}

				if (m_pin != null) {
					SystemPropertiesCompat.set(SYSTEM_PROPERTY_SIM_PIN, m_pin);

					// The RIL daemon is restarted only when the SIM is currently waiting for a
					// PIN, so that it picks up the new one; the property is written in either
					// case.
					if (m_telmgr != null && m_telmgr.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED)
						SystemPropertiesCompat.set("ctl.restart", "ril-daemon");
					reboot = true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns false, even when some settings were already written.
			reboot = false;
		} finally {
			// reset takes the write lock again, which the reentrant lock allows because this
			// thread already holds it; staged values are cleared even when the data is invalid or
			// apply fails.
			reset();
			writeUnlock();
		}

		return reboot;
	}

	/* set SIM pin */
	public static boolean setPin(String pin) {
		// All setters return true and accept null, which un-stages the field.
		writeLock();
		m_pin = pin;
		writeUnlock();
		return true;
	}

	/* set mobile preferred network */
	public static boolean setPreferredNetwork(String preferredNetwork) {
		writeLock();
		m_preferredNetwork = preferredNetwork;
		writeUnlock();
		return true;
	}

	/* set mobile APN */
	public static boolean setApn(String apn) {
		writeLock();
		m_apn = apn;
		writeUnlock();
		return true;
	}

	/* set mobile APN username */
	public static boolean setUser(String user) {
		writeLock();
		m_user = user;
		writeUnlock();
		return true;

	}

	/* set mobile APN password */
	public static boolean setPassword(String password) {
		writeLock();
		m_password = password;
		writeUnlock();
		return true;
	}
}
