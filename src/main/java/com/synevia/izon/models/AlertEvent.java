/*
 * A plain data holder for one alert event, filled through setters and read back through getters,
 * with toString giving a one-line form for logs. The string constants name the event type and
 * status values, but nothing here checks the stored strings against them. A decoded thumbnail
 * Bitmap can be kept in memory next to its URL.
 */
package com.synevia.izon.models;

import android.graphics.Bitmap;

public class AlertEvent {
	   
    /**
     * Type values: the raw strings "audio" and "video" stand for noise and motion events
     * respectively.
     */
    public static final String EVENT_TYPE_NOISE = "audio";
    public static final String EVENT_TYPE_MOTION = "video";
    public static final String EVENT_TYPE_INACTIVE = "inactive";

    /**
     * Status values; mStatus and mEventStatus are separate fields, and which of these values each
     * one gets is decided by the code that sets it.
     */
    public static final String EVENT_STATUS_NEW = "New";
    public static final String EVENT_STATUS_READ = "Read";
    public static final String EVENT_STATUS_DELETED = "Deleted";
    public static final String EVENT_STATUS_OK = "OK";
    public static final String EVENT_STATUS_LIMIT = "LIMIT";
    public static final String EVENT_STATUS_NOVIDEO = "NOVIDEO";
    public static final String EVENT_STATUS_INCOMPLETE = "INCOMPLETE";
    public static final String EVENT_STATUS_ERROR = "ERROR";
    
    private String mEventId;
    private String mDeviceAddress;
    private String mType;
    private String mStatus;
    private String mTimestamp;
    /**
     * Whole seconds; 0 until setDurationInSeconds is called.
     */
    private int mDurationInSeconds;
    private String mDateCreated;
    /**
     * False until setLocked is called.
     */
    private boolean mLocked;
    private String mEventStatus;
    private String mThumbnailURL;
    private String mVideoURL;
    /**
     * The decoded image is loaded separately from mThumbnailURL; it is null until set and is left
     * out of toString.
     */
    private Bitmap mThumbnail;

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String eventId) {
		mEventId = eventId;
	}

	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		mDeviceAddress = deviceAddress;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	public int getDurationInSeconds() {
		return mDurationInSeconds;
	}

	public void setDurationInSeconds(int durationInSeconds) {
		mDurationInSeconds = durationInSeconds;
	}

	public String getDateCreated() {
		return mDateCreated;
	}

	public void setDateCreated(String dateCreated) {
		mDateCreated = dateCreated;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void setLocked(boolean locked) {
		mLocked = locked;
	}

	public String getEventStatus() {
		return mEventStatus;
	}

	public void setEventStatus(String eventStatus) {
		mEventStatus = eventStatus;
	}

	public String getThumbnailURL() {
		return mThumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		mThumbnailURL = thumbnailURL;
	}

	public String getVideoURL() {
		return mVideoURL;
	}

	public void setVideoURL(String videoURL) {
		mVideoURL = videoURL;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		mThumbnail = thumbnail;
	}
	
	@Override
	public String toString() {
		// Includes every field except the Bitmap and prints "null" for strings that were never
		// set.
		String result = "EventId: " +mEventId+ ", device address: " + mDeviceAddress + 
				", type: " + mType + ", status: " + mStatus + ", timestamp: " + mTimestamp +
				", duration (secs): " + mDurationInSeconds + ", date created: " + mDateCreated +
				", locked: " + mLocked + ", eventStatus: " + mEventStatus + ", thumbnail URL: " +
				mThumbnailURL + ", video URL: " + mVideoURL;
		return result;
	}
}
