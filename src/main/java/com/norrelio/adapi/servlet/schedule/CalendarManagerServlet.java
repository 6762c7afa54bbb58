/*
 * Passes calendar operations from HTTP to the ICalendarManager obtained from the signage service.
 * Only a POST with exactly one path segment naming list, query, insert, update or delete is
 * served. The request's JSON params go in as a string, and the manager's returned string is sent
 * back as the JSON body. Every request needs a valid access token, and because handleRequest is
 * synchronized, one instance handles one request at a time.
 */
package com.norrelio.adapi.servlet.schedule;

import android.os.RemoteException;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class CalendarManagerServlet extends AdapiServlet
{
	private final String TAG = "CalendarManagerServlet";

	public CalendarManagerServlet()
	{
	}

	@Override
	public synchronized void handleRequest(AdapiServlet.NorreLioRequest request)
			throws NullPointerException, RemoteException, ServletException {
		if (!this.verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("error", "ACCESSVIOLATION");
			return;
		}

		// If the service has no manager, the status is set to 500 before the NullPointerException
		// is thrown.
		ICalendarManager cm = this.signageService.getCalendarManager();
		if (cm == null) {
			request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("CalendarManagerService disconnected");
		}

		String method = request.request.getMethod();
		List<String> segments = request.getPathSegments();
		switch (method)
		{
			case "POST":
				if (1 == segments.size()) {
					// Missing params are passed on as a null string.
					String paramsString = request.params == null ? null : request.params.toString();
					switch (segments.get(0)) {
						case "list":
							request.replyJsonString(cm.list(paramsString));
							return;
						case "query":
							request.replyJsonString(cm.query(paramsString));
							return;
						case "insert":
							request.replyJsonString(cm.insert(paramsString));
							return;
						case "update":
							request.replyJsonString(cm.update(paramsString));
							return;
						case "delete":
							request.replyJsonString(cm.delete(paramsString));
							return;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
		// Reached for any method other than POST, a segment count other than one, or an unknown
		// operation name.
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, request.request.getPathInfo()));
	}
}
