/*
 * Reads and writes Android system settings by name for callers holding a valid access token. A
 * failed token check answers with HTTP 403 and an ACCESSVIOLATION body. "getString" returns the
 * stored value, and "putString" writes a value and returns the boolean from
 * Settings.System.putString. handleRequest is synchronized, so requests to one servlet instance
 * run one at a time, and any other function name throws.
 */
package com.norrelio.adapi.servlet;

import android.provider.Settings;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SystemSettingsServlet extends AdapiServlet {
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {

        String func = request.getFunc();

        if (!verifyAccessToken(request.access_token)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        /*
        * Class:     android.provider.Settings.System
        * -----------------------------------------------------------------------------------
        *         public static String getString(ContentResolver resolver, String name)
        */
        if (func.equals("getString")) {
            // getString on the params throws a JSONException when "name" is absent, so such a
            // request fails before the settings lookup; the reply is null for a setting never
            // stored.
            String name = request.params.getString("name"); // name != null
            request.reply(Settings.System.getString(
                        serverContext.getContentResolver(),
                        name));
        }
        /*
        * Class:     android.provider.Settings.System
        * -----------------------------------------------------------------------------------
        *         public static boolean putString(ContentResolver resolver, String name, String value)
        */
        else if (func.equals("putString")) {
            String name = request.params.getString("name");
            String value = request.params.getString("value");
            request.reply(Settings.System.putString(
                        serverContext.getContentResolver(),
                        name,
                        value));
        }
        /* not supported */
        else {
            throw new Exception(func + " not supported.");
        }
    }
}
