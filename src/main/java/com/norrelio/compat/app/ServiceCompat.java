/*
 * Abstract Service base that sends registerReceiver and unregisterReceiver through the
 * application's shared ReceiverDelegateManager, so filters added there, such as a proxy-change
 * filter, also apply to receivers this service registers.
 */
package com.norrelio.compat.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.norrelio.compat.content.ReceiverDelegateManager;

public abstract class ServiceCompat extends Service {

  private ReceiverDelegateManager mReceiverDelegateManager = null;

  @Override
  public void onCreate() {

    // The manager is set only here, so registering a receiver before onCreate finds it null.
    mReceiverDelegateManager = ReceiverDelegateManager.forApplication(getApplication());
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    return mReceiverDelegateManager.delegate((_r, _f) -> super.registerReceiver(_r, _f), receiver, filter);
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    mReceiverDelegateManager.delegate((r) -> super.unregisterReceiver(r), receiver);
  }

}
