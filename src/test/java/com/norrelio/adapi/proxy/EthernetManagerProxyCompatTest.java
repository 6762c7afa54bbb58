/*
 * Checks that EthernetManagerProxy writes a manual Ethernet setting into a static IpConfiguration
 * and reads the same fields back. The proxy is obtained for an application whose "ethernet" system
 * service is a real EthernetManager over an in-memory service. That service holds one
 * IpConfiguration, which setConfiguration replaces and getConfiguration returns, so the test can
 * inspect exactly what the proxy wrote.
 */
package com.norrelio.adapi.proxy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.EthernetManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** A static Ethernet setting goes to the platform's IpConfiguration and reads back the same. */
@RunWith(RobolectricTestRunner.class)
public class EthernetManagerProxyCompatTest {

	/** Plain stand-in for the "ethernet" service: one interface, keeps what is set. */
	private static class FakeEthernetService extends IEthernetManager.Default {
		/**
		 * Starts as a default IpConfiguration and is replaced whole on each set, whatever
		 * interface is named.
		 */
		IpConfiguration config = new IpConfiguration();

		/**
		 * Reports a single interface. The getter and setter ignore the interface name they are
		 * given.
		 */
		@Override public String[] getAvailableInterfaces() { return new String[] {"eth0"}; }
		@Override public IpConfiguration getConfiguration(String iface) { return config; }
		@Override public void setConfiguration(String iface, IpConfiguration c) { config = c; }
	}

	@Test
	public void convertsStaticAddressNetmaskAndGateway() {
		Application app = RuntimeEnvironment.getApplication();
		FakeEthernetService service = new FakeEthernetService();
		// Registered on the base context, so a lookup of "ethernet" through the application
		// returns this manager over the fake service.
		Shadow.<ShadowContextImpl>extract(app.getBaseContext())
				.setSystemService("ethernet", new EthernetManager(app, service));
		EthernetManagerProxy proxy = EthernetManagerProxy.getInstance(app);

		EthernetDevInfo in = new EthernetDevInfo();
		in.setConnectMode(EthernetDevInfo.ETH_CONN_MODE_MANUAL);
		in.setIpAddress("192.168.10.20");
		in.setNetMask("255.255.255.0");
		in.setRouteAddr("192.168.10.1");
		proxy.updateEthDevInfo(in);
		assertEquals(IpConfiguration.IpAssignment.STATIC, service.config.ipAssignment);
		assertEquals("192.168.10.20/24", service.config.staticIpConfiguration.ipAddress.toString());

		EthernetDevInfo out = proxy.getSavedEthConfig();
		assertEquals(EthernetDevInfo.ETH_CONN_MODE_MANUAL, out.getConnectMode());
		assertEquals("192.168.10.20", out.getIpAddress());
		assertEquals("255.255.255.0", out.getNetMask());
		assertEquals("192.168.10.1", out.getRouteAddr());
	}
}
