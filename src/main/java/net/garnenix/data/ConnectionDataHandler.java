/*
 * Parses an XML document into a single ConnectionData through SAX callbacks. startDocument creates
 * the record, startElement and endElement raise and lower one flag per known element, and
 * characters writes the text gathered so far into the field whose flag is raised. Elements with
 * other names are ignored, and a repeated element overwrites the earlier value. getData returns
 * null until a parse has started.
 */
package net.garnenix.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConnectionDataHandler extends DefaultHandler 
{
	private boolean 			deviceaddress = false;
	private boolean 			status = false;
	private boolean 			requested = false;
	private boolean 			server = false;
	private boolean 			url = false;
	private boolean 			streamuri = false;
	private boolean 			streamscheme = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	
	private ConnectionData 	mCurrentConnection = null;
	
	public ConnectionData getData() 
	{
		return mCurrentConnection;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		mCurrentConnection = new ConnectionData();
	}
	
	@Override
	public void endDocument() throws SAXException 
	{
		// Nothing to do 
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException 
	{
		// Each element starts with empty text, so text from the previous element or from
		// whitespace between elements is not carried over.
		mText.setLength(0);
		if (localName.equals("deviceaddress")) 
		{
			deviceaddress = true;
		} 
		else if (localName.equals("status")) 
		{
			status = true;
		}
		else if (localName.equals("requested")) 
		{
			requested = true;
		}
		else if (localName.equals("proxy")) 
		{
			// The proxy element fills the server field.
			server = true;
		}
		else if (localName.equals("url")) 
		{
			url = true;
		}
		else if (localName.equals("streamuri")) 
		{
			streamuri = true;
		}
		else if (localName.equals("streamscheme")) 
		{
			streamscheme = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("deviceaddress")) 
		{
			deviceaddress = false;
		}
		else if (localName.equals("status")) 
		{
			status = false;
		}
		else if (localName.equals("requested")) 
		{
			requested = false;
		}
		else if (localName.equals("proxy")) 
		{
			server = false;
		}
		else if (localName.equals("url")) 
		{
			url = false;
		}
		else if (localName.equals("streamuri")) 
		{
			streamuri = false;
		}
		else if (localName.equals("streamscheme")) 
		{
			streamscheme = false;
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		// The setter runs on every chunk with the whole text so far, so after the last chunk the
		// field holds the complete element text; for example, chunks "ab" then "cd" store "ab" and
		// then "abcd".
		String text = mText.append(ch, start, length).toString();
		// Only one branch runs per call; if two flags were raised by nested elements, the earlier
		// check in this chain wins.
		if(deviceaddress)
		{
			mCurrentConnection.setDeviceAddress(text);
		} 
		else if(status)
		{
			mCurrentConnection.setState(text);
		}
		else if(server)
		{
			mCurrentConnection.setServer(text);
		}
		else if(url)
		{
			mCurrentConnection.setURL(text);
		}
		else if(requested)
		{
			mCurrentConnection.setRequestTime(text);
		}
		else if(streamuri)
		{
			mCurrentConnection.setStreamURI(text);
		}
		else if(streamscheme)
		{
			mCurrentConnection.setStreamScheme(text);
		}
	}
}
