/*
 * Builds a list of DeviceData from an XML document through SAX callbacks. Each Table element
 * starts a fresh DeviceData at its opening tag and appends it to the list at its closing tag.
 * Inside it, a flag per known field element is raised at the opening tag and lowered at the
 * closing one, and characters writes the text gathered so far into the current item's field whose
 * flag is raised. startDocument must run before any Table closes, since it creates the list; the
 * devicelastip element fills the last IP field.
 */
package net.garnenix.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceDataHandler extends DefaultHandler 
{
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean 				ownerusername = false;
	private boolean 				devicetype = false;
	private boolean 				deviceaddress = false;
	private boolean 				devicestate = false;
	private boolean 				manufacturer = false;	
	private boolean 				servicetitle = false;	
	private boolean 				devicealias = false;	
	private boolean 				lastip = false;
	private boolean 				lastinternalip = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	
	/**
	 * Null until startDocument runs; after that it holds each device in document order.
	 */
	private List<DeviceData> 		mItems;
	/**
	 * Replaced at each Table opening tag; this same object is the one added to the list at the
	 * closing tag.
	 */
	private DeviceData 				mCurrentItem = null;
	

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public List<DeviceData> getData() 
	{
		return mItems;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void startDocument() throws SAXException 
	{
		this.mItems = new ArrayList<DeviceData>();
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
		// Clears the gathered text so each element starts from empty, dropping whitespace or text
		// from earlier elements.
		mText.setLength(0);
		if (localName.equals("ownerusername")) 
		{
			this.ownerusername = true;
		} 
		else if (localName.equals("deviceaddress")) 
		{
			this.deviceaddress = true;
		}
		else if (localName.equals("devicetype")) 
		{
			this.devicetype = true;
		}
		else if (localName.equals("devicestate")) 
		{
			this.devicestate = true;
		}
		else if (localName.equals("manufacturer")) 
		{
			this.manufacturer = true;
		}
		else if (localName.equals("servicetitle")) 
		{
			this.servicetitle = true;
		}
		else if (localName.equals("devicealias")) 
		{
			this.devicealias = true;
		}
		else if (localName.equals("devicelastip")) 
		{
			this.lastip = true;
		}
		else if (localName.equals("lastinternalip")) 
		{
			this.lastinternalip = true;
		}
		else if (localName.equals("Table")) 
		{
			// Start a new device
			mCurrentItem = new DeviceData();
		}
	}
	
	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("ownerusername")) 
		{
			this.ownerusername = false;
		} 
		else if (localName.equals("deviceaddress")) 
		{
			this.deviceaddress = false;
		}
		else if (localName.equals("devicetype")) 
		{
			this.devicetype = false;
		}
		else if (localName.equals("devicestate")) 
		{
			this.devicestate = false;
		}
		else if (localName.equals("manufacturer")) 
		{
			this.manufacturer = false;
		}
		else if (localName.equals("servicetitle")) 
		{
			this.servicetitle = false;
		}
		else if (localName.equals("devicealias")) 
		{
			this.devicealias = false;
		}
		else if (localName.equals("devicelastip")) 
		{
			this.lastip = false;
		}
		else if (localName.equals("lastinternalip")) 
		{
			this.lastinternalip = false;
		}
		else if (localName.equals("Table")) 
		{
			// Added at the closing tag with whatever fields were filled in between; fields whose
			// elements were absent keep "".
			mItems.add(mCurrentItem);
		}
	}
	
	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length)
	{
		// The whole text so far is stored again on every chunk, so the last chunk leaves the
		// complete element text in the field.
		String text = mText.append(ch, start, length).toString();
		if(this.ownerusername)
		{
			mCurrentItem.setOwnerUserName(text);
		} 
		else if(this.deviceaddress)
		{
			// The address is kept only when its text is exactly 23 characters long; any other
			// length stores "". For example, a 22-character value is stored as "".
			if(text.length() == 23)
			{
				// The length check runs on each chunk, so an address split into chunks of 10 and
				// 13 characters first stores "" and then, with all 23 gathered, the full address.
				mCurrentItem.setDeviceAddress(text);	
			}
			else
			{
				mCurrentItem.setDeviceAddress("");
			}
			
		}
		else if(this.devicetype)
		{
			mCurrentItem.setDeviceType(text);
		}
		else if(this.devicestate)
		{
			mCurrentItem.setDeviceState(text);
		}
		else if(this.manufacturer)
		{
			mCurrentItem.setManufacturer(text);
		}
		else if(this.servicetitle)
		{
			mCurrentItem.setServiceTitle(text);
		}
		else if(this.devicealias)
		{
			mCurrentItem.setDeviceAlias(text);
		}
		else if(this.lastip)
		{
			mCurrentItem.setLastIP(text);
		}
		else if(this.lastinternalip)
		{
			mCurrentItem.setLastInternalIP(text);
		}
	}
}
