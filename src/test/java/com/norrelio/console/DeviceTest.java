package com.norrelio.console;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.ISignageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The app boots as the device runner boots it, until its service is ready. */
@RunWith(Device.Runner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowDeviceFeatures.class, ShadowGlobalProxy.DevicePolicy.class,
		ShadowGlobalProxy.Connectivity.class})
public class DeviceTest {

	@Test
	public void bootsUntilTheServiceIsReady() throws Exception {
		ShadowLog.stream = System.out;
		Device.boot();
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
		boolean ready = false;
		for (int i = 0; i < 600 && !ready; i++) {
			Device.idle(100);
			ready = service[0] != null && service[0].isServiceReady();
		}
		assertTrue(ready);
	}
}
