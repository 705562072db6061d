package net.garnenix.data;

public class SimpleXMLParser {

	public static String ParseItem(String xmlBlob, String tag) {
		String item = null;
		try {
			// Tag length plus 2 skips "<" and ">". A missing opening tag returns null; a missing
			// closing tag makes substring throw, which returns null too.
			int open = xmlBlob.indexOf("<" + tag + ">");
			int start = open + tag.length() + 2;
			int end = xmlBlob.indexOf("</" + tag + ">");
			if (open >= 0) item = xmlBlob.substring(start, end);
		} catch (Exception ex) {
			// Nothing to do
		}
		return item;
	}
}
