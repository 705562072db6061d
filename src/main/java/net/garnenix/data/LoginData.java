/*
 * Holds the result of a login: user id, email, level, auth token, view states, features, password
 * hash, storage plan, secondary auth and the viewer and start limits, plus an array of per-service
 * records. Strings start as "", both limits start at 1, and the service array stays null until
 * setUserServices stores one. The limit setters take text and convert it to Integer.
 */
package net.garnenix.data;

public class LoginData 
{
	private String 				userid;
	private String 				email;
	private String 				userLevel;
	private String 				authToken;
	private Integer 			maxViewer;
	private Integer 			maxStart;
	private String 				view2x2State;
	private String 				view4x4State;
	private String 				features;
	private String 				passwordHash;
	private String 				storagePlan;
	private String				secondaryAuth;
	private UserServiceData[] 	services;
	
	public LoginData()
	{
		this.userid = "";
		this.email = "";
		this.userLevel = "";
		this.authToken = "";
		this.maxViewer = 1;
		this.maxStart = 1;
		this.view2x2State = "";
		this.view4x4State = "";
		this.features = "";
		this.passwordHash = "";
		this.storagePlan = "";
		this.secondaryAuth = "";
		this.services = null;
	}
	
	public void setUserId(String value)
	{
		this.userid = value;
	}
	
	public String getUserId()
	{
		return this.userid;
	}
	
	public void setEmail(String value)
	{
		this.email=value;
	}
	
	public String getEmail()
	{
		return this.email;
	}
	
	public void setUserLevel(String value)
	{
		this.userLevel=value;
	}
	
	public String getUserLevel()
	{
		return this.userLevel;
	}
	
	public String getSecondaryAuth()
	{
		return this.secondaryAuth;
	}
	
	public void setSecondaryAuth(String value)
	{
		this.secondaryAuth = value;
	}
	
	public String getStoragePlan()
	{
		return this.storagePlan;
	}
	
	public void setStoragePlan(String value)
	{
		this.storagePlan = value;
	}
	
	public void setAuthToken(String value)
	{
		this.authToken=value;
	}
	
	public String getAuthToken()
	{
		return this.authToken;
	}
	
	public void set2x2ViewState(String value)
	{
		this.view2x2State =value;
	}
	
	public String get2x2ViewState()
	{
		return this.view2x2State;
	}
	
	public void set4x4ViewState(String value)
	{
		this.view4x4State =value;
	}
	
	public String get4x4ViewState()
	{
		return this.view4x4State;
	}
	
	public void setMaxViewer(String value)
	{
		// Parses decimal text, so "4" gives 4; text that is not a valid int, including null,
		// throws NumberFormatException to the caller and the old value stays.
		this.maxViewer =new Integer(value);
	}
	
	public Integer getMaxViewer()
	{
		return this.maxViewer;
	}
	
	public void setMaxStart(String value)
	{
		// Same conversion and failure behaviour as setMaxViewer.
		this.maxStart =new Integer(value);
	}
	
	public Integer getMaxStart()
	{
		return this.maxStart;
	}

	public void setFeatures(String value)
	{
		this.features = value;
	}
	
	public String getFeatures()
	{
		return this.features;
	}
	
	public void setPasswordHash(String value)
	{
		this.passwordHash = value;
	}
	
	public String getPasswordHash()
	{
		return this.passwordHash;
	}
	
	public void setUserServices(UserServiceData[] items)
	{
		// Stores the given array reference; getUserServices returns that same array.
		this.services = items;
	}
	
	public UserServiceData[] getUserServices()
	{
		return this.services;
	}
}
