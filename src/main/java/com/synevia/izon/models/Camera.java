/*
 * Models one camera as a mutable object: identity (serial, MAC, type), network and firmware
 * details, detection and image settings, and two rapid-thumbnail settings objects, one kept for
 * the server side and one reported by the camera. Most fields are set one at a time, while
 * updateCameraStates overwrites the camera-reported settings in one pass from a
 * CameraSyncStateResponse. The description field packs two values as "location;use", which
 * getLocation and getUse split back out, with "(null)" marking a missing part. The firmware checks
 * derive degraded mode and feature support from the version string.
 */
package com.synevia.izon.models;

import android.graphics.Bitmap;

import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.responsehandlers.CameraSyncStateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class Camera {
	/**
	 * Separates the location from the use inside mDescription, e.g. "Kitchen;Baby".
	 */
	public static final String DESCRIPTION_DELIMITER = ";";
	/**
	 * Placeholder for an unset part of the description; getLocation turns it into "", while getUse
	 * returns it unchanged.
	 */
	public static final String NULL_DESCRIPTION_SUBSTRING = "(null)";
	/**
	 * Marks a signal strength that has never been set; it is the field's initial value.
	 */
	public static final int WIFI_SIGNAL_STRENGTH_UNINIT = -9999;
	
	/**
	 * Compared as a string, not as a number; see isDegradedMode.
	 */
	private static final String MIN_FW_VERSION_FOR_DEGRADED_MODE = "3.0.0";
	
	private String mSerialNumber;
	private String mMacAddress;
	private String mDeviceTypeId;
	private String mStatus;
	private String mCameraStatus;
	private String mName;
	private String mTimeZone;
	private String mDescription;
	private String mLastIPAddress;
	private String mFirmwareVersion;
	private String mFirmwareMinVer;
	private boolean mHttpsEnabled;
	private boolean mIVUploaderEnabled;
	private String mPushVideo;
	private String mPushAudio;
	private String mSSID;
	private int mWiFiSignalStrength = WIFI_SIGNAL_STRENGTH_UNINIT;
	private String mThumbnailURL;
	
	private Bitmap mThumbnailBitmap;
	private Date mDateStatus;
	private String mDateCreated;
	private Date mLastUpdate;
	
	private boolean mAudioTriggerEnabled;
	private int mAudioThreshold;
	private boolean mMotionTriggerEnabled;
	private int mROIThreshold;
	private int mIRLEDMode;
	private MotionRegion mMotionRegion;
	private boolean mLEDEnabled;
	private boolean mFlipHEnabled;
	private boolean mFlipVEnabled;
	private boolean mRemoteAccessEnabled;
	private int mFirmwareTimer;
	/**
	 * Both fields hold RapidThumbnailSettings, but only mCameraRapidThumbnailSettings is refreshed
	 * by updateCameraStates and decides isRapidThumbnailSupported.
	 */
	private RapidThumbnailSettings mServerRapidThumbnailSettings;
	private RapidThumbnailSettings mCameraRapidThumbnailSettings;
	
	private int mPosition;				

	public Camera() {

	}
	
	public static String getDefaultDescription() {
		// Yields "(null);(null)", for which getLocation returns "" and getUse returns "(null)".
		return NULL_DESCRIPTION_SUBSTRING + DESCRIPTION_DELIMITER + NULL_DESCRIPTION_SUBSTRING;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}


	public void setSerialNumber(String serialNumber) {
		this.mSerialNumber = serialNumber;
	}


	public String getMacAddress() {
		return mMacAddress;
	}


	public void setMacAddress(String macAddress) {
		this.mMacAddress = macAddress;
	}


	public String getStatus() {
		return mStatus;
	}


	public void setStatus(String status) {
		this.mStatus = status;
	}


	public String getCameraStatus() {
		return mCameraStatus;
	}


	public void setCameraStatus(String cameraStatus) {
		this.mCameraStatus = cameraStatus;
	}


	public String getName() {
		return mName;
	}


	public void setName(String name, boolean isEncoded) {
		// The raw value is stored first, so it stays in place when isEncoded is false or name is
		// null.
		mName = name;
		try {
			// Decodes URL encoding only when asked, e.g. "Front%20Door" and "Front+Door" both
			// become "Front Door".
			if ((name != null) && isEncoded)
				this.mName = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 decoding is unsupported, the name is cleared rather than left encoded.
			mName = null;
		}
	}
	
	public String getLastIPAddress() {
		return mLastIPAddress;
	}


	public void setLastIPAddress(String lastIPAddress) {
		this.mLastIPAddress = lastIPAddress;
	}


	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}


	public void setFirmwareVersion(String firmwareVersion) {
		this.mFirmwareVersion = firmwareVersion;
	}


	public String getTimeZone() {
		return mTimeZone;
	}


	public void setTimeZone(String timeZone) {
		this.mTimeZone = timeZone;
	}


	public String getPushVideo() {
		return mPushVideo;
	}


	public void setPushVideo(String pushVideo) {
		this.mPushVideo = pushVideo;
	}


	public String getPushAudio() {
		return mPushAudio;
	}


	public void setPushAudio(String pushAudio) {
		this.mPushAudio = pushAudio;
	}


	public String getSSID() {
		return mSSID;
	}


	public void setSSID(String sSID) {
		this.mSSID = sSID;
	}
	
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int pos) {
		this.mPosition = pos;
	}
	
	public Bitmap getThumbnailBitmap() {
		return mThumbnailBitmap;
	}


	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.mThumbnailBitmap = thumbnailBitmap;
	}

	
	public String getThumbnailURL() {
		return mThumbnailURL;
	}


	public void setThumbnailURL(String thumbnailURL) {
		mThumbnailURL = thumbnailURL;
	}
	
	public boolean isAudioTriggerEnabled() {
		return mAudioTriggerEnabled;
	}

	
	public void setAudioTriggerEnabled(boolean audioTriggerEnabled) {
		this.mAudioTriggerEnabled = audioTriggerEnabled;
	}

	
	public boolean isMotionTriggerEnabled() {
		return mMotionTriggerEnabled;
	}

	
	public void setMotionTriggerEnabled(boolean motionTriggerEnabled) {
		this.mMotionTriggerEnabled = motionTriggerEnabled;
	}

	
	public boolean isLEDEnabled() {
		return mLEDEnabled;
	}
	
	
	public void setLEDEnabled(boolean ledEnabled) {
		this.mLEDEnabled = ledEnabled;
	}
	
	
	public boolean isFlipHEnabled() {
		return mFlipHEnabled;
	}

	
	public void setFlipHEnabled(boolean flipHEnabled) {
		this.mFlipHEnabled = flipHEnabled;
	}

	
	public boolean isFlipVEnabled() {
		return mFlipVEnabled;
	}

	
	public void setFlipVEnabled(boolean flipVEnabled) {
		this.mFlipVEnabled = flipVEnabled;
	}

	
	public boolean isRemoteAccessEnabled() {
		return mRemoteAccessEnabled;
	}

	
	public void setRemoteAccessEnabled(boolean remoteAccessEnabled) {
		this.mRemoteAccessEnabled = remoteAccessEnabled;
	}

	public boolean isIVUploaderEnabled() {
		return mIVUploaderEnabled;
	}

	public void setIVUploaderEnabled(boolean iVUploaderEnabled) {
		this.mIVUploaderEnabled = iVUploaderEnabled;
	}
	
	public int getAudioThreshold() {
		return mAudioThreshold;
	}

	
	public void setAudioThreshold(int audioThreshold) {
		this.mAudioThreshold = audioThreshold;
	}
	
	
	public int getROIThreshold() {
		return mROIThreshold;
	}

	
	public void setROIThreshold(int roi_threshold) {
		this.mROIThreshold = roi_threshold;
	}
	
	
	public int getIRLEDMode() {
		return mIRLEDMode;
	}


	public void setIRLEDMode(int irledMode) {
		this.mIRLEDMode = irledMode;
	}


	public MotionRegion getMotionRegion() {
		return mMotionRegion;
	}

	
	public void setMotionRegion(MotionRegion motion_region) {
		this.mMotionRegion = motion_region;
	}

	
	public String getDescription() {
		return mDescription;
	}

	
	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDeviceTypeId() {
		return mDeviceTypeId;
	}

	
	public void setDeviceTypeId(String deviceTypeId) {
		this.mDeviceTypeId = deviceTypeId;
	}

	
	public String getDateCreated() {
		return mDateCreated;
	}

	
	public void setDateCreated(String d) {
		this.mDateCreated = d;
	}
	
	
	public Date getDateStatus() {
		return mDateStatus;
	}


	public void setDateStatus(Date dateStatus) {
		mDateStatus = dateStatus;
	}
	
	
	/**
	 * @return the wiFiSignalStrength
	 */
	public int getWiFiSignalStrength() {
		return mWiFiSignalStrength;
	}

	/**
	 * @param wiFiSignalStrength the wiFiSignalStrength to set
	 */
	public void setWiFiSignalStrength(int wiFiSignalStrength) {
		this.mWiFiSignalStrength = wiFiSignalStrength;
	}
	
	public String getFirmwareMinVer() {
		return mFirmwareMinVer;
	}

	public void setFirmwareMinVer(String firmwareMinVer) {
		this.mFirmwareMinVer = firmwareMinVer;
	}

	public Date getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(Date mLastUpdate) {
		this.mLastUpdate = mLastUpdate;
	}

	public boolean isHttpsEnabled() {
		return mHttpsEnabled;
	}

	public void setHttpsEnabled(boolean httpsEnabled) {
		this.mHttpsEnabled = httpsEnabled;
	}

	public int getFirmwareTimer() {
		return mFirmwareTimer;
	}

	public void setFirmwareTimer(int firmwareTimer) {
		this.mFirmwareTimer = firmwareTimer;
	}

	public RapidThumbnailSettings getServerRapidThumbnailSettings() {
		return mServerRapidThumbnailSettings;
	}

	public void setServerRapidThumbnailSettings(RapidThumbnailSettings serverRapidThumbnailSettings) {
		this.mServerRapidThumbnailSettings = serverRapidThumbnailSettings;
	}

	public RapidThumbnailSettings getCameraRapidThumbnailSettings() {
		return mCameraRapidThumbnailSettings;
	}
	
	public void setCameraRapidThumbnailSettings(RapidThumbnailSettings cameraRapidThumbnailSettings) {
		this.mCameraRapidThumbnailSettings = cameraRapidThumbnailSettings;
	}
	
	public boolean isIzonView() {
		// Needs mSerialNumber to be set. Serials starting with "ca" or "CA" match, while mixed
		// case such as "Ca" does not.
		return (mSerialNumber.startsWith("ca") || mSerialNumber.startsWith("CA"));
	}

	/**
	 * Checks whether the camera is in degraded mode (firmware older than the minimum version, or v1 firmware)
	 */
	public boolean isDegradedMode() {
		// String.compareTo works character by character, so "2.9.9" sorts below "3.0.0" and counts
		// as degraded, while "3.1.29" does not. A null version gives false, since isFirmwareV1 is
		// also false for null.
		return ((getFirmwareVersion() != null && getFirmwareVersion().compareTo(Camera.MIN_FW_VERSION_FOR_DEGRADED_MODE) < 0) || isFirmwareV1());
	}
	
	public boolean isFirmwareV1() {
		// Versions starting with "1" or with "v", e.g. "1.4.2" or "v2.0", count as
		// first-generation firmware.
		return (mFirmwareVersion != null && (mFirmwareVersion.startsWith("1") || mFirmwareVersion.startsWith("v")));
	}
	
	public boolean isFirmwareV3_1_29() {
		// Exact string match only; a null version gives false.
		return mFirmwareVersion == null ? false : mFirmwareVersion.equals("3.1.29");
	}

	public boolean isRapidThumbnailSupported() {
		// Support depends on the camera having reported settings, which updateCameraStates sets
		// from the sync response, or to null when the response has none.
		return (mCameraRapidThumbnailSettings != null);
	}
	
	/**
	 * Parsing description to obtain the location info
	 * 
	 * @return Location or empty string if there is none
	 */
	public String getLocation() {
		if (mDescription == null)
			return "";

		String res = "";
		// The last delimiter is used so that a location containing ";" stays whole: "a;b;c" gives
		// the location "a;b".
		int pos = mDescription.lastIndexOf(DESCRIPTION_DELIMITER);
		// A position of 0 (the description starts with ";") or -1 (no delimiter) leaves the
		// location empty.
		if (pos > 0)
			res = mDescription.substring(0, pos);
		
		// The placeholder written by getDefaultDescription counts as no location.
		if (res.equals(NULL_DESCRIPTION_SUBSTRING))
			res = "";
		
		return res;
	}
	
	public String getUse() {
		if (mDescription == null)
			return NULL_DESCRIPTION_SUBSTRING;
		
		String use = null;
		// split drops trailing empty parts, so "Kitchen;" yields one element and falls back to the
		// placeholder, while "Kitchen;Baby" yields "Baby".
		String[] tmp = mDescription.split(DESCRIPTION_DELIMITER);
		// A description without the delimiter has a single element and gives "(null)".
		if ((tmp != null) && (tmp.length > 1))
			use = tmp[tmp.length-1];
		if (use == null)
			use = NULL_DESCRIPTION_SUBSTRING;
		
		return use;
	}
	
	public void updateCameraStates(CameraSyncStateResponse newStates) {
		this.mAudioTriggerEnabled = newStates.isAudioTriggerEnabled();
		this.mAudioThreshold = newStates.getAudioThreshold();
		this.mLEDEnabled = newStates.isLEDEnabled();
		this.mFlipHEnabled = newStates.isFlipHEnabled();
		this.mFlipVEnabled = newStates.isFlipVEnabled();
		this.mRemoteAccessEnabled = newStates.isRemoteAccessEnabled();
		this.mIVUploaderEnabled = newStates.isIVUploaderEnabled();
		// Goes through setName so that the identifier from the response is URL-decoded.
		this.setName(newStates.getIdentifier(), true);
		this.mIRLEDMode = newStates.getIRLEDMode();
		// Replaces the version that isDegradedMode and the isFirmware checks read.
		this.mFirmwareVersion = newStates.getFirmware();
		// Motion settings are applied by a method that callers can also use on its own.
		updateMotionDetectionStates(newStates);
		// Stores a copy made by the copy constructor, so later changes to the response's settings
		// object do not reach this camera. A null value from the response clears the field and
		// makes isRapidThumbnailSupported false.
		mCameraRapidThumbnailSettings = (newStates.getRapidThumbnailSettings() != null ? new RapidThumbnailSettings(newStates.getRapidThumbnailSettings()) : null);
	}

	public void updateMotionDetectionStates(CameraSyncStateResponse newStates) {
		this.mMotionTriggerEnabled = newStates.isMotionTriggerEnabled();
		this.mROIThreshold = newStates.getROIThreshold();
		// Builds a new MotionRegion from the response's region on every call instead of holding
		// the response's object.
		this.mMotionRegion = new MotionRegion(newStates.getMotionRegion());
	}

	@Override
	public String toString() {
		// Calls isIzonView, so it needs mSerialNumber set just as that method does; the thumbnail,
		// signal strength and rapid-thumbnail settings are not included.
		String result = "Camera name: " +mName+ ", macAddress: " + mMacAddress +
				", serialNumber: " + mSerialNumber + ", SSID: " + mSSID + 
				", status: " + mStatus + ", firmware version: " + mFirmwareVersion + 
				", lastIPAddress: " + mLastIPAddress + ", audio enabled: " +
				mAudioTriggerEnabled + ", audio threshold: " + mAudioThreshold +
				", motion enabled: " + mMotionTriggerEnabled + 
				", roi threshold: " + mROIThreshold + ", motion region: " +
				mMotionRegion +	", led enabled: " + mLEDEnabled + ", flip H enabled: "+
				mFlipHEnabled + ", flip V enabled: " + mFlipVEnabled + ", remote access enabled: "+
				mRemoteAccessEnabled + ", ip upload enabled: " + mIVUploaderEnabled + ", IR LED mode: " +
				mIRLEDMode + ", isIzonView: " + isIzonView() + ", description: " + mDescription +
				", deviceTypeId: " + mDeviceTypeId + ", date created: " + mDateCreated;
		return result;
	}
}
