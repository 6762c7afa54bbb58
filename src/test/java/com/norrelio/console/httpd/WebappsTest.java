/*
 * Copies the app's jetty and webapps assets into a private folder and starts Jetty on a free
 * loopback port with a deployer for those webapps. It then fetches the launcher's settings page,
 * the UPnP description, and a /v2 PackageManager call authorised by a token from
 * AuthenticationService. tearDown stops the server and the authentication service after the test.
 */
package com.norrelio.console.httpd;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.norrelio.console.AuthenticationService;
import com.norrelio.util.FileUtils;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.log.Log;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The webapps of the assets, copied as SignageService.copyAssets does and deployed as
 * IAJettyService configures Jetty (IAJettyService itself needs SignageServiceApp).
 */
@RunWith(RobolectricTestRunner.class)
public class WebappsTest
{
	/**
	 * Set only inside the test, so tearDown relies on the test having reached its construction.
	 */
	private Server server;
	private final AuthenticationService authentication=new AuthenticationService();

	@After
	public void tearDown() throws Exception
	{
		server.stop();
		authentication.uninit();
	}

	/**
	 * Returns "<status> <body>". A non-null body makes the request a JSON POST, because
	 * setDoOutput switches HttpURLConnection from GET. A status of 400 or more makes
	 * getInputStream throw, which fails the test.
	 */
	private static String fetch(String url,String body) throws Exception
	{
		HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
		if (body!=null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","application/json");
			try (OutputStream out=connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		try (InputStream in=connection.getInputStream())
		{
			return connection.getResponseCode()+" "+new String(in.readAllBytes(),StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servesTheLauncherTheUpnpDescriptionAndTheV2Servlets() throws Exception
	{
		Context context=RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes the UPnP UDN predictable: "0123456789abcdef" becomes
		// uuid:00000002-0123-4000-8000-456789abcdef.
		Settings.Secure.putString(context.getContentResolver(),Settings.Secure.ANDROID_ID,"0123456789abcdef");
		File home=context.getDir("jetty",Context.MODE_PRIVATE);
		FileUtils.copyAssetsToDir(context.getAssets(),"jetty",home);
		// The webapps are copied into home/webapps, the folder the deployer is pointed at below.
		FileUtils.copyAssetsToDir(context.getAssets(),"webapps",new File(home,"webapps"));

		// Jetty's logging is routed through AndroidLog before the server is built.
		Log.setLog(new AndroidLog());
		server=new Server();
		SelectChannelConnector connector=new SelectChannelConnector();
		connector.setHost("127.0.0.1");
		// Port 0 takes a free port, read back with getLocalPort once the server has started.
		connector.setPort(0);
		server.addConnector(connector);
		ContextHandlerCollection contexts=new ContextHandlerCollection();
		HandlerCollection handlers=new HandlerCollection();
		// Requests go to the deployed contexts first, and DefaultHandler answers those that no
		// context handled.
		handlers.setHandlers(new Handler[]{contexts,new DefaultHandler()});
		server.setHandler(handlers);
		AndroidWebAppDeployer deployer=new AndroidWebAppDeployer();
		deployer.setWebAppDir(home+"/webapps");
		deployer.setDefaultsDescriptor(home+"/etc/webdefault.xml");
		deployer.setContexts(contexts);
		deployer.setAttribute("adapi.servlet.attr.ANDROID_CONTEXT",context);
		// The servlets get a null signage service, which is enough for the three requests made
		// here.
		deployer.setAttribute("adapi.servlet.attr.SIGNAGE_SERVICE",null);
		deployer.setConfigurationClasses(new String[]{
				"com.norrelio.console.httpd.AndroidWebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration",
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.webapp.TagLibConfiguration"});
		deployer.setAllowDuplicates(false);
		server.addBean(deployer);
		server.start();
		String base="http://127.0.0.1:"+connector.getLocalPort();
		// The token is taken after authentication.init, and the /v2 request below passes it as
		// access_token.
		authentication.init();
		String token=authentication.getMagicToken("webapps");

		assertTrue(fetch(base+"/launcher/basicsettings.html",null).startsWith("200 <!DOCTYPE html>"));
		assertTrue(fetch(base+"/upnphost/desc.xml",null).contains("<UDN>uuid:00000002-0123-4000-8000-456789abcdef</UDN>"));
		// The POST body names the app's own package, and the reply must end with its versionName.
		assertTrue(fetch(base+"/v2/android.content.pm.PackageManager/getPackageInfo?access_token="+token,
				"{\"packageName\":\"com.norrelio.console.general\"}").endsWith("\"versionName\":\"2.1.2-118+general\"}"));
	}
}
