/*
 * Forwards app start, fallback, mode-switch and activity-launch requests to the session manager
 * from signageService and replies with the JSON string it returns. A request must pass the
 * access-token check and find the session manager connected. Then one path segment picks the call:
 * GET reads start or fallback, and POST writes them or runs switch, exec or exec2 with the params
 * as a string. handleRequest is synchronized, so calls through one instance run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.os.RemoteException;

import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppServlet extends AdapiServlet {
	private final String TAG = "AdapiAppServlet";

	@Override
	public synchronized void handleRequest(NorreLioRequest request) throws JSONException, RemoteException, ServletException {
		//check accesstoken
		if (!verifyAccessToken(request.access_token)) {
			request.response.setStatus(403);
			request.reply("error", "ACCESSVIOLATION");
			return;
		}

		ISessionManager sm = signageService.getSessionManager();
		if (sm == null) {
			// Status 500 is set before throwing so the failed reply reports a server error.
			request.response.setStatus(500);
			throw new NullPointerException("SessionManagerService disconnected");
		}

		// the token is passed on to the session manager only when it was granted by username/password
		final String x_token = 
				((IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager"))
				.isGrantedByPassword(request.access_token) ? request.access_token : null;

		final String method = request.request.getMethod();
		// params_str stays null when the request has no params and is then passed as is to the
		// start and fallback setters and to exec2.
		final String params_str = request.params != null ? request.params.toString() : null;
		List<String> pathsegs = request.getPathSegments();
		switch (method) {
			case "GET":
				if (pathsegs.size() == 1) {
					switch (pathsegs.get(0)) {
					case "start":
						request.replyJsonString(sm.getAppStart());
						return;
					case "fallback":
						request.replyJsonString(sm.getAppFallback());
						return;
					default:
					}
				}
				break;
			case "POST":
				if (pathsegs.size() == 1) {
					switch (pathsegs.get(0)) {
					case "start":
						request.replyJsonString(sm.setAppStart(params_str));
						return;
					case "fallback":
						request.replyJsonString(sm.setAppFallback(params_str));
						return;
					case "switch":
						// putOpt skips a null value, so x-token is added to the switch params only
						// for a token granted by username and password; a client-credentials token
						// leaves the params unchanged.
						request.replyJsonString(sm.switchMode(new JSONObject(params_str).putOpt("x-token", x_token).toString()));
						return;
					case "exec":
						// exec wraps the params as the intent member of a new object, e.g. {"a":1}
						// becomes {"intent":{"a":1}}, while exec2 passes the params string to
						// startActivity unchanged.
						request.replyJsonString(sm.startActivity(new JSONObject().putOpt("intent", new JSONObject(params_str)).toString()));
						return;
					case "exec2":
						request.replyJsonString(sm.startActivity(params_str));
						return;
					default:
					}
				}
				break;
			default:
				break;
		}

		// Reached for any method other than GET or POST and for unmatched paths, e.g. GET /switch.
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, request.request.getPathInfo()));
	}

}
