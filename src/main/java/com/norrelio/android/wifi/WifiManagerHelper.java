/*
 * Wraps the system WifiManager in one lazily created shared instance that installs an
 * AccessPointConfiguration and reads back the current address details. apply first calls
 * isDifferent. That call refreshes the configured-network list sorted by descending priority, then
 * compares SSID, key management, saved password and priority. A network that is new, changed or
 * not at the top priority is added one priority above the current maximum. Saved passwords come
 * from parsing the supplicant configuration file read through a shell command, and the address
 * getters return empty strings on failure.
 */
package com.norrelio.android.wifi;

import android.content.Context;
import android.net.LinkProperties;
import android.net.NetworkUtils;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.norrelio.util.Shell;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiManagerHelper {

    private static String TAG = "WifiManagerHelper";
    /**
     * logd prints only when this flag is true; nothing in this file sets it.
     */
    protected static boolean DEBUG;

    private Class wificonfigclass;

    protected static WifiManagerHelper gWifiManagerHelper;
    private WifiManager mWifiManager;

    private LinkProperties curlinkProperties;

    /**
     * Creates the instance from the context's Wi-Fi service on the first call; later calls return
     * that instance and ignore their context.
     */
    public static WifiManagerHelper getHelper(Context context){
        if(gWifiManagerHelper == null){
            gWifiManagerHelper = new WifiManagerHelper((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        }
        return gWifiManagerHelper;
    }

    private WifiManagerHelper(WifiManager wifiManager)
    {
        mWifiManager = wifiManager;
    }

    /**
     * Configured networks from the last fetchSystem call, highest priority first; isDifferent,
     * getMaxPriority and apply all read it.
     */
    private List<WifiConfiguration> mAccessPoints;
    /**
     * Returns false only when a network with the same quoted SSID exists, shares at least one
     * key-management bit, has a matching saved password (or both are absent), and already holds
     * the top priority.
     */
    public boolean isDifferent(AccessPointConfiguration newConfig)
    {
        fetchSystem();
        logd("isDifferent()");

        // no access points? - so it's always different.
        if(mAccessPoints == null || mAccessPoints.size() == 0) return true;

        // search for access point
        WifiConfiguration existing = null;
        for(WifiConfiguration ap : mAccessPoints){
            // SSIDs are compared exactly with their quotes, so the new config needs the quoted
            // form from setQuotedSSID.
            if(ap.SSID.equals(newConfig.SSID)){
                existing = ap;
                break;
            }
        }
        // not found? - so it's different.
        if(existing == null) return true;

        // compare security
        BitSet securityIntersection = (BitSet) newConfig.allowedKeyManagement.clone();
        securityIntersection.and(existing.allowedKeyManagement);
        // No common key-management bit, e.g. new WPA_PSK against a saved NONE, counts as
        // different.
        if(securityIntersection.equals(new BitSet()))
        {
            return true;
        }

        // compare password?
        if(newConfig.getPassword() == null && getSavedPassword(existing.SSID) != null ) return true;
        // compareQuotedStrings ignores one pair of surrounding quotes, so a saved "pw" matches the
        // raw pw.
        if(newConfig.getPassword() != null && compareQuotedStrings(newConfig.getPassword(), getSavedPassword(existing.SSID)) == false) return true;

        // compare priority (needs to be higher)
        return existing.priority < getMaxPriority();
    }

    /**
     * Synchronized so that concurrent calls don't interleave the enable, add and restore steps;
     * returns silently when nothing differs.
     */
    public synchronized void apply(AccessPointConfiguration config)
    {
        if(isDifferent(config) == false) return;
        // getMaxPriority reads the list isDifferent has just refreshed, so the new network lands
        // one above the current top, e.g. a top of 7 gives 8.
        config.priority = getMaxPriority() + 1;

        boolean previouslyEnabled = mWifiManager.isWifiEnabled();

        // Wi-Fi is forced on before adding, and its earlier state is restored at the end.
        mWifiManager.setWifiEnabled(true);

        // Makes up to three attempts, each after a one-second pause; a negative id from addNetwork
        // counts as failure and triggers another try. If all three fail, Wi-Fi state is still
        // restored and the caller is not told.
        for(int i=0;i<3;++i)
        {
            try {Thread.sleep(1000);} catch (InterruptedException ignored) {}
            int networkId = mWifiManager.addNetwork(config);
            if(networkId >= 0 )
            {
                mWifiManager.enableNetwork(networkId, true);
                mWifiManager.saveConfiguration();
                logd("apply(): ok");
                break;
            }
            loge("apply failed");
        }

		// Wi-Fi stays on if it was on before or the config asks for it; otherwise it is switched
		// back off.
		mWifiManager.setWifiEnabled(previouslyEnabled || config.getEnableWifi());
    }

    public String getIP() {
        try {
            // Converts the connection's integer address to dotted text; any exception gives an
            // empty string.
            return NetworkUtils.intToInetAddress(mWifiManager.getConnectionInfo().getIpAddress()).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

    public String getNetmask() {
        try {
            String ipaddress = NetworkUtils.intToInetAddress(mWifiManager.getConnectionInfo().getIpAddress()).getHostAddress();
            InetAddress ipaddr = InetAddress.getByName(ipaddress);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ipaddr);
            // The interface is found through the current Wi-Fi address.
            List<InterfaceAddress> iaddrs = networkInterface.getInterfaceAddresses();

            short netmask_bit = 0;
            for (InterfaceAddress iaddr : iaddrs) {
                if (iaddr.getNetworkPrefixLength() <= 32)
                    netmask_bit = iaddr.getNetworkPrefixLength();
            }
            return netPrefixToMask(netmask_bit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

    public String getGateway() {
        try {
            return NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().gateway).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

    public String getDnses() {
        try {
            // primary dns
            String dnses="";
            // A zero DHCP field means no server: two servers are joined with a comma, one gives a
            // single address, and none gives an empty string.
            if(mWifiManager.getDhcpInfo().dns1 != 0 )
                dnses += NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().dns1).getHostAddress();
            // secondary dns
            if(mWifiManager.getDhcpInfo().dns2 != 0) {
                dnses += ((dnses.isEmpty() ? "" : ",") + NetworkUtils.intToInetAddress(mWifiManager.getDhcpInfo().dns2).getHostAddress());
            }

            return  dnses;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

	/**
	 * Reads the hidden IP assignment mode through a field on KitKat or a method on N_MR1; every
	 * other SDK level, P included, and any exception yield true.
	 */
	public boolean getDHCPEnabled(WifiConfiguration mWifiConfig){
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			try
			{
				wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
				return wificonfigclass.getField("ipAssignment").get(mWifiConfig).toString().equals("DHCP");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
			try
			{
				wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
				Object value = wificonfigclass.getMethod("getIpAssignment").invoke(mWifiConfig);
				return  value.toString().equals("DHCP");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public void setWifiEnabled(boolean value) {
		mWifiManager.setWifiEnabled(value);
	}

	public boolean isWifiEnabled() { return mWifiManager.isWifiEnabled(); }

    private void fetchSystem()
    {
        logd("fetchSystem()");
        // A null or empty list is left unsorted.
        mAccessPoints = mWifiManager.getConfiguredNetworks();
        if( mAccessPoints != null && mAccessPoints.size() > 0)
            Collections.sort(mAccessPoints, new Comparator<WifiConfiguration>()
            {
                @Override
                public int compare(WifiConfiguration lhs, WifiConfiguration rhs)
                {
                    // Sorts by descending priority, so index 0 holds the maximum that
                    // getMaxPriority reads.
                    return rhs.priority - lhs.priority;
                }
            });
    }

    private int getMaxPriority()
    {
        // Gives 0 when no networks are configured, so apply then assigns priority 1.
        int maxPriority = 0;
        if(mAccessPoints != null && mAccessPoints.size() > 0)
                maxPriority = mAccessPoints.get(0).priority;
        return maxPriority;
    }

    /**
     * Scans the supplicant file block by block. Each network={ line first checks whether the block
     * just read had a password and a matching SSID, then resets. ssid= keeps its quotes, and a
     * psk= or wep_key0= line yields the value after = with all quotes removed. The final block is
     * checked after the loop. Returns null if the read fails or no block matches.
     */
    private static String getSavedPassword(String SSID)
    {
        Shell.ShellExecuteResult ret;
        String password = null;
        String prevSSID = null;

        try {
            ret = Shell.execute("cat /data/misc/wifi/wpa_supplicant.conf");
        }catch (Exception e){
            loge("Cannot read wpa_supplicant.conf", e);
            return null;
        }
        String[] lines = ret.stdout.split("\n");

        for(String line : lines) {
            if(line == null) break;
            if(line.trim().toLowerCase().contains("network={")) {
                // network={
                if(password != null && compareQuotedStrings(SSID,prevSSID))
                    return password;
                // reset-previous
                password = null;
                prevSSID = null;
            }
            else if(line.trim().startsWith("ssid=")) {
                // ssid="name"
                prevSSID = line.trim().substring(5);
            }
            else if(line.trim().toLowerCase().contains("psk=") || line.trim().toLowerCase().contains("wep_key0=")) {
                // psk="psd"
                password = line.replace("\"", "").split("=")[1];
            }
        }

        if(password != null && compareQuotedStrings(SSID,prevSSID))
            return password;

        return null;
    }

    private static boolean compareQuotedStrings(String a, String b)
    {
        // Null equals only null; each non-null side loses one pair of surrounding quotes if
        // present, e.g. "home" matches home, while strings shorter than two characters are
        // compared as they are.
        if(a == null) return b == null;
        if(b == null) return false;
        if(a.equals(b)) return true;
        if(a.length() < 2 || b.length() < 2) return a.equals(b);

        if(a.charAt(0) == '"' && a.charAt(a.length() - 1) == '"')
            a = a.substring(1, a.length()-1);

        if(b.charAt(0) == '"' && b.charAt(b.length() - 1) == '"')
            b = b.substring(1, b.length()-1);

        return a.equals(b);
    }

	/**
	 * Shifts an all-ones int left by the host-bit count and splits it into four octets, e.g. 24
	 * gives 0xFFFFFF00, which prints as 255.255.255.0.
	 */
	private static String generateipv4netmask(int len)
	{ // IPv4
		int mask = 0xffffFFFF << (32 - len);
		int part1 = (mask & 0xff000000) >>> 24;
		int part2 = (mask & 0x00ff0000) >>> 16;
		int part3 = (mask & 0x0000ff00) >>> 8;
		int part4 = mask & 0x000000ff;
		return Integer.toString(part1) + "." + Integer.toString(part2) + "."
				+ Integer.toString(part3) + "." + Integer.toString(part4);
	}

	public static String netPrefixToMask(int prefi) {
		long flag = -1L;

		// clear the host bits
		for (int i = 0; i < (32 - prefi); i++) {
			flag &= (long) ~(1 << i);
		}

		long part1 = (flag >> 24) & 0xff;
		long part2 = (flag >> 16) & 0xff;
		long part3 = (flag >> 8) & 0xff;
		long part4 = (flag >> 0) & 0xff;
		return part1 + "." + part2 + "." + part3 + "." + part4;
	}

	public static int netMaskToPrefix(String submask) {
		try {
			String[] mArray = submask.split("\\.");
			for (int i = 0; i < mArray.length; i++) {
				int m = Integer.parseInt(mArray[i]);
				for (int j = 1; j <= 8; j++) {
					if ((m & (1 << 8 - j)) == 0) {
						return i * 8 + j - 1;
					}
				}
			}
			return mArray.length * 8;
		} catch (Exception e) {
			Log.e(TAG, "netMaskToPrefix failed, " + e);
		}
		return 0;
	}

    /**
     * Gives an empty string when conversion fails, like the public getters.
     */
    private String numericToAddressString(int ip) {
        try {
            return NetworkUtils.intToInetAddress(ip).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

    /**
     * Debug output appears only when DEBUG is true, while both loge variants always log.
     */
    protected static final void logd(String message)
    {
        if(DEBUG) Log.d(TAG,message);
    }
    protected static final void loge(String message)
    {
        Log.e(TAG,message);
    }
    protected static final void loge(String message, Throwable e)
    {
        Log.e(TAG,message,e);
    }
}
