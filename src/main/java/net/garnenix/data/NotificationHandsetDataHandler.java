/*
 * Turns a SAX-parsed XML document into a list of NotificationHandsetData, one record per Table
 * element. startDocument creates the list. startElement opens a fresh record on Table or raises
 * the flag of a known field element. characters writes the text gathered so far into that record
 * through the flagged field's setter. endElement lowers the flag or, on a closing Table, appends
 * the record. The callbacks share the flags, the buffer and the current record, so an instance
 * serves one parse at a time.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationHandsetDataHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private List<NotificationHandsetData> mItems;
	/**
	 * There is one flag per field element, and for flat records at most one is true at a time. If
	 * two were raised, characters would use the first true flag in its else-if order.
	 */
	private boolean handset_uid = false;
	private boolean push_token = false;
	private boolean manufacturer = false;
	private boolean platform = false;
	private boolean version = false; 
	private boolean mode = false;
	private boolean created = false;
	private boolean updated = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	
	private NotificationHandsetData mCurrentItem = null;

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public List<NotificationHandsetData> getData() {
		// Null until startDocument has run; after that, the same list the parse fills.
		return this.mItems;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.mItems = new ArrayList<NotificationHandsetData>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Starting any element drops the buffered text, so whitespace between tags never reaches a
		// field.
		mText.setLength(0);
		if (localName.equals("handset_uid")) {
			this.handset_uid = true;
		} else if (localName.equals("push_token")) {
			this.push_token = true;
		} else if (localName.equals("manufacturer")) {
			this.manufacturer = true;
		} else if (localName.equals("platform")) {
			this.platform = true;
		} else if (localName.equals("version")) {
			this.version = true;
		} else if (localName.equals("mode")) {
			this.mode = true;
		} else if (localName.equals("created")) {
			this.created = true;
		} else if (localName.equals("updated")) {
			this.updated = true;
		} else if (localName.equals("Table")) {
			// Field elements must lie inside a Table, because characters writes into this record.
			this.mCurrentItem = new NotificationHandsetData();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("handset_uid")) {
			this.handset_uid = false;
		} else if (localName.equals("push_token")) {
			this.push_token = false;
		} else if (localName.equals("manufacturer")) {
			this.manufacturer = false;
		} else if (localName.equals("platform")) {
			this.platform = false;
		} else if (localName.equals("mode")) {
			this.mode = false;
		} else if (localName.equals("version")) {
			this.version = false;
		} else if (localName.equals("created")) {
			this.created = false;
		} else if (localName.equals("updated")) {
			this.updated = false;
		} else if (localName.equals("Table")) {
			// The record is added whichever fields it received, and each further Table adds
			// another record.
			this.mItems.add(mCurrentItem);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String text = mText.append(ch, start, length).toString();
		if (handset_uid) {
			// This runs once per chunk with the whole text so far. Chunks "ab" then "cd" call the
			// setter with "ab" and then "abcd", so the last call holds the complete value.
			this.mCurrentItem.setHandsetID(text);
		} else if (push_token) {
			this.mCurrentItem.setPushToken(text);
		} else if (manufacturer) {
			this.mCurrentItem.setManufacturer(text);
		} else if (platform) {
			this.mCurrentItem.setPlatform(text);
		} else if (mode) {
			this.mCurrentItem.setMode(text);
		} else if (version) {
			this.mCurrentItem.setVersion(text);
		} else if (created) {
			this.mCurrentItem.setCreated(text);
		} else if (updated) {
			this.mCurrentItem.setUpdated(text);
		}
	}
}
