/*
 * Holds three strings and an expiry Date, each set from raw element text.
 */
package net.garnenix.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserServiceData {

	// === Variables ==============================================================

	private String code = "";
	private String plan = "";
	private String features = "";
	/**
	 * Null until setServiceExpiration parses a value.
	 */
	private Date expiration;

	// === Methods (Getter & Setter) ==============================================

	public void setServiceCode(String extractedString) {
		this.code = extractedString;
	}

	public String getServiceCode() {
		return this.code;
	}

	public void setServicePlan(String extractedString) {
		this.plan = extractedString;
	}

	public String getServicePlan() {
		return this.plan;
	}

	public void setServiceFeatures(String extractedString) {
		// The text is stored as given, with no splitting, unlike UpgradeData.setFeatures.
		this.features = extractedString;
	}

	public String getServiceFeatures() {
		return this.features;
	}

	public void setServiceExpiration(String extractedString) {
		try {
			// The pattern is month, day and four-digit year, read in the default time zone at
			// midnight. Unparseable or null text leaves the previous value.
			SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd/yyyy");
			this.expiration  = curFormater.parse(extractedString);
		} catch (Exception ex) {
			// Nothing to do
		}
	}

	public Date getServiceExpiration() {
		return this.expiration;
	}

}
