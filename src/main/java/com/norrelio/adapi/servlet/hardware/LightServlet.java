/*
 * Exposes the device's named lights over HTTP. GET lists each light with a usable id and name,
 * together with its current parameters, its supported modes and any saved parameters. POST picks
 * lights by name and/or id, applies brightness, color and mode to them, and replies with what was
 * applied to each one. Loopback requests skip the access-token check, but every other request
 * needs a valid token. init must run first because it fetches the lights manager that both
 * handlers use, and toJsonParameters with lightModeToString turns the Bundle keys "brightness",
 * "color" and "mode" into JSON.
 */
package com.norrelio.adapi.servlet.hardware;

import android.graphics.Color;
import android.os.Bundle;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.lights.NamedLightCompat;
import com.norrelio.compat.lights.NamedLightsManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightServlet extends AdapiServlet {

	private NamedLightsManagerCompat mNamedLightsManagerCompat;

	@Override
	public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		mNamedLightsManagerCompat = NamedLightsManagerCompat.getInstance(serverContext);
	}

	/**
	 * Copies parameters into json, creating the object when json is null; when parameters is null
	 * it returns json as given, which may be null. A key is written only when it carries a value:
	 * brightness when it is not NaN, color when it is nonzero after the alpha is dropped, and mode
	 * when it has a known name. For example, color 0xFF00FF80 is written as "#00ff80", and pure
	 * black is never written.
	 */
	private static JSONObject toJsonParameters(Bundle parameters, JSONObject json) throws Exception {
		if (parameters == null) {
			return json;
		}
		float brightness = parameters.getFloat("brightness", Float.NaN) ;
		// Masking drops the alpha byte, so the value formats as six hex digits of RGB.
		int color = parameters.getInt("color", 0) & 0x00ffffff;
		int mode = parameters.getInt("mode", 0);

		String colorString = String.format("#%06x", color);
		String modeStrng = lightModeToString(mode);
		if (json == null) json = new JSONObject();
		if (!Float.isNaN(brightness)) json.put("brightness", brightness);
		if (color != 0) json.put("color", colorString);
		if (modeStrng != null) json.put("mode", modeStrng);
		return json;
	}

	/**
	 * Lights with id -1 or a null name are skipped, so the array can be shorter than the manager's
	 * list.
	 */
	private void doGet(NorreLioRequest request) throws Exception {
		NamedLightCompat[] namedLightCompats = mNamedLightsManagerCompat.getLightsEx();
		JSONArray jsonLightArray = new JSONArray();
		for (NamedLightCompat namedLightCompat : namedLightCompats) {
			int id = namedLightCompat.getId();
			String name = namedLightCompat.getName();
			if (id == -1 || name == null) continue;
			JSONObject jsonLight = new JSONObject();
			// The object goes into the array before it is filled; the array holds the reference,
			// so the later puts still show up in the reply.
			jsonLightArray.put(jsonLight);

			jsonLight.put("id", id);
			jsonLight.put("name", name);

			toJsonParameters(namedLightCompat.getCurrentParameters(), jsonLight);

			BitSet bitSet = namedLightCompat.getSupportedLightModes();

			JSONArray jsonAvailableModes = new JSONArray();
			// Walks only the set bits; a set bit with no known mode name is left out of
			// availableModes.
			for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
				String lightModeString = lightModeToString(i);
				if (lightModeString != null) {
					jsonAvailableModes.put(lightModeString);
				}
			}
			jsonLight.put("availableModes", jsonAvailableModes);
			// putOpt leaves the key out when toJsonParameters returns null, which happens when the
			// light has no saved parameters.
			jsonLight.putOpt("savedParameters", toJsonParameters(namedLightCompat.getSavedParameters(), null));
		}
		request.reply(jsonLightArray);
	}

	private void doPost(NorreLioRequest request) throws Exception {
		JSONObject params = request.params;
		if (!params.has("id") && !params.has("name")){
			request.reply("error", "neither id nor name is specified");
			return;
		}

		// Name matches come first, then the id lookup is appended unless a name match already has
		// that id, so the same light is not handled twice. A lookup that throws is ignored, and if
		// nothing is found the reply is an empty array.
		JSONArray jsonLightArray = new JSONArray();
		List<NamedLightCompat> nlcList = new ArrayList<>();
		if (params.has("name")) {
			try {
				String name = params.getString("name");
				NamedLightCompat[] namedLightCompats = mNamedLightsManagerCompat.getLightsByNameEx(name);
				nlcList.addAll(Arrays.asList(namedLightCompats));
			} catch (Exception e1) {
			}
		}

		if (params.has("id")) {
			try {
				int id = params.getInt("id");
				boolean found = false;
				for (NamedLightCompat nlc : nlcList) {
					if (nlc.getId() == id) {
						found = true;
						break;
					}
				}

				if (!found) {
					nlcList.add(mNamedLightsManagerCompat.getLightEx(id));
				}
			} catch (Exception e2) {
			}
		}

		if (nlcList.isEmpty()) {
			request.reply(jsonLightArray);
			return;
		}

		Bundle parameters = new Bundle();
		Bundle parametersWithMode = null;
		// mode implied by brightness/color when no explicit mode is given (1 = on, 5 = off)
		int implicitMode = 0;

		if (params.has("brightness")) {
			try{
				// Brightness is capped at 1.0. A negative value is neither stored nor used to
				// imply a mode, 0 implies off and anything above 0 implies on.
				float brightness = Math.min(1.0f, (float) params.getDouble("brightness"));
				if (brightness >= 0) {
					parameters.putFloat("brightness", brightness);
				}
				if (brightness == 0) {
					implicitMode = NamedLightCompat.LIGHT_MODE_OFF;
				} else if (brightness > 0) {
					implicitMode = NamedLightCompat.LIGHT_MODE_ON;
				}
			} catch (Exception e) { }
		}

		if (params.has("color")) {
			try{
				// Color 0 implies off and overrides any mode implied by brightness, while a
				// nonzero color implies on only if brightness set no mode. For example, brightness
				// 0.5 with color "#000000" gives off, and the color itself is not stored.
				int color = Color.parseColor(params.getString("color")) & 0x00ffffff;
				if (color != 0) {
					parameters.putInt("color", color);
				}
				if (color == 0) {
					implicitMode = NamedLightCompat.LIGHT_MODE_OFF;
				} else if (implicitMode == 0) {
					implicitMode = NamedLightCompat.LIGHT_MODE_ON;
				}
			} catch (Exception e) { }
		}

		if (params.has("mode")) {
			try{
				int mode = 0;
				String modeString = params.getString("mode");
				switch (modeString) {
					case "on":
						mode = NamedLightCompat.LIGHT_MODE_ON;
						break;
					case "flash":
						mode = NamedLightCompat.LIGHT_MODE_FLASH;
						break;
					case "slowblink":
						mode = NamedLightCompat.LIGHT_MODE_SLOWBLINK;
						break;
					case "fastblink":
						mode = NamedLightCompat.LIGHT_MODE_FASTBLINK;
						break;
					case "off":
						mode = NamedLightCompat.LIGHT_MODE_OFF;
						break;
					case "pacs_data":
						mode = NamedLightCompat.LIGHT_MODE_PACS_DATA;
						break;
					case "pacs_led":
						mode = NamedLightCompat.LIGHT_MODE_PACS_LED;
						break;
					case "pacs_led1":
						mode = NamedLightCompat.LIGHT_MODE_PACS_LED1;
						break;
					case "pacs_led2":
						mode = NamedLightCompat.LIGHT_MODE_PACS_LED2;
						break;
					default:
						break;
				}
				if (mode != 0) {
					parameters.putInt("mode", mode);
				}
			} catch (Exception e) { }
			// Any "mode" key cancels the implied mode, even one with an unknown value or a value
			// that fails to parse.
			implicitMode = 0;
		}

		// With evalOnly the reply shows what would be applied but nothing is set; persistent saves
		// only after the parameters are set.
		boolean evalOnly = params.optBoolean("evalOnly", false);
		boolean save = params.optBoolean("persistent", false);

		for (NamedLightCompat nlc : nlcList) {
			Bundle parametersToApply = parameters;
			// An implied mode is added only for lights that are now plainly on or off and in a
			// different mode. Other lights get the base parameters with their mode untouched.
			if (implicitMode != 0) {
				try {
					Bundle currentParameters = nlc.getCurrentParameters();
					int currentMode = currentParameters.getInt("mode", 0);
					// only switch lights that are plainly on or off
					if (currentMode == NamedLightCompat.LIGHT_MODE_OFF || currentMode == NamedLightCompat.LIGHT_MODE_ON) {
						if (currentMode != implicitMode) {
							if (parametersWithMode == null) {
								// Made once on first need and shared by every light that switches;
								// a copy is used so the base Bundle stays free of a mode for the
								// other lights.
								parametersWithMode = new Bundle(parameters);
								parametersWithMode.putInt("mode", implicitMode);
							}
							parametersToApply = parametersWithMode;
						} else {
							parametersToApply = parameters;
						}
					}
				} catch (Exception e) { }
			}

			if (!evalOnly) {
				nlc.setCurrentParameters(parametersToApply);
				if (save) {
					nlc.saveCurrentParameters();
				}
			}

			// The reply echoes the parameters chosen for this light, not values read back from it.
			JSONObject jsonLight = new JSONObject().put("id", nlc.getId()).put("name", nlc.getName());
			toJsonParameters(parametersToApply, jsonLight);
			jsonLightArray.put(jsonLight);
		}
		request.reply(jsonLightArray);
	}

	@Override
	public final void handleRequest(AdapiServlet.NorreLioRequest request) throws Exception {
		// Loopback callers skip the token check.
		if (!request.isLoopback() && !this.verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("error", "ACCESSVIOLATION");
			return;
		}

		String method = request.request.getMethod();
		switch (method)
		{
			case "GET":
				doGet(request);
				break;
			case "POST":
				doPost(request);
				break;
			default:
				throw new ServletException("Method " + method + " not supported.");
		}
	}


	/**
	 * Returns null for any constant not listed, which the callers take as a sign to leave the mode
	 * out.
	 */
	private static String lightModeToString(int lightMode) {
		switch (lightMode) {
			case NamedLightCompat.LIGHT_MODE_ON:
				return "on";
			case NamedLightCompat.LIGHT_MODE_FLASH:
				return "flash";
			case NamedLightCompat.LIGHT_MODE_SLOWBLINK:
				return "slowblink";
			case NamedLightCompat.LIGHT_MODE_FASTBLINK:
				return "fastblink";
			case NamedLightCompat.LIGHT_MODE_OFF:
				return "off";
			case NamedLightCompat.LIGHT_MODE_PACS_DATA:
				return "pacs_data";
			case NamedLightCompat.LIGHT_MODE_PACS_LED:
				return "pacs_led";
			case NamedLightCompat.LIGHT_MODE_PACS_LED1:
				return "pacs_led1";
			case NamedLightCompat.LIGHT_MODE_PACS_LED2:
				return "pacs_led2";
		}
		return null;
	}
}
