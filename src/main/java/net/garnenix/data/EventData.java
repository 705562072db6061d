/*
 * Holds one event: id, device uid, message, timestamp, status and type as strings that start as
 * "", plus delivered, created and updated times stored as Dates built from whole seconds since the
 * Unix epoch. The three Date fields stay null until a setter parses a value.
 */
package net.garnenix.data;

import java.util.Date;

public class EventData 
{
	private String 	id;
	private String 	device_uid;
	private String 	message;
	private String 	timestamp;
	private String 	status;
	private String 	type;
	private Date 	delivered;
	private Date 	created;
	private Date 	updated;
	
	public EventData()
	{
		this.id = "";
		this.device_uid = "";
		this.message = "";
		this.timestamp = "";
		this.status = "";
		this.type = "";
	}
	
	public void setId(String value)
	{
		this.id = value;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public void setDeviceUid(String value)
	{
		this.device_uid = value;
	}
	
	public String getDeviceUid()
	{
		return this.device_uid;
	}
	
	public void setMessage(String value)
	{
		this.message = value;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public void setTimestamp(String value)
	{
		// The timestamp is kept as raw text, unlike the three Date fields.
		this.timestamp = value;
	}
	
	public String getTimestamp()
	{
		return this.timestamp;
	}
	
	public void setStatus(String value)
	{
		this.status = value;
	}
	
	public String getStatus()
	{
		return this.status;
	}
	
	public void setType(String value)
	{
		this.type = value;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setDelivered(String value)
	{
		try
		{
			// Seconds become milliseconds: "1500000000" gives 1500000000000 ms. Text that is not a
			// whole number, or null, throws NumberFormatException, which is caught, so the field
			// keeps its earlier value.
			long timeStamp = Long.parseLong(value)*1000;
			this.delivered = new Date(timeStamp);					
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}
	
	public Date getDelivered()
	{
		return this.delivered;
	}
	
	public void setCreated(String value)
	{
		try
		{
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
