/*
 * Exposes Ethernet control to token-checked callers by dispatching on the request's function name
 * to the shared EthernetManagerProxy, which is fetched for each request. It can return the
 * Ethernet state, return the saved configuration converted to JSON, switch Ethernet on or off, or
 * apply new device settings built from the request parameters. handleRequest is synchronized, so
 * requests to one servlet instance run one at a time. Unknown function names raise an exception
 * rather than producing a reply.
 */
package com.norrelio.adapi.servlet;

import android.net.DhcpInfo;

import com.norrelio.adapi.proxy.EthernetDevInfo;
import com.norrelio.adapi.proxy.EthernetManagerProxy;
import com.norrelio.json.JSONUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class EthernetManagerServlet extends AdapiServlet {
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/* (non-Javadoc)
	 * @see com.norrelio.adapi.servlet.AdapiServlet#handleRequest(com.norrelio.adapi.servlet.AdapiServlet.NorreLioRequest)
	 */
	@Override
	public synchronized void handleRequest(NorreLioRequest req)
			throws JSONException, IOException,
			Exception {

		// The token is checked before the proxy is fetched, so a rejected caller never reaches the
		// Ethernet layer.
		if (!verifyAccessToken(req.access_token)) {
			req.response.setStatus(403); //Access Denied
			req.reply("{'error':'ACCESSVIOLATION'}"); //Access Violation
			return;
		}

		EthernetManagerProxy proxy = EthernetManagerProxy
				.getInstance(serverContext);

		// Each recognised name sends exactly one reply; any other name, including a different
		// letter case such as "updateEthDevInfo", falls through to the final exception.
		String func=req.getFunc();
		if (func.equals("getEthState")){
			req.reply(proxy.getEthState());
			
		}else if (func.equals("getSavedEthConfig")){
			EthernetDevInfo info= proxy.getSavedEthConfig();
			req.reply(createJSONFromEthernetDevInfo(info));
			
		}else if (func.equals("setEthEnabled")){
			// "enabled" may be sent as a boolean or as a number
			Boolean enabled=JSONUtil.getBoolean(req.params,"enabled");
			// The boolean form is tried first; only if it yields null is the integer form read,
			// where any value above zero enables, e.g. 1 gives true and 0 or -1 give false.
			if (enabled!=null){
				proxy.setEthEnabled(enabled);			
				req.reply();
			}else{
				Integer enabledValue=JSONUtil.getInteger(req.params, "enabled");
				if (enabledValue!=null){
					proxy.setEthEnabled(enabledValue>0);
					req.reply();
				}else{
					throw new Exception(func+" value cannot be recognized.");
				}
			}
			
		}else if (func.equals("UpdateEthDevInfo")){
			
			// A new object is filled, so any field whose read fails is left at the object's
			// initial value rather than kept from the saved config.
			EthernetDevInfo info=new EthernetDevInfo();
			// getJSONObject throws if "info" is absent, so the request fails before any update is
			// sent.
			JSONObject jsInfo= req.params.getJSONObject("info");	

			// missing fields are skipped
			try{
				info.setConnectMode(jsInfo.getString("connectMode"));
			}catch (Exception e){}

			try{
				info.setDnsAddr(jsInfo.getString("dnsAddr"));
			}catch (Exception e){}

			try{
				info.setIfName(jsInfo.getString("ifName"));
			}catch (Exception e){}

			try{
				info.setIpAddress(jsInfo.getString("ipAddress"));
			}catch (Exception e){}

			try{
				info.setNetMask(jsInfo.getString("netMask"));
			}catch (Exception e){}

			try{
				info.setRouteAddr(jsInfo.getString("routeAddr"));
			}catch (Exception e){}

			proxy.updateEthDevInfo(info);
			req.reply();
			
		}else {
			throw new Exception(func +" not supported.");
		}
		
	}

	/**
	 * A null config gives an empty object "{}" rather than null, so the caller always has an
	 * object to reply with.
	 */
	private JSONObject createJSONFromEthernetDevInfo(EthernetDevInfo info) throws JSONException {
		JSONObject js=new JSONObject();
		if (info!=null){
			js.put("connectMode", info.getConnectMode());
			js.put("dnsAddr", info.getDnsAddr());
			js.put("ifName", info.getIfName());
			js.put("ipAddress", info.getIpAddress());
			js.put("netMask", info.getNetMask());
			js.put("routeAddr", info.getRouteAddr());
		}		
		return js;
	}
	
	private JSONObject createJSONFromDhcpInfo(DhcpInfo info) throws JSONException {
		JSONObject js=new JSONObject();
		if (info!=null){
			js.put("dns1", info.dns1);
			js.put("dns2", info.dns2);
			js.put("gateway", info.gateway);
			js.put("ipAddress", info.ipAddress);
			js.put("leaseDuration", info.leaseDuration);
			js.put("netmask", info.netmask);
			js.put("serverAddress", info.serverAddress);
		}		
		return js;
	}
	

}
