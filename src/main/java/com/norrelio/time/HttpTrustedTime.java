/*
 * Gets a web server's time from the Date header of its answer to a HEAD request. The result is
 * kept as a pair: the server time and the elapsed-realtime tick at which it arrived.
 * currentTimeMillis carries that pair forward without another request. Both fields stay 0 until
 * forceRefresh succeeds once.
 */
package com.norrelio.time;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.compat.ssl.AllowAllHostnameVerifierCompat;
import com.norrelio.compat.ssl.SSLSocketFactoryCompat;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The time of a web server, read from the Date header of its answer to a HEAD request.
 */
public class HttpTrustedTime implements TrustedTime
{
	private static final String TAG = "HttpTrustedTime";
	
	private static final int TIMEOUT = 20000;
	
	private final String mUrl;
	private final boolean mIgnoreCertificateErrors;
	private long mCachedTime;
	private long mCachedElapsedRealtime;
	
	public HttpTrustedTime(Context context, String url, boolean ignoreCertificateErrors)
	{
		mUrl = url;
		mIgnoreCertificateErrors = ignoreCertificateErrors;
	}
	
	@Override
	public boolean forceRefresh()
	{
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			// For an https URL with ignoreCertificateErrors set, the connection uses the compat
			// socket factory and host name verifier in place of the platform defaults.
			if(mIgnoreCertificateErrors && connection instanceof HttpsURLConnection)
			{
				((HttpsURLConnection) connection).setSSLSocketFactory(SSLSocketFactoryCompat.getInsecureInstance());
				((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifierCompat());
			}
			connection.setRequestMethod("HEAD");
			connection.setUseCaches(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			// getHeaderFieldDate opens the connection and sends the request, so these two ticks
			// bracket the round trip; 0 stands for a missing or unparsable Date header.
			long requestTicks = SystemClock.elapsedRealtime();
			long date = connection.getHeaderFieldDate("Date", 0);
			long responseTicks = SystemClock.elapsedRealtime();
			
			if(date == 0)
			{
				Log.w(TAG, "forceRefresh " + mUrl + ": no Date header");
				return false;
			}
			
			// Half the round trip is added as the answer's travel time: a Date of 1000000 with
			// ticks 5000 and 5300 gives 1000150, and a read at tick 6300 returns 1001150.
			mCachedTime = date + (responseTicks - requestTicks) / 2;
			mCachedElapsedRealtime = responseTicks;
			Log.d(TAG, "forceRefresh " + mUrl + ": " + mCachedTime);
			return true;
		}
		catch(Exception e)
		{
			Log.w(TAG, "forceRefresh " + mUrl + " failed: " + e);
			return false;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
	
	@Override
	public long currentTimeMillis()
	{
		return mCachedTime + (SystemClock.elapsedRealtime() - mCachedElapsedRealtime);
	}
	
	@Override
	public String toString()
	{
		return mUrl;
	}
}
