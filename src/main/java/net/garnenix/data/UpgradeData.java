/*
 * Holds one upgrade offer parsed from element text: comma-split features, two prices and a
 * duration.
 */
package net.garnenix.data;

public class UpgradeData {

	// === Variables ==============================================================

	private String[] features = null;
	private Double annualPrice = 0.0;
	private Double monthlyPrice = 0.0;
	/**
	 * Stays -1 until setDuration runs; etDuration reads it.
	 */
	private int duration = -1;

	// === Methods (Getter & Setter) ==============================================

	public void setFeatures(String extractedString) {
		// "a,b,c" gives three entries. Spaces are kept, so "a, b" gives " b", and trailing empty
		// entries are dropped.
		this.features = extractedString.split(",");
	}
	
	public String[] getFeatures(){
		return this.features;
	}

	public void setAnnualPrice(String extractedString) {
		// Non-numeric text throws NumberFormatException to the caller; nothing catches it here.
		this.annualPrice = Double.parseDouble(extractedString);
	}

	public Double getAnnualPrice() {
		return this.annualPrice;
	}

	public void setMonthlyPrice(String extractedString) {
		this.monthlyPrice = Double.parseDouble(extractedString);
	}

	public Double getMonthlyPrice() {
		return this.monthlyPrice;
	}

	public void setDuration(String extractedString) {
		this.duration = Integer.parseInt(extractedString);
	}

	public int etDuration() {
		return this.duration;
	}

}
