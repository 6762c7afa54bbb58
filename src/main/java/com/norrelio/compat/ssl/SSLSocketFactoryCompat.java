/*
 * Builds a TLS SSLContext once in the constructor and keeps only its socket factory. Every
 * createSocket overload delegates to that factory and passes the result through configure.
 * configure reads the protocol flag for each socket, so setEnabledAllProtocols affects only
 * sockets created after the call. Cipher suite queries go straight to the inner factory.
 */
package com.norrelio.compat.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory over a TLS context with the platform trust (getInstance) or one that trusts
 * every certificate (getInsecureInstance). With setEnabledAllProtocols(true) every socket it
 * creates has all its supported protocols enabled.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {
	
	private final SSLSocketFactory mSocketFactory;
	/**
	 * False by default, so sockets keep whatever protocols the inner factory enables.
	 */
	private boolean mEnabledAllProtocols;
	
	public static SSLSocketFactoryCompat getInstance() throws GeneralSecurityException {
		// Null trust managers make SSLContext.init fall back to the default trust managers of the
		// installed provider.
		return new SSLSocketFactoryCompat(null);
	}
	
	public static SSLSocketFactoryCompat getInsecureInstance() throws GeneralSecurityException {
		// Both check methods return without throwing, so every chain and auth type is accepted.
		// The accepted issuer list is empty.
		return new SSLSocketFactoryCompat(new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} });
	}
	
	private SSLSocketFactoryCompat(TrustManager[] trustManagers) throws GeneralSecurityException {
		// getInstance and init can throw NoSuchAlgorithmException and KeyManagementException, both
		// subtypes of GeneralSecurityException. Null key managers and a null SecureRandom take the
		// provider defaults.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		mSocketFactory = context.getSocketFactory();
	}
	
	public void setEnabledAllProtocols(boolean enabled) {
		mEnabledAllProtocols = enabled;
	}
	
	private Socket configure(Socket socket) {
		// Sockets that are not SSLSockets are returned unchanged. The protocols are set before any
		// handshake starts.
		if (mEnabledAllProtocols && socket instanceof SSLSocket)
			((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket).getSupportedProtocols());
		return socket;
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		return mSocketFactory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return mSocketFactory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return configure(mSocketFactory.createSocket());
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the already connected socket s. When autoClose is true, closing the
		// result also closes s.
		return configure(mSocketFactory.createSocket(s, host, port, autoClose));
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(mSocketFactory.createSocket(host, port));
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(mSocketFactory.createSocket(host, port, localHost, localPort));
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(mSocketFactory.createSocket(host, port));
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(mSocketFactory.createSocket(address, port, localAddress, localPort));
	}

}
