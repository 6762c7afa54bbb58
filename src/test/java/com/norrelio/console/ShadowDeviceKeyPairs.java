package com.norrelio.console;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device stand-in: the device's user key store, into which the device owner installs key pairs
 * (Robolectric's DevicePolicyManager refuses them). Each key pair is kept under its alias,
 * replacing an earlier one. Extends the provisioning's DevicePolicyManager shadow, as one class can
 * have one shadow.
 */
@Implements(DevicePolicyManager.class)
public class ShadowDeviceKeyPairs extends ShadowProvisioning {
	static final Map<String, KeyStore.PrivateKeyEntry> sKeyPairs = new ConcurrentHashMap<>();

	@Implementation
	protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate[] certs, String alias,
			boolean requestAccess) {
		sKeyPairs.put(alias, new KeyStore.PrivateKeyEntry(privKey, certs));
		return true;
	}
}
