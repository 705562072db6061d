/*
 * Holds one handset registered for notifications: handset id, push token, platform, manufacturer,
 * mode and version as strings that start as "", and created and updated times as Dates that stay
 * null until set.
 */
package net.garnenix.data;

import java.util.Date;

public class NotificationHandsetData 
{
	private String 	handset_uid;
	private String 	push_token;
	private String 	platform;
	private String 	manufacturer;
	private String 	mode;
	private String 	version;
	private Date 	created;
	private Date 	updated;
	
	public NotificationHandsetData()
	{
		this.handset_uid = "";
		this.push_token = "";
		this.platform = "";
		this.manufacturer = "";
		this.mode = "";
		this.version = "";
	}
	
	public void setHandsetID(String value)
	{
		this.handset_uid = value;
	}
	
	public String getHandsetID()
	{
		return this.handset_uid;
	}
	
	public void setPushToken(String value)
	{
		this.push_token = value;
	}
	
	public String getPushToken()
	{
		return this.push_token;
	}
	
	public void setManufacturer(String value)
	{
		this.manufacturer = value;
	}
	
	public String getManufacturer()
	{
		return this.manufacturer;
	}
	
	public void setPlatform(String value)
	{
		this.platform = value;
	}
	
	public String getPlatform()
	{
		return this.platform;
	}
	
	public void setVersion(String value)
	{
		this.version = value;
	}
	
	public String getVersion()
	{
		return this.version;
	}
	
	public void setMode(String value)
	{
		this.mode = value;
	}
	
	public String getMode()
	{
		return this.mode;
	}
	
	public void setCreated(String value)
	{
		try
		{
			// Converts whole seconds to milliseconds, so "60" gives 60000 ms after the epoch; text
			// that does not parse, including null, is caught and the earlier value stays.
			long timeStamp = Long.parseLong(value)*1000;
			this.created = new Date(timeStamp);					
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}
	
	public Date getCreated()
	{
		return this.created;
	}
	
	public void setUpdated(String value)
	{
		try
		{
			// Same seconds-to-milliseconds conversion and failure behaviour as setCreated.
			long timeStamp = Long.parseLong(value)*1000;
			this.updated = new Date(timeStamp);					
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}
	
	public Date getUpdated()
	{
		return this.updated;
	}

}
