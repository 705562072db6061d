/*
 * Holds a snapshot of camera settings: audio and motion triggers, the motion region, LED, image
 * flip, remote access, uploader, name, IR LED mode, firmware and rapid thumbnail values. Callers
 * fill it field by field through setters. The rapid thumbnail values live in a separate
 * RapidThumbnailSettings object, which createRapidThumbnailSettings must build before any
 * setRapidThumbnail call. Without that step those setters throw NullPointerException. toString
 * reports every field except the rapid thumbnail settings.
 */
package com.synevia.izon.modules.camera.responsehandlers;

import com.synevia.izon.models.RapidThumbnailSettings;
import com.synevia.izon.modules.camera.MotionRegion;

public class CameraSyncStateResponse {
	private boolean mAudioTriggerEnabled;
	private int mAudioThreshold;
	private boolean mMotionTriggerEnabled;
	private int mROIThreshold;
	private MotionRegion mMotionRegion;
	private boolean mLEDEnabled;
	private boolean mFlipHEnabled;
	private boolean mFlipVEnabled;
	private boolean mRemoteAccessEnabled;
	private boolean mIVUploaderEnabled;
	private String mIdentifier;
	private int mIRLEDMode;
	private String mFirmware;
	private RapidThumbnailSettings mRapidThumbnailSettings;
	
	public CameraSyncStateResponse() {
	}
	
	public boolean isAudioTriggerEnabled() {
		return mAudioTriggerEnabled;
	}

	public void setAudioTriggerEnabled(boolean audioTriggerEnabled) {
		mAudioTriggerEnabled = audioTriggerEnabled;
	}

	public int getAudioThreshold() {
		return mAudioThreshold;
	}

	public void setAudioThreshold(int audioThreshold) {
		mAudioThreshold = audioThreshold;
	}

	public boolean isMotionTriggerEnabled() {
		return mMotionTriggerEnabled;
	}

	public void setMotionTriggerEnabled(boolean motionTriggerEnabled) {
		mMotionTriggerEnabled = motionTriggerEnabled;
	}

	public int getROIThreshold() {
		return mROIThreshold;
	}

	public void setROIThreshold(int roiThreshold) {
		mROIThreshold = roiThreshold;
	}

	public MotionRegion getMotionRegion() {
		return mMotionRegion;
	}

	public void setMotionRegion(MotionRegion motionRegion) {
		mMotionRegion = motionRegion;
	}

	public boolean isLEDEnabled() {
		return mLEDEnabled;
	}

	public void setLEDEnabled(boolean ledEnabled) {
		mLEDEnabled = ledEnabled;
	}

	public boolean isFlipHEnabled() {
		return mFlipHEnabled;
	}

	public void setFlipHEnabled(boolean flipHEnabled) {
		mFlipHEnabled = flipHEnabled;
	}

	public boolean isFlipVEnabled() {
		return mFlipVEnabled;
	}

	public void setFlipVEnabled(boolean flipVEnabled) {
		mFlipVEnabled = flipVEnabled;
	}

	public boolean isRemoteAccessEnabled() {
		return mRemoteAccessEnabled;
	}

	public void setRemoteAccessEnabled(boolean remoteAccessEnabled) {
		mRemoteAccessEnabled = remoteAccessEnabled;
	}

	public boolean isIVUploaderEnabled() {
		return mIVUploaderEnabled;
	}

	public void setIVUploaderEnabled(boolean ivUploaderEnabled) {
		mIVUploaderEnabled = ivUploaderEnabled;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public int getIRLEDMode() {
		return mIRLEDMode;
	}

	public void setIRLEDMode(int irLEDMode) {
		this.mIRLEDMode = irLEDMode;
	}

	public String getFirmware() {
		return mFirmware;
	}

	public void setFirmware(String firmware) {
		this.mFirmware = firmware;
	}
	
	/**
	 * This replaces any existing settings object with a fresh one, so values set before a second
	 * call are lost; call it once, before the setters below.
	 */
	public void createRapidThumbnailSettings() {
		mRapidThumbnailSettings = new RapidThumbnailSettings();
	}
	
	/**
	 * This goes to the object built by createRapidThumbnailSettings and throws
	 * NullPointerException if that call has not happened yet.
	 */
	public void setRapidThumbnailEnable(boolean enable) {
		mRapidThumbnailSettings.setEnabled(enable);
	}
	
	public void setRapidThumbnailFormat(String format) {
		mRapidThumbnailSettings.setQuality(format);
	}
	
	/**
	 * The byte cast keeps only the low 8 bits, so values above 127 wrap around: 200 is stored as
	 * -56 and 256 as 0.
	 */
	public void setRapidThumbnailFrequency(int frequency) {
		mRapidThumbnailSettings.setFrequencyInHertz((byte) frequency);
	}
	
	/**
	 * Returns null until createRapidThumbnailSettings has been called.
	 */
	public RapidThumbnailSettings getRapidThumbnailSettings() {
		return mRapidThumbnailSettings;
	}

	/**
	 * Null fields print as "null" through string concatenation, and the motion region appears
	 * through its own toString.
	 */
	@Override
	public String toString() {
		return "Audio enabled: " + mAudioTriggerEnabled +
				", audio threshold: " + mAudioThreshold +
				", motion enabled: " + mMotionTriggerEnabled +
				", roi threshold: " + mROIThreshold +
				", motion region: " + mMotionRegion +
				", led enabled: " + mLEDEnabled +
				", flip H enabled: " + mFlipHEnabled +
				", flip V enabled: " + mFlipVEnabled +
				", remote access enabled: " + mRemoteAccessEnabled +
				", ip upload enabled: " + mIVUploaderEnabled +
				", name: " + mIdentifier +
				", IR LED mode: " + mIRLEDMode +
				", firmware: " + mFirmware;
	}
}
