/*
 * Shadows PackageInstaller, its sessions and ApkSignatureVerifier so that a committed install
 * session ends with a package installed. Each session's openWrite calls put files in a temp folder
 * named after the session id that openSession records. commit snapshots those files and posts
 * install to the main looper. install parses the first file, rejects a version downgrade or a
 * change of signers, copies the APK into an app folder, registers it with the shadow
 * PackageManager and broadcasts the change. Every status, of installs and of uninstalls, reaches
 * the caller's IntentSender through report.
 */
package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.apk.ApkSignatureVerifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Device stand-in: the package installer's part, which Robolectric only records. A committed
 * session's APK is parsed (with its JAR signature, which the JDK verifies) and installed: the
 * package appears to PackageManager with this app as its installer, PACKAGE_ADDED (and
 * PACKAGE_REPLACED) is broadcast, and the session's status goes to the caller's IntentSender as
 * Android sends it. An uninstall removes the package the same way.
 */
public class PackageInstalls {
	/**
	 * Log tag for the warning written when a status Intent cannot be delivered.
	 */
	private static final String TAG = "PackageInstalls";

	/**
	 * Returns the named subfolder of the test's temporary directory, creating any missing parents;
	 * the result of mkdirs is ignored, so a folder that already exists is simply reused.
	 */
	private static File folder(String name) {
		File folder = new File(RuntimeEnvironment.getTempDirectory().getBasePath().toFile(), name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * The data URI has the form "package:<name>", and EXTRA_REPLACING is put only when replacing
	 * is true, so a fresh install or a removal carries no such extra.
	 */
	private static void broadcast(String action, String packageName, boolean replacing) {
		Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
		if (replacing) intent.putExtra(Intent.EXTRA_REPLACING, true);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/**
	 * Sends with result code 0 and no completion callback; a SendIntentException is logged rather
	 * than thrown, so the task posted to the main looper does not fail.
	 */
	private static void report(IntentSender statusReceiver, Intent status) {
		try {
			statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null, null);
		} catch (IntentSender.SendIntentException e) {
			android.util.Log.w(TAG, "status not delivered: " + e);
		}
	}

	@Implements(PackageInstaller.class)
	public static class Installer extends ShadowPackageInstaller {
		@Implementation
		protected PackageInstaller.Session openSession(int sessionId) throws IOException {
			// Stores the id in this file's Session shadow so that openWrite can name the session's
			// folder and commit can put EXTRA_SESSION_ID into its status.
			PackageInstaller.Session session = super.openSession(sessionId);
			((Session) Shadow.extract(session)).mSessionId = sessionId;
			return session;
		}

		@Implementation
		protected void uninstall(String packageName, IntentSender statusReceiver) {
			super.uninstall(packageName, statusReceiver);
			// The removal and its status are posted to the main looper, so the caller gets the
			// result later, never from inside uninstall.
			new Handler(Looper.getMainLooper()).post(() -> {
				Application app = RuntimeEnvironment.getApplication();
				Intent status = new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
				try {
					// Serves only as an existence check: an unknown package throws
					// NameNotFoundException and takes the failure branch below.
					app.getPackageManager().getPackageInfo(packageName, 0);
					shadowOf(app.getPackageManager()).deletePackage(packageName);
					broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
					status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
					System.out.println("Device: package " + packageName + " uninstalled");
				} catch (PackageManager.NameNotFoundException e) {
					status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
							.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "DELETE_FAILED_INTERNAL_ERROR");
				}
				// Runs on both branches, so a status is reported whether or not the package
				// existed.
				report(statusReceiver, status);
			});
		}
	}

	@Implements(PackageInstaller.Session.class)
	public static class Session extends ShadowPackageInstaller.ShadowSession {
		/**
		 * Set by Installer.openSession; until then it stays 0.
		 */
		private int mSessionId;
		/**
		 * Files in the order of their first openWrite; install treats the first one as the base
		 * APK.
		 */
		private final List<File> mFiles = new ArrayList<>();

		@Implementation
		protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
			// Writing the same name again in one session reopens the same file and truncates it,
			// while the contains check keeps the list free of duplicates.
			File file = new File(folder("install-sessions/" + mSessionId), name);
			if (!mFiles.contains(file)) mFiles.add(file);
			return new FileOutputStream(file);
		}

		/**
		 * Flushing the stream is all this sync does.
		 */
		@Implementation
		protected void fsync(OutputStream out) throws IOException {
			out.flush();
		}

		@Implementation
		protected void commit(IntentSender statusReceiver) {
			// The file list and the id are copied now, so later changes to the session, such as
			// abandon clearing its files, do not reach the posted install.
			List<File> files = new ArrayList<>(mFiles);
			int sessionId = mSessionId;
			// install runs later on the main looper; the session id is added to whatever status it
			// returns, success or failure.
			new Handler(Looper.getMainLooper()).post(() -> report(statusReceiver, install(files).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)));
		}

		@Implementation
		protected void close() {
		}

		@Implementation
		protected void abandon() {
			// Deletes the session's written files before the base shadow's abandon handling runs.
			for (File file : mFiles) file.delete();
			super.abandon();
		}
	}

	/** Installs the session's base APK (its first file) and returns the status to send. */
	private static Intent install(List<File> files) {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// An empty session, or a first file that cannot be parsed as an APK, leaves info null and
		// ends in STATUS_FAILURE_INVALID.
		PackageInfo info = files.isEmpty() ? null
				: pm.getPackageArchiveInfo(files.get(0).getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
		Intent status = new Intent();
		int result = PackageInstaller.STATUS_SUCCESS;
		String message = "INSTALL_SUCCEEDED";
		PackageInfo old = null;
		if (info == null) {
			result = PackageInstaller.STATUS_FAILURE_INVALID;
			message = "INSTALL_PARSE_FAILED_NOT_APK";
		} else {
			status.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
			try {
				// old stays null for a new package; otherwise it is compared below for version and
				// signers.
				old = pm.getPackageInfo(info.packageName, PackageManager.GET_SIGNING_CERTIFICATES);
			} catch (PackageManager.NameNotFoundException ignored) {
				// a new package
			}
			// Only a strictly lower version is refused: installed 5 with new 4 fails, while
			// installed 5 with new 5 goes on to the signer check.
			if (old != null && old.getLongVersionCode() > info.getLongVersionCode()) {
				result = PackageInstaller.STATUS_FAILURE_INCOMPATIBLE;
				message = "INSTALL_FAILED_VERSION_DOWNGRADE";
			} else if (old != null && old.signingInfo != null
					&& !Arrays.equals(old.signingInfo.getApkContentsSigners(), info.signingInfo.getApkContentsSigners())) {
				// Reached when the installed package has signing info and its signer array differs
				// from the new APK's, element by element.
				result = PackageInstaller.STATUS_FAILURE_CONFLICT;
				message = "INSTALL_FAILED_UPDATE_INCOMPATIBLE";
			}
		}
		// Only an accepted APK touches storage or the package manager; every failure so far skips
		// straight to cleanup.
		if (result == PackageInstaller.STATUS_SUCCESS) {
			try {
				// An update overwrites the same app/<package>/base.apk.
				File apk = new File(folder("app/" + info.packageName), "base.apk");
				Files.copy(files.get(0).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Points the package at the copy, because the session files are deleted below.
				info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
				long now = System.currentTimeMillis();
				// An update keeps the first install time of the package it replaces, and only
				// lastUpdateTime moves to now.
				info.firstInstallTime = (old != null) ? old.firstInstallTime : now;
				info.lastUpdateTime = now;
				shadowOf(pm).installPackage(info);
				// The installer is recorded after the package exists in the shadow package
				// manager.
				pm.setInstallerPackageName(info.packageName, app.getPackageName());
				// An update sends PACKAGE_ADDED with EXTRA_REPLACING and then PACKAGE_REPLACED; a
				// new package gets only PACKAGE_ADDED without the extra.
				broadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, old != null);
				if (old != null) broadcast(Intent.ACTION_PACKAGE_REPLACED, info.packageName, true);
			} catch (IOException e) {
				// A failed copy leaves the package unregistered and reports a storage failure.
				result = PackageInstaller.STATUS_FAILURE_STORAGE;
				message = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
			}
		}
		// Session files are removed in every outcome.
		for (File file : files) file.delete();
		System.out.println("Device: package install " + (info != null ? info.packageName + " " + info.versionName : files) + " -> " + message);
		// Status and message are always put, so the receiver can read EXTRA_STATUS whatever
		// happened.
		return status.putExtra(PackageInstaller.EXTRA_STATUS, result).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
	}

	/**
	 * The package manager's signature check of an APK, whose native parts Robolectric lacks: the
	 * JAR (v1) signature, verified by the JDK; every entry but META-INF must be signed by the same
	 * certificates.
	 */
	@Implements(ApkSignatureVerifier.class)
	public static class Signatures {
		@Implementation
		protected static ParseResult<SigningDetails> verifySignatures(ParseInput input, String apkPath,
				int minSignatureSchemeVersion, boolean verifyFull) {
			// Opening the JarFile with verify set to true makes the JDK check each entry's digest
			// against its signature as the entry is read.
			try (JarFile jar = new JarFile(new File(apkPath), true)) {
				Certificate[] signers = null;
				// One 64 KiB buffer, reused for every entry, since only the reading matters, not
				// the bytes.
				byte[] buffer = new byte[65536];
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
					JarEntry entry = entries.nextElement();
					// Directories and META-INF entries are skipped: META-INF holds the signature
					// files themselves and is not signed.
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
					try (InputStream in = jar.getInputStream(entry)) {
						// An entry must be read to its end before getCertificates returns its
						// signers; a digest mismatch throws and lands in the catch below.
						while (in.read(buffer) > 0) {
							// reading the entry verifies its digest
						}
					}
					Certificate[] certificates = entry.getCertificates();
					// Fails on an unsigned entry, or on one whose certificate array differs from
					// the previous entry's; the comparison is order-sensitive.
					if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) {
						return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "entry not signed alike: " + entry.getName());
					}
					signers = certificates;
				}
				// An APK with nothing outside META-INF and directories has no signers and is
				// refused.
				if (signers == null) return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "no signed entries in " + apkPath);
				// Only the first certificate of the signers becomes the package's signature,
				// tagged as the JAR scheme.
				return input.success(new SigningDetails(new Signature[] {new Signature(signers[0].getEncoded())},
						SigningDetails.SignatureSchemeVersion.JAR));
			} catch (Exception e) {
				// Any failure while opening or reading, such as a non-zip file or a bad digest,
				// becomes the same parse error, with the exception attached.
				return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "failed to collect certificates from " + apkPath, e);
			}
		}
	}
}
