/*
 * Exposes two read-only TelephonyManager queries, the mobile data connection state and the SIM
 * card state, each returned as the platform's integer constant. The access token is checked first,
 * answering HTTP 403 and an ACCESSVIOLATION body on failure. The TelephonyManager is then fetched
 * for each request, and any other function name throws. The synchronized handler runs one request
 * at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class TelephonyManagerServlet extends AdapiServlet {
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
        * Class:     android.telephony.TelephonyManager
        * -----------------------------------------------------------------------------------
        *         public int getDataState()
        */
        TelephonyManager TelManager = (TelephonyManager) serverContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (func.equals("getDataState")) {
            // The raw int is replied, so the caller must map it to the TelephonyManager DATA_
            // constants.
            request.reply(TelManager.getDataState());
        }
        /*
        * Class:     android.telephony.TelephonyManager
        * -----------------------------------------------------------------------------------
        *         public int getSimState()
        */
        else if (func.equals("getSimState")) {
            request.reply(TelManager.getSimState());
        }
        /* not supported */
        else {
            throw new Exception(func + " not supported.");
        }
    }
}
