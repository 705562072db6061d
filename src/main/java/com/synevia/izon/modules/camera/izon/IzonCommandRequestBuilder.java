/*
 * Turns upload settings into the XML body the camera expects. The string value is escaped so that
 * quotes or ampersands in it cannot break out of its attribute.
 */
package com.synevia.izon.modules.camera.izon;

/**
 * Builds XML request bodies for the camera webservice. Values go into self-closing elements in the
 * attribute named by their type (IzonCommandsDefns: s string, b boolean, ul unsigned long).
 */
public class IzonCommandRequestBuilder
{
	/**
	 * Body of PUT uploaders/iv: the customer id the uploads are filed under, the uploader mode
	 * (1 passive, 0 active) and, last as in every section, whether uploading is enabled.
	 */
	public String uploadSettings(boolean uploadEnabled, boolean passiveMode, String customerId)
	{
		return "<uploaders><iv><customerid s=\"" + escapeXmlAttribute(customerId) + "\"/>"
				+ "<mode ul=\"" + (passiveMode ? "1" : "0") + "\"/>"
				+ "<enable b=\"" + (uploadEnabled ? "1" : "0") + "\"/></iv></uploaders>";
	}

	// encodes a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped a
		// second time; for example, a"b becomes a&quot;b rather than a&amp;quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
