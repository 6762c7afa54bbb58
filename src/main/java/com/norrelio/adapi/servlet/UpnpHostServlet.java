/*
 * Serves this player's UPnP device description as XML over HTTP GET, and refuses POST with 403.
 * init takes the Android Context from a servlet context attribute, and doGet depends on it when
 * getDescXml reads the player name, serial number and player ID. getDescXml builds the DOM,
 * xml2Bytes serializes it to UTF-8, and doGet writes those bytes after setting content type, Date
 * and CORS headers. No access token is checked here.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;

import com.norrelio.compat.os.BuildCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpnpHostServlet extends HttpServlet {

	/**
	 * Set only in init and null before it runs.
	 */
	Context serverContext = null;

	private static Element createElement(Document doc, String tagName, String value) {
		final Element element = doc.createElement(tagName);
		element.setTextContent(value);
		return element;
	}

	private Document getDescXml(String host, int port) {
		Document doc = null;

		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElementNS("urn:schemas-upnp-org:device-1-0", "root");
			doc.appendChild(root);
			// specVersion
			Element specVersion = doc.createElement("specVersion");
			root.appendChild(specVersion);
			specVersion.appendChild(createElement(doc, "major", "1"));
			specVersion.appendChild(createElement(doc, "minor", "0"));
			root.appendChild(createElement(doc, "URLBase",
					new URL("http", host, port, "").toString()));
			// device
			Element device = doc.createElement("device");
			root.appendChild(device);
			device.appendChild(createElement(doc, "deviceType", "urn:schemas-upnp-org:device:basic:1"));
			// Without a stored "info.playerName" the name falls back to an empty string, giving
			// "Open Standard Media Player ()".
			device.appendChild(createElement(doc, "friendlyName", "Open Standard Media Player (" +
					serverContext.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE)
							.getString("info.playerName", "") +
					")"));
			device.appendChild(createElement(doc, "manufacturer", BuildCompat.ADAPI.MANUFACTURER));
			device.appendChild(createElement(doc, "manufacturerURL", BuildCompat.ADAPI.MANUFACTURER_URL));
			device.appendChild(createElement(doc, "modelDescription", BuildCompat.ADAPI.MODEL_DESCRIPTION));
			device.appendChild(createElement(doc, "modelName", BuildCompat.ADAPI.MODEL_NAME));
			device.appendChild(createElement(doc, "modelURL", BuildCompat.ADAPI.MODEL_URL));
			device.appendChild(createElement(doc, "modelNumber", ""));
			device.appendChild(createElement(doc, "serialNumber" , BuildCompat.ADAPI.getSerialNumber(serverContext)));
			// The UDN is "uuid:" followed by the player ID, so the player ID identifies the
			// device.
			device.appendChild(createElement(doc, "UDN", "uuid:" + BuildCompat.ADAPI.getPlayerId(serverContext)));
			device.appendChild(createElement(doc, "UPC", ""));
			device.appendChild(createElement(doc, "presentationURL", ""));
		} catch (ParserConfigurationException e) {
			doc = null;
		} catch (IOException e) {
			doc = null;
		}
		return doc;
	}

	/**
	 * Serializes the document as UTF-8 XML with a four-space indent hint; a transformer that
	 * cannot be configured or fails yields an empty array and so an empty body.
	 */
	private static byte[] xml2Bytes(Document doc) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(baos);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(source, result);
			return baos.toByteArray();
		} catch (TransformerConfigurationException e) {
			return new byte[0];
		} catch (TransformerException e) {
			return new byte[0];
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serverContext = (Context) config.getServletContext().getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");
	}
	
	/**
	 * Answers CORS preflight only when an Origin header is present: any origin may use POST, GET
	 * and OPTIONS, the answer may be cached for 86400 seconds (one day), and the requested headers
	 * are echoed back as allowed.
	 */
	@Override
	public void doOptions(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

	    if (request.getHeader("origin") != null) {
	        // CORS
	        response.setHeader("Access-Control-Allow-Origin", "*");
	        response.setHeader("Access-Control-Allow-Methods",
	            "POST, GET, OPTIONS");
	        response.setHeader("Access-Control-Max-Age", "86400");
	        if (request.getHeader("Access-Control-Request-Headers") != null)
	            response.setHeader("Access-Control-Allow-Headers",
	                request.getHeader("Access-Control-Request-Headers"));
	    }
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setStatus(HttpServletResponse.SC_OK);
	    response.setCharacterEncoding("UTF-8");
		response.setContentType("application/xml");
		// Formats the Date header in GMT with English day and month names; splitting on "+" drops
		// any offset after the zone, so a formatted "GMT+00:00" ends as "GMT".
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	    response.setHeader("Date", fmt.format(cal.getTime()).split("\\+")[0]);

	    if (request.getHeader("origin") != null) {
	        // CORS
	        response.setHeader("Access-Control-Allow-Origin", "*");
	    }
	    
	    // strip an IPv6 scope id ("%iface") from the local address
	    String host = request.getLocalAddr();
	    // A host ending in "%wlan0" loses that suffix here.
	    if (host.indexOf('%') != -1) {
	    	host = host.split("%", 2)[0];
	    }
	    // Host and port are the local address and port the request arrived on, so URLBase points
	    // back at the interface the client reached.
	    response.getOutputStream().write(xml2Bytes(getDescXml(host, request.getLocalPort())));
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// POST gets 403 with a short text body, plus the CORS origin header when an Origin is
		// sent.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);

	    if (request.getHeader("origin") != null) {
	        // CORS
	        response.setHeader("Access-Control-Allow-Origin", "*");
	    }
	    response.getOutputStream().print("Post access forbidden."); 
	}
}
