/*
 * Answers GET requests that pass the access-token check with the service policy from
 * signageService as JSON. Every other method throws a ServletException.
 */
package com.norrelio.adapi.servlet.service;

import com.norrelio.adapi.servlet.AdapiServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServicePolicyServlet extends AdapiServlet {
	@Override
	public final void handleRequest(NorreLioRequest context) throws Exception {
		// A rejected token gets 403 and an ACCESSVIOLATION body before the method is checked.
		if (!verifyAccessToken(context.access_token)) {
			context.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			context.reply("error", "ACCESSVIOLATION");
			return;
		}

		String method = context.request.getMethod();
		switch (method) {
			case "GET":
				context.reply(new JSONObject(signageService.getServicePolicy()));
				return;
		}
		throw new ServletException("Method " + method + " not supported.");
	}
}
