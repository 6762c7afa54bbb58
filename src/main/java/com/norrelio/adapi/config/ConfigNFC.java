/*
 * Stages the NFC keyboard mode settings and reads or writes them through the Settings.Secure keys
 * nfc_keyboard_enabled and nfc_keyboard_options. init records whether the device reports the
 * android.hardware.nfc.keyboard feature. When it does not, query returns no values, export gives
 * an empty array and both setters leave the staged values untouched. Staged values stay null until
 * set, and apply writes only the non-null ones and then clears them. init must run first, because
 * it creates the lock.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigNFC {

	private static final String TAG = "ConfigNFC";

	public static final String USER_PREF_PREFIX = "nfc";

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

	private static Boolean m_nfc_keyboard_enabled = null;
	private static String m_nfc_keyboard_options = null;

	/**
	 * Set once in init; it gates both query and the setters.
	 */
	private static boolean m_nfc_keyboard_supported = false;

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();

		PackageManager pm = m_context.getPackageManager();
		m_nfc_keyboard_supported = pm.hasSystemFeature("android.hardware.nfc.keyboard");

		return true;
	}

	/* reset current data */
	public static boolean reset() {
		writeLock();
		m_nfc_keyboard_enabled = null;
		m_nfc_keyboard_options = null;
		writeUnlock();
		return true;
	}

	/* query system data */
	private static ContentValues query() {
		ContentValues mContentValues = new ContentValues();

		if (m_nfc_keyboard_supported) {
			final String S_NFC_KEYBOARD_ENABLED = "nfc_keyboard_enabled";
			final String S_NFC_KEYBOARD_OPTIONS = "nfc_keyboard_options";

			// Any non-zero value counts as enabled, and a missing setting counts as off; missing
			// options read as "".
			Boolean nfc = new Boolean(Settings.Secure.getInt(m_context.getContentResolver(), S_NFC_KEYBOARD_ENABLED, 0) != 0);
			String options = Settings.Secure.getString(m_context.getContentResolver(), S_NFC_KEYBOARD_OPTIONS);

			// These keys are both the export names and the keys isDifferent looks up.
			mContentValues.put(USER_PREF_PREFIX + ".keyboard.enabled", nfc);
			mContentValues.put(USER_PREF_PREFIX + ".keyboard.options", (options == null) ? "" : options);
		}

		return mContentValues;
	}

	/* export current data to a JSON array object */
	public static JSONArray export() {

		JSONArray jsonArray = null;
		writeLock();
		try {
			ContentValues mContentValues = query();

			jsonArray = new JSONArray();
			// Entries come out in ContentValues iteration order, not in a fixed order.
			for (Map.Entry<String, Object> entry : mContentValues.valueSet()) {
				String name = entry.getKey();
				Object value = entry.getValue();
				if (value != null)
					jsonArray.put(new JSONObject().put("name", name).put("value", value));
			}

		} catch (Exception e) {
			e.printStackTrace();
			jsonArray = null;
		} finally {
			writeUnlock();
		}

		return jsonArray;
	}

	/**
	 * No constraint is checked, so apply always writes whatever is staged.
	 */
	public static boolean isValid() {
		return true;
	}

	/* returns true if current data is different from system data */
	public static boolean isDifferent() {
		if (isValid() == false)
			return false;

		boolean differents = false;
		ContentValues mContentValues = query();

		if (differents == false)
			if (m_nfc_keyboard_enabled != null && !m_nfc_keyboard_enabled.equals(mContentValues.getAsBoolean("nfc.keyboard.enabled")))
				differents = true;
		if (differents == false)
			if (m_nfc_keyboard_options != null && !m_nfc_keyboard_options.equals(mContentValues.getAsString("nfc.keyboard.options")))
				differents = true;

		return differents;
	}

	public static boolean apply() {
		// Nothing in the method sets reboot to true, so apply always returns false.
		boolean reboot = false;
		writeLock();
		try {
			if (isValid() == true) {

				if (m_nfc_keyboard_enabled != null)
					Settings.Secure.putInt(m_context.getContentResolver(), "nfc_keyboard_enabled", m_nfc_keyboard_enabled.booleanValue() ? 1 : 0);
				if (m_nfc_keyboard_options != null)
					Settings.Secure.putString(m_context.getContentResolver(), "nfc_keyboard_options", m_nfc_keyboard_options);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Staged values are cleared even after a failure; the reentrant write lock lets reset
			// lock again on this thread.
			reset();
			writeUnlock();
		}

		return reboot;
	}

	/* set enable NFC keyboard mode */
	public static boolean setNfcKeyboardEnabled(boolean value) {
		// Returns true even when the feature is absent and the value is dropped.
		boolean ret = true;
		writeLock();
		if (m_nfc_keyboard_supported)
			m_nfc_keyboard_enabled = new Boolean(value);
		writeUnlock();
		return ret;
	}

	/* set NFC keyboard mode options */
	public static boolean setNfcKeyboardOptions(String options) {
		boolean ret = true;
		writeLock();
		if (m_nfc_keyboard_supported)
			m_nfc_keyboard_options = options;
		writeUnlock();
		return ret;
	}
}
