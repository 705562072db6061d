/*
 * Parses XML into a list of ShareData, one record per Table element. startElement opens a record
 * on Table or flags one of five field elements. characters hands the text buffered since that
 * element began to the matching setter. endElement clears the flag or, on a closing Table, adds
 * the record. Flags, buffer and current record are shared by the callbacks, so one instance
 * handles one parse at a time.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShareDataHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private List<ShareData> mItems;
	/**
	 * Element names differ from the fields: Email sets email, type sets shareType, accesslevel
	 * sets access and UserName sets userid. Matching is case-sensitive.
	 */
	private boolean email = false;
	private boolean shareType = false;
	private boolean expires = false;
	private boolean access = false;
	private boolean userid = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();

	private ShareData mCurrentItem = null;

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public List<ShareData> getData() {
		// Null until startDocument runs.
		return this.mItems;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.mItems = new ArrayList<ShareData>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Empties the buffer so each field gets only its own text.
		mText.setLength(0);
		if (localName.equals("Email")) {
			this.email = true;
		} else if (localName.equals("type")) {
			this.shareType = true;
		} else if (localName.equals("expires")) {
			this.expires = true;
		} else if (localName.equals("accesslevel")) {
			this.access = true;
		} else if (localName.equals("UserName")) {
			this.userid = true;
		} else if (localName.equals("Table")) {
			this.mCurrentItem = new ShareData();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("Email")) {
			this.email = false;
		} else if (localName.equals("type")) {
			this.shareType = false;
		} else if (localName.equals("accesslevel")) {
			this.access = false;
		} else if (localName.equals("UserName")) {
			this.userid = false;
		} else if (localName.equals("expires")) {
			this.expires = false;
		} else if (localName.equals("Table")) {
			// The record is added as it is. Fields whose elements were absent keep ShareData's
			// defaults: empty strings and a null expiry.
			this.mItems.add(mCurrentItem);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String text = mText.append(ch, start, length).toString();
		if (this.email) {
			this.mCurrentItem.setEmail(text);
		} else if (this.shareType) {
			this.mCurrentItem.setShareType(text);
		} else if (this.userid) {
			this.mCurrentItem.setUserId(text);
		} else if (this.access) {
			this.mCurrentItem.setAccess(text);
		} else if (this.expires) {
			// Early partial chunks may fail to parse and leave the old value; the call with the
			// full text sets the final Date.
			this.mCurrentItem.setExpires(text);
		}
	}

}
