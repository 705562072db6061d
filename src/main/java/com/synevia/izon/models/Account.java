/*
 * Holds the logged-in user's account details as one process-wide instance. getInstance creates it
 * lazily, and deleteInstance drops it so that the next getInstance starts from an empty object.
 * The password is stored only as an uppercase hex MD5 digest made by makeMD5, never as entered.
 * The object also keeps a list of camera MAC addresses waiting for synchronization.
 * scheduleUpdateForCameraWithMac adds an address, mustCameraUpdate is checked before a sync, and
 * removeCameraForUpdate clears the address afterwards, all synchronized on the instance.
 */
package com.synevia.izon.models;

import com.synevia.izon.common.GlobalVariables;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Account {
	/**
	 * Shared instance; null until the first getInstance call, and null again after deleteInstance.
	 */
	private static Account sInstance = null;
	private String mUserEmail;
	private String mAccountId;
	private String mHashedPassword;
	private String mAccountStatus;
	private String mFirstname;
	private String mLastname;
	private String mPostalCode;
	private String mDevicePassword;
	private String mRemoteUsername;
	private String mRemotePassword;
	private String mUniqueDeviceID;
	
	/**
	 * MAC addresses marked for synchronization; an address is never added twice, so each appears
	 * at most once.
	 */
	private List<String> mCamerasToUpdate = new ArrayList<String>();
	
    public static synchronized Account getInstance() {
    	if (sInstance == null) {
    		sInstance = new Account();
    	}
    	
        return sInstance;
    }
    
    public static synchronized void deleteInstance() {
    	// Callers that still hold the old instance keep using it; only later getInstance calls get
    	// a new, empty Account.
    	sInstance = null;
    }

	public String getUserEmail() {
		return mUserEmail;
	}

	public void setUserEmail(String userEmail) {
		this.mUserEmail = userEmail;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(String accountId) {
		this.mAccountId = accountId;
	}

	public void setPassword(String unhashedPassword) {
		// Hashes on the way in, so only the digest is stored and getHashedPassword returns 32
		// uppercase hex characters.
		this.mHashedPassword = makeMD5(unhashedPassword);
	}
	
	public String getHashedPassword() {
		return mHashedPassword;
	}
	
	public String getAccountStatus() {
		return mAccountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.mAccountStatus = accountStatus;
	}

	public String getFirstname() {
		return mFirstname;
	}

	public void setFirstname(String firstname) {
		this.mFirstname = firstname;
	}

	public String getLastname() {
		return mLastname;
	}

	public void setLastname(String lastname) {
		this.mLastname = lastname;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}

	public String getDevicePassword() {
		return mDevicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.mDevicePassword = devicePassword;
	}

	public String getRemoteUsername() {
		return mRemoteUsername;
	}

	public void setRemoteUsername(String remoteUsername) {
		this.mRemoteUsername = remoteUsername;
	}

	public String getRemotePassword() {
		return mRemotePassword;
	}

	public void setRemotePassword(String remotePassword) {
		this.mRemotePassword = remotePassword;
	}

	public String getUniqueDeviceID() {
		return mUniqueDeviceID;
	}

	public void setUniqueDeviceID(String uniqueDeviceID) {
		this.mUniqueDeviceID = uniqueDeviceID;
	}

	//utility function to create MD5 digests
	public static String makeMD5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The bytes come from the platform default charset, so the digest of non-ASCII input
			// depends on that charset.
			md.update(string.getBytes());
			byte[] messageDigest = md.digest();
	
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				// Formats each of the 16 digest bytes as two uppercase hex digits. For a Byte
				// argument a negative value is printed unsigned, so -1 becomes "FF" and 10 becomes
				// "0A", giving 32 characters in all.
				hexString.append(String.format("%02X", messageDigest[i]));
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only when MD5 is unavailable; the empty string is returned, and setPassword
		// would then store it.
		return "";
	}

	@Override
	public String toString() {
		// Leaves out the hashed password, device password, remote password, postal code and device
		// ID.
		String result = "userEmail: " +mUserEmail+ ", accountId: " + mAccountId +
				", accountStatus: " + mAccountStatus + ", firstname: " + mFirstname +
				", lastname: " + mLastname + ", remoteUsername: " + mRemoteUsername;
		return result;
	}
	
	/**
	 * After any important change in the Cameras configuration (ex. New camera added, configuration changed...)
	 * call this method to mark the camera as needing synchronization.
	 */
	public synchronized void scheduleUpdateForCameraWithMac(String macAddress) {
		// The debug flag is looked up with the account id of the shared instance, which is not
		// necessarily this object's id.
		boolean isDebugMode = GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).isDebugEnabled();
		//Avoid duplicates and do not allow update if app is in debug mode
		if (mCamerasToUpdate.contains(macAddress) == false && isDebugMode == false) {
			mCamerasToUpdate.add(macAddress);
		}
	}
	
	/**
	 * Before synchronizing camera you must make sure that the update is really needed. Thats why you call
	 * this method and based on its return value you can decide if you want to synchronize camera (or not).
	 */
	public synchronized boolean mustCameraUpdate(String macAddress) {
		// True only between scheduleUpdateForCameraWithMac and removeCameraForUpdate for the same
		// address.
		return mCamerasToUpdate.contains(macAddress);
	}
	
	/**
	 * After synchronizing camera you must call this method in order to update camera update list and avoid further
	 * useless synchronization processes
	 */
	public synchronized void removeCameraForUpdate(String macAddress) {
		if (mCamerasToUpdate.contains(macAddress)) {
			// One removal is enough because the list never holds the same address twice.
			mCamerasToUpdate.remove(macAddress);
		}
	}
}
