/*
 * Watches Android connectivity broadcasts and, when the active network changes, asks a running
 * DalService to re-check activation. It also offers static helpers for network and VPN
 * availability and for a Wi-Fi lock. A single shared instance from getInstance owns the broadcast
 * receiver, the Wi-Fi lock and the last active NetworkInfo it saw. After registerReceiver, each
 * broadcast runs onReceive, which reads the current active network from ConnectivityManager and
 * passes it, with the stored previous one, to handleNetworkChange; it then keeps the current
 * network as the new previous one. When registration returned an initial sticky intent, the next
 * broadcast only records the baseline and triggers no check.
 */
package com.ixvaza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ixvaza.android.sip.DalService;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkStateMonitor {

	private static final String TAG = "" + "";

	private static NetworkStateMonitor instance = null;

	private NetworkChangeReceiver receiver = new NetworkChangeReceiver();
	/**
	 * Active network seen at the last broadcast; null until the first broadcast arrives, and
	 * written only by the receiver.
	 */
	private NetworkInfo previousNetworkInfo;
	/**
	 * Created on the first acquireWifiLock call and reused after that.
	 */
	private WifiManager.WifiLock wifiLock;

	private NetworkStateMonitor() {
	}

	/**
	 * Synchronized so that two threads making the first call concurrently still end up with one
	 * instance.
	 */
	public static synchronized NetworkStateMonitor getInstance() {
		if (instance == null) {
			instance = new NetworkStateMonitor();
		}

		return instance;
	}

	/**
	 * True only when the current network is connected and there was either no connected previous
	 * network or the type or subtype differs. Example: previous Wi-Fi connected, current mobile
	 * connected gives true; the same Wi-Fi type and subtype both times gives false; a disconnected
	 * current network always gives false.
	 */
	private static boolean hasNetworkChanged(NetworkInfo previousNetworkInfo,
			NetworkInfo currentNetworkInfo) {
		if (currentNetworkInfo != null
				&& currentNetworkInfo.isConnected()
				&& (previousNetworkInfo == null
						|| !previousNetworkInfo.isConnected()
						|| currentNetworkInfo.getType() != previousNetworkInfo
								.getType() || currentNetworkInfo.getSubtype() != previousNetworkInfo
						.getSubtype())) {
			// new connection, or changed connection type or subtype
			return true;
		}

		return false;
	}

	/**
	 * False for a null context; otherwise true when an active network exists, is available and is
	 * connected or still connecting, so a connection in progress already counts.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}

		NetworkInfo networkInfo = ((ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"isNetworkAvailable() - networkInfo: " + networkInfo);
		}

		return (networkInfo != null && networkInfo.isAvailable() && networkInfo
				.isConnectedOrConnecting());
	}

	/**
	 * Detail fields are read only when networkInfo is non-null and DEBUG is set.
	 */
	private static void logNetworkInfo(String tag, String message,
			NetworkInfo networkInfo) {
		if (DalApplication.DEBUG) {
			new StringBuilder().append(message + " " + networkInfo);
		}
		if (networkInfo != null) {
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Type: " + networkInfo.getType());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Type Name: " + networkInfo.getTypeName());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Subtype: " + networkInfo.getSubtype());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Subtype Name: "
								+ networkInfo.getSubtypeName());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Extra Info: "
								+ networkInfo.getExtraInfo());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " State: " + networkInfo.getState());
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						message + " Detailed State: "
								+ networkInfo.getDetailedState());
			}
		}
	}

	/**
	 * While DalService runs, every call ends in runActivationCheck, because the last condition
	 * covers every case the first two miss. Only the argument differs: true for a new or changed
	 * connection, false for an unchanged connected network or a lost one.
	 */
	private static void handleNetworkChange(NetworkInfo previousNetworkInfo,
			NetworkInfo currentNetworkInfo) {
		if (hasNetworkChanged(previousNetworkInfo, currentNetworkInfo)) {
			if (DalService.isRunning()) {
				DalService.runActivationCheck(true);
			}
		} else if (currentNetworkInfo != null
				&& currentNetworkInfo.isConnected()) {
			if (DalService.isRunning()) {
				DalService.runActivationCheck(false);
			}
		} else if (currentNetworkInfo == null
				|| !currentNetworkInfo.isConnected()) {
			if (DalService.isRunning()) {
				DalService.runActivationCheck(false);
			}
		}
	}

	/**
	 * On Lollipop and later, scans every network known to ConnectivityManager for a connected one
	 * of type VPN. On older releases, it matches network interface names by prefix. A caught
	 * exception is logged and the result stays false.
	 */
	public static boolean isVpnActive(Context context) {
		boolean activeVpnFound = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					Network[] networks = cm.getAllNetworks();
					// Stops at the first connected VPN network.
					for (Network net : networks) {
						NetworkInfo ni = cm.getNetworkInfo(net);
						if (ni != null) {
							if (ni.isConnected()
									&& (ni.getType() == ConnectivityManager.TYPE_VPN)) {
								activeVpnFound = true;
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG,
						"Exception thrown in isVpnActive(): "
								+ ex.toString());
			}
		} else {
			try {
				Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface intf : Collections.list(niList)) {
					String name = intf.getName();
					if (name.startsWith("") || name.startsWith("")
							|| name.startsWith("ipsec")
							|| name.startsWith("ppp")
							|| name.startsWith("")) {
						activeVpnFound = true;
						break;
					}
				}
			} catch (SocketException ex) {
				Log.e(TAG,
						"Exception thrown in isVpnActive(): "
								+ ex.toString());
			}
		}
		return activeVpnFound;
	}

	/**
	 * The lock is not reference counted, so several acquire calls are undone by a single
	 * releaseWifiLock. The context is used only on the first call, when the lock is created.
	 */
	public void acquireWifiLock(Context context) {
		if (this.wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);

			int wifiLockMode = WifiManager.WIFI_MODE_FULL;
			// WIFI_MODE_FULL_HIGH_PERF exists from API 12, HONEYCOMB_MR1; older releases keep
			// WIFI_MODE_FULL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			}

			this.wifiLock = wifiManager.createWifiLock(wifiLockMode,
					"com.ixvaza.android.NetworkState");
			this.wifiLock.setReferenceCounted(false);
		}

		this.wifiLock.acquire();

		if (DalApplication.DEBUG) {
			new StringBuilder()
					.append("mWifiLock: " + wifiLock
							+ ((wifiLock == null) ? "" : " Lock Held: "
									+ wifiLock.isHeld())).toString();
		}
	}

	/**
	 * Registers on the application context, the same context unregisterReceiver uses. For
	 * CONNECTIVITY_ACTION the platform returns the current sticky broadcast and also delivers it
	 * to onReceive. The flag set below makes that first delivery record a baseline only.
	 */
	public void registerReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		Intent initialStickyIntent = context.getApplicationContext()
				.registerReceiver(receiver, intentFilter);
		if (DalApplication.DEBUG) {
			new StringBuilder().append(
					"Intent returned from registerReceiver(): "
							+ initialStickyIntent);
		}
		receiver.stickyIntentPending = (initialStickyIntent != null) ? true
				: false;
	}

	/**
	 * Releases only a lock that is held, so calling this before any acquire, or twice in a row,
	 * does nothing.
	 */
	public void releaseWifiLock() {
		if (this.wifiLock != null && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}

		if (DalApplication.DEBUG) {
			new StringBuilder()
					.append("mWifiLock: " + wifiLock
							+ ((wifiLock == null) ? "" : " Lock Held: "
									+ wifiLock.isHeld())).toString();
		}
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered, so this must
	 * follow a matching registerReceiver.
	 */
	public void unregisterReceiver(Context context) {
		context.getApplicationContext().unregisterReceiver(receiver);
	}

	/**
	 * A non-static inner class, so it reads and replaces the outer previousNetworkInfo directly.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {

		private final String tag = TAG + "";

		/**
		 * Set by registerReceiver when registration returned a sticky intent; cleared at the end
		 * of the next onReceive.
		 */
		public boolean stickyIntentPending;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (DalApplication.DEBUG) {
				new StringBuilder().append(
						Thread.currentThread() + " intent action: "
								+ intent.getAction());
			}

			// These extras feed only the debug output; the decision uses a fresh
			// getActiveNetworkInfo query further down.
			NetworkInfo networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean isFailover = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_IS_FAILOVER, false);
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			NetworkInfo otherNetworkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			String reason = intent
					.getStringExtra(ConnectivityManager.EXTRA_REASON);

			if (DalApplication.DEBUG) {
				new StringBuilder().append("   networkInfo: " + networkInfo);
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append("    isFailover: " + isFailover);
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append("noConnectivity: " + noConnectivity);
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append("  otherNetwork: " + otherNetworkInfo);
			}
			if (DalApplication.DEBUG) {
				new StringBuilder().append("        reason: " + reason);
			}

			NetworkStateMonitor.logNetworkInfo(tag,
					"Previous active network.", previousNetworkInfo);

			// The active network is queried rather than taken from EXTRA_NETWORK_INFO, because the
			// broadcast may describe a network that is not the active one.
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

			NetworkStateMonitor.logNetworkInfo(tag,
					"Current active network.", activeNetworkInfo);

			if (DalApplication.DEBUG) {
				new StringBuilder().append("mStickyIntent: " + stickyIntentPending);
			}

			// Example: at registration the sticky intent reports Wi-Fi connected, so the flag is
			// true; the first onReceive skips the check and stores Wi-Fi. A later switch to mobile
			// then compares mobile against Wi-Fi and passes true to the activation check.
			if (!stickyIntentPending) {
				handleNetworkChange(previousNetworkInfo, activeNetworkInfo);
			}
			stickyIntentPending = false;

			// Stored on every broadcast, including the skipped sticky one, so the next broadcast
			// compares against the latest state.
			previousNetworkInfo = activeNetworkInfo;

		}
	}
}
