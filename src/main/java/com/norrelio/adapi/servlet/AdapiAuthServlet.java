/*
 * Issues access tokens: the token function reads grant_type from the request params and dispatches
 * to a password grant or a client-credentials grant, both delegating to the authentication manager
 * fetched in init. A successful grant replies with access_token, token type Bearer and an empty
 * expires_in, and the reply is marked no_store. A failed one gets status 400 and an error code,
 * plus retry_timeout when the manager reports a positive one. handleRequest is synchronized, so
 * grants through one instance run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.json.JSONUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAuthServlet extends AdapiServlet {

	private final String TAG = "AdapiAuthServlet";

	private IAuthenticationManager m_authmanager;

	//error code define
	private static final String INVALID_CLIENT = "invalid_client";
	/**
	 * These strings are placed in the error member of a failed token reply.
	 */
	private static final String UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
	private static final String INVALID_SCOPE = "invalid_scope";
	private static final String UNAUTHORIZED_CLIENT = "unauthorized_client";
	private static final String INVALID_GRANT = "invalid_grant";


	@Override
	public void init(ServletConfig config) throws ServletException {
		// The manager is looked up once here and reused for every grant.
		m_authmanager = (IAuthenticationManager)
				ManagerFactory.getMananger("AuthenticationManager");
		super.init(config);
	}

	private JSONObject grantByPassword(JSONObject jsonParams)
			throws JSONException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		JSONObject obj = new JSONObject();
		String username = JSONUtil.getString(jsonParams, "username");
		String password = JSONUtil.getString(jsonParams, "password");
		// Both username and password must be present; otherwise invalid_client is returned without
		// calling the manager.
		if (username != null && password != null) {
			IAuthenticationManager.GrantResult result =
					m_authmanager.grantAccessTokenByPassword(serverContext, username, password);
			IAuthenticationManager.AccesstokenInfo accesstoken_info =
					result.m_accesstoken_info;
			if (accesstoken_info != null) {
				obj.put("access_token",	accesstoken_info.m_accesstoken);
				obj.put("token_type", "Bearer");
				obj.put("expires_in", "");
			} else {
				obj.put("error", INVALID_CLIENT);	// invalid username/password
				if (result.m_retry_timeout > 0) {
					// Division by 1000 rounding up: 1 gives 1, 1000 gives 1 and 1001 gives 2; a
					// zero or negative value leaves the member out.
					obj.put("retry_timeout", (result.m_retry_timeout + 999) / 1000);
				}
			}
		} else {
			obj.put("error", INVALID_CLIENT);	// missing username/password
		}
		return obj;
	}

	private JSONObject grantByClientCredential(JSONObject jsonParams)
			throws JSONException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		JSONObject obj = new JSONObject();
		String client_id = JSONUtil.getString(jsonParams, "client_id");
		// The value under client_secrete is passed as the default used when client_secret is not
		// given.
		String client_secret = JSONUtil.getString(
				jsonParams, "client_secret", JSONUtil.getString(jsonParams, "client_secrete"));
		if (client_id != null && client_secret != null) {
			IAuthenticationManager.ClientCredential client_credential =
					new IAuthenticationManager.ClientCredential();
			client_credential.m_client_id = client_id;
			client_credential.m_client_secret = client_secret;
			IAuthenticationManager.GrantResult result =
					m_authmanager.grantAccessTokenByClientCredential(client_credential);
			IAuthenticationManager.AccesstokenInfo accesstoken_info =
					result.m_accesstoken_info;
			if (accesstoken_info != null) {
				obj.put("access_token",	accesstoken_info.m_accesstoken);
				obj.put("token_type","Bearer");
				obj.put("expires_in","");
			} else {
				obj.put("error",INVALID_CLIENT);	// invalid client_id/client_secret
				if (result.m_retry_timeout > 0) {
					// Same round-up division as in the password grant.
					obj.put("retry_timeout", (result.m_retry_timeout + 999) / 1000);
				}
			}
		} else {
			obj.put("error",INVALID_CLIENT);	// missing client_id/client_secret
		}
		return obj;
	}

	private JSONObject norrelioToken(JSONObject jsonParams)
			throws JSONException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		//grant_type
		JSONObject obj = new JSONObject();
		String grant_type = JSONUtil.getString(jsonParams, "grant_type");
		// A missing grant_type and any value other than password or client_credentials both yield
		// unsupported_grant_type.
		if( grant_type == null ){
			obj.put("error",UNSUPPORTED_GRANT_TYPE);	// unsupported grant_type
			return obj;
		}

		if( grant_type.equals("password") ){
			return grantByPassword(jsonParams);
		} else if( grant_type.equals("client_credentials") ){
			return grantByClientCredential(jsonParams);
		} else {
			obj.put("error",UNSUPPORTED_GRANT_TYPE);	// unsupported grant_type
			return obj;
		}
	}

	@Override
	public synchronized void handleRequest(NorreLioRequest request) throws SQLiteException, JSONException, IOException, Exception {
		String function = request.getFunc();
		Log.d("Auth function",function);
		// Only the token function is served; any other function gets status 400 and an exception.
		if( !function.equals("token") ){
			request.response.setStatus(400);
			throw new Exception(function+" not supported.");
		}

		JSONObject response = norrelioToken(request.params);
		// Success is judged by the absence of an error member, so both grants share this status
		// logic, and no_store is set only on the reply that carries a token.
		if (JSONUtil.getString(response, "error") != null) {
			request.response.setStatus(400);
		} else {
			request.response.setStatus(200);
			request.no_store = true;
		}
		request.reply(response);
		return;
	}

	@Override
	public void destroy() {
	}

	public SimpleDateFormat SQLITETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
