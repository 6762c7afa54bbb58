package com.norrelio.console.httpd;

import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;

/**
 * The webapps' classes (listeners, servlets) are the app's own, in its APK: they are loaded with
 * the app's class loader, not a WebAppClassLoader, so the context attributes cast to the same
 * Context and ISignageService types. With no WebAppClassLoader, Jetty adds no WEB-INF/classes or
 * WEB-INF/lib to the class path; nothing ships there.
 */
public class AndroidWebInfConfiguration extends WebInfConfiguration
{
	@Override
	public void preConfigure(WebAppContext context) throws Exception
	{
		context.setClassLoader(AndroidWebInfConfiguration.class.getClassLoader());
		super.preConfigure(context);
	}
}
