package com.norrelio.compat.net;

import android.content.Context;
import android.net.EthernetManager;
import android.net.IpConfiguration;

/**
 * Compat wrapper for the hidden {@link android.net.EthernetManager EthernetManager} ("ethernet"
 * service). It works on one interface: the first available one, else "eth0".
 */
public class EthernetManagerCompat {
    private final EthernetManager mEthernetManager;

    /**
     * Returns null when the ethernet service is absent.
     */
    public static EthernetManagerCompat getInstance(Context context) {
        EthernetManager ethernetManager = (EthernetManager) context.getSystemService("ethernet");
        if (ethernetManager == null) {
            return null; /* no ethernet manager */
        }
        return new EthernetManagerCompat(ethernetManager);
    }

    private EthernetManagerCompat(EthernetManager ethernetManager) {
        mEthernetManager = ethernetManager;
    }

    private String getInterface() {
        String[] interfaces = mEthernetManager.getAvailableInterfaces();
        return (interfaces != null && interfaces.length > 0) ? interfaces[0] : "eth0";
    }

    /**
     * Never null. Only the IP configuration comes from the platform; key management and the
     * enterprise config keep the defaults of a new EthernetConfigCompat.
     */
    public EthernetConfigCompat getConfiguration() {
        EthernetConfigCompat config = new EthernetConfigCompat();
        config.ipConfiguration = new IpConfigurationCompat(mEthernetManager.getConfiguration(getInterface()));
        return config;
    }

    /**
     * Writes the IP configuration of <code>config</code> to the interface.
     */
    public void setConfiguration(EthernetConfigCompat config) {
        mEthernetManager.setConfiguration(getInterface(),
                (IpConfiguration) config.ipConfiguration.getIpConfiguration());
    }

    /**
     * See {@link android.net.EthernetManager#isAvailable() isAvailable()}
     */
    public boolean isAvailable() {
        return mEthernetManager.isAvailable();
    }
}
