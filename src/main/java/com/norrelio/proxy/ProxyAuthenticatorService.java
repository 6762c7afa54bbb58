/*
 * Runs a bundled local authenticating proxy program as a supervised child process and exposes
 * enable, disable and status calls over Binder. The constructor copies the program from the app
 * assets into a private work directory, marks it executable, and starts a supervising AuthThread
 * only if a config file from an earlier enable is still present. enable validates the Bundle,
 * writes the config through a swap file and rename, then restarts the thread; disable deletes the
 * config and stops it. The public calls are synchronized on the service, while AuthThread guards
 * its process handle with its own lock.
 */
package com.norrelio.proxy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.adapi.IProxyAuthenticator;
import com.norrelio.compat.net.ProxyAuthenticatorOptionsCompat;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ProxyAuthenticatorService extends IProxyAuthenticator.Stub {
	private final Context mContext;
	private final File mWorkDir;
	private final File mProgramFile;
	private final File mConfigFile;
	private final File mConfigSwapFile;
	private boolean mDestroyed;
	/**
	 * Set to a started supervisor by restartAuthThread and cleared by stopAuthThread even if the
	 * join times out; isEnabled, enable and disable report from this field alone.
	 */
	private AuthThread mAuthThread;
	
	private static final String	TAG = "ProxyAuthenticatorService";
	private static final boolean DEBUG = true;

	private static final String CNTLM_PROGRAM = "cntlm";
	private static final String CNTLM_ASSET = "norrelio-cntlm/armeabi-v7a/cntlm";
	private static final String CNTLM_CONFIG = "cntlm.conf";
	private static final String WORKDIR_NAME = "proxy-auth";
	/**
	 * Used with matches(), so a value fails as soon as it holds any CR or LF; this keeps each
	 * value on its own config line.
	 */
	private static final Pattern PATTERN_NONEWLINES = Pattern.compile("[^\\n\\r]*");
	
	/**
	 * A process run lasting at most this long counts as a fast respawn; the sixth fast exit in a
	 * row makes the supervisor give up.
	 */
	private static final long FAST_RESPAWN_TIMEOUT_MILLIS = 5000L;
	private static final long MAX_FAST_RESPAWN_COUNT = 5L;
	private static final long AUTH_PROCESS_RECOVERY_DELAY_MILLIS = 5000L;
	/**
	 * Applied to each of the two kill attempts, so destroyAuthProcess can block for about two
	 * seconds while holding the thread's lock.
	 */
	private static final long AUTH_PROCESS_JOIN_TIMEOUT_MILLIS = 1000L;
	private static final long AUTH_THREAD_JOIN_TIMEOUT_MILLIS = 5000L;

	public ProxyAuthenticatorService(Context context) {
		mContext = context;
		mWorkDir = mContext.getDir(WORKDIR_NAME, Context.MODE_PRIVATE);
		mProgramFile = new File(mWorkDir, CNTLM_PROGRAM);
		mConfigFile = new File(mWorkDir, CNTLM_CONFIG);
		mConfigSwapFile = new File(mWorkDir, CNTLM_CONFIG + ".swp");
		
		mDestroyed = false;
		mAuthThread = null;
		
		// The program must exist before restartAuthThread runs, and a config file left by an
		// earlier enable makes the proxy resume as soon as the service is created.
		prepare();
		restartAuthThread();
	}

	public synchronized void destroy() {
		stopAuthThread();
		mDestroyed = true;
	}

	@Override
	public synchronized boolean enable(Bundle config) {
		// Throws SecurityException instead of returning false, so the boolean result is never
		// used.
		checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
		// A null Bundle reuses the existing config; with none on disk no thread starts and the
		// call returns false.
		if (config != null)
			writeConfig(config);
		restartAuthThread();
		// True only means a supervisor thread was started, not that the proxy process is running.
		return mAuthThread != null;
	}

	@Override
	public synchronized boolean disable() {
		checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
		// Deleting the config first also stops the proxy from resuming the next time the service
		// is created.
		mConfigFile.delete();
		stopAuthThread();
		return mAuthThread == null;
	}

	@Override
	public synchronized boolean isEnabled() {
		return mAuthThread != null;
	}

	private boolean checkCallingOrSelfPermission(String permission) {
		if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("not granted this permission: " + permission);
		} else {
			return true;
		}
	}

	/**
	 * Compares the asset with the existing program chunk by chunk and extracts only on a mismatch.
	 * Read counts that differ, differing buffers, or any exception (for example a missing program
	 * file, which makes FileInputStream throw) leave extract true. When both streams return -1 at
	 * the same step, the copy is treated as identical.
	 */
	private void prepare() {
		//make sure it exists
		mWorkDir.mkdirs();
		
		//if program is unchanged, it is not necessary to extract from assets
		boolean extract = true;
		try (InputStream input = mContext.getAssets().open(CNTLM_ASSET, AssetManager.ACCESS_STREAMING)) {
			try (InputStream output = new FileInputStream(mProgramFile)) {
				byte[] assetBuf = new byte[8192];
				byte[] exeBuf = new byte[8192];
				while (true) {
					int readed = input.read(assetBuf);
					if (readed != output.read(exeBuf)) {
						//extract from asset
						break;
					}
					if (readed <= 0) {
						//no extraction needed
						extract = false;
						break;
					}
					if (!Arrays.equals(assetBuf, exeBuf)) {
						//extract from asset
						break;
					}
				}
			}
		} catch (Exception ex) {}

		//copy program file from assets
		if (extract) {
			try (InputStream input = mContext.getAssets().open(CNTLM_ASSET, AssetManager.ACCESS_STREAMING)) {
				try (OutputStream output = new FileOutputStream(mProgramFile)) {
					byte[] buf = new byte[8192];
					while (true) {
						int readed = input.read(buf);
						if (readed <= 0) break;
						output.write(buf, 0, readed);
					}
				}
			} catch (Exception ex) {
				// Removes a partly written program so it is not left behind as an executable.
				mProgramFile.delete();
				Log.e(TAG, "unable to copy program file from assets");
				return;
			}
		}

		//make sure it is executable
		try {
			// setExecutable(true, true) grants execute permission to the owner only.
			if (!mProgramFile.canExecute() && !mProgramFile.setExecutable(true, true))
				throw new IOException();
		} catch (Exception ex) {
			Log.e(TAG, "unable to set file permission of the program");
			return;
		}
	}
	
	/**
	 * Builds a comma-separated list in a fixed order, for example BASIC and NTLMv2 give
	 * "Basic,NTLMv2". Flags with none of these bits give "", which writeConfig rejects.
	 */
	private String authMethodToString(int flags) {
		StringBuilder sb = new StringBuilder();
		
		if ((flags & ProxyAuthenticatorOptionsCompat.HTTPAUTH_BASIC) != 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("Basic");
		}
		
		if ((flags & ProxyAuthenticatorOptionsCompat.HTTPAUTH_DIGEST) != 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("Digest");
		}
		
		if ((flags & ProxyAuthenticatorOptionsCompat.HTTPAUTH_NTLMv1) != 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("NTLM");
		}
		
		if ((flags & ProxyAuthenticatorOptionsCompat.HTTPAUTH_NTLMv2) != 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("NTLMv2");
		}
		
		return sb.toString();
	}
	
	private String quote(String text) {
		// Prefixes every backslash and double quote with a backslash, so a"b\c becomes a\"b\\c and
		// stays inside the quoted config value.
		return text.replaceAll("[\\\\\"]", "\\\\$0");
	}
	
	private void writeConfig(Bundle config) {
		//check parameters
		ProxyInfoCompat upstreamProxy;
		try {
			// A missing key, a null value or a failing ProxyInfoCompat constructor all surface as
			// the same IllegalArgumentException.
			upstreamProxy = new ProxyInfoCompat(Objects.requireNonNull((Parcelable)config.getParcelable("com.norrelio.proxy.extra.UPSTREAM_PROXY")));
		} catch (Throwable ex) {
			throw new IllegalArgumentException("missing upstream proxy");
		}
		
		Uri pacUri = upstreamProxy.getPacFileUrl();
		if (pacUri != null && !Uri.EMPTY.equals(pacUri)) {
			throw new IllegalArgumentException("PAC is not supported yet");
		}
		
		int localPort = config.getInt("com.norrelio.proxy.extra.LOCAL_PORT", ProxyAuthenticatorOptionsCompat.DEFAULT_LOCAL_PORT);
		String authMethods = authMethodToString(config.getInt("com.norrelio.proxy.extra.AUTH_METHOD", ProxyAuthenticatorOptionsCompat.DEFAULT_AUTH_METHOD));
		String userName = config.getString("com.norrelio.proxy.extra.USER_NAME", "anonymous");
		// Only the domain is trimmed; user name and password are written exactly as given.
		String domain = config.getString("com.norrelio.proxy.extra.DOMAIN", "local").trim();
		String password = config.getString("com.norrelio.proxy.extra.PASSWORD", "");
		
		// Accepts 1024 to 65535, which keeps the listener off privileged ports.
		if (localPort < 1024 || localPort > 65535) {
			throw new IllegalArgumentException("invalid local port");
		}
		
		if (authMethods.isEmpty()) {
			throw new IllegalArgumentException("no allowed authentication methods");
		}
		
		if (userName.isEmpty()) {
			throw new IllegalArgumentException("missing user name");
		}
		
		if (!PATTERN_NONEWLINES.matcher(userName).matches()) {
			throw new IllegalArgumentException("user name contains newline");
		}
		
		if (!PATTERN_NONEWLINES.matcher(domain).matches()) {
			throw new IllegalArgumentException("domain contains newline");
		}
		
		if (!PATTERN_NONEWLINES.matcher(password).matches()) {
			throw new IllegalArgumentException("password contains newline");
		}
		
		String upstreamProxyHost = upstreamProxy.getHost();
		int upstreamProxyPort = upstreamProxy.getPort();
		String[] exclusionList = upstreamProxy.getExclusionList();
		
		if (upstreamProxyHost == null || upstreamProxyHost.isEmpty()) {
			throw new IllegalArgumentException("invalid upstream proxy host");
		}
		
		if (!PATTERN_NONEWLINES.matcher(upstreamProxyHost).matches()) {
			throw new IllegalArgumentException("upstream proxy host contains newline");
		}
		
		if (upstreamProxyPort <= 0 || upstreamProxyPort > 65535) {
			throw new IllegalArgumentException("invalid upstream proxy port");
		}
		
		if (exclusionList != null) {
			for (String elem : exclusionList) {
				// Null entries are skipped here and when writing; empty entries pass this check
				// but are not written.
				if (elem != null && !PATTERN_NONEWLINES.matcher(elem).matches())
					throw new IllegalArgumentException("exclusion contains newline");
			}
		}
		
		//write config file atomically
		mConfigSwapFile.delete();
		// Writing to the swap file and renaming it means the config file is never seen half
		// written. If writing fails, the previous config stays in place.
		try (PrintWriter writer = new PrintWriter(mConfigSwapFile, "UTF-8")) {
			writer.format("Listen %d\n", localPort);
			writer.format("Auth %s\n", authMethods);
			writer.format("UserName \"%s\"\n", quote(userName));
			writer.format("Domain \"%s\"\n", quote(domain));
			writer.format("Password \"%s\"\n", quote(password));
			writer.format("Proxy \"%s:%d\"\n", quote(upstreamProxyHost), upstreamProxyPort);
			
			if (exclusionList != null) {
				for (String elem : exclusionList) {
					if (elem != null && !elem.isEmpty())
						writer.format("NoProxy \"%s\"\n", quote(elem));
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException("unable to write config file");
		}
		
		if (!mConfigSwapFile.renameTo(mConfigFile)) {
			throw new RuntimeException("unable to swap config file");
		}
	}

	private void restartAuthThread() {
		// Stopping first ensures that at most one supervisor and one proxy process exist.
		if (mAuthThread != null) {
			stopAuthThread();
		}
		
		// Without a readable config, mAuthThread stays null and the authenticator reports itself
		// disabled.
		if (!mConfigFile.canRead()) {
			return;
		}
		
		mAuthThread = new AuthThread(Arrays.asList(new String[]{
			mProgramFile.getPath(),
			"-fQnc", mConfigFile.getPath()
		}), mWorkDir);
		
		mAuthThread.start();
	}

	private void stopAuthThread() {
		if (mAuthThread == null) {
			return;
		}
		
		try {
			// Killing the process first lets the thread's blocking waitFor return and sets the
			// flag that stops respawning; only then is the thread joined for up to five seconds.
			mAuthThread.destroyAuthProcess();
			mAuthThread.join(AUTH_THREAD_JOIN_TIMEOUT_MILLIS);
		} catch (Exception ex) {}
		
		mAuthThread = null;
	}

	/**
	 * Get interface version
	 * @return version number
	 */
	@Override
	public int getRemoteVersion() {
		return IProxyAuthenticator.VERSION;
	}

	@SuppressWarnings("deprecation")
	private static class AuthThread extends Thread {
		private final List<String> mCommand;
		private final File mDirectory;
		private final Object mLock = new Object();
		private Process mAuthProcess;
		private boolean mTerminated;
		
		public AuthThread(List<String> command, File directory) {
			mCommand = command;
			mDirectory = directory;
			mAuthProcess = null;
			mTerminated = false;
		}

		/**
		 * On API 26 and later this delegates to Process.waitFor with a timeout. Older versions
		 * poll exitValue, which throws IllegalThreadStateException while the process runs, in
		 * steps of at most 100 ms; for example, 1000 ms allows up to ten polls.
		 */
		private boolean waitFor(Process process, long timeout) throws InterruptedException {
			if (Build.VERSION.SDK_INT >= 26) {
				return process.waitFor(timeout, TimeUnit.MILLISECONDS);
			} else {
				while (true) {
					long sleepTime = Math.min(100, timeout);
					Thread.sleep(sleepTime);
					try {
						process.exitValue();
						return true;
					} catch (IllegalThreadStateException ex) {}
					timeout -= sleepTime;
					if (timeout <= 0) {
						break;
					}
				}
				
				return false;
			}
		}

		public void destroyAuthProcess() {
			synchronized (mLock) {
				// The flag is set and the lock notified before the process check, so a run loop in
				// its recovery wait wakes and exits, and one that has not spawned yet never does.
				mTerminated = true;
				mLock.notify();

				if (mAuthProcess == null)
					return;
				
				try {
					if (DEBUG)
						Log.d(TAG, "destroy authenticator process");
					mAuthProcess.destroy();
					// Tries a normal destroy first and a forced one second; below API 26 the
					// forced step simply calls destroy again.
					if (waitFor(mAuthProcess, AUTH_PROCESS_JOIN_TIMEOUT_MILLIS)) {
						mAuthProcess = null;
						return;
					}
				} catch (Exception ex) {}
				
				try {
					if (DEBUG)
						Log.d(TAG, "destroy authenticator process forcibly");
					if (Build.VERSION.SDK_INT >= 26) {
						mAuthProcess.destroyForcibly();
					} else {
						mAuthProcess.destroy();
					}
					if (waitFor(mAuthProcess, AUTH_PROCESS_JOIN_TIMEOUT_MILLIS)) {
						mAuthProcess = null;
						return;
					}
				} catch (Exception ex) {}
				
				Log.e(TAG, "authenticator process cannot be terminated");
			}
		}
		
		@Override
		public void run() {
			try {
				if (DEBUG)
					Log.d(TAG, "authenticator thread started");
				
				long fastRespawn = 0;
				while (true) {
					Process process = null;//will not be null
					
					synchronized (mLock) {
						if (mTerminated) {
							break;
						}
						
						if (DEBUG)
							Log.d(TAG, "create new authenticator process");
						
						// The flag check, the spawn and publishing mAuthProcess all happen under
						// the lock, so destroyAuthProcess always either sees the process or stops
						// it from being created.
						process = new ProcessBuilder(mCommand).directory(mDirectory).redirectErrorStream(true).start();
						
						try {
							// Nothing reads from or writes to the child, so its stdin and its
							// stdout, with stderr merged in, are closed right away.
							process.getOutputStream().close();
						} catch (Exception ex) {}
						
						try {
							process.getInputStream().close();
						} catch (Exception ex) {}
						
						mAuthProcess = process;
					}
					
					long start = SystemClock.uptimeMillis();
					// Waiting outside the lock lets destroyAuthProcess take the lock and kill the
					// process during this wait.
					int exitCode = process.waitFor();
					long stop = SystemClock.uptimeMillis();
					
					synchronized (mLock) {
						mAuthProcess = null;
						
						if (mTerminated) {
							break;
						}
						
						Log.w(TAG, "authenticator process terminated unexpectedly, exitValue = " + exitCode);
						
						// For example, six exits in a row that each come within 3 s raise
						// fastRespawn to 6 and throw; a single run longer than 5 s resets the
						// count to 0.
						if ((stop - start) > FAST_RESPAWN_TIMEOUT_MILLIS) {
							fastRespawn = 0;
						} else {
							fastRespawn = fastRespawn + 1;
							
							if (fastRespawn > MAX_FAST_RESPAWN_COUNT) {
								throw new RuntimeException("respawn too fast");
							}	
						}
						
						//sleep for a moment
						mLock.wait(AUTH_PROCESS_RECOVERY_DELAY_MILLIS);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "authenticator thread terminated unexpectedly, exception = " + ex);
				// Any failure here, including a failed start or respawning too fast, ends
				// supervision after killing whatever process is still tracked.
				destroyAuthProcess();
			}
		}
	}
}
