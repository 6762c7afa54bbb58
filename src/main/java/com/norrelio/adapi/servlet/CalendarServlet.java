/*
 * Reports the current date, time and time zone as JSON. For getInstance, handleRequest checks the
 * access token and then builds a Calendar. It uses the default zone when params is empty and the
 * zone named by params.timezone otherwise. createJSON flattens that Calendar into fields,
 * timeInMillis and a timeZone object.
 */
package com.norrelio.adapi.servlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarServlet extends AdapiServlet{
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
    /**
     * MONTH is reported as Calendar stores it, counting from 0, so March appears as 2. All offsets
     * are in milliseconds; for example, rawOffset 3600000 means one hour ahead of UTC.
     */
    private JSONObject createJSON(Calendar calendar) throws JSONException {
		JSONObject jobj = new JSONObject();
    	JSONObject jfields = new JSONObject();
    	jfields.put("YEAR",calendar.get(Calendar.YEAR));
    	jfields.put("MONTH",calendar.get(Calendar.MONTH));
    	jfields.put("DAY_OF_MONTH",calendar.get(Calendar.DAY_OF_MONTH));
    	jfields.put("DAY_OF_WEEK",calendar.get(Calendar.DAY_OF_WEEK));
    	jfields.put("HOUR_OF_DAY",calendar.get(Calendar.HOUR_OF_DAY));
    	jfields.put("MINUTE",calendar.get(Calendar.MINUTE));
    	jfields.put("SECOND",calendar.get(Calendar.SECOND));
    	jfields.put("MILLISECOND",calendar.get(Calendar.MILLISECOND));
    	jfields.put("ZONE_OFFSET",calendar.get(Calendar.ZONE_OFFSET));
    	jfields.put("DST_OFFSET",calendar.get(Calendar.DST_OFFSET));
    	jobj.put("fields",jfields);
    	jobj.put("timeInMillis", calendar.getTimeInMillis());
    	JSONObject jtz = new JSONObject();
    	TimeZone tz = calendar.getTimeZone();
    	jtz.put("ID",tz.getID());
    	jtz.put("DSTSavings",tz.getDSTSavings());
    	jtz.put("rawOffset",tz.getRawOffset());
    	JSONObject jdtz = new JSONObject();
    	// In each array, index 0 holds the standard-time name and index 1 the daylight-saving
    	// name, in the default locale.
    	JSONArray jsdtz = new JSONArray();
    	jsdtz.put(tz.getDisplayName(false,TimeZone.SHORT));
    	jsdtz.put(tz.getDisplayName(true,TimeZone.SHORT));
    	jdtz.put("SHORT",jsdtz);
    	JSONArray jldtz = new JSONArray();
    	jldtz.put(tz.getDisplayName(false,TimeZone.LONG));
    	jldtz.put(tz.getDisplayName(true,TimeZone.LONG));
    	jdtz.put("LONG",jldtz);
    	jtz.put("displayName",jdtz);
    	jobj.put("timeZone",jtz);
    	return jobj;
    }
	
	/**
	 * CalendarServlet deal with the request with calendar object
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
		if(func.equals("getInstance")){
			// Only an empty object counts as no argument. Any other params without timezone make
			// getString throw JSONException. An unrecognised zone ID does not fail, because
			// TimeZone.getTimeZone falls back to GMT.
			if(req.params.toString().equals("{}"))
	    	{
				req.reply(createJSON(Calendar.getInstance()));
	    	}else{
				req.reply(createJSON(Calendar.getInstance(TimeZone.getTimeZone(req.params.getString("timezone")))));
	    	}
		}
		else{  // unsupported
			throw (new Exception(func+" not supported."));
		}
	}
};
