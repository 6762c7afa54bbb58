/*
 * Builds every request from one base URL fixed at construction and runs it over its own
 * HttpURLConnection. loginByPassword and loginByClientCredential turn their arguments into an
 * OAuth2 form for requestToken, while call sends a JSON body with a bearer token; both paths end
 * in send. send reads the status and body, then hands them to onSuccess for a 2xx status and to
 * onError for anything else. The proxy flag is read afresh by each send, and the static helpers
 * parse the answer bodies.
 */
package com.norrelio.adapi.util;

import com.norrelio.adapi.client.AdapiContext;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP transport of the ADAPI: the token request and the API calls, with their answers handed
 * to a RESTApiCallbackInterface.
 */
public class RESTApiUtil
{
    private static final String TOKEN_PATH = "v2/oauth2/token";
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 120 s to wait between reads of the
     * answer. When either runs out, send reports onError with status -1.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 120000;

    private final String mBaseUrl;
    /**
     * Read when each request opens its connection, so a change affects only requests that have not
     * yet connected.
     */
    private boolean mProxyDisabled;

    public RESTApiUtil(String protocol, String host, int port)
    {
        mBaseUrl = protocol + "://" + host + ":" + port + "/";
    }

    public void setProxyDisabled(boolean disabled)
    {
        mProxyDisabled = disabled;
    }

    public void loginByPassword(String username, String password, RESTApiCallbackInterface callback)
    {
        requestToken("password", "username", username, "password", password, callback);
    }

    public void loginByClientCredential(String clientId, String clientSecret, RESTApiCallbackInterface callback)
    {
        requestToken("client_credentials", AdapiContext.KEY_CLIENT_ID, clientId,
            AdapiContext.KEY_CLIENT_SECRET, clientSecret, callback);
    }

    /**
     * Sends the grant as a form; fields without a value are left out. Runs before it returns.
     */
    private void requestToken(String grantType, String key1, String value1, String key2, String value2,
        RESTApiCallbackInterface callback)
    {
        // The grant type always leads the form. Values are URL-encoded, so a user name "a b&c"
        // goes out as "a+b%26c".
        StringBuilder form = new StringBuilder(AdapiContext.KEY_GRANT_TYPE + "=" + grantType);
        try
        {
            if (value1 != null)
                form.append('&').append(key1).append('=').append(URLEncoder.encode(value1, "UTF-8"));
            if (value2 != null)
                form.append('&').append(key2).append('=').append(URLEncoder.encode(value2, "UTF-8"));
        }
        catch (Exception e)
        {
            // UTF-8 is always there
        }
        // The token request carries no bearer token, and it sends its form body because the method
        // is POST.
        send(TOKEN_PATH, form.toString(), "application/x-www-form-urlencoded", "POST", null, callback);
    }

    /**
     * Calls the API at path (relative to the server). A body goes only with POST, as JSON, and the
     * token as "Authorization: Bearer". With async the call runs on a thread of its own, otherwise
     * before this returns.
     */
    public void call(final String path, final String body, final String method, final String accessToken,
        final RESTApiCallbackInterface callback, boolean async)
    {
        Runnable request = new Runnable() {
            public void run()
            {
                // The callback runs on whichever thread runs this: the new thread when async, the
                // caller's thread otherwise.
                send(path, body, "application/json; charset=utf-8", method, accessToken, callback);
            }
        };
        // Each async call starts a thread of its own, and nothing here limits how many run at
        // once.
        if (async)
            new Thread(request).start();
        else
            request.run();
    }

    private void send(String path, String body, String contentType, String method, String accessToken,
        RESTApiCallbackInterface callback)
    {
        int status = -1;
        String response;
        HttpURLConnection connection = null;
        try
        {
            // Leading slashes are stripped, so "/v2/x" and "v2/x" both resolve to the base URL
            // plus "v2/x".
            URL url = new URL(mBaseUrl + path.replaceFirst("^/+", ""));
            // Proxy.NO_PROXY connects directly and ignores any system or global proxy.
            connection = (HttpURLConnection) (mProxyDisabled ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            if (accessToken != null)
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // HttpURLConnection turns a GET with a body into a POST, so only POST carries one.
            if ("POST".equals(method) && body != null && !body.isEmpty())
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status line, so connect and read
            // timeouts surface here as exceptions.
            status = connection.getResponseCode();
            // For a non-2xx status the body comes from the error stream. That stream may be null
            // when the server sent no body, and the response is then empty.
            InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
            response = (in == null) ? "" : readAll(in);
        }
        catch (Throwable e)
        {
            // Any failure, from a malformed URL to a timeout, reports -1 with the exception
            // message. String.valueOf turns a null message into "null", so the body handed on is
            // never null.
            status = -1;
            response = String.valueOf(e.getMessage());
        }
        finally
        {
            // The connection is released whether or not an answer arrived.
            if (connection != null)
                connection.disconnect();
        }
        // Without a callback the answer is dropped.
        if (callback == null)
            return;
        if (status >= 200 && status < 300)
            callback.onSuccess(status, response);
        else
            callback.onError(status, response);
    }

    private static String readAll(InputStream in) throws java.io.IOException
    {
        // The try closes the stream once it has been read, also on a read error.
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The collected bytes are decoded as UTF-8 in one go, so a multi-byte character split
            // across two buffer reads stays whole.
            return out.toString("UTF-8");
        }
    }

    public static boolean isJSONString(String text)
    {
        // True only for text that parses as a JSON object; an array such as "[1]" gives false.
        return parseJSONString(text) != null;
    }

    public static JSONObject parseJSONString(String text)
    {
        try
        {
            return new JSONObject(text);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * @return the value as text, or null when the key is absent or null
     */
    public static String getJSONValue(JSONObject json, String key)
    {
        // isNull covers both an absent key and a JSON null. optString then renders any other value
        // as text, so the number 5 becomes "5".
        if (json == null || json.isNull(key))
            return null;
        return json.optString(key);
    }
}
