/*
 * Handle given to a DelegateIntentFilter to forward an intent to the wrapped receiver, ask for a
 * delayed rerun, or reach the application and receiver; deliver and tryagain work only during the
 * filter's onReceive.
 */
package com.norrelio.compat.content;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ReceiverDelegate {
  void deliver(Context context, Intent intent);
  void tryagain(long delayInMillis);
  Application getApplication();
  BroadcastReceiver getReceiver();
}
