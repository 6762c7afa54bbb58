/*
 * Exposes reads and writes of Android global settings through this servlet API. It reaches
 * Settings.Global by reflection, so the class still loads where that nested class or its methods
 * are absent. init looks up getString and putString once and keeps them in fields. handleRequest
 * checks the access token, then matches the request's func name to one of the cached methods and
 * invokes it statically with the server context's content resolver.
 */
package com.norrelio.adapi.servlet;

import android.content.ContentResolver;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class GlobalSettingsServlet extends AdapiServlet {

    /**
     * Stays null when the lookup in init fails, and handleRequest then treats getString as
     * unsupported.
     */
    private Method m_android_provider_Settings_Global_getString = null;
    private Method m_android_provider_Settings_Global_putString = null;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        // Lookup failures are swallowed, and any field not yet assigned stays null. If getString
        // resolves but putString does not, only getString is served.
        try {
            final Class<?> cls = Class.forName("android.provider.Settings$Global");
            if (null != cls) {
                m_android_provider_Settings_Global_getString = cls.getMethod("getString", android.content.ContentResolver.class, java.lang.String.class);
                m_android_provider_Settings_Global_putString = cls.getMethod("putString", android.content.ContentResolver.class, java.lang.String.class, java.lang.String.class);
            }
        }
        catch (Exception e) {
        }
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
        
        // The null check sends a method that was never found to the "not supported" branch below.
        if (func.equals("getString") && m_android_provider_Settings_Global_getString != null) {
            String name = request.params.getString("name");
            // The method is static, so the receiver is null; the setting's string value is replied
            // as it is.
            String value = (String) m_android_provider_Settings_Global_getString.invoke(null, serverContext.getContentResolver(), name);
            request.reply(value);
        }
        else if (func.equals("putString") && m_android_provider_Settings_Global_putString != null) {
            String name = request.params.getString("name");
            String value = request.params.getString("value");
            // Unboxing the Boolean from putString reports whether the write was stored.
            boolean ret = (Boolean) m_android_provider_Settings_Global_putString.invoke(null, serverContext.getContentResolver(), name, value);
            request.reply(ret);
        }
        else {
            throw new Exception(func + " not supported.");
        }
    }
}
