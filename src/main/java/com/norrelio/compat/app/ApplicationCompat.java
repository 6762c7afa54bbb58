/*
 * Application base that holds proxy-bypass settings and rewrites proxy-change broadcasts before
 * they reach chosen receivers. Host patterns become a ProxyBypasser and its ProxySelector, while
 * two sets of receiver class names pick who always gets a no-proxy info and whose PAC-based info
 * may be patched; one lock guards all of this state. onCreate adds a PROXY_CHANGE filter to the
 * shared ReceiverDelegateManager, so receivers registered through these registerReceiver overrides
 * get proxy broadcasts only through that filter. openConnection and getProxySelector let app code
 * apply the same host list to its own connections.
 */
package com.norrelio.compat.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.content.DelegateIntentFilter;
import com.norrelio.compat.content.ReceiverDelegate;
import com.norrelio.compat.content.ReceiverDelegateManager;
import com.norrelio.compat.net.ProxyBypasser;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationCompat extends Application {
  private static final String TAG = "ApplicationCompat";
  private static final boolean DEBUG = false;

  public static final String LOCALHOST = makeListString("localhost", "127.0.0.1", "0.0.0.0");
  public static final String MULTICAST_DNS_HOSTS = makeListString("*.local");
  public static final String CHROMIUM_PROXY_CHANGE_RECEIVERS = makeListString(
      "org.chromium.net.ProxyChangeListener$ProxyReceiver",
      "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver");

  private static final String makeListString(String ... hosts) {
    return TextUtils.join("|", hosts);
  }

  private static final List <String> makeList(String ... hosts) {
    return Arrays.asList(makeListString(hosts).split("\\|"));
  }

  /**
   * Guards the bypasser, selector and both receiver sets, so the bypasser and its selector are
   * always replaced together.
   */
  private final Object mProxyBypassLock = new Object();
  private ProxyBypasser mProxyBypasser = null;
  private ProxySelector mProxySelector = null;
  private Set <String>  mProxyBypassReceivers = null;
  private Set <String>  mPatchPacForReceivers = null;

  public ProxyBypasser getProxyBypasser() {
    synchronized (mProxyBypassLock) {
      return mProxyBypasser;
    }
  }

  public void bypassProxyForHosts(String... hosts) {
    synchronized (mProxyBypassLock) {
      // Calling with no hosts clears the configuration; getProxySelector then falls back to the
      // default selector.
      if (hosts.length == 0) {
        mProxyBypasser = null;
        mProxySelector = null;
        return;
      }
      mProxyBypasser = new ProxyBypasser(hosts);
      mProxySelector = mProxyBypasser.toProxySelector();
    }
  }

  public void bypassProxyForReceivers(String... broadcastReceivers) {
    synchronized (mProxyBypassLock) {
      if (broadcastReceivers.length == 0) {
        mProxyBypassReceivers = null;
        return;
      }
      // Receivers are later matched by exact runtime class name, so nested classes are written
      // with "$", as in CHROMIUM_PROXY_CHANGE_RECEIVERS, which expands into two names.
      mProxyBypassReceivers = new HashSet <String>(makeList(broadcastReceivers));
    }
  }

  public void patchPacForReceivers(String... broadcastReceivers) {
    synchronized (mProxyBypassLock) {
      if (broadcastReceivers.length == 0) {
        mPatchPacForReceivers = null;
        return;
      }
      mPatchPacForReceivers = new HashSet <String>(makeList(broadcastReceivers));
    }
  }

  /**
   * Returns false whenever no host list is configured.
   */
  public boolean shouldBypassProxyFor(URL url) {
    synchronized (mProxyBypassLock) {
      if (mProxyBypasser == null) {
        return false;
      }
      return mProxyBypasser.shouldBypass(url);
    }
  }

  public boolean shouldBypassProxyFor(BroadcastReceiver receiver) {
    synchronized (mProxyBypassLock) {
      if (mProxyBypassReceivers == null) {
        return false;
      }
      return mProxyBypassReceivers.contains(receiver.getClass().getName());
    }
  }

  public boolean shouldBypassProxyFor(String host) {
    synchronized (mProxyBypassLock) {
      if (mProxyBypasser == null) {
        return false;
      }
      return mProxyBypasser.shouldBypass(host);
    }
  }

  public boolean shouldPatchPacFor(BroadcastReceiver receiver) {
    synchronized (mProxyBypassLock) {
      if (mPatchPacForReceivers == null) {
        return false;
      }
      return mPatchPacForReceivers.contains(receiver.getClass().getName());
    }
  }

  /**
   * The lock is released before the fallback, which is returned when no bypass list is set.
   */
  public ProxySelector getProxySelector() {
    synchronized (mProxyBypassLock) {
      if (mProxySelector != null) {
        return mProxySelector;
      }
    }
    return ProxySelector.getDefault();
  }

  /**
   * URLs whose host is on the bypass list open with NO_PROXY; all others use the default proxy
   * handling.
   */
  public URLConnection openConnection(URL url) throws IOException {
    if (shouldBypassProxyFor(url)) {
      return url.openConnection(Proxy.NO_PROXY);
    }
    return url.openConnection();
  }

  private ReceiverDelegateManager mReceiverDelegateManager = null;

  @Override
  public void onCreate() {
    super.onCreate();

    // The filter matches only the PROXY_CHANGE action, and only for receivers registered through
    // this class or the other compat classes that share the manager.
    mReceiverDelegateManager = ReceiverDelegateManager.forApplication(this);
    mReceiverDelegateManager.addFilter(new DelegateIntentFilter("android.intent.action.PROXY_CHANGE") {
      @Override
      public void onReceive(ReceiverDelegate impl, Context context, Intent intent, Bundle state) {
        BroadcastReceiver receiver = impl.getReceiver();
        String receiverName = receiver.getClass().getName();
        // Listed receivers always get a fresh ProxyInfoCompat instead of the real settings,
        // whatever the current proxy is.
        boolean shouldByPass = shouldBypassProxyFor(receiver);
        if (shouldByPass) {
          ProxyInfoCompat proxyInfo = new ProxyInfoCompat();
          impl.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
              .putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable) proxyInfo.getProxyInfo()));
          return;
        }

        ProxyBypasser bypasser = getProxyBypasser();
        // Without a host list the original broadcast passes through unchanged.
        if (bypasser == null) {
          impl.deliver(context, intent);
          return;
        }

        Parcelable obj = intent.getParcelableExtra(ProxyInfoCompat.EXTRA_PROXY_INFO);
        if (obj == null) {
          Log.w(TAG, "no extra proxy info");
          impl.deliver(context, intent);
          return;
        }

        ProxyInfoCompat proxyInfo = new ProxyInfoCompat(obj);
        // PAC-based settings are rewritten only for receivers listed through patchPacForReceivers;
        // all others receive the original intent.
        if (!proxyInfo.isPacFileUrlEmpty() && !shouldPatchPacFor(receiver)) {
          Log.w(TAG, "not patch PAC for receiver " + receiverName);
          impl.deliver(context, intent);
          return;
        }

        // A null result means the bypass list could not be applied to this proxy info.
        proxyInfo = bypasser.applyTo(proxyInfo);
        if (proxyInfo != null) {
          impl.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
              .putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable) proxyInfo.getProxyInfo()));
        } else {
          Log.w(TAG, "unable to patch proxy info");
          // deliver a direct (no proxy) info once, afterwards retry later
          boolean sent = state.getBoolean("sent", false);
          if (!sent) {
            proxyInfo = new ProxyInfoCompat();
            impl.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
                .putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable) proxyInfo.getProxyInfo()));
            state.putBoolean("sent", true);
          } else {
            impl.tryagain(60000);
          }
        }
      }
    });
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Same routing as in ActivityCompat; calls made before onCreate find the manager still null.
    return mReceiverDelegateManager.delegate((_r, _f) -> super.registerReceiver(_r, _f), receiver, filter);
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    mReceiverDelegateManager.delegate((r) -> super.unregisterReceiver(r), receiver);
  }

}
