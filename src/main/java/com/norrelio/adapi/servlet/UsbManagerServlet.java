package com.norrelio.adapi.servlet;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Reaches UsbManager.setCurrentFunction through reflection, so the class still loads when the
 * runtime lacks that method.
 */
public class UsbManagerServlet extends AdapiServlet {

    /* UsbManager.setCurrentFunction looked up by reflection, null if unavailable */
    private static Method gUsbManager_setCurrentFunction = null;
    /* static initializer */
    static {
        // The lookup runs once per class load, and any failure leaves the field null.
        try {
            gUsbManager_setCurrentFunction = UsbManager.class.getMethod(
                "setCurrentFunction", String.class, boolean.class);
        } catch(Exception e) {}
    }

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {
		UsbManager usbManager = (UsbManager) serverContext.getSystemService(Context.USB_SERVICE);
	    String func = request.getFunc();

	    if (!verifyAccessToken(request.access_token)) {
	    	request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
	    	request.reply("{'error':'ACCESSVIOLATION'}");
            return;
	    }

        /*
         * Class:     android.hardware.usb.UsbManager
         * -----------------------------------------------------------------------------------
         *    public void setCurrentFunction(String function, boolean makeDefault)
         */
        if (func.equals("setCurrentFunction")) {
    	    // Any failure here, whether a null method, missing params or a refused call, is passed
    	    // on to the caller.
            	gUsbManager_setCurrentFunction.invoke(usbManager,
            	    request.params.getString("function"),
            	    request.params.getBoolean("makeDefault"));
        }
        /* not supported */
        else {
        	throw new Exception(func + " not supported.");
        }

        // Reached only for setCurrentFunction, since unknown funcs throw first. The reply carries
        // no result.
        request.reply();
	}
}
