/*
 * Stand-in for the device's "named_lights" system service (the firmware's NamedLightsManagerEx):
 * two lights that keep the parameters set on them and return them.
 */
package com.norrelio.console;

import android.lights.NamedLightEx;
import android.lights.NamedLightsManagerEx;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class NamedLightsStandIn implements NamedLightsManagerEx {

	public static class Light implements NamedLightEx {
		private final int mId;
		private final String mName;
		private Bundle mCurrent = new Bundle();
		private Bundle mSaved = new Bundle();

		Light(int id, String name) {
			mId = id;
			mName = name;
			mCurrent.putInt("color", 0xFFFFFF);
			mCurrent.putFloat("brightness", 0f);
			mCurrent.putInt("mode", 5);
		}

		public int getId() { return mId; }
		public String getName() { return mName; }
		public synchronized Bundle getCurrentParameters() { return new Bundle(mCurrent); }
		public synchronized void setCurrentParameters(Bundle parameters) { mCurrent.putAll(parameters); }

		public synchronized void setColor(int argb) {
			mCurrent.putInt("color", argb & 0xFFFFFF);
			mCurrent.putFloat("brightness", (argb >>> 24) / 255f);
			mCurrent.putInt("mode", (argb >>> 24) == 0 ? 5 : 1);
		}

		public synchronized Bundle getSavedParameters() { return new Bundle(mSaved); }
		public synchronized void saveCurrentParameters() { mSaved = new Bundle(mCurrent); }
		public synchronized void restoreCurrentParameters() { mCurrent = new Bundle(mSaved); }
		public String[] getSupportedParameters() { return new String[] {"color", "brightness", "mode"}; }

		public BitSet getSupportedLightModes() {
			BitSet modes = new BitSet();
			modes.set(1);
			modes.set(5);
			return modes;
		}
	}

	private final Light[] mLights = {new Light(0, "front"), new Light(1, "back")};

	public NamedLightEx getLightEx(int id) {
		return (id >= 0 && id < mLights.length) ? mLights[id] : null;
	}

	public NamedLightEx[] getLightsEx() {
		return mLights.clone();
	}

	public NamedLightEx[] getLightsByNameEx(String name) {
		List<NamedLightEx> lights = new ArrayList<>();
		for (Light light : mLights) {
			if (light.getName().equals(name)) lights.add(light);
		}
		return lights.toArray(new NamedLightEx[0]);
	}
}
