/*
 * Turns loosely shaped JSON content descriptions into intent-ready objects. Each resolver first
 * rejects empty input through isEmptyContent, then runs the object or one of its sub-objects
 * (overlay, bleAdvertising, nfcTag, screensaver) through an IntentUtil normalizer. It then calls
 * resolveContentDataInPlace on the result, or on each beacon, scan response or record, to expand
 * ${...} variables in data or uri and store the result under data. Only resolveContent also picks
 * a player target for bare content. The one-argument overloads pass a null context, which skips
 * variable expansion and the stored default-player lookup.
 */
package com.norrelio.console;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norrelio.android.IntentUtil;
import com.norrelio.util.AdapiStringLookup;

import org.apache.commons.text.StringSubstitutor;
import org.json.JSONArray;
import org.json.JSONObject;

class ContentUtil
{
	public static final String ACTION_PLAY = "com.norrelio.console.action.PLAY";
	public static final String CATEGORY_APP_PLAYER = "com.norrelio.console.category.APP_PLAYER";

	private static final String NORRELIO_PLAYER_PACKAGE = "com.norrelio.player";
	private static final String NORRELIO_SMIL_ACTIVITY = "com.norrelio.player.SmilActivity";

	@SuppressWarnings("SameParameterValue")
	private static String asString(Object o, String defaultValue)
	{
		// Returns the fallback for null, numbers, booleans and nested JSON, so only real string
		// values count as set.
		return (o instanceof String) ? (String)o : defaultValue;
	}

	public static JSONObject getContentFromJsonString(String jsonString)
	{
		try {
			// Malformed JSON or a normalizer failure both yield an empty object, which
			// isEmptyContent then treats as empty.
			return IntentUtil.normalizeIntentObject(new JSONObject(jsonString));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static boolean isEmptyContent(JSONObject contentObj)
	{
		if(contentObj == null || contentObj.length() == 0)
			return true;

		// A non-empty data or uri string makes content non-empty whatever package is named.
		// Example: {"packageName":"com.norrelio.player"} with no data or uri reaches the switch
		// and is empty, while adding "data":"a.smil" returns false here.
		if(!asString(contentObj.opt("data"), "").isEmpty() ||
		   !asString(contentObj.opt("uri"), "").isEmpty())
		{
			return false;
		}

		switch(asString(contentObj.opt("packageName"), ""))
		{
			// The built-in player package with no data or uri counts as empty, while any other
			// non-empty package name counts as content.
			case NORRELIO_PLAYER_PACKAGE:
				return true;
			case "":
				/* If data URI is not set and no action specified then content is empty */
				return asString(contentObj.opt("action"), "").isEmpty();
			default:
				return false;
		}
	}

	public static String resolveURL(String url, Context context)
	{
		if(url == null)
		{
			return null;
		}

		// Replaces ${...} variables using an AdapiStringLookup built from the context and
		// Uri::encode; text without variables comes back unchanged.
		StringSubstitutor sub = new StringSubstitutor(new AdapiStringLookup(context, Uri::encode));
		return sub.replace(url);
	}

	private static String resolveContentDataInPlace(JSONObject contentObj, Context context)
	{
		// Prefers a string data value and falls back to uri. The resolved value is written to
		// data, so a uri-only object gains a data key while uri keeps its raw text. Without a
		// context the raw value is returned and the object is not touched.
		String contentData = (contentObj != null) ? asString(contentObj.opt("data"), asString(contentObj.opt("uri"), null)) : null;
		if(contentData != null && context != null)
		{
			String resolvedUrl = resolveURL(contentData, context);

			if(resolvedUrl != null)
			{
				try {
					contentObj.putOpt("data", resolvedUrl);
					contentData = resolvedUrl;
				} catch(Exception e) { /* ignore */ }
			}
		}

		return contentData;
	}

	public static JSONObject resolveContent(JSONObject contentObj)
	{
		return resolveContent(contentObj, null);
	}

	public static JSONObject resolveContent(JSONObject contentObj, Context context)
	{
		try {
			// Emptiness is checked on the raw object before normalization, and empty input gives a
			// fresh empty object rather than null.
			if (isEmptyContent(contentObj))
				return new JSONObject();

			contentObj = IntentUtil.normalizeIntentObject(contentObj);

			String contentData = resolveContentDataInPlace(contentObj, context);

			// Only bare content, with data but no packageName, action or type, gets a target;
			// anything already addressed is returned normalized and resolved.
			if (contentData != null && !contentData.isEmpty() &&
			    contentObj.optString("packageName").isEmpty() &&
			    contentObj.optString("action").isEmpty() &&
			    contentObj.optString("type").isEmpty())
			{
				String appPlayer = "";
				if(context != null)
				{
					// The default player comes from the console's private settings; with no
					// context appPlayer stays empty and the built-in SMIL activity is used.
					SharedPreferences appSettings = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
					appPlayer = appSettings.getString("defaultPlayer", "");
				}

				if(appPlayer.isEmpty())
				{
					contentObj.put("packageName", NORRELIO_PLAYER_PACKAGE);
					contentObj.put("className", NORRELIO_SMIL_ACTIVITY);
					contentObj.put("action", Intent.ACTION_VIEW);
				}
				else
				{
					// A configured player is addressed by package, the PLAY action and the
					// APP_PLAYER category, with no class name set.
					contentObj.put("packageName", appPlayer);
					contentObj.put("action", ACTION_PLAY);

					JSONArray categoriesArray = contentObj.optJSONArray("categories");
					if(categoriesArray == null)
					{
						categoriesArray = new JSONArray();
						contentObj.put("categories", categoriesArray);
					}
					// The category is appended to any existing categories array, even if it is
					// already there.
					categoriesArray.put(CATEGORY_APP_PLAYER);
				}
			}

			return contentObj;
		} catch(Exception e) {
			// Any JSON or normalizer exception yields an empty object.
			return new JSONObject();
		}
	}

	public static JSONObject resolveOverlayContent(JSONObject contentObj)
	{
		return resolveOverlayContent(contentObj, null);
	}

	public static JSONObject resolveOverlayContent(JSONObject contentObj, Context context)
	{
		try {
			if (isEmptyContent(contentObj))
				return new JSONObject();

			contentObj = IntentUtil.normalizeOverlayObject(contentObj.optJSONObject("overlay"));

			// Emptiness is checked again on the normalized overlay, since a non-empty outer object
			// can still hold an empty overlay.
			if (isEmptyContent(contentObj))
				return new JSONObject();

			resolveContentDataInPlace(contentObj, context);

			return contentObj;
		} catch(Exception e) {
			return new JSONObject();
		}
	}

	public static JSONObject resolveBleAdvertising(JSONObject contentObj)
	{
		return resolveBleAdvertising(contentObj, null);
	}

	public static JSONObject resolveBleAdvertising(JSONObject contentObj, Context context)
	{
		try {
			if (isEmptyContent(contentObj))
				return new JSONObject();

			contentObj = IntentUtil.normalizeBleAdvertising(contentObj.optJSONObject("bleAdvertising"));

			JSONArray beaconsArray = contentObj.optJSONArray("beacons");
			if(beaconsArray != null)
			{
				for (int i = 0; i < beaconsArray.length(); i++)
				{
					JSONObject beaconObj = beaconsArray.optJSONObject(i);
					// A null entry or a missing scanResponse is passed on as null, which
					// resolveContentDataInPlace ignores, so non-object entries are skipped.
					JSONObject scanResponseObj = (beaconObj == null) ? null : beaconObj.optJSONObject("scanResponse");

					resolveContentDataInPlace(beaconObj, context);
					resolveContentDataInPlace(scanResponseObj, context);
				}
			}

			return contentObj;
		} catch(Exception e) {
			return new JSONObject();
		}
	}

	public static JSONObject resolveNfcTag(JSONObject contentObj)
	{
		return resolveNfcTag(contentObj, null);
	}

	public static JSONObject resolveNfcTag(JSONObject contentObj, Context context)
	{
		try {
			if (isEmptyContent(contentObj))
				return new JSONObject();

			contentObj = IntentUtil.normalizeNfcTag(contentObj.optJSONObject("nfcTag"));

			JSONArray recordsArray = contentObj.optJSONArray("records");
			if(recordsArray != null)
			{
				for (int i = 0; i < recordsArray.length(); i++)
				{
					resolveContentDataInPlace(recordsArray.optJSONObject(i), context);
				}
			}

			return contentObj;
		} catch(Exception e) {
			return new JSONObject();
		}
	}

	public static JSONObject resolveScreensaver(JSONObject contentObj)
	{
		return resolveScreensaver(contentObj, null);
	}

	public static JSONObject resolveScreensaver(JSONObject contentObj, Context context)
	{
		try {
			// Unlike the other resolvers, empty input or any failure gives null rather than an
			// empty object, so callers must check for null.
			if (isEmptyContent(contentObj))
				return null;

			// opt is used instead of optJSONObject, so the normalizer receives the raw screensaver
			// value whatever its type.
			contentObj = IntentUtil.normalizeScreensaverObject(contentObj.opt("screensaver"));

			resolveContentDataInPlace(contentObj, context);

			return contentObj;
		} catch(Exception e) {
			return null;
		}
	}
}
