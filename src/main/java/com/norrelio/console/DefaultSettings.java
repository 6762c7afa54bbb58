/*
 * Holds default device settings, including global, system and secure setting maps, Wi-Fi, stream
 * volumes and passwords, in fields that all start as null; only the admin password can be set and
 * read, and the constructor stores nothing.
 */
package com.norrelio.console;

import android.content.Context;

import com.norrelio.android.wifi.AccessPointConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultSettings {
	private HashMap<String, HashMap<String, String>> mSharedPreferences = null;
	private HashMap<String, String> mGlobalSettings = null;
	private HashMap<String, String> mSystemSettings = null;
	private HashMap<String, String> mSecureSettings = null;
	private Boolean mWifiEnabled = null;
	private ArrayList<AccessPointConfiguration> mAccessPointConfigurations = null;
	private HashMap<Integer, Integer> mStreamVolumes = null;
	private ArrayList<String> mEnabledNotificationPolicyAccessPackages = null;
	private String mKeyguardPassword = null;
	private String mAdminPassword = null;
	private Boolean mNorreLioCareEnabled = null;

	public DefaultSettings(Context context) {
	}

	/**
	 * Stores the value as given, null included, and getAdminPassword returns it unchanged.
	 */
	public void setAdminPassword(String newPassword) {
		mAdminPassword = newPassword;
	}

	public String getAdminPassword() {
		return mAdminPassword;
	}
}
