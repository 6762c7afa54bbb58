/*
 * Stores and returns a reboot schedule as a JSON string in the "adapi_servlet" shared preferences.
 * handleRequest checks the access token and, for func "reboot", passes on the HTTP method. A GET
 * reads the stored schedule, and any other method overwrites it with the request params. This
 * class only keeps the schedule and does nothing else with it.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTaskServlet extends AdapiServlet {

    private JSONObject norrelioScheduleReboot(String method, JSONObject params ) throws JSONException {
        JSONObject response = null;
        SharedPreferences pref = serverContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if( pref == null)
        {
            response = new JSONObject("{'error':'SharedPreferences is not found'}");
            return  response;
        }

        // The method is compared without regard to case, and every method other than GET, such as
        // POST or PUT, counts as a write.
        if ("GET".equals(method.toUpperCase())) {
            // When nothing has been saved, the default "{}" yields an empty object.
            return new JSONObject(pref.getString( "REBOOT_SCHEDULE", "{}"));
        }
        else {
            SharedPreferences.Editor editor = pref.edit();
            // The whole params object replaces the earlier schedule, with no merging.
            editor.putString("REBOOT_SCHEDULE", params.toString());
            editor.apply();
            editor.commit();
        }

        return response;
    }

    @Override
    public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
        String func = request.getFunc();

        if (!verifyAccessToken(request.access_token)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.reply("{'error':'ACCESSVIOLATION'}");
            return;
        }

        if(func.equals("reboot"))
        {
            // The 200 status is set before the call, so it stays unless something later changes
            // it.
            request.response.setStatus(HttpServletResponse.SC_OK);
            String method = request.request.getMethod();
            JSONObject result =norrelioScheduleReboot(method, request.params);
            request.reply(result);
        }
        else
        {
            request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new Exception(func + " not supported.");
        }

    }


}
