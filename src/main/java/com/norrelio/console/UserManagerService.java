/*
 * Keeps a Room database of users and ties the "admin" account to the Android lock-screen password
 * of a device-owner app, serving both through the IUserManager binder. onCreate opens the database
 * and posts initializeDatabase to a private handler thread, which creates or migrates the admin
 * row and then opens mServiceReady for waitForServiceReady. Admin changes reach onUserDataChange,
 * which resets the Android password to the admin password or to an empty or random placeholder,
 * depending on the auth type and the "secureKeyguard" policy. Each reset raises
 * mResetSystemPasswordCount, and onPasswordChanged consumes it to tell the service's own changes
 * from outside ones. mSystemPasswordLock guards that counter and the two sync flags, whose
 * FLAG_SYNCED writes are posted to the handler thread. verifyPassword, serialized by mAuthLock,
 * checks credentials and applies escalating lockouts.
 */
package com.norrelio.console;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Base64;
import android.util.Log;

import androidx.room.Room;

import com.norrelio.adapi.IUserManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.util.JsonStringFunction;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class UserManagerService extends Service
		implements DeviceAdmin.Callbacks {
	private static final boolean DEBUG = true;
	/**
	 * Name of an older SQLite database that initializeDatabase reads the admin password from once
	 * and then deletes.
	 */
	private static final String LEGACY_DATABASE = "NorreLioConsoleDB";
	public static final String ADMIN_USER_NAME = "admin";

	private static final String TAG = "UserManagerService";

	/**
	 * When true, the auth type and the secureKeyguard policy decide whether the Android password
	 * is the admin password or a placeholder.
	 */
	public static final boolean ALLOW_RANDOM_SYSTEM_PASSWORD = true;
	private static final int RANDOM_SYSTEM_PASSWORD_SIZE = 8;
	private static final SecureRandom RANDOM_GENERATOR = new SecureRandom();
	/**
	 * Resets made with this flag let the device boot without asking for the new credential.
	 */
	private static final int DEFAULT_RESET_PASSWORD_FLAGS =
			DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT;

	// Maximum lockout duration is 60 * 24 * 60 * 1000 = 86400000 ms = 1440 min = 24 h
	private static final long MAX_LOCKOUT_DURATION = 60 * 24 * 60 * 1000;
	// Failed attempts lock the user out for 30 seconds at the 5th and 10th attempt
	// and at every attempt from the 11th to the 29th. From the 30th attempt on
	// the duration doubles every 10 attempts, reaching the maximum at the 140th.
	private static final long MIN_LOCKOUT_DURATION = 30_000;

	/**
	 * Builds a placeholder lock-screen password from RANDOM_SYSTEM_PASSWORD_SIZE random bytes; 8
	 * bytes are 64 bits, which Base64 without padding or line breaks writes as 11 characters.
	 */
	private static String generateRandomPassword() {
		byte[] bytes = new byte[RANDOM_SYSTEM_PASSWORD_SIZE];
		RANDOM_GENERATOR.nextBytes(bytes);
		return android.util.Base64.encodeToString(bytes,
				android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
	}

	private SignageServiceApp mApp;
	private ServicePolicy mServicePolicy;

	private DeviceAdmin mDeviceAdmin;
	private UserDatabase mUserDatabase;
	private UserAccess mUserAccess;

	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private ConditionVariable mServiceReady;

	/**
	 * Serializes verifyPassword so the read-modify-write of the failed-attempt counter and lockout
	 * time is not interleaved between binder calls.
	 */
	private Object mAuthLock = new Object();

	/**
	 * Guards the three fields below and is also the monitor that onPasswordChanged notifies and
	 * waitForSystemPasswordReset waits on.
	 */
	private Object mSystemPasswordLock = new Object();
	/**
	 * True when the admin account's own password is empty, so an Android device without a secure
	 * lock counts as in sync.
	 */
	private boolean mAdminPasswordWasEmpty;
	/**
	 * True while the Android password is known to differ from the admin password; the admin row's
	 * FLAG_SYNCED flag is kept opposite to it.
	 */
	private boolean mAdminPasswordWasOutOfSync;
	/**
	 * Number of resetPassword calls made by this service that onPasswordChanged has not yet seen.
	 */
	private int mResetSystemPasswordCount;

	@Override
	public void onCreate() {
		super.onCreate();

		synchronized (mSystemPasswordLock) {
			mResetSystemPasswordCount = 0;
			mAdminPasswordWasEmpty = false;
			mAdminPasswordWasOutOfSync = false;
		}

		mApp = (SignageServiceApp) getApplication();
		mServicePolicy = mApp.getServicePolicy();

		mDeviceAdmin = new DeviceAdmin(this);

		try {
			mUserDatabase = Room
					.databaseBuilder(this,
							UserDatabase.class,
							"User")
					.build();
			mUserAccess = mUserDatabase.getUserAccess();
			// UserAccess calls these back on changes and queries, letting the service keep the
			// Android password and the returned JSON in line with the admin row.
			mUserAccess.setOnUserDataChangeListener(this::onUserDataChange);
			mUserAccess.setOnUserDataQueryListener(this::onUserDataQuery);
		} catch (Exception e) {
			Log.e(TAG, "database open: " + e);
		}

		// Database initialization and every posted FLAG_SYNCED write run on this one thread, so
		// they happen in posting order.
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		// Stays closed until initializeDatabase opens it, and is created before the post so that
		// task always finds it.
		mServiceReady = new ConditionVariable(false);

		// initialize the admin user data on the handler thread
		mHandler.post(this::initializeDatabase);

		// Registered last, so password events arrive only once the handler and database fields are
		// set.
		mDeviceAdmin.addCallbacks(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The system does not recreate the service after killing it unless a new start is
		// requested.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Callbacks are removed first so no password event posts to the handler after it has quit.
		mDeviceAdmin.removeCallbacks(this);

		// quitSafely lets already queued database writes run, and join waits for them, so the
		// database is closed only after the last write.
		mHandlerThread.quitSafely();
		try {
			mHandlerThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		try {
			mUserDatabase.close();
		} catch (Exception e) {
			Log.e(TAG, "database close: " + e);
		}

		mUserAccess = null;
		mUserDatabase = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onPasswordChanged(UserHandle user) {
		Log.d(TAG, "password changed for " + user);
		// Only events for the user this process runs as concern the admin account.
		if (Process.myUserHandle().equals(user)) {
			synchronized (mSystemPasswordLock) {
				// A pending count means the change was requested by this service. It is consumed
				// here, and the last one wakes any thread in waitForSystemPasswordReset; no sync
				// state changes.
				if (mResetSystemPasswordCount > 0) {
					if (0 == (--mResetSystemPasswordCount)) {
						mSystemPasswordLock.notifyAll();
					}
					return;
				}

				// Otherwise the change came from outside: a secure lock set while the policy
				// disables secure keyguard is cleared again, which counts as a new requested
				// reset.
				if (mDeviceAdmin.isDeviceSecure() && mServicePolicy.isDisabled("secureKeyguard")) {
					disableSecureKeyguard();
				} else if (!mDeviceAdmin.isDeviceSecure() && mAdminPasswordWasEmpty) {
					if (mAdminPasswordWasOutOfSync) {
						Log.d(TAG, "Android password is synchronized");
						// Flag writes are posted so the database call runs on the handler thread
						// rather than the callback thread.
						mAdminPasswordWasOutOfSync = false;
						// update admin account
						mHandler.post(() -> mUserAccess.addAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED));
					}
				} else if (!mAdminPasswordWasOutOfSync) {
					// Any other outside change leaves the Android password unknown to the admin
					// account; FLAG_SYNCED is cleared once per out-of-sync stretch.
					Log.d(TAG, "Android password is out-of-sync");
					mAdminPasswordWasOutOfSync = true;
					// update admin account
					mHandler.post(() -> mUserAccess.clearAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED));
				}
			}
		}
	}

	@Override
	public void onPasswordFailed(UserHandle user) {
		Log.d(TAG, "password failed for " + user);
		if (Process.myUserHandle().equals(user)) {
			// Failed and successful lock-screen attempts both only stamp the admin row's last
			// check time; attempt counters are not touched here.
			synchronized (mSystemPasswordLock) {
				// update admin account
				mHandler.post(() -> mUserAccess.updateAuthLastCheckTimeByName(ADMIN_USER_NAME, new Date()));
			}
		}
	}

	@Override
	public void onPasswordSucceeded(UserHandle user) {
		Log.d(TAG, "password succeeded for " + user);
		if (Process.myUserHandle().equals(user)) {
			synchronized (mSystemPasswordLock) {
				// update admin account
				mHandler.post(() -> mUserAccess.updateAuthLastCheckTimeByName(ADMIN_USER_NAME, new Date()));
			}
		}
	}

	private void onUserDataChange(UserData data) {
		if (!mDeviceAdmin.isDeviceOwnerApp()) {
			// not a device owner application
			return;
		}

		// Only changes to the admin account touch the Android password; other users are stored
		// with no system effect.
		if (UserManagerService.ALLOW_RANDOM_SYSTEM_PASSWORD && UserManagerService.ADMIN_USER_NAME.equals(data.name)) {
			final UserData.AuthColumns auth = data.auth;

			// A placeholder means the Android password deliberately differs from the admin
			// password, so the admin row ends up out of sync.
			boolean usePlaceholderSystemPassword;
			final String password;

			// determine whether a placeholder password should be used.
			switch (auth.type) {
				case NONE:
					// use empty password to remove secure keyguard
					usePlaceholderSystemPassword = false;
					password = "";
					break;

				case HOTP:
				case TOTP:
					usePlaceholderSystemPassword = true;
					// one-time passwords cannot serve as the system password.
					// if secure keyguard is enabled, use a random password,
					// otherwise an empty password.
					password = mServicePolicy.isEnabled("secureKeyguard")
							? generateRandomPassword() : "";
					break;

				default:
					// Password types use the real admin password unless the policy disables secure
					// keyguard, in which case the password is empty. A null plainPassword, as
					// initializeDatabase sets for legacy hashes, skips the reset below.
					usePlaceholderSystemPassword = mServicePolicy.isDisabled("secureKeyguard");
					password = usePlaceholderSystemPassword ? "" : auth.plainPassword;
					break;
			}

			if (password != null) {
				synchronized (mSystemPasswordLock) {
					Log.d(TAG, String.format("reset Android password to %s password",
							(usePlaceholderSystemPassword ? "placeholder" : data.name)));
					// Only an empty admin password counts as empty; an empty placeholder chosen
					// for OTP types or by policy does not.
					mAdminPasswordWasEmpty = !usePlaceholderSystemPassword && password.isEmpty();
					if (mDeviceAdmin.resetPassword(password,
							DEFAULT_RESET_PASSWORD_FLAGS)) {
						// Counted so the matching onPasswordChanged is recognized as this reset
						// and not treated as an outside change.
						mResetSystemPasswordCount += 1;
						if (usePlaceholderSystemPassword) {
							// put admin account out of sync
							mAdminPasswordWasOutOfSync = true;
						} else {
							Log.d(TAG, "Android password is synchronized");
							// put admin account in sync
							mAdminPasswordWasOutOfSync = false;
							// When the flag write reports one row, the in-memory auth gets the
							// flag too, so the caller's object already shows the synced state.
							if (1 == mUserAccess.addAuthFlagsByName(data.name, UserData.AuthColumns.FLAG_SYNCED)) {
								auth.flags |= UserData.AuthColumns.FLAG_SYNCED;
							}
						}
						return;
					}

					// flag 2: the password meets the system's quality requirements
					if (0 == (auth.flags & 2)) {
						// the new password is too weak to be allowed.
						// refuse to change the password.
						Log.e(TAG, "insufficient password quality");
						throw new SecurityException("insufficient password quality");
					}

					// After a failed reset the Android password is not known to match the admin
					// password, so the out-of-sync flag is set whichever kind was tried.
					Log.e(TAG, "reset password failed");
					if (usePlaceholderSystemPassword) {
						// put admin account out of sync
						mAdminPasswordWasOutOfSync = true;
					} else {
						// put admin account out of sync
						mAdminPasswordWasOutOfSync = true;
						Log.d(TAG, "Android password is out-of-sync");
					}
				}
			}
		}
	}

	private void onUserDataQuery(JSONObject user) {
		if (!mDeviceAdmin.isDeviceOwnerApp()) {
			// not a device owner application
			return;
		}

		try {
			// Only the admin entry of a query result is adjusted, and the JSON object is changed
			// in place.
			final String name = user.optString("name");
			if (UserManagerService.ADMIN_USER_NAME.equals(name)) {
				final JSONObject auth = user.optJSONObject("auth");

				// Android's failed unlock attempts are added to the stored count; for example, 3
				// stored plus 2 on the lock screen gives 5 in the result.
				final int failedPasswordAttempts = mDeviceAdmin.getCurrentFailedPasswordAttempts();
				Log.d(TAG, "Android system's currentFailedPasswordAttempts = " + failedPasswordAttempts);
				if (0 != failedPasswordAttempts) {
					auth.put("failedPasswordAttempts", auth.optInt("failedPasswordAttempts") + failedPasswordAttempts);
				}

				synchronized (mSystemPasswordLock) {
					// The row becomes synced here only when it was out of sync, its type is none
					// and Android has no secure lock, so both passwords are empty.
					mAdminPasswordWasEmpty = auth.optString("type").equals("none");
					if (!mAdminPasswordWasOutOfSync || !mAdminPasswordWasEmpty || mDeviceAdmin.isDeviceSecure())
						return;

					Log.d(TAG, "Android password is synchronized");
					// put admin account in sync
					mAdminPasswordWasOutOfSync = false;

					// update user data object before receiving change event
					if (1 == mUserAccess.addAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED))
						auth.put("synced", true);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private boolean waitForServiceReady(final long timeout) {
		// Returns true once initializeDatabase has opened mServiceReady, or false on timeout; zero
		// or negative timeouts are raised to 1 ms.
		return mServiceReady.block(Math.max(1, timeout));
	}

	private long verifyPassword(String name, String password) {
		synchronized (mAuthLock) {
			return verifyPasswordLocked(name, password);
		}
	}

	/**
	 * Returns 0 on success and a positive lockout in milliseconds, either still remaining or newly
	 * imposed. It returns -1 for a failure without lockout, -2 for an unknown user or unusable
	 * auth type, and -3 when an exception occurs.
	 */
	private long verifyPasswordLocked(String name, String password) {
		try {
			final UserData data = mUserAccess.queryDataByName(name);
			if (null == data) {
				return -2;
			}
			final Date now = new Date();
			final UserData.AuthColumns auth = data.auth;
			// A running lockout rejects the attempt without checking or counting it.
			final long remaining = auth.getLockoutMillis(now);
			if (remaining > 0) {
				return remaining;
			}
			boolean verified;
			switch (auth.type) {
				case LEGACY_PASSWORD:
				case PASSWORD:
				case HOTP:
				case TOTP:
					verified = auth.verifyPassword(password, now);
					break;
				case NONE:
					// no password is set; any password is accepted
					verified = true;
					break;
				default:
					// invalid authentication settings
					return -2;
			}
			if (!verified && password.isEmpty()) {
				// a failed empty password does not count as an attempt
				return -1;
			}
			long nextLockout = 0;
			if (verified) {
				// Success clears the counter and any lockout, so escalation restarts from the
				// first failure.
				auth.failedPasswordAttempts = 0;
				auth.lockoutBefore = null;
			} else {
				// For example, the 7th failure gives no lockout and returns -1, the 15th gives
				// 30000 ms, and the 45th gives 30000 << 1 = 60000 ms.
				auth.failedPasswordAttempts++;
				nextLockout = MIN_LOCKOUT_DURATION;
				if (auth.failedPasswordAttempts > 0 && auth.failedPasswordAttempts <= 10) {
					if (auth.failedPasswordAttempts % 5 != 0) {
						nextLockout = 0;
					}
				} else if (auth.failedPasswordAttempts >= 30) {
					// At the 139th failure the shift is (139 - 30) / 10 = 10, giving 30000 * 1024
					// = 30720000 ms.
					if (auth.failedPasswordAttempts < 140) {
						nextLockout = MIN_LOCKOUT_DURATION << ((auth.failedPasswordAttempts - 30) / 10);
					} else {
						nextLockout = MAX_LOCKOUT_DURATION;
					}
				}
				if (nextLockout != 0) {
					// The end time is stored with the row so later calls see the lockout.
					auth.lockoutBefore = new Date(now.getTime() + nextLockout);
					nextLockout = Math.max(1, nextLockout);
				} else {
					nextLockout = -1;
					auth.lockoutBefore = null;
				}
			}
			// The whole auth state, including sequenceId, counter and expirationTime, is written
			// back after each counted attempt.
			auth.lastCheckTime = now;
			mUserAccess.updateAuthState(data.id,
					auth.sequenceId, auth.counter,
					auth.expirationTime,
					auth.failedPasswordAttempts, auth.lockoutBefore,
					auth.lastCheckTime);
			return nextLockout;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return -3;
		}
	}

	@SuppressWarnings("unused")
	private void waitForSystemPasswordReset(final long timeout) {
		// uptimeMillis keeps the deadline independent of wall-clock changes, and the loop
		// re-checks the count after every wakeup.
		final long deadline = SystemClock.uptimeMillis() + timeout;
		synchronized (mSystemPasswordLock) {
			while (mResetSystemPasswordCount > 0) {
				// wait for password reset complete signal
				try {
					long now = SystemClock.uptimeMillis();
					if (now < deadline) {
						mSystemPasswordLock.wait(deadline - now);
					} else {
						break;
					}
				} catch (InterruptedException ignored) {
					// keep waiting until the deadline
				} catch (Exception e) {
					Log.e(TAG, "", e);
					break;
				}
			}
			if (0 != mResetSystemPasswordCount) {
				Log.e(TAG, "system password reset timed-out");
			}
		}
	}

	private void disableSecureKeyguard() {
		if (!mDeviceAdmin.isDeviceOwnerApp()) {
			// not a device owner application
			return;
		}

		synchronized (mSystemPasswordLock) {
			if (!mDeviceAdmin.isDeviceSecure()) {
				// no secure keyguard is set
				return;
			}

			Log.d(TAG, "clear Android password to disable secure keyguard");
			if (mDeviceAdmin.resetPassword("", DEFAULT_RESET_PASSWORD_FLAGS)) {
				mResetSystemPasswordCount += 1;
			} else {
				Log.e(TAG, "reset password failed");
				return;
			}

			// The Android password is now empty, so it matches only an empty admin password.
			// FLAG_SYNCED is set or cleared to match, and only when the state changes.
			if (mAdminPasswordWasEmpty) {
				if (mAdminPasswordWasOutOfSync) {
					Log.d(TAG, "Android password is synchronized");
					mAdminPasswordWasOutOfSync = false;
					// put admin account in sync
					mHandler.post(() -> mUserAccess.addAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED));
				}
			} else if (!mAdminPasswordWasOutOfSync) {
				Log.d(TAG, "Android password is out-of-sync");
				mAdminPasswordWasOutOfSync = true;
				// put admin account out of sync
				mHandler.post(() -> mUserAccess.clearAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED));
			}
		}
	}

	private void ensureDeviceSecure() {
		if (!mDeviceAdmin.isDeviceOwnerApp()) {
			// not a device owner application
			return;
		}

		if (mServicePolicy.isDisabled("secureKeyguard")) {
			// secure keyguard is disabled
			return;
		}

		if (UserManagerService.ALLOW_RANDOM_SYSTEM_PASSWORD) {
			synchronized (mSystemPasswordLock) {
				if (mAdminPasswordWasEmpty) {
					// admin account uses an empty password.
					// leave the device without secure keyguard.
					return;
				}

				if (mDeviceAdmin.isDeviceSecure()) {
					// secure keyguard is already in place
					return;
				}

				// the admin account has a password but the device has no secure keyguard.
				// put a placeholder password in place.
				Log.d(TAG, "reset Android password to placeholder password");
				// A random placeholder gives the device a secure lock that differs from the admin
				// password, so the row is marked out of sync.
				if (mDeviceAdmin.resetPassword(generateRandomPassword(),
						DEFAULT_RESET_PASSWORD_FLAGS)) {
					mResetSystemPasswordCount += 1;
				} else {
					Log.e(TAG, "reset password failed");
					return;
				}

				if (!mAdminPasswordWasOutOfSync) {
					Log.d(TAG, "Android password is out-of-sync");
					mAdminPasswordWasOutOfSync = true;
					// put admin account out of sync
					mHandler.post(() -> mUserAccess.clearAuthFlagsByName(ADMIN_USER_NAME, UserData.AuthColumns.FLAG_SYNCED));
				}
			}
		}
	}

	/**
	 * True between a requested reset and the onPasswordChanged event that confirms it.
	 */
	private boolean hasPendingSystemPasswordReset() {
		synchronized (mSystemPasswordLock) {
			return mResetSystemPasswordCount > 0;
		}
	}

	@SneakyThrows
	private void initializeDatabase() {
		// Runs on the handler thread after each service creation; an existing admin row is kept as
		// is, and only mServiceReady is opened.
		if (null == mUserAccess.queryDataByName(ADMIN_USER_NAME)) {
			Log.d(TAG, "initialize admin user data");
			final DefaultSettings defaults = mApp.getDefaultSettings();
			UserData data = new UserData(ADMIN_USER_NAME);
			// Starts from the default admin password in the app's default settings; a legacy
			// database, if present, overrides it.
			data.auth.update(defaults.getAdminPassword(), null);
			if (getDatabasePath(LEGACY_DATABASE).exists()) {
				// restore admin password from legacy database
				try (SQLiteDatabase database = openOrCreateDatabase(LEGACY_DATABASE, MODE_PRIVATE, null)) {
					// query the admin password if available
					try (Cursor cursor = database.rawQuery(String.format(
							"SELECT password, salt FROM users WHERE users.name = '%s';",
							ADMIN_USER_NAME), null)) {
						// Only the first matching row is used, and its password and salt text are
						// kept as raw bytes for the legacy check.
						while (cursor.moveToNext()) {
							Log.d(TAG, "restore admin password from legacy database");
							final byte[] password = cursor.getString(0).getBytes(StandardCharsets.UTF_8);
							final byte[] salt = cursor.getString(1).getBytes(StandardCharsets.UTF_8);
							data.auth.type = UserData.AuthType.LEGACY_PASSWORD;
							data.auth.plainPassword = null;
							data.auth.secret = password;
							data.auth.salt = salt;
							// check if legacy password can be used as an empty password.
							// use empty password if the check succeeds.
							if (data.auth.verifyPassword("", null)) {
								data.auth.type = UserData.AuthType.NONE;
								data.auth.secret = null;
								data.auth.salt = null;
							}
							break;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				// delete legacy database for next check
				deleteDatabase(LEGACY_DATABASE);
			}
			mUserAccess.insertData(data);
			// The new row is applied to the Android password directly, as for any admin change.
			onUserDataChange(data);
		}

		// Opened after the admin row exists, so callers of waitForServiceReady find the admin
		// account in the database.
		mServiceReady.open();
	}

	/**
	 * Each data method hands the JSON text to JsonStringFunction, which applies the matching
	 * UserAccess method; the other methods forward to the service's own methods.
	 */
	private final IUserManager.Stub mBinder =
			new IUserManager.Stub() {
				@Override
				public String list(String data) {
					return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) mUserAccess::list).apply(data);
				}

				@Override
				public String query(String data) {
					return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) mUserAccess::query).apply(data);
				}

				@Override
				public String insert(String data) {
					return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) mUserAccess::insert).apply(data);
				}

				@Override
				public String update(String data) {
					return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) mUserAccess::update).apply(data);
				}

				@Override
				public String delete(String data) {
					return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) mUserAccess::delete).apply(data);
				}

				@Override
				public boolean waitForServiceReady(long timeout) {
					return UserManagerService.this.waitForServiceReady(timeout);
				}

				@Override
				public long verifyPassword(String name, String password) {
					return UserManagerService.this.verifyPassword(name, password);
				}

				@Override
				public void disableSecureKeyguard() {
					UserManagerService.this.disableSecureKeyguard();
				}

				@Override
				public void ensureDeviceSecure() {
					UserManagerService.this.ensureDeviceSecure();
				}

				@Override
				public boolean hasPendingSystemPasswordReset() {
					return UserManagerService.this.hasPendingSystemPasswordReset();
				}

				@Override
				public int getRemoteVersion() {
					return 20201022;
				}
			};
}
