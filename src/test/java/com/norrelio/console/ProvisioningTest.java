package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The setup wizard at boot: it has the device provisioned as device owner, or steps aside when it is. */
public class ProvisioningTest extends BootedDevice {
	private static final String PROVISION = "act=android.app.action.PROVISION_MANAGED_DEVICE";

	/** Each test boots its own device. */
	@Before
	@Override
	public void bootDevice() {
	}

	private void boot(boolean provisioned) throws Exception {
		if (!provisioned) System.setProperty("device.provisioned", "false");
		try {
			super.bootDevice();
		} finally {
			System.clearProperty("device.provisioned");
		}
	}

	private static void assertWizardDoneAndServing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(app.getPackageName()));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(((SignageServiceApp) app).getSetupWizardComponent()));
		assertTrue(adapi("GET", "/v2/system/modelInfo", null).startsWith("200 {"));
	}

	/** An unprovisioned device: the wizard starts the provisioning app, the app becomes device owner, then serves. */
	@Test
	public void unprovisionedDeviceIsProvisionedByTheWizardThenServes() throws Exception {
		List<String> lines = SessionTest.printed();
		boot(false);
		assertTrue(SessionTest.started(lines, PROVISION));
		assertWizardDoneAndServing();
	}

	/** A provisioned device: the wizard steps aside without provisioning. */
	@Test
	public void provisionedDeviceSkipsTheWizard() throws Exception {
		List<String> lines = SessionTest.printed();
		boot(true);
		assertFalse(SessionTest.started(lines, PROVISION));
		assertWizardDoneAndServing();
	}

	/** A cancelled provisioning: device management and the signage service are turned off, and nothing serves. */
	@Test
	public void cancelledProvisioningTurnsTheSignageServiceOff() throws Exception {
		SignageServiceApp app = (SignageServiceApp) RuntimeEnvironment.getApplication();
		System.setProperty("device.provisioned", "false");
		System.setProperty("device.provisioning", "cancel");
		try {
			Device.boot();
			waitFor(() -> app.getServicePolicy().isDisabled("signageService"), 30000);
		} finally {
			System.clearProperty("device.provisioned");
			System.clearProperty("device.provisioning");
		}
		assertTrue(app.getServicePolicy().isDisabled("deviceManagement"));
		assertFalse(app.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(app.getPackageName()));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SignageService.class)));
	}
}
