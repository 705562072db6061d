/*
 * Holds rapid-thumbnail options as three values: an enabled flag, a quality byte (1 for VGA, 0 for
 * QVGA) and a frequency in hertz. An instance can be built empty, copied from another, parsed from
 * an "enabled;quality;frequency" string, or given the values directly with the quality as text.
 * Quality converts between byte and text in both directions, with VGA as the fallback for anything
 * unrecognized. isTheSameAs compares all three values.
 */
package com.synevia.izon.models;

import com.synevia.izon.utils.Logger;

public class RapidThumbnailSettings {
	public static final byte RAPID_THUMBNAIL_SETTINGS_VGA_VALUE = 1;
	public static final byte RAPID_THUMBNAIL_SETTINGS_QVGA_VALUE = 0;
	
	public static final String RAPID_THUMBNAIL_SETTINGS_VGA_STRING = "VGA";
	public static final String RAPID_THUMBNAIL_SETTINGS_QVGA_STRING = "QVGA";
	
	private static final String RAPID_THUMBNAIL_SETTINGS_DELIMITER = ";";
	
	/**
	 * An instance field built from the runtime class name and used as the log tag.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	private boolean mEnabled;
	private byte mQuality;
	private int mFrequencyInHertz;

	public RapidThumbnailSettings() {
		
	}
	
	/**
	 * The copy constructor
	 */
	public RapidThumbnailSettings(RapidThumbnailSettings rts) {
		this.mEnabled = rts.isEnabled();
		this.mQuality = rts.getQuality();
		this.mFrequencyInHertz = rts.getFrequencyInHertz();
	}
	
	public RapidThumbnailSettings(String rawString) {
		// A null string leaves the defaults in place: disabled, quality 0 (QVGA) and 0 Hz.
		if (rawString != null) {
			String[] tmp = rawString.split(RAPID_THUMBNAIL_SETTINGS_DELIMITER);
			// A string with the wrong number of parts, e.g. "1;0", logs an error and keeps the
			// defaults.
			if (tmp.length != 3) {
				Logger.e(TAG, "Error parsing the rapid thumbnail setting string: " +rawString);
			}
			else {
				// For "1;0;5" the result is enabled, quality 0 (QVGA) and 5 Hz; any first part
				// other than "1" means disabled. Non-numeric quality or frequency text throws
				// NumberFormatException, which this constructor does not catch.
				this.mEnabled = tmp[0].equals("1");
				this.mQuality = Byte.parseByte(tmp[1]);
				this.mFrequencyInHertz = Integer.parseInt(tmp[2]);
			}
		}
	}

	public RapidThumbnailSettings(boolean enabled, String quality, int frequencyInHertz) {
		this.mEnabled = enabled;
		this.mQuality = convertQualityString(quality);
		this.mFrequencyInHertz = frequencyInHertz;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public byte getQuality() {
		return mQuality;
	}
	
	public String getQualityString() {
		// Starts at VGA, so an out-of-range value such as 7 is logged and then reported as "VGA".
		String res = RAPID_THUMBNAIL_SETTINGS_VGA_STRING;
		if (mQuality == RAPID_THUMBNAIL_SETTINGS_VGA_VALUE)
			res = RAPID_THUMBNAIL_SETTINGS_VGA_STRING;
		else if (mQuality == RAPID_THUMBNAIL_SETTINGS_QVGA_VALUE)
			res = RAPID_THUMBNAIL_SETTINGS_QVGA_STRING;
		else
			Logger.e(TAG, "Error coverting the rapid thumbnail quality value (assuming 1): " +mQuality);
				
		return res;
	}

	public void setQuality(byte quality) {
		this.mQuality = quality;
	}
	
	public void setQuality(String quality) {
		this.mQuality = convertQualityString(quality);
	}

	public int getFrequencyInHertz() {
		return mFrequencyInHertz;
	}

	public void setFrequencyInHertz(int frequencyInHertz) {
		this.mFrequencyInHertz = frequencyInHertz;
	}

	private byte convertQualityString(String qString) {
		byte res = RAPID_THUMBNAIL_SETTINGS_VGA_VALUE;
		
		// Matching ignores case, so "qvga" gives 0; any other text, e.g. "HD", is logged and gives
		// 1.
		if (qString.equalsIgnoreCase(RAPID_THUMBNAIL_SETTINGS_VGA_STRING))
			res = RAPID_THUMBNAIL_SETTINGS_VGA_VALUE;
		else if (qString.equalsIgnoreCase(RAPID_THUMBNAIL_SETTINGS_QVGA_STRING))
			res = RAPID_THUMBNAIL_SETTINGS_QVGA_VALUE;
		else
			Logger.e(TAG, "Error parsing the rapid thumbnail quality string (assuming 1): " +qString);
		
		return res;
	}
	
	public boolean isTheSameAs(RapidThumbnailSettings thatSettings) {
		// A null argument gives false; otherwise all three values must match.
		return (thatSettings != null &&
				this.mEnabled == thatSettings.isEnabled() &&
				this.mQuality == thatSettings.getQuality() &&
				this.mFrequencyInHertz == thatSettings.getFrequencyInHertz());
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RapidThumbnailSettings [mEnabled=");
		builder.append(mEnabled);
		builder.append(", mQuality=");
		builder.append(mQuality);
		builder.append(", mFrequencyInHertz=");
		builder.append(mFrequencyInHertz);
		builder.append("]");
		return builder.toString();
	}
	
	
}
