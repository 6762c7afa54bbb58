/*
 * Declares extra setting key names grouped like the platform's Settings Secure, Global and System
 * tables; only Secure defines keys, both for the NFC keyboard.
 */
package com.norrelio.compat.provider;

public interface SettingsCompat {

	//Extensions
	public static interface Secure {

		//Settings - Features
		public static final String NFC_KEYBOARD_ENABLED = "nfc_keyboard_enabled";

		//Settings - Options
		public static final String NFC_KEYBOARD_OPTIONS = "nfc_keyboard_options";

	}

	//Extensions
	public static interface Global {

	}

	//Extensions
	public static interface System {

	}

}
