/*
 * Exercises DeviceAdmin while Robolectric reports the app's DeviceAdmin.Receiver as device owner.
 * The tests cover lock-task packages, the recommended global proxy, and delivery of a receiver
 * broadcast to registered callbacks. setUp sets the owner first and only then builds a fresh
 * DeviceAdmin for each test. The proxy test relies on the two ShadowGlobalProxy shadows named in
 * @Config.
 */
package com.norrelio.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.console.ShadowGlobalProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The app as device owner, through DeviceAdmin as its services use it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGlobalProxy.DevicePolicy.class, ShadowGlobalProxy.Connectivity.class})
public class DeviceAdminTest {

    private Application mApp;
    private DevicePolicyManager mDevicePolicyManager;
    private DeviceAdmin mDeviceAdmin;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mDevicePolicyManager = mApp.getSystemService(DevicePolicyManager.class);
        // Set before the DeviceAdmin is built, so the instance sees the app as device owner from
        // the start. The component must be the same one the lock-task test later queries.
        shadowOf(mDevicePolicyManager).setDeviceOwner(new ComponentName(mApp, DeviceAdmin.Receiver.class));
        mDeviceAdmin = new DeviceAdmin(mApp);
    }

    @Test
    public void lockTaskPermittedPackagesAreAdded() {
        assertTrue(mDeviceAdmin.isDeviceOwnerApp());
        mDeviceAdmin.ensureLockTaskPermitted(new String[] {"com.norrelio.player"});
        // The second call repeats a package that is already permitted. The expected list holds it
        // once, in first-seen order, so the call must add only what is missing, neither replacing
        // nor duplicating entries.
        mDeviceAdmin.ensureLockTaskPermitted(new String[] {"com.norrelio.player", "com.example.app"});
        assertTrue(mDevicePolicyManager.isLockTaskPermitted("com.example.app"));
        // Arrays.asList equality compares by position, so the player package must stay ahead of
        // the package added later.
        assertEquals(Arrays.asList("com.norrelio.player", "com.example.app"),
                Arrays.asList(mDevicePolicyManager.getLockTaskPackages(
                        new ComponentName(mApp, DeviceAdmin.Receiver.class))));
    }

    @Test
    public void recommendedGlobalProxyReadsBack() {
        // The exclusion entry goes in as a List and must come back as a String array holding the
        // same single entry.
        mDeviceAdmin.setRecommendedGlobalProxy(new ProxyInfoCompat("proxy.local", 3128, Arrays.asList("localhost")));
        ProxyInfoCompat proxy = mDeviceAdmin.getRecommendedGlobalProxy();
        assertEquals("proxy.local", proxy.getHost());
        assertEquals(3128, proxy.getPort());
        assertArrayEquals(new String[] {"localhost"}, proxy.getExclusionList());
        // Setting null must leave no recommended proxy at all, so the getter returns null rather
        // than an empty proxy.
        mDeviceAdmin.setRecommendedGlobalProxy(null);
        assertNull(mDeviceAdmin.getRecommendedGlobalProxy());
    }

    @Test
    public void receiverHandsPasswordFailedToCallbacks() {
        // A one-element array lets the anonymous callback record the user it receives from inside
        // the inner class.
        UserHandle[] failed = new UserHandle[1];
        DeviceAdmin.Callbacks callbacks = new DeviceAdmin.Callbacks() {
            @Override
            public void onPasswordFailed(UserHandle user) {
                failed[0] = user;
            }
        };
        mDeviceAdmin.addCallbacks(callbacks);
        // The broadcast names the receiver component explicitly, so it is delivered without
        // intent-filter matching. It carries the user extra that the callback is expected to pass
        // on.
        mApp.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                .setComponent(new ComponentName(mApp, DeviceAdmin.Receiver.class))
                .putExtra(Intent.EXTRA_USER, Process.myUserHandle()));
        // Delivery is queued on the main looper. Idling it runs the receiver before the callbacks
        // are removed and the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        mDeviceAdmin.removeCallbacks(callbacks);
        assertEquals(Process.myUserHandle(), failed[0]);
    }
}
