/*
 * Holds an editable Ethernet configuration as public fields and converts to and from the
 * platform's EthernetConfigEx. The IP configuration goes through a getter and setter found by
 * reflection, because the setter's parameter type, android.net.IpConfiguration, is loaded by name.
 * Key management and enterprise settings use EthernetConfigEx's direct methods. Conversion in
 * either direction happens only when the extension version meets the checked minimum.
 */
package com.norrelio.compat.net;

import android.net.ethernet.EthernetConfigEx;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

public class EthernetConfigCompat {
	private static final String TAG = "EthernetConfigCompat";
	private static final boolean DEBUG = false;

	public static final int EX_VERSION =
			FrameworkExtensionInterfaceCompat.
					getVersion(EthernetConfigEx.class.getName());

	/**
	 * Both stay null if the extension is too old or the lookup fails; the conversion methods
	 * invoke them only under the same version check.
	 */
	private static final Method ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION;
	private static final Method ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION;

	static {
		Method m1 = null;
		Method m2 = null;
		if (EX_VERSION >= 20180720) {
			try {
				Class<?> ethernetConfigExClass = EthernetConfigEx.class;
				Class<?> IpConfigurationClass  =
						Class.forName("android.net.IpConfiguration");
				m1 = ethernetConfigExClass.getMethod("getIpConfiguration");
				m2 = ethernetConfigExClass.getMethod("setIpConfiguration", IpConfigurationClass);
			} catch (Exception e) {
				onException(e);
			}
		}
		ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION = m1;
		ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION = m2;
	}

	public IpConfigurationCompat           ipConfiguration           = null;
	public BitSet                          allowedKeyManagement      = null;
	public WifiEnterpriseConfigCompat      enterpriseConfig          = null;

	/**
	 * Starts every field as an empty object, so a copy that finds nothing in its source still has
	 * non-null fields.
	 */
	public EthernetConfigCompat() {
		allowedKeyManagement = new BitSet();
		enterpriseConfig = new WifiEnterpriseConfigCompat();
		ipConfiguration = new IpConfigurationCompat();
	}
	
	public EthernetConfigCompat(EthernetConfigEx config) {
		this();
		try {
			if (EX_VERSION >= 20180720) {
				Object ipConfiguration = ETHERNET_CONFIG_EX_GET_IP_CONFIGURATION.invoke(config);
				if (ipConfiguration != null) {
					this.ipConfiguration = new IpConfigurationCompat(ipConfiguration);
				}

				BitSet allowedKeyManagement = config.getAllowedKeyManagement();
				if (allowedKeyManagement != null) {
					// Cloned so that later edits to this object's BitSet do not change the source
					// config.
					this.allowedKeyManagement = (BitSet)allowedKeyManagement.clone();
				}

				WifiEnterpriseConfig wifiEnterpriseConfig = config.getEnterpriseConfig();
				if (wifiEnterpriseConfig != null) {
					this.enterpriseConfig = new WifiEnterpriseConfigCompat(wifiEnterpriseConfig);
				}
			}
		} catch (InvocationTargetException e) {
			// A failure inside the reflected getter is rethrown unchecked. Other failures are
			// discarded, leaving whatever fields were set so far.
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
	}
	
	/**
	 * Builds a new EthernetConfigEx from the current fields, skipping any that are null. Returns
	 * null when the extension is too old or a non-invocation failure occurs.
	 */
	public EthernetConfigEx getEthernetConfigEx() {
		try {
			if (EX_VERSION >= 20180720) {
				EthernetConfigEx config = new EthernetConfigEx();

				if (ipConfiguration != null) {
					ETHERNET_CONFIG_EX_SET_IP_CONFIGURATION.invoke(config,
							ipConfiguration.getIpConfiguration());
				}
				
				if (allowedKeyManagement != null) {
					config.setAllowedKeyManagement(allowedKeyManagement);
				}

				if (enterpriseConfig != null) {
					config.setEnterpriseConfig(enterpriseConfig.getWifiEnterpriseConfig());
				}

				return config;
			}
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getTargetException());
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KeyMgmt:");
		// BitSet.size() is the allocated bit count, so every allocated index is checked. Set bits
		// beyond the KeyMgmt name table print as "??".
		for (int k = 0; allowedKeyManagement != null && k < allowedKeyManagement.size(); k++) {
			if (allowedKeyManagement.get(k)) {
				sb.append(" ");
				if (k < WifiConfiguration.KeyMgmt.strings.length) {
					sb.append(WifiConfiguration.KeyMgmt.strings[k]);
				} else {
					sb.append("??");
				}
			}
		}
		sb.append("\n");

		sb.append("Enterprise config:\n");
		// Null fields are appended as the text "null".
		sb.append(enterpriseConfig).append("IP config:\n")
				.append(ipConfiguration);

		return sb.toString();
	}

	private static void onException(Throwable e) {
	}
}
