package net.garnenix.data;

public class SimpleXMLParser {

	public static String ParseItem(String xmlBlob, String tag) {
		String item = null;
		try {
			// Tag length plus 2 skips "<" and ">". A missing closing tag makes substring throw,
			// which returns null.
			int start = xmlBlob.indexOf("<" + tag + ">") + tag.length() + 2;
			int end = xmlBlob.indexOf("</" + tag + ">");
			item = xmlBlob.substring(start, end);
		} catch (Exception ex) {
			// Nothing to do
		}
		return item;
	}
}
