/*
 * Wraps a remote device-access web API so that each method makes one blocking HTTP GET. Each
 * method builds a query URL from the scheme flag, SERVER_URL (WEB_URL for MyIP), an endpoint name
 * and URL-encoded arguments, and sends it with WebHandler.DoHttpGet. It then sorts the raw body
 * into an APIResponse by case-insensitive substring checks. The public fields are shared
 * configuration read on every call, so changing them between calls changes every later URL. Login
 * can overwrite SERVER_URL when the server answers with a redirect, and all calls made after that
 * on the same instance then go to the new server.
 */
package net.garnenix.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.garnenix.data.SimpleXMLParser;

/**
 * Apart from the public fields, nothing is kept between calls; every request method builds a fresh
 * APIResponse holding the request URL, the raw body, a success flag and either the raw body or a
 * fixed text as message.
 */
public class YoicsAPIHandler {	
	
	//Fields - Begin
	public boolean USE_SSL = false;
	/**
	 * Every constructor derives this from SERVER_URL by replacing "/api/" with "/", e.g.
	 * "host/web/api/" becomes "host/web/"; it is not recomputed when SERVER_URL changes later,
	 * including after a login redirect.
	 */
	public String WEB_URL = "";
	/**
	 * Host and path prefix without a scheme, ending in "/" because endpoint names such as
	 * "login.ashx" are appended directly; Login may overwrite it with a redirect target.
	 */
	public String SERVER_URL = "";
	public String API_KEY = "";
	/**
	 * Passed unchanged as the timeout argument of every DoHttpGet call.
	 */
	public int API_TIMEOUT = 10000;
	/**
	 * Sent unencoded as the apilevel parameter, only by Login and RegisterUser; it stays "14"
	 * unless the development constructor replaces it.
	 */
	public String API_LEVEL = "14";
	/**
	 * Chooses "&type=json" or "&type=xml" on every request, while the outcome checks below search
	 * the body for XML tags such as "<newdataset>".
	 */
	public boolean JSON = false;
	//Fields - End	

	//The last web request we did - may be useful
	public String LAST_REQUEST = ""; 
	//This is convenient but should be set to false in production code
	public boolean DEBUG_ENABLED = false;	 
	//Constructor - Begin
	//Public / Production
	public YoicsAPIHandler(String APIKey) { 
		// This constructor fixes the server path, forces SSL on and leaves API_LEVEL at its
		// default.
		API_KEY = APIKey;
		SERVER_URL = "api.service.example/web/api/";
		// replaceAll treats "/api/" as a regular expression, but it holds no special characters,
		// so it matches literally and every occurrence is replaced.
		WEB_URL = SERVER_URL.replaceAll("/api/", "/");
		USE_SSL = true;
	}
	
	//Public / Development
	public YoicsAPIHandler(String serverURL, String APIKey, boolean useSSL, String APILevel){
		// Every setting is caller-chosen here, including API_LEVEL, which the other two
		// constructors leave at "14".
		API_KEY = APIKey;
		SERVER_URL = serverURL;
		WEB_URL = SERVER_URL.replaceAll("/api/", "/");
		USE_SSL = useSSL;
		API_LEVEL = APILevel;
	}
	
	//Server URL only, no API key
	public YoicsAPIHandler(String ServerURL, boolean useSSL){ 
		// With an empty key, Login, RegisterUser, GetSecurityQuestion and RecoverPassword send
		// "key=" with nothing after it.
		API_KEY = "";
		SERVER_URL = ServerURL; 
		WEB_URL = SERVER_URL.replaceAll("/api/", "/");
		USE_SSL = useSSL;
	}
	
	/* Constructor - End*/
	
	//Encodes a value for use in a query string
	private static String encode(String value) {
		// String.valueOf turns null into the text "null", so a null argument is sent as that word
		// rather than left out; form encoding turns a space into "+" and "&" into "%26", so a
		// value cannot split the query.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not reached in practice; if it
			// were, the value would go out unencoded.
			return String.valueOf(value);
		}
	}
	
		
	//REST API - Begin
	// Get the server IP for the client
	public String MyIP(){
		// Stays null, and is returned that way, when the body is null or empty.
		String IP = null;
		// Built from WEB_URL, the path with "/api/" collapsed, unlike every other method, which
		// uses SERVER_URL.
		final String URL= (USE_SSL ? "https:" : "http:")+"//"+ WEB_URL +"MyIP.aspx";
		// retItem records the request and outcome only locally; the caller receives just the IP
		// string.
		APIResponse retItem = new APIResponse();	
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		if(retItem.response != null && retItem.response.length() > 0) {
			// Strips every space and line break so the value sits directly between its tags; the
			// alternation covers CRLF, CR and LF endings.
			String temp = retItem.response.replace(" ", "").trim().replaceAll("(\r\n|\r|\n|\n\r|\r|\n)", "");
			temp = temp.substring(temp.indexOf(">")+1);
			IP = temp.substring(0, temp.indexOf("<")); 
			retItem.status = true;
		} else
		{
			retItem.status = false;
			retItem.message = "Failed to get IP ";
		}
		return IP;
	}

	//Login - retItem.loginServerChange indicates whether the login server has changed
	public APIResponse Login(String username, String password, boolean hashed){		
		// The password goes out under auth when hashed is true and under pwd otherwise; the key
		// and credentials are encoded, API_LEVEL is not.
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"login.ashx"+"?key="+ encode(API_KEY) 
				+"&usr="+encode(username) + (hashed ? "&auth=" : "&pwd=") + encode(password)
				+"&apilevel=" + API_LEVEL + (JSON ? "&type=json" : "&type=xml");		
		
		// Only this first URL is recorded; a redirected retry does not update LAST_REQUEST.
		LAST_REQUEST = URL;
		
		APIResponse retItem = new APIResponse();	
		retItem.request = URL;
		retItem.status = false;
		// Set before the request so that a direct, non-redirected result reports the server it
		// used.
		retItem.loginServerURL = SERVER_URL;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		// Success needs a "<table>" element and no "<error>" anywhere; the raw body becomes the
		// message for the caller to parse.
		if(retItem.response.toLowerCase().contains("<table>") && !retItem.response.toLowerCase().contains("<error>")) {							
			retItem.status = true;
			retItem.message = retItem.response;
		}
		else if(retItem.response.toLowerCase().contains("loginredirect"))
		{					
			//The server sends the new login server in the message element
			int  start = retItem.response.toLowerCase().indexOf("<message>") + 9;
			// The 9 added to start is the length of "<message>"; indexes from the lower-cased copy
			// are applied to the original body, e.g. "<message>other/web/api/</message>" gives
			// start 9 and end 23, yielding "other/web/api/".
			int end = retItem.response.toLowerCase().indexOf("</message");
			// SERVER_URL changes on the instance itself, so this retry and all later calls go to
			// the redirected server even if the retry fails; WEB_URL keeps its old value.
			SERVER_URL = retItem.response.substring(start, end);
			// Rebuilds the same query against the new server; only one redirect is followed,
			// because the retry's body is not checked for loginredirect.
			URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"login.ashx"+"?key="+ encode(API_KEY) + "&usr="+ encode(username) + (hashed ? "&auth=" : "&pwd=") + encode(password)
				+"&apilevel=" + API_LEVEL + (JSON ? "&type=json" : "&type=xml");
			// A fresh APIResponse replaces the first, so the first request and its body are not
			// returned.
			retItem = new APIResponse();
			retItem.request = URL;
			retItem.status = false;		
			retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);				
			if(retItem.response.toLowerCase().contains("<table>") && !retItem.response.toLowerCase().contains("<error>")) {
				retItem.status = true;
				retItem.message = retItem.response;					
				// loginServerChange and loginServerURL are set only on this success path; a failed
				// retry returns an object with neither set.
				retItem.loginServerChange = true;
				retItem.loginServerURL = SERVER_URL;
			}
			else {
				retItem.status = false;
				retItem.message = "Failed login - check username and password";
			}				
		}
		else if(retItem.response.toLowerCase().contains("<error>")) 
		{
			retItem.status = false;
			retItem.message = "Failed login - check username and password";
		}
		// When no branch above matched, for example on an empty body, retItem keeps status false
		// and no message.
		return retItem;		
	}

	public APIResponse Logout(String token) {
		// Logout succeeds on any body containing "<newdataset>"; every other body, including an
		// empty one, reports failure with a fixed text.
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"logout.ashx";
		URL+="?token="+encode(token)+(JSON ? "&type=json" : "&type=xml");	
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		
		if(retItem.response.trim().toLowerCase().contains("<newdataset>")) {
			retItem.message = retItem.response;
			retItem.status = true;
		}		
		else { 
			retItem.status = false;
			retItem.message = "Failed to logout cleanly";
		}
		return retItem;
	}

	public APIResponse GetDevices(String token, Boolean mine, Boolean activeOnly, String filter) {		
		// Maps the three-argument form onto the four-flag one with friends = !mine, so true
		// requests whose=me and false requests whose=friends; whose=all is never sent this way.
		return GetDevices(token, mine, !mine, activeOnly, filter);
	}

	public APIResponse GetDevices(String token,Boolean mine, Boolean friends, Boolean activeOnly, String filter) {		
		String whose = "";
		// Both true gives all, friends alone gives friends, and every other combination, including
		// both false, falls back to me.
		if(mine && friends) whose = "&whose=all"; else if(friends) whose = "&whose=friends"; else whose = "&whose=me";		
		
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"getdevices.ashx";
		// filter is always sent, even when empty; activeOnly chooses state=active or state=all.
		URL+="?token="+encode(token)+"&filter="+encode(filter)+ whose + 
			(activeOnly ? "&state=active" : "&state=all") + (JSON ? "&type=json" : "&type=xml");	
		
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		
		// "<newdataset>" with its closing '>' does not match the self-closed empty form
		// "<newdataset/>", so an empty result falls to the next branch and is reported as a
		// failure with its own text.
		if(retItem.response.trim().toLowerCase().contains("<newdataset>")) {
			retItem.message = retItem.response;
			retItem.status = true;			
		} else if(retItem.response.toLowerCase().contains("<newdataset/>"))
		{
			retItem.status = false;
			retItem.message = "No devices avaiable";
		} else if(retItem.response.toLowerCase().contains("<error>"))
		{
			retItem.status = false;
			retItem.message = "Failed to get devices";
		}
		else {
			// Reached when the body has neither dataset form nor an error tag, e.g. an empty
			// string.
			retItem.status = false;
			retItem.message = "Failed to get a server response";
		}
		return retItem;
	}	

	public APIResponse GetConnection(String token, String deviceAddress) {		
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"connect.ashx";
		URL+="?token="+encode(token)+"&deviceaddress="+encode(deviceAddress)+ (JSON ? "&type=json" : "&type=xml");	
		
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		
		// Same classification order as GetDevices: data, then empty dataset, then error tag, then
		// anything else.
		if(retItem.response.trim().toLowerCase().contains("<newdataset>")) {
			retItem.message = retItem.response;
			retItem.status = true;			
		} else if(retItem.response.toLowerCase().contains("<newdataset/>"))
		{
			retItem.status = false;
			retItem.message = "No connection avaiable";
		} else if(retItem.response.toLowerCase().contains("<error>"))
		{
			retItem.status = false;
			retItem.message = "Failed to get connection";
		}
		else {
			retItem.status = false;
			retItem.message = "Failed to get a server response";
		}
		return retItem;
	}

	public APIResponse GetSharing(String token, String deviceAddress ) {		
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"getsharing.ashx";
		// The failure texts below match GetConnection's exactly, so a caller cannot tell the two
		// calls apart by message alone.
		URL+="?token="+encode(token)+"&deviceaddress="+encode(deviceAddress)+ (JSON ? "&type=json" : "&type=xml");	
		
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		
		if(retItem.response.trim().toLowerCase().contains("<newdataset>")) {
			retItem.message = retItem.response;
			retItem.status = true;			
		} else if(retItem.response.toLowerCase().contains("<newdataset/>"))
		{
			retItem.status = false;
			retItem.message = "No connection avaiable";
		} else if(retItem.response.toLowerCase().contains("<error>"))
		{
			retItem.status = false;
			retItem.message = "Failed to get connection";
		}
		else {
			retItem.status = false;
			retItem.message = "Failed to get a server response";
		}
		return retItem;
	}
	
	public APIResponse SetSharing(String token, String deviceAddress, String yoicsid, boolean state ) {		
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"sharing.ashx";
		
		// deviceAddress is sent twice, as deviceaddress and device, and yoicsid goes out as the
		// email parameter; state maps to on or off.
		URL+="?token="+encode(token)+"&deviceaddress="+encode(deviceAddress)
				+"&device="+encode(deviceAddress)
				+"&state="+(state ?"on" : "off")
				+"&email="+encode(yoicsid)
				+ (JSON ? "&type=json" : "&type=xml");	
		
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);		
		
		// Unlike the other dataset methods, the error tag is tested first here, so a body holding
		// both a dataset and an error counts as failure.
		if(retItem.response.toLowerCase().contains("<error>"))
		{
			retItem.status = false;
			retItem.message = "Failed to change sharing";
		} 
		else if(retItem.response.trim().toLowerCase().contains("<newdataset>")) 
		{
			retItem.message = retItem.response;
			retItem.status = true;			
		} else if(retItem.response.toLowerCase().contains("<newdataset/>"))
		{
			retItem.status = false;
			retItem.message = "No sharing avaiable";
		}
		else {
			retItem.status = false;
			retItem.message = "Failed to get a server response";
		}
		return retItem;
	}
	
	public APIResponse SetGuestAccess(String token, String deviceAddress, String yoicsid, String passcode, String expirationHours, boolean state ) {		
		String URL = (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +"sharing.ashx";
		
		// The code parameter is added only for a non-null, non-empty passcode; expirationHours is
		// passed through as text with no check on its value.
		URL+= "?token="+encode(token)+"&deviceaddress="+encode(deviceAddress)
				+"&guestpass=true"
				+"&expiration="+encode(expirationHours)
				+((passcode!=null && passcode.length() > 0) ? ("&code="+encode(passcode)) : "")
				+"&device="+encode(deviceAddress)
				+"&state="+(state ?"on" : "off")
				+"&email="+encode(yoicsid)
				+ (JSON ? "&type=json" : "&type=xml");	
		
		APIResponse retItem = new APIResponse();
		retItem.request = URL;
		retItem.status = false;
		retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);	
		
		// Here the dataset check comes before the error check, the reverse of SetSharing, so a
		// body with both counts as success.
		if(retItem.response.trim().toLowerCase().contains("<newdataset>")) {
			retItem.message = retItem.response;
			retItem.status = true;			
		} else if(retItem.response.toLowerCase().contains("<newdataset/>"))
		{
			retItem.status = false;
			retItem.message = "No sharing avaiable";
		} 
		else if(retItem.response.toLowerCase().contains("<error>"))
		{
			retItem.status = false;
			retItem.message = "Failed to change sharing";
		} 
		else {
			retItem.status = false;
			retItem.message = "Failed to get a server response";
		}
		return retItem;
	}	
	
	public APIResponse RegisterUser(String password,String email,String question, String answer, String firstname, String lastname, String countrycode)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user.ashx" +"?key="+ encode(API_KEY) 
		    		+"&pwd="+encode(password) 
		    		+ "&que="+encode(question)
		    		+"&ans="+encode(answer)
		    		+"&email="+encode(email)
		    		+"&first="+encode(firstname)
		    		+"&last="+encode(lastname)
		    		+"&country="+encode(countrycode)
		    		+ "&action=register"
		    		+ "&apilevel="+API_LEVEL
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    // A null body, or one matching no keyword, leaves status false and no message.
		    if(retItem.response != null) {
			    // The first keyword found decides: "duplicateemail" before the general "error",
			    // which comes before "ok", so a body containing both "error" and "ok" is a
			    // failure.
			    if(retItem.response.toLowerCase().contains("duplicateemail")) {
			    	retItem.message = "Your email is already registered at Yoics";		    	
			    }
			    else if(retItem.response.toLowerCase().contains("error")) {
			    	retItem.message = "Yoics was not able to register your account";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("ok")) {
			    	retItem.status = true;
			    	retItem.message = "Your account has been registered";			    	
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		// Any exception thrown above is caught and dropped, so the caller gets retItem as filled
		// so far and sees the same result as a plain failure.
		return retItem;
	}
	
	public APIResponse GetUpgradeFeatures(String token, String promotion, String bundle)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // promotion is left out entirely when null, while a null bundle is still sent, as the
		    // text "null" produced by encode.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user.ashx" 
		    		+ "?action=getupgradefeatures"
		    		+ "&token="+encode(token)
		    		+ (promotion!=null ? ("&promotion="+encode(promotion)) : "")
		    		+ "&bundle="+encode(bundle)
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Any "error" substring fails before the "<featureset>" test; on success the
			    // message is fixed text and the features stay only in response.
			    if(retItem.response.toLowerCase().contains("error")) {			    	
			    	retItem.message = "Failed to get upgrade features";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("<featureset>")) {
			    	retItem.status = true;
			    	retItem.message = "Upgrade features received";			    	
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse RegisterDevice(String token, String deviceaddress, String alias) {
		APIResponse retItem = new APIResponse();
		
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "device.ashx" 
		    		+"?token="+encode(token)
		    		+"&deviceaddress="+encode(deviceaddress)
		    		+"&alias="+encode(alias)
		    		+"&action=register"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Specific server codes are tested before the generic "error" so each keeps its
			    // own message; success needs a "<secret>" element in the body.
			    if(retItem.response.toLowerCase().contains("duplicatename")) {			    	
			    	retItem.message = "Device name is already used by this account";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("devicenotfound")) {			    	
			    	retItem.message = "The device is not active at Yoics";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("duplicateaddress")) {			    	
			    	retItem.message = "Device address is already registered";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("error")) {			    	
			    	retItem.message = "Yoics was not able to register your account";			    	
			    }
			    else if(retItem.response.toLowerCase().contains("<secret>")) {
			    	retItem.status = true;			    	
			    	retItem.message = "Your device has been registered";  	
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}

	public APIResponse DeleteDevice(String token, String deviceaddress) {
		APIResponse retItem = new APIResponse();
		
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "device.ashx" 
		    		+"?token="+encode(token)
		    		+"&deviceaddress="+encode(deviceaddress)		    		
		    		+"&action=delete"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // "deletefailed" is tested first; success needs the exact text
			    // "<status>ok</status>", and any other body leaves status false with no message.
			    if(retItem.response.toLowerCase().contains("deletefailed")) {			    	
			    	retItem.message = "The device was not deleted";			    	
			    }			    
			    else if(retItem.response.toLowerCase().contains("<status>ok</status>")) {
			    	retItem.message = "The device was deleted";
			    	retItem.status = true;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse RenameDevice(String token, String deviceaddress, String newName) {
		APIResponse retItem = new APIResponse();
		
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "device.ashx" 
		    		+"?token="+encode(token)
		    		+"&deviceaddress="+encode(deviceaddress)		    		
		    		+"&alias="+encode(newName)	    		
		    		+"&action=rename"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Same rule as DeleteDevice with "renamefailed" as the specific failure marker;
			    // unmatched bodies set no message.
			    if(retItem.response.toLowerCase().contains("renamefailed")) {			    	
			    	retItem.message = "The device was not renamed";			    	
			    }			    
			    else if(retItem.response.toLowerCase().contains("<status>ok</status>")) {
			    	retItem.message = "The device was renamed";
			    	retItem.status = true;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse ChangePassword(String token, String newPassword, String oldPassword)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user.ashx" 
		    		+ "?token="+encode(token)
		    		+ "&oldpassword="+encode(oldPassword)
		    		+ "&newpassword="+encode(newPassword)
		    		+ "&action=changepassword"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Only the exact "<status>ok</status>" text counts; every other non-null body,
			    // whatever its content, is reported as a failed change.
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "The password has been changed";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Password change failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	
	public APIResponse GetSecurityQuestion(String email)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user.ashx" 
		    		+ "?key="+encode(API_KEY)
		    		+ "&email="+encode(email)
		    		+ "&action=getsecurityquestion"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<passwordquestion>")) {			    	
			    	// On success the message is the question text that SimpleXMLParser.ParseItem
			    	// pulls from the body, not a fixed string.
			    	retItem.message = SimpleXMLParser.ParseItem(retItem.response, "passwordquestion");	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Get security question failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse RecoverPassword(String email, String answer, boolean skipEmail )
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user.ashx" 
		    		+ "?key="+encode(API_KEY)
		    		+ "&email="+encode(email)
		    		+ "&answer="+encode(answer)
		    		+ "&skipemail="+(skipEmail ? "yes" : "no")
		    		+ "&action=recoverpassword"
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // "<status>ok" without its closing tag is enough here; with skipEmail, success
			    // also needs a "<password>" element whose text becomes the message, and without
			    // skipEmail success carries an empty message.
			    if(retItem.response.toLowerCase().contains("<status>ok")) {			    	
			    	if(skipEmail && retItem.response.toLowerCase().contains("<password>")) {
			    		retItem.message = SimpleXMLParser.ParseItem(retItem.response, "password");
			    		retItem.status = true;
			    	} else if(!skipEmail) {			    		
			    		retItem.message = "";
			    		retItem.status = true;
			    	} 
			    	else {
			    		// The status was ok, but skipEmail was requested and the body held no
			    		// password element.
			    		retItem.message = "Password recover failed";				    
				    	retItem.status = false;
			    	}
			    }
			    else {			    	
			    	retItem.message = "Password recover failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse RegisterPushHandset(String yoicsid, String email, String push, String smtp, 
			String yoics_token, String push_token, String handset_uid, String platform, String manufacturer, String mode, String pushSystem, String version)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // This is a .php script under the same SERVER_URL; all twelve values are encoded, and
		    // null ones go out as "null".
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "register_handset.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&email="+encode(email)
		    		+ "&push="+encode(push)
		    		+ "&smtp="+encode(smtp)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&push_token="+encode(push_token)
		    		+ "&handset_uid="+encode(handset_uid)
		    		+ "&platform="+encode(platform)
		    		+ "&manufacturer="+encode(manufacturer)
		    		+ "&mode="+encode(mode)
		    		+ "&push_system="+encode(pushSystem)
		    		+ "&version="+encode(version)		    		
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {
			    	retItem.message = "Push has been registered";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Push registration failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse UnregisterPushHandset(String yoicsid, String push, String smtp, String yoics_token, String handset_uid)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // Sends a subset of the registration values to the matching unregister script; success
		    // again needs the exact ok status text.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "unregister_handset.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&push="+encode(push)
		    		+ "&smtp="+encode(smtp)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&handset_uid="+encode(handset_uid)
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "Push has been unregistered";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Push unregistration failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}	
	
	public APIResponse RegisterPushListener(String yoicsid, String device_address, String yoics_token, String handset_uid, boolean add)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // device_address goes out under the name device_uid, and add chooses action add or
		    // remove.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "register_listener.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&device_uid="+encode(device_address)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&handset_uid="+encode(handset_uid)
		    		+ "&action="+(add ? "add" : "remove")
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    String tmp = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);		    
		    retItem.response = tmp;
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "Listener has been registered";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Listener registration failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}	
	
	public APIResponse GetEvents(String yoicsid, String yoics_token, int offset, int batchSize )
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // offset and batch appear only when positive, e.g. offset 0 with batchSize 20 adds
		    // just "&batch=20" and leaves offset out.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "event_history.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&action=list"
		    		+ (offset > 0 ? ("&offset="+ offset) : "")
		    		+ (batchSize > 0 ? ("&batch="+ batchSize) : "")
		    		+ (JSON ? "&type=json" : "&type=xml");
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    
		    
			// A body matching none of the three checks leaves status false and no message.
			if(retItem.response.trim().toLowerCase().contains("<newdataset>") ) {			
				retItem.message = retItem.response;
				retItem.status = true;
			}
			else if(retItem.response.toLowerCase().contains("<newdataset/>"))
			{
				retItem.status = false;
				retItem.message = "No events avaiable";
			} 
			else if(retItem.response.toLowerCase().contains("<error>"))
			{
				retItem.status = false;
				retItem.message = "Failed to get events";
			}				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse DeleteEvent(String yoicsid, String yoics_token, String device_address, String timestamp, String action)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // action and timestamp are caller-supplied text, encoded and passed through without
		    // interpretation; device_address goes out as device_uid.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "event_history.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&timestamp="+encode(timestamp)
		    		+ "&device_uid="+encode(device_address)
		    		+ "&action="+encode(action)
		    		+ (JSON ? "&type=json" : "&type=xml");
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response =  WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "Event has been deleted";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Event delete failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse GetSettings(String yoicsid, String action, String yoics_token)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // action is sent to the server and reused in both failure texts, e.g. action "alerts"
		    // gives "No alerts avaiable" or "Failed to get alerts".
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user_settings.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&action="+encode(action)
		    		+ (JSON ? "&type=json" : "&type=xml");	
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response = WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    
			if(retItem.response.trim().toLowerCase().contains("<newdataset>") ) {			
				retItem.message = retItem.response;
				retItem.status = true;
			}
			else if(retItem.response.toLowerCase().contains("<newdataset/>"))
			{
				retItem.status = false;
				retItem.message = "No "+action+ " avaiable";
			} 
			else if(retItem.response.toLowerCase().contains("<error>"))
			{
				retItem.status = false;
				retItem.message = "Failed to get "+action;
			}				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse DeleteNotificationDevice(String yoicsid, String yoics_token, String device_address)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // Same script as GetSettings with a fixed deletedevice action; success needs the exact
		    // ok status text.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user_settings.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&device_uid="+encode(device_address)
		    		+ "&action=deletedevice"
		    		+ (JSON ? "&type=json" : "&type=xml");
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response =  WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "Device has been deleted";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Device delete failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse RenameNotificationDevice(String yoicsid, String yoics_token, String device_address, String device_name)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // device_name is encoded like the other values, so spaces and '&' in a new name
		    // survive the query string.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user_settings.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&device_uid="+encode(device_address)
		    		+ "&device_name="+encode(device_name)
		    		+ "&action=renamedevice"
		    		+ (JSON ? "&type=json" : "&type=xml");
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response =  WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    if(retItem.response.toLowerCase().contains("<status>ok</status>")) {			    	
			    	retItem.message = "Device has been renamed";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Device rename failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
	
	public APIResponse ProvisionStorage(String yoicsid, String yoics_token, String email)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    // create=1 and upgrade=1 are always sent along with action verifystorage.
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "user_settings.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&email="+encode(email)
		    		+ "&create=1&upgrade=1"
		    		+ "&action=verifystorage"
		    		+ (JSON ? "&type=json" : "&type=xml");
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response =  WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Success here is "<status>true</status>", not the ok form that the other status
			    // checks use.
			    if(retItem.response.toLowerCase().contains("<status>true</status>")) {			    	
			    	retItem.message = "Storage provisioning successful";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Storage provisioning failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}	
	
	public APIResponse GetEventCount(String yoicsid, String yoics_token)
	{
		APIResponse retItem = new APIResponse();
	
		try	{					
		    final String URL= (USE_SSL ? "https:" : "http:")+"//"+ SERVER_URL +  "event_history.php" 
		    		+ "?yoicsid="+encode(yoicsid)
		    		+ "&yoics_token="+encode(yoics_token)
		    		+ "&action=count"
		    		+ (JSON ? "&type=json" : "&type=xml");
		    
		    retItem.request = URL;
		    retItem.status = false;
		    retItem.response =  WebHandler.DoHttpGet(URL, this.API_TIMEOUT, false, DEBUG_ENABLED);
		    if(retItem.response != null) {
			    // Success needs the three tags next to each other with nothing between them, so
			    // whitespace between "<newdataset>" and "<table>" counts as failure; the count
			    // itself stays only in response.
			    if(retItem.response.toLowerCase().contains("<newdataset><table><events>")) {			    	
			    	retItem.message = "Storage provisioning successful";	
			    	retItem.status = true;
			    }
			    else {			    	
			    	retItem.message = "Storage provisioning failed";				    
			    	retItem.status = false;
			    }
		    }				
	    } 
	    catch(Exception e) {
	    	
	    }
		
		return retItem;
	}
}
