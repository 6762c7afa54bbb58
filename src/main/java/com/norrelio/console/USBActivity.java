/*
 * Shows a non-cancellable progress dialog over the lock screen for USBService and reports the
 * result of an optional countdown back to it. ACTION_OPEN_DIALOG and ACTION_CLOSE_DIALOG intents
 * are handled in onResume. A "countdown" dialog starts a Countdown thread: its ticks update the
 * message on the UI thread, and its completion or interruption sends ACTION_COUNTDOWN_COMPLETED or
 * ACTION_COUNTDOWN_CANCELLED to USBService and then finishes the activity. ACTION_FORMAT_EXPANSION
 * is passed on to USBService in onCreate without showing anything. The countdown callbacks and the
 * UI thread share mDialog, and both lock the activity's monitor before touching it.
 */
package com.norrelio.console;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.norrelio.adapi.android.AdapiActivity;
import com.norrelio.adapi.android.SystemUiHider;
import com.norrelio.util.Countdown;

/**
 * USBActivity
 *
 * Intent Actions:
 *   ACTION_OPEN_DIALOG
 *   ACTION_CLOSE_DIALOG
 *   ACTION_FORMAT_EXPANSION
 *
 * Actions sent to USBService:
 *   ACTION_COUNTDOWN_COMPLETED
 *   ACTION_COUNTDOWN_CANCELLED
 *
 * @see USBService
 * @see Countdown
 *
 */
public class USBActivity extends AdapiActivity {
	private static final String TAG = "USBActivity";
	private static boolean DEBUG = false;

	public static final String ACTION_OPEN_DIALOG			= "com.norrelio.console.usbd.OPEN_DIALOG";
	public static final String ACTION_CLOSE_DIALOG			= "com.norrelio.console.usbd.CLOSE_DIALOG";
	public static final String ACTION_FORMAT_EXPANSION		= "com.norrelio.console.action.FORMAT_EXPANSION";

	public static final String ACTION_COUNTDOWN_COMPLETED	= "com.norrelio.console.usbd.COUNTDOWN_COMPLETED";
	public static final String ACTION_COUNTDOWN_CANCELLED	= "com.norrelio.console.usbd.COUNTDOWN_CANCELED";

	private ProgressDialog mDialog						= null;
	private Thread mCountdownThread						= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logd("onCreate");

		super.onCreate(savedInstanceState);

		super.switchTouchLogin(false);

		m_systemUiHider.addExtraWindowFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = getIntent();
		// A format request is relayed and the activity finishes at once, so no dialog is shown for
		// it.
		if (
			intent != null
				&& ACTION_FORMAT_EXPANSION.equals(intent.getAction())
			) {
			startService(
				new Intent(this, USBService.class)
					.setAction(ACTION_FORMAT_EXPANSION)
			);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		Logd("onDestroy");
		super.onDestroy();
		dismissDialog();
		dismissCountdown();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent lets the following onResume read its action, as it does for the
		// first launch.
		setIntent(intent);
	}

	@Override
	public void finish() {
		super.finish();
		// Passing zero resources turns off the window animation, for both closing here and opening
		// in onStart.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onResume() {
		Logd("onResume");
		super.onResume();
		Intent intent = getIntent();
		String action = intent.getAction();
		// Clearing the action keeps a later resume, for example after the screen turns back on,
		// from reopening the dialog or finishing the activity again.
		intent.setAction(null);
		if (ACTION_OPEN_DIALOG.equals(action)) {
			int timeoutInMillisec = 0;
			// An OPEN_DIALOG intent must carry extras. The timeout arrives as a string, and a
			// non-numeric value leaves it at 0.
			String title = intent.getExtras().getString("title", "");
			String message = intent.getExtras().getString("message", "");
			String strType = intent.getExtras().getString("type", "");
			try {
				timeoutInMillisec = Integer.parseInt(
					intent.getExtras().getString("timeoutinmillisec", "0"));
			} catch (NumberFormatException ignore) {
			}
			showDialog(title, message, strType, timeoutInMillisec);
		} else if (ACTION_CLOSE_DIALOG.equals(action)) {
			dismissCountdown();
			dismissDialog();
			finish();
		}
	}

	@Override
	public void onPause() {
		Logd("onPause");
		super.onPause();
	}

	/**
	 * Interrupts the countdown thread and polls every 100 ms until it dies. If the waiting thread
	 * is itself interrupted, it stops waiting but still drops the reference.
	 */
	private void dismissCountdown() {
		if (mCountdownThread == null)
			return;

		Logd("dismissCountdown");
		mCountdownThread.interrupt();
		for (; mCountdownThread.isAlive();) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
				break;
			}
		}
		mCountdownThread = null;
	}

	/**
	 * Synchronized because countdown callbacks may call this from another thread, and the tick
	 * runnable reads mDialog under the same monitor.
	 */
	private synchronized void dismissDialog() {
		if (mDialog == null)
			return;

		Logd("dismissDialog");
		mDialog.dismiss();
		mDialog = null;
	}

	private void showDialog(
		String title, final String message, String strType, final int timeoutInMillisec) {
		// The previous countdown and dialog are torn down first, so at most one of each exists.
		dismissCountdown();
		dismissDialog();

		Logd("showDialog:   title = " + title);
		Logd("showDialog: timeout = " + timeoutInMillisec);

		// The dialog has its own window, which the flags set on the activity in onCreate do not
		// cover, so it adds FLAG_SHOW_WHEN_LOCKED itself.
		mDialog = new ProgressDialog(USBActivity.this,
			ProgressDialog.THEME_DEVICE_DEFAULT_DARK) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					SystemUiHider hider = new SystemUiHider(getWindow());
					hider.addExtraWindowFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				}
			};
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.show();

		if ("countdown".equals(strType)) {
			// Ticks arrive every 1000 ms. With a 10000 ms timeout and 2500 ms passed, the message
			// shows "...7", because (10000 - 2500) / 1000 is integer division.
			mCountdownThread = new Thread(new Countdown(timeoutInMillisec,
				1000, new Countdown.CountdownCallback() {
					@Override
					public void onTick(final int passedInMilliseconds) {
						Logd("tick: " + passedInMilliseconds + " ms");

						if (mDialog != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									synchronized (USBActivity.this) {
										// mDialog is checked again here because the dialog may be
										// dismissed between posting this runnable and running it.
										if (mDialog != null) {
											mDialog.setMessage(
												message + "..."
													+ (timeoutInMillisec
														- passedInMilliseconds) / 1000);
										}
									}
								}
							});
						}
					}

					@Override
					public void onCompleted() {
						Logd("countdown completed");
						dismissDialog();
						startService(new Intent(USBActivity.this, USBService.class)
							.setAction(ACTION_COUNTDOWN_COMPLETED));
						finish();
					}

					@Override
					public void onInterrupted() {
						Logd("countdown interrupted");
						dismissDialog();
						startService(new Intent(USBActivity.this, USBService.class)
							.setAction(ACTION_COUNTDOWN_CANCELLED));
						finish();
					}
				}));
			mCountdownThread.start();
		}
	}

	private static void Logd(String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}
}
