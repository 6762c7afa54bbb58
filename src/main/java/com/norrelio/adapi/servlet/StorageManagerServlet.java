/*
 * Turns USB mass storage on or off by invoking the StorageManager methods enableUsbMassStorage and
 * disableUsbMassStorage, looked up by reflection once when the class loads. handleRequest gets the
 * storage service, checks the access token, invokes the method that matches func and sends an
 * empty reply; other func names throw.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class StorageManagerServlet extends AdapiServlet {

	/**
	 * Static, so every instance shares these; each is null if its lookup failed.
	 */
	private static Method gStorageManager_enableUsbMassStorage;
	private static Method gStorageManager_disableUsbMassStorage;

	static {
		// The lookups run in order, so if enable is missing, disable is never looked up and both
		// stay null.
		try {
			gStorageManager_enableUsbMassStorage = StorageManager.class.getMethod("enableUsbMassStorage");
			gStorageManager_disableUsbMassStorage = StorageManager.class.getMethod("disableUsbMassStorage");
		}
		catch (Exception e) {
			
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
		StorageManager sm = (StorageManager) (serverContext.getSystemService (Context.STORAGE_SERVICE));
		String func = request.getFunc();

		if (!verifyAccessToken(request.access_token)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}
		
		
		if (func.equals("enableUsbMassStorage")) {
			// Any failure, including a null Method, is passed on to the caller.
			gStorageManager_enableUsbMassStorage.invoke(sm);
			// The empty reply is sent only after invoke returns. An exception thrown inside the
			// invoked method reaches the caller wrapped in InvocationTargetException.
			request.reply();
			return;
		} else if (func.equals("disableUsbMassStorage")) {
			// Same as enable: failures are passed on to the caller.
			gStorageManager_disableUsbMassStorage.invoke(sm);
			request.reply();
			return;
		} else {
			throw new Exception(func + " not supported.");
		}
	}

}
