package com.norrelio.console.httpd;

import android.util.Log;

import org.eclipse.jetty.util.log.Logger;

/**
 * Jetty's log, written to android.util.Log. Jetty loads it by name (property
 * org.eclipse.jetty.util.log.class, set by IAJettyService), so it keeps a public no-arg
 * constructor. Messages expand Jetty's "{}" placeholders with the arguments in order.
 */
public class AndroidLog implements Logger
{
	private static final String TAG="Jetty";

	private final String _name;
	private boolean _debug=false;

	public AndroidLog()
	{
		this("org.eclipse.jetty.util.log");
	}

	public AndroidLog(String name)
	{
		_name=name;
	}

	public String getName()
	{
		return _name;
	}

	public void warn(String msg,Object... args)
	{
		Log.w(TAG,format(msg,args));
	}

	public void warn(Throwable thrown)
	{
		Log.w(TAG,"",thrown);
	}

	public void warn(String msg,Throwable thrown)
	{
		Log.w(TAG,msg,thrown);
	}

	public void info(String msg,Object... args)
	{
		Log.i(TAG,format(msg,args));
	}

	public void info(Throwable thrown)
	{
		Log.i(TAG,"",thrown);
	}

	public void info(String msg,Throwable thrown)
	{
		Log.i(TAG,msg,thrown);
	}

	public boolean isDebugEnabled()
	{
		return _debug;
	}

	public void setDebugEnabled(boolean enabled)
	{
		_debug=enabled;
	}

	public void debug(String msg,Object... args)
	{
		if (_debug)
			Log.d(TAG,format(msg,args));
	}

	public void debug(Throwable thrown)
	{
		if (_debug)
			Log.d(TAG,"",thrown);
	}

	public void debug(String msg,Throwable thrown)
	{
		if (_debug)
			Log.d(TAG,msg,thrown);
	}

	public Logger getLogger(String name)
	{
		return new AndroidLog(name);
	}

	public void ignore(Throwable ignored)
	{
		if (_debug)
			Log.d(TAG,"IGNORED",ignored);
	}

	/**
	 * Each argument replaces the next "{}"; arguments left over are appended, space separated.
	 */
	private static String format(String msg,Object... args)
	{
		StringBuilder sb=new StringBuilder(String.valueOf(msg));
		int at=0;
		for (Object arg : args)
		{
			String value=String.valueOf(arg);
			at=sb.indexOf("{}",at);
			if (at<0)
			{
				sb.append(' ').append(value);
				at=sb.length();
			}
			else
			{
				sb.replace(at,at+2,value);
				at+=value.length();
			}
		}
		return sb.toString();
	}
}
