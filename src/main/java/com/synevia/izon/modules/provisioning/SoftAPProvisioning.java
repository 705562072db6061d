/*
 * Drives SoftAP Wi-Fi provisioning of a camera as a chain of asynchronous steps. The phone joins
 * the camera's open "STEM" access point, renames the camera, checks that the camera sees the home
 * SSID, and fetches a public key to encrypt the password. It then reads the MAC and serial, sends
 * the credentials, rejoins the home network and polls a server for the camera's IP. proceed()
 * increments mStep and dispatches the next step; each camera call's completion, run on the
 * one-thread mCompletionQueue, calls proceed() on success or softAPConfigurationEnded() on
 * failure. A connectivity receiver registered in the constructor resumes the chain when a network
 * join completes, choosing its branch by mStep, while Timers held in mSSIDTimer enforce join
 * timeouts and the polling interval. startProvisioning() must be called after construction, and
 * every outcome funnels through endProvisioning(), which tears everything down and hands the
 * stored result to the caller's completion.
 */
package com.synevia.izon.modules.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.CameraCommandsImplFactory;
import com.synevia.izon.modules.camera.izon.IzonCommandsDefns;
import com.synevia.izon.modules.camera.izon.IzonCommandsImpl;
import com.synevia.izon.modules.camera.responsehandlers.WifiNetworksResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiStatusResponse;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.connectivity.BonjourDiscoveryListener;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;
import com.synevia.izon.utils.encryption.RSAEncryptionKey;
import com.synevia.izon.utils.encryption.RSAEncryptionUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoftAPProvisioning {	
	// Handler objects
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Used for string resources and for registering and unregistering both broadcast receivers.
	 */
	private Context mContext;
	private WifiManager mWifiManager;
	/**
	 * Registered in the constructor and unregistered in cleanupAndDestroy(), which sets it to null
	 * so a second cleanup skips it.
	 */
	private BroadcastReceiver mWifiReceiver;
	/**
	 * Assigned only by startWirelessScan(); its receiver unregisters itself after the first scan
	 * result.
	 */
	private BroadcastReceiver mWifiScanReceiver;
	private IzonCommandsImpl mCameraImpl;
	private BonjourDiscoveryListener mBonjour;
	
	// Progress variables
	private int mStep;
	/**
	 * Retry counter shared by the encryption-key step and the camera search; proceed() resets it
	 * at GET_ENCRYPTION_KEY and CONNECT_TO_SSID, and each "notfound" server reply increments it.
	 */
	private int mStepAttempt;
	/**
	 * Snapshot of mStepAttempt taken when a FindCameraTask is constructed; it feeds only
	 * getTimeLeftForFindCamera().
	 */
	private int mCurrentAttempt;
	/**
	 * Single timer slot shared by join timeouts, polling and the scan path; every scheduler
	 * cancels the previous timer first, so at most one task from this class is pending.
	 */
	private Timer mSSIDTimer;
	/**
	 * Stored with surrounding quotes, because the receiver compares it with
	 * NetworkInfo.getExtraInfo(), which is matched here in the quoted form.
	 */
	private String mConnectingToSSID = null;
	private String mConnectingToBSSID = null;
	/**
	 * Reset to 0 whenever connectToSSID() issues a join; the receiver reissues the join only while
	 * this is below 3.
	 */
	private int mConnectingToAttempt = 0;
	/**
	 * While true the receiver logs joins but skips all step-driven branches; set during log
	 * retrieval and at the end, cleared by softAPConfigurationEnded() so the final home-network
	 * rejoin can complete.
	 */
	private boolean mBlockWifiAction = false;
	/**
	 * Result held between softAPConfigurationEnded() and endProvisioning(), because a rejoin to
	 * the home network may happen in between.
	 */
	private Object mResponseObject = null;
	private StatusBase mResponseStatus = null;
	/**
	 * One worker thread, so camera completions run one after another; the Thread.sleep retries
	 * inside them hold this thread for the whole wait.
	 */
	private ExecutorService mCompletionQueue;
	/**
	 * Run on every proceed() call, before the new step starts, so the GUI can read
	 * getCurrentStep().
	 */
	private Runnable mStepUpdate;
	private GenericCompletionBlockHandler mCompletion;
	/**
	 * Compared with scan-result timestamps divided by 1000 in startWirelessScan() to count only
	 * networks seen after the scan began.
	 */
	private long mTimeStartedScanning;
	
	// Camera config info
	private String mSSID;
	private String mBSSID;
	/**
	 * Plain password; an empty string means the caller supplied none, which getVisibleSSIDs()
	 * rejects for a network with a non-zero mode.
	 */
	private String mSSIDPass;
	/**
	 * Once non-empty, later successful key responses return without calling proceed(), so a
	 * re-requested key cannot advance the step twice.
	 */
	private String mSSIDPassEncrypted;
	/**
	 * Recorded when the phone first joins STEM, so later recovery joins target the same access
	 * point rather than any STEM network.
	 */
	private String mSTEMBSSID;
	/**
	 * The MAC and serial are the lookup keys sent to the server in FindCameraTask.
	 */
	private String mMacAddress;
	private String mSerialNo;
	/**
	 * Stays null until the wifi log is read; the receiver's recovery branch requires null, so the
	 * log is fetched at most once per successful read.
	 */
	private String mLog;
	/**
	 * Sent to the camera as its new name in changeCameraName().
	 */
	private String mUniqueID;
	private boolean mbMustReset;
	/**
	 * Set only when the server returns an address; continueProvisioning() hands it to the caller
	 * as the success value.
	 */
	private String mIPAddress;
	// The camera's address on its own access point
	private String mCameraAddress = GlobalVariables.getAddressSetting(Constants.SETTING_SOFTAP_CAMERA_ADDRESS, IzonCommandsDefns.kiZonSTEMEndpoint);
	
	/**
	 * All four timing constants are in seconds and are multiplied by 1000 where a Timer is
	 * scheduled.
	 */
	private static final int STEM_CONNECT_DELAY = 10;
	/**
	 * Also used as the timeout for joins to the home network, not only to STEM.
	 */
	private static final int STEM_SEARCH_TIMEOUT = 60;
	private static final int IP_GET_SCAN_PERIOD = 30;
	/**
	 * findCameraUsingStemServer() gives up once mStepAttempt exceeds this, so mStepAttempt values
	 * 0 through 7 each get a server poll before recovery starts.
	 */
	private static final int CAMERA_FIND_ATTEMPTS = 7;
	/**
	 * Passed unchanged to the server's getCameraIP call.
	 */
	private static final int CAMERA_IP_LIFETIME = 120;
	/**
	 * The camera's scan entry for the home SSID, found in getVisibleSSIDs(); sendWifiDetails()
	 * reads its security modes, so it must be set before SEND_WIFI_DETAILS runs.
	 */
	private WifiNetworksResponse.WifiDeviceResponse mDeviceResponse;
	
	/**
	 * Used to initiate softap provisioning steps in order
	 */
	private static class SoftAPProvisioningStep {
		// Constants
		public static final int CONNECT_TO_STEM = 0;
		/**
		 * proceed() dispatches values 0 to 8 in this order; mStep also takes -1 before the first
		 * proceed() and -2 while rejoining the home network to finish.
		 */
		public static final int CHANGE_CAMERA_NAME = 1;
		public static final int GET_VISIBLE_SSIDS_FROM_CAMERA = 2;
		public static final int GET_ENCRYPTION_KEY = 3;
		public static final int GET_CAMERA_IDENTIFIERS = 4;
		public static final int SEND_WIFI_DETAILS = 5;
		public static final int CONNECT_TO_SSID = 6;
		public static final int FIND_CAMERA = 7;
		public static final int CONTINUE_PROVISIONING = 8;
		/**
		 * Never reached through proceed(); assigned directly when the camera search gives up or
		 * the scan path finds STEM, so the receiver fetches the camera's wifi log.
		 */
		public static final int GET_STATUS_FROM_STEM = 9;
	}

	/**
	 * Constructor
	 * @param context Calling activity
	 * @param SSID Home network SSID
	 * @param BSSID Home network BSSID
	 * @param SSIDPassword Network password (if exists)
	 * @param nameUpdate Block to update GUI
	 */
	public SoftAPProvisioning(Context context, String SSID, String BSSID, String SSIDPassword, Runnable nameUpdate) {
		mContext = context;
		mSSID = SSID;
		mBSSID = BSSID;
		mSSIDPass = SSIDPassword;
		mMacAddress = null;
		mSerialNo = null;
		// A fresh ID per provisioning run, used as the camera's temporary name.
		mUniqueID = String.valueOf(Utils.generateUniqueProvisioningID());
		mStepUpdate = nameUpdate;
		mbMustReset = false;
		mCurrentAttempt = 0;
		
		Logger.d(TAG, "Starting SoftAP Provisioning with SSID: " + mSSID + " and BSSID: " + mBSSID);
		
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// onReceive runs on the main thread, while camera completions and timers run on other
		// threads; all of them read and write mStep.
		mWifiReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String wifiAction = intent.getAction();
								
				if (wifiAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					Logger.d(TAG, "Broadcast receiver. Connectivity Action");
					NetworkInfo nwInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// Only fully connected events drive the state machine; connecting and
					// disconnected events fall through silently.
					if (nwInfo.getState() == State.CONNECTED && nwInfo.isConnected()) {
						String connectedSSID = nwInfo.getExtraInfo();
						// Quoted so it compares directly with the quoted extra info from
						// NetworkInfo.
						String current = "\"" + SystemInfo.getCurrentSSID() + "\"";
						
						Logger.d(TAG, "Broadcast receiver. SSID: " + connectedSSID + " - current = " + current);
						
						// Reissues the pending join, at most while fewer than 3 retries have been
						// made, when the phone landed on a different network than requested, or on
						// the requested name while the system's current SSID disagrees.
						if (mConnectingToAttempt < 3 &&  
								mConnectingToSSID != null && connectedSSID != null && 
							( (mConnectingToSSID.equals(connectedSSID) && current != null && !connectedSSID.equals(current)) ||
							   !mConnectingToSSID.equals(connectedSSID))) {
							Logger.e(TAG, "Failed to connect, trying again. Attempt " + mConnectingToAttempt);
							mConnectingToAttempt++;
							// If the step had already moved to FIND_CAMERA, it is pulled back to
							// CONNECT_TO_SSID so the later successful home join runs proceed()
							// into FIND_CAMERA again.
							if (mStep == SoftAPProvisioningStep.CONNECT_TO_SSID + 1)
								mStep = SoftAPProvisioningStep.CONNECT_TO_SSID;
							// Quotes are stripped because connectToSSID() adds them back.
							connectToSSID(mConnectingToSSID.substring(1, mConnectingToSSID.length()-1), mConnectingToBSSID, true);
						}
						else if (!mBlockWifiAction) {
							// First STEM join: the BSSID is kept for recovery, the STEM timeout is
							// cancelled and proceed() moves on to CHANGE_CAMERA_NAME.
							if (connectedSSID != null && connectedSSID.equals("\"STEM\"") && mStep == SoftAPProvisioningStep.CONNECT_TO_STEM) {
								Logger.d(TAG, "Connected to STEM network");
								
								mSTEMBSSID = SystemInfo.getCurrentBSSID();
								if (mSSIDTimer != null) {
									mSSIDTimer.cancel();
									mSSIDTimer = null;
								}
								proceed();
							}
							else if (connectedSSID != null && connectedSSID.equals("\"STEM\"") && mStep == SoftAPProvisioningStep.GET_ENCRYPTION_KEY) {
								Logger.d(TAG, "Connected to STEM network");
								
								mSTEMBSSID = SystemInfo.getCurrentBSSID();
								if (mSSIDTimer != null) {
									mSSIDTimer.cancel();
									mSSIDTimer = null;
								}
								getEncryptionKey();
							}
							else if (connectedSSID != null && connectedSSID.equals("\"STEM\"") && mStep == SoftAPProvisioningStep.GET_STATUS_FROM_STEM && mLog == null) {
								Logger.d(TAG, "Connected to STEM network for recovery");
								
								if (mSSIDTimer != null) {
									mSSIDTimer.cancel();
									mSSIDTimer = null;
								}
								getWifiLog(0);
							}
							else if (connectedSSID != null && connectedSSID.equals("\"" + mSSID + "\"") && mStep == SoftAPProvisioningStep.CONNECT_TO_SSID) {
								Logger.d(TAG, "Connected back to " + mSSID + " network");
								
								if (mSSIDTimer != null) {
									mSSIDTimer.cancel();
									mSSIDTimer = null;
								}
								
								proceed();
							}
							else if (connectedSSID != null && connectedSSID.equals("\"" + mSSID + "\"") && mStep == -2) {
								Logger.d(TAG, "Connected back to " + mSSID + " network to complete provisioning");
								
								if (mSSIDTimer != null) {
									mSSIDTimer.cancel();
									mSSIDTimer = null;
								}
								
								endProvisioning();
							}
							else
								Logger.d(TAG, "Connected randomly to " + (connectedSSID == null ? "NULL" : connectedSSID) + " network");
						}
					}
				}
				else if(wifiAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// Might have to worry about out of range and disconnected states (dropped, lost signal, etc)
					
					NetworkInfo nwInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// State changes are only logged; provisioning reacts solely to connectivity
					// events.
					Logger.d(TAG, "Broadcast receiver. State Change: " + nwInfo.getState() + " for SSID : " + nwInfo.getExtraInfo() + " (" + (nwInfo.isConnected() ? "Connected" : "Disconnected") + ")");
					
				}
				else
					Logger.d(TAG, "Broadcast receiver. Other Action: " + wifiAction);
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Stays registered for the life of the run, until cleanupAndDestroy().
		mContext.registerReceiver(mWifiReceiver, intentFilter);
		
		// Create the Communication Manager completion queue
        mCompletionQueue = Executors.newFixedThreadPool(1);
        
        // Start camera session
        mCameraImpl = (IzonCommandsImpl)CameraCommandsImplFactory.getCameraCommandsImpl(CameraCommandsImplFactory.CameraCommandsImplTypes.IZON_HARDWARE, "PROVISIONING_QUEUE", 1, IzonCommandsDefns.kiZonAdminName, IzonCommandsDefns.kiZonAdminPassword);
        
        // Start bonjour instance
        mBonjour = new BonjourDiscoveryListener(mContext);
	}
	
	/**
	 * Cleanup variables
	 */
	public void cleanupAndDestroy() {
		// Camera session and completion queue are stopped first, so no further step callbacks
		// start after teardown.
		if (mCameraImpl != null) {
			mCameraImpl.cleanup();
        	mCameraImpl = null;
        }
		
        if (mCompletionQueue != null) {
        	mCompletionQueue.shutdownNow();
        	mCompletionQueue = null;
        }
        
        // Cancelling here stops a pending timeout or poll from firing after teardown.
        if (mSSIDTimer != null) {
        	mSSIDTimer.cancel();
        	mSSIDTimer = null;
        }
        
        if (mBonjour != null) {
        	mBonjour.cleanup();
        	mBonjour = null;
        }
        
        // Both receivers are unregistered before the home rejoin below, so that join is not
        // followed by a receiver callback or a timeout.
        if (mWifiReceiver != null) {
        	mContext.unregisterReceiver(mWifiReceiver);
        	mWifiReceiver = null;
        }
        
        if (mWifiScanReceiver != null) {
        	mContext.unregisterReceiver(mWifiScanReceiver);
        	mWifiScanReceiver = null;
        }
        
    	// Re-connect back to home network
        if (SystemInfo.getCurrentSSID() == null || SystemInfo.getCurrentSSID().equals("STEM")) {
    		// Reached when teardown happens while still on STEM or with no network. On the normal
    		// path endProvisioning() runs only after the phone is back on the home network, so
    		// this branch is skipped.
    		mStep = -2;
    		connectToSSID(mSSID, mBSSID, false);
    	}
	}
	
	// For GUI updates
	/**
	 * Gets current step in GUI progress
	 * @return Current step
	 */
	public int getCurrentStep() { return mStep; }
	
	/**
	 * Gets total number of progress steps
	 * @return Total number of progress steps
	 */
	public int getNumSteps() {
		// Returns 8, the index of the last step, which the GUI pairs with getCurrentStep() to show
		// progress.
		return SoftAPProvisioningStep.CONTINUE_PROVISIONING;
	}
	
	/**
	 * Gets decrypted wifi password
	 * @return Decrypted wifi password
	 */
	public String getSSIDPass() { return mSSIDPass; }
	
	/**
	 * Determines if user must reset camera or not
	 * @return To reset or not to reset, that's the question
	 */
	public boolean mustReset() { return mbMustReset; }
	
	/**
	 * Gets mac address of camera
	 * @return Mac address
	 */
	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * Gets wifi log string
	 * @return Wifi log string
	 */
	public String getLog() {
		return mLog;
	}
	
	/**
	 * Gets S/N of camera
	 * @return S/N of camera
	 */
	public String getSerialNo() {
		return mSerialNo;
	}
	
	/**
	 * Gets the time left for next find camera attempt
	 * @return Next find camera attempt time
	 */
	public String getTimeLeftForFindCamera() {
		// Half-minute polls are turned into minutes and seconds: with mCurrentAttempt 3 this gives
		// (7+1-3)/2 = 2 minutes and, as 3 is odd, 30 seconds; with 0 it gives 4 minutes and 0
		// seconds.
		int numMinsLeft = (CAMERA_FIND_ATTEMPTS + 1 - mCurrentAttempt)/2;
		int numSecsLeft = (mCurrentAttempt % 2) == 0 ? 0 : IP_GET_SCAN_PERIOD;
		
		// The format resource is expected to take the minutes and then the seconds as integers.
		return String.format(mContext.getString(R.string.min_and_secs), numMinsLeft, numSecsLeft);
	}
	
	/**
	 * Moves GUI and provisioning steps forward
	 */
	private void proceed() {		
		// Move to next step
		mStep++;

		// Update progress in GUI
		mStepUpdate.run();
		
		// mStep now holds the step being started; a value with no case below, such as 9, starts
		// nothing.
		Logger.d(TAG, "Starting SoftAP Provisioning Step: " + mStep);
		
		// Each case starts one asynchronous operation whose completion or receiver callback calls
		// proceed() again, so this method never loops itself.
		switch (mStep) {
			case SoftAPProvisioningStep.CONNECT_TO_STEM:
				// STEM is joined as an open network; its success is detected by the receiver, not
				// by a return value.
				connectToSSID("STEM", null, true);
				break;
					
			case SoftAPProvisioningStep.CHANGE_CAMERA_NAME:
				// change name with unique ID
				changeCameraName(0);
				break;
				
			case SoftAPProvisioningStep.GET_VISIBLE_SSIDS_FROM_CAMERA:
				getVisibleSSIDs(0);
				break;
				
			case SoftAPProvisioningStep.GET_ENCRYPTION_KEY:
				// Gives the key step its own two retries, separate from any earlier use of the
				// counter.
				mStepAttempt = 0;
				getEncryptionKey();
				break;
				
			case SoftAPProvisioningStep.GET_CAMERA_IDENTIFIERS:
				getCameraMacAddress();
				break;
				
			case SoftAPProvisioningStep.SEND_WIFI_DETAILS:
				sendWifiDetails();
				break;
				
			case SoftAPProvisioningStep.CONNECT_TO_SSID:
				// Counted from here, so a reconnect to the home network while finding the camera
				// keeps the attempts made before it.
				mStepAttempt = 0;
				connectToSSID(mSSID, mBSSID, true);
				break;
				
			case SoftAPProvisioningStep.FIND_CAMERA:
				// Schedules the first poll; the actual lookup happens IP_GET_SCAN_PERIOD seconds
				// later in FindCameraTask.
				findCameraUsingStemServer();
				break;
				
			case SoftAPProvisioningStep.CONTINUE_PROVISIONING:
				// Success path; the step reached here is 8, equal to getNumSteps().
				continueProvisioning();
				break;
		}
	}

	/**
	 * Connects to a particular wifi SSID
	 * @param SSID SSID to connect to
	 */
	private void connectToSSID(String SSID, String BSSID, boolean timeout) {
		// The join is asynchronous; this method only issues it and arms a timeout, and the
		// receiver reports the outcome.
		Logger.d(TAG, "Connecting to : " + SSID + "(" + BSSID + ")");
		
		// Start the timer for connection to SSID
		if (mSSIDTimer != null) {
        	// A stale timeout from an earlier join must not fire against this one.
        	mSSIDTimer.cancel();
        	mSSIDTimer = null;
        }
		
        if (BSSID != null) {
	        // An all-zero BSSID is treated as no BSSID, so any access point with the SSID matches
	        // below.
	        if (BSSID.equals("00:00:00:00:00:00"))
	        	BSSID = null;
        }
        
		String formattedSSID = "\"" + SSID + "\"";
		
		// Any saved STEM profile is deleted on every call, even when joining the home network, and
		// is re-added only when STEM is the target.
		int netId = 0;
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
	        for( WifiConfiguration conf : list ) {
	            if(conf.SSID != null && conf.SSID.equals("\"STEM\"")) {
	            	netId = conf.networkId;
	            	mWifiManager.removeNetwork(netId);
	                break;
	            }
	        }
        }
        
		// Open network with no key management, optionally pinned to a BSSID so recovery rejoins
		// the same camera.
		if (formattedSSID.equals("\"STEM\"")) {
			WifiConfiguration wifiConf = new WifiConfiguration();
			wifiConf.SSID = formattedSSID;
			if (BSSID != null)
				wifiConf.BSSID = BSSID;
			wifiConf.allowedKeyManagement.set(KeyMgmt.NONE);
			mWifiManager.addNetwork(wifiConf);
			
			// The STEM timeout is armed whatever the timeout flag says.
			mSSIDTimer = new Timer();
	        mSSIDTimer.schedule(new StemSearchTimeoutTask(), STEM_SEARCH_TIMEOUT*1000);
		}
		else if (timeout) {
			mSSIDTimer = new Timer();
	        mSSIDTimer.schedule(new SSIDSearchTimeoutTask(), STEM_SEARCH_TIMEOUT*1000);
		}
		
        // Re-read so the STEM profile just added is included in the search.
        list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
	        Logger.d(TAG, "Networks list of size: " + list.size());
	        for( WifiConfiguration conf : list ) {
	        	if (conf != null)
	        		Logger.d(TAG, "Network list contains: " + conf.SSID + "(" + conf.BSSID + ")");
	            // Matches on the quoted SSID when no BSSID was requested, the saved profile has
	            // none, or it is "any" or equal to the requested one; if nothing matches, no join
	            // is issued and only the timeout can end the wait.
	            if(conf != null && conf.SSID != null && conf.SSID.equals(formattedSSID) && 
	            		(BSSID == null || conf.BSSID == null || (conf.BSSID != null && (conf.BSSID.equals("any") || conf.BSSID.equals(BSSID))))) {
	            	Logger.d(TAG, "Confirming connecting to " + conf.SSID + " - " + conf.BSSID);
	            	// Recorded so the receiver can check that the network joined is the one
	            	// requested.
	            	mConnectingToSSID = formattedSSID;
	            	mConnectingToBSSID = BSSID;
	            	mConnectingToAttempt = 0;
	            	try {
		            	// Drops the current network, waits a second, then enables the target with
		            	// others disabled and forces association; the return stops at the first
		            	// matching profile.
		            	mWifiManager.disconnect();
		                Thread.sleep(1000);
		            	mWifiManager.enableNetwork(conf.networkId, true);
		            	mWifiManager.reassociate();
		                mWifiManager.reconnect();
		                return;
	            	}
	            	catch (InterruptedException e) {
	            		// On interruption the same sequence runs without the wait, but the loop
	            		// continues to later matching profiles.
	            		mWifiManager.disconnect();
	            		mWifiManager.enableNetwork(conf.networkId, true);
	            		mWifiManager.reassociate();
		                mWifiManager.reconnect();
	            	}
	            }
	        }
        }
	}
	
	/**
	 * Starts provisioning steps
	 * @param completion Completion for when provisioning is complete
	 */
	public void startProvisioning(GenericCompletionBlockHandler completion) {
		// Set to -1 so the increment in proceed() lands on CONNECT_TO_STEM.
		mStep = SoftAPProvisioningStep.CONNECT_TO_STEM - 1;
		mCompletion = completion;
		
		proceed();
	}

	/**
	 * Changes camera name to UID for easier communication
	 * @param attempt Number of attempts for name change
	 */
	private void changeCameraName(final int attempt) {
		// Runs on the camera's own address while the phone is on STEM.
		mCameraImpl.setCameraName(mCameraAddress, mUniqueID, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				String errorMessage;
				
				// Success advances to GET_VISIBLE_SSIDS_FROM_CAMERA.
				if (status.getCode() == 0) {
					proceed();
				}
				else {
					String throwMessage = status.getMessage();
					
					Logger.e(TAG, "Set camera name: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + throwMessage);
					
					// A refused connection or missing message is retried after 5 seconds, up to
					// attempt 3, giving four calls in all; the sleep blocks the completion thread.
					if ((throwMessage == null || throwMessage.contains("refused")) && attempt < 3) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						changeCameraName(attempt+1);
					}
					else if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES) {
						if (attempt < 3) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {}
							changeCameraName(attempt+1);
						}
						else {
							errorMessage = mContext.getString(R.string.errorSettingNameTimout);
							softAPConfigurationEnded(status, errorMessage, false);
						}
					}
					else {
						// Any other failure ends provisioning at once with the status code in the
						// message.
						errorMessage = String.format(mContext.getString(R.string.errorSettingNameWithReason), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}
	
	/**
	 * Gets the SSIDs that are visible from the camera
	 * @param attempt Number of attempts to get SSIDs
	 */
	private void getVisibleSSIDs(final int attempt) {
		// Asks the camera which networks it can see, to confirm the home SSID is in range before
		// sending credentials.
		mCameraImpl.getWifiNetworks(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				String errorMessage;
				if (status.getCode() == 0) {
					WifiNetworksResponse response = (WifiNetworksResponse)object;
					
					// Check if device is found in list of SSIDs
					List<WifiNetworksResponse.WifiDeviceResponse> devices =response.getDevices();
					// Takes the first entry whose SSID equals mSSID exactly, case included.
					for (WifiNetworksResponse.WifiDeviceResponse device : devices) {
						if (device.getSsid() != null && device.getSsid().equals(mSSID)) {
							mDeviceResponse = device;
							Logger.d(TAG, "Camera found wireless network: " + mSSID);
							break;
						}
					}
					
					// The field is never cleared, so a match from an earlier attempt still counts.
					if (mDeviceResponse != null) {
						// An empty password is refused when the camera reports a non-zero mode for
						// the network.
						if (mSSIDPass.length() == 0 && mDeviceResponse.getMode() != 0) {
							errorMessage = mContext.getString(R.string.errorNetworkNeedsPassword);
							softAPConfigurationEnded(status, errorMessage, false);
						}
						else {
							proceed();
						}
					}
					else {
						// When the SSID is not seen, attempts 0 to 3 give four lookups, 5 seconds
						// apart, before failing.
						if (attempt > 2) {
							errorMessage = String.format(mContext.getString(R.string.errorUnableToLocateNetwork), mSSID);
							softAPConfigurationEnded(status, errorMessage, false);
						}
						else {
							Logger.d(TAG, "Couldn't find camera on wirless network. Trying again...");
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {}
							getVisibleSSIDs(attempt+1);
						}
					}
				}
				else {
					Logger.e(TAG, "Retrieving wifi networks: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					// Exhausted transport retries get attempts 0 to 2, three calls, before
					// failing.
					if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES && attempt < 2) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						getVisibleSSIDs(attempt+1);
					}
					else if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
						softAPConfigurationEnded(status, mContext.getString(R.string.errorRetrievingNetworks), false);
					else {
						errorMessage = String.format(mContext.getString(R.string.errorRetrievingNetworksWithStatusCode), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}
	
	/**
	 * Get encryption key from camera
	 */
	private void getEncryptionKey() {
		// The key response must be a public key, used only to encrypt the home-network password.
		mCameraImpl.getEncryptionKey(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				String errorMessage;
				
				if (status.getCode() == 0) {
					// A second successful response, for example after a STEM rejoin re-requested
					// the key, returns here without calling proceed() twice.
					if (mSSIDPassEncrypted != null && mSSIDPassEncrypted.length() > 0)
						return;
					
					RSAEncryptionKey keyResponse = (RSAEncryptionKey)object;
					// Encrypt wifi details using the key we just got
					mSSIDPassEncrypted = RSAEncryptionUtils.encrypt(keyResponse.getPubKey(), mSSIDPass);
					proceed();
				}
				else {
					Logger.e(TAG, "Get encryption key: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					// Allows two retries, counted in mStepAttempt, after exhausted transport
					// retries.
					if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES && mStepAttempt < 2) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						mStepAttempt++;
						
						// Retry directly if still on STEM, otherwise reconnect to it first
						if (SystemInfo.getCurrentSSID() != null && SystemInfo.getCurrentSSID().equals("STEM"))
							getEncryptionKey();
						else {
							// After a rejoin, the receiver's GET_ENCRYPTION_KEY branch calls this
							// method again.
							connectToSSID("STEM", null, true);
						}
					}
					else if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
						softAPConfigurationEnded(status, mContext.getString(R.string.errorRetrievingEncryptionKey), false);
					else {
						errorMessage = String.format(mContext.getString(R.string.errorRetrievingEncryptionKeyWithStatusCode), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}
	
	/**
	 * Get mac address from camera
	 */
	private void getCameraMacAddress() {
		// No retries here; any failure ends provisioning.
		mCameraImpl.getMacAddress(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				String errorMessage;
				
				if (status.getCode() == 0) {
					mMacAddress = (String)object;
					// Chained straight to the serial read, so GET_CAMERA_IDENTIFIERS covers both
					// values and proceed() runs only after the second one.
					getCameraSerialNo();
				}
				else {
					Logger.e(TAG, "Get mac address: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
						softAPConfigurationEnded(status, mContext.getString(R.string.errorRetrievingCameraMacAddress), false);
					else {
						errorMessage = String.format(mContext.getString(R.string.errorRetrievingCameraMacAddressWithStatusCode), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}
	
	/**
	 * Get serial number from camera
	 */
	private void getCameraSerialNo() {
		mCameraImpl.getSerialNumber(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				String errorMessage;
				
				if (status.getCode() == 0) {
					mSerialNo = (String)object;
					// Advances to SEND_WIFI_DETAILS.
					proceed();
				}
				else {
					Logger.e(TAG, "Get serial number: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
						softAPConfigurationEnded(status, mContext.getString(R.string.errorRetrievingCameraSerial), false);
					else {
						errorMessage = String.format(mContext.getString(R.string.errorRetrievingCameraSerialWithStatusCode), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}
	
	/**
	 * Gets a log of the wifi attempts made by the camera
	 */
	private void getWifiLog(final int attempt) {
		// Blocks the receiver's branches so further STEM connectivity events cannot start a second
		// log fetch.
		mBlockWifiAction = true;
		
		mCameraImpl.getWifiLog(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				Logger.d(TAG, "Retrieved wifi log response");
				if (status.getCode() == 0) {
					try {
						byte[] response = (byte[])object;
						// Decoded as UTF-8; a decoding failure is only logged and leaves mLog
						// null.
						mLog = new String(response, "UTF-8");
						Logger.d(TAG, "Log message: " + mLog);
					} catch (Exception e) {
						Logger.e(TAG, "Error converting wifi log : message: " + e.getMessage());
					}
					Logger.d(TAG, "Successfully handled log retrieval");
					// The status query follows whether or not the log was read, since it drives
					// the failure message.
					getWifiStatus(0);
				}
				else {
					String throwMessage = status.getMessage();
					
					// Refused connections are retried up to attempt 3, four calls 5 seconds apart;
					// any other failure moves straight on.
					if (throwMessage == null || throwMessage.contains("refused")) {
						if (attempt < 3) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {}
							getWifiLog(attempt+1);
						}
						else {
							Logger.e(TAG, "Error retrieving wifi log : status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
							getWifiStatus(0);
						}
					}
					else {
						Logger.e(TAG, "Error retrieving wifi log : status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
						getWifiStatus(0);
					}
				}
			}
		});
	}
	
	/**
	 * Gets the status of the wifi connection the camera attempted
	 */
	private void getWifiStatus(final int attempt) {
		// Queries the result of the camera's last attempt to join the home network; every branch
		// here ends provisioning as a failure.
		mCameraImpl.getWifiStatus(mCameraAddress, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {
				Logger.d(TAG, "Retrieved wifi status");
				
				if (status.getCode() == 0) {					
					WifiStatusResponse response = (WifiStatusResponse)object;
					
					// The previous status picks the message: a failed join points to the password,
					// a missing address points to the router, other values are shown verbatim.
					if (response.getPreviousStatus() == null)
						softAPConfigurationEnded(status, String.format(mContext.getString(R.string.errorRetrievingWifiWithStatusCode), status.getCode()), false);
					else if (response.getPreviousStatus().equals("AP_CONNECT_FAILED")) {
						softAPConfigurationEnded(status, mContext.getString(R.string.errorConnectingCameraToNetworkCheckPassword), false);
					}
					else if (response.getPreviousStatus().equals("NO_IP")) {
						softAPConfigurationEnded(status, mContext.getString(R.string.errorConnectingCameraToNetworkRebootRouter), false);
					}
					else {
						softAPConfigurationEnded(status, String.format(mContext.getString(R.string.errorConnectingCameraToNetworkWithReason), response.getPreviousStatus()), false);
					}
				}
				else {
					String throwMessage = status.getMessage();
					
					String errorMessage;
					// Refused connections get four calls in all, 5 seconds apart.
					if ((throwMessage == null || throwMessage.contains("refused")) && attempt < 3) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {}
						getWifiStatus(attempt+1);
					}
					else if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
						softAPConfigurationEnded(status, mContext.getString(R.string.timedOutResetCamera), true);
					else {
						Logger.e(TAG, "Retrieving wifi status: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
						errorMessage = String.format(mContext.getString(R.string.errorRetrievingWifiWithStatusCode), status.getCode());
						softAPConfigurationEnded(status, errorMessage, false);
					}
				}
			}
		});
	}

	/**
	 * Sends the wifi connection credentials to the camera
	 */
	private void sendWifiDetails() {
		// Stays -1 and is sent as is when the camera reported no security modes.
		int netSecurityMode = -1;
		
		// Get most secure mode for network reported by camera
		for (WifiNetworksResponse.WifiDeviceResponse.WifiDeviceSecurityModeResponse mode : mDeviceResponse.getSecurityModes()) {
			// Mode 5 is taken at once; otherwise the highest mode so far is kept, but once it
			// reaches 4 later modes are ignored. For modes [2, 4, 6] the loop gives 2, then 4,
			// then skips 6, sending 4.
			if (mode.getSecurityMode() == 5) {
				netSecurityMode = mode.getSecurityMode();
				break;
			}
			else if (netSecurityMode != 4)
				netSecurityMode = Math.max(mode.getSecurityMode(), netSecurityMode);
		}
		
		// The literal 3 is passed unchanged as the first setting after the address.
		mCameraImpl.setWifiDetails(mCameraAddress, 3, netSecurityMode, mSSID, mSSIDPassEncrypted, CommManagerRequestPriority.VERY_HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object object) {				
				// Exhausted retries are treated as success and advance to CONNECT_TO_SSID, like a
				// normal reply.
				if (status.getCode() == 0 || status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)
					proceed();
				else {
					Logger.e(TAG, "Error setting wifi details: status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					String errorMessage = String.format(mContext.getString(R.string.errorSettingWifiCredentialsWithStatusCode), status.getCode());
					// Other failures end with mustReset true, since the camera may have received
					// partial settings.
					softAPConfigurationEnded(status, errorMessage, true);
				}
			}
		});
	}
	
	/**
	 * Gets the local IP of the camera from the STEM server
	 */
	private void findCameraUsingStemServer() {
		// Called once from proceed() and again after each "notfound" reply while the phone is on
		// the home network.
		Logger.d(TAG, "Finding camera using stem server, attempt: " + mStepAttempt);
		// With CAMERA_FIND_ATTEMPTS 7 this triggers on the eighth "notfound": the phone rejoins
		// the camera's STEM by its recorded BSSID and the receiver starts log recovery.
		if (mStepAttempt > CAMERA_FIND_ATTEMPTS) {
			mStep = SoftAPProvisioningStep.GET_STATUS_FROM_STEM;
			// Try to find the STEM network and connect to it
			connectToSSID("STEM", mSTEMBSSID, true);
		}
		else if (mStep != SoftAPProvisioningStep.GET_STATUS_FROM_STEM) {
			if (mSSIDTimer != null)
				mSSIDTimer.cancel();
			mSSIDTimer = new Timer();
	        mSSIDTimer.schedule(new FindCameraTask(), IP_GET_SCAN_PERIOD*1000);
		}
	}

	/**
	 * Intended for scanning rather than timer use [NOT USED]
	 */
	private void startWirelessScan() {
        // Register Broadcast Receiver
		mWifiScanReceiver = new BroadcastReceiver() {
			@Override
	        public void onReceive(Context c, Intent intent) {
				// One-shot: the receiver removes itself on the first result.
				mContext.unregisterReceiver(mWifiScanReceiver);
				mWifiScanReceiver = null;
				int numStemsFound = 0;
				
				// Keep number of stem networks found
				List<ScanResult> ssidList = mWifiManager.getScanResults();
				for (ScanResult scan : ssidList) {
					if (scan.SSID != null && scan.SSID.length() > 0) {
		                if (scan.SSID.equals("STEM") && !scan.capabilities.contains("IBSS")) {
		                	Logger.d(TAG, "Found STEM network (" + (scan.timestamp/1000) + ", " + mTimeStartedScanning + ")");
		                    // Counts infrastructure STEM networks, excluding ad-hoc ones, whose
		                    // timestamp is later than the scan start.
		                    numStemsFound += (((scan.timestamp/1000) - mTimeStartedScanning) > 0 ? 1 : 0);
		                }
					}
				}

				// Any such network switches to recovery and joins STEM after STEM_CONNECT_DELAY
				// seconds.
				if (numStemsFound > 0) {
					mStep = SoftAPProvisioningStep.GET_STATUS_FROM_STEM;
					if (mSSIDTimer != null)
						mSSIDTimer.cancel();
					mSSIDTimer = new Timer();
					mSSIDTimer.schedule(new ConnectToSTEMTask(), STEM_CONNECT_DELAY*1000);
				}
			}
		};
		
        // The receiver must be registered before the scan starts, or the result broadcast could be
        // missed.
        mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();
	}

			        
	/**
	 * Exits the GUI out and returns success/failure status
	 * @param status Status of completion
	 * @param value Message of completion
	 * @param mustReset Whether the camera needs to be reset before continuing
	 */
	private void softAPConfigurationEnded(StatusBase status, Object value, boolean mustReset) {
		// Stores the outcome for endProvisioning(), which may run later, after a network change.
		mbMustReset = mustReset;
		mResponseObject = value;
		mResponseStatus = status;
		// Unblocked so the receiver's step -2 branch can finish after the home rejoin.
		mBlockWifiAction = false;
		
		if (SystemInfo.getCurrentSSID() == null || SystemInfo.getCurrentSSID().equals("STEM")) {
			// Step -2: reconnecting to the home network before finishing
			mStep = -2;
			// If this join times out, SSIDSearchTimeoutTask sees mStep -2 and ends directly,
			// replacing the stored value with its own message.
			connectToSSID(mSSID, mBSSID, true);
		}
		else
			endProvisioning();
	}
	
	/**
	 * Moves from current state onto CONTINUE_PROVISIONING state
	 */
	private void continueProvisioning() {
		// Success is reported with a null status and the camera's IP as the value.
		softAPConfigurationEnded(null, mIPAddress, false);
	}
	
	/**
	 * Ends provisioning properly
	 */
	private void endProvisioning() {
		// Blocks the receiver first, then tears down, and only then reports, so the callback sees
		// a stopped session.
		mBlockWifiAction = true;
		cleanupAndDestroy();
		mCompletion.processResponse(mResponseStatus, mResponseObject);
	}
	
	/**
	 * Timer task to search for camera in a periodic basis
	 */
	class FindCameraTask extends TimerTask {
		/**
		 * Snapshot for getTimeLeftForFindCamera(), taken when the poll is scheduled.
		 */
		public FindCameraTask() {
			mCurrentAttempt = mStepAttempt;
		}
		
		public void run() {
			// Runs on the Timer thread; the server matches the camera by MAC, serial and home
			// SSID.
			IntelliVisionServerCommands.getInstance().getCameraIP(mMacAddress, mSerialNo, mSSID, CAMERA_IP_LIFETIME, new GenericCompletionBlockHandler() {
				
				@Override
				public void processResponse(StatusBase status, Object object) {
					if (status.getCode() == 0) {
						String ip = (String)object;
						Logger.d(TAG, "Found Camera IP result from STEM server: " + ip);
						
						// "notfound" is the server's not-yet-registered reply; anything else is
						// used as the IP.
						if (ip.equals("notfound")) {
							// Still on the home network: count the attempt and schedule the next
							// poll.
							if (SystemInfo.getCurrentSSID() != null && SystemInfo.getCurrentSSID().equals(mSSID)) {
								mStepAttempt++;
								findCameraUsingStemServer();
							}
							else {
								// The phone has left the home network: count the attempt and
								// rejoin; on success the receiver's CONNECT_TO_SSID branch calls
								// proceed() back into FIND_CAMERA with mStepAttempt kept.
								mStepAttempt++;
								mStep = SoftAPProvisioningStep.CONNECT_TO_SSID;
								connectToSSID(mSSID, mBSSID, true);
							}
						}
						else {
							// Advances to CONTINUE_PROVISIONING, which reports success.
							mIPAddress = ip;
							proceed();
						}
					}
					else {
						// A server error while on the home network ends with a reset; off it, the
						// phone rejoins home and polls again without counting an attempt.
						if (SystemInfo.getCurrentSSID() != null && SystemInfo.getCurrentSSID().equals(mSSID)) {
							softAPConfigurationEnded(new StatusBase(), mContext.getString(R.string.errorConnectingToStemServers), true);
						}
						else {
							mStep = SoftAPProvisioningStep.CONNECT_TO_SSID;
							connectToSSID(mSSID, mBSSID, true);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Timer task to search for 'STEM' SSID wifi connection
	 */
	class ConnectToSTEMTask extends TimerTask {
		/**
		 * Used by the scan path to join STEM, by its recorded BSSID, after a delay.
		 */
		public void run() {
			connectToSSID("STEM", mSTEMBSSID, true);
		}
	}
	
	/**
	 * Timer task to search for home network
	 */
	class SSIDSearchTimeoutTask extends TimerTask {
		public void run() {
			Logger.d(TAG, "Connecting to SSID timed out. " + mSSID);
			// After step 0 the failure goes through softAPConfigurationEnded(); at step 0 or
			// below, notably -2 during the final rejoin, it ends directly so another home join is
			// not started.
			if (mStep > SoftAPProvisioningStep.CONNECT_TO_STEM)
				softAPConfigurationEnded(new StatusBase(), mContext.getString(R.string.couldNotConnectToOriginalNetwork), true);
			else {
				// A literal message is used here in place of a string resource.
				mResponseObject = "Could not connect back to original network. Please access the wireless settings of your device manually and connect back to your original network.";
				mResponseStatus = new StatusBase();
				endProvisioning();
			}
		}
	}
	
	/**
	 * Timer task to search for 'STEM' SSID wifi connection
	 */
	class StemSearchTimeoutTask extends TimerTask {
		/**
		 * Armed for every STEM join; softAPConfigurationEnded() then rejoins home if the phone is
		 * still on STEM or has no network.
		 */
		public void run() {
			Logger.d(TAG, "Connecting to STEM network timed out. Connecting back to " + mSSID);
			softAPConfigurationEnded(new StatusBase(), mContext.getString(R.string.cannotFindTheStemNetwork), true);
		}
	}
}
