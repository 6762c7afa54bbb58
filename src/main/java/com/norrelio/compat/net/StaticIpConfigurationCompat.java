package com.norrelio.compat.net;

import android.net.LinkAddress;
import android.net.StaticIpConfiguration;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder mirroring the hidden {@link android.net.StaticIpConfiguration StaticIpConfiguration}.
 * Its public fields are copied in from one and out to a new one.
 */
public class StaticIpConfigurationCompat {
    public LinkAddressCompat ipAddress = null;
    public InetAddress gateway = null;
    public final List<InetAddress> dnsServers = new ArrayList<>();
    public String domains = null;

    public StaticIpConfigurationCompat() {
    }

    /**
     * @param staticIpConfiguration Object of type {@link android.net.StaticIpConfiguration StaticIpConfiguration}
     */
    public StaticIpConfigurationCompat(Object staticIpConfiguration) {
        final StaticIpConfiguration config = (StaticIpConfiguration) staticIpConfiguration;
        if (config.ipAddress != null) {
            ipAddress = new LinkAddressCompat(config.ipAddress);
        }
        gateway = config.gateway;
        dnsServers.addAll(config.dnsServers);
        domains = config.domains;
    }

    /**
     * Builds a new {@link android.net.StaticIpConfiguration StaticIpConfiguration} from the fields
     */
    public Object getStaticIpConfiguration() {
        final StaticIpConfiguration config = new StaticIpConfiguration();
        config.ipAddress = (ipAddress != null) ? (LinkAddress) ipAddress.getLinkAddress() : null;
        config.gateway = gateway;
        config.dnsServers.addAll(dnsServers);
        config.domains = domains;
        return config;
    }
}
