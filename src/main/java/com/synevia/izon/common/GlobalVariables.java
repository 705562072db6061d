/*
 * Process-wide singleton that holds the chosen server types, the cached preferences of the current
 * account and a one-time app start step. Account preferences are read from the shared private
 * preference file through AccountSharedPreferences.create. They are kept until a different account
 * id is asked for. Address settings are read straight from the same file on each call.
 */
package com.synevia.izon.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.synevia.izon.models.Account;
import com.synevia.izon.modules.camera.izon.IzonHttpsCertificate;
import com.synevia.izon.modules.intellivision.IntelliVisionDefns;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;

public final class GlobalVariables {
	
	private AccountSharedPreferences mAccountSharedPreferences;
	
	private static GlobalVariables sInstance = null;
	private StemServerCommandDefns.ServerType mStemServerType;
	private IntelliVisionDefns.ServerType mIntelliVisionServerType;
	
	/**
	 * Created lazily under the class lock, so concurrent first calls still get one instance.
	 */
	public static synchronized GlobalVariables getInstance() {
        if (sInstance == null) {
        	sInstance = new GlobalVariables();
        }
        return sInstance;
    }
	
	/**
	 * Builds the HTTPS trust manager factory only when none exists yet, so repeat calls do not
	 * rebuild it.
	 */
	public void performAppWideInitialization() {
		// Generate the Trust Manager Factory for SSL Communications
		if (IzonHttpsCertificate.getInstance().getTrustManagerFactory() == null) {
			IzonHttpsCertificate.getInstance().generateTrustManagerFactory();
		}
	}

	/**
	 * Server types are held in memory only and stay null until they are set.
	 */
	public StemServerCommandDefns.ServerType getStemServerType() {
		return mStemServerType;
	}

	public void setStemServerType(StemServerCommandDefns.ServerType stemServerType) {
		this.mStemServerType = stemServerType;
	}

	public IntelliVisionDefns.ServerType getIntelliVisionServerType() {
		return mIntelliVisionServerType;
	}

	public void setIntelliVisionServerType(IntelliVisionDefns.ServerType intelliVisionServerType) {
		this.mIntelliVisionServerType = intelliVisionServerType;
	}
	
	/**
	 * Cached per account: a call with another account id loads that account's preferences.
	 */
	public AccountSharedPreferences getAccountSharedPreferences(String accountId) {
		// TextUtils.equals treats two null ids as equal. Only one account is cached, so switching
		// back and forth between two ids reads the preference file each time.
		if(mAccountSharedPreferences==null || !TextUtils.equals(mAccountSharedPreferences.getAccountId(), accountId)){
			setAccountSharedPreferences(accountId);
		}
		return mAccountSharedPreferences;
	}

	/**
	 * Replaces the cached object; when no entry is stored under accountId, getString returns null
	 * and create builds defaults.
	 */
	public void setAccountSharedPreferences(String accountId) {
		SharedPreferences myPrefs = IzonApplication.getContext().getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
		String settings = myPrefs.getString(accountId, null);
		
		mAccountSharedPreferences = AccountSharedPreferences.create(accountId, settings);
	}
	
	/**
	 * The address stored under one of the Constants.SETTING_ keys, or defaultAddress when none is set.
	 */
	public static String getAddressSetting(String key, String defaultAddress) {
		return IzonApplication.getContext().getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultAddress);
	}

	/**
	 * The only condition checked is that the Account singleton has an account id.
	 */
	public boolean allAppWidePreconditionsSatisfied() {
		boolean satisfied = true;
		
		if (Account.getInstance().getAccountId() == null) {
			satisfied = false;
		}
		
		return satisfied;
	}
}
