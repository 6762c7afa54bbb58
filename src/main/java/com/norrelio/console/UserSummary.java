/*
 * Carries a user's id and name. toJson returns a JSON object holding only the name, or null if
 * building it fails.
 */
package com.norrelio.console;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSummary {
	public static final String VIEW_NAME = "UserSummary";
	public static final String COLUMNS = "id, name";

	public final long id;
	public final String name;

	public UserSummary(final long id, final String name) {
		this.id = id;
		this.name = name;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// expose only the user name
			json.put("name", name);
			return json;
		} catch (JSONException e) {
			// do not expose the error message
			return null;
		}
	}
}
