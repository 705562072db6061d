/*
 * Fills a single UpgradeData from a SAX parse rather than a list. startDocument replaces the
 * record, and startElement raises one of four flags by lowercased element name. characters sends
 * the text buffered since that element began to the flagged setter, and endElement lowers the
 * flag. The flags, buffer and record are shared by the callbacks, so getUpgradeData is read after
 * the parse ends.
 */
package net.garnenix.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpgradeDataHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean features  = false;
	private boolean annual = false;
	private boolean monthly = false;
	private boolean duration = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	/**
	 * Also set here, so getUpgradeData never returns null, even before a parse.
	 */
	private UpgradeData mDataSet = new UpgradeData();
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public UpgradeData getUpgradeData() {
		return this.mDataSet;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		this.mDataSet = new UpgradeData();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		mText.setLength(0);
		// Names are lowercased first, so FeatureSet, featureset and FEATURESET all match.
		if (localName.toLowerCase().equals("featureset")) {
			this.features = true;
		} else if (localName.toLowerCase().equals("annualprice")) {
			this.annual = true;
		} else if (localName.toLowerCase().equals("monthlyprice")) {
			this.monthly = true;
		} else if (localName.toLowerCase().equals("duration")) {
			this.duration = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.toLowerCase().equals("featureset")) {
			this.features = false;
		} else if (localName.toLowerCase().equals("annualprice")) {
			this.annual = false;
		} else if (localName.toLowerCase().equals("monthlyprice")) {
			this.monthly = false;
		} else if (localName.toLowerCase().equals("duration")) {
			this.duration = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Every chunk reaches the setter, so the numeric setters see partial text such as "12" and
		// then "12.5". A chunk that is not a number makes the NumberFormatException leave this
		// callback.
		String text = mText.append(ch, start, length).toString();
		if (features) {
			this.mDataSet.setFeatures(text);
		} else if (annual) {
			this.mDataSet.setAnnualPrice(text);
		} else if (monthly) {
			this.mDataSet.setMonthlyPrice(text);
		} else if (duration) {
			this.mDataSet.setDuration(text);
		}
	}
}
