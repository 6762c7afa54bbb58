package com.norrelio.console;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: the device policy service's part in provisioning. As on a device, managed
 * provisioning is allowed while the device has no owner yet (-Ddevice.provisioned=false).
 */
@Implements(DevicePolicyManager.class)
public class ShadowProvisioning extends ShadowGlobalProxy.DevicePolicy {
	@Implementation
	protected boolean isProvisioningAllowed(String action) {
		return getDeviceOwner() == null;
	}
}
