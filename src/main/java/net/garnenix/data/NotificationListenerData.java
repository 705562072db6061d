/*
 * Holds one parsed record of two string IDs and two timestamps. The setters take raw element text,
 * and the date setters turn a count of seconds into a Date.
 */
package net.garnenix.data;

import java.util.Date;

public class NotificationListenerData {

	// === Variables ==============================================================

	private String handset_uid = "";
	private String device_uid = "";
	/**
	 * Null until a parseable timestamp is set.
	 */
	private Date created;
	private Date updated;

	// === Methods (Getter & Setter) ==============================================

	public void setHandsetID(String extractedString) {
		this.handset_uid = extractedString;
	}

	public String getHandsetID() {
		return this.handset_uid;
	}

	public void setDeviceID(String extractedString) {
		this.device_uid = extractedString;
	}

	public String getDeviceID() {
		return this.device_uid;
	}

	public void setCreated(String extractedString) {
		try {
			// The text counts seconds and is scaled to milliseconds, so "86400" gives 86,400,000
			// ms. Unparseable or null text leaves the old value.
			long timeStamp = Long.parseLong(extractedString) * 1000;
			this.created  = new Date(timeStamp);
		} catch (Exception ex) {
			// Nothing to do
		}
	}

	public Date getCreated() {
		return this.created;
	}

	public void setUpdated(String extractedString) {
		try {
			long timeStamp = Long.parseLong(extractedString) * 1000;
			this.updated  = new Date(timeStamp);
		} catch (Exception ex) {
			// Nothing to do
		}
	}

	public Date getUpdated() {
		return this.updated;
	}

}
