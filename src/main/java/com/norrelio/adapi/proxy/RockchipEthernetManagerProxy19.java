/*
 * Implements the proxy for Rockchip KitKat builds. There, the static IP values live in
 * Settings.System keys, and the ethernet system service is reached only through reflection. Method
 * handles are resolved once when the class loads. Each private wrapper invokes one of them against
 * the service object fetched in the constructor and turns any failure into a RuntimeException. The
 * state combines the service's interface name with the ethernet_on secure setting, and enabling is
 * delegated to the service.
 */
package com.norrelio.adapi.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;

class RockchipEthernetManagerProxy19 extends EthernetManagerProxy {
    private static final String TAG = "RockchipEthernetManagerProxy19";

    /**
     * Settings key: Ethenet use static ip mode.
     */
    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";

    /**
     * Settings key: Ethenet device static ip.
     */
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";

    /**
     * Settings key: Ethenet device static ip's netmask.
     */
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";

    /**
     * Settings key: Ethenet device static ip's gateway.
     */
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";

    /**
     * Settings key: Ethenet device static ip's first dns.
     */
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";

    /**
     * Settings key: Ethenet device static ip's second dns.
     */
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";

    /**
     * State Value: Ethernet device has been disconnected.
     */
    public static final int ETHER_STATE_DISCONNECTED         = 0;
    /**
     * State Value: Ethernet network is connecting.
     */
    public static final int ETHER_STATE_CONNECTING           = 1;
    /**
     * * State Value: Ethernet network has been connected.
     */
    public static final int ETHER_STATE_CONNECTED            = 2;

    /**
     * Interface state: down.
     */
    public static final int ETHER_IFACE_STATE_DOWN           = 0;

    /**
     * Interface state: up.
     */
    public static final int ETHER_IFACE_STATE_UP             = 1;


    /**
     * whether enable ethernet controller
     */
    private static final String ETHERNET_ON = "ethernet_on";

    /**
     * A shared empty argument array for the no-argument reflective calls.
     */
    private static final Object[] NO_ARGS = new Object[0];

    /**
     * Logs and returns null when the class is missing, so loading this class still succeeds on
     * devices without that service.
     */
    private static Class getClass(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {
            Log.e(TAG, "getClass:"+ className +
                    ":  ex = " + ex.toString());
        }
        return clazz;
    }

    /**
     * Returns null on any failure. That includes a null clazz, because the resulting
     * NullPointerException is caught.
     */
    private static Method getMethod(Class clazz, String method, Class[] args) {
        Method result = null;
        try {
            result = clazz.getMethod(method, args);
        } catch (Exception ex) {
            Log.e(TAG, "getMethod: "+ method + ": " +
                    "ex = " + ex.toString());
        }
        return result;
    }

    /**
     * Static initializers run in declaration order, so the class must be resolved before the
     * method handles below that depend on it.
     */
    private static final Class gEthernetManagerClass = getClass("android.net.ethernet.EthernetManager");
    private static final Method gMethod_getEthernetConnectState = getMethod(gEthernetManagerClass, "getEthernetConnectState", new Class[0]);
    private static final Method gMethod_getEthernetIfaceState   = getMethod(gEthernetManagerClass, "getEthernetIfaceState"  , new Class[0]);
    private static final Method gMethod_getEthernetCarrierState = getMethod(gEthernetManagerClass, "getEthernetCarrierState", new Class[0]);
    private static final Method gMethod_setEthernetEnabled      = getMethod(gEthernetManagerClass, "setEthernetEnabled"     , new Class[] {boolean.class});
    private static final Method gMethod_getEthernetIfaceName      = getMethod(gEthernetManagerClass, "getEthernetIfaceName"     , new Class[] {});

    private final ContentResolver mContentResolver;
    /**
     * Held as Object because its type is known only through reflection.
     */
    private final Object mEthernetManager;

    public RockchipEthernetManagerProxy19(Context context) {
        try {
            mContentResolver = context.getContentResolver();
            mEthernetManager = context.getSystemService("ethernet");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8. Null or
     * unparsable input gives 0.
     */
    private static int parseInteger(String integerStr) {
        int result;
        try {
            result = Integer.decode(integerStr);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    private static int parseInetAddress(String str) {
        try {
            byte[] address = InetAddress.getByName(str).getAddress();
            return ((address[3] & 0xff) << 24) |
                   ((address[2] & 0xff) << 16) |
                   ((address[1] & 0xff) <<  8) |
                    (address[0] & 0xff);
        } catch (Exception ex) {
            return 0;
        }
    }

    //------------------------------------------------------------/
    //-  Ethernet Manager
    //------------------------------------------------------------/
    private int getEthernetConnectState() {
        try {
            // An unresolved (null) method handle, a failed invoke or a null result all end up as a
            // RuntimeException that wraps the cause.
            Integer state = (Integer) gMethod_getEthernetConnectState.invoke(mEthernetManager, NO_ARGS);
            return state.intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int getEthernetIfaceState() {
        try {
            Integer state = (Integer) gMethod_getEthernetIfaceState.invoke(mEthernetManager, NO_ARGS);
            return state.intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int getEthernetCarrierState() {
        try {
            Integer state = (Integer) gMethod_getEthernetCarrierState.invoke(mEthernetManager, NO_ARGS);
            return state.intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean setEthernetEnabled(boolean enabled) {
        try {
            // The boxed flag is passed as the single varargs argument that matches the boolean
            // parameter.
            Boolean result = (Boolean) gMethod_setEthernetEnabled.invoke(mEthernetManager, Boolean.valueOf(enabled));
            return result.booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getEthernetIfaceName() {
        try {
            return (String) gMethod_getEthernetIfaceName.invoke(mEthernetManager, NO_ARGS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //------------------------------------------------------------/
    //-  Rockchip Ethernet Config
    //------------------------------------------------------------/
    @Override
    public EthernetDevInfo getSavedEthConfig() {
        EthernetDevInfo devInfo = new EthernetDevInfo();

        // This reflective call throws when the service or method is unavailable, so the whole read
        // fails rather than returning partial data.
        devInfo.setIfName(getEthernetIfaceName());
        devInfo.setIpAddress (Settings.System.getString(mContentResolver, ETHERNET_STATIC_IP     ));
        devInfo.setNetMask   (Settings.System.getString(mContentResolver, ETHERNET_STATIC_NETMASK));
        devInfo.setRouteAddr (Settings.System.getString(mContentResolver, ETHERNET_STATIC_GATEWAY));
        String dns1 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS1);
        String dns2 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS2);
        if (dns1 != null && dns1.isEmpty()) {
            dns1 = null;
        }
        if (dns2 != null && dns2.isEmpty()) {
            dns2 = null;
        }
        if (dns2 == null) {
            devInfo.setDnsAddr(dns1);
        } else if (dns1 == null) {
            devInfo.setDnsAddr(dns2);
        } else {
            devInfo.setDnsAddr(dns1 + "," + dns2);
        }

        // Only the exact value 1 means manual. A missing key defaults to 0, and any other value
        // also reads as DHCP.
        final boolean isManual =
            Settings.System.getInt(mContentResolver, ETHERNET_USE_STATIC_IP, 0/*default:dhcp*/) ==
                                      1/*ethernet_use_static_ip: 1(manual)*/;
        devInfo.setConnectMode(isManual ? EthernetDevInfo.ETH_CONN_MODE_MANUAL : EthernetDevInfo.ETH_CONN_MODE_DHCP);
        return devInfo;
    }

    @Override
    public void updateEthDevInfo(EthernetDevInfo ethConfig) {
        // The getters return "" for unset fields, so those keys are written as empty strings
        // rather than left untouched.
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_IP     , ethConfig.getIpAddress());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_NETMASK, ethConfig.getNetMask());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_GATEWAY, ethConfig.getRouteAddr());
        // Splitting "" yields one empty element, so both DNS keys become "". In "a,b,c" the third
        // entry is dropped, and entries are not trimmed, so "a, b" stores " b".
        final String[] dnsAddrs = ethConfig.getDnsAddr().split(",");
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS1, dnsAddrs.length>0 ? dnsAddrs[0] : "");
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS2, dnsAddrs.length>1 ? dnsAddrs[1] : "");
        final String connectMode = ethConfig.getConnectMode();
        // Written as 1 for manual and 0 otherwise. An unset mode reads as DHCP, so it stores 0.
        Settings.System.putInt(mContentResolver, ETHERNET_USE_STATIC_IP, EthernetDevInfo.ETH_CONN_MODE_MANUAL.equals(connectMode) ? 1 : 0);
    }

    @Override
    public int getEthState() {
        // we consider that ethState has been enabled
        // when we have selected an ethernet device and
        // enabled it. Otherwise, we think it's disabled.
        //
        //     ethState      ethIfaceName
        // ------------------------------
        // ETH_STATE_ENABLED != null
        // ETH_STATE_DISABLED == null
        //
        final String ethIfaceName = getEthernetIfaceName();
        // A null or empty interface name means disabled, and the setting is not read at all.
        if (ethIfaceName==null || ethIfaceName.isEmpty()) {
            return ETH_STATE_DISABLED;
        }

        // This key lives in Settings.Secure, unlike the Settings.System keys above. A missing
        // value defaults to 1, so a present interface with no setting counts as enabled.
        final int ethernetOn = Settings.Secure.getInt(mContentResolver, ETHERNET_ON, 1);
        return ethernetOn==1 ? ETH_STATE_ENABLED : ETH_STATE_DISABLED;
    }

    @Override
    public void setEthEnabled(boolean enabled) {
        // The service's boolean result is discarded. A reflective failure surfaces as a
        // RuntimeException.
        setEthernetEnabled(enabled);
    }
}
