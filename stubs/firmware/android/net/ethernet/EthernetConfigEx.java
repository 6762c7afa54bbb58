/*
 * Stand-in for the device firmware's framework extension android.net.ethernet.EthernetConfigEx:
 * the firmware's Ethernet configuration (IP configuration, key management, 802.1X enterprise
 * config). Members that EthernetConfigCompat calls only; it keeps what is set and returns it.
 */
package android.net.ethernet;

import android.net.IpConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.util.BitSet;

public class EthernetConfigEx {
    private IpConfiguration mIpConfiguration;
    private BitSet mAllowedKeyManagement;
    private WifiEnterpriseConfig mEnterpriseConfig;

    public IpConfiguration getIpConfiguration() {
        return mIpConfiguration;
    }

    public void setIpConfiguration(IpConfiguration ipConfiguration) {
        mIpConfiguration = ipConfiguration;
    }

    public BitSet getAllowedKeyManagement() {
        return mAllowedKeyManagement;
    }

    public void setAllowedKeyManagement(BitSet allowedKeyManagement) {
        mAllowedKeyManagement = allowedKeyManagement;
    }

    public WifiEnterpriseConfig getEnterpriseConfig() {
        return mEnterpriseConfig;
    }

    public void setEnterpriseConfig(WifiEnterpriseConfig enterpriseConfig) {
        mEnterpriseConfig = enterpriseConfig;
    }
}
