package com.norrelio.console;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** A device of a variant: its factoryDefaults value selects the variant's policy preset. */
@Device.Property(name = "ro.adapi.factoryDefaults", value = "ViewSonic")
public class VariantTest extends BootedDevice {

	/** ViewSonic takes the OEM preset, which forbids remote management. */
	@Test
	public void factoryDefaultsSelectThePolicyPreset() throws Exception {
		assertEquals("[\"ViewSonic\"]", new JSONObject(adapi("GET", "/v2/system/playerInfo", null).substring(4))
				.getJSONArray("factoryDefaults").toString());
		JSONObject policy = new JSONObject(adapi("GET", "/v2/service/policy", null).substring(4));
		assertEquals("POLICY_STATE_ENABLED", policy.getString("deviceManagement"));
		assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("remoteManagement"));
	}
}
