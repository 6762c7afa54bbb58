/*
 * Answers time zone queries: the list of all zone IDs, the device default zone and a zone looked
 * up by ID. After the access token check, createJSON turns a single zone into JSON, and any
 * unknown function name throws.
 */
package com.norrelio.adapi.servlet;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneServlet extends AdapiServlet {
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

    /**
     * Builds {ID, DSTSavings, rawOffset, displayName}; both offsets are milliseconds, so a zone
     * one hour ahead of UTC has rawOffset 3600000. displayName holds SHORT and LONG arrays, each
     * ordered standard name first and daylight name second, in the default locale.
     */
    private JSONObject createJSON(TimeZone tz) throws JSONException {

        JSONObject tzJSON = new JSONObject();
        tzJSON.put("ID", tz.getID());
        tzJSON.put("DSTSavings", tz.getDSTSavings());
        tzJSON.put("rawOffset", tz.getRawOffset());

        JSONObject name = new JSONObject();
        JSONArray names = new JSONArray();
        names.put(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
        names.put(tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault()));
        System.out.println("time zone:" + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
        System.out.println("time zone:" + tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
        name.put("SHORT", names);
        names = new JSONArray();
        names.put(tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault()));
        names.put(tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()));
        name.put("LONG", names);
        tzJSON.put("displayName", name);

        return tzJSON;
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
	     * Class:     java.util.TimeZone
	     * -----------------------------------------------------------------------------------
	     * public static String[] getAvailableIDs()
	     */
	    if (func.equals("getAvailableIDs")) {
	    	String[] IDs = TimeZone.getAvailableIDs();
	    	JSONArray result = new JSONArray();
	    	// Copies the IDs one by one so the reply is a JSON list of strings.
	    	for (int i = 0; i < IDs.length; i++) {
				result.put(IDs[i]);
			}
	    	request.reply(result);
	    }
	    /*
	     * Class:     java.util.TimeZone
	     * -----------------------------------------------------------------------------------
	     * public static TimeZone getDefault()
	     */
	    else if (func.equals("getDefault")) {
	    	TimeZone tz = TimeZone.getDefault();
	    	request.reply(createJSON(tz));
	    }
	    /*
	     * Class:     java.util.TimeZone
	     * -----------------------------------------------------------------------------------
	     * public static TimeZone getTimeZone(String ID)
	     */
	    else if (func.equals("getTimeZone")) {
	    	// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a misspelled ID
	    	// yields a GMT reply rather than an error; a missing "ID" param throws JSONException.
	    	TimeZone tz = TimeZone.getTimeZone(request.params.getString("ID"));
	    	request.reply(createJSON(tz));
	    }
	    /* not supported */
	    else {
	    	throw new Exception(func + " not supported.");
	    }
	}
}
