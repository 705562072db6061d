/*
 * Wraps a server API for push-notification registration, event queries and device management on an
 * Android device. A caller picks GCM or JPush with setGCMNotification or setJPushNotification,
 * then calls registerWithPushSystem. registerNotificationAsync takes a registration ID and sends
 * it to the server on a background thread. Every server method builds a new YoicsAPIHandler from
 * the same URL, key, SSL and API level fields, and copies the JSON flag onto it. Each method
 * stores the reply in LastAPIResponse and its body in lastResponse, and reports failure only as
 * false, null or -1.
 */
package net.garnenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import net.garnenix.data.EventData;
import net.garnenix.data.EventDataHandler;
import net.garnenix.data.NotificationHandsetData;
import net.garnenix.data.NotificationHandsetDataHandler;
import net.garnenix.data.NotificationListenerData;
import net.garnenix.data.NotificationListenerDataHandler;
import net.garnenix.data.NotificationSettingsData;
import net.garnenix.data.NotificationSettingsDataHandler;

public class NotificationAPIManager {
	/* Used to tell the world that we registered */
	public static final String NOTIFICATION_REGISTRATION_DONE = "net.yoics.service.NotificationRegistered";
	public static final String NOTIFICATION_RECEIVED = "net.yoics.service.NotificationReceived";

	/**
	 * Values held by mPushSystem. registerWithPushSystem branches on them, and
	 * registerNotificationAsync passes the value to the server as the push system name.
	 */
	public final String GCM = "GCM";
	public final String JPUSH = "JPUSH";

	private String mYoicsID;
	private String mEmail;
	/**
	 * Body of the latest non-null server reply; it is left unchanged when a call throws or gets a
	 * null reply.
	 */
	public String lastResponse;
	private String mToken;
	private String mServer;
	private String mPushDomain;
	private String mPushSystem;
	private String mRegID;
	private String mGCMRegistrationIntent;
	private BroadcastReceiver mReceiver;
	private String mGCMSender;
	/**
	 * Whole reply of the latest server call whose request returned; it becomes null when the
	 * handler returns null.
	 */
	public APIResponse LastAPIResponse;

	public boolean USE_SSL = false;
	public String WEB_URL = "";
	public String SERVER_URL = "";
	public String API_KEY = "";
	public String API_LEVEL = "";
	public int API_TIMEOUT = 30000;
	/**
	 * Copied onto each new YoicsAPIHandler just before its request, so a change takes effect on
	 * the next call.
	 */
	public boolean JSON = false;
	public String ANDROID_ID = "";

	private Context mContext;

	/**
	 * Task for the current JPush broadcast or server registration, cleared in onPostExecute once
	 * it finishes. A new call overwrites the reference without stopping a task that is still
	 * running.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Stores the account ID, email, session token and server settings that every later request
	 * uses; the server URL goes into both SERVER_URL and mServer. ANDROID_ID is read once here and
	 * then sent with handset and listener calls.
	 */
	public NotificationAPIManager(String yoicsid, String email, String serverURL, String APIKey, boolean useSSL, String token, Context context, String APILevel){
		/*
		 * Initialise values
		 */		
		API_KEY = APIKey;
		SERVER_URL = serverURL;
		USE_SSL = useSSL;
		mToken = token;
		mServer = serverURL;
		mYoicsID = yoicsid;
		mEmail = email;
		mContext = context;
		API_LEVEL = APILevel;
		ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}

	/*
	 * Use this method to register with Google Cloud Messaging
	 */
	public void setGCMNotification(String senderID, String pushDomain, BroadcastReceiver receiver, String registrationIntent){
		// Only stores settings; GCM is not contacted until registerWithPushSystem, which needs the
		// receiver, intent action and sender set here.
		mPushDomain = pushDomain;
		mPushSystem = GCM;
		mReceiver = receiver;
		mGCMSender = senderID;
		mGCMRegistrationIntent = registrationIntent;

		// Persisted under GCM_SENDER_ID in "GarneNixPreferences" so the value outlives this
		// instance.
		setSenderID(mGCMSender);
	}

	private void setSenderID(String sender){
		SharedPreferences settings = mContext.getSharedPreferences("GarneNixPreferences", 0);
		UtilitiesHelper.savePreference("GCM_SENDER_ID", sender, settings);
	}

	/*
	 * Use this method to register with the JPush server
	 */
	public void setJPushNotification(String pushDomain){
		// As with GCM, only the mode is set here; registerWithPushSystem does the JPush setup.
		mPushDomain = pushDomain;
		mPushSystem = JPUSH;
	}

	public String getRegistrationID(){
		return mRegID;
	}

	/**
	 * Returns false on every path, so the return value carries no outcome. If neither mode was
	 * set, nothing happens. For JPush the ID is read at once and broadcast. For GCM, mRegID holds
	 * whatever ID GCMRegistrar reports right after the unregister call.
	 */
	public boolean registerWithPushSystem(){
		/* Registers or re-registers with Google Cloud Messaging */
		if (mPushSystem == GCM){		
			GCMRegistrar.checkDevice(mContext);
			GCMRegistrar.checkManifest(mContext);
			// Registers mReceiver for the action given to setGCMNotification; this runs again on
			// each call.
			mContext.registerReceiver(mReceiver, new IntentFilter(mGCMRegistrationIntent));
			String regIdTemp = GCMRegistrar.getRegistrationId(mContext);
			// A stored registration is dropped first. unregister runs in the background, so the old
			// ID may still be read afterwards: register is called after a drop or when no ID is read.
			if (regIdTemp.length() > 0) {
				GCMRegistrar.unregister(mContext);
			}
			mRegID = GCMRegistrar.getRegistrationId(mContext);
			if (mRegID.equals("") || regIdTemp.length() > 0) {
				GCMRegistrar.register(mContext, mGCMSender);	
			} 
		} else if (mPushSystem == JPUSH){ 
			JPushWrapper jpw = new JPushWrapper();
			jpw.setup(mContext, true);
			mRegID = jpw.getRegistrationID();		

			//broadcast the Intent.

			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Runs on the background thread, and any exception from the broadcast is
						// ignored.
						NotificationAPIManager.broadcastRegistrationID(mContext, mRegID);  
					} catch (Exception e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);        			


		}

		return false;  
	}

	/**
	 * Static, so code without a manager instance can announce an ID. setPackage limits delivery to
	 * receivers in this app's own package.
	 */
	public static void broadcastRegistrationID(Context context, String regid){
		/* Broadcast the result */
		Intent i = new Intent(NOTIFICATION_REGISTRATION_DONE);
		i.setPackage(context.getPackageName());
		i.putExtra("registrationid", regid);
		context.sendBroadcast(i);	
	}

	/**
	 * Sends the ID to the server with push on and SMTP off. Nothing is sent when the token or
	 * account ID is null, and errors are dropped, so the caller gets no signal in either case.
	 */
	public void registerNotificationAsync(String regid){
		mRegID = regid;
		/* Registers the Android device with the yoics server and sets up push notification */
		mRegisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{          					
					if ((mToken == null) || (mYoicsID == null)) {
						return null;
					}
					registerNotification(true, false, mRegID, mPushDomain, mPushSystem, mContext);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mRegisterTask = null;
			}

		};

		mRegisterTask.execute(null, null, null);    	
	}


	/**
	 * Returns true for any non-null reply, whatever its content, and false on a null reply or any
	 * exception. The account ID and email are sent as Base64 of their UTF-8 bytes, and the push
	 * and SMTP flags become "yes" or "no". A null mYoicsID or mEmail throws inside the try and
	 * gives false.
	 */
	public boolean registerNotification(boolean push, boolean smtp, String push_token, String mode, String pushSystem, Context context){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse=api.RegisterPushHandset(
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					Base64.encodeBytes(mEmail.getBytes("UTF-8")),
					(push?"yes":"no"),
					(smtp?"yes":"no"),
					mToken,
					push_token,
					ANDROID_ID,
					"android",
					Build.MANUFACTURER,
					mode,
					pushSystem,
					Build.VERSION.SDK
					);			
			if (LastAPIResponse != null){
				lastResponse = LastAPIResponse.response;
				return true;
			}
		} catch (Exception e) {};		

		return false;        
	}

	/**
	 * Same reply rule as registerNotification; only the account ID is Base64-encoded, and the
	 * handset is identified by ANDROID_ID.
	 */
	public boolean unregisterNotification(boolean push, boolean smtp, Context context){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse=api.UnregisterPushHandset(
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					(push?"yes":"no"),
					(smtp?"yes":"no"),
					mToken,
					ANDROID_ID
					);

			if (LastAPIResponse != null){
				lastResponse = LastAPIResponse.response;
				return true;		
			}
		}catch(Exception e){
		}
		
		return false;		
	}

	/**
	 * add is passed straight to the server call for device_address. A true result means a reply
	 * arrived, not that the change took effect.
	 */
	public boolean registerListener(String device_address, boolean add, Context context){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse=api.RegisterPushListener(
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					device_address,
					mToken,
					ANDROID_ID,
					add
					);

			if (LastAPIResponse != null){
				lastResponse = LastAPIResponse.response;
				return true;		
			}
		}catch(Exception e){
		}
		
		return false;			
	}

	/**
	 * Fetches with page and batch size both 0 and parses the XML reply with EventDataHandler.
	 * Returns null on a null reply, a parse error or any other exception, so callers must treat
	 * null as failure.
	 */
	public List<EventData> getEvents(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetEvents(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					0,
					0
					);
			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				EventDataHandler myHandler = new EventDataHandler();
				Xml.parse(LastAPIResponse.response, myHandler);
				return myHandler.getData();
			}
		}catch(Exception ex){	
		}
		return null;
	}

	/**
	 * Same as getEvents() except that pageNum and batchSize go to the server unchanged.
	 */
	public List<EventData> getEvents(int pageNum, int batchSize){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetEvents(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					pageNum,
					batchSize
					);
			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				EventDataHandler myHandler = new EventDataHandler();
				Xml.parse(LastAPIResponse.response, myHandler);
				return myHandler.getData();
			}
		}catch(Exception ex){	
		}
		return null;
	}

	/**
	 * getSettings, getHandsets and getListeners send the same GetSettings request. They differ
	 * only in the section name ("settings", "handsets", "listeners") and in the XML handler that
	 * parses the reply.
	 */
	public List<NotificationSettingsData> getSettings(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetSettings(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					"settings",
					mToken
					);
			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				NotificationSettingsDataHandler myHandler = new NotificationSettingsDataHandler();
				Xml.parse(LastAPIResponse.response, myHandler);
				return myHandler.getData();
			}
		} catch (Exception ex){}
		return null;
	}

	public List<NotificationHandsetData> getHandsets(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetSettings(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					"handsets",
					mToken
					);
			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				NotificationHandsetDataHandler myHandler = new NotificationHandsetDataHandler();
				Xml.parse(LastAPIResponse.response, myHandler);				
				return myHandler.getData();				
			}
		} catch (Exception ex){}
		return null;
	}

	public List<NotificationListenerData> getListeners(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetSettings(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					"listeners",
					mToken
					);
			if (LastAPIResponse != null) {				
				lastResponse = LastAPIResponse.response;
				NotificationListenerDataHandler myHandler = new NotificationListenerDataHandler();
				Xml.parse(LastAPIResponse.response, myHandler);
				return myHandler.getData();
			}
		} catch (Exception ex){}
		return null;
	}	

	/**
	 * The event is identified by device address, timestamp and action, all passed as given; true
	 * only means a reply arrived.
	 */
	public boolean deleteEvent(String device_address, String timestamp, String action){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.DeleteEvent(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					device_address,
					timestamp,
					action
					);			
			
			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				return true;
			}
		} catch (Exception ex){}
		return false;     
	}

	public boolean deleteDevice(String device_address){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.DeleteNotificationDevice(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					device_address
					);			

			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				return true;
			}
		} catch (Exception ex){}
		return false;     
	}

	/**
	 * The new name is Base64-encoded from UTF-8 like the account ID, while device_address is sent
	 * as is; a null name throws and gives false.
	 */
	public boolean renameDevice(String device_address, String device_name){

		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.RenameNotificationDevice(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					device_address,
					Base64.encodeBytes(device_name.getBytes("UTF-8"))
					);			


			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				return true;
			}
		} catch (Exception ex){}
		return false;
	}

	public boolean provisionStorage(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			// The email is Base64-encoded from UTF-8, as in registerNotification.
			LastAPIResponse = api.ProvisionStorage(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken,
					Base64.encodeBytes(mEmail.getBytes("UTF-8"))
					);			

			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				return true;
			}
		} catch (Exception ex){}
		return false;
	}

	public int getEventCount(){
		try{
			YoicsAPIHandler api = new YoicsAPIHandler(SERVER_URL, API_KEY, USE_SSL, API_LEVEL);
			api.JSON = JSON; 
			LastAPIResponse = api.GetEventCount(						
					Base64.encodeBytes(mYoicsID.getBytes("UTF-8")),
					mToken
					);						

			if (LastAPIResponse != null) {
				lastResponse = LastAPIResponse.response;
				// 8 is the length of "<events>", so start points at the first char of the count.
				// For the reply "<events>12</events>", start is 8, end is 10 and the result is 12.
				// Tags match in any case because the search runs on a lowercased copy. Non-numeric
				// text between the tags throws, so -1 is returned, as it is on a null reply.
				int start = lastResponse.toLowerCase().indexOf("<events>") + 8;
				int end = lastResponse.toLowerCase().indexOf("</events>", start);				
				return Integer.parseInt(lastResponse.substring(start, end));
			}
		} catch (Exception ex){}
		return -1;		
	}


}
