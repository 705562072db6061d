/*
 * Keeps the user's push-notification choice in the private preference file and registers it with
 * the stem server. Construction gives the push module its context. It then sends the app token
 * right away when the stored choice is on or was never saved. Each send first asks the server for
 * the alert count and saves the requested state. Next it gets or registers the token on a
 * background thread. Back on the main thread it pushes the token to the server, where an empty
 * token switches notifications off.
 */
package com.synevia.izon.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.synevia.izon.common.Constants;
import com.synevia.izon.common.IzonApplication;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.pushnotifications.PushNotificationModule;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.utils.Logger;

public class AccountController {
	
	private final String TAG = this.getClass().getSimpleName();
	
	private StemServerCommands mStemServer;
	private boolean mPushNotificationState;
	private SharedPreferences mSharedPreferences;
	private final String PUSH_NOTIFICATION_STATE_KEY = "pushNotificationState";
	private final String EMPTY_PUSH_NOTIFICATION_TOKEN_STRING = "";
	
	public AccountController(Context context){
		mStemServer = StemServerCommands.getInstance();
		mSharedPreferences = IzonApplication.getContext().getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
		PushNotificationModule.setMainContext(context);
		
		processPushNotificationAtStartup();
	}
	
	private void processPushNotificationAtStartup(){
		// Defaults to enabled when nothing is stored, and the write below saves that default on
		// first run.
		mPushNotificationState = mSharedPreferences.getBoolean(PUSH_NOTIFICATION_STATE_KEY, true);
		if(mPushNotificationState){
			mSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION_STATE_KEY, mPushNotificationState).commit();
			pushNotificationTokenToServer(mPushNotificationState, null);
		}
	}
	
	public void pushNotificationTokenToServer(final boolean enabled, final GenericCompletionBlockHandler completion){
		
		// No handler is passed, so the alert count answer is not used here.
		mStemServer.getAlertCount(null);
		
		// The requested state is stored before the server answers, so getPushNotificationState
		// reports it even if the request later fails.
		mPushNotificationState = enabled;
		
		mSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION_STATE_KEY, mPushNotificationState).commit();
				
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String token = null;
				
				// Token lookup and registration run in doInBackground, off the main thread.
				token = PushNotificationModule.getAppToken();
				if(token.isEmpty()){
					token = PushNotificationModule.registerNewAppToken();
				}
				
				if(enabled == false){
					/* Set token to "" so that StemServer stops sending push notifications for this user */
					token = EMPTY_PUSH_NOTIFICATION_TOKEN_STRING;
				}
				
				return token;
			}
		 
			@Override
			protected void onPostExecute(final String token) {
				mStemServer.pushAppToken(token, new GenericCompletionBlockHandler() {
					public void processResponse(StatusBase status, Object data) {
						if(status.getCode() == StemServerCommandDefns.kSuccess){
							mPushNotificationState = enabled;
							mSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION_STATE_KEY, mPushNotificationState);
							Logger.d(TAG, "PushAppToken status: " + status);
						} else {
							Logger.e(TAG, "PushAppToken status: " + status);
						}
						if(completion != null){
							completion.processResponse(status, data);
						}
					}
				});
			}
		}.execute(null, null, null);
	}
	
	public boolean getPushNotificationState(){
		return mPushNotificationState;
	}
	
	public void setPushNotificationState(boolean enabled, final GenericCompletionBlockHandler completion){
		pushNotificationTokenToServer(enabled, completion);
	}
}
