/*
 * Stages audio settings for the music stream and HDMI output in static fields, then checks them
 * and applies them to the device. Setters record a volume index, a mute flag or a sample rate
 * under the write lock and mark the settings as tried. isValid and isDifferent inspect the staged
 * values, and apply pushes them through AudioManager and a system property. init must run first,
 * since it creates the lock and the AudioManager that the other methods use. Volume maps a 60 dB
 * span linearly onto the stream's index steps.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.os.SystemPropertiesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigAudio {
	public static final String USER_PREF_PREFIX = "hardware.audioOut";
	private static final String TAG = "ConfigAudio";

	protected static Context m_context;
	protected static ReentrantReadWriteLock m_rwlock;
	protected static AudioManager m_audiomanager;

	/**
	 * Set by each setter that records a value and cleared by apply; while false, isValid reports
	 * true and isDifferent reports false.
	 */
	private static boolean m_istried;

	/**
	 * Decibel span covered from index 0 up to the stream's maximum index.
	 */
	private static final long DB_RANGE = 60;

	/**
	 * Staged values; null means that setting was not requested.
	 */
	protected static Integer m_index;
	private static Boolean m_ismute;
	private static Integer m_rate;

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
	private static boolean isMusicStreamMuted() {
		Class<?> audioManager;
		try {
			audioManager = Class.forName("android.media.AudioManager");
			Method isMuteMethod = audioManager.getMethod("isStreamMute", int.class);
			if (m_audiomanager == null || isMuteMethod == null) {
				Log.e(TAG, "get isStreamMute failed");
				return false;
			}
			// Any reflection failure reports not muted.
			Boolean isMute = (Boolean) isMuteMethod.invoke(m_audiomanager, AudioManager.STREAM_MUSIC);
			if(isMute != null) {
				return isMute;
			}
			Log.e(TAG, "invoke isStreamMute failed");
			return false;
		} catch (Exception e) {
			Log.e(TAG, "get AudioManager failed");
			return false;
		}

	}

	/**
	 * Each index step covers DB_RANGE / max_index dB, and the result is clamped to 0..max_index.
	 * Example with max_index 15: steps are 4 dB, so -10 dB becomes round(50) = 50, and 50 / 4 =
	 * 12.5 truncates to index 12.
	 */
	private static int getVolumeIndexFromDB (double dB, int max_index)
	{
		double dB_pre_gear = DB_RANGE / (double)max_index;
		dB = Math.round(dB + DB_RANGE);
		int index = (int)(dB / dB_pre_gear);
		if (index < 0)
			index = 0;
		else if (index > max_index)
			index = max_index;
		return index;
	}

	private static int getVolumeIndexFromRatio (double ratio, int max_index)
	{
		// Maps the ratio linearly onto the decibel span, so 0 is -60 dB and 1 is 0 dB. Example
		// with max_index 15: 0.5 gives -30 dB, which becomes index 7.
		double dB = DB_RANGE * ratio - DB_RANGE;
		return getVolumeIndexFromDB(dB, max_index);
	}

    private static double getRatioFromVolumeIndex(int index, int max_index) {
        // Each step below the maximum divides the amplitude by 10^(step dB / 20). Example with
        // max_index 15: each step divides by 10^0.2, so index 12 gives 10^-0.6, about 0.251. Index
        // 0 gives 0 and the maximum gives 1.
        double preRatio = Math.pow(10.0f,(DB_RANGE / (double) max_index / 20.0f));
        double ratio = index == 0 ? 0 : 1;
        for (int i = 0; i < max_index - index; i++) {
            ratio = ratio / preRatio;
        }
        return ratio;
    }

	private static int getAudioSampleRate ()
	{
		String strFilePath;
		// Only the RK3188_ADAPI and RK3288_ADAPI families have a sysfs path here; other families
		// report 0, as does a missing file.
		switch (AdapiServlet.FAMILY) {
		case RK3188_ADAPI:
			strFilePath = "/sys/class/display/HDMI/audio_fs";
			break;
		case RK3288_ADAPI:
			strFilePath = "/sys/class/display/display0.HDMI/audio_fs";
			break;
		default:
			return 0;
		}

		File file = new File(strFilePath);
		if (!file.exists()) {
			return 0;
		}

		String strRate = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			strRate = reader.readLine();
			reader.close();
		} catch (Exception e) {
			Log.e(TAG, "read audio rate exception: " + e);
		}

		return Integer.parseInt(strRate);
	}
	private static void setAudioSampleRate (int rate)
	{
		// The rate is stored as a persistent system property rather than written to sysfs.
		SystemPropertiesCompat.set("persist.sys.display.audio.rate", Integer.toString(rate));
	}

	public static boolean init(Context context) {
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();
		m_audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return true;
	}

	/**
	 * Clears the staged values but leaves m_istried unchanged.
	 */
	public static boolean reset() {
			writeLock();

		m_index = null;
		m_ismute = null;
		m_rate = null;

			writeUnlock();

		return true;
	}

	/**
	 * Reports the current device state, not the staged values: the music volume as an amplitude
	 * ratio and the HDMI sampling rate, both as strings. The write lock is released on both paths,
	 * and null is returned on any exception.
	 */
	public static JSONArray export() {
		try {
			writeLock();

			String str;

			str = "" + getRatioFromVolumeIndex(m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC), m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			JSONArray ja = new JSONArray();
			JSONObject json = new JSONObject().put("name", "hardware.audioOut.0.masterSoundLevel").put("value", str);
			ja.put(json);

			str = "" + getAudioSampleRate();
			json = new JSONObject().put("name", "hardware.hdmi.audio.samplingrate").put("value", str);
			ja.put(json);

			writeUnlock();
			return ja;
		} catch (Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isValid() {
		// Once tried, a single acceptable value is enough. Example: a rate of 32000 with index 5
		// still passes, because the index check succeeds first.
		if (!m_istried) {
			return true;
		}

		/* index >= 0 */
		if ((m_index != null) && (m_index >= 0)) {
			return true;
		}

		/* true or false */
		if (m_ismute != null) {
			return true;
		}

		/* 44100 or 48000 */
		if ((m_rate != null) &&
			(m_rate == 44100 || m_rate == 48000)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true as soon as any single pending value differs from the device.
	 */
	public static boolean isDifferent() {
		if (!m_istried) {
			return false;
		}

		if (m_index == null && m_ismute == null && m_rate == null) {
			return false;
		}

		// Comparing the Integer with an int unboxes it, so this is a value comparison.
		if (m_index != null && m_index != m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			return true;
		}

		/* mute */
		if (m_ismute != null && m_ismute  == true) {
			int vol_index = m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (vol_index != 0)
				return true;
		}

		if (m_rate != null && m_rate != getAudioSampleRate()) {
			return true;
		}

		return false;
	}

	public static boolean apply() {

		writeLock();

		// Mute takes precedence: the volume goes to 0, and any staged index is not applied.
		if (m_ismute != null && m_ismute  == true) {
			m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (m_index != null) {
			m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, m_index, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}

		if (m_rate != null) {
			setAudioSampleRate(m_rate);
		}

		// Staged values stay set until reset; only the tried flag is cleared.
		m_istried = false;

		writeUnlock();
		return true;
	}

	public static boolean setSoundLevelRatio(double ratio) {
		writeLock();

		Double realratio = ratio;
		// A ratio outside 0..1 leaves the staged index unchanged, though the call still marks the
		// settings as tried and returns true.
		if (realratio >= 0 && realratio <= 1.) {
			m_index = new Integer(getVolumeIndexFromRatio(realratio.doubleValue(), m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
		}

		m_istried = true;
		writeUnlock();
		return true;
	}

	public static boolean setSoundLevelDB(double dB) {
		writeLock();

		Double real_dB = dB;
		// Only levels at or below 0 dB are staged; higher values are ignored but still mark the
		// settings as tried.
		if (real_dB <= 0) {
			m_index = new Integer(getVolumeIndexFromDB(real_dB.doubleValue(), m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
		}

		m_istried = true;
		writeUnlock();
		return true;
	}

	public static boolean setMute() {
		writeLock();

		m_ismute = new Boolean(true);

		m_istried = true;
		writeUnlock();
		return true;
	}

	public static boolean setHDMIAudioSamplingRate(int rate) {
		writeLock();

		// Only the RK3188_ADAPI family stages a rate; on other families the call changes nothing,
		// including m_istried.
		switch (AdapiServlet.FAMILY) {
		case RK3188_ADAPI:
			m_rate = new Integer(rate);
			m_istried = true;
			break;
		default:
			break;
		}

		writeUnlock();
		return true;
	}
}
