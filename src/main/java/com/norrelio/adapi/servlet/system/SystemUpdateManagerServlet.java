/*
 * Maps HTTP requests onto the system update manager from signageService once the access token
 * passes. With exactly one path segment, GET reads the policy or the update info. POST sets the
 * policy, checks for an update or installs one, each receiving the request params as a JSON
 * string, or null without params. The manager's JSON is returned through replyJsonString. Other
 * methods or paths throw a ServletException.
 */
package com.norrelio.adapi.servlet.system;

import android.os.RemoteException;

import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class SystemUpdateManagerServlet extends AdapiServlet {
	private final String TAG = "SystemUpdateManagerServlet";

	public SystemUpdateManagerServlet() {
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest context) throws NullPointerException, RemoteException, ServletException {
		if (!verifyAccessToken(context.access_token)) {
			context.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			context.reply("error", "ACCESSVIOLATION");
			return;
		}

		ISystemUpdateManager service = signageService.getSystemUpdateManager();
		// A null manager sets 500 and throws before any routing.
		if (service == null) {
			context.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("SystemUpdateManagerService disconnected");
		}

		String method = context.request.getMethod();
		List<String> pathSegments = context.getPathSegments();
		final String params = context.params == null ? null : context.params.toString();
		if ("GET".equals(method) && pathSegments.size() == 1) {
			switch (pathSegments.get(0)) {
				case "policy":
					context.replyJsonString(service.getSystemUpdatePolicy());
					return;
				case "info":
					context.replyJsonString(service.getSystemUpdateInfo());
					return;
			}
		} else if ("POST".equals(method) && pathSegments.size() == 1) {
			switch (pathSegments.get(0)) {
				// The same policy segment is a read under GET and a write under POST.
				case "policy":
					context.replyJsonString(service.setSystemUpdatePolicy(params));
					return;
				case "check":
					context.replyJsonString(service.checkForSystemUpdate(params));
					return;
				case "install":
					context.replyJsonString(service.installSystemUpdate(params));
					return;
			}
		}
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, context.request.getPathInfo()));
	}
}
