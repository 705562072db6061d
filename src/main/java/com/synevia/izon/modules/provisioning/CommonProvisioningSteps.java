/*
 * Provisions a camera as one chain of asynchronous steps, each started only from the success
 * callback of the step before. It reads serial number, MAC address, firmware version and device
 * type from the camera, pushes a record to the account server, enables remote access, and polls
 * until the remote-access daemon and then the camera report ready. It then registers the MAC with
 * the remote-access proxy, writes camera settings and passwords, and pushes the record again as
 * registered. All steps share mCameraInfoMap, which collects the record's fields, and
 * mCurrentStep, which numbers the progress shown by the hosting activity. A failing step ends the
 * chain through displayFeedbackMessage, which first removes the camera from the account when its
 * MAC is known.
 */
package com.synevia.izon.modules.provisioning;

import android.content.Context;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.Account;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.CameraCommandsImplFactory;
import com.synevia.izon.modules.camera.izon.IzonCommandUtils;
import com.synevia.izon.modules.camera.izon.IzonCommandsDefns;
import com.synevia.izon.modules.camera.izon.IzonCommandsImpl;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.connectivity.yoics.YoicsProxyConnectivityModule;
import com.synevia.izon.modules.connectivity.yoics.YoicsServerDefns;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.ui.provisioning.ProvStepsCommonActivity;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;
import com.synevia.izon.utils.encryption.RSAEncryptionKey;
import com.synevia.izon.utils.encryption.RSAEncryptionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance serves one provisioning run: the host calls the optional setters, then
 * startProvisioningSteps once, and cleanup when done. The Context passed in must be a
 * ProvStepsCommonActivity, because progress, warnings and results are all sent to it by cast.
 */
public class CommonProvisioningSteps 
{
	private final String TAG = getClass().getSimpleName();

	/**
	 * The daemon poll gives up once iteration passes 25, so counting from 0 it makes up to 26
	 * queries per poll run.
	 */
	private final int kMaxNumberOfYoicsTries = 25; 
	/**
	 * Wait before the first daemon poll after remote access is switched on; it is multiplied by
	 * 1000 when scheduled, giving 15000 ms.
	 */
	private final int kYoicsDaemonPollDelayInSeconds = 15;
	/**
	 * Same rule for the camera state poll: iterations 0 through 15, so up to 16 queries.
	 */
	private final int kMaxNumberOfCameraStatusTries = 15;
	
	/**
	 * Single-thread pool passed with every camera request as its completion queue; cleanup stops
	 * it with shutdownNow, which interrupts a running task such as a sleeping retry.
	 */
	private ExecutorService mCompletionQueue;
	private Context 		mContext;
	/**
	 * Camera command object built once for the run with the default admin name and password; every
	 * camera request goes through it.
	 */
	private IzonCommandsImpl mCameraImpl;
	private boolean 		 fromSoftAP;    // if provisioning came from SoftAP mode or not
	
	private final String kDefaultCameraName = "IZON";
	
	private HashMap<String, String> mCameraInfoMap;
	private int   			 mCurrentStep;  // to manage 'context' for sequential provisioning steps UI
	
	private String mCameraIPAddress;
	private String mSSID;
	
	/**
	 * Default credentials from the command definitions, sent as the old value when the passwords
	 * are replaced; the admin one also authenticates the command object built in the constructor.
	 */
	private String mCameraAdminPasswordOld = IzonCommandsDefns.kiZonAdminPassword;
	private String mCameraUserPasswordOld = IzonCommandsDefns.kiZonUserPassword;
	
	/**
	 * Assigned in getPasswordState or getEncryptionKey. It is used as the new value for both user
	 * and admin passwords.
	 */
	private String mCameraPasswordNew;
	
	
	
	/**
	 * Only sets up state for a run; nothing is sent to the camera until startProvisioningSteps.
	 */
	public CommonProvisioningSteps(Context context)
	{
		mCameraInfoMap = new HashMap<String, String>();
		mCurrentStep = 0;
		
		mContext = context;
		fromSoftAP = false;
		mCompletionQueue = Executors.newFixedThreadPool(1);
		mCameraImpl= 
				(IzonCommandsImpl)CameraCommandsImplFactory.
				getCameraCommandsImpl(CameraCommandsImplFactory.CameraCommandsImplTypes.IZON_HARDWARE,
						"PROVISIONING_QUEUE", 1, IzonCommandsDefns.kiZonAdminName, mCameraAdminPasswordOld);		
	}
	
	/**
	 * The retry methods treat the interruption caused by shutdownNow as a stop and return without
	 * retrying.
	 */
	public void cleanup() {
		mCameraImpl.cleanup();
		mCompletionQueue.shutdownNow();
	}
	
	public boolean isFromSoftAP() {
		return this.fromSoftAP;
	}
	
	/**
	 * Entry point of the chain. Call setMacAddress and setSerialNum first when those values are
	 * already known, because the first two steps skip the camera query for any key already in the
	 * map.
	 */
	public void startProvisioningSteps(String cameraIPAddress, String ssid)
	{
		this.mCameraIPAddress = cameraIPAddress;
		this.mSSID = ssid;
		
		updateDisplay("Camera ip: " + cameraIPAddress);
		extractCameraInformation();
	}
	
	public void setMacAddress(String macAddress) {
		mCameraInfoMap.put("scDeviceAddress", macAddress);
	}
	
	public void setSerialNum(String serialNum) {
		mCameraInfoMap.put("scSerialNumber", serialNum);
	}
	
	/**
	 * Joins the protocol prefix and the stored IP with nothing between, so it is usable only after
	 * startProvisioningSteps has set the address.
	 */
	private String getCameraURL(){
		return mCameraImpl.getLocalCameraTransportProtocol() + this.mCameraIPAddress;
	}
	
	private void extractCameraInformation()
	{
		// First step number, 0 on a fresh instance.
		updateCurrentStep();
		
		String serialNum = mCameraInfoMap.get("scSerialNumber");
		// A missing serial means it must be read from the camera; a preset one marks the run as
		// coming from SoftAP mode.
		if(serialNum == null) {
			mCameraImpl.getSerialNumber(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
				{
					@Override
					public void processResponse(StatusBase status, Object serialNum)
					{
						if(status.getCode() == 0)
						{
							mCameraInfoMap.put("scSerialNumber", (String)serialNum);
							updateDisplay("Serial #: " + serialNum);
							getMacAddress();
						}
						else
						{
							Logger.e(TAG, "Get serial number: status: " + status.getCode()
									+ ", domain: "+ status.getDomain() + ", message: "
									+ status.getMessage());
							
							displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingSerialNumberError));
						}
					}
				});
		}else {
			updateDisplay("Serial #: " + serialNum);
			// Only this branch sets fromSoftAP, so it stays false whenever the serial was read
			// from the camera.
			fromSoftAP = true;
			getMacAddress();
		}
		
	}

	
	private void getMacAddress()
	{
		// Mac address is essential for registering with YOICS.
		String macAddress = mCameraInfoMap.get("scDeviceAddress");
		if(macAddress == null ){
			mCameraImpl.getMacAddress(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
			{
				@Override
				public void processResponse(StatusBase status, Object macAddress)
				{
					if(status.getCode() == 0)
					{
						// Once the MAC is stored, any later failure also deletes the camera from
						// the account by this MAC.
						mCameraInfoMap.put("scDeviceAddress", (String)macAddress);
						updateDisplay("MAC address: " + macAddress);
						getFirmwareVersion();
					}
					else
					{
						Logger.e(TAG, "Get MAC address: status: " + status.getCode()
								+ ", domain: "+ status.getDomain() + ", message: "
								+ status.getMessage());
						
						displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingMacAddressError));
					}
				}
			});
		}else {
			updateDisplay("MAC address: " + macAddress);
			getFirmwareVersion();
		}
		
	}
	
	
	private void getFirmwareVersion()
	{
		
			// Always queried, even when other fields were preset; the value later decides which
			// passwords setPasswords changes.
			mCameraImpl.getFirmwareVersion(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object firmwareVersion)
			{
				if(status.getCode() == 0)
				{
					mCameraInfoMap.put("scFirmwareVersion", (String)firmwareVersion);
					updateDisplay("Firmware version: " + firmwareVersion);
					getDeviceType();
				}
				else
				{
					Logger.e(TAG, "Get firmware version: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingFirmwareVersionError));
				}
			}
		});
	}
	
	
	private void getDeviceType()
	{
		mCameraImpl.getDeviceType(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object cameraDeviceType)
			{
				if(status.getCode() == 0)
				{
					String camDeviceType = (String)cameraDeviceType;
					// Maps the reported type name, ignoring case, to the numeric id sent to the
					// account server: the two names tested give 4 and 3, and any other name gives
					// -1 without failing the step.
					mCameraInfoMap.put("scDeviceTypeId",
							(camDeviceType.equalsIgnoreCase("IZONVIEW")) ? "4" : (camDeviceType.equalsIgnoreCase("IZON")) ? "3" : "-1");
					updateDisplay("Device type: " + cameraDeviceType);
					pushCameraToAccount();
				}
				else
				{
					Logger.e(TAG, "Get device type: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingDeviceTypeError));
				}
			}
		});
	}
	
	
	
	private void pushCameraToAccount()
	{
		// All four fields read above must be present. If one is missing the method returns without
		// any message and the chain stops with no error shown.
		if ((this.mCameraInfoMap.get("scSerialNumber") == null) ||
				(this.mCameraInfoMap.get("scFirmwareVersion") == null) ||
				(this.mCameraInfoMap.get("scDeviceTypeId") == null) ||
				(this.mCameraInfoMap.get("scDeviceAddress") == null))
			return;
		
		// Step 1 on a full run.
		updateCurrentStep();
		
		// Default values fill in the record; status Registering is replaced by Registered only in
		// pushRegisteredCameraToAccount, after the passwords are set.
		mCameraInfoMap.put("scName", kDefaultCameraName);
		mCameraInfoMap.put("scDescription", Camera.getDefaultDescription());
		mCameraInfoMap.put("scStatus", "Registering");
		// access settings
		mCameraInfoMap.put("scRemoteAccess", "1");
		mCameraInfoMap.put("scPrivateAccess", "1");
		// push settings
		mCameraInfoMap.put("scPushAudio", "1");
		mCameraInfoMap.put("scPushVideo", "1");
		mCameraInfoMap.put("scPushInactive", "1");		
		
		
		String timezone = SystemInfo.getSystemTimeZone();
		mCameraInfoMap.put("scTimeZone", timezone);
			
		
		// Month and day without leading zeros, a 12-hour clock with seconds, and an AM/PM marker;
		// the pattern uses the default locale while the Calendar uses US.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
		String dateString = sdf.format(Calendar.getInstance(Locale.US).getTime());
		mCameraInfoMap.put("scDateCreated", dateString);
				
		mCameraInfoMap.put("scSSID", mSSID);
		
			
		updateDisplay("Pushing camera to account server");
		StemServerCommands.getInstance().pushCameraToAccount(mCameraInfoMap, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object response)
			{
				if(status.getCode() == StemServerCommandDefns.kSuccess)
				{
					updateDisplay("Successfully pushed camera to account server");
					// false marks the first attempt, so the step counter advances; the daemon poll
					// calls back with true when it gets status 11.
					setRemoteAccess(false);
				}
				else
				{
					Logger.e(TAG, "Push camera to account server: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.pushToAccountServerError));
				}
			}
		});
	}
	
	
	private void setRemoteAccess(final boolean isRetryAttempt)
	{
		// Retries re-enter here from getYoicsDaemonStatus and must not advance the step number a
		// second time.
		if(!isRetryAttempt)
		{
			updateCurrentStep();
		}
		
		mCameraImpl.setRemoteAccess(this.getCameraURL(), true, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object transientCode)
			{
				if(status.getCode() == 0)
				{
					updateDisplay("Enabled remote access");
					// Waits 15 seconds on a new Timer thread, then starts the poll at iteration 0,
					// so a retry after status 11 resets the poll count.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							getYoicsDaemonStatus(0);						
						}
					}, 1000 * kYoicsDaemonPollDelayInSeconds);
				}
				else
				{
					Logger.e(TAG, "Enable remote access: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingRemoteAccessError));
				}
			}
		});
	}
	
	
	private void getYoicsDaemonStatus(final int iteration)
	{

		// With the limit 25, iterations 0 through 25 query the daemon, and the call with iteration
		// 26 gives up with the daemon error.
		if (iteration > kMaxNumberOfYoicsTries){
			displayFeedbackMessage(true, this.constructErrorMessage(null, R.string.remoteServerDaemonError1));
			return;
		}

		mCameraImpl.getYoicsDaemonState(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object yoicsDaemonStateResponse)
			{		
				// Status 11 goes back to enabling remote access, which schedules a fresh poll run
				// from iteration 0 after the usual 15-second delay.
				if(status.getCode() == 11) {
					setRemoteAccess(true);
				}
				else if ((status.getCode() < 10) && ( (status.getCode() != 0) || (((Integer)yoicsDaemonStateResponse) == 5) ))
				{
					if(status.getCode() == 0)
					{
						updateDisplay("Yoics daemon is UP!");
						registeringDeviceWithYoics();
					} else {
						Logger.e(TAG, "Get yoics daemon state: status: " + status.getCode()
								+ ", domain: "+ status.getDomain() + ", message: "
								+ status.getMessage());
						
						displayFeedbackMessage(true, constructErrorMessage(status, R.string.remoteServerDaemonError2));
					}
				}
				else //daemon state is not 5 yet, or status is 10 and above: poll again
				{
					Logger.e(TAG, "Get yoics daemon state: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage() + ", value: " + yoicsDaemonStateResponse + ". Retrying.");
					
					updateDisplay("Yoics daemon is NOT up yet. Continue to poll.");
					
					// Next poll 2 seconds later with the count raised by one; with the first
					// 15-second wait, a full run of failures spends at least 15 + 25 × 2 = 65
					// seconds in timer delays.
					new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								getYoicsDaemonStatus(iteration+1);						
							}
						}, 1000 * 2);
				}
			}
		});
		
	}
	
	
	private void registeringDeviceWithYoics()
	{
		// Step 3 on a full run.
		updateCurrentStep();
		
		updateDisplay("Registering device with YOICS.");

		YoicsProxyConnectivityModule yoicsModule = new YoicsProxyConnectivityModule();
		// Registers the camera's MAC with the proxy using the account's remote credentials; the
		// MAC is present because pushCameraToAccount required it.
		yoicsModule.registerDevice(Account.getInstance().getRemoteUsername(), Account.getInstance().getRemotePassword(),
				this.mCameraInfoMap.get("scDeviceAddress"), 
				new GenericCompletionBlockHandler() 
				{
						@Override
						public void processResponse(StatusBase status, Object response)
						{
							// An invalid token is the only status code checked; every other code,
							// success or not, is judged by its message text below.
							if(status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId)
							{
								Logger.e(TAG, "Registering with Yoics: status: " + status.getCode()
										+ ", domain: "+ status.getDomain() + ", message: "
										+ status.getMessage());
								
								displayFeedbackMessage(true, constructErrorMessage(status, R.string.remoteServerRegistrationError));
							}
							else
							{
								Logger.d(TAG, "Registering with Yoics: status: " + status.getCode()
										+ ", domain: "+ status.getDomain() + ", message: "
										+ status.getMessage());
								
								// An "Error" message fails provisioning, except for duplicate address (proceed normally)
								// and device not found (warn the user, then proceed).
								String duplicateAddressErrorMessage = "DuplicateAddress";
								String deviceNotFoundMessage = "DeviceNotFound";
								String errorMessage = "Error";
								// Worked cases: a message containing Error and neither exception
								// fails with the message appended; Error:DuplicateAddress reaches
								// the last branch and proceeds; Error:DeviceNotFound shows the
								// warning first; DeviceNotFound without the Error: prefix, or a
								// null message, proceeds with no warning.
								if(status.getMessage() != null && status.getMessage().contains(errorMessage) && !status.getMessage().contains(duplicateAddressErrorMessage) && !status.getMessage().contains(deviceNotFoundMessage)) {
									displayFeedbackMessage(true, constructErrorMessage(status, R.string.remoteServerRegistrationError) + " ("+status.getMessage()+")");
								} else if (status.getMessage() != null && status.getMessage().contains("Error:"+deviceNotFoundMessage)) {
									// The chain continues only from the warning's completion, so
									// it waits until the activity runs that Runnable.
									displayWarningMessage(mContext.getResources().getString(R.string.prov_yoicsWarning), new Runnable() {		
										@Override
										public void run() {
											updateDisplay("Registered with Yoics");
											// Step 4 is taken here rather than in getCameraStatus,
											// so the repeated polls do not advance the count.
											updateCurrentStep();
											getCameraStatus(0);
										}
									});
								} else {
									updateDisplay("Registered with Yoics");
									updateCurrentStep();
									getCameraStatus(0);
								}
							}
						}
				});
	}
	
	
	
	private void getCameraStatus(final int iteration)
	{
		// Queries for iterations 0 through 15, 16 in all, with 5 seconds between them.
		if (iteration > kMaxNumberOfCameraStatusTries){
			displayFeedbackMessage(true, this.constructErrorMessage(null, R.string.readingCameraStatusError));
			return;
		}

		mCameraImpl.getCameraState(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object cameraStateResponse)
			{
				// Ready only when the call succeeds and returns a non-null true; a false, a null
				// or a failing status all retry, so camera errors here show only after the limit.
				if((status.getCode() == 0) && (cameraStateResponse != null && (Boolean) cameraStateResponse))
				{
					updateDisplay("Camera is UP!");
					setCameraParameters();
				}
				else
				{
					Logger.e(TAG, "Get camera state: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage() + ", value: " + cameraStateResponse + ". Retrying.");
					
					updateDisplay("Camera is NOT up yet. Continue polling.");
					
					new Timer().schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								getCameraStatus(iteration+1);						
							}
						
						}, 1000 * 5);
				}
			}
		});
	}
	
	
	private void setCameraParameters()
	{
		// Step 5; the settings steps that follow share it.
		updateCurrentStep();
		
		updateDisplay("Setting camera parameters.");

		// Settings are written in a fixed order: name, time zone, motion, noise, upload, each
		// started only from the success of the one before.
		mCameraImpl.setCameraName(this.getCameraURL(), kDefaultCameraName, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object cameraNameResponse)
			{
				if(status.getCode() != 0)
				{
					Logger.e(TAG, "Set camera name: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingCameraNameError));
				}
				else
				{
					setTimeZone();
				}
			}
		});
	}
	
	
	private void setTimeZone()
	{
		// Sends the phone time zone saved in pushCameraToAccount, so the camera and the account
		// record carry the same value.
		String timeZone = mCameraInfoMap.get("scTimeZone");
		
		mCameraImpl.setTimeZone(getCameraURL(), timeZone, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object timeZoneResponse)
			{
				if(status.getCode() != 0)
				{
					Logger.e(TAG, "Set camera timezone: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingTimeZoneError));
				}
				else
				{
					setMotionDetectionParameters(0);
				}
			}
		});	
	}
	
	
	private void setMotionDetectionParameters(final int attempt)
	{
		// Motion detection is sent disabled, together with the default trigger timings,
		// thresholds, recording value and region from the command definitions.
		mCameraImpl.setMotionDetectionParameters(this.getCameraURL(), false, IzonCommandsDefns.kIzonTriggerPreTimeInSeconds, IzonCommandsDefns.kIzonTriggerPostTimeInSeconds,
				IzonCommandsDefns.kIzonTriggerMaxEventTimeInSeconds, IzonCommandsDefns.kIzonTriggerMinEventTimeInSeconds, IzonCommandsDefns.kDefaultMotionRoiThreshold,
				IzonCommandsDefns.kDefaultMotionRoiPercent, IzonCommandsDefns.kIzonTriggerRecRes, 
				IzonCommandUtils.getDefaultMotionRegion(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
			{
				@Override
				public void processResponse(StatusBase status, Object motionParametersResponse)
				{
					if(status.getCode() != 0)
					{
						Logger.e(TAG, "Set motion detection parameters: status: " + status.getCode()
								+ ", domain: "+ status.getDomain() + ", message: "
								+ status.getMessage());
						
						// attempt runs 0 to 3, so the request is tried up to four times with
						// 5-second pauses before the error is shown.
						if(attempt < 3)
						{
							try {
								// The pause blocks the callback's thread until the next request is
								// issued.
								Thread.sleep(1000 * 5);
							} catch (InterruptedException e) {
								// cleanup stopped the steps: no retry.
								return;
							}
							
							setMotionDetectionParameters(attempt+1);
						}
						else
						{
							displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingMotionParamsError));
						}
					}
					else
					{
						setNoiseDetectionParameters(0);
					}
				}
			});
	}
	
	
	private void setNoiseDetectionParameters(final int attempt)
	{
		// Noise detection is sent disabled with the default threshold; the same four-try rule as
		// motion applies.
		mCameraImpl.setNoiseDetectionParameters(this.getCameraURL(), false, IzonCommandsDefns.kDefaultNoiseThreshold, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler() 
			{
				@Override
				public void processResponse(StatusBase status, Object noiseDetectionResponse)
				{
					if(status.getCode() != 0)
					{
						Logger.e(TAG, "Set noise detection parameters: status: " + status.getCode()
								+ ", domain: "+ status.getDomain() + ", message: "
								+ status.getMessage());
						
						if(attempt < 3)
						{
							try {
								Thread.sleep(1000 * 5);
							} catch (InterruptedException e) {
								// cleanup stopped the steps: no retry.
								return;
							}
							
							setNoiseDetectionParameters(attempt+1);
						}
						else
						{
							displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingNoiseParamsError));
						}
					}
					else
					{
						// set upload settings before getting password state
						setUploadSettings();
					}
				}
			});
	}
	
	
	private void setUploadSettings()
	{ 
		// Both upload flags are sent true together with the account id.
		mCameraImpl.setUploadSettings(this.getCameraURL(), true, true, 
				Account.getInstance().getAccountId(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler() 
				{			
					@Override
					public void processResponse(StatusBase status, Object transientCode)
					{
						if(status.getCode() == 0)
						{
							updateDisplay("Successfully set camera parameters.");
							getPasswordState();
						}
						else
						{
							Logger.e(TAG, "Set upload settings: status: " + status.getCode()
									+ ", domain: "+ status.getDomain() + ", message: "
									+ status.getMessage());
														
							displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingUploadError));
						}
					}
				});
	}
	
	
	private void getPasswordState()
	{
		// Step 6.
		updateCurrentStep();
		
		mCameraImpl.getPasswordState(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object cameraPasswordStateResponse)
			{
				if(status.getCode() == 0)
				{
					boolean enc = (Boolean)cameraPasswordStateResponse;
					// With encryption on, the new password is the account device password
					// encrypted with the camera's public key. With it off, it is sent as it is.
					if(enc)
					{
						updateDisplay("Encryption is ON");
						getEncryptionKey();
					}
					else
					{
						updateDisplay("Encryption is OFF");
						mCameraPasswordNew = Account.getInstance().getDevicePassword();
						setPasswords();
					}
				}
				else
				{
					Logger.e(TAG, "Get password state: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
					
					displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingPasswordStateError));
				}
			}
		});
	}
	
	
	private void getEncryptionKey()
	{
		mCameraImpl.getEncryptionKey(this.getCameraURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
			{
				@Override
				public void processResponse(StatusBase status, Object encryptionKeyResponse)
				{
					if(status.getCode() == 0)
					{
						updateDisplay("Got encryption key.");
						RSAEncryptionKey key = (RSAEncryptionKey)encryptionKeyResponse;
						// Encrypts the account device password with the key's public part; the
						// result is kept in mCameraPasswordNew for both password steps.
						mCameraPasswordNew = RSAEncryptionUtils.encrypt(key.getPubKey(), Account.getInstance().getDevicePassword());
						setPasswords();
					}
					else
					{
						Logger.e(TAG, "Get encryption key: status: " + status.getCode()
								+ ", domain: "+ status.getDomain() + ", message: "
								+ status.getMessage());
						
						displayFeedbackMessage(true, constructErrorMessage(status, R.string.readingEncryptionKeyError));
					}
				}
			});
	}
	
	
	private void setPasswords()
	{
		String firmwareVersion = this.mCameraInfoMap.get("scFirmwareVersion");
		String versionOfUpgradePath = "3.0.6";
		
		
		// Versions are compared as numbers. Anything equal to or after 3.0.6 sets only the admin
		// password; anything before it sets the user password first. firmwareVersion is non-null
		// here because pushCameraToAccount returns early without it.
		int comp = Utils.compareFirmwareVersions(firmwareVersion, versionOfUpgradePath);
		// Worked cases: firmware 2.9.1 compares below 3.0.6, so the user password is set and then
		// the admin one; 3.0.6 gives 0 and 3.1 a positive value, so only the admin password is
		// set.
		if(comp >= 0){
			updateDisplay("No need to set user only admin");
			setAdminPassword(0);
		}else{
			updateDisplay("Need to set user then admin");
			setUserPassword(0);
		}
		
	}
	
	
	private void setUserPassword(final int attempt)
	{
		// Changes the user password from the default to mCameraPasswordNew; on success the admin
		// step starts at attempt 0.
		mCameraImpl.setUserPassword(this.getCameraURL(), mCameraUserPasswordOld, mCameraPasswordNew, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object userPasswordResponse)
			{
				if(status.getCode() == 0)
				{
					updateDisplay("Successfully set user password.");
					setAdminPassword(0);
				}
				else
				{
					if(attempt < 3)
					{
						try {
							Thread.sleep(1000 * 5);
						} catch (InterruptedException e) {
							// cleanup stopped the steps: no retry.
							return;
						}
						
						setUserPassword(attempt+1);
					}
					else
					{
						displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingUserPasswordError));
					}
					
					// The failure is logged after the retry or the error message has been issued,
					// so each failed try logs once.
					Logger.e(TAG, "Set user password: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
				}
			}
		});
	}
	
	
	private void setAdminPassword(final int attempt)
	{
		// Same four-try rule; the admin password gets the same new value as the user password.
		mCameraImpl.setAdminPassword(this.getCameraURL(), mCameraAdminPasswordOld, mCameraPasswordNew, CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler()
		{
			@Override
			public void processResponse(StatusBase status, Object adminPasswordResponse)
			{
				if(status.getCode() == 0)
				{
					updateDisplay("Successfully set admin password.");
					pushRegisteredCameraToAccount();
				}
				else
				{
					if(attempt < 3)
					{
						try {
							Thread.sleep(1000 * 5);
						} catch (InterruptedException e) {
							// cleanup stopped the steps: no retry.
							return;
						}
						
						setAdminPassword(attempt+1);
					}
					else
					{
						displayFeedbackMessage(true, constructErrorMessage(status, R.string.settingAdminPasswordError));
					}
					
					Logger.e(TAG, "Set admin password: status: " + status.getCode()
							+ ", domain: "+ status.getDomain() + ", message: "
							+ status.getMessage());
				}
			}
		});
	}
	

	/**
	 * Step 7.
	 */
	private void pushRegisteredCameraToAccount()
	{
		updateCurrentStep();
		
		updateDisplay("Pushing registered camera to account server");
		// Overwrites the status in the shared map; every other field from the first push is sent
		// again unchanged.
		mCameraInfoMap.put("scStatus", "Registered");
		
		StemServerCommands.getInstance().pushCameraToAccount(mCameraInfoMap, new GenericCompletionBlockHandler()
					{
						@Override
						public void processResponse(StatusBase status, Object response)
						{
							if(status.getCode() == StemServerCommandDefns.kSuccess)
							{
								// Step 8, the last on a full run; the account is then asked to
								// refresh the camera with this MAC, and the success message is
								// shown with isError false, so nothing is deleted.
								updateCurrentStep();
								Account.getInstance().scheduleUpdateForCameraWithMac(mCameraInfoMap.get("scDeviceAddress"));
								displayFeedbackMessage(false, mContext.getResources().getString(R.string.cameraActiviated));
							}
							else
							{
								Logger.e(TAG, "Push registered camera to account server: status: " + status.getCode()
										+ ", domain: "+ status.getDomain() + ", message: "
										+ status.getMessage());
								
								displayFeedbackMessage(true, constructErrorMessage(status, R.string.pushToAccountServerError2));
							}
						}
					});
	}

	/**
	 * Delete camera from account server in case of any error during camera discovery and provisioning,
	 * then show the feedback message.
	 * @param isError
	 * @param message
	 */
	private void deleteRegisteredCameraFromAccount(final boolean isError, final String message) {
		// Any MAC in the map triggers the delete, including one read from the camera before the
		// first push to the account.
		final String cameraMacAddress = mCameraInfoMap.get("scDeviceAddress");
		if(cameraMacAddress != null){
			updateDisplay("Deleting registered camera from account server due to error");
			StemServerCommands.getInstance().deleteDeviceFromAccount(cameraMacAddress, new GenericCompletionBlockHandler()
					{
						@Override
						public void processResponse(StatusBase status, Object response)
						{
							if(status.getCode() == StemServerCommandDefns.kSuccess)
							{
								Logger.d(TAG, "Deleted camera : "+cameraMacAddress+ " successfully from account due to provisioning error");
							}
							else
							{
								Logger.e(TAG, "Error deleting camera : "+cameraMacAddress+ " from account due to provisioning error: " + status.getCode()
										+ ", domain: "+ status.getDomain() + ", message: "
										+ status.getMessage());
							}
							((ProvStepsCommonActivity) mContext).displayFeedbackMessage(isError,message);
						}
					});
		}else{
			((ProvStepsCommonActivity) mContext).displayFeedbackMessage(isError,message);
		}
		
	}
	
	/**
	 * Builds the text from the step's string resource followed by a newline and the reset
	 * instruction; the status is not read, so callers may pass null.
	 */
	private String constructErrorMessage(StatusBase status, int resourcesString) {
		return (mContext.getResources().getString(resourcesString)
				+ "\n" + mContext.getResources().getString(R.string.resetMessage));
	}
	
	/**
	 * Progress text goes only to the debug log, not to the screen.
	 */
	private void updateDisplay(String msg)
	{
		Logger.d(TAG, msg);
	}
	
	/**
	 * Sends the current number and then increments, so the first call reports 0 and a full
	 * successful run reports 0 through 8.
	 */
	private void updateCurrentStep()
	{
		((ProvStepsCommonActivity)mContext).updateCurrentStep(mCurrentStep++);
	}
	
	private void displayFeedbackMessage(final boolean isError, final String message)
	{
		// Errors first pass through the account delete, which shows the message afterwards;
		// success is shown at once.
		if(isError)
		{
			deleteRegisteredCameraFromAccount(isError, message);
		} else {
			((ProvStepsCommonActivity) mContext).displayFeedbackMessage(isError, message);
		}
	}
	
	/**
	 * Hands the Runnable to the activity, which decides when the chain resumes.
	 */
	private void displayWarningMessage(final String message, Runnable completion) {
		((ProvStepsCommonActivity) mContext).displayWarningMessage(message, completion);
	}
}
