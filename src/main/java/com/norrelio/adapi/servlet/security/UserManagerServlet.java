/*
 * Passes user account operations to the IUserManager obtained from the signage service, with the
 * token check and one-request-at-a-time handling used by the sibling servlets. GET offers two
 * fixed reads: the user named "admin" and the full list with an empty filter. POST passes the body
 * through to list, query or update, and "admin" runs an update with the name forced to "admin".
 * Any other method or path throws a ServletException.
 */
package com.norrelio.adapi.servlet.security;

import android.os.RemoteException;

import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerServlet extends AdapiServlet
{

	private final String TAG = "UserManagerServlet";


	@Override
	public synchronized void handleRequest(AdapiServlet.NorreLioRequest request)
			throws NullPointerException, RemoteException, ServletException, JSONException {
		if (!this.verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("error", "ACCESSVIOLATION");
			return;
		}

		IUserManager um = this.signageService.getUserManager();
		if (um == null) {
			request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("UserManagerService disconnected");
		}

		String method = request.request.getMethod();
		List<String> segments = request.getPathSegments();
		// Serialized once before dispatch, since only some POST routes use it and the GET routes
		// build their own JSON.
		String paramsString = request.params == null ? null : request.params.toString();
		switch (method)
		{
			case "GET":
				if (1 == segments.size()) {
					switch (segments.get(0)) {
						case "admin":
							// Builds the filter {"name":"admin"} so that GET admin always returns
							// that one user.
							request.replyJsonString(um.query(new JSONObject().put("name", "admin").toString()));
							return;
						case "list":
							// An empty JSON object is used as the filter for the full list.
							request.replyJsonString(um.list("{}"));
							return;
						default:
							break;
					}
				}
				break;
			case "POST":
				if (1 == segments.size()) {
					switch (segments.get(0)) {
						case "list":
							request.replyJsonString(um.list(paramsString));
							return;
						case "query":
							request.replyJsonString(um.query(paramsString));
							return;
						case "update":
							request.replyJsonString(um.update(paramsString));
							return;
						case "admin":
							// The body is parsed and its name is overwritten with "admin", so this
							// route updates only that user whatever name the body gives.
							request.replyJsonString(um.update(new JSONObject(paramsString).put("name", "admin").toString()));
							return;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, request.request.getPathInfo()));
	}
}
