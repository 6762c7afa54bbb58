/*
 * IntentFilter whose actions select which broadcasts a ReceiverDelegateManager intercepts;
 * onReceive then runs on a background executor with the receiver's delegate and a Bundle kept for
 * that broadcast.
 */
package com.norrelio.compat.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public abstract class DelegateIntentFilter extends IntentFilter {
  public DelegateIntentFilter() {
    super();
  }

  public DelegateIntentFilter(String action) {
    super(action);
  }

  public abstract void onReceive(ReceiverDelegate impl, Context context, Intent intent, Bundle state);
}
