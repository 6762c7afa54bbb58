/*
 * Stand-in for the device's Ethernet service behind the "ethernet" system service
 * (android.net.EthernetManager): one interface, eth0, whose IP configuration keeps what is set.
 */
package com.norrelio.console;

import android.net.IEthernetManager;
import android.net.IpConfiguration;

public class EthernetServiceStandIn extends IEthernetManager.Default {
	private IpConfiguration mConfiguration = new IpConfiguration();

	@Override
	public String[] getAvailableInterfaces() {
		return new String[] {"eth0"};
	}

	@Override
	public synchronized IpConfiguration getConfiguration(String iface) {
		return new IpConfiguration(mConfiguration);
	}

	@Override
	public synchronized void setConfiguration(String iface, IpConfiguration configuration) {
		mConfiguration = new IpConfiguration(configuration);
	}
}
