package com.norrelio.adapi.servlet;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.json.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This servlet is the base class and all interfaces of its derived class are called on the client side
 */
public abstract class AdapiServlet extends HttpServlet {
	/**
	 * The Android context taken from the servlet context
	 */
	protected Context serverContext = null;
	/**
	 * The signage service taken from the servlet context
	 */
	protected ISignageService signageService = null;	
	
	/**
	 * The device families of Android ADAPI
	 */
	public enum Family {
		/**
		 * Any non-null family string other than the three known ones maps to UNKNOWN_ADAPI.
		 * UNKNOWN_FAMILY is used only when BuildCompat reports no family at all.
		 */
		UNKNOWN_FAMILY, AML8726M3_ADAPI, RK3188_ADAPI, RK3288_ADAPI, UNKNOWN_ADAPI
	}
	
	/**
	 * the geared family
	 */
	public static Family FAMILY = 
			( BuildCompat.ADAPI.FAMILY==null?Family.UNKNOWN_FAMILY:
				(BuildCompat.ADAPI.FAMILY.equals("AML8726M3-ADAPI")?Family.AML8726M3_ADAPI:
					(BuildCompat.ADAPI.FAMILY.equals("RK3188-ADAPI")?Family.RK3188_ADAPI:
						(BuildCompat.ADAPI.FAMILY.equals("RK3288-ADAPI")?Family.RK3288_ADAPI:Family.UNKNOWN_ADAPI))));
	

	/**
	 * debugger
	 */
	protected static boolean 	DEBUG=false;
	
	/**
	 * Init the servlet 
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serverContext =(Context) config.getServletContext().getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");
		signageService = (ISignageService) config.getServletContext().getAttribute("adapi.servlet.attr.SIGNAGE_SERVICE");
	}
	
	/**
	 * Handle the OPTIONS request
	 */
	public void doOptions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		/* 
		 * handle the CORS PREFLIGHT request
		 */
		if (request.getHeader("origin")!=null) {
			// reply to a PREFLIGHT request of CORS
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods",
					"POST, GET, OPTIONS");
			// Browsers may cache this preflight answer for 86400 seconds, one day.
			response.setHeader("Access-Control-Max-Age", "86400");
			// Whatever headers the preflight asks for are echoed back as allowed.
			if (request.getHeader("Access-Control-Request-Headers")!=null)
				response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
		}
	}
	
	/**
	 * Equivalent to call doPost(request, response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// GET bodies go through the same Content-Type parsing as POST.
		doPost(request, response);
	}

	/**
	 * Handle all request via this function
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The constructor catches its own parse failures, so handleRequest always runs. After a
		// failure, params is an empty object, and the UTF-8 encoding and CORS header steps are
		// skipped.
		NorreLioRequest adapirequest = new NorreLioRequest(request, response);
		try{
			// Every exception a handler throws becomes an {"error": ...} body. print() turns such
			// a body into status 400.
			handleRequest(adapirequest);
		} catch (JSONException e){
			e.printStackTrace();
			adapirequest.reply(e);
		} catch (IOException e){
			e.printStackTrace();
			adapirequest.reply(e);
		} catch (Exception e){
			// Here e has static type Exception, so reply(Exception) is chosen even for subclasses.
			// The more specific catches above must stay first to keep their own prefixes.
			e.printStackTrace();
			adapirequest.reply(e);
		}
	}

	/**
	 * Override this function for application
	 * 
	 * @param request
	 *            contains the information parsed from the client request
	 */
	public abstract void handleRequest(NorreLioRequest request) throws Exception;
	
	protected boolean verifyAccessToken( String token ){
		IAuthenticationManager am = (IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager");
		return am.verifyAccessToken(token);
	}

	/**
	 * packaged the request, which contains information parsed from client side
	 * client request
	 */
	public class NorreLioRequest {
		public HttpServletRequest request = null;
		public HttpServletResponse response = null;
		public FileItemIterator fileitems = null;
		Map<String, String> queryvalues = null;
		public JSONObject params = null;
		public String access_token = null;
		public boolean no_cache = true;
		public boolean no_store = false;

		/**
		 * Construct a NorreLioRequest as wrapper
		 * 
		 * @param req
		 *            , the Http*Servlet*Request containing the client request
		 * @param resp
		 *            , the Http*Servlet*Response for server response
		 */
		public NorreLioRequest(HttpServletRequest req, HttpServletResponse resp) {
			request = req;
			response = resp;
			try {
				if (request == null)
					Log.e("Error", "Request missed");
				// An "Authorization: Bearer" header wins. The access_token query parameter is read
				// only when the header gave no token.
				parseAuthorizationHeader(request.getHeader("Authorization"));
				parseQueryString();
				if (access_token==null && queryvalues!=null)
					access_token = queryvalues.get("access_token");
				// Content-Type matching is a case-insensitive substring test, so
				// "application/json; charset=utf-8" counts as JSON.
				if (request.getContentType() == null) {
					Log.d("Warning:", "No Content-Type");
					params = new JSONObject();
				} else if (request.getContentType().toLowerCase()
						.contains("application/json")) {
					// wrapped the parameters
					parseJSON();
				} else if (request.getContentType().toLowerCase()
						.contains("application/x-www-form-urlencoded")) {
					parseForm();
				} else if (request.getContentType().toLowerCase()
						.contains("multipart/form-data")) {
					// The multipart body is not read here; the handler must walk fileitems. params
					// stays null for this content type.
					prepareMultipartStream();
				} else {
					Log.d("Warning:", "Unsupported Content-Type");
					params = new JSONObject();
				}
				response.setCharacterEncoding("UTF-8");
				if (req.getHeader("origin")!=null) {
					// reply to a REQUEST of CORS
					response.setHeader("Access-Control-Allow-Origin", "*");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				try{
					params = new JSONObject();
				}catch(Exception ex2){			
				}
			}
		}

		protected void parseAuthorizationHeader( String auth ){
			if( auth==null )
				return;
			// matches() needs the whole header to be "Bearer", one whitespace character, then a
			// token with no whitespace. "bearer x" or a trailing space yields no token.
			Matcher m = Pattern.compile("Bearer\\s(\\S+)").matcher(auth);
            if( m.matches() )
            	access_token = m.group(1);
		}
		
		/**
		 * parse the request get query string
		 */
		protected void getQueryMap(String query) {
	        // Duplicate keys keep the last value, and a pair that fails to decode is skipped
	        // alone. "x=1&&y" gives {x:"1", y:""}.
	        String[] params = query.split("&");
            queryvalues = new HashMap<String, String>();
	        for (String param : params) {
                try {
		            if (param.isEmpty())
		                continue;
		            int p = param.indexOf('=');
		            if (p >= 0)
                        queryvalues.put(URLDecoder.decode(param.substring(0, p),"UTF-8"), URLDecoder.decode(param.substring(p+1),"UTF-8"));
		            else
                        queryvalues.put(URLDecoder.decode(param,"UTF-8"), "");
                }catch(Exception ex){
                }
	        }
	    }
		protected void parseQueryString() {
	        if(request!=null){
	            String query = request.getQueryString();
	            if (query != null)
	            	getQueryMap( query );
	        }
	    }
		
		/**
		 * Get the data from request
		 */
		protected void parseJSON() throws IOException, JSONException {
			if (request!=null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
				String value = "";
				String line = new String("");
				while ((value=reader.readLine()) != null)
					line += value; 
				reader.close();
				// An empty JSON body leaves params null, unlike a missing Content-Type, which
				// gives an empty object. Handlers that read params then throw, and the error is
				// replied.
				if(!line.equals("")){
					params = new JSONObject(line);
				}
				else params = null;
			}
		}
		
		/**
		 * Get data from the any form upload
		 */
		protected void parseForm() throws JSONException {
			if (request!=null){
				params = new JSONObject();
				Enumeration<String> pnames = request.getParameterNames();
				while(pnames.hasMoreElements()){
					String pn = pnames.nextElement();
					// Under the servlet API, names include query-string parameters too. A repeated
					// name keeps only its first value.
					String pv = request.getParameter(pn);
					params.put(pn, pv);
				};
			}
		}

		protected void prepareMultipartStream() throws IOException, FileUploadException{
			Log.e("Debug", "multi part stream preparing");
			if (request!=null){
				// Create a factory for disk-based file items
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);
				// Parse the request
				fileitems = upload.getItemIterator(request);
				if(fileitems==null)
					Log.e("Error", "parse failed or data missed");
			}else
				Log.e("Error", "Request missed");
		}
		
		/**
		 * Get the path segments of the requested URL
		 */
		public List<String> getPathSegments() {
			List<String> funcs = new ArrayList<String>();
			String pathInfo = request.getPathInfo();
			if(pathInfo!=null){
				// Empty segments are skipped, so "/a//b/" gives [a, b].
				Matcher m = Pattern.compile("[^/]+").matcher(pathInfo);
				while(m.find())
					funcs.add(m.group(0));
			}
			return funcs;
		}

		public String getFunc() {
			List<String> funcs = getPathSegments();
			// Only the last path segment selects the function, so "/x/setTime" gives "setTime". No
			// path info gives "", which handlers report as unsupported.
			return funcs.size() > 0 ? funcs.get(funcs.size() - 1) : "";
		}
		
		/** 
		 * A print function
		 * 
		 * @param    str        the string to be printed
		 */
		private boolean print(String str){
			  try {
				  try{
					  // A JSON object whose only key is "error" sets status 400. Arrays, strings
					  // and other bodies fail to parse as objects and leave the status unchanged.
					  JSONObject jobj = new JSONObject(str);
					  String errmsg = JSONUtil.getString(jobj, "error");
					  if(errmsg!=null && jobj.length()<=1)
						  response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				  }catch(JSONException e){					  
				  }
				  response.setContentType("application/json; charset=utf-8");
				  ServletOutputStream os = response.getOutputStream();
			      // IOException is swallowed, and the caller only sees false.
			      os.write(str.getBytes("UTF-8"));
			      os.flush();
			      return true;
			  } catch(IOException e) {
			  }
			  return false;
			}

		private void appendHeader( StringBuilder sb, String v ){
			if( sb.length()>0 ) sb.append(",");
			sb.append(v);
		}
		private void setHeader( String hname, StringBuilder sb ){
			if( sb.length()>0 )
				response.setHeader(hname,sb.toString());			
		}
		private void setHeader( String hname, String sb ){
			if( sb.length()>0 )
				response.setHeader(hname,sb);			
		}
		
		private void setCacheControlHeader(){
			StringBuilder cc = new StringBuilder();
			StringBuilder pr = new StringBuilder();
			if( no_cache ){
				appendHeader(cc,"no-cache");
				appendHeader(pr,"no-cache");
			}
			if( no_store ){
				appendHeader(cc,"no-store");
			}
			setHeader("Cache-Control",cc);
			setHeader("Pragma",pr);
		}
		
		public boolean isLoopback(){
			try{
			    // Any failure to resolve the remote address counts as not loopback.
			    InetAddress ipaddr = InetAddress.getByName( request.getRemoteAddr() );
			    return ipaddr.isLoopbackAddress();
			} catch(Exception ex){
			    return false;
			}			
		}
		
		/**
		 * Reply the request with a JSON null, and return false if errors exists during printing(writing)
		 */
		public boolean reply(){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(null));
		}
		
		/**
		 * Reply the request in JSONObject, and return false if errors exists during printing(writing)
		 * @param obj, a JSONObject to be responsed
		 */
		public boolean reply(JSONObject obj){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(obj));
		}
		
		/**
		 * Reply the request in JSONArray, and return false if errors exists during printing(writing)
		 * @param arr, a JSONArray to be responsed
		 */
		public boolean reply(JSONArray arr){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(arr));
		}
		
		/**
		 * To reply a string, it will be reponsed as JSONString
		 * @param str  the string to be responded
		 */
		public boolean reply(String str){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(str));
		}
		
		public boolean replyJsonString(String str){
			setCacheControlHeader();
			return print(str);
		}
		
		/**
		 * To reply a boolean value, it will be reponsed as JSONBoolean
		 * @param bool  the boolean to be responded
		 */
		public boolean reply(boolean bool){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(bool));
		}
		
		/**
		 * To reply a integer value, it will be reponsed as JSONInt
		 * @param i  the int to be responded
		 */
		public boolean reply(int i){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(i));
		}

		/**
		 * To reply a long value, it will be reponsed as JSONLong
		 * @param l  the long to be responded
		 */
		public boolean reply(long l){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(l));
		}

		/**
		 * To reply a double value, it will be reponsed as JSONDouble
		 * @param d  the double to be responded
		 */
		public boolean reply(double d){
			setCacheControlHeader();
			return print(JSONUtil.jsonStringify(d));
		}
		
		/**
		 * To reply a key:value pair, it will be reponsed as '{key:value}'
		 * @param key  the string as key of the JSON
		 * @param value the string as value of the JSON
		 */
		public boolean reply(String key,String value){
			setCacheControlHeader();
			try{
				JSONObject obj = new JSONObject();
				return reply(obj.put(key, value));
			}catch(Exception e){
				// This path is taken only when put() throws. The text is then built by hand from
				// the stringified key and value.
				return print("{\""+JSONUtil.jsonStringify(key)+"\":\""+JSONUtil.jsonStringify(value)+"\"}");
			}
		}
		
		public boolean reply(Exception ex){
			setCacheControlHeader();
			return reply("error","Exception:"+ex.getMessage());
		}
		
		public boolean reply(IOException ex){
			setCacheControlHeader();
			// Unlike reply(Exception), there is no colon after the prefix, so a message "Broken
			// pipe" becomes "IOExceptionBroken pipe".
			return reply("error","IOException"+ex.getMessage());
		}
		
		public boolean reply(JSONException ex){
			setCacheControlHeader();
			return reply("error","JSONException"+ex.getMessage());
		}
		
		public boolean replyHeaders( HashMap<String, String> headers ){
			if( headers!=null ){				
			// A null map is allowed, and entries with empty values are skipped. The method always
			// returns true.
			for (Map.Entry<String, String> me : headers.entrySet()) {
		        setHeader(me.getKey(),me.getValue());
			}}
			return true;
		}
	};
	
	public AdapiServlet(){
		// TAG is static, so all servlets log under the simple name of whichever subclass was
		// constructed last.
		setTAG();
	}	
	
	/////////////// LOG Utilities
	
	protected static final void logi(String msg) {
		Log.i(TAG, msg);
	}

	protected static final void loge(String msg) {
		Log.e(TAG, msg);
	}

	protected static final void loge(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	protected static final void logd(String msg) {
		// Debug messages are dropped unless DEBUG is true.
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
	private static String TAG = "AdapiServlet";
	private void setTAG() {
		Class<?> clazz = this.getClass();
		TAG = clazz.getName();
		// "com.norrelio.adapi.servlet.CalendarServlet" becomes "CalendarServlet". A name without a
		// dot is kept whole.
		int last = TAG.lastIndexOf('.')+1;
		int end = TAG.length();
		if (-1<last && last<end) {
			TAG = TAG.substring(last, end);
		}
	}	

}
