/*
 * Passes certificate operations from HTTP to the ICertificateManager obtained from the signage
 * service. Only a POST with exactly one path segment is served, and that segment picks one of nine
 * operations: list, query, insert, update, delete, enroll, renew, sync or cancel. The params
 * object goes to the manager as a JSON string, and the string it returns becomes the response
 * body. Every request must pass the token check, and synchronized makes requests to one instance
 * run one after another.
 */
package com.norrelio.adapi.servlet.security;

import android.os.RemoteException;

import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class CertificateManagerServlet extends AdapiServlet
{

	private final String TAG = "CertificateManagerServlet";


	@Override
	public synchronized void handleRequest(AdapiServlet.NorreLioRequest request)
			throws NullPointerException, RemoteException, ServletException {
		if (!this.verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("error", "ACCESSVIOLATION");
			return;
		}

		// A missing manager gives status 500 and then a NullPointerException.
		ICertificateManager cm = this.signageService.getCertificateManager();
		if (cm == null) {
			request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("CertificateManagerService disconnected");
		}

		String method = request.request.getMethod();
		List<String> segments = request.getPathSegments();
		switch (method)
		{
			case "POST":
				if (1 == segments.size()) {
					// Null params are passed on as null instead of being serialized.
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
						case "enroll":
							request.replyJsonString(cm.enroll(paramsString));
							return;
						case "renew":
							request.replyJsonString(cm.renew(paramsString));
							return;
						case "sync":
							request.replyJsonString(cm.sync(paramsString));
							return;
						case "cancel":
							request.replyJsonString(cm.cancel(paramsString));
							return;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
		// Every unmatched method, path length or operation ends here with an exception naming the
		// method and path.
		throw new ServletException(String.format("%s does not support %s %s", TAG, method, request.request.getPathInfo()));
	}
}
