/*
 * Lets a client set the device clock and time zone through Android's AlarmManager. The last path
 * segment picks the function, and a rejected access token gets status 403. Otherwise the argument
 * is read from the JSON params and the reply is JSON null. Any other function name throws, and
 * doPost turns that into an error reply.
 */
package com.norrelio.adapi.servlet;

import android.app.AlarmManager;
import android.content.Context;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class AlarmManagerServlet extends AdapiServlet{
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * AlarmManagerServlet deal with the request with an alarm management
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void handleRequest(AdapiServlet.NorreLioRequest req)
			throws JSONException, IOException, Exception {
		String func = req.getFunc(); 
		if( !verifyAccessToken(req.access_token) ){
			req.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			req.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}
		AlarmManager am = (AlarmManager)(serverContext.getSystemService(Context.ALARM_SERVICE));
		if(func.equals("setTime")){
			// A missing millis key makes getLong throw JSONException, which reaches the client as
			// an error reply instead of a clock change.
			am.setTime(req.params.getLong("millis"));
			req.reply();
		}else if(func.equals("setTimeZone")){
			am.setTimeZone(req.params.getString("timeZone"));
			req.reply();
		}else{  // unsupported
			throw (new Exception(func+" not supported."));
		}
	}
};
