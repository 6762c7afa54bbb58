/*
 * Holds the connection settings and credentials for a REST API client, chooses how to
 * authenticate, obtains an access token and sends authenticated requests through a RESTApiUtil.
 * The constructor sets default protocol, host and port, builds the RESTApiUtil from them, then
 * resets every credential through loadFromPreferences. Callers set a grant type or credentials,
 * call login to fetch a token into mAccessToken through callbacks, then send requests with start
 * or startAsync. Both login and start re-resolve the effective grant type before doing anything
 * else. Server failures during login are recorded in mLastError rather than thrown; the declared
 * checked exception comes only from grant type resolution.
 */
package com.norrelio.adapi.client;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;

import org.json.JSONObject;

public class AdapiContext
{
    public enum GrantType
    {
        NONE, AUTO, PASSWORD, CLIENT_CREDENTIALS, REFRESH_TOKEN, ACCESS_TOKEN
    }
    
    public static final String KEY_GRANT_TYPE = "grant_type";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_CLIENT_SECRET = "client_secret";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    
    public String mResponseString;
    protected String mProtocol;
    protected String mHost;
    protected int mPort;
    protected GrantType mGrantType;
    protected GrantType mEffectiveGrantType;
    protected String mClientId;
    protected String mClientSecret;
    protected String mRefreshToken;
    protected String mUsername;
    protected String mPassword;
    protected String mAccessToken;
    protected ServerErrorException mLastError;
    
    protected RESTApiUtil mApiUtil;
    
    /**
     * mApiUtil is built from the protocol, host and port values held at this point, so changing
     * those fields afterwards does not redirect requests. loadFromPreferences is overridable and
     * runs here, before any subclass constructor body.
     */
    protected AdapiContext()
    {
        mProtocol = "http";
        mHost = "localhost";
        mPort = 8080;
        mLastError = null;
        mApiUtil = new RESTApiUtil(mProtocol, mHost, mPort);
        loadFromPreferences();
    }
    
    protected void saveToPreferences()
    {
        
    }
    
    protected void loadFromPreferences()
    {
        // With AUTO and every credential null, ResolveGrantType throws until at least one
        // credential is set.
        mGrantType = GrantType.AUTO;
        mEffectiveGrantType = GrantType.NONE;
        mClientId = null;
        mClientSecret = null;
        mRefreshToken = null;
        mUsername = null;
        mPassword = null;
        mAccessToken = null;
    }
    
    protected void ResolveGrantType() throws GrantTypeNotResolvedException
    {
        // AUTO checks in a fixed priority: access token, then client id with secret, then username
        // with password. For example, with both client credentials and an access token set, the
        // result is ACCESS_TOKEN. The refresh token is not considered.
        if (mGrantType == GrantType.AUTO)
        {
            if (mAccessToken != null)
                mEffectiveGrantType = GrantType.ACCESS_TOKEN;
            else if ((mClientId != null) && (mClientSecret != null))
            {
                mEffectiveGrantType = GrantType.CLIENT_CREDENTIALS;
            }
            else if ((mUsername != null) && (mPassword != null))
            {
                mEffectiveGrantType = GrantType.PASSWORD;
            }
            else
            {
                // Set to NONE before throwing so getEffectiveGrantType reports the failed
                // resolution.
                mEffectiveGrantType = GrantType.NONE;
                throw new GrantTypeNotResolvedException();
            }
        }
        else
        {
            // An explicitly chosen grant type is used as is, without checking that its credentials
            // are present.
            mEffectiveGrantType = mGrantType;
        }
    }
    
    public void login() throws GrantTypeNotResolvedException
    {
        // Cleared first so getLastError reflects only this login attempt.
        mLastError = null;
        ResolveGrantType();
        // Only PASSWORD and CLIENT_CREDENTIALS send a request; every other effective type returns
        // with the token and error unchanged.
        switch (mEffectiveGrantType)
        {
            case PASSWORD:
                mApiUtil.loginByPassword(mUsername, mPassword, new RESTApiCallbackInterface() {

                    public void onSuccess(int resp, String value)
                    {
                        // A response body that is not JSON leaves mAccessToken as it was.
                        if (RESTApiUtil.isJSONString(value))
                        {
                            JSONObject jsonObj = RESTApiUtil.parseJSONString(value);
                            // Once stored, an AUTO grant type resolves to ACCESS_TOKEN on the next
                            // call, which is what lets start send requests.
                            mAccessToken = RESTApiUtil.getJSONValue(jsonObj, "access_token");
                        }
                    }
                    
                    public void onError(int resp, String value)
                    {
                        System.out.println("http:" + resp + ",value:" + value);
                        // Clearing the token means a later AUTO resolution falls back to client or
                        // user credentials instead of reusing a rejected token.
                        mAccessToken = null;
                        mLastError = new ServerErrorException(resp, value);
                    }
                });
                break;
            case CLIENT_CREDENTIALS:
                mApiUtil.loginByClientCredential(mClientId, mClientSecret, new RESTApiCallbackInterface() {

                    public void onSuccess(int resp, String value)
                    {
                        if (RESTApiUtil.isJSONString(value))
                        {
                            JSONObject jsonObj = RESTApiUtil.parseJSONString(value);
                            mAccessToken = RESTApiUtil.getJSONValue(jsonObj, "access_token");
                        }
                    }
                    
                    public void onError(int resp, String value)
                    {
                        System.out.println("http:" + resp + ",value:" + value);
                        mAccessToken = null;
                        mLastError = new ServerErrorException(resp, value);
                    }
                });
                break;
        }
        
    }
    
    /**
     * Synchronous variant; same as passing async as false.
     */
    public void start(String path, String body, String method, RESTApiCallbackInterface callback)
        throws GrantTypeNotResolvedException
    {
        start(path, body, method, callback, false);
    }
    
    /**
     * Asynchronous variant; same as passing async as true.
     */
    public void startAsync(String path, String body, String method, RESTApiCallbackInterface callback)
        throws GrantTypeNotResolvedException
    {
        start(path, body, method, callback, true);
    }
    
    public void start(String path, String body, String method, RESTApiCallbackInterface callback, boolean async)
        throws GrantTypeNotResolvedException
    {
        // A request is sent only when the effective type is ACCESS_TOKEN; otherwise the method
        // returns without invoking the callback. In AUTO mode with only credentials set, login
        // must store a token before this sends anything.
        ResolveGrantType();
        switch (mEffectiveGrantType)
        {
            case ACCESS_TOKEN:
                mApiUtil.call(path, body, method, mAccessToken, callback, async);
                break;
        }
        
    }
    
    public void setGrantType(GrantType grantType)
    {
        mGrantType = grantType;
    }
    
    public void setClientCredentials(String clientId, String clientSecret, String refreshToken)
    {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRefreshToken = refreshToken;
    }
    
    public void setUserCredentials(String username, String password)
    {
        mUsername = username;
        mPassword = password;
    }
    
    public void setAccessToken(String accessToken)
    {
        mAccessToken = accessToken;
    }
    
    public GrantType getGrantType()
    {
        return mGrantType;
    }
    
    public GrantType getEffectiveGrantType()
    {
        return mEffectiveGrantType;
    }
    
    public String getClientId()
    {
        return mClientId;
    }
    
    public String getClientSecret()
    {
        return mClientSecret;
    }
    
    public String getRefreshToken()
    {
        return mRefreshToken;
    }
    
    public String getUsername()
    {
        return mUsername;
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    public String getAccessToken()
    {
        return mAccessToken;
    }
    
    public ServerErrorException getLastError()
    {
        return mLastError;
    }
    
    /**
     * A non-static inner class, so each instance is bound to an enclosing AdapiContext; code
     * outside this class must create one through a context instance.
     */
    public class GrantTypeNotResolvedException extends Exception
    {
        public GrantTypeNotResolvedException()
        {
            super();
        }
        
        public GrantTypeNotResolvedException(String detailMessage)
        {
            super(detailMessage);
        }
    }
    
    public class ServerErrorException extends Exception
    {
        /**
         * Holds the HTTP status passed to onError; stays 0 when the no-argument constructor is
         * used.
         */
        private int mErrorCode = 0;
        
        public ServerErrorException()
        {
            super();
        }
        
        public ServerErrorException(int errorCode, String detailMessage)
        {
            super(detailMessage);
            mErrorCode = errorCode;
        }
        
        public int getErrorCode()
        {
            return mErrorCode;
        }
    }
    
    public void setProxyDisabled(boolean disabled)
    {
        mApiUtil.setProxyDisabled(disabled);
    }
}
