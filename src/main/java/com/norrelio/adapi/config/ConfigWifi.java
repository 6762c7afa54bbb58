/*
 * Stages Wi-Fi settings in static fields: the enabled flag, SSID, authentication, password, DHCP
 * and static IPv4 address, mask, gateway and DNS. It then compares them with the device's
 * highest-priority configured network and pushes them to the device. init must run first, since it
 * stores the Context and creates the lock that reset, export, isDifferent, apply and each setter
 * take. Setters only record a value and raise m_istried, and isValid checks that the staged set is
 * complete. isDifferent reads live state from WifiManager, WifiManagerHelper and
 * wpa_supplicant.conf, while apply hands an AccessPointConfiguration to WifiManagerHelper.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norrelio.android.wifi.AccessPointConfiguration;
import com.norrelio.android.wifi.WifiManagerHelper;
import com.norrelio.util.File;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so one staged configuration is shared by every caller in the process.
 */
public class ConfigWifi {
	
	private static final String TAG = "ConfigWifi"; 
	/**
	 * export builds names such as "net.wifi.ssid" for the first network and "net.wifi.alt1.ssid"
	 * for the second.
	 */
	public static final String USER_PREF_PREFIX = "net.wifi";

	protected static Context m_context;
	/**
	 * Stays null until init runs, and init replaces it with a new lock on each call.
	 */
	protected static ReentrantReadWriteLock m_rwlock;
	
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "(?<![.0-9])(?:(?:0|1[0-9]?[0-9]?|2[0-4]?[0-9]?|25[0-5]?|[3-9][0-9]?)(?:[.](?=[0-9])|(?![0-9]))){4}(?![.0-9])");

	/**
	 * A null dirty field means "not staged": with this one null, isDifferent ignores the enabled
	 * state and apply restores whatever state the radio had before.
	 */
	private static Boolean m_iswifienabled_dirty = null;
	/**
	 * When null, the static IPv4 fields are neither compared nor sent by apply; when false,
	 * isValid requires ip, gateway, mask and at least one DNS server.
	 */
	private static Boolean m_isdhcpenabled_dirty = null;
	private static String m_ssid_dirty = null;
	/**
	 * setAuthentication only ever stores "WPAPSK", "WEP" or "OPEN" here, and reset stores null.
	 */
	private static String m_authmethod_dirty = null;
	private static String m_password_dirty = null;
	// iv4 parameters
	private static String m_ip_dirty = null;
	private static String m_gateway_dirty = null;
	private static String m_mask_dirty = null;
	/**
	 * Never null; reset and setDNSServers clear it in place, and null entries are never added.
	 */
	private static List<String> m_dnsservers_dirty = new Vector<String>();
	/**
	 * Raised by every successful setter, cleared by reset and by a successful apply, and raised
	 * again when apply fails.
	 */
	private static boolean m_istried = false;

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
	 * Comparator class to sort configured networks
	 */
	public static class WifiConfigComparator implements java.util.Comparator<WifiConfiguration> {
		/**
		 * Sorts in descending priority, so get(0) is the highest-priority network; for example,
		 * priorities 3 and 7 sort as 7 then 3.
		 */
		@Override
		public int compare(WifiConfiguration w1, WifiConfiguration w2) {
			// sort so that we have higher priority first
			return w2.priority - w1.priority;
		}
	}

	/**
	 * Return max priority for sorting networks configurations
	 */
	private static int getMaxPriority() {
		// Returns 0 when the list is null or empty; otherwise returns the first priority after the
		// descending sort.
		WifiManager wm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> networks = wm.getConfiguredNetworks();
		if (networks != null && networks.size() > 0) {
			Collections.sort(networks, new WifiConfigComparator());
			return networks.get(0).priority;
		} else {
			return 0;
		}
	}

	/**
	 * Cmd execution
	 */
	private static String executeShellCmd(String cmd) {
		Process process = null;
		String info = "";
		try {
			// Stderr is drained and logged before stdout is read, and only stdout is returned,
			// with each line newline-terminated plus one extra newline. Output "ok" gives
			// "ok\n\n", and any exception gives "".
			process = Runtime.getRuntime().exec(cmd);
			// Read all std err
			BufferedReader bufferedReader;
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				info = info + line + "\n";
			}
			info = info + "\n";
			bufferedReader.close();
			Log.d(TAG, "err:" + info);

			// Read all std out
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			info = "";
			while ((line = bufferedReader.readLine()) != null) {
				info = info + line + "\n";
			}
			info = info + "\n";
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			info = "";
		}
		return info;
	}

	/**
	 * Read saved password with highest priority
	 */
	private static String getSavedPassword() {
		String password = null;
		try {
			// Lines are scanned in order: a "network={" line opens a block, psk= or wep_key0= and
			// priority lines inside it are recorded, and a "}" line closes it.
			String val = File.readSysClassAsString("/data/misc/wifi/wpa_supplicant.conf");
			int prio = -1;
			String[] tokens = val.split("\n");
			String ntw = null;
			String pwd = null;
			boolean intoNetw = false;
			int currprio = 0;
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];
				
				if (token == null) {
					return password;
				}
				if (token.trim().toLowerCase().contains("network={")) {
					intoNetw = true;
				} else if (token.trim().toLowerCase().contains("psk=") || token.trim().toLowerCase().contains("wep_key0=")) {
					if (intoNetw) {
						// Keeps only the text between the first and second '=', quotes included,
						// so psk="abc" yields "\"abc\"". This is why isDifferent also tries the
						// quoted staged password.
						pwd = token.trim().split("=")[1];
					}
				} else if (token.trim().toLowerCase().contains("priority")) {
					if (intoNetw) {
						currprio = Integer.parseInt(token.trim().split("=")[1]);
					}
				} else if (token.trim().toLowerCase().contains("}")) {
					// The strictly highest priority wins and a tie keeps the earlier block. A
					// block without a priority counts as 0, which still beats the initial -1.
					// Blocks with priority 0 and password A, then priority 5 and password B, yield
					// B.
					if (currprio > prio) {
						prio = currprio;
						password = pwd;
					}
					pwd = null;
					intoNetw = false;
					currprio = 0;
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unreadable file or a non-numeric priority, yields null,
			// which isDifferent counts as a changed password unless OPEN is staged.
			e.printStackTrace();
			password = null;
		}
		return password;
	}

	/**
	 * This method computes the netmask from the prefix length (aka as CIDR)
	 */
	private static String generateipv4netmask(int masklen) {
		int mask;    // holds the mask value we're trying to get
		int cidr_mask = 0xffffffff;    // used to shift out the requested mask
		int maskpart1 = 0; // octet 3 of the ipv4 spec
		int maskpart2 = 0; // octet 2 of the ipv4 spec
		int maskpart3 = 0; // octet 1 of the ipv4 spec
		int maskpart4 = 0; // octet 0 of the ipv4 spec
		int long_mask = 32; // subtract SM_CIDR from this value

		// Compute the mask in bits by shifting out the mask bits
		// we don't need.
		long_mask = long_mask - masklen;
		cidr_mask = cidr_mask << long_mask;
		mask = cidr_mask;

		// Now that the mask is put back together, we break it down
		// using bitwise operators
		maskpart4 = mask & (0x000000ff);
		maskpart3 = (mask & (0x0000ff00)) >>> 8;
		maskpart2 = (mask & (0x00ff0000)) >>> 16;
		// The unsigned shift keeps the top octet positive: 0xff000000 is a negative int, and >>>
		// 24 turns it into 255.
		maskpart1 = (mask & (0xff000000)) >>> 24;

		return (Integer.toString(maskpart1) + "." + Integer.toString(maskpart2) + "." + Integer.toString(maskpart3) + "." + Integer.toString(maskpart4));
	}

	public static boolean init(Context context) {
		// Must be called before any other method, because every locked method uses m_rwlock and
		// the WifiManager lookups use m_context.
		ConfigWifi.m_context = context;
		m_rwlock = new ReentrantReadWriteLock();
		return true;
	}

	public static boolean reset() {
		// After this, isValid returns false and isDifferent returns false until a setter runs
		// again.
		writeLock();
		m_istried = false;
		m_isdhcpenabled_dirty = null;
		m_iswifienabled_dirty = null;
		m_ssid_dirty = null;
		m_ip_dirty = null;
		m_gateway_dirty = null;
		m_mask_dirty = null;
		m_dnsservers_dirty.clear();
		m_password_dirty = null;
		m_authmethod_dirty = null;
		writeUnlock();
		return true;
	}

	public static JSONArray export() {
		try {
			writeLock();
			WifiManager wm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
			// Holds the write lock while reading, so no setter or apply can interleave with the
			// export.
			boolean bIsWifiEnabled = wm.isWifiEnabled();
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
			JSONArray jarr = new JSONArray();
			// First, read connection state
			jarr.put(new JSONObject().put("name", "net.wifi.enabled").put("value", bIsWifiEnabled));
			// Then add configured networks to export list
			if (networks != null) {
				// Sort them
				Collections.sort(networks, new WifiConfigComparator());
			}
			// Networks are numbered in priority order: three networks give net.wifi.ssid,
			// net.wifi.alt1.ssid and net.wifi.alt2.ssid, each with a matching authentication
			// entry.
			int i = 0;
			if (networks != null) {
				for (WifiConfiguration network : networks) {
					String prefix;
					if (i == 0) {
						prefix = USER_PREF_PREFIX + ".";
					} else {
						prefix = USER_PREF_PREFIX + ".alt" + i + ".";
					}
					jarr.put(new JSONObject().put("name", prefix + "ssid").put("value", network.SSID));
					String auth;
					// Checks WPA_PSK first, then WEP key slot 0, then WPA_EAP, and falls back to
					// OPEN. isDifferent uses the same chain, so the two methods agree.
					if (network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
						auth = "WPAPSK";
					} else if (network.wepKeys != null && network.wepKeys[0] != null) {
						auth = "WEP";
					} else if (network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
						auth = "EAP";
					} else {
						auth = "OPEN";
					}
					jarr.put(new JSONObject().put("name", prefix + "authentication").put("value", auth));
					
					i++;
				}
			}
			writeUnlock();
			return jarr;
		} catch (Exception e) {
			// On any exception the lock is released and null is returned instead of a partial
			// array.
			writeUnlock();
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes no lock itself; isDifferent calls it while already holding the write lock.
	 */
	public static boolean isValid() {
		if( m_istried == false)
			return false;
		if( m_isdhcpenabled_dirty != null && m_isdhcpenabled_dirty == false ) {
			if( m_ip_dirty == null || m_gateway_dirty == null || m_mask_dirty == null || m_dnsservers_dirty.size() <= 0)
				return false;
		}
		if( m_ssid_dirty == null)
			return false;
		if( m_authmethod_dirty == null)
			return false;
		// Every method other than OPEN needs a password, so WEP with no staged password is
		// invalid.
		if( m_authmethod_dirty.equals("OPEN") == false && m_password_dirty == null)
			return false;
		return true;
	}

	public static boolean isDifferent() {
		try {
			writeLock();
			// Nothing staged means nothing to apply, so the answer is false rather than a
			// comparison.
			if( m_istried == false) {
				writeUnlock();
				return false;
			}
			// An incomplete staged set is reported as different, so callers treat it as pending.
			if( !isValid() ) {
				Log.i(TAG,"Check Dirty: Data not valid");
				writeUnlock();
				return true;
			}
			WifiManager wm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> networks = wm.getConfiguredNetworks();
			WifiConfiguration curr = null;
			if (networks != null && networks.size() > 0) {
				Collections.sort(networks, new WifiConfigComparator());
				curr = networks.get(0);
			}
			// With no configured network there is nothing to match, so any valid staged set counts
			// as different.
			if (curr == null) {
				writeUnlock();
				return true;
			}
			boolean bIsWifiEnabled = wm.isWifiEnabled();
            boolean isDifferent = false;
            if (m_iswifienabled_dirty != null && bIsWifiEnabled != m_iswifienabled_dirty) {
            	isDifferent = true;
            }
				
			String ssid = curr.SSID;
			String password = getSavedPassword();
			String authentication;
			if (curr.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
				authentication = "WPAPSK";
			} else if (curr.wepKeys != null && curr.wepKeys[0] != null) {
				authentication = "WEP";
			} else if (curr.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
				authentication = "EAP";
			} else {
				authentication = "OPEN";
			}
			// ssid
			if (ssid.equals("\"" + m_ssid_dirty + "\"") == false) {
				isDifferent = true;
			}
			// authentication
			if (authentication.equals(m_authmethod_dirty) == false) {
				// A device network classed as EAP always differs, because the staged method never
				// takes that value.
				isDifferent = true;
			}
			// password
			if (!"OPEN".equals(m_authmethod_dirty) && (password == null
					|| (password.equals(m_password_dirty) == false && password.equals("\"" + m_password_dirty + "\"") == false))) {
				isDifferent = true;
			}
			// TCP/IP
            WifiManagerHelper wifiManager = WifiManagerHelper.getHelper(m_context);
           	String currentIP = wifiManager.getIP();
           	String currentMask = wifiManager.getNetmask();
           	String currentGateway = wifiManager.getGateway();
           	String currentDns = wifiManager.getDnses();
           	String[] dns = currentDns.split(",");
           	boolean currentDHCPEnabled = wifiManager.getDHCPEnabled(curr);
           	List<String> currentDnses = new Vector<String>();
           	
           	for(int i=0;i<dns.length;i++) {
           		currentDnses.add(dns[i]);
           	} 
            if(m_isdhcpenabled_dirty != null && m_isdhcpenabled_dirty != currentDHCPEnabled) {
            	isDifferent = true;
            }
            // Static address, mask, gateway and DNS are compared only when DHCP is staged as off.
            if( m_isdhcpenabled_dirty != null && m_isdhcpenabled_dirty == false ) {
		        // iv4 parameters
            	if(!currentIP.equals(m_ip_dirty)) {
            		isDifferent = true;
            	}
            	if(!currentMask.equals(m_mask_dirty)) {
            		isDifferent = true;
            	}
            	if(!currentGateway.equals(m_gateway_dirty)) {
            		isDifferent = true;
            	}
            	// Both lists are sorted before a pairwise comparison, so the order of the servers
            	// does not matter, only their set and count.
            	if( m_dnsservers_dirty.size() == currentDnses.size() ) {
            		Log.d(TAG,"DNS size : "+currentDnses.size());
            		Log.d(TAG,"DNS dirty size : "+m_dnsservers_dirty.size());
	            	Collections.sort(currentDnses);
	            	// A sorted copy of the staged list is compared, so the order sent by apply is kept.
	            	List<String> dirtyDnses = new Vector<String>(m_dnsservers_dirty);
	            	Collections.sort(dirtyDnses);
            		for(int i=0;i<currentDnses.size();i++) {
            			if(currentDnses.get(i) == null)
            				Log.d(TAG,"DNS null");
            			if(dirtyDnses.get(i) == null)
            				Log.d(TAG,"DNS dirty null");
            			if( currentDnses.get(i) == null || !currentDnses.get(i).equals(dirtyDnses.get(i))) {
            				isDifferent = true;
            			}
            		}
            	} else {
            		// a different number of DNS servers is always a difference
            		isDifferent = true;
            	}
            }
			writeUnlock();
			return isDifferent;			
		} catch (Exception e) {
			// Any exception releases the lock and reports no difference.
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enable/disable WIFI
	 */
	public static boolean setEnableWifi(boolean enabled) {
		try {
			writeLock();
			// Each setter follows the same pattern: it stores the value under the write lock and
			// marks the configuration as tried.
			m_iswifienabled_dirty = new Boolean(enabled);
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enable/disable DHCP
	 */
	public static boolean setEnableDHCP(boolean enabled) {
		try {
			writeLock();
			m_isdhcpenabled_dirty = new Boolean(enabled);
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Set the SSID
	 */
	public static boolean setSSID(String ssid) {
		try {
			writeLock();
			m_ssid_dirty = ssid;
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Set the IP
	 */
	public static boolean setIP(String ip) {
		try {
			// Validation runs before the lock is taken, so a null or malformed address returns
			// false and leaves both the staged value and m_istried unchanged.
			if (!isValidIPV4(ip)) {
				return false;
			}
			writeLock();
			m_ip_dirty = ip;
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Set the gateway
	 */
	public static boolean setGateway(String gateway) {
		try {
			if (!isValidIPV4(gateway)) {
				return false;
			}
			writeLock();
			m_gateway_dirty = gateway;
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Set the network mask
	 */
	public static boolean setNetworkMask(String mask) {
		try {
			if (!isValidIPV4(mask)) {
				return false;
			}
			writeLock();
			m_mask_dirty = mask;
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Set the DNS servers
	 * A 'null' value is allowed
	 */
	public static boolean setDNSServers(String[] dnsServers) {
		for(String ip : dnsServers) {
			if( ip != null)
				if (!isValidIPV4(ip))
					return false;
		}
		writeLock();
		m_istried = true;
		m_dnsservers_dirty.clear();
		for(int i =0; i<dnsServers.length;i++) {
			if(dnsServers[i] != null)
				m_dnsservers_dirty.add(dnsServers[i]);
		}
		writeUnlock();
		return true;
	}	
	
	/**
	 * Set the network password
	 */
	public static boolean setPassword(String password) {
		try {
			writeLock();
			m_password_dirty = password;
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Set the authentication method: values containing WPA select WPAPSK,
	 * values containing WEP select WEP, anything else selects OPEN
	 */
	public static boolean setAuthentication(String authentication) {
		try {
			writeLock();
			// The contains test is case-sensitive and checks WPA first, so "WPA2PSK" gives WPAPSK,
			// "WPA-WEP" gives WPAPSK and "wep" gives OPEN.
			if( authentication.contains("WPA"))
				m_authmethod_dirty = "WPAPSK";
			else if( authentication.contains("WEP"))
				m_authmethod_dirty = "WEP";
			else
				m_authmethod_dirty = "OPEN";
			m_istried = true;
			writeUnlock();
			return true;
		} catch(Exception e) {
			writeUnlock();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Apply parameters
	 */
	public static boolean apply() {
		try {
			writeLock();
			AccessPointConfiguration configuration = new AccessPointConfiguration();
			// The current enabled state is read before applying, so it can be restored afterwards
			// when no enabled state is staged.
			WifiManagerHelper wmh = WifiManagerHelper.getHelper(m_context);;
			// Save current connection state
			boolean isEnabled = wmh.isWifiEnabled();
            // Set connection mode: 1 = WPA, 0 = WEP, -1 = none
			
			int mode = -1;
			// A null staged method throws here, and the catch block then keeps the configuration
			// pending.
			if( m_authmethod_dirty.contains("WPA"))
				mode = 1;
			else if( m_authmethod_dirty.contains("WEP"))
				mode = 0;
            // Set network to configure: enable, SSID and password
			configuration.setEnableWifi(true);
			configuration.setQuotedSSID(m_ssid_dirty);
			// The mode is 1 for WPAPSK, 0 for WEP and -1 for OPEN.
			configuration.setPassword(mode, m_password_dirty);
            // Set DHCP
			if( m_isdhcpenabled_dirty != null ) {
				// IP settings are sent only when DHCP is staged, and only the first two staged DNS
				// servers are passed.
				configuration.setIpConfig(m_isdhcpenabled_dirty,
						m_ip_dirty,
						m_mask_dirty,
						m_gateway_dirty,
						m_dnsservers_dirty.size() >= 1 ? m_dnsservers_dirty.get(0) : null,
						m_dnsservers_dirty.size() >= 2 ? m_dnsservers_dirty.get(1) : null);
			}
           // Apply configuration
           wmh.apply(configuration);
           // Restore connection state
           if( m_iswifienabled_dirty != null)
        	   wmh.setWifiEnabled(m_iswifienabled_dirty);
           else
        	   wmh.setWifiEnabled(isEnabled);
           // Reached only after the configuration and the final enabled state have been applied.
           // The staged values stay in place, but isDifferent returns false until a setter runs
           // again.
           m_istried = false;
           writeUnlock();
           return true;
		} catch(Exception e) {
			// A failure marks the configuration as tried, so the staged values remain pending for
			// another apply.
			m_istried = true;
			writeUnlock();
		}
		return false;
	}

	private static boolean isValidIPV4(String ip) {
		// Null is rejected before matching, and matches() requires the whole string to be the
		// address.
		if (ip != null && IPV4_PATTERN.matcher(ip).matches()) {
			return true;
		}
		return false;
	}
}
