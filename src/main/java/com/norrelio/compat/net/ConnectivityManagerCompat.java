/*
 * Gives one API for default-network events and for link and network lookups across Android
 * releases. On SDK 24 and up, callbacks register through
 * ConnectivityManager.registerDefaultNetworkCallback; below that, through a CONNECTIVITY_ACTION
 * broadcast receiver. Both kinds are stored in one map keyed by the caller's
 * NetworkCallbackCompat, so unregister can find them. Lookups take a NetworkCompat, which carries
 * either a Network or just a network type, and use the Network-based API when the release has one,
 * otherwise a type-based one.
 */
package com.norrelio.compat.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ConnectivityManagerCompat {
	private static final String TAG = "ConnectivityManagerCompat";
	private static final boolean DEBUG = false;

	/**
	 * Reflective handle to the type-based getLinkProperties(int). It is looked up only below SDK
	 * 21, so it is null on newer releases and whenever the lookup fails.
	 */
	private static final Method CONNECTIVITY_MANAGER_GET_LINK_PROPERTIES_BY_TYPE;

	static {
		Method method = null;
		try {
			if (Build.VERSION.SDK_INT < 21) {
				method = ConnectivityManager.class.getMethod("getLinkProperties", int.class);
			}
		} catch (Exception e) {
			/* do nothing */
		}
		CONNECTIVITY_MANAGER_GET_LINK_PROPERTIES_BY_TYPE = method;
	}

	/**
	 * Subclass and override only the events you need; each default does nothing.
	 */
	public static class NetworkCallbackCompat {
		/**
		 * Called when a network becomes the default network.
		 * The {@link NetworkCompat} wraps an android.net.Network object when one is
		 * available; otherwise only {@link NetworkCompat#getNetworkType()} is set.
		 * @param network - available network.
		 */
		public void onAvailable(NetworkCompat network) { /* do nothing */ }

		/**
		 * Called when the system reports a change in the
		 * {@link android.net.LinkProperties} for the provided
		 * {@link NetworkCompat}.
		 * @param network - updated network.
		 * @param linkProperties - updated link properties.
		 */
		public void onLinkPropertiesChanged(NetworkCompat network,
		                                    LinkPropertiesCompat linkProperties) { /* do nothing */ }

		/**
		 * Called when no network can be reported.
		 */
		public void onUnavailable() { /* do nothing */ }

		/**
		 * Called when the system loses connection to the network.
		 * The {@link NetworkCompat} wraps an android.net.Network object when one is
		 * available; otherwise only {@link NetworkCompat#getNetworkType()} is set.
		 * @param network - lost network.
		 */
		public void onLost(NetworkCompat network) { /* do nothing */ }
	}

	/**
	 * Returns null when the context has no connectivity service.
	 */
	public static ConnectivityManagerCompat getInstance(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);


		if (connectivityManager == null) {
			return null; /* no connectivity manager */
		}

		return new ConnectivityManagerCompat(context, connectivityManager);
	}

	/**
	 * Values are ConnectivityManager.NetworkCallback on SDK 24+ and BroadcastReceiver below;
	 * unregisterNetworkCallback casts them using the same SDK check. Access is guarded by
	 * synchronizing on the map itself.
	 */
	private final Map<NetworkCallbackCompat, Object> mNetworkCallbackMap = new HashMap<>();
	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;

	private ConnectivityManagerCompat(Context context,
	                                  ConnectivityManager connectivityManager) {
		mContext = context;
		mConnectivityManager = connectivityManager;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return mConnectivityManager;
	}

	/**
	 * Registering a callback already in the map is ignored, so each NetworkCallbackCompat is
	 * registered at most once until it is unregistered.
	 */
	public void registerDefaultNetworkCallback(final NetworkCallbackCompat callbackCompat) {
		synchronized (mNetworkCallbackMap) {
			if (mNetworkCallbackMap.containsKey(callbackCompat)) {
				return;
			}
		}

		// On SDK 24+ each platform event is relayed with its Network wrapped in a new
		// NetworkCompat.
		if (Build.VERSION.SDK_INT >= 24) {
			ConnectivityManager.NetworkCallback networkCallback = 
					new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							NetworkCompat networkCompat = new NetworkCompat(network);
							callbackCompat.onAvailable(networkCompat);
						}

						@Override
						public void onLinkPropertiesChanged(Network network,
						                                    LinkProperties linkProperties) {
							NetworkCompat networkCompat = new NetworkCompat(network);
							LinkPropertiesCompat linkPropertiesCompat = 
									new LinkPropertiesCompat(linkProperties);
							callbackCompat.onLinkPropertiesChanged(networkCompat, linkPropertiesCompat);
						}

						@Override
						public void onLost(Network network) {
							NetworkCompat networkCompat = new NetworkCompat(network);
							callbackCompat.onLost(networkCompat);
						}

						@Override
						public void onUnavailable() {
							callbackCompat.onUnavailable();
						}
					};
			mConnectivityManager.registerDefaultNetworkCallback(networkCallback);

			synchronized (mNetworkCallbackMap) {
				// The map entry is added only after the platform registration returns, so a
				// throwing register leaves no entry behind.
				mNetworkCallbackMap.put(callbackCompat, networkCallback);
			}
		} else {
			// Maps each CONNECTIVITY_ACTION intent to one callback event. Example: no-connectivity
			// set, type 1 and no Network extra gives onLost with a type-only NetworkCompat.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final boolean isFailover = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_IS_FAILOVER, false);
					final boolean noConnectivity = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					final boolean connected = !noConnectivity;
					final Parcelable networkParcelable = intent.getParcelableExtra(
							ConnectivityManager.EXTRA_NETWORK);
					final int networkType = intent.getIntExtra(
							ConnectivityManager.EXTRA_NETWORK_TYPE,
							-1);
					final NetworkCompat networkCompat;
					// A Network object is used when present on SDK 23+; otherwise the type is
					// used, with -1 meaning the intent carried none.
					if (Build.VERSION.SDK_INT >= 23 && networkParcelable != null) {
						/* android 6.0 intent EXTRA_NETWORK is Parcelable */
						networkCompat = new NetworkCompat((Network) networkParcelable);
					} else if (networkType >= 0) {
						networkCompat = new NetworkCompat(networkType);
					} else {
						networkCompat = null;
					}

					if (networkCompat != null) {
						if (connected) {
							// A connect that is a failover is not reported as available.
							if (!isFailover) {
								callbackCompat.onAvailable(networkCompat);
							}
						} else {
							callbackCompat.onLost(networkCompat);
						}
					} else {
						// With neither a Network nor a type, the event is reported as
						// onUnavailable whatever the connectivity state.
						callbackCompat.onUnavailable();
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(receiver, intentFilter);

			synchronized (mNetworkCallbackMap) {
				mNetworkCallbackMap.put(callbackCompat, receiver);
			}
		}
	}

	/**
	 * Uses the same SDK check as registration to cast the stored value. A callback that is unknown
	 * or already removed does nothing.
	 */
	public void unregisterNetworkCallback(NetworkCallbackCompat callbackCompat) {
		if (Build.VERSION.SDK_INT >= 24) {
			final ConnectivityManager.NetworkCallback networkCallback;
			synchronized (mNetworkCallbackMap) {
				networkCallback = (ConnectivityManager.NetworkCallback)
						mNetworkCallbackMap.remove(callbackCompat);
			}
			// The entry is removed under the lock, but the platform unregister runs outside it.
			if (networkCallback != null) {
				mConnectivityManager.unregisterNetworkCallback(networkCallback);
			}
		} else {
			final BroadcastReceiver receiver;
			synchronized (mNetworkCallbackMap) {
				receiver = (BroadcastReceiver)
						mNetworkCallbackMap.remove(callbackCompat);
			}
			if (receiver != null) {
				mContext.unregisterReceiver(receiver);
			}
		}
	}

	public LinkPropertiesCompat getLinkProperties(Network network) {
		LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
		if (linkProperties == null) {
			return null;
		}

		return new LinkPropertiesCompat(linkProperties);
	}
	
	/**
	 * On SDK 21+ scans every network and returns the properties of the first one of this type that
	 * has any, or null if none match. Below 21 it calls the type-based method by reflection.
	 */
	public LinkPropertiesCompat getLinkProperties(int networkType) {
		LinkProperties linkProperties;
		
		if (Build.VERSION.SDK_INT >= 21) {
			/* use public api to get link properties for specific network type */
			linkProperties = null;
			for (Network network : mConnectivityManager.getAllNetworks()) {
				NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
				if (networkInfo != null && networkInfo.getType() == networkType) {
					linkProperties = mConnectivityManager.getLinkProperties(network);
					if (linkProperties != null) break;
				}
			}
		} else {
			linkProperties = null;
			try {
				linkProperties = (LinkProperties) 
						CONNECTIVITY_MANAGER_GET_LINK_PROPERTIES_BY_TYPE.invoke(
								mConnectivityManager, networkType);
			} catch (InvocationTargetException e) {
				// An exception thrown inside the reflected method is rethrown unchecked. Other
				// reflection failures leave null, so the method returns null.
				throw new RuntimeException(e.getTargetException());
			} catch (Exception e) {
				/* do nothing */
			}
		}
		if (linkProperties == null) {
			return null;
		}
		return new LinkPropertiesCompat(linkProperties);
	}

	/**
	 * Prefers the held Network on SDK 21+, otherwise the type; a negative type yields null.
	 */
	public LinkPropertiesCompat getLinkProperties(NetworkCompat network) {
		if (Build.VERSION.SDK_INT >= 21) {
			Network n = network.getNetwork();
			if (n != null) {
				return getLinkProperties(n);
			}
		}
		
		int networkType = network.getNetworkType();
		if (networkType >= 0) {
			return getLinkProperties(networkType);
		}
		
		return null;
	}
	
	/**
	 * Looks up by Network first, on SDK 21+ when one is held. Otherwise it looks up by type: SDK
	 * 24+ scans all networks, and below 24 the deprecated int lookup is used. So SDK 21 to 23
	 * without a Network also takes the int lookup.
	 */
	public NetworkInfo getNetworkInfo(NetworkCompat network) {
		if (Build.VERSION.SDK_INT >= 21) {
			/* get info for Network */
			Network n = network.getNetwork();
			if (n != null) {
				return mConnectivityManager.getNetworkInfo(n);
			}
		} 
		
		if (Build.VERSION.SDK_INT >= 24) {
			/* query each Network by type */
			int networkType = network.getNetworkType();
			if (networkType >= 0) {
				for (Network n : mConnectivityManager.getAllNetworks()) {
					NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(n);
					if (networkInfo != null && networkInfo.getType() == networkType) {
						return networkInfo;
					}
				}
			}
		} else {
			/* asis deprecated api (only this is for pre 24 api) */
			int networkType = network.getNetworkType();
			if (networkType >= 0) {
				return mConnectivityManager.getNetworkInfo(networkType);
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public NetworkInfo getActiveNetworkInfo() {
		return mConnectivityManager.getActiveNetworkInfo();
	}
	
	/**
	 * SDK 23+ returns a Network-backed NetworkCompat; older releases return a type-only one from
	 * the active NetworkInfo. Null when no network is active.
	 */
	public NetworkCompat getActiveNetwork() {
		if (Build.VERSION.SDK_INT >= 23) {
			Network network = mConnectivityManager.getActiveNetwork();
			if (network != null) {
				return new NetworkCompat(network);
			}
		} else {
			NetworkInfo networkInfo = getActiveNetworkInfo();
			if (networkInfo != null) {
				return new NetworkCompat(networkInfo.getType());
			}
		}
		return null;
	}
}
