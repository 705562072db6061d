/*
 * Holds the Wi-Fi connection fields that a response handler sets one at a time. Only the previous
 * status can be read back through this class.
 */
package com.synevia.izon.modules.camera.responsehandlers;

/**
 * State of the camera's Wi-Fi connection (networks/wifi/conn). previousStatus tells why the last
 * attempt to join a network failed, for example "AP_CONNECT_FAILED" or "NO_IP". Numbers stay 0
 * and strings null until set.
 */
public class WifiStatusResponse {
	/**
	 * Mode, security mode and strength are kept as the raw numbers that were set; no getter
	 * exposes them here.
	 */
	private int mMode;
	private String mSsid;
	private int mSecurityMode;
	private int mStrength;
	private String mPreviousStatus;
	
	public WifiStatusResponse() {
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}

	public void setSecurityMode(int securityMode) {
		mSecurityMode = securityMode;
	}

	public void setStrength(int strength) {
		mStrength = strength;
	}

	public String getPreviousStatus() {
		return mPreviousStatus;
	}

	public void setPreviousStatus(String previousStatus) {
		mPreviousStatus = previousStatus;
	}
}
