/*
 * Holds one remote call's outcome, raw body and login server URL, and pulls out the error
 * element's text.
 */
package net.garnenix.service;

public class APIResponse
{
	public boolean status = false;
	public String message = "";
	public String response = "";
	public String request = "";
	public boolean loginServerChange = false;
	public String loginServerURL = "";
    
	/**
	 * Returns the text between the error tags of the response, or null if it cannot be extracted.
	 */
	public String parseErrorCode(){
		String s = null;
		try{
			// Adding 7 skips the "<error>" tag; a missing tag makes substring throw, so null is
			// returned.
			int sTag = response.indexOf("<error>") + 7;
			int eTag = response.indexOf("</error>");
			s = response.substring(sTag,eTag);
		}catch (Exception e){
		}
		return s;
	}

}
