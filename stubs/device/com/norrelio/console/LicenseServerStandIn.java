/*
 * Stand-in for the licence server that LicenseManagerService asks for a licence token
 * (R.string.license_server_url points at it on 127.0.0.1). It refuses every request with HTTP 403,
 * so the device's licence check stays in force.
 */
package com.norrelio.console;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {
	public static final int PORT = 8180;

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"error\":\"access_denied\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(403, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
