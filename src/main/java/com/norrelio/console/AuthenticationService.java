/*
 * Keeps in-memory registries of client credentials and issued access tokens and answers token
 * checks for the adapi authentication interface, registering itself with ManagerFactory on init
 * and unregistering on uninit. Clients get generated ids with a random UUID secret. Grants by
 * client credential, or by password checked through the IUserManager given to setUserManager,
 * reuse the token already stored under that key or create one; magic tokens are stored under
 * "magic:" plus a slot name. mAccesstokens is keyed by client id, user id or magic key, so each
 * key holds at most one token, while lookups by token value scan every entry. The thread body only
 * sleeps until interrupted.
 */
package com.norrelio.console;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationService extends Thread implements IAuthenticationManager
{
	private static final boolean DEBUG = false;

    private static void logd(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    private static final String TAG = "AuthenticationService";

    /**
     * Generated client id to its secret; grantAccessTokenByClientCredential compares the presented
     * secret against this value.
     */
    private HashMap<String, String> mClients = new HashMap<String, String>();
    /**
     * One shared map for client, user and magic tokens; the stored subclass tells getGrantType how
     * the token was granted.
     */
    private HashMap<String, IAuthenticationManager.AccesstokenInfo> mAccesstokens = new HashMap<String, IAuthenticationManager.AccesstokenInfo>();
    private IUserManager mUserManager;

    synchronized void setUserManager(IUserManager userManager) {
    	mUserManager = userManager;
    }

    @Override
    public void run()
    {
    	try {
            logd("Service Started");
            while (!Thread.interrupted())
            {
                // Wakes every 10 seconds to check the interrupt flag; an interrupt during the
                // sleep throws, which the catch logs before the thread ends.
                Thread.sleep(10000);
            }
            logd("Service Stoppted");
    	} catch (Exception ex) {
            logd("Service Interrupted");
    	}
    }

    private boolean isAccessTokenGranted(String accesstoken)
    {
    	// Linear scan over every stored token, since the map is keyed by owner rather than by
    	// token value; it relies on callers holding the instance lock.
    	for (Map.Entry<String, IAuthenticationManager.AccesstokenInfo> entry : mAccesstokens.entrySet()) {
    		IAuthenticationManager.AccesstokenInfo info = entry.getValue();
	    	if (info.m_accesstoken.equals(accesstoken))
	    		return true;
    	}
    	return false;
    }


    private static String generateHexString(byte[] source_bytes)
    {
    	StringBuffer sb = new StringBuffer();
    	for (byte b : source_bytes)
    		sb.append(Integer.toHexString(b & 0xFF));
    	return sb.toString().toUpperCase();
    }

    private static String md5(String s)
    {
    	try {
    		MessageDigest md5 = MessageDigest.getInstance("MD5");
    		// Digests the UTF-8 bytes of the input; any exception, such as an unavailable
    		// algorithm, returns null instead of throwing.
    		return generateHexString(md5.digest(s.getBytes("UTF-8")));
    	} catch (Exception ex) {
    		return null;
    	}
    }

    public static String hash(String password, String salt)
    {
    	try {
    		// The salt is appended to the password before digesting, so hash("pw", "s") digests
    		// "pws".
    		return md5(password + salt);
    	} catch (Exception ex) {
    		return null;
    	}
    }

    private static String generateAccessToken(String user_id)
    {
    	// random part keeps the token from being guessed
    	return md5(UUID.randomUUID().toString() + new Date() + user_id);
    }

    public synchronized String getMagicToken(String slot_name)
    {
    	// Each call drops any earlier token for this slot, so only the most recent magic token per
    	// slot passes verifyAccessToken.
    	String key = "magic:" + slot_name;
		mAccesstokens.remove(key);
		String accesstoken = generateAccessToken(key);
		AccesstokenInfoUser accesstokenInfoUser = new AccesstokenInfoUser();
		accesstokenInfoUser.m_userid = key;
		accesstokenInfoUser.m_accesstoken = accesstoken;
		accesstokenInfoUser.m_createtime = new Date();
		accesstokenInfoUser.m_expiretime = null;
		mAccesstokens.put(key, accesstokenInfoUser);
    	return accesstoken;
    }

    public synchronized void expireMagicToken(String slot_name, String accesstoken)
    {
    	String key = "magic:" + slot_name;
    	AccesstokenInfo a = mAccesstokens.get(key);
    	// A null token expires the slot unconditionally; otherwise the stored token must match, so
    	// a holder of an older token cannot remove a newer one issued for the same slot.
    	if ((a != null) && (accesstoken == null || accesstoken.equals(a.m_accesstoken))) {
			mAccesstokens.remove(key);
    	}
    }

    public synchronized AdapiContext.GrantType getGrantType(String accesstoken)
    {
    	for (Map.Entry<String, IAuthenticationManager.AccesstokenInfo> entry : mAccesstokens.entrySet()) {
    		IAuthenticationManager.AccesstokenInfo accesstokenInfo = entry.getValue();
    		// The first entry whose token matches decides; an entry of neither subclass breaks out
    		// and yields NONE.
    		if (!accesstokenInfo.m_accesstoken.equals(accesstoken)) continue;
    		if (accesstokenInfo instanceof IAuthenticationManager.AccesstokenInfoClient) return AdapiContext.GrantType.CLIENT_CREDENTIALS;
    		if (accesstokenInfo instanceof IAuthenticationManager.AccesstokenInfoUser) return AdapiContext.GrantType.PASSWORD;
    		break;
    	}
    	return AdapiContext.GrantType.NONE;
    }

    /*======== IAuthenticationManager implementations ======*/

    @Override
    public synchronized boolean init()
    {
    	// Registered under the name "AuthenticationManager"; uninit must use the same name and
    	// instance to remove it.
    	ManagerFactory.registerManager("AuthenticationManager", this);
        return true;
    }

    @Override
    public synchronized boolean uninit()
    {
        ManagerFactory.unregisterManager("AuthenticationManager", this);
        return true;
    }

    @Override
    public synchronized IAuthenticationManager.ClientCredential registerClientCredential(String client_id)
    {
    	if (client_id == null) return null;

    	ClientCredential info = new ClientCredential();
    	int n = mClients.size();
    	do {
    		// The suffix starts at the current client count and rises until the id is unused: with
    		// two clients registered, "tv" becomes "tv000002", or "tv000003" if that id is taken.
    		info.m_client_id = client_id + String.format("%06d", n++);
    	} while (mClients.containsKey(info.m_client_id));
    	info.m_client_secret = UUID.randomUUID().toString();
    	mClients.put(info.m_client_id, info.m_client_secret);
    	return info;
    }

    @Override
    public synchronized boolean expireClientCredential(String client_id)
    {
    	mClients.remove(client_id);
    	// Only a client-type token stored under this id is removed, so a user token that happens
    	// to share the key survives.
    	if (mAccesstokens.get(client_id) instanceof AccesstokenInfoClient)
    		mAccesstokens.remove(client_id);
    	return true;
    }

    @Override
    public synchronized IAuthenticationManager.GrantResult grantAccessTokenByClientCredential(IAuthenticationManager.ClientCredential clientCredential)
    {
    	GrantResult result = new GrantResult();
        // Both checks must pass: the id must be registered and the presented secret must equal the
        // stored one; otherwise the result carries no token info.
        if (mClients.containsKey(clientCredential.m_client_id)
        	&& clientCredential.m_client_secret.equals(mClients.get(clientCredential.m_client_id))
    	) {
    		AccesstokenInfoClient accesstokenInfoClient;
    		// Reuses the existing client token, so repeated grants for one client return the same
    		// token until the credential is expired.
    		if (mAccesstokens.containsKey(clientCredential.m_client_id)
    			&& (mAccesstokens.get(clientCredential.m_client_id) instanceof AccesstokenInfoClient)
    		) {
    			accesstokenInfoClient = (AccesstokenInfoClient)mAccesstokens.get(clientCredential.m_client_id);
    		} else {
    			String accesstoken = generateAccessToken(clientCredential.m_client_id);
    			accesstokenInfoClient = new AccesstokenInfoClient();
    			accesstokenInfoClient.m_clientid = clientCredential.m_client_id;
    			accesstokenInfoClient.m_accesstoken = accesstoken;
    			accesstokenInfoClient.m_createtime = new Date();
    			accesstokenInfoClient.m_expiretime = null;
    			mAccesstokens.put(clientCredential.m_client_id, accesstokenInfoClient);
    		}
    		result.m_accesstoken_info = accesstokenInfoClient;
        }

        return result;
    }

    @Override
    public synchronized IAuthenticationManager.GrantResult grantAccessTokenByPassword(Context context, String user_id, String password)
    {
    	GrantResult result = new GrantResult();
        try {
        	// Zero from verifyPassword means success; a value of 1 or more is copied into
        	// m_retry_timeout, and any other value leaves the result empty.
        	long retry_timeout = mUserManager.verifyPassword(user_id, password);
            if (retry_timeout == 0) {
        		AccesstokenInfoUser accesstokenInfoUser;
        		// As with clients, repeated successful logins for the same user id return the
        		// token already issued.
        		if (mAccesstokens.containsKey(user_id)
        			&& (mAccesstokens.get(user_id) instanceof AccesstokenInfoUser)
        		) {
        			accesstokenInfoUser = (AccesstokenInfoUser)mAccesstokens.get(user_id);
        		} else {
        			String accesstoken = generateAccessToken(user_id);
        			accesstokenInfoUser = new AccesstokenInfoUser();
        			accesstokenInfoUser.m_userid = user_id;
        			accesstokenInfoUser.m_accesstoken = accesstoken;
        			accesstokenInfoUser.m_createtime = new Date();
        			accesstokenInfoUser.m_expiretime = null;
        			mAccesstokens.put(user_id, accesstokenInfoUser);
        		}
        		result.m_accesstoken_info = accesstokenInfoUser;
            } else if (retry_timeout >= 1)
            	result.m_retry_timeout = retry_timeout;
        } catch (Exception ex) {
        	// Exceptions, including the one raised when setUserManager was never called, are
        	// logged and produce an empty result rather than propagating.
        	Log.e(TAG, "grantAccessTokenByPassword failed", ex);
        }
        return result;
    }

    @Override
    public synchronized boolean verifyAccessToken(String accesstoken)
    {
    	return isAccessTokenGranted(accesstoken);
    }

    @Override
    public synchronized boolean expireAccessToken(String accesstoken)
    {
    	return false;
    }

	@Override
	public boolean isGrantedByPassword(String accesstoken) {
		// Not synchronized itself; the locking happens inside getGrantType.
		return getGrantType(accesstoken) == AdapiContext.GrantType.PASSWORD;
	}

	@Override
	public boolean isGrantedByClientCredential(String accesstoken) {
		return getGrantType(accesstoken) == AdapiContext.GrantType.CLIENT_CREDENTIALS;
	}
}
