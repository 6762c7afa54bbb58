/*
 * Delegates hostname checks to the platform's default HttpsURLConnection verifier captured at
 * class load, and rejects every host when there is no default or the default is this class itself.
 */
package com.norrelio.compat.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifierCompat implements HostnameVerifier {
	
	private static final HostnameVerifier PLATFORM_VERIFIER =
			HttpsURLConnection.getDefaultHostnameVerifier();
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof AllowAllHostnameVerifierCompat)
			return false;
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
