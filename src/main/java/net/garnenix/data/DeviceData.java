/*
 * Holds one device's details as strings, each starting as "", so the getters return non-null
 * values until a setter stores null. convertArray flattens a list of these into rows holding the
 * alias and the owner username.
 */
package net.garnenix.data;

import java.util.List;

public class DeviceData 
{
	private String  ownerusername;
	private String  devicetype;
	private String 	deviceaddress;
	private String 	devicealias;
	private String 	devicestate;
	private String 	manufacturer;
	private String 	servicetitle;
	private String  lastip;
	private String  lastinternalip;
	
	public DeviceData()
	{
		this.ownerusername = "";
		this.devicetype = "";
		this.deviceaddress = "";
		this.devicealias = "";
		this.devicestate = "";
		this.manufacturer = "";
		this.servicetitle = "";
		this.lastip = "";
		this.lastinternalip = "";
	}
	
	public void setOwnerUserName(String value)
	{
		this.ownerusername = value;
	}
	
	public String getOwnerUsername()
	{
		return this.ownerusername;
	}
	
	public void setDeviceType(String value)
	{
		this.devicetype = value;
	}
	
	public String getDeviceType()
	{
		return this.devicetype;
	}
	
	public void setDeviceAddress(String value)
	{
		this.deviceaddress = value;
	}
	
	public String getDeviceAddress()
	{
		return this.deviceaddress;
	}
	
	public void setDeviceAlias(String value)
	{
		this.devicealias = value;
	}
	
	public String getDeviceAlias()
	{
		return this.devicealias;
	}
	
	public void setDeviceState(String value)
	{
		this.devicestate = value;
	}
	
	public String getDeviceState()
	{
		return this.devicestate;
	}
	
	public void setManufacturer(String value)
	{
		this.manufacturer = value;
	}
	
	public String getManufacturer()
	{
		return this.manufacturer;
	}
	
	public void setServiceTitle(String value)
	{
		this.servicetitle = value;
	}
	
	public String getServiceTitle()
	{
		return this.servicetitle;
	}
	
	public void setLastIP(String value)
	{
		this.lastip = value;
	}
	
	public String getLastIP()
	{
		return this.lastip;
	}
	
	public void setLastInternalIP(String value)
	{
		this.lastinternalip = value;
	}
	
	public String getLastInternalIP()
	{
		return this.lastinternalip;
	}
	
	/**
	 * Convert a list of DeviceData to a 2D array holding the alias
	 * and the owner username of each device.
	 * 
	 * @param items the devices to convert
	 * @return String[][], or null on failure
	 */
	public static String[][] convertArray(List<DeviceData> items)	
	{
		// Any exception, including one from a null list, leaves the whole result null rather than
		// a partly filled array.
		String result[][] = null; 
		
		try
		{
			// Make a new array
			result = new String[items.size()][2];
			
			// Copy the data
			int i=0;
			// Row i holds the alias in column 0 and the owner username in column 1; for two
			// devices the result is 2 by 2, with result[1][0] the second device's alias. An empty
			// list gives an array with no rows, and a null entry throws on its getter, so the
			// method returns null.
			for(i=0; i<items.size(); i++)
			{
				// Get an item
				DeviceData item = items.get(i);
				
				// Copy its data
				result[i][0] = item.getDeviceAlias();
				result[i][1] = item.getOwnerUsername();
			}
		}
		catch (Exception e)
		{
			// Clear the result
			result = null;
		}
		
		// Either null or an array with one filled row per device.
		return result;
	}
}
