/*
 * Parses a login reply into one LoginData through SAX callbacks. startElement and endElement raise
 * and lower a flag per known element. characters then routes the gathered text either to the
 * top-level LoginData or, while a service element is open, to the current UserServiceData. Each
 * service element creates a record at its opening tag and appends it to a list at its closing tag,
 * and getLoginData copies that list into an array on the LoginData before returning it. The code
 * of the most recent service decides whether a plan also becomes the account's storage plan.
 */
package net.garnenix.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginDataHandler extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean 				userid = false;
	private boolean 				email = false;
	private boolean 				userLevel = false;
	private boolean 				authToken = false;
	private boolean 				maxViewer = false;
	private boolean 				maxStart = false;
	private boolean					view2x2 = false;
	private boolean					view4x4 = false;
	private boolean 				features = false;
	private boolean 				passwordHash = false;
	private boolean 				secondaryAuth = false;
	private boolean 				plan = false;
	private boolean 				code = false;
	private boolean 				expiration = false;
	private boolean 				service = false;
	// The text of the current element so far: the parser may hand it over in several chunks.
	private StringBuilder mText = new StringBuilder();
	/**
	 * Finished UserServiceData records in the order their service elements closed; getLoginData
	 * converts them to an array.
	 */
	private ArrayList 				mServices = new ArrayList();
	private UserServiceData			mCurrentService = null;
	/**
	 * The last code seen inside a service element; it starts as "" and carries over from one
	 * service to the next.
	 */
	private String					mLastServiceCode="";
	/**
	 * Created at construction and again by startDocument, so getLoginData returns a non-null
	 * object even before any parse.
	 */
	private LoginData 				mDataSet = new LoginData();

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public LoginData getLoginData() 
	{
		// Builds a fresh array sized to the list on every call, so two services give a two-element
		// array in closing order; with no services the array is empty, not null.
		UserServiceData[] xServices = new UserServiceData[this.mServices.size()];
		
		mServices.toArray(xServices);
		
		mDataSet.setUserServices(xServices);
		
		return mDataSet;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void startDocument() throws SAXException 
	{
		// New LoginData object
		this.mDataSet = new LoginData();
	}

	@Override
	public void endDocument() throws SAXException 
	{
		// Nothing to do
	}

	/**
	 * Gets be called on opening tags like: <tag> Can provide attribute(s),
	 * when xml was like: <tag attribute="attributeValue">
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
	{
		// Clears the gathered text so each element starts from empty.
		mText.setLength(0);
		if (localName.equals("userid")) 
		{
			this.userid = true;
		} 
		else if (localName.equals("email")) 
		{
			this.email = true;
		} 
		else if (localName.equals("level")) 
		{
			this.userLevel = true;
		}
		else if (localName.equals("maxviewer")) 
		{
			this.maxViewer = true;
		}
		else if (localName.equals("maxstart")) 
		{
			this.maxStart = true;
		}
		else if (localName.equals("view2x2state")) 
		{
			this.view2x2 = true;
		}
		else if (localName.equals("view4x4state")) 
		{
			this.view4x4 = true;
		}		
		else if (localName.equals("token")) 
		{
			this.authToken = true;
		}
		else if (localName.equals("features")) 
		{
			this.features = true;
		}
		else if (localName.equals("authhash")) 
		{
			this.passwordHash = true;
		}
		else if (localName.equals("secondaryauth")) 
		{
			this.secondaryAuth = true;
		}
		else if (localName.equals("service")) 
		{
			// Handle this element
			this.service = true;
			
			// Create the UserServiceData object
			this.mCurrentService = new UserServiceData();
		}
		else if (localName.equals("plan"))
		{
			this.plan = true;
		}
		else if (localName.equals("code"))
		{
			this.code = true;
		}
		else if (localName.equals("expiration")) 
		{
			this.expiration = true;
		}
	}

	/**
	 * Gets be called on closing tags like: </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException 
	{
		if (localName.equals("userid")) 
		{
			this.userid = false;
		} 
		else if (localName.equals("email")) 
		{
			this.email = false;
		} 
		else if (localName.equals("level")) 
		{
			this.userLevel = false;
		}
		else if (localName.equals("maxviewer")) 
		{
			this.maxViewer = false;
		}
		else if (localName.equals("maxstart")) 
		{
			this.maxStart = false;
		}
		else if (localName.equals("view2x2state")) 
		{
			this.view2x2 = false;
		}
		else if (localName.equals("view4x4state")) 
		{
			this.view4x4 = false;
		}		
		else if (localName.equals("token")) 
		{
			this.authToken = false;
		}
		else if (localName.equals("features")) 
		{
			this.features = false;
		}
		else if (localName.equals("authhash")) 
		{
			this.passwordHash = false;
		}
		else if (localName.equals("secondaryauth")) 
		{
			this.secondaryAuth = false;
		}
		else if (localName.equals("plan"))
		{
			this.plan = false;
		}
		else if (localName.equals("code"))
		{
			this.code = false;
		}
		else if (localName.equals("expiration")) 
		{
			this.expiration = false;
		}
		else if (localName.equals("service")) 
		{
			// Finished with this service
			this.service = false;
			
			// Add only a non-null object
			if(this.mCurrentService != null)
			{
				// Add this service to the list
				this.mServices.add(this.mCurrentService);
				
				// Clear the current service
				this.mCurrentService = null;
			}
		}
	}

	/**
	 * Gets be called on the following structure: <tag>characters</tag>
	 */
	@Override
	public void characters(char ch[], int start, int length) 
	{
		// The whole text so far is passed on with every chunk, so the last chunk leaves the
		// complete element text in place.
		String text = mText.append(ch, start, length).toString();
		// Only the first raised flag in this chain is served, and every top-level field is checked
		// before features, plan, code and expiration.
		if (this.userid) 
		{
			this.mDataSet.setUserId(text);
		} 
		else if (this.email) 
		{
			this.mDataSet.setEmail(text);
		}
		else if (this.authToken) 
		{
			this.mDataSet.setAuthToken(text);
		} 
		else if (this.userLevel) 
		{
			this.mDataSet.setUserLevel(text);
		}
		else if (this.view2x2) 
		{
			this.mDataSet.set2x2ViewState(text);
		}
		else if (this.view4x4) 
		{
			this.mDataSet.set4x4ViewState(text);
		}				
		else if (this.maxViewer) 
		{
			// The limit setters parse the text, so non-numeric maxviewer or maxstart text throws
			// out of this callback.
			this.mDataSet.setMaxViewer(text);
		}
		else if (this.maxStart) 
		{
			this.mDataSet.setMaxStart(text);
		}
		else if (this.passwordHash) 
		{
			this.mDataSet.setPasswordHash(text);
		}
		else if (this.secondaryAuth) 
		{
			this.mDataSet.setSecondaryAuth(text);
		}
		else if (this.features && !this.service) 
		{
			// A features element outside any service fills the account features; one inside a
			// service goes to that service instead.
			this.mDataSet.setFeatures(text);
		}
		else if (this.features && this.service) 
		{
			if(this.mCurrentService != null) { this.mCurrentService.setServiceFeatures(text); }
		}
		else if (this.plan) 
		{
			// The plan of the DVR service is the storage plan
			if(this.mLastServiceCode.toLowerCase().equals("dvr")) { this.mDataSet.setStoragePlan(text); }
			
			// The plan is read whether or not a service is open; outside a service mCurrentService
			// is null and only the storage plan check applies. The check is case-insensitive and
			// uses the code seen before this plan, so code "DVR" followed by plan "p1" makes "p1"
			// the storage plan.
			if(this.mCurrentService != null) { this.mCurrentService.setServicePlan(text); }
			
		}
		else if (this.code && this.service) 
		{
			// Remembered for the plan check, which sees it only when the code element comes before
			// the plan element.
			this.mLastServiceCode = text;
			
			if(this.mCurrentService != null) { this.mCurrentService.setServiceCode(text); }
			
		}
		else if (this.expiration && this.service) 
		{
			// Expiration text is used only inside a service element; elsewhere it is ignored.
			if(this.mCurrentService != null) { this.mCurrentService.setServiceExpiration(text); }
		}

	}
}
