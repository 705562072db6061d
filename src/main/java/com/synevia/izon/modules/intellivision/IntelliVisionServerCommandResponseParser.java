/*
 * Walks the XML answer with a pull parser. It remembers the text of the current element and stores
 * it when the support or cameraip end tag closes. The getters then return those fields, marking
 * the status when the wanted one was never seen. The fields are never reset, so each response
 * needs its own parser instance.
 */
package com.synevia.izon.modules.intellivision;

import com.synevia.izon.common.StatusBase;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the XML answers of the IntelliVision server (format in IntelliVisionServerCommandRequestBuilder).
 * Call parseResponse first, then the getter of the request made.
 */
public class IntelliVisionServerCommandResponseParser {

	private final String TAG = getClass().getSimpleName();

	private final String EXCEPTION_MSG = "Unable to extract the following element/attribute from the XML response: ";

	/**
	 * Null means the element never appeared in the parsed answer.
	 */
	private String mSupportText;
	private String mCameraIP;

	public void parseResponse(StatusBase status, byte[] data) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser myParser = factory.newPullParser();
			// The bytes are decoded as UTF-8 before parsing; malformed bytes are replaced rather
			// than raising an error.
			myParser.setInput(new StringReader(new String(data, "UTF-8")));

			int event = myParser.getEventType();
			// Text of the element being read; reset at each start tag so an empty element reads as null.
			String value = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				// getName is null for text and document events, but it is only dereferenced on
				// END_TAG, where it is set.
				String name = myParser.getName();
				switch (event) {
					case XmlPullParser.START_TAG:
						value = null;
						break;
					case XmlPullParser.TEXT:
						value = myParser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (name.equals(IntelliVisionDefns.SUPPORT_ELEMENT)) {
							// An empty <support/> gives "" rather than null, so getSupportText
							// reports success with empty text.
							mSupportText = (value == null) ? "" : value;
						} else if (name.equals(IntelliVisionDefns.CAMERA_IP_ELEMENT)) {
							mCameraIP = (value == null) ? IntelliVisionDefns.kCameraIPNotFound : value.trim();
						}
						break;
				}
				event = myParser.next();
			}
		}
		catch (XmlPullParserException e) {
			// Both failures set code 5000 with the parser's message and leave the fields as they
			// were. The getters then return null without overwriting this status.
			status.setCode(5000);
			status.setMessage(e.getLocalizedMessage());
			status.setDomain(TAG);
		}
		catch (IOException e) {
			status.setCode(5000);
			status.setMessage(e.getLocalizedMessage());
			status.setDomain(TAG);
		}
	}

	private void setStatus(StatusBase status, String element) {
		status.setCode(5000);
		status.setMessage(EXCEPTION_MSG + element);
		status.setDomain(TAG);
	}

	/**
	 * @return the support text, or null with the status set to 5000 when the answer held none.
	 */
	public String getSupportText(StatusBase status) {
		// Only a status still at 0 is changed, so a transport or parse failure recorded earlier
		// keeps its own code and message.
		if (status.getCode() == 0 && mSupportText == null) {
			setStatus(status, IntelliVisionDefns.SUPPORT_ELEMENT);
		}
		return mSupportText;
	}

	/**
	 * @return the camera's IP, IntelliVisionDefns.kCameraIPNotFound, or null with the status set to
	 * 5000 when the answer held no cameraip element.
	 */
	public String getCameraIP(StatusBase status) {
		if (status.getCode() == 0 && mCameraIP == null) {
			setStatus(status, IntelliVisionDefns.CAMERA_IP_ELEMENT);
		}
		return mCameraIP;
	}
}
