/*
 * Holds one account's debug and streaming switches and saves them as JSON in the app's private
 * preference file, with the account id as the key. Each setter, and so each toggle, changes its
 * field and then rewrites the whole object through updateSharedPreference. create rebuilds an
 * instance from a stored JSON string, or starts from defaults when nothing is stored.
 * GlobalVariables loads these objects and caches one per account.
 */
package com.synevia.izon.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class AccountSharedPreferences {
	
	/**
	 * Also the preference key the JSON is saved under; setAccountId writes nothing until the next
	 * setter call.
	 */
	private String mAccountId = null;
	
	private boolean mDebugEnabled = false;
	private boolean mForceProxyEnabled = false;
	private boolean mForceQREnabled = false;
	/**
	 * For an account with nothing stored, streaming starts on and the other switches start off.
	 */
	private boolean mHttpStreamingEnabled = true;
	
	private boolean mCameraSettingsViewOpen = false;
	
	public AccountSharedPreferences(String accountId){
		mAccountId = accountId;
	}
	
	public String getAccountId(){
		return mAccountId;
	}
	
	public void setAccountId(String accountId){
		mAccountId = accountId;
	}
	
	public boolean isDebugEnabled() {
		return mDebugEnabled;
	}

	public void setDebugEnabled(boolean enabled) {
		mDebugEnabled = enabled;
		updateSharedPreference();
	}
	
	public void toggleDebugEnabled(){
		setDebugEnabled(!mDebugEnabled);
	}
	
	public boolean isForceProxyEnabled() {
		return mForceProxyEnabled;
	}

	public void setForceProxyEnabled(boolean enabled) {
		mForceProxyEnabled = enabled;
		updateSharedPreference();
	}
	
	public void toggleForceProxyEnabled(){
		setForceProxyEnabled(!mForceProxyEnabled);
	}
	
	public boolean isForceQREnabled() {
		return mForceQREnabled;
	}

	public void setForceQREnabled(boolean enabled) {
		mForceQREnabled = enabled;
		updateSharedPreference();
	}
	
	public void toggleForceQREnabled(){
		setForceQREnabled(!mForceQREnabled);
	}	
	
	public boolean isHttpStreamingEnabled() {
		return mHttpStreamingEnabled;
	}

	public void setHttpStreamingEnabled(boolean enabled) {
		mHttpStreamingEnabled = enabled;
		updateSharedPreference();
	}
	
	public void toggleHttpStreamingEnabled(){
		setHttpStreamingEnabled(!mHttpStreamingEnabled);
	}		

	/**
	 * commit writes synchronously, and the whole serialized object replaces any earlier value
	 * under the account key.
	 */
	private void updateSharedPreference() {
		SharedPreferences myPrefs = IzonApplication.getContext().getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
		myPrefs.edit().putString(mAccountId, serialize()).commit();
	}
	
	public boolean isCameraSettingsViewOpen() {
		return mCameraSettingsViewOpen;
	}

	public void setCameraSettingsViewOpen(boolean cameraSettingsViewOpen) {
		this.mCameraSettingsViewOpen = cameraSettingsViewOpen;
		updateSharedPreference();
	}	
	
	/**
	 * Gson writes every non-transient field, including the account id and the settings-view flag.
	 */
	public String serialize(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * With a stored string, the account id comes from the JSON and not from the accountId
	 * argument; null means nothing is stored, so defaults are used.
	 */
	public static AccountSharedPreferences create(String accountId, String serializedString){
		if(serializedString==null){
			return new AccountSharedPreferences(accountId);
		} else {
			Gson gson = new Gson();
			return gson.fromJson(serializedString, AccountSharedPreferences.class);
		}
	}
}
