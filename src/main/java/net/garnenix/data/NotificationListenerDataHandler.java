/*
 * Builds a list of NotificationListenerData from SAX events, one record per Table element.
 * startElement opens a record on Table or flags one of four field elements. characters feeds the
 * text buffered so far to the flagged field's setter. endElement clears the flag or, on a closing
 * Table, appends the record. Flags, buffer and current record are shared across the callbacks, so
 * an instance handles one parse at a time.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationListenerDataHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private List<NotificationListenerData> mItems;
	/**
	 * Only the first true flag in the order that characters checks them is used.
	 */
	private boolean handset_uid = false;
	private boolean device_uid = false;
	private boolean created = false;
	private boolean updated = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();

	private NotificationListenerData mCurrentItem = null;

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.mItems = new ArrayList<NotificationListenerData>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Drops text gathered before this element, so a field gets only its own content.
		mText.setLength(0);
		if (localName.equals("handset_uid")) {
			this.handset_uid = true;
		} else if (localName.equals("device_uid")) {
			this.device_uid = true;
		} else if (localName.equals("created")) {
			this.created = true;
		} else if (localName.equals("updated")) {
			this.updated = true;
		} else if (localName.equals("Table")) {
			// Field elements need an enclosing Table, since characters writes into this record.
			this.mCurrentItem = new NotificationListenerData();
		}
	}

	public List<NotificationListenerData> getData() {
		// Null before startDocument has run.
		return this.mItems;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("handset_uid")) {
			this.handset_uid = false;
		} else if (localName.equals("device_uid")) {
			this.device_uid = false;
		} else if (localName.equals("created")) {
			this.created = false;
		} else if (localName.equals("updated")) {
			this.updated = false;
		} else if (localName.equals("Table")) {
			this.mItems.add(mCurrentItem);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String text = mText.append(ch, start, length).toString();
		if (handset_uid) {
			// Repeated chunk calls overwrite the field with ever longer text, so the last call
			// wins.
			this.mCurrentItem.setHandsetID(text);
		} else if (device_uid) {
			this.mCurrentItem.setDeviceID(text);
		} else if (created) {
			this.mCurrentItem.setCreated(text);
		} else if (updated) {
			this.mCurrentItem.setUpdated(text);
		}
	}

}
