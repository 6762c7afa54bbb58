/*
 * Runs an embedded Jetty HTTP server inside an Android service, rooted at the app's private
 * "jetty" directory. onCreate caches the service policy and that directory. The first onStart
 * chooses connector settings from the policy, takes the signage binder from the start intent and
 * calls startJetty. startJetty builds the server through configureConnectors, configureHandlers,
 * configureDeployers and configureRealm, in that order, and then starts it. A static flag and a
 * sticky broadcast announce that the server is up, and a successful stop in onDestroy clears both.
 */
package com.norrelio.console.httpd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.norrelio.adapi.ISignageService;
import com.norrelio.console.ServicePolicy;
import com.norrelio.console.SignageServiceApp;

import java.io.File;
import java.io.IOException;

import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.http.ssl.SslContextFactory;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.security.Credential;

/**
 * Service that runs jetty.
 * <p/>
 * Once IAJettyService is running it exposes an html admin interface
 * on port 8080.
 * <p/>
 * The jetty home directory is the application's private "jetty" directory.
 */
public class IAJettyService extends Service
{
	private static final String TAG="Jetty";
	private static final boolean DEBUG=false;

	/**
	 * Runs once when the class loads, so XML validation and Jetty's logging are set up before
	 * startJetty builds any Server.
	 */
	static
	{
		/* disable XML validation */
		System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating","false");
		System.setProperty("org.eclipse.jetty.util.log.class","com.norrelio.console.httpd.AndroidLog");
		Log.setLog(new AndroidLog());
	}

	/**
	 * Subdirectory names under the jetty home: etc holds webdefault.xml and realm.properties, and
	 * contexts and webapps are the deployers' source folders.
	 */
	public static final String __etc = "etc";
	public static final String __context = "contexts";
	public static final String __webapp = "webapps";

	/**
	 * Set in onCreate and static, so it is shared by every instance; startJetty,
	 * configureDeployers and configureRealm all build their paths from it.
	 */
	private static File __jetty_home;


	/**
	 * Null until startJetty runs, and null again after a successful stopJetty; onDestroy checks it
	 * to decide whether to stop.
	 */
	private Server server;
	/**
	 * Created in configureHandlers and handed to both deployers, which add their contexts to it.
	 */
	private ContextHandlerCollection contexts;

	/**
	 * Guards onStart so that repeated start requests build the server only once; cleared in
	 * onDestroy.
	 */
	private boolean started;

	/**
	 * Static so that callers can check for a running server without binding; set only after
	 * server.start() returns and cleared only after server.stop() returns.
	 */
	private static boolean __isRunning = false;

	public static boolean isRunning()
	{
		return __isRunning;
	}

	/**
	 * Sent as a sticky broadcast after a successful start and removed in stopJetty, so receivers
	 * that register later still see the ready state.
	 */
	private static Intent __startedIntent = new Intent("com.norrelio.console.action.SERVICE_READY");

	/**
	 * Stays null if the package lookup in onCreate throws; startJetty reads its versionName for
	 * the Server header.
	 */
	private PackageInfo pi;
	private ServicePolicy mServicePolicy;
	private SignageServiceApp mApp;

	/**
	 * Binder for clients in the same process; getService returns this service instance directly.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * @return This Service object, so that clients can call public methods.
		 */
		IAJettyService getService()
		{
			return IAJettyService.this;
		}
	}

	private final IBinder binder = new LocalBinder();


	/**
	 * Read from the SIGNAGE_SERVICE binder extra in onStart and passed to both deployers as a
	 * servlet attribute; stays null if the extra cannot be read.
	 */
	private ISignageService signageService;


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		android.util.Log.i(TAG,"onCreate");
		this.mApp = (SignageServiceApp) this.getApplication();
		this.mServicePolicy = mApp.getServicePolicy();
		__jetty_home = getDir("jetty", Context.MODE_PRIVATE);
		started = false;
		try
		{
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
		}
		catch (Exception e)
		{
			android.util.Log.e(TAG, "Unable to determine running jetty version");
		}
	}

	@Override
	public void onStart(Intent intent,int startId)
	{
		android.util.Log.i(TAG,"onStart");
		if (started) return;
		boolean networkAccessDisabled = this.mServicePolicy.isDisabled("networkAccess");

		// Set before anything can fail, so a failed start is not retried by later onStart calls.
		started = true;
		this._useSSL = false;
		this._useNIO = true;
		this._host = networkAccessDisabled ?  "127.0.0.1" : null;
		this._port = 8080;
		this._reuseAddress = true;

		try
		{
			// A null intent or missing extras throws here; the exception is only logged and
			// signageService keeps its previous value.
			Bundle extras = intent.getExtras();
			this.signageService = ISignageService.Stub.asInterface(extras.getBinder("SIGNAGE_SERVICE"));
		}
		catch(Exception ex){
			android.util.Log.e(TAG,"cannot get ISignageService from extras",ex);
		}
		try
		{
			// Start failures are logged rather than rethrown, so the service keeps running without
			// a working server.
			startJetty();
		}
		catch (Exception e)
		{
			android.util.Log.e(TAG,"server couldn't start",e);
		}
		super.onStart(intent,startId);
	}

	@Override
	public void onDestroy()
	{
		android.util.Log.i(TAG,"onDestroy");
		started=false;
		try
		{
			// Server is null if startJetty never reached newServer, or if an earlier stop already
			// succeeded.
			if (server!=null)
				stopJetty();
			else
			{
				android.util.Log.i(TAG,"Jetty not running");
			}
		}
		catch (Exception e)
		{
			android.util.Log.e(TAG,"Error stopping jetty",e);
		}
	}

	@Override
	public void onLowMemory()
	{
		android.util.Log.i(TAG,"Low on memory");
		super.onLowMemory();
	}

	/**
	 * Returns null before startJetty and after a successful stopJetty.
	 */
	public Server getServer() { return this.server; }

	/**
	 * Factory hook that lets a subclass supply its own Server.
	 */
	protected Server newServer()
	{
		return new Server();
	}

	protected ContextHandlerCollection newContexts()
	{
		return new ContextHandlerCollection();
	}

	/**
	 * Adds one plain connector on _port, NIO or blocking depending on _useNIO. When _useSSL is
	 * set, it adds a second SSL connector of the same kind on _sslPort. With the defaults from
	 * onStart, the result is a single SelectChannelConnector on 8080. This method does nothing if
	 * newServer has not run yet.
	 */
	protected void configureConnectors()
	{
		if (server!=null)
		{
			if (_useNIO)
			{
				SelectChannelConnector connector = new SelectChannelConnector();
				connector.setUseDirectBuffers(false);
				connector.setHost(_host);
				connector.setPort(_port);
				connector.setReuseAddress(_reuseAddress);
				server.addConnector(connector);
				android.util.Log.i(TAG, "Configured "+SelectChannelConnector.class.getName()+" on port " + _port);
			}
			else {
				SocketConnector connector = new SocketConnector();
				connector.setHost(_host);
				connector.setPort(_port);
				connector.setReuseAddress(_reuseAddress);
				server.addConnector(connector);
				android.util.Log.i(TAG, "Configured "+SocketConnector.class.getName()+" on port " + _port);
			}

			if (_useSSL)
			{
				SslContextFactory factory = new SslContextFactory();
				factory.setKeyStore(_keystoreFile);
				factory.setTrustStore(_truststoreFile);
				factory.setKeyStorePassword(_keystorePassword);
				factory.setKeyManagerPassword(_keymgrPassword);
				// Both the key store and the trust store are loaded as BKS files.
				factory.setKeyStoreType("bks");
				factory.setTrustStorePassword(_truststorePassword);
				factory.setTrustStoreType("bks");

				if (_useNIO)
				{
					SslSelectChannelConnector sslConnector= new SslSelectChannelConnector(factory);
					sslConnector.setHost(_host);
					sslConnector.setPort(_sslPort);
					sslConnector.setReuseAddress(_reuseAddress);
					server.addConnector(sslConnector);

					android.util.Log.i(TAG, "Configured "+sslConnector.getClass().getName()+" on port " + _sslPort);
				}
				else
				{
					SslSocketConnector sslConnector= new SslSocketConnector(factory);
					sslConnector.setHost(_host);
					sslConnector.setPort(_sslPort);
					sslConnector.setReuseAddress(_reuseAddress);
					server.addConnector(sslConnector);
					android.util.Log.i(TAG, "Configured "+sslConnector.getClass().getName()+" on port " + _sslPort);
				}
			}
		}
	}

	/**
	 * Each request goes to contexts and then to DefaultHandler. This must run before
	 * configureDeployers, which hands contexts to the deployers.
	 */
	protected void configureHandlers()
	{
		if (server!=null)
		{
			contexts= new ContextHandlerCollection();

			HandlerCollection handlers=new HandlerCollection();
			handlers.setHandlers(new Handler[]{contexts,new DefaultHandler()});
			server.setHandler(handlers);
		}

	}

	/**
	 * Registers up to two deployers as server beans, one for each subdirectory of the jetty home
	 * that exists, so they start when server.start() runs. Nothing is deployed if the home
	 * directory is missing.
	 */
	protected void configureDeployers() throws Exception
	{
		if (server==null)
			return;

		File jetty_home = __jetty_home;
		if (jetty_home.exists())
		{
			AndroidContextDeployer contextDeployer = null;
			AndroidWebAppDeployer webAppDeployer = null;

			// only deploy if there is a webapps
			File web = new File(jetty_home,__webapp);
			if (web.exists())
			{
				webAppDeployer = new AndroidWebAppDeployer();
				// For a home directory H, webapps are read from H/webapps and their defaults from
				// H/etc/webdefault.xml.
				webAppDeployer.setWebAppDir(jetty_home + "/" + __webapp);
				webAppDeployer.setDefaultsDescriptor(jetty_home+"/"+__etc+"/webdefault.xml");
				webAppDeployer.setContexts(contexts);
				// Every deployed webapp can read this service and the signage binder under these
				// attribute names.
				webAppDeployer.setAttribute("adapi.servlet.attr.ANDROID_CONTEXT", this);
				webAppDeployer.setAttribute("adapi.servlet.attr.SIGNAGE_SERVICE", this.signageService);
				webAppDeployer.setConfigurationClasses(__configurationClasses);
				// A webapp whose context is already present is skipped rather than deployed again.
				webAppDeployer.setAllowDuplicates(false);
			}

			File ctxt = new File(jetty_home,__context);
			if (ctxt.exists())
			{
				contextDeployer = new AndroidContextDeployer();
				// Rescans the contexts directory at this interval, so context files added while
				// the server runs are picked up.
				contextDeployer.setScanInterval(10);
				contextDeployer.setConfigurationDir(jetty_home+"/"+__context);
				contextDeployer.setAttribute("adapi.servlet.attr.ANDROID_CONTEXT", this);
				contextDeployer.setAttribute("adapi.servlet.attr.SIGNAGE_SERVICE", this.signageService);
				contextDeployer.setContexts(contexts);
			}

			if (contextDeployer!=null)
			{
				android.util.Log.i(TAG, "Adding context deployer: ");
				server.addBean(contextDeployer);
			}

			if (webAppDeployer!=null)
			{
				android.util.Log.i(TAG, "Adding webapp deployer: ");
				server.addBean(webAppDeployer);
			}
		}
		else
		{
			android.util.Log.w(TAG, "Not loading any webapps - none on SD card.");
		}
	}

	/**
	 * Configuration classes applied to each webapp, in the order listed.
	 */
	public static final String[] __configurationClasses =
			{
					"com.norrelio.console.httpd.AndroidWebInfConfiguration",
					"org.eclipse.jetty.webapp.WebXmlConfiguration",
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
					"org.eclipse.jetty.webapp.TagLibConfiguration" };



	/**
	 * If etc/realm.properties exists, adds a login service named Console that reads users from
	 * that file. If a console password is set, it also adds or replaces user admin with the admin
	 * role. A refresh interval of 0 loads the file once without rescanning. Requires newServer to
	 * have run first.
	 */
	public void configureRealm() throws IOException
	{
		// if we have a realm, add it with the known password
		if (new File(__jetty_home+"/etc/realm.properties").exists())
		{
			HashLoginService hls =
					new HashLoginService("Console",__jetty_home+"/etc/realm.properties");
			hls.setRefreshInterval(0);
			if (this._consolePassword!=null)
				hls.putUser("admin", Credential.getCredential(this._consolePassword),new String[]{"admin"});

			server.addBean(hls);
		}
	}


	protected void startJetty() throws Exception
	{
		// Set before the server is built, so Jetty configuration that reads jetty.home resolves to
		// the private directory.
		System.setProperty("jetty.home",__jetty_home.getAbsolutePath());

		server = newServer();

		configureConnectors();

		configureHandlers();

		configureDeployers();

		configureRealm();


		// Starting the server also starts the deployer and login-service beans; if any of them
		// fails, the running flag and the broadcast below are skipped.
		server.start();
		__isRunning = true;

		//send out jetty able to start message
		sendStickyBroadcast(__startedIntent);

		// Runs after start and sets the Server header version, for example "i-jetty 1.2" for
		// versionName 1.2.
		HttpGenerator.setServerVersion("i-jetty "+pi.versionName);
	}

	/**
	 * If stop throws, server, the running flag and the sticky broadcast all stay as they were, and
	 * the exception goes to onDestroy, which logs it.
	 */
	protected void stopJetty() throws Exception
	{
		try {
			android.util.Log.i(TAG, "Jetty stopping");
			server.stop();
			android.util.Log.i(TAG, "Jetty server stopped");
			server = null;
			__isRunning = false;
			removeStickyBroadcast(__startedIntent);
		} finally {
			android.util.Log.i(TAG, "Finally stopped");
		}
	}


	// jetty settings
	private String _host;
	/**
	 * _port is set to 8080 in onStart; _sslPort and the key store fields are read only when
	 * _useSSL is true.
	 */
	private int _port;
	private int _sslPort;
	private String _keystoreFile;
	private String _keystorePassword;
	private String _keymgrPassword;
	private String _truststoreFile;
	private String _truststorePassword;
	/**
	 * When non-null, configureRealm registers this value as the admin user's password.
	 */
	private String _consolePassword;
	/**
	 * Set to true in onStart, so a restarted server can rebind a port whose earlier connections
	 * are still closing.
	 */
	private boolean _reuseAddress;
	private boolean _useNIO;
	private boolean _useSSL;
}
