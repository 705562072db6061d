/*
 * Holds two firmware version strings, current and upgraded, through plain getters and setters with
 * no checks; both stay null until set.
 */
package com.synevia.izon.modules.camera.responsehandlers;

public class CameraFirmwareVersionResponse {
	private String mSWVersion;
	private String mUpgradedSWVersion; 
	
	public CameraFirmwareVersionResponse() {
	}

	public String getSWVersion() {
		return mSWVersion;
	}

	public void setSWVersion(String sWVersion) {
		mSWVersion = sWVersion;
	}

	public String getUpgradedSWVersion() {
		return mUpgradedSWVersion;
	}

	public void setUpgradedSWVersion(String upgradedSWVersion) {
		mUpgradedSWVersion = upgradedSWVersion;
	}
}
