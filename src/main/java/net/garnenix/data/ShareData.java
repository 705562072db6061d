/*
 * Holds one share entry of four strings and an expiry Date, and flattens a list of entries into a
 * table of strings.
 */
package net.garnenix.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShareData {

	// === Variables ==============================================================

	private String userid = "";
	private String email = "";
	private String access = "";
	private String shareType = "";
	/**
	 * Null until setExpires parses a value.
	 */
	private Date expires;

	// === Methods (Getter & Setter) ==============================================
	public void setUserId(String extractedString) {
		this.userid = extractedString;
	}

	public String getUserId() {
		return this.userid;
	}

	public void setEmail(String extractedString) {
		this.email = extractedString;
	}

	public String getEmail() {
		return this.email;
	}

	public void setAccess(String extractedString) {
		this.access = extractedString;
	}

	public String getAccess() {
		return this.access;
	}

	public void setShareType(String extractedString) {
		this.shareType = extractedString;
	}

	public String getShareType() {
		return this.shareType;
	}

	public void setExpires(String extractedString) {
		try {
			// Expects "yyyy/MM/dd HH:mm:ss" in the default time zone. If parsing fails, expires
			// keeps its previous value.
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			this.expires  = curFormater.parse(extractedString);
		} catch (Exception ex) {
			// Nothing to do
		}
	}

	public Date getExpires() {
		return this.expires;
	}

	// === Methods (Public) =======================================================

	// Rows of { email, user id, access level }; null on failure
	public static String[][] convertArray(List<ShareData> shares) {
		String[][] items;

		try {
			// An empty list gives a zero-length array. A null list or a null element throws inside
			// the try and yields null instead of a partial table.
			items = new String[shares.size()][3];
			for (int i = 0; i < shares.size(); i++) {
				ShareData item = shares.get(i);
				// Row i mirrors shares.get(i), so two shares give a 2 by 3 array in list order.
				items[i][0] = item.getEmail();
				items[i][1] = item.getUserId();
				items[i][2] = item.getAccess();
			}
		} catch (Exception ex) {
			// Any rows already filled are discarded, so callers see either a full table or null.
			items = null;
		}

		return items;
	}

}
