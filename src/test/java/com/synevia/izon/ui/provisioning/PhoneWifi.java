/*
 * Sets up the Wi-Fi state an app reads under Robolectric by writing into the shadows of the
 * WifiManager and ConnectivityManager taken from the test's Context. accessPoint fills the scan
 * results and saved adds configured networks. join finds the BSSID among the access points, sets
 * the connection info and the Wi-Fi network info, then sends CONNECTIVITY_ACTION. follow reads the
 * shadow's record of the app's last enableNetwork call and joins that network, so a test calls it
 * after any step where the app may switch networks. The builders return this so calls chain, and
 * accessPoint must come before join for the BSSID to be found.
 */
package com.synevia.izon.ui.provisioning;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi as the app reads it: the access points in range (scan results), the saved
 * networks, the connection (SSID, BSSID, the address 127.0.0.1) and the connectivity broadcast
 * Android sends on joining. follow() joins the network the app last enabled, as the phone would.
 */
class PhoneWifi {

	private final Context mContext;
	private final WifiManager mWifiManager;
	private final ShadowWifiManager mShadow;
	/**
	 * Every access point added so far, in order; each accessPoint call resends a new copy of the
	 * whole list, so the scan results always hold all of them.
	 */
	private final List<ScanResult> mInRange = new ArrayList<ScanResult>();
	/**
	 * The last enableNetwork record already joined, compared by reference in follow, so the same
	 * record from the shadow is not joined twice.
	 */
	private Pair<Integer, Boolean> mFollowed;

	PhoneWifi(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The shadow of this same WifiManager, so what is set through it is what the app reads
		// from the service.
		mShadow = shadowOf(mWifiManager);
	}

	/** An access point in range; capabilities as Android gives them, e.g. "[WPA2-PSK-CCMP][ESS]". */
	PhoneWifi accessPoint(String ssid, String bssid, String capabilities, int frequency) {
		// Every point gets the same signal level, -50; only SSID, BSSID, capabilities and
		// frequency differ between them.
		mInRange.add(ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, frequency));
		mShadow.setScanResults(new ArrayList<ScanResult>(mInRange));
		return this;
	}

	/** A network the phone has joined before (saved in its settings). */
	PhoneWifi saved(String ssid) {
		WifiConfiguration configuration = new WifiConfiguration();
		// Android keeps a configured SSID in double quotes, e.g. Home is stored as "Home" with the
		// quotes; follow strips them again before joining.
		configuration.SSID = '"' + ssid + '"';
		// The shadow gives the network an id here, which follow later resolves from the id the app
		// passes to enableNetwork.
		mWifiManager.addNetwork(configuration);
		return this;
	}

	/** The phone joins the access point in range with this SSID. */
	PhoneWifi join(String ssid) {
		// Stays null if no access point in range has this SSID; if several do, the last one added
		// wins.
		String bssid = null;
		for (ScanResult accessPoint : mInRange) {
			if (accessPoint.SSID.equals(ssid)) {
				bssid = accessPoint.BSSID;
			}
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setSSID(ssid);
		shadowInfo.setBSSID(bssid);
		// The connection reports the loopback address, 127.0.0.1.
		shadowInfo.setInetAddress(InetAddress.getLoopbackAddress());
		mShadow.setConnectionInfo(info);

		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The extra info carries the SSID quoted, as the connection's network info does on a
		// device.
		shadowOf(network).setExtraInfo('"' + ssid + '"');
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the per-type lookup and the active network are set, so getNetworkInfo(TYPE_WIFI)
		// and getActiveNetworkInfo give the same connected network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Sent only after all the shadows are set, so a receiver that queries WifiManager or
		// ConnectivityManager when it gets the broadcast sees the new connection.
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		return this;
	}

	/** Joins the saved network the app enabled last, once per enableNetwork call. */
	void follow() {
		Pair<Integer, Boolean> enabled = mShadow.getLastEnabledNetwork();
		// The record is null until the app first calls enableNetwork.
		if (enabled != null && enabled != mFollowed) {
			mFollowed = enabled;
			// The stored SSID is quoted, as saved() wrote it, so substring(1, length - 1) turns
			// "Home" with quotes into Home for join.
			String ssid = mShadow.getWifiConfiguration(enabled.first).SSID;
			join(ssid.substring(1, ssid.length() - 1));
		}
	}
}
