/*
 * Feeds XML with line breaks and indentation to the account-server response parser, and checks
 * that values read from an attribute or element text are not overwritten by the whitespace text
 * that follows them.
 */
package com.synevia.izon.modules.stemserver;

import static org.junit.Assert.assertEquals;

import com.synevia.izon.common.StatusBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The account server's answers laid out on several lines, as XML may be. */
@RunWith(RobolectricTestRunner.class)
public class StemServerCommandResponseParserTest {

	private static StemServerCommandResponseParser parse(StatusBase status, String xml) {
		StemServerCommandResponseParser parser = new StemServerCommandResponseParser();
		parser.parseResponse(status, xml.getBytes(StandardCharsets.UTF_8));
		return parser;
	}

	@Test
	public void anAccountIdOrThumbnailIsNotReplacedByTheTextAfterIt() {
		StatusBase status = new StatusBase();
		// One StatusBase is shared by both parses; the last assertion shows that the root's status
		// attribute, 20103, is stored in it.
		assertEquals("100007", parse(status, "<account status=\"20103\">\n  <addaccount accountid=\"100007\"/>\n</account>\n")
				.getAccountId(status));
		assertEquals("iVBORw0KGgo=", parse(status, "<account status=\"20103\">\n  <thumb>iVBORw0KGgo=</thumb>\n</account>\n")
				.getThumbnailString(status));
		assertEquals(20103, status.getCode());
	}
}
