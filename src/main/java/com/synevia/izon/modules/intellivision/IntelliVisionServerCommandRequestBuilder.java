/*
 * Produces the relative path and query string for the two server requests the app makes.
 * IntelliVisionServerCommands prefixes them with its base URL.
 */
package com.synevia.izon.modules.intellivision;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Wire format of the IntelliVision server (the project's own; stubs/servers/stubs/IntelliVisionServer
 * serves the same). Paths are relative to the base URL, query values are URL-encoded UTF-8, and only
 * HTTP 200 carries an answer (a missing parameter is answered 400):
 *
 *   GET  support
 *        -> <support>TEXT</support>            customer support text (may hold several lines)
 *   GET  cameraip?mac=MAC&serial=SN&ssid=SSID&lifetime=SECONDS
 *        -> <cameraip>IP</cameraip>            local IP of the latest report of that camera on that
 *                                              network made within the last SECONDS seconds
 *        -> <cameraip/>                        no such report
 *   POST report?mac=MAC&serial=SN&ssid=SSID&ip=IP   (empty body, answered with an empty 200)
 *        sent by the camera itself when it has joined a network; the app never sends it.
 *
 * Each method returns the path and query to append to the base URL.
 */
public class IntelliVisionServerCommandRequestBuilder {

	public String customerSupportInfo() {
		return IntelliVisionDefns.SUPPORT_PATH;
	}

	public String cameraIP(String mac, String serial, String ssid, int lifetimeSeconds) {
		// Each text value is URL-encoded so that characters such as spaces or ampersands in an
		// SSID cannot split the query. For example, the SSID My Net&Co becomes My+Net%26Co. The
		// lifetime is a number and is appended as it stands.
		return IntelliVisionDefns.CAMERA_IP_PATH
				+ "?" + IntelliVisionDefns.MAC_PARAM + "=" + encode(mac)
				+ "&" + IntelliVisionDefns.SERIAL_PARAM + "=" + encode(serial)
				+ "&" + IntelliVisionDefns.SSID_PARAM + "=" + encode(ssid)
				+ "&" + IntelliVisionDefns.LIFETIME_PARAM + "=" + lifetimeSeconds;
	}

	private String encode(String value) {
		try {
			// URLEncoder throws NullPointerException on a null value, so all three strings must be
			// non-null. A space is encoded as +, not as %20.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return value;
		}
	}
}
