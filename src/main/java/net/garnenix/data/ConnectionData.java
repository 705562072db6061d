/*
 * Holds one connection record: a device address, server, stream scheme and URI, URL, state string
 * and request time, filled through setters and read back through getters. All string fields start
 * as null; getURL alone turns null into an empty string, and setRequestTime turns text into a
 * Date.
 */
package net.garnenix.data;

import java.util.Date;

public class ConnectionData 
{
	private String 	deviceaddress;
	private String 	server;
	private String  streamScheme;
	private String  streamURI;
	private String 	url;
	private String 	state;
	private Date 	requested;
	
	public ConnectionData()
	{
	
	}
	
	public void setState(String value)
	{
		this.state = value;
	}
	
	public String getState()
	{
		return this.state;
	}
	
	public void setDeviceAddress(String value)
	{
		this.deviceaddress = value;
	}
	
	public String getDeviceAddress()
	{
		return this.deviceaddress;
	}
		
	public void setServer(String value)
	{
		this.server = value;
	}
	
	public String getServer()
	{
		return this.server;
	}
	
	public void setURL(String value)
	{
		this.url = value;
	}
	
	/**
	 * Never returns null: an unset URL comes back as "".
	 */
	public String getURL()
	{
		String value = "";
		
		if(this.url!=null) { value = this.url; }
		
		return value;
	}
	
	public void setStreamURI(String value)
	{
		this.streamURI = value;
	}
	
	public String getStreamURI()
	{
		return this.streamURI;
	}
	
	public void setStreamScheme(String value)
	{
		this.streamScheme = value;
	}
	
	public String getStreamScheme()
	{
		return this.streamScheme;
	}
	
	/**
	 * True only when both the scheme and the URI are non-null; an empty string still counts as
	 * set.
	 */
	public boolean isStreamer()
	{
		boolean value = false;;
		
		if(streamScheme != null && streamURI !=null) { value = true; }
		
		return value;
	}
	
	public void setRequestTime(String value)
	{
		// Fall back to the current time when the value can't be parsed
		try { this.requested = new Date(Date.parse(value)); } catch (Exception e) { this.requested = new Date(); }
	}
	
	public Date getRequestTime()
	{
		return this.requested;
	}
}
