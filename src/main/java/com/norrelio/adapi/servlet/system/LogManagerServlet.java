/*
 * Exposes the log manager from signageService over HTTP. After an access-token check, a POST to
 * exactly one path segment, list or query, forwards the request params as a JSON string, or null
 * without params. The manager's JSON reply is relayed back. GET and every other method or path
 * throw a ServletException.
 */
package com.norrelio.adapi.servlet.system;

import android.os.RemoteException;

import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class LogManagerServlet extends AdapiServlet {
	private final String TAG = "LogManagerServlet";

	public LogManagerServlet() {
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest context) throws NullPointerException, RemoteException, ServletException {
		if (!verifyAccessToken(context.access_token)) {
			context.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			context.reply("error", "ACCESSVIOLATION");
			return;
		}

		ILogManager service = signageService.getLogManager();
		// The 500 status is set before throwing, because no request can be served without the
		// manager.
		if (service == null) {
			context.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("LogManagerService disconnected");
		}

		String method = context.request.getMethod();
		List<String> pathSegments = context.getPathSegments();
		final String params = context.params == null ? null : context.params.toString();
		if ("POST".equals(method) && pathSegments.size() == 1) {
			switch (pathSegments.get(0)) {
				case "list":
					context.replyJsonString(service.list(params));
					return;
				case "query":
					context.replyJsonString(service.query(params));
					return;
			}
		}

		throw new ServletException(String.format("%s does not support %s %s", TAG, method, context.request.getPathInfo()));
	}
}
