package com.norrelio.console;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.ISignageService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app boots as the device runner boots it, until its service is ready and serves. */
public class DeviceTest extends BootedDevice {

	@Test
	public void bootsUntilTheServiceIsReadyAndServes() throws Exception {
		ISignageService[] service = new ISignageService[1];
		RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), SignageService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service[0] = ISignageService.Stub.asInterface(binder);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		waitFor(() -> service[0] != null, 5000);
		assertTrue(service[0].isServiceReady());
		assertTrue(adapi("GET", "/v2/system/modelInfo", null).startsWith("200 {"));
	}
}
