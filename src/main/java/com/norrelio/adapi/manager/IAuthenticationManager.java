package com.norrelio.adapi.manager;

import android.content.Context;

import java.util.Date;

public interface IAuthenticationManager extends IManager {


    /**
     * An access token with its validity window. Fields are public, mutable and unchecked.
     */
    public class AccesstokenInfo {
        public String m_accesstoken;
        // Create Time
        public Date m_createtime;
        // Expire Time
        public Date m_expiretime;
    }

    /**
     * Token issued for a user; m_userid identifies that user.
     */
    public class AccesstokenInfoUser extends AccesstokenInfo {
        public String m_userid;
    }

    /**
     * Token issued for a client; m_clientid identifies that client.
     */
    public class AccesstokenInfoClient extends AccesstokenInfo {
        public String m_clientid;
    }

    public class ClientCredential {
        public String m_client_id;
        public String m_client_secret;
    }

    /**
     * Starts out as null token info and a zero retry timeout. Callers must check
     * m_accesstoken_info for null before using it.
     */
    public class GrantResult {
        public AccesstokenInfo m_accesstoken_info = null;
        public long m_retry_timeout = 0;
    }

    // Initialize of user authentication manager module.
    boolean init();

    // Uninitialize of user authentication manager module.
    boolean uninit();

    // Grant a client credential by secret id(client secret).
    ClientCredential registerClientCredential(String secret_id);

    // Expire a client credential by client id.
    boolean expireClientCredential(String client_id);

    // Check is a token granted a client credential ?
    boolean isGrantedByClientCredential(String token);

    // Grant an access token by client credential.
    GrantResult grantAccessTokenByClientCredential(ClientCredential client_credential);

    // Check is a token granted by password ?
    boolean isGrantedByPassword(String token);

    // Grant an access token by user and password.
    GrantResult grantAccessTokenByPassword(Context context, String username, String passwd);

    // Expire a access token.
    boolean expireAccessToken(String token);

    // Verify a access token.
    boolean verifyAccessToken(String token);
}
