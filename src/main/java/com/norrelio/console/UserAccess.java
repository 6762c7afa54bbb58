/*
 * Serves JSON requests to list, insert, update, query and delete user records, and leaves storage
 * to abstract methods that a subclass implements. Each named operation takes the user name from
 * the request's "name" field and returns null when that field is missing or is not a string. A
 * successful insert or update notifies the change listener and then the query listener with the
 * user's JSON. A query notifies only the query listener, and a delete notifies neither. Each
 * listener slot holds one listener, and setting a new one replaces the old one.
 */
package com.norrelio.console;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserAccess {
	private OnUserDataChangeListener mOnUserDataChangeListener = null;
	public void setOnUserDataChangeListener(
		OnUserDataChangeListener l) {
		mOnUserDataChangeListener = l;
	}
	public static interface OnUserDataChangeListener {
		void onUserDataChange(UserData data);
	}
	private void notifyUserDataChange(UserData data) {
		if (mOnUserDataChangeListener != null) {
			mOnUserDataChangeListener.onUserDataChange(data);
		}
	}

	private OnUserDataQueryListener mOnUserDataQueryListener = null;
	public void setOnUserDataQueryListener(
		OnUserDataQueryListener l) {
		mOnUserDataQueryListener = l;
	}
	public static interface OnUserDataQueryListener {
		void onUserDataQuery(JSONObject object);
	}
	private void noitfyUserDataQuery(JSONObject object) {
		if (mOnUserDataQueryListener != null) {
			mOnUserDataQueryListener.onUserDataQuery(object);
		}
	}

	private static final boolean LIST_SUMMARY = true;
	/**
	 * Lists the summaries of all users, ordered by name.
	 */
	public JSONArray list(JSONObject request) {
		JSONArray response = new JSONArray();

		for (UserSummary data : listSummaryOrderByName()) {
			if (data != null) {
				response.put(data.toJson());
			}
		}

		return response;
	}

	/**
	 * Inserts the user named in the request.
	 */
	public JSONObject insert(JSONObject request) {
		JSONObject response = null;

		// Any non-string value, such as a number, yields null, so the request is ignored.
		String userName = asString(request.opt("name"));

		if (userName != null) {
			UserData user = new UserData(userName);
			user.update(request);
			// Success is judged by the first returned row id: if it is zero or negative, no
			// listener is called and the result is null.
			long[] rowIds = insertData(user);
			if (rowIds[0] > 0) {
				notifyUserDataChange(user);
				response = user.toJson(this);
				noitfyUserDataQuery(response);
			}
		}

		return response;
	}

	/**
	 * Updates the user named in the request.
	 */
	public JSONObject update(JSONObject request) {
		JSONObject response = null;

		String userName = asString(request.opt("name"));

		if (userName != null) {
			UserData user = queryDataByName(userName);
			if (user != null) {
				user.update(request);
				// Success requires that exactly one row changed. Zero rows, or more than one,
				// returns null without notifying.
				if (updateData(user) == 1) {
					notifyUserDataChange(user);
					response = user.toJson(this);
					noitfyUserDataQuery(response);
				}
			}
		}

		return response;
	}

	/**
	 * Queries the user named in the request.
	 */
	public JSONObject query(JSONObject request) {
		JSONObject response = null;

		String userName = asString(request.opt("name"));

		if (userName != null) {
			UserData user = queryDataByName(userName);
			if (user != null) {
				response = user.toJson(this);
				noitfyUserDataQuery(response);
			}
		}

		return response;
	}

	/**
	 * Deletes the user named in the request; always returns null.
	 */
	public JSONObject delete(
		JSONObject request) {
		JSONObject response = null;

		String userName = asString(request.opt("name"));
		if (userName != null) {
			deleteDataByName(userName);
		}

		return response;
	}

	/**
	 * Only a real String passes through. Nulls and any other JSON types become null.
	 */
	private static String asString(Object object) {
		if (object instanceof String) {
			return (String) object;
		}
		return null;
	}

	public abstract UserData queryDataByName(String userName);
	public abstract int deleteDataByName(String userName);
	public abstract long[] insertData(UserData... dataArray);
	public abstract int updateData(UserData... dataArray);
	public abstract UserData[] listDataOrderByName();
	public abstract UserSummary[] listSummaryOrderByName();

	public abstract int addAuthFlagsByName(String name,
			int authFlags);
	public abstract int clearAuthFlagsByName(String name,
			int authFlags);
	public abstract int updateAuthState(long id, long flags,
			Long value, Date changedDatetime, int counter,
			Date lastLoginSucceeded, Date lastLoginFailed);
	public abstract int updateAuthLastCheckTimeByName(
			String name, Date lastCheckTime);
}
