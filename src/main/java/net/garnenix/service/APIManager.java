/*
 * Wraps each remote account, device, sharing and upgrade call in a retry loop around a new
 * YoicsAPIHandler, copying in the JSON flag and, for some calls, the timeout. An attempt fails
 * when the handler returns null, a false status or an empty body. On failure the loop sleeps
 * mRetryInterval and tries again, up to mAPIRetryCount attempts, and sets mRetryAttempted. A
 * successful body goes to lastResponse, and list and login bodies are parsed as XML by a matching
 * data handler. login or loginHash set mToken and mServer, which token-based calls then send and
 * logout clears. Any exception is swallowed and becomes null or false.
 */
package net.garnenix.service;

import android.util.Xml;

import java.util.Hashtable;
import java.util.List;

import net.garnenix.data.DeviceData;
import net.garnenix.data.DeviceDataHandler;
import net.garnenix.data.LoginData;
import net.garnenix.data.LoginDataHandler;
import net.garnenix.data.ShareData;
import net.garnenix.data.ShareDataHandler;
import net.garnenix.data.UpgradeData;
import net.garnenix.data.UpgradeDataHandler;

public class APIManager
{
	/**
	 * Delay in milliseconds slept after every failed attempt, including the last one.
	 */
	private int mRetryInterval = 2000;
	private String mServer;
	private String mToken;
	/**
	 * Reset to false when each call starts and set after any failed attempt, so getRetryStatus
	 * reflects only the most recent call.
	 */
	private boolean mRetryAttempted = false;
	/**
	 * Filled once per instance from getGuestExpiration; guest looks up its expiration labels here.
	 */
	private Hashtable mGuestExpiration = null;
	
	//Public properties
	public boolean USE_SSL = false;
	public String WEB_URL = "";
	public String SERVER_URL = "";
	public String API_KEY="";
	public String API_LEVEL="";
	public int API_TIMEOUT = 30000;
	/**
	 * Raw body of the last successful call, except that MyIP writes a retry note here when an
	 * attempt fails.
	 */
	public String lastResponse;
	public boolean DEBUG_ENABLED = false;
	public boolean JSON = false;
	/**
	 * Overwritten by every attempt, so after a total failure it holds the last failed or null
	 * result.
	 */
	public APIResponse LastAPIResponse;
	
	/**
	 * Total attempts, not extra retries: 2 means at most two calls. A value of 0 or less skips the
	 * loop, and the method returns its failure value without calling the server; the constructors
	 * always overwrite this default.
	 */
	private int mAPIRetryCount = 2;

	
	/**
	 * No token is set here, so token-based calls send null until login or loginHash succeeds.
	 */
	public APIManager(String serverURL, String APIKey, boolean useSSL, int TryCount, String APILevel)
	{
		API_KEY = APIKey;
		SERVER_URL = serverURL;
		// For example "host/api/" becomes "host/"; a URL without "/api/" is left unchanged.
		WEB_URL = SERVER_URL.replaceAll("/api/", "/");
		USE_SSL=useSSL;
		mServer=serverURL;
		mGuestExpiration = getGuestExpiration();
		mAPIRetryCount = TryCount;
		API_LEVEL = APILevel;
	}


	/**
	 * Setting mToken directly lets token-based calls run without calling login first.
	 */
	public APIManager(String serverURL, String APIKey, boolean useSSL, String token, int RetryCount, String APILevel)
	{
		API_KEY = APIKey;
		SERVER_URL = serverURL;
		WEB_URL = SERVER_URL.replaceAll("/api/", "/");
		USE_SSL=useSSL;
		mToken = token;
		mServer = serverURL;
		mGuestExpiration = getGuestExpiration();
		mAPIRetryCount = RetryCount;
		API_LEVEL = APILevel;
	}
	
	/**
	 * Maps each display label to the code string that guest sends for it.
	 */
	public static Hashtable getGuestExpiration()
	{
		Hashtable eList = new Hashtable();
		eList.put("Until Deleted", "*");
		eList.put("One Time", "0");
		eList.put("One Hour", "1");
		eList.put("One Day", "24");
		eList.put("One Week", "168");
		eList.put("30 Days", "720");

		return eList;
	}
	
	/**
	 * Returns the six labels in the Hashtable's iteration order, which is not the order they were
	 * put in. The null result only occurs for an empty table, which the fixed entries rule out.
	 */
	public static String[] getGuestExpirationList()
	{
		Hashtable eList = getGuestExpiration();
		
		String[] retItem=null;
		if(eList != null && eList.size()>0) {
			retItem = new String[eList.size()];
			eList.keySet().toArray(retItem);
		}
		return retItem;
	}
	
	public String getToken() {
		return mToken;
	}
	
	public boolean getRetryStatus() {
		return mRetryAttempted;
	}
	
	public String getServer() {
		return mServer;
	}
	
	//Service Calls	
	public String MyIP()
	{
		String url = (USE_SSL ? "https:" : "http:") + "//" + WEB_URL + "MyIP.aspx";
		
		APIResponse resp = new APIResponse();
		mRetryAttempted=false;
		for (int i=0;i<mAPIRetryCount;i++)
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			String response = api.MyIP();
			
			if(response != null && response.length()>0)
			{
				//Valid Public IP?
				String[] items = response.split("\\.");
        		if(items.length>3)
        		{
        			return response;
        		}
			}
			
			//Problem with call Retry
			try  {
				Thread.sleep(mRetryInterval);
				
			}catch(Exception ex) {}
			
			lastResponse = "MyIP retry atempted after no response";
			mRetryAttempted=true;
		}
		
		// resp is never filled in by the loop, so its status stays false and null is returned
		// after every attempt has failed.
		if(resp.status)
		{
			return resp.response;
		}else{
			return null;
		}
	}
	
	public boolean registerUser(String password, String email, String question, String answer, String firstname, String lastname, String countrycode)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// Every field except countrycode goes through SimpleEncoder.ConvertToHex.
				LastAPIResponse = api.RegisterUser(SimpleEncoder.ConvertToHex(password), SimpleEncoder.ConvertToHex(email), SimpleEncoder.ConvertToHex(question), SimpleEncoder.ConvertToHex(answer), SimpleEncoder.ConvertToHex(firstname), SimpleEncoder.ConvertToHex(lastname), countrycode);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						// Because the sleep also follows the final attempt, two failed attempts
						// take about 4 s plus call time before returning false.
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					// A false status is retried above, so this branch always returns true.
					return LastAPIResponse.status;
				}
			}
			
			// Reached only when every attempt failed.
			return false;
		}catch (Exception ex)
		{
			return false;
		}
	}
	
	public boolean registerDevice(String deviceaddress, String alias)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON=JSON;
			// Only some calls copy the timeout; the rest leave the handler's own timeout setting
			// in place.
			api.API_TIMEOUT = API_TIMEOUT;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.RegisterDevice(mToken, deviceaddress, SimpleEncoder.ConvertToHex(alias));
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					return LastAPIResponse.status;
				}
			}
			
			return false;
		}catch (Exception ex)
		{
			return false;
		}
	}
	
	
	public boolean deleteDevice(String deviceaddress)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON=JSON;
			api.API_TIMEOUT = API_TIMEOUT;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.DeleteDevice(mToken, deviceaddress);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					return LastAPIResponse.status;
				}
			}
			
			return false;
		}catch (Exception ex)
		{
			return false;
		}
	}
	
	public boolean renameDevice(String deviceaddress, String newName)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			api.API_TIMEOUT = API_TIMEOUT;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.RenameDevice(mToken, deviceaddress, SimpleEncoder.ConvertToHex(newName));
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					return LastAPIResponse.status;
				}
			}
			
			return false;
		}catch (Exception ex)
		{
			return false;
		}
	}
	
	public LoginData login(String username, String password)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			api.API_TIMEOUT = API_TIMEOUT;
			
			LastAPIResponse = new APIResponse();
			mRetryAttempted = false;
			
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// The plain password is encoded here and the flag is false, in contrast to
				// loginHash.
				LastAPIResponse =  api.Login(SimpleEncoder.ConvertToHex(username), SimpleEncoder.ConvertToHex(password), false);
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					//Server Data Available?
					LoginDataHandler myHandler = new LoginDataHandler();
					// A malformed body makes parsing throw, which the outer catch turns into null
					// without any further attempts.
					Xml.parse(LastAPIResponse.response, myHandler);
					
					LoginData DS = myHandler.getLoginData();
					// Later token-based calls send this token; if the parsed data has no token,
					// they send whatever getAuthToken returns.
					mToken = DS.getAuthToken();
					// Only mServer and getServer pick up the login server URL; every later handler
					// is still built from SERVER_URL.
					mServer = LastAPIResponse.loginServerURL;			
					return DS;
				}
			}							
		}catch (Exception ex){
			
		}
		
		return null;
	}

	public LoginData loginHash(String username, String passwordHash)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// The hash is passed without encoding and with the flag set to true.
				LastAPIResponse = api.Login(SimpleEncoder.ConvertToHex(username), passwordHash, true);
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;					
					//Server Data Available?
					LoginDataHandler myHandler = new LoginDataHandler();
					Xml.parse(LastAPIResponse.response, myHandler);
					
					LoginData DS = myHandler.getLoginData();
					mToken = DS.getAuthToken();
					mServer = LastAPIResponse.loginServerURL;			
					return DS;
				}
			}
			
			return null;
		}catch (Exception ex)
		{
			return null;
		}	
	}	
	
	public List<DeviceData> getDevices(Boolean mine, Boolean friends, Boolean activeOnly, String filter)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// The filter and the flags go through unencoded, along with the token saved at
				// login.
				LastAPIResponse = api.GetDevices(mToken, mine, friends, activeOnly, filter);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					DeviceDataHandler myHandler = new DeviceDataHandler();
					Xml.parse(LastAPIResponse.response, myHandler);
					// Returns the list built by DeviceDataHandler from the XML body.
					return myHandler.getData();
				}
			}
		}catch (Exception ex)
		{
	
		}
		
		return null;
	}
	
	public List<ShareData> getSharing(String deviceAddress)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.GetSharing(mToken, deviceAddress);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					ShareDataHandler myHandler = new ShareDataHandler();
					Xml.parse(LastAPIResponse.response, myHandler);
					return myHandler.getData();
				}
			}
		}catch (Exception ex)
		{

		}
		
		return null;
	}
	
	public boolean share(String deviceAddress, String email, boolean state)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.SetSharing(mToken, deviceAddress, email, state);

				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					// Any non-empty response with a true status counts as success; the body itself
					// is not inspected.
					return true;
				}
			}
		}catch (Exception ex)
		{
			return false;
		}
		
		return false;
	}	
	
	public boolean guest(String deviceAddress, String email, String expiration, String passCode, boolean state)
	{		
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			String eTmp = expiration;
			if (eTmp == null || eTmp.length() == 0) {eTmp = "Until Deleted";}
			// A missing expiration defaults to "Until Deleted". An unknown label makes get return
			// null, so toString throws and the catch returns false.
			String eCode = mGuestExpiration.get(eTmp).toString();
		
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.SetGuestAccess(mToken, deviceAddress, email, passCode, eCode, state);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					return true;
				}
			}
		}catch (Exception ex)
		{
			return false;
		}
		
		return false;
	}	
	
	public void logout()
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.Logout(mToken);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					// Clearing these only after a successful response means a failed logout leaves
					// the session usable.
					mToken = null;
					mServer = null;
					return;
				}
			}
		}catch (Exception ex)	{}
	}
	
	public boolean changePassword(String newPassword, String oldPassword)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.ChangePassword(mToken, SimpleEncoder.ConvertToHex(newPassword),SimpleEncoder.ConvertToHex(oldPassword));

				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					return true;
				}
			}
		}catch (Exception ex)
		{
			return false;
		}
		
		return false;
	}
	
	public String getSecurityQuestion(String email)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.GetSecurityQuestion(SimpleEncoder.ConvertToHex(email));

				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					// Returns the response's message field rather than the body; the status check
					// always passes here because false statuses were retried.
					if (LastAPIResponse.status) { return LastAPIResponse.message; }
				}
			}
		}catch (Exception ex)	{}
		return null;
	}
		
	public String recoverPassword(String email, String answer)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// With the flag true, the message is returned to the caller;
				// recoverPasswordWithEmail sends false and returns only a boolean.
				LastAPIResponse = api.RecoverPassword(SimpleEncoder.ConvertToHex(email), SimpleEncoder.ConvertToHex(answer), true);

				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;					
					if (LastAPIResponse.status) { return LastAPIResponse.message; }
				}
			}
		}catch (Exception ex)	{}
		return null;
	}
	
	public boolean recoverPasswordWithEmail(String email, String answer)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				LastAPIResponse = api.RecoverPassword(SimpleEncoder.ConvertToHex(email), SimpleEncoder.ConvertToHex(answer), false);

				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;					
					if (LastAPIResponse.status) { return true; }
				}
			}
		}catch (Exception ex)	{}
		return false;
	}
	
	public UpgradeData getUpgradeFeatures(String promotion, String service)
	{
		try
		{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON;
			api.API_TIMEOUT = API_TIMEOUT;
			
			mRetryAttempted = false;
			for (int i=0;i<mAPIRetryCount;i++)
			{
				// The promotion is encoded, but service goes through as given.
				LastAPIResponse = api.GetUpgradeFeatures(mToken, SimpleEncoder.ConvertToHex(promotion), service);
				
				//Problem with call Retry
				if(LastAPIResponse == null || !LastAPIResponse.status || LastAPIResponse.response.length()==0)
				{
					//Wait then Retry
					try  {
						Thread.sleep(mRetryInterval);
						
					}catch(Exception ex) {}
					
					mRetryAttempted=true;
				}else{
					lastResponse = LastAPIResponse.response;
					UpgradeDataHandler myHandler = new UpgradeDataHandler();
					Xml.parse(LastAPIResponse.response, myHandler);
					return myHandler.getUpgradeData();
				}
			}
		}catch (Exception ex)	{}
		return null;
	}
}
