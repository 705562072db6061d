/*
 * Holds a Wi-Fi network listing as a list of per-network records. Each record carries its
 * identifiers, link details and its own list of security mode numbers. Both lists start empty and
 * grow through addDevice and addSecurityMode. The getters return the live lists and the setters
 * store the caller's list itself, so changes made on either side show up on both.
 */
package com.synevia.izon.modules.camera.responsehandlers;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworksResponse {

	/**
	 * This is an inner, non-static class, so each instance needs an enclosing
	 * WifiNetworksResponse, created for example as response.new WifiDeviceResponse().
	 */
	public class WifiDeviceResponse {
		private String			bssid;
		private boolean			connected;
		private String			capability;
		private String			ssid;
		private int				mode;
		private String			frequency;
		private int				signalStrength;
		private String			bitRate;

		/**
		 * The list starts empty, never null. After setSecurityModes(null), addSecurityMode would
		 * throw NullPointerException.
		 */
		private List<WifiDeviceSecurityModeResponse>	securityModes = new ArrayList<WifiNetworksResponse.WifiDeviceResponse.WifiDeviceSecurityModeResponse>();

		public String getBssid() {
			return bssid;
		}

		public void setBssid(String bssid) {
			this.bssid = bssid;
		}

		public boolean isConnected() {
			return connected;
		}

		public void setConnected(boolean connected) {
			this.connected = connected;
		}

		public String getCapability() {
			return capability;
		}

		public void setCapability(String capability) {
			this.capability = capability;
		}

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public String getFrequency() {
			return frequency;
		}

		public void setFrequency(String frequency) {
			this.frequency = frequency;
		}

		public int getSignalStrength() {
			return signalStrength;
		}

		public void setSignalStrength(int signalStrength) {
			this.signalStrength = signalStrength;
		}

		public String getBitRate() {
			return bitRate;
		}

		public void setBitRate(String bitRate) {
			this.bitRate = bitRate;
		}

		public List<WifiDeviceSecurityModeResponse> getSecurityModes() {
			return securityModes;
		}

		public void setSecurityModes(
				List<WifiDeviceSecurityModeResponse> securityModes) {
			this.securityModes = securityModes;
		}

		/**
		 * Wraps the number in a new entry and appends it; repeated modes are kept as separate
		 * entries.
		 */
		public void addSecurityMode(int mode) {
			securityModes.add(new WifiDeviceSecurityModeResponse(mode));
		}

		/**
		 * The security modes print through List.toString, and their class defines no toString, so
		 * each entry shows Object's class-name-and-hash form rather than its number.
		 */
		@Override
		public String toString() {
			return "WifiDeviceResponse [bssid=" + bssid + ", connected="
					+ connected + ", capability=" + capability + ", ssid="
					+ ssid + ", mode=" + mode + ", frequency=" + frequency
					+ ", signalStrength=" + signalStrength + ", bitRate="
					+ bitRate + ", securityModes=" + securityModes + "]";
		}

		/**
		 * This inner class of an inner class is bound to its device; addSecurityMode creates each
		 * entry through its implicit this.
		 */
		public class WifiDeviceSecurityModeResponse {
			int securityMode;

			public WifiDeviceSecurityModeResponse(int mode) {
				securityMode = mode;
			}

			public int getSecurityMode() {
				return securityMode;
			}

			public void setSecurityMode(int securityMode) {
				this.securityMode = securityMode;
			}
		}
	}

	private List<WifiDeviceResponse>	mDevices	= new ArrayList<WifiDeviceResponse>();

	public WifiNetworksResponse() {

	}

	public List<WifiDeviceResponse> getDevices() {
		return mDevices;
	}

	/**
	 * Stores the given list itself, so later addDevice calls also add to the caller's list.
	 */
	public void setDevices(List<WifiDeviceResponse> devices) {
		mDevices = devices;
	}

	public void addDevice(WifiDeviceResponse device) {
		mDevices.add(device);
	}
}
