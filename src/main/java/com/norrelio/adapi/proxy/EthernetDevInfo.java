/*
 * Holds one ethernet interface's settings as strings (interface name, address, netmask, gateway,
 * DNS and connection mode) plus an optional enterprise config. Every string getter returns ""
 * instead of null, so callers can test for emptiness without a null check. The connection mode
 * accepts only manual, dhcp or null, and reads back as dhcp unless manual was stored.
 */
package com.norrelio.adapi.proxy;

import com.norrelio.compat.net.WifiEnterpriseConfigCompat;

public class EthernetDevInfo {
    public static final String ETH_CONN_MODE_MANUAL = "manual";
    public static final String ETH_CONN_MODE_DHCP = "dhcp";
    private String m_ifname;
    private String m_ip;
    private String m_netmask;
    private String m_gateway;
    private String m_dns;
    private String m_mode;
    private WifiEnterpriseConfigCompat m_enterpriseConfig;


    public void setIfName(String ifname) {
        m_ifname = ifname;
    }

    public String getIfName() {
        return m_ifname==null ? "" : m_ifname;
    }

    public void setIpAddress(String ip) {
        m_ip = ip;
    }

    public String getIpAddress() {
        return m_ip==null ? "" : m_ip;
    }

    public void setNetMask(String netmask) {
        m_netmask = netmask;
    }

    public String getNetMask() {
        return m_netmask==null ? "" : m_netmask;
    }

    public void setRouteAddr(String gateway) {
        m_gateway = gateway;
    }

    public String getRouteAddr() {
        return m_gateway==null ? "" : m_gateway;
    }

    public void setDnsAddr(String dns) {
        m_dns = dns;
    }

    public String getDnsAddr() {
        return m_dns==null ? "" : m_dns;
    }

    /**
     * Only the two mode constants or null are stored, and the call returns true. Any other string,
     * for example "static", leaves the previous mode in place and returns false.
     */
    public boolean setConnectMode(String mode) {
        if (ETH_CONN_MODE_MANUAL.equals(mode) ||
            ETH_CONN_MODE_DHCP.equals(mode) ||
            mode==null) {
            m_mode = mode;
            return true;
        } else {
            return false;
        }
    }

    /**
     * An unset, null or dhcp mode all read as dhcp, so this never returns null.
     */
    public String getConnectMode() {
        return ETH_CONN_MODE_MANUAL.equals(m_mode) ? ETH_CONN_MODE_MANUAL : ETH_CONN_MODE_DHCP;
    }

    public void setEnterpriseConfig(WifiEnterpriseConfigCompat enterpriseConfig) {
        m_enterpriseConfig = enterpriseConfig;
    }

    public WifiEnterpriseConfigCompat getEnterpriseConfig() {
        return m_enterpriseConfig;
    }
}
