/*
 * Checks three things the data classes must do: the XML handlers keep an element's whole text when
 * the parser splits it at an entity, SimpleXMLParser.ParseItem finds an item only when its opening
 * tag is present, and ShareData keeps an expiry time exactly. parse drives a reader set up like
 * the app's and returns the same handler, so a test chains the handler's getter onto it. table
 * wraps elements in the NewDataSet and Table envelope that the list handlers read, and each list
 * handler yields one item per Table.
 */
package net.garnenix.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.text.SimpleDateFormat;

import javax.xml.parsers.SAXParserFactory;

/**
 * The Yoics API's answers as the handlers read them: a namespace-aware SAX parser, as
 * android.util.Xml.parse is, which hands an element's text over in pieces around an entity.
 */
public class DataHandlersTest {

	private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness the parser fills localName; without it localName can be empty,
		// so this keeps the element names the handlers receive as they are on the device.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	private static String table(String elements) {
		return "<NewDataSet><Table>" + elements + "</Table></NewDataSet>";
	}

	@Test
	public void eachHandlerKeepsTheWholeTextOfAnElement() throws Exception {
		// Each value holds an entity such as &amp; or a character reference, so the parser may
		// report its text in more than one characters call; a handler that keeps only the last
		// piece fails here.
		assertEquals("http://10.0.0.2:6001/cam?id=1&live=1", parse("<connection><proxy>http://10.0.0.2:6001/cam?id=1&amp;live=1</proxy></connection>",
				new ConnectionDataHandler()).getData().getServer());
		LoginData login = parse("<table><token>T1&amp;T2</token><authhash>A&amp;B</authhash></table>", new LoginDataHandler()).getLoginData();
		assertEquals("T1&T2", login.getAuthToken());
		assertEquals("A&B", login.getPasswordHash());
		assertEquals("Tom & Jerry's cam", parse(table("<devicealias>Tom &amp; Jerry's cam</devicealias>"),
				new DeviceDataHandler()).getData().get(0).getDeviceAlias());
		// &#51; is the reference for 3, so the address text is split around that character and
		// must be joined back into 00:00:00:1A:2B:3C:4D:5E.
		assertEquals("00:00:00:1A:2B:3C:4D:5E", parse(table("<deviceaddress>00:00:00:1A:2B:&#51;C:4D:5E</deviceaddress>"),
				new DeviceDataHandler()).getData().get(0).getDeviceAddress());
		assertEquals("Motion & noise", parse(table("<message>Motion &amp; noise</message>"),
				new EventDataHandler()).getData().get(0).getMessage());
		assertEquals("tok&en", parse(table("<push_token>tok&amp;en</push_token>"),
				new NotificationHandsetDataHandler()).getData().get(0).getPushToken());
		assertEquals("dev&ice", parse(table("<device_uid>dev&amp;ice</device_uid>"),
				new NotificationListenerDataHandler()).getData().get(0).getDeviceID());
		assertEquals("a&b@example.com", parse(table("<email>a&amp;b@example.com</email>"),
				new NotificationSettingsDataHandler()).getData().get(0).getEmail());
		assertEquals("c&d@example.com", parse(table("<Email>c&amp;d@example.com</Email>"),
				new ShareDataHandler()).getData().get(0).getEmail());
		UpgradeData upgrade = parse("<upgrade><FeatureSet>HD &amp; night,alerts</FeatureSet><AnnualPrice>4&#57;.99</AnnualPrice></upgrade>",
				new UpgradeDataHandler()).getUpgradeData();
		// The features are split on commas only after the pieces are joined, so the & stays inside
		// the first feature and the list has exactly two entries.
		assertArrayEquals(new String[] { "HD & night", "alerts" }, upgrade.getFeatures());
		// &#57; is the reference for 9, so the price text joins to 49.99; the delta of 0.001
		// allows for rounding in the double.
		assertEquals(49.99, upgrade.getAnnualPrice(), 0.001);
	}

	@Test
	public void anItemWithoutItsOpeningTagIsNotFound() {
		assertEquals("Blue", SimpleXMLParser.ParseItem("<r><password>Blue</password></r>", "password"));
		// The closing tag is there but the opening one is not, so the item must come back null
		// rather than as a slice of the text.
		assertNull(SimpleXMLParser.ParseItem("<r><error>none</error></password></r>", "password"));
	}

	@Test
	public void aShareExpiringAtNoonExpiresAtNoon() throws Exception {
		ShareData share = new ShareData();
		share.setExpires("2026/12/16 12:30:00");
		// The expected text uses HH, a 24-hour field, so an expiry read back as 00:30 instead of
		// 12:30 fails.
		assertEquals("2026-12-16 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(share.getExpires()));
	}
}
