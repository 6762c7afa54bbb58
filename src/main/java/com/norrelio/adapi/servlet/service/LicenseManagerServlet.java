/*
 * Forwards license calls from HTTP to the license manager from signageService after an
 * access-token check. Routing needs exactly one path segment: GET takes status or deviceSignature,
 * and POST takes activate or renew. POST sends the request params as a JSON string, or null when
 * there are none. Any other method or path throws a ServletException naming the method and path.
 */
package com.norrelio.adapi.servlet.service;

import android.os.RemoteException;

import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class LicenseManagerServlet extends AdapiServlet {
	private final String TAG = "LicenseManagerServlet";

	public LicenseManagerServlet() {
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest context) throws NullPointerException, RemoteException, ServletException {
		if (!verifyAccessToken(context.access_token)) {
			context.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			context.reply("error", "ACCESSVIOLATION");
			return;
		}

		ILicenseManager service = signageService.getLicenseManager();
		// The 500 status is set before throwing, so it is already on the response.
		if (service == null) {
			context.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("LicenseManagerService disconnected");
		}

		String method = context.request.getMethod();
		List<String> pathSegments = context.getPathSegments();
		final String params = context.params == null ? null : context.params.toString();
		if ("GET".equals(method) && pathSegments.size() == 1) {
			switch (pathSegments.get(0)) {
				case "status":
					context.replyJsonString(service.getStatus());
					return;
				case "deviceSignature":
					context.replyJsonString(service.getDeviceSignature());
					return;
			}
		} else if ("POST".equals(method) && pathSegments.size() == 1) {
			switch (pathSegments.get(0)) {
				case "activate":
					context.replyJsonString(service.activate(params));
					return;
				case "renew":
					context.replyJsonString(service.renew(params));
					return;
			}
		}

		throw new ServletException(String.format("%s does not support %s %s", TAG, method, context.request.getPathInfo()));
	}
}
