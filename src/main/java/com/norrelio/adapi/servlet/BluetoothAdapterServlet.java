/*
 * Exposes the Bluetooth adapter's enabled state and LE advertising to clients. The static block
 * looks up startLeAdvertising(int, byte[]) and stopLeAdvertising on BluetoothAdapter by
 * reflection. If that lookup fails, the Method fields stay null and both advertising calls reply
 * false. handleRequest checks the access token before dispatching on the last path segment.
 */
package com.norrelio.adapi.servlet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class BluetoothAdapterServlet  extends AdapiServlet {

	private static Method gBluetoothAdapter_startLeAdvertising;
	private static Method gBluetoothAdapter_stopLeAdvertising;
	
	static {
		try {
			gBluetoothAdapter_startLeAdvertising = BluetoothAdapter.class.getMethod("startLeAdvertising", new Class[]{ int.class, byte[].class });
			gBluetoothAdapter_stopLeAdvertising = BluetoothAdapter.class.getMethod("stopLeAdvertising");
		}
		catch( Exception ex ){ }
	}
	
	/**
	 * Upper-cases the input, filters it with the regex, and parses what remains as one base-16
	 * number. An odd digit count rounds the length up, so hex ABC yields the two bytes 0A BC. An
	 * empty or unparsable string throws NumberFormatException, which handleRequest catches and
	 * reports as false.
	 */
	private static byte[] hexStringToByteArray(String data) {
	    // BigInteger.toByteArray adds a leading 0x00 when the top bit is set, as with hex FF01
	    // giving 00 FF 01; that byte is dropped. Leading zero bytes are then restored, so hex 0001
	    // yields two bytes.
	    String hex = data.toUpperCase(Locale.ENGLISH).replaceAll("[^[A-F][0-9]]", "");
	    byte[] bytes = new BigInteger(hex, 16).toByteArray();
	    if (bytes[0] == 0) {
	      bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
	    }
	    int len = (hex.length() + 1) / 2;
	    if (bytes.length < len) {
	      byte[] padded = new byte[len];
	      System.arraycopy(bytes, 0, padded, len - bytes.length, bytes.length);
	      bytes = padded;
	    }
	    return bytes;
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest req) 
		throws JSONException,IOException,Exception 
	{
		BluetoothManager bm = (BluetoothManager)(this.serverContext.getSystemService(this.serverContext.BLUETOOTH_SERVICE));
		BluetoothAdapter adapter = bm.getAdapter();
		String func = req.getFunc(); 
		if( !verifyAccessToken(req.access_token) ){
			req.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			req.reply("{'error':'ACCESSVIOLATION'}");
			return;
		}
		if( func.equals("isEnabled") ){
			req.reply( adapter.isEnabled() );
		}
		else if( func.equals("startLeAdvertising") ){
			boolean result = false;
			try {
				// Three failures all land in the empty catch, so the client receives false rather
				// than an error: a missing interval or data key, a null Method from the failed
				// lookup, or a return value that is not a Boolean.
				result = ((Boolean)gBluetoothAdapter_startLeAdvertising.invoke(adapter,new Object[]{ 
					new Integer(req.params.getInt("interval")),
					hexStringToByteArray(req.params.getString("data"))})).booleanValue();
			} catch( Exception ex ){					
			}
			req.reply( result );
		}
		else if( func.equals("stopLeAdvertising") ){
			boolean result = false;
			try {
				result = ((Boolean)gBluetoothAdapter_stopLeAdvertising.invoke(adapter)).booleanValue();
			} catch( Exception ex ){					
			}
			req.reply( result );
		}
		else{  // unsupported
			throw (new Exception(func+" not supported."));
		}
	}
	
}
