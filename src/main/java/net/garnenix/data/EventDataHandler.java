/*
 * Builds a list of EventData from XML through SAX callbacks. A Table element brackets each event:
 * its opening tag creates a fresh EventData and its closing tag appends that object to the list.
 * Between them, startElement raises a flag for each recognised field element and endElement lowers
 * it, while characters writes the gathered element text into the field whose flag is raised.
 * startDocument must run first, since it creates the list.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventDataHandler extends DefaultHandler 
{
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean 				id = false;
	private boolean 				user_id = false;
	private boolean 				device_id = false;
	private boolean 				device_uid = false;
	private boolean 				message = false;
	private boolean 				timestamp = false;
	private boolean 				status = false;
	private boolean 				type = false;		
	private boolean 				delivered = false;			
	private boolean 				created = false;				
	private boolean 				updated = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	
	/**
	 * Created by startDocument; events stay in document order.
	 */
	private List<EventData> 		mItems;
	private EventData 				mCurrentItem = null;
	

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public List<EventData> getData() 
	{
		return mItems;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void startDocument() throws SAXException 
	{
		this.mItems = new ArrayList<EventData>();
	}
	
	@Override
	public void endDocument() throws SAXException 
	{
		// Nothing to do
	}
	
	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException 
	{
		// Clears the gathered text so each element starts from empty rather than carrying on from
		// the previous element or from whitespace.
		mText.setLength(0);
		if (localName.equals("id")) 
		{
			this.id = true;
		} 
		else if (localName.equals("userid")) 
		{
			this.user_id = true;
		}
		else if (localName.equals("device_id")) 
		{
			this.device_id = true;
		}		
		else if (localName.equals("device_uid")) 
		{
			this.device_uid = true;
		}
		else if (localName.equals("message")) 
		{
			this.message = true;
		}
		else if (localName.equals("timestamp")) 
		{
			this.timestamp = true;
		}
		else if (localName.equals("type")) 
		{
			this.type = true;
		}
		else if (localName.equals("status")) 
		{
			this.status = true;
		}
		else if (localName.equals("delivered")) 
		{
			this.delivered = true;
		}
		else if (localName.equals("created")) 
		{
			this.created = true;
		}
		else if (localName.equals("updated")) 
		{
			this.updated = true;
		}
		else if (localName.equals("Table")) 
		{
			// Start a new event
			mCurrentItem = new EventData();
		}
	}
	
	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("id")) 
		{
			this.id = false;
		} 
		else if (localName.equals("user_id")) 
		{
			this.user_id = false;
		}
		else if (localName.equals("device_id")) 
		{
			this.device_id = false;
		}
		else if (localName.equals("device_uid")) 
		{
			this.device_uid = false;
		}
		else if (localName.equals("message")) 
		{
			this.message = false;
		}
		else if (localName.equals("timestamp")) 
		{
			this.timestamp = false;
		}
		else if (localName.equals("type")) 
		{
			this.type = false;
		}
		else if (localName.equals("status")) 
		{
			this.status = false;
		}
		else if (localName.equals("delivered")) 
		{
			this.delivered = false;
		}
		else if (localName.equals("created")) 
		{
			this.created = false;
		}
		else if (localName.equals("updated")) 
		{
			this.updated = false;
		}
		else if (localName.equals("Table")) 
		{
			// Added at the closing tag; fields whose elements were absent keep "" and the Date
			// fields stay null.
			mItems.add(mCurrentItem);
		}
	}
	
	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length)
	{
		// The whole text so far is passed to the setter on every chunk, so the last chunk leaves
		// the complete text in the field.
		String text = mText.append(ch, start, length).toString();
		// Only the first raised flag in this chain is served on each call.
		if(this.id)
		{
			mCurrentItem.setId(text);
		} 
		else if(this.device_uid)
		{
			mCurrentItem.setDeviceUid(text);
		}
		else if(this.message)
		{
			mCurrentItem.setMessage(text);
		}
		else if(this.timestamp)
		{
			mCurrentItem.setTimestamp(text);
		}
		else if(this.status)
		{
			mCurrentItem.setStatus(text);
		}
		else if(this.type)
		{
			mCurrentItem.setType(text);
		}
		else if(this.delivered)
		{
			// The Date setters also run per chunk: a first chunk "15" is stored as 15 seconds
			// after the epoch and is replaced once the full "1500000000" has arrived.
			mCurrentItem.setDelivered(text);
		}
		else if(this.created)
		{
			mCurrentItem.setCreated(text);
		}
		else if(this.updated)
		{
			mCurrentItem.setUpdated(text);
		}
		
	}
}
