/*
 * Reads and writes Android secure settings by name for the "getString" and "putString" calls,
 * after the access-token check, using the server context's content resolver; other func names
 * throw.
 */
package com.norrelio.adapi.servlet;

import android.provider.Settings;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SecureSettingsServlet extends AdapiServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public synchronized void handleRequest(NorreLioRequest request)
            throws JSONException, IOException, Exception {
        String func = request.getFunc();

        if (!verifyAccessToken(request.access_token)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        if (func.equals("getString")) {
            // JSONObject.getString throws JSONException when "name" is missing, so the request
            // fails before the settings provider is touched.
            String name = request.params.getString("name");
            // A name with no stored value gives null, which is replied as it is.
            String value = Settings.Secure.getString(serverContext.getContentResolver(), name);
            request.reply(value);
        }
        else if (func.equals("putString")) {
            String name = request.params.getString("name");
            String value = request.params.getString("value");
            // ret is true when the value was stored.
            boolean ret = Settings.Secure.putString(serverContext.getContentResolver(), name, value);
            request.reply(ret);
        }
        else {
            throw new Exception(func + " not supported.");
        }
    }
}
