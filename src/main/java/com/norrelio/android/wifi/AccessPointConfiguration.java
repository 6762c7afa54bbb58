/*
 * Extends the platform Wi-Fi network configuration with helpers that fill in its SSID,
 * key-management bits and key fields from a plain password, and that switch addressing between
 * static and DHCP through reflection. A new instance starts flagged as a hidden network. Callers
 * set the quoted SSID, call setPassword with a key-management constant, and may call setIpConfig,
 * then pass the object to WifiManagerHelper.apply. The raw password is kept beside the formatted
 * key so the helper can compare it with a saved one. Static addressing is attempted only on three
 * exact SDK levels, through two different sets of hidden platform fields.
 */
package com.norrelio.android.wifi;

import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.BitSet;

public class AccessPointConfiguration extends WifiConfiguration
{

    private static String TAG = "AccessPointConfiguration";

    /**
     * Password exactly as passed to setPassword, without the quotes added to the key fields;
     * WifiManagerHelper.isDifferent compares it with the saved password.
     */
    private String mPassword;
    /**
     * When true, apply leaves Wi-Fi switched on afterward even if it was off before; defaults to
     * true.
     */
    private boolean mEnableWifi = true;

    public AccessPointConfiguration()
    {
        hiddenSSID = true;
    }

    public void setQuotedSSID(String value)
    {
        // Text SSIDs are stored wrapped in double quotes, e.g. home becomes "home"; isDifferent
        // compares this quoted form exactly with the saved SSIDs.
        SSID = "\"" + value + "\"";
    }

    public void setPassword(int security, String password)
    {

        // reset security settings
        this.allowedAuthAlgorithms.and(new BitSet());
        // and() with an empty BitSet clears every bit in both sets, so a second call replaces the
        // earlier security choice instead of merging with it.
        this.allowedKeyManagement.and(new BitSet());

        mPassword = password;
        // A negative security value leaves key management empty and then takes the WEP branch
        // below.
        if (security >= 0)
            allowedKeyManagement.set(security);

        // setup password based on security: anything but WPA-PSK is treated as WEP
        if (security != WifiConfiguration.KeyMgmt.WPA_PSK)
        {
            // A null or empty password sets no WEP key and no auth algorithms, leaving only the
            // key-management bit.
            int l = (password != null) ? password.length() : 0;
            if (l > 0)
            {
                // Hex strings of exactly 10, 26 or 58 characters are stored as given; anything
                // else is quoted, e.g. abcde becomes "abcde".
                if ((l == 10 || l == 26 || l == 58) && password.matches("[0-9A-Fa-f]*"))
                    wepKeys[0] = password;
                else
                    wepKeys[0] = '"' + password + '"';
                // Only key slot 0 is filled, so it is made the transmit key, and both open and
                // shared authentication are allowed.
                wepTxKeyIndex = 0;
                allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        else if (password.matches("[0-9A-Fa-f]{64}"))
        {
            // A 64-character hex string is stored unquoted; any other passphrase is quoted, e.g.
            // secret123 becomes "secret123".
            preSharedKey = password;
        }
        else
        {
            preSharedKey = '"' + password + '"';
        }
    }

    public String getPassword() { return mPassword; }

    public void setEnableWifi(boolean v)
    {
        this.mEnableWifi = v;
    }

    public boolean getEnableWifi(){
        return this.mEnableWifi;
    }

	/**
	 * Dispatches on exact SDK equality: KitKat, N_MR1 and P have handlers, and every other level
	 * returns false without touching the configuration.
	 */
	public boolean setIpConfig(boolean dhcp, String ip, String mask, String gw, String dns1, String dns2)
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return setIpConfigKitkat(dhcp, ip, mask, gw, dns1, dns2);

		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
			return setIpConfigNougat(dhcp, ip, mask, gw, dns1, dns2);
		}

		//Not support others
		return false;
    }

	/**
	 * KitKat path: sets the hidden ipAssignment enum and, in static mode, appends an address, a
	 * route and DNS entries to the existing linkProperties object instead of replacing it. Any
	 * reflection or address-parsing exception is printed and returns false, possibly after some
	 * fields were already changed.
	 */
	private boolean setIpConfigKitkat(boolean dhcp, String ip, String mask, String gw, String dns1, String dns2) {
		try
		{
			Class<?> wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
			if(dhcp == false)
			{
				Field linkProperties = wificonfigclass.getField("linkProperties");
				Object linkPros = linkProperties.get(this);

				Field ipAssignment = wificonfigclass.getField("ipAssignment");
				// Enum.valueOf on the field's declared type resolves the constant by name without
				// compile-time access to the hidden enum.
				Enum<?> IpAssignValue = Enum.valueOf(ipAssignment.getType().asSubclass(Enum.class), "STATIC");
				ipAssignment.set(this,IpAssignValue);

				String ipValue = ip + "/" + netMaskToPrefix(mask);
				Constructor<?>[] constructors = Class.forName("android.net.LinkAddress").getDeclaredConstructors();
				Constructor<?> constructor = null;
				// Chooses a constructor by its parameter types; if several take one String, the
				// last one in the array wins.
				for(Constructor<?> cons : constructors) {
					Type[] type = cons.getGenericParameterTypes();
					if(type.length == 1 && type[0].toString().contains("java.lang.String")) {
						cons.setAccessible(true);
						constructor = cons;
					}
				}
				Object linkAddr = constructor.newInstance(ipValue);

				Method addLinkAddress = null;
				Method addRoute = null;
				Method addDns = null;

				Method[] m = linkPros.getClass().getMethods();
				// Methods are matched by name only, so among overloads the last one returned by
				// getMethods is used.
				for (Method mm : m) {
					if(mm.getName().equals("addLinkAddress")) {
						Log.i(TAG,"found " + mm.getName());
						addLinkAddress = mm;
					}
					else if(mm.getName().equals("addRoute")) {
						Log.i(TAG,"found " + mm.getName());
						addRoute = mm;
					}
					else if(mm.getName().equals("addDns")) {
						Log.i(TAG,"found " + mm.getName());
						addDns = mm;
					}
				}

				if(addLinkAddress == null|| addRoute == null || addDns == null) {
					Log.e(TAG,"get method via reflect failed");
				}

				addLinkAddress.invoke(linkPros,linkAddr);

				Constructor<?>[] routeConstructors = Class.forName("android.net.RouteInfo").getDeclaredConstructors();
				Constructor<?> routeConstructor = null;
				for(Constructor<?> cons : routeConstructors) {
					Type[] type = cons.getGenericParameterTypes();
					// The route is built from the gateway address alone.
					if(type.length == 1 && type[0].toString().contains("java.net.InetAddress")) {
						cons.setAccessible(true);
						routeConstructor = cons;
					}
				}

				Object routeInfo = routeConstructor.newInstance(InetAddress.getByName(gw));
				addRoute.invoke(linkPros,routeInfo);

				// A null DNS argument is skipped, so zero, one or two servers are added.
				if(dns1 != null) addDns.invoke(linkPros,InetAddress.getByName(dns1));
				if(dns2 != null) addDns.invoke(linkPros,InetAddress.getByName(dns2));

			} else {
				// DHCP mode only switches the enum; link addresses, routes and DNS entries added
				// earlier stay in linkProperties.
				Field ipAssignment = wificonfigclass.getField("ipAssignment");
				Enum<?> IpAssignValue = Enum.valueOf(ipAssignment.getType().asSubclass(Enum.class), "DHCP");
				ipAssignment.set(this,IpAssignValue);
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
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
	 * N_MR1 and P path: static mode builds a new StaticIpConfiguration and IpConfiguration with
	 * proxy NONE and a null ProxyInfo, then installs it through setIpConfiguration, replacing the
	 * earlier IP settings.
	 */
	private boolean setIpConfigNougat(boolean dhcp, String ip, String mask, String gw, String dns1, String dns2) {
		try {
			Class<?> wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");

			if (!dhcp) {
				String ipKeyName = "ipAssignment";
				String proxyKeyName =  "proxySettings";
				Class<?> IpConfigurationClass = Class.forName("android.net.IpConfiguration");

				Enum<?> ipAssignValue = Enum.valueOf(
						IpConfigurationClass.getField(ipKeyName).getType()
								.asSubclass(Enum.class), "STATIC");
				Enum<?> proxySettings = Enum.valueOf(
						IpConfigurationClass.getField(proxyKeyName).getType()
								.asSubclass(Enum.class), "NONE");

				Class<?> staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration");
				Constructor<?> staticIpConfigConstructor = staticIpConfigClass.getDeclaredConstructor();
				staticIpConfigConstructor.setAccessible(true);
				Object staticIpConfig = staticIpConfigConstructor.newInstance();

				String ipValue = ip + "/" + netMaskToPrefix(mask);
				// The String constructor is looked up directly, so if it is absent the call throws
				// and the method returns false.
				Constructor linkAddressConstructor = Class.forName("android.net.LinkAddress").getDeclaredConstructor(new Class[] { String.class });
				linkAddressConstructor.setAccessible(true);
				Object linkAddressObj = linkAddressConstructor.newInstance(ipValue);

				InetAddress gatewayAddr = InetAddress.getByName(gw);
				Object dnsObj = staticIpConfigClass.getField("dnsServers").get(staticIpConfig);
				// add is looked up on the list's runtime class with an Object parameter, which
				// matches the erased signature of List.add.
				Method addDns = dnsObj.getClass().getMethod("add", new Class[]{ Object.class});
				if (dns1 != null) {
					Object[] dnsIp1 = new Object[1];
					dnsIp1[0] = InetAddress.getByName(dns1);
					addDns.invoke(dnsObj, dnsIp1);
				}
				if (dns2 != null) {
					Object[] dnsIp2 = new Object[1];
					dnsIp2[0] = InetAddress.getByName(dns2);
					addDns.invoke(dnsObj, dnsIp2);
				}

				staticIpConfigClass.getField("ipAddress").set(staticIpConfig, linkAddressObj);
				staticIpConfigClass.getField("gateway").set(staticIpConfig, (Object) gatewayAddr);

				// The parameter types come from the classes of the two resolved enum constants
				// plus the two named platform classes.
				Constructor<?> constructor = IpConfigurationClass.getDeclaredConstructor(
						new Class[] {ipAssignValue.getClass(),proxySettings.getClass(),
								staticIpConfigClass, Class.forName("android.net.ProxyInfo")});
				constructor.setAccessible(true);

				Object ipConfiguration = constructor.newInstance(ipAssignValue, proxySettings,
						staticIpConfig, null);

				Method method = wificonfigclass.getMethod("setIpConfiguration", IpConfigurationClass);
				method.invoke(this, ipConfiguration);
			} else { // dhcp
				// DHCP mode changes ipAssignment on the object getIpConfiguration returns and
				// calls no setter afterward; static settings inside that object are left in place.
				Method method = wificonfigclass.getMethod("getIpConfiguration");
				Object ipConfiguration = method.invoke(this);

				Class<?> IpConfigurationClass = Class.forName("android.net.IpConfiguration");
				Field ipAssignment = IpConfigurationClass.getField("ipAssignment");
				Enum<?> ipAssignValue = Enum.valueOf(ipAssignment.getType().asSubclass(Enum.class), "DHCP");
				ipAssignment.set(ipConfiguration, ipAssignValue);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
