/*
 * Stages one LED bar full-brightness flag and applies it by setting a persisted system property
 * and writing a protect value to a proc file. setLEDFullBrightnessEnabled stages the flag,
 * isDifferent compares it with the property's current value through query, and apply writes both
 * targets and then clears the stage through reset. init must run first because it creates the
 * shared lock.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLED {
    protected static ReentrantReadWriteLock m_rwlock;
    private static final String PROC_LED_PROTECT = "/proc/lightbar/current_protect";
    private static final String PROP_LED_FULL_BRIGHTNESS = "persist.sys.ledbar.fullbright";
    private static final String TAG = "ConfigLED";
    protected static Context m_context;
    /**
     * Staged flag; null means nothing is staged, which makes isDifferent return false and apply
     * return false without writing anything.
     */
    private static Boolean m_enable_led_bar_full_brightness;
    public static final String USER_PREF_PREFIX = "led";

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
        m_enable_led_bar_full_brightness = null;
        writeUnlock();
        return true;
    }

    /**
     * Reads the property with a default of "false", so an unset value or any value other than a
     * case-insensitive "true" reads as disabled. enabled stays null only if reading the property
     * throws.
     */
    private static ContentValues query() {
        Boolean enabled = null;
        try {
            enabled = Boolean.parseBoolean(SystemPropertiesCompat.get(PROP_LED_FULL_BRIGHTNESS, "false"));
        } catch (Exception e) {
        }
        ContentValues values = new ContentValues();
        values.put("led.fullBrightness.enabled", enabled);
        return values;
    }

    /**
     * Exports the live property value, not the staged flag, as a single name/value entry, and
     * skips the entry when the read failed.
     */
    public static JSONArray export() {
        writeLock();
        try {
            JSONArray o = new JSONArray();
            Boolean enabled = (Boolean) query().get("led.fullBrightness.enabled");
            if (enabled != null) {
                o.put(new JSONObject().put("name", "led.fullBrightness.enabled").put("value", enabled.booleanValue()));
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

    public static boolean isDifferent() {
        if (!isValid()) {
            return false;
        }
        ContentValues current = query();
        // Compares the staged Boolean with the Boolean held in the snapshot: a staged true against
        // a property of "false" reports a change, and a staged false against a failed read also
        // reports one.
        if (m_enable_led_bar_full_brightness == null || m_enable_led_bar_full_brightness.equals(current.get("led.fullBrightness.enabled"))) {
            return false;
        }
        return true;
    }

    public static boolean apply() {
        writeLock();
        try {
            if (isValid()) {
                if (m_enable_led_bar_full_brightness != null) {
                    SystemPropertiesCompat.set(PROP_LED_FULL_BRIGHTNESS, m_enable_led_bar_full_brightness.toString());
                    // Full brightness writes "0" to the protect file, and disabled writes "1". The
                    // property is set first, so if the file write fails the property stays changed
                    // while apply returns false.
                    if (m_enable_led_bar_full_brightness.booleanValue()) {
                        return writeSysClass(PROC_LED_PROTECT, "0");
                    }
                    return writeSysClass(PROC_LED_PROTECT, "1");
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // reset takes the write lock again, which succeeds because the write lock of
            // ReentrantReadWriteLock is reentrant for the thread holding it. The stage is cleared
            // whether apply succeeds or fails.
            reset();
            writeUnlock();
        }
    }

    public static boolean setLEDFullBrightnessEnabled(boolean enabled) {
        writeLock();
        m_enable_led_bar_full_brightness = new Boolean(enabled);
        writeUnlock();
        return true;
    }

    /**
     * Writes val as UTF-8 bytes to the path. It returns false on IOException and rethrows any
     * other Throwable after trying to close the stream; failures to close are only logged.
     */
    private static boolean writeSysClass(String classPath, String val) {
        OutputStream os = null;
        boolean result;
        try {
            os = new FileOutputStream(classPath);
            os.write(val.getBytes("utf-8"));
            result = true;
        } catch (IOException e) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    Log.e(TAG, "write " + classPath + " failed: " + e2);
                }
            }
            return false;
        } catch (Throwable th) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e3) {
                    Log.e(TAG, "write " + classPath + " failed: " + e3);
                }
            }
            throw th;
        }
        try {
            os.close();
        } catch (IOException e4) {
            Log.e(TAG, "write " + classPath + " failed: " + e4);
        }
        return result;
    }
}
