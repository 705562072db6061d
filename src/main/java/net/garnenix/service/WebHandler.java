/*
 * Runs simple HTTP requests and returns the response body as a string. GET uses the Apache client
 * with one timeout for both connect and read and makes up to two attempts, returning an empty
 * string on failure. POST and PUT use HttpURLConnection with a raw string body and return null on
 * any failure.
 */
package net.garnenix.service;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebHandler {
	/**
	 * These overloads set acceptXML and DEBUG_ENABLED to false when they are not given.
	 */
	public static String DoHttpGet(String URL,int timeout){
		return DoHttpGet(URL,timeout,false, false);
	}
	public static String DoHttpGet(String URL, int timeout, boolean acceptXML){
		return DoHttpGet(URL,timeout,acceptXML, false);
	}
	public static String DoHttpGet(String URL, int timeout, boolean acceptXML, boolean DEBUG_ENABLED){    	    	
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = timeout;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = timeout;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);        	
		InputStream is = null;
		String entityContents = "";
		// At most two attempts are made. A successful read breaks out at once, so the second try
		// happens only after an exception in the first.
		int retryCount = 2;
		while ((retryCount > 0) && (entityContents == "")){
			is = null;
			try {
				String tURL = URL.trim();
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet httpget = new HttpGet(tURL);            
				// XML Accept and Content-Type headers are added only when acceptXML is set.
				if ((acceptXML) == true) {
					httpget.addHeader("Accept", "application/xml");
					httpget.addHeader("Content-Type", "application/xml");
				}
				if (DEBUG_ENABLED){
					Log.v("GarneNix", "WebHandler.Request:" + tURL);
				}
				HttpResponse response = client.execute(httpget);
				HttpEntity SC_responseEntity = response.getEntity();
				is = SC_responseEntity.getContent();                
				StringBuffer respString = new StringBuffer();
				int len;
				// Each chunk of up to 1024 bytes is decoded with the platform default charset and
				// appended.
				byte[] data = new byte[1024];
				while ((len = is.read(data)) != -1) {
					respString.append(new String(data, 0, len));
				}
				entityContents = respString.toString();
				if (DEBUG_ENABLED){
					Log.v("GarneNix", "WebHandler.Response:" + entityContents);
				}
				break;
			} catch (Exception ex)	{
				if (DEBUG_ENABLED){
					System.out.println("Yoics API Exception (" + URL.trim() + ":" + timeout + "): " + ex.toString());
				}           	
			}
			retryCount--;
		}        	
		// is stays null when no attempt got a response body; the NullPointerException from close
		// is then caught here. Only the stream from the last attempt is closed.
		try{
			is.close();
		} catch (Exception ex) {	  	      	
		}            		
		// Returns an empty string, not null, when both attempts fail.
		return entityContents;
	}


	/*
	 * Bare bones HTTP POST implementation
	 */
	public static String DoHttpPost(String baseURL, String postData){

			// Stays null unless the whole body is read. An IOException from getInputStream, which
			// HttpURLConnection raises for HTTP error statuses, also yields null.
			String resp = null;
			try{
				URL url = new URL(baseURL);
				URLConnection connection = url.openConnection();
				HttpURLConnection httppost = (HttpURLConnection)connection;
				httppost.setDoInput(true);
				httppost.setDoOutput(true); 
				httppost.setRequestMethod("POST");
				httppost.setRequestProperty( "Accept", "application/xml;applicaton/json");
				httppost.setRequestProperty( "Content-Type", "application/xml;applicaton/json");
				DataOutputStream dos = new DataOutputStream(httppost.getOutputStream()); 
				// Sends postData in the platform default byte encoding; reading the input stream
				// below completes the request.
				dos.write(postData.getBytes());
				InputStream in = httppost.getInputStream();
				StringBuffer sb = new StringBuffer(); 
					try{
						int chr; 
						// Each byte read becomes one char, with no charset decoding.
						while ((chr = in.read()) != -1) 
						sb.append((char) chr);
						resp = sb.toString(); 
					} finally {
						in.close();
					}

			} catch (Exception ex){
				resp = null;
			}
			return resp;           
	}

	public static String DoHttpPut(String baseURL, String putData){

		// Same flow as DoHttpPost but with method PUT: the body is written, the reply is read byte
		// by byte, and null is returned on any exception.
		String resp = null;
		try{
			URL url = new URL(baseURL);
			URLConnection connection = url.openConnection();
			HttpURLConnection httppost = (HttpURLConnection)connection;
			httppost.setDoInput(true);
			httppost.setDoOutput(true); 
			httppost.setRequestMethod("PUT");
			httppost.setRequestProperty( "Accept", "application/xml;applicaton/json");
			httppost.setRequestProperty( "Content-Type", "application/xml;applicaton/json");
			DataOutputStream dos = new DataOutputStream(httppost.getOutputStream()); 
			dos.write(putData.getBytes());
			InputStream in = httppost.getInputStream();
			StringBuffer sb = new StringBuffer(); 
				try{
						int chr; 
						while ((chr = in.read()) != -1) 
						sb.append((char) chr);
						resp = sb.toString(); 
					} finally {
						in.close();
					}                

		} catch (Exception ex){
			resp = null;
		}
		return resp;           
}	
}
