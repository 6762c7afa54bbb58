/*
 * Implements the ethernet proxy on top of EthernetManagerCompat. It translates between the flat
 * string fields of EthernetDevInfo and the structured IpConfigurationCompat and
 * StaticIpConfigurationCompat objects. Reading maps a STATIC or DHCP assignment to a mode and
 * formats the address, mask, gateway and DNS as strings. Writing parses those strings back and
 * hands a newly built EthernetConfigCompat to the manager. When the manager is null, reads return
 * an empty info, writes do nothing and the state is unknown.
 */
package com.norrelio.adapi.proxy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.net.EthernetConfigCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.IpConfigurationCompat;
import com.norrelio.compat.net.LinkAddressCompat;
import com.norrelio.compat.net.NetworkUtilsCompat;
import com.norrelio.compat.net.StaticIpConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class EthernetManagerProxyCompat extends EthernetManagerProxy {
    private static final String TAG = "EthernetManagerProxyCompat";
    /**
     * With this set, every updateEthDevInfo logs the full configuration it writes.
     */
    private static final boolean DEBUG = true;

    /**
     * Obtained once in the constructor. It can be null, and each method checks for that before
     * using it.
     */
    private final EthernetManagerCompat mEthernetManagerCompat;

    public EthernetManagerProxyCompat(Context context) {
        mEthernetManagerCompat = EthernetManagerCompat.getInstance(context);
    }

    @Override
    public EthernetDevInfo getSavedEthConfig() {
        EthernetDevInfo devInfo = new EthernetDevInfo();
        EthernetManagerCompat manager = mEthernetManagerCompat;
        if (manager == null) {
            return devInfo;
        }
        EthernetConfigCompat config = manager.getConfiguration();
        IpConfigurationCompat ipConfiguration = config.ipConfiguration;
        // An assignment other than STATIC or DHCP leaves the mode unset, so getConnectMode reports
        // dhcp and no address fields are filled.
        switch (ipConfiguration.ipAssignment) {
        case STATIC: {
            devInfo.setConnectMode(EthernetDevInfo.ETH_CONN_MODE_MANUAL);

            StaticIpConfigurationCompat staticIpConfiguration = ipConfiguration.staticIpConfiguration;

            LinkAddressCompat link = staticIpConfiguration.ipAddress;
            if (link != null) {
                // An exception while formatting leaves both the address and the netmask empty
                // instead of failing the whole read.
                try {
                    InetAddress ip = link.getAddress();
                    int prefixLength = link.getPrefixLength();
                    // For IPv4 the prefix becomes a dotted mask, for example 24 becomes
                    // 255.255.255.0. For IPv6 the prefix length is kept as a decimal string such
                    // as "64". updateEthDevInfo accepts either form when writing.
                    if (ip instanceof Inet4Address) {
                        int inetmask = NetworkUtilsCompat.prefixLengthToNetmaskInt(prefixLength);
                        InetAddress netmask = NetworkUtilsCompat.intToInetAddress(inetmask);
                        devInfo.setIpAddress(ip.getHostAddress());
                        devInfo.setNetMask(netmask.getHostAddress());
                    } else { // ipv6
                        devInfo.setIpAddress(ip.getHostAddress());
                        devInfo.setNetMask(String.valueOf(prefixLength));
                    }
                } catch (Exception e) {
                }
            }

            InetAddress gateway = staticIpConfiguration.gateway;
            if (gateway != null) {
                try {
                    devInfo.setRouteAddr(gateway.getHostAddress());
                } catch (Exception e) {
                }
            }

            List<InetAddress> dnsServers = staticIpConfiguration.dnsServers;
            if (dnsServers != null) {
                try {
                    if (!dnsServers.isEmpty()) {
                        ArrayList<String> hostAddresses = new ArrayList<String>();
                        for (InetAddress dns : dnsServers) {
                            hostAddresses.add(dns.getHostAddress());
                        }
                        String dnsAddr = TextUtils.join(",", hostAddresses);
                        devInfo.setDnsAddr(dnsAddr);
                    }
                } catch (Exception e) {
                }
            }

            break;
        }

        case DHCP: {
            devInfo.setConnectMode(EthernetDevInfo.ETH_CONN_MODE_DHCP);
            break;
        }

        default: {
            // nop
            break;
        }
        }

        // The enterprise config is exposed only when the IEEE8021X key-management bit is set.
        // Otherwise it is cleared, even if the stored config holds one.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            devInfo.setEnterpriseConfig(config.enterpriseConfig);
        } else {
            devInfo.setEnterpriseConfig(null);
        }

        return devInfo;
    }

    @Override
    public void updateEthDevInfo(EthernetDevInfo devInfo) {
        EthernetManagerCompat manager = mEthernetManagerCompat;
        if (manager == null) {
            return;
        }

        // Proxy settings stay UNASSIGNED on every path. The assignment becomes STATIC or DHCP
        // below.
        IpConfigurationCompat.IpAssignment ipAssignment = IpConfigurationCompat.IpAssignment.UNASSIGNED;
        IpConfigurationCompat.ProxySettings proxySettings = IpConfigurationCompat.ProxySettings.UNASSIGNED;
        StaticIpConfigurationCompat staticIpConfig = null;
        // getConnectMode never returns null, so an unset mode takes the DHCP branch and no static
        // config is built.
        final String connectMode = devInfo.getConnectMode();
        if (EthernetDevInfo.ETH_CONN_MODE_MANUAL.equals(connectMode)) {
            ipAssignment = IpConfigurationCompat.IpAssignment.STATIC;
            staticIpConfig = new StaticIpConfigurationCompat();

            {
                String ip = devInfo.getIpAddress();
                String netmask = devInfo.getNetMask();
                // An address is set only when both ip and netmask are present. Otherwise the
                // static config carries no address. One that does not parse fails the update.
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(netmask)) {
                    // nop
                } else {
                    int prefixLength;
                    InetAddress address = NetworkUtilsCompat.numericToInetAddress(ip);
                    try {
                        prefixLength = Integer.parseInt(netmask);
                    } catch (Exception e) { // for ipv4
                        if (address instanceof Inet4Address) {
                            Inet4Address inetmaskAddress = (Inet4Address) NetworkUtilsCompat.numericToInetAddress(netmask);
                            prefixLength = NetworkUtilsCompat.netmaskToPrefixLength(inetmaskAddress);
                        } else {
                            throw e;
                        }
                    }
                    staticIpConfig.ipAddress = new LinkAddressCompat(address, prefixLength);
                }
            }

            // Unlike the address, a gateway that fails to parse is dropped silently and the update
            // continues.
            try {
                String gateway = devInfo.getRouteAddr();
                if (!TextUtils.isEmpty(gateway)) {
                    staticIpConfig.gateway = NetworkUtilsCompat.numericToInetAddress(gateway);
                }
            } catch (Exception e) {
            }

            {
                String dns = devInfo.getDnsAddr();
                if (TextUtils.isEmpty(dns)) {
                    // nop
                } else {
                    for (String ip : dns.split(",")) {
                        try {
                            if (!TextUtils.isEmpty(ip)) {
                                InetAddress address = NetworkUtilsCompat.numericToInetAddress(ip);
                                staticIpConfig.dnsServers.add(address);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            ipAssignment = IpConfigurationCompat.IpAssignment.DHCP;
        }

        IpConfigurationCompat ipConfig = new IpConfigurationCompat(ipAssignment, proxySettings, staticIpConfig, null);

        WifiEnterpriseConfigCompat enterpriseConfig = devInfo.getEnterpriseConfig();

        EthernetConfigCompat config = new EthernetConfigCompat();
        config.ipConfiguration = ipConfig;
        // IEEE8021X is set only when the info carries an enterprise config, which mirrors the
        // check in getSavedEthConfig.
        if (enterpriseConfig != null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig = enterpriseConfig;
        }

        if (DEBUG) Log.d(TAG, "setConfiguration: " + config.toString());
        manager.setConfiguration(config);
    }

    @Override
    public int getEthState() {
        if (mEthernetManagerCompat == null) {
            return ETH_STATE_UNKNOWN;
        }
        // Availability alone decides between enabled and disabled.
        if (mEthernetManagerCompat.isAvailable()) {
            return ETH_STATE_ENABLED;
        }

        return ETH_STATE_DISABLED;
    }

    /**
     * Does nothing on this backend, so the result of getEthState is not affected.
     */
    @Override
    public void setEthEnabled(boolean enabled) {
        // nop
    }

}
