package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;

/** A device of a variant: its factoryDefaults value selects the variant's policy preset. */
@RunWith(VariantTest.Runner.class)
public class VariantTest extends BootedDevice {

	/** The device runner, on a device whose firmware names the ViewSonic variant. */
	public static class Runner extends Device.Runner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			sandbox.bootstrappedClass(ShadowSystemProperties.class).getMethod("override", String.class, String.class)
					.invoke(null, "ro.adapi.factoryDefaults", "ViewSonic");
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}
	}

	/** J33: ViewSonic takes the OEM preset, which forbids remote management. */
	@Test
	public void factoryDefaultsSelectThePolicyPreset() throws Exception {
		assertEquals("[\"ViewSonic\"]", new JSONObject(adapi("GET", "/v2/system/playerInfo", null).substring(4))
				.getJSONArray("factoryDefaults").toString());
		JSONObject policy = new JSONObject(adapi("GET", "/v2/service/policy", null).substring(4));
		assertEquals("POLICY_STATE_ENABLED", policy.getString("deviceManagement"));
		assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("remoteManagement"));
	}
}
