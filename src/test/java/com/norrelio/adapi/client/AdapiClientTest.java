package com.norrelio.adapi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The SDK's transport against a plain HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdapiClientTest
{
    private HttpServer mServer;
    private final List<String> mRequests = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each line reads "METHOD URI AUTH BODY"; a missing Authorization header prints as
            // null.
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            boolean token = exchange.getRequestURI().getPath().equals("/v2/oauth2/token");
            // The token path gets 200 with access token AB12; every other path gets 400 with an
            // error body.
            byte[] reply = (token ? "{\"access_token\":\"AB12\",\"token_type\":\"Bearer\"}" : "{\"error\":\"x\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(token ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown()
    {
        mServer.stop(0);
    }

    private AdapiClient client(final int port)
    {
        return new AdapiClient() {
            {
                // An instance initializer of an anonymous subclass replaces the client's REST
                // helper with one aimed at the local server.
                mApiUtil = new RESTApiUtil("http", "127.0.0.1", port);
            }
        };
    }

    @Test
    public void logsInThenCallsWithTheBearerToken() throws Exception
    {
        AdapiClient client = client(mServer.getAddress().getPort());
        client.setUserCredentials("admin", "p&w d");
        client.login();
        assertEquals("AB12", client.getAccessToken());

        final String[] result = new String[1];
        client.start("/v2/app/start", "{}", "GET", new RESTApiCallbackInterface() {
            public void onSuccess(int status, String response) { result[0] = "success " + status; }
            public void onError(int status, String response) { result[0] = "error " + status + " " + response; }
        });
        // The login posts form-encoded credentials with no Authorization header: & becomes %26 and
        // the space becomes +.
        assertEquals("POST /v2/oauth2/token null grant_type=password&username=admin&password=p%26w+d", mRequests.get(0));
        // The next call carries the Bearer token and an empty body, hence the trailing space.
        assertEquals("GET /v2/app/start Bearer AB12 ", mRequests.get(1));
        assertEquals("error 400 {\"error\":\"x\"}", result[0]);
    }

    @Test
    public void noAnswerIsStatusMinusOne() throws Exception
    {
        int port = mServer.getAddress().getPort();
        // Stopping the server before login leaves nothing listening, so the login gets no answer:
        // no token, and error code -1.
        mServer.stop(0);
        AdapiClient client = client(port);
        client.setUserCredentials("admin", "");
        client.login();
        assertNull(client.getAccessToken());
        assertEquals(-1, client.getLastError().getErrorCode());
    }
}
