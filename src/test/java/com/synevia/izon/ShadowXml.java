/*
 * Gives android.util.Xml.parse a working body under Robolectric: each call builds a fresh JDK SAX
 * parser, attaches the caller's handler and parses the whole string, so parse events and any
 * exception reach the app's code as the shadowed signature allows.
 */
package com.synevia.izon;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stands in for the platform's native Expat SAX parser behind android.util.Xml.parse, which the
 * Robolectric host does not have (net/garnenix APIManager, ConnectionManager and
 * NotificationAPIManager parse the Yoics API's answers with it): the JDK's namespace-aware SAX
 * parser, as Expat is. Registered for every test in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser pass local names to the handler separately; without
		// it, the localName argument may be empty for code that reads it.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
