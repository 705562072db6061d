/*
 * Parses XML into a list of NotificationSettingsData, one entry per Table element. startElement
 * starts a new record on Table or raises the flag of one of eight field elements. characters
 * passes the text buffered since that element began to the setter of the flagged field. endElement
 * lowers the flag or, on a closing Table, adds the record to the list. All callbacks share the
 * flags, buffer and current record, so the handler suits one parse at a time, after which getData
 * returns the filled list.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationSettingsDataHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private List<NotificationSettingsData> mItems;
	/**
	 * Element names match case-sensitively, and storagePlan is raised by the element storage_plan.
	 */
	private boolean yoicsid = false;
	private boolean email = false;
	private boolean level = false;
	private boolean storagePlan = false;
	private boolean push = false;
	private boolean smtp = false;
	private boolean created = false;
	private boolean updated = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	
	private NotificationSettingsData mCurrentItem = null;

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public List<NotificationSettingsData> getData() {
		// Null if called before any parse has started.
		return this.mItems;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.mItems = new ArrayList<NotificationSettingsData>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Starting any element empties the buffer, so whitespace between tags never lands in a
		// field.
		mText.setLength(0);
		if (localName.equals("yoicsid")) {
			this.yoicsid = true;
		} else if (localName.equals("email")) {
			this.email = true;
		} else if (localName.equals("level")) {
			this.level = true;
		} else if (localName.equals("storage_plan")) {
			this.storagePlan = true;
		} else if (localName.equals("push")) {
			this.push = true;
		} else if (localName.equals("smtp")) {
			this.smtp = true;
		} else if (localName.equals("created")) {
			this.created = true;
		} else if (localName.equals("updated")) {
			this.updated = true;
		} else if (localName.equals("Table")) {
			// A new Table replaces the current record; the old record is already in the list if
			// its closing tag came first.
			this.mCurrentItem = new NotificationSettingsData();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("yoicsid")) {
			this.yoicsid = false;
		} else if (localName.equals("email")) {
			this.email = false;
		} else if (localName.equals("level")) {
			this.level = false;
		} else if (localName.equals("storage_plan")) {
			this.storagePlan = false;
		} else if (localName.equals("push")) {
			this.push = false;
		} else if (localName.equals("smtp")) {
			this.smtp = false;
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
		if (yoicsid) {
			this.mCurrentItem.setYoicsID(text);
		} else if (email) {
			this.mCurrentItem.setEmail(text);
		} else if (level) {
			this.mCurrentItem.setUserLevel(text);
		} else if (storagePlan) {
			this.mCurrentItem.setStoragePlan(text);
		} else if (push) {
			// setPush runs once per chunk. With chunks "y" then "es" it first sees "y" (false) and
			// then "yes" (true), and only the last call counts.
			this.mCurrentItem.setPush(text);
		} else if (smtp) {
			this.mCurrentItem.setSMTP(text);
		} else if (created) {
			this.mCurrentItem.setCreated(text);
		} else if (updated) {
			this.mCurrentItem.setUpdated(text);
		}
	}
}
