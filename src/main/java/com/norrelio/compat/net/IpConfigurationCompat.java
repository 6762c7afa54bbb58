/*
 * Mirrors the platform IP configuration as four public fields that callers edit in place, and
 * converts in both directions. The Object constructor copies the platform enums by name and wraps
 * any nested static IP or proxy object. getIpConfiguration goes the other way, building a new
 * platform object on each call and unwrapping the nested wrappers. toString prints through that
 * same conversion.
 */
package com.norrelio.compat.net;

import android.net.IpConfiguration;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;

/**
 * Mutable holder mirroring the hidden {@link android.net.IpConfiguration IpConfiguration}. The
 * enums map to the platform ones by name.
 */
public class IpConfigurationCompat {
    /**
     * Constant names must match IpConfiguration.IpAssignment, because both directions convert with
     * valueOf(name()), which throws IllegalArgumentException on an unknown name.
     */
    public enum IpAssignment {
        STATIC, DHCP, UNASSIGNED
    }

    /**
     * Mapped by name in the same way as IpAssignment, so PAC here becomes
     * IpConfiguration.ProxySettings.PAC.
     */
    public enum ProxySettings {
        NONE, STATIC, UNASSIGNED, PAC
    }

    public IpAssignment ipAssignment = IpAssignment.UNASSIGNED;
    public ProxySettings proxySettings = ProxySettings.UNASSIGNED;
    /**
     * Null means there is no static configuration, and conversion passes null through.
     */
    public StaticIpConfigurationCompat staticIpConfiguration = null;
    public ProxyInfoCompat httpProxy = null;

    public IpConfigurationCompat() {
    }

    /**
     * Arguments are stored as given. A null enum makes getIpConfiguration throw
     * NullPointerException at name().
     */
    public IpConfigurationCompat(IpAssignment ipAssignment, ProxySettings proxySettings,
                                 StaticIpConfigurationCompat staticIpConfiguration,
                                 ProxyInfoCompat httpProxy) {
        this.ipAssignment = ipAssignment;
        this.proxySettings = proxySettings;
        this.staticIpConfiguration = staticIpConfiguration;
        this.httpProxy = httpProxy;
    }

    /**
     * @param ipConfiguration Object of type {@link android.net.IpConfiguration IpConfiguration}
     */
    public IpConfigurationCompat(Object ipConfiguration) {
        // Throws ClassCastException for any other type.
        final IpConfiguration config = (IpConfiguration) ipConfiguration;
        ipAssignment = IpAssignment.valueOf(config.ipAssignment.name());
        proxySettings = ProxySettings.valueOf(config.proxySettings.name());
        // Nested wrappers are built only for values that are present. Otherwise the fields keep
        // their null initial values.
        if (config.staticIpConfiguration != null) {
            staticIpConfiguration = new StaticIpConfigurationCompat(config.staticIpConfiguration);
        }
        if (config.httpProxy != null) {
            httpProxy = new ProxyInfoCompat(config.httpProxy);
        }
    }

    /**
     * Builds a new {@link android.net.IpConfiguration IpConfiguration} from the fields
     */
    public Object getIpConfiguration() {
        return new IpConfiguration(
                IpConfiguration.IpAssignment.valueOf(ipAssignment.name()),
                IpConfiguration.ProxySettings.valueOf(proxySettings.name()),
                (staticIpConfiguration != null)
                        ? (StaticIpConfiguration) staticIpConfiguration.getStaticIpConfiguration() : null,
                (httpProxy != null) ? (ProxyInfo) httpProxy.getProxyInfo() : null);
    }

    /**
     * The platform's text for the same configuration
     */
    @Override
    public String toString() {
        // Builds a platform object only to print it, so it fails in the same cases that
        // getIpConfiguration does.
        return getIpConfiguration().toString();
    }
}
