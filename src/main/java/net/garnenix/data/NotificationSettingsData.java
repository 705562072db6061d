/*
 * Holds one parsed settings record of four strings, two yes/on switches and two timestamps, each
 * set from raw element text.
 */
package net.garnenix.data;

import java.util.Date;

public class NotificationSettingsData {

	// === Variables ==============================================================

	private String yoicsid = "";
	private String email = "";
	private String level = "";
	private String storage_plan = "";
	private boolean push = false;
	private boolean smtp = false;
	
	private Date created;
	private Date updated;

	// === Methods (Getter & Setter) ==============================================

	public void setYoicsID(String extractedString) {
		this.yoicsid = extractedString;
	}

	public String getYoicsID() {
		return this.yoicsid;
	}

	public void setEmail(String extractedString) {
		this.email = extractedString;
	}

	public String getEmail() {
		return this.email;
	}

	public void setUserLevel(String extractedString) {
		this.level = extractedString;
	}

	public String getUserLevel() {
		return this.level;
	}

	public void setStoragePlan(String extractedString) {
		this.storage_plan = extractedString;
	}

	public String getStoragePlan() {
		return this.storage_plan;
	}

	public void setPush(String extractedString) {
		// The text is lowercased before matching, so "YES" and "On" give true while "1" or "true"
		// give false. Null text throws a NullPointerException, since nothing catches it here.
		this.push = (extractedString.toLowerCase().equals("yes") 
				|| extractedString.toLowerCase().equals("on"));
	}

	public boolean getPush() {
		return this.push;
	}

	/**
	 * Follows the same rule as setPush.
	 */
	public void setSMTP(String extractedString) {
		this.smtp = (extractedString.toLowerCase().equals("yes") 
				|| extractedString.toLowerCase().equals("on"));
	}

	public boolean getSMTP() {
		return this.smtp;
	}

	public void setCreated(String extractedString) {
		try {
			// Seconds become milliseconds, so "60" becomes 60,000 ms. Bad or null text is
			// swallowed and the previous Date stays, which is null at first.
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
			// Uses the same conversion and failure rule as setCreated.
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
