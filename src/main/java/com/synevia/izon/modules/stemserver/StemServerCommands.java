package com.synevia.izon.modules.stemserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.synevia.izon.common.CommandsBase;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerResponseHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.stemserver.responsehandlers.AccountStatusResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponseHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertUpdateResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertUpdateResponseHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.CamerasInAccountHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.CamerasInAccountResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.FirmwareAvailableResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.LoginResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.RetrieveAccountDetailsResponse;
import com.synevia.izon.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StemServerCommands extends CommandsBase {

	/**
	 * This is the runtime class's simple name, used as the log tag.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	// The singleton instance of this class
    private static StemServerCommands sInstance = null;

    // Instances needed by this class
    private ExecutorService mCompletionQueue;
    private String mServerURL;

    // Request related instances
    private StemServerCommandRequestBuilder mRequestBuilder;

    
    // Enumerations
    private enum ServiceType {
        STEM_SERVER_ACCOUNT_SERVICE,
        STEM_SERVER_DEVICE_SERVICE,
        STEM_SERVER_EVENT_SERVICE,
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @return the singleton instance.
     */
    synchronized public static StemServerCommands getInstance() {
        // The server type is read only when the instance is first created. To switch servers, call
        // deleteInstance or cleanup before the next getInstance.
        if (sInstance == null) sInstance = new StemServerCommands(GlobalVariables.getInstance().getStemServerType());
        return sInstance;
    }

    /**
     * Deletes the singleton instance of this class.
     */
    synchronized public static void deleteInstance() {
        // This drops only the reference; the old instance's comm manager and completion pool keep
        // running. cleanup shuts them down first.
        sInstance = null;
    }

    /**
     * Constructor for this class.
     */
    private StemServerCommands(StemServerCommandDefns.ServerType serverType) {
        mRequestBuilder = new StemServerCommandRequestBuilder();
        
        // A null server type selects the same base URL as PRODUCTION_SERVER.
        if (serverType == null)
        	mServerURL = "https://api.camcloud.example/";
        else {
        	
        	// A ServerType with no case here leaves mServerURL null, and every URL then begins
        	// with "null".
        	switch(serverType) {
        	case DEVELOPMENT_SERVER:
        		mServerURL = "http://dev.api.camcloud.example/";
        		break;
        	case PRODUCTION_SERVER:
        		mServerURL = "https://api.camcloud.example/";
        		break;
        	}
        	
        }
        mServerURL = GlobalVariables.getAddressSetting(Constants.SETTING_STEM_SERVER_URL, mServerURL);
        
        constructCommManager("StemServerCommManager", StemServerCommandDefns.kStemServerConcurrency);
        // Every request is handed this pool as its completion queue. With three threads, at most
        // three queued tasks run at once.
        mCompletionQueue = Executors.newFixedThreadPool(StemServerCommandDefns.kStemServerConcurrency);
    }

    /**
     * Utility method to construct a URL for a specified service
     * 
     * @param type - Service for which the URL needs to be constructed.
     * @return - the URL String for the service.
     */
    private String constructStemServerURLString(ServiceType type) {
        String result = null;
        switch (type) {
        case STEM_SERVER_ACCOUNT_SERVICE:
            result = "account.svc/account";
            break;
        case STEM_SERVER_DEVICE_SERVICE:
            result = "device.svc/device";
            break;
        case STEM_SERVER_EVENT_SERVICE:
            result = "events.svc/events";
            break;
        }
        // The service path is appended directly, so mServerURL must end with "/". For example, the
        // account service gives mServerURL + "account.svc/account".
        return mServerURL + result;
    }

    /* Processes a response from the server and outputs the data into user understandable data structures
     * 
     * @param status - the status of the response
     * @param data - the data received from the server
     * @return - the output data structure parsed from the response data
     */
    private StemServerCommandResponseParser processAndParseResponse(StatusBase status, byte[] data) {

        // A parser is returned even on failure. It is left unparsed, so the callers' getters are
        // handed the same failing status.
        StemServerCommandResponseParser sscr = new StemServerCommandResponseParser();

        // Only code 0 is parsed; any other code is logged with its message and nothing else.
        if (status.getCode() == 0)
            sscr.parseResponse(status, data);
        else 
            Logger.e(TAG, status.getMessage());

        return sscr;

    }

    //---------------------------------------------------------------------------------------------------
    /* All the following methods are the implementations of the API's to the cloud service.
     * Each of these methods posts its completion using the completion queue provided by this class.
     */
    
    //----------------------------------- Account Service APIs ------------------------------------
    
    /**
     * Log in method using the credentials stored in the current account.
     * 
     * @param appVersion - version of the application
     * @param completion - callback
     */
    public void logIn(String appVersion, final GenericCompletionBlockHandler completion) {

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.logIn(appVersion), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                LoginResponse loginResponse = sscr.getLoginResponse(status);

                // The account id changes only on a parsed response; otherwise the previous id is
                // kept.
                if (loginResponse != null) {
                    Account.getInstance().setAccountId(loginResponse.getAccountID());
                }
                
                if (completion != null)
                    completion.processResponse(status, loginResponse);

            }
        });

    }
    
    /**Log in method using email and password to authenticate.
     * This also sets the account id and unique device id of the currently active account.
     * 
     * @param userEmail - user email address used for authentication(will work for user ids)
     * @param unhashedPassword - unhashed password for authentication
     * @param uniqueDeviceID - unique device id for the user
     * @param appVersion - version of the application
     * @param completion - callback
     */ 
    public void logIn(String userEmail, String unhashedPassword, String uniqueDeviceID, String appVersion, final GenericCompletionBlockHandler completion) {

    	// These are stored before the request starts and stay stored even if the login fails. The
    	// overload above logs in with the values already in Account.
    	Account.getInstance().setUserEmail(userEmail);
    	Account.getInstance().setPassword(unhashedPassword);
    	Account.getInstance().setUniqueDeviceID(uniqueDeviceID);
    	
    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.logIn(appVersion), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                LoginResponse loginResponse = sscr.getLoginResponse(status);

                if (loginResponse != null) {
                    Account.getInstance().setAccountId(loginResponse.getAccountID());
                }
                
                if (completion != null)
                    completion.processResponse(status, loginResponse);

            }
        });

    }
    
    /**
     * Requests the status of the account.
     * 
     * @param appVersion - version of the application
     * @param completion - callback
     */
    public void accountStatus(String appVersion, final GenericCompletionBlockHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.accountStatus(appVersion), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.VERY_HIGH,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                AccountStatusResponse response = sscr.getAccountStatusResponse(status);

                if (completion != null)
                    completion.processResponse(status, response);

            }
        });

    }
    
    /**
     * Logs out the account from the cloud service.
     * 
     * @param completion - callback
     */
    public void logOut(final GenericCompletionBlockHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.logOut(), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                processAndParseResponse(status, data);

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }

    /**
     * Retrieves the account details for this device.
     * 
     * @param completion - callback
     */
    public void retrieveAccountDetails(final GenericCompletionBlockHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.retrieveAccountDetails(),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                RetrieveAccountDetailsResponse ad = sscr.getAccountDetails(status);

                // Results reach callers only through Account; the completion always receives null
                // data.
                if (ad != null) {
                    Account.getInstance().setDevicePassword(ad.getDevicePassword());
                    Account.getInstance().setAccountStatus(ad.getAccountStatus());
                    Account.getInstance().setFirstname(ad.getFirstname());
                    Account.getInstance().setLastname(ad.getLastname());
                    Account.getInstance().setPostalCode(ad.getPostalCode());
                    Account.getInstance().setRemoteUsername(ad.getRemoteUsername());
                    Account.getInstance().setRemotePassword(ad.getRemotePassword());
                }

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }

    //----------------------------------- Device Service APIs ------------------------------------

    /**
     * Gets all the cameras in the user's account.
     * 
     * @param ssid - SSID of the camera
     * @param completion - completion block
     */
    public void getCamerasInAccount(final String ssid, final CamerasInAccountHandler completion) {

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.camerasInAccount(true, ssid),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                2,
                CommManagerRequestPriority.HIGH,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(final StatusBase status, final byte[] data) {
                // Status 4: retries exhausted, so try again without yoicsConnect
                if (status.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES) {
                    Logger.d(TAG, "Exceeded max number of retries when getting cameras in account. Attempting the same without yoicsConnect.");

                    StemServerCommManagerRequest retryRequest = new StemServerCommManagerRequest();

                    retryRequest.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                            mRequestBuilder.camerasInAccount(false, ssid),
                            CommManagerRequestBase.MethodType.HTTP_POST, 
                            null,
                            null,
                            StemServerCommandDefns.kStemServerMaxTries,
                            CommManagerRequestPriority.HIGH,
                            StemServerCommandDefns.kStemServerTimeoutSeconds,
                            mCommManager,
                            mCompletionQueue,
                            new CommManagerResponseHandler() {

                        @Override
                        public void processResponse(StatusBase status, byte[] data) {
                            extractCameraListInAccount(status, data, false, completion);
                        }
                    });

                } else {
                    extractCameraListInAccount(status, data, true, completion);
                }
            }
        });
    }

    private void extractCameraListInAccount(StatusBase status, byte[] data, boolean yoicsConnect, CamerasInAccountHandler completion) {
        // With no completion the response is neither parsed nor logged.
        if (completion != null) {
            StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
            CamerasInAccountResponse response = new CamerasInAccountResponse();
            // This flag tells the caller which request variant produced the list: true for the
            // first attempt, false for the fallback.
            response.setYoicsConnect(yoicsConnect);
            response.setCameraList(sscr.getCameras(status));
            completion.processResponse(status, response);
        }
    }
    
    /**
     * Gets information of one of the camera in the user's account. 
     * 
     * @param macAddress - MAC address of the camera
     * @param completion - callback - returns a Camera model in completionData
     */
    synchronized public void getCameraInAccount(String macAddress, final GenericCompletionBlockHandler completion) {

        HashMap<String, String> cameraInfo = new HashMap<String, String>();
        cameraInfo.put("mdmac", macAddress);

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.cameraInAccount(cameraInfo), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                2,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {
            	
            	// Unlike most methods here, a failing status is not passed through
            	// processAndParseResponse, so it is not logged. The completion gets null.
            	if (status.getCode() == 0) {
                    
            		StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                    
            		if (completion != null)
            			completion.processResponse(status, sscr.getCamera(status));
                    
            	} else {
            		if (completion != null)
            			completion.processResponse(status, null);
                }
            }
        });
    }

    /**
     * Grabs the thumbnail of a camera from the server.
     * 
     * @param macAddress - MAC address of the camera
     * @param completion - callback
     */
    public void getThumbnailForCamera(String macAddress, final GenericCompletionBlockHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.thumbnailForCamera(macAddress), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {
            	
            	Bitmap thumbnail = null;
            	
            	if (status.getCode() == 0) {
            		
            		StemServerCommandResponseParser sscr = processAndParseResponse(status, data);
                    String thumbStr = sscr.getThumbnailString(status);

                    // The status is read again after parsing, and the thumbnail is decoded only
                    // when it then reads 20103. In every other case the completion gets a null
                    // bitmap.
                    if (status.getCode() == StemServerCommandDefns.kSuccess) {
                        
                    	byte[] thumbData = Base64.decode(thumbStr, Base64.DEFAULT);
                        thumbnail = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
                    }
                } 
                
                if (completion != null)
                    completion.processResponse(status, thumbnail);

            }
        });

    }

    /**
     * Registers a camera to a user's account using the camera's information.
     * 
     * @param cameraInfo - hash table with all the camera information
     * @param completion - callback
     */
    synchronized public boolean pushCameraToAccount(Map<String, String> cameraInfo, final GenericCompletionBlockHandler completion) {

    	int timeout = StemServerCommandDefns.kStemServerTimeoutSeconds;
        String status = cameraInfo.get("scStatus");

        // A camera whose scStatus is "Registering" gets a 60 second timeout instead of 15. The map
        // must hold a non-null "scStatus", or equals throws a NullPointerException before any
        // request starts.
        if (status.equals("Registering"))
            timeout = 60;

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        // The return value is the result of starting the request, not the server's answer.
        return request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_DEVICE_SERVICE),
                mRequestBuilder.pushCameraToAccount(cameraInfo), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                timeout,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                processAndParseResponse(status, data);
                
                if (completion != null) 
                    completion.processResponse(status, null);

            }
        });

    }

    /**
     * Updates a camera's information in the account using the camera's information.
     * 
     * @param cameraInfo - hash table containing all the camera's information
     * @param completion - callback
     */
    synchronized public void updateCameraInAccount(Map<String, String> cameraInfo, final GenericCompletionBlockHandler completion) {

    	// A fixed timeout is used; unlike pushCameraToAccount, scStatus does not change it.
    	int timeout = StemServerCommandDefns.kStemServerTimeoutSeconds;
        
    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_DEVICE_SERVICE),
                mRequestBuilder.updateCameraInAccount(cameraInfo), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                timeout,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                processAndParseResponse(status, data);

                if (completion != null)
                    completion.processResponse(status, null);
                
            }
        });

    }

    /* Builds the camera information map sent to the server from a Camera model.
     * 
     * @param camera - Camera model to take the information from
     * @return - map of the camera's information
     */
    private HashMap<String, String> constructCameraInfoMap(Camera camera) {

        HashMap<String, String> cameraInfoMap = new HashMap<String, String>();

        cameraInfoMap.put("scSerialNumber", camera.getSerialNumber());
        cameraInfoMap.put("scFirmwareVersion", camera.getFirmwareVersion());
        cameraInfoMap.put("scDeviceTypeId", camera.getDeviceTypeId());
        cameraInfoMap.put("scDeviceAddress", camera.getMacAddress());
        cameraInfoMap.put("scName", camera.getName());
        cameraInfoMap.put("scDescription", camera.getDescription());
        cameraInfoMap.put("scStatus", camera.getStatus());
        // The position is sent as decimal text; for example, 2 becomes "2".
        cameraInfoMap.put("scPosition", String.valueOf(camera.getPosition()));
        // The remote, private and three push flags are always sent as "1", whatever the camera's
        // settings.
        cameraInfoMap.put("scRemoteAccess", "1");
        cameraInfoMap.put("scPrivateAccess", "1");
        cameraInfoMap.put("scPushAudio", "1");
        cameraInfoMap.put("scPushVideo", "1");
        cameraInfoMap.put("scPushInactive", "1");
        cameraInfoMap.put("scTimeZone", camera.getTimeZone());
        cameraInfoMap.put("scDateCreated", camera.getDateCreated());
        cameraInfoMap.put("scSSID", camera.getSSID());

        return cameraInfoMap;

    }
    
    /**
     * Changes the timezone of a camera.
     * 
     * @param camera - Camera in question
     * @param newTimezone - new timezone
     * @param completion - completion block
     * @return - the result of starting the request
     */
    public boolean setTimeZone(Camera camera, String newTimezone, final GenericCompletionBlockHandler completion) {

        // The map keeps the camera's own scStatus, so a camera that is "Registering" makes this
        // push use the longer timeout.
        HashMap<String, String> cameraInfoMap = constructCameraInfoMap(camera);
        // This replaces the camera's current time zone that constructCameraInfoMap just put in.
        cameraInfoMap.put("scTimeZone", newTimezone);
        return pushCameraToAccount(cameraInfoMap, completion);

    }

    /*
     * Updates a camera's name and description on the server
     * 
     * @param camera - Camera to be updated
     * @param name - New name of camera
     * @param description - New description of camera
     * @param completion - callback
     */
    public boolean setCameraNameAndDescription(Camera camera, String name, String description, final GenericCompletionBlockHandler completion) {

        HashMap<String, String> cameraInfoMap = constructCameraInfoMap(camera);
        // Both values replace the camera's own name and description, even when they are null.
        cameraInfoMap.put("scName", name);
        cameraInfoMap.put("scDescription", description);
        return pushCameraToAccount(cameraInfoMap, completion);

    }

    //--------------------------------- Signup APIs -----------------------------------
    
    /**
     * Creates a new account with the given user details.
     * 
     * @param firstname - first name of the user
     * @param lastname  - last name of the user
     * @param userEmail - user email id
     * @param unhashedPassword - password entered by the user
     * @param uniqueDeviceID - unique id of the device
     * @param postalCode - postal code of the user
     * @param mailingSub - should be YES if the user wants to be subscribed to the mailing list
     * @param devicePassword - password to access the device (user entered or default)
     * @param completion - callback
     */
    public void createAccount(String firstName, String lastName, String userEmail, String unhashedPassword, 
    		String uniqueDeviceID, String postalCode, boolean mailingSub, String devicePassword, final GenericCompletionBlockHandler completion) {

        Account.getInstance().setUserEmail(userEmail);
        Account.getInstance().setPassword(unhashedPassword);
        Account.getInstance().setUniqueDeviceID(uniqueDeviceID);

        Map<String, String> userInfoMap = new HashMap<String, String>();
        userInfoMap.put("firstname", firstName);
        userInfoMap.put("lastname", lastName);
        // A null or empty postal code is sent as a single space, never as an empty value.
        userInfoMap.put("pc", postalCode == null || postalCode.equals("") ? " " : postalCode);
        // true is sent as "1" and false as "0".
        userInfoMap.put("ms", mailingSub ? "1" : "0");
        // This field is always sent as "None".
        userInfoMap.put("h", "None");
        userInfoMap.put("dpw", devicePassword);

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.createAccount(userInfoMap),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);

                // The account id is overwritten on every response, failed ones included, with
                // whatever the parser returns for that status.
                Account.getInstance().setAccountId(sscr.getAccountId(status));

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }
    
    /**Completes the signup process for the user by validating the account using an email received by the user.
     * 
     * @param validationCode - the code sent in the email to the user
     * @param completion - callback
     */
    public void validateAccount(String validationCode, final GenericCompletionBlockHandler completion) {

        Map<String, String> userInfoMap = new HashMap<String, String>();
        userInfoMap.put("code", validationCode);

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.validateAccount(userInfoMap),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	processAndParseResponse(status, data);

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }

    /**Replaces the application token with a new one.
     * If nil is passed in, an empty token is sent instead.
     * 
     * @param appToken - new application token for the logged in account, or nil to remove push notifications for this device
     * @param completion - callback
     */
    public void pushAppToken(String appToken, final GenericCompletionBlockHandler completion) {

        Map<String, String> userInfoMap = new HashMap<String, String>();
        // The device id comes from Account, so logIn or createAccount must have set it first.
        userInfoMap.put("mdmac", Account.getInstance().getUniqueDeviceID());
        // A null token is sent as an empty string.
        userInfoMap.put("scAppToken", appToken == null ? "" : appToken);

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.pushAppToken(userInfoMap),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                processAndParseResponse(status, data);
                
                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }
    
    /** Deletes a device (camera) from the account.
     * @param macAddress - MAC address of camera
     * @param completion - completion block is called in all cases
     */
    public void deleteDeviceFromAccount(String macAddress, final GenericCompletionBlockHandler completion) {

        Map<String, String> userInfoMap = new HashMap<String, String>();
        userInfoMap.put("did", macAddress);

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_DEVICE_SERVICE),
                mRequestBuilder.deleteDevice(userInfoMap),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

                processAndParseResponse(status, data);

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }
    
    //------------------------------------- Event Service APIs --------------------------------------------
    
    /**Gets the total number of alerts in the account.
     * 
     * @param completion - callback - returns a numeric in completionData
     */
    public void getAlertCount(final GenericCompletionBlockHandler completion) {
        
    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_EVENT_SERVICE),
                mRequestBuilder.alertCount(),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);

                // The count is boxed to an Integer for the completion.
                int count = sscr.getAlertCount(status);

                if (completion != null)
                    completion.processResponse(status, count);

            }
        });

    }
    
    /** Gets a list of the events (alerts) in the account.
     *
     * @param eventsPerPage - number of events to display in each page
     * @param pageNumber - the page of events to display - set to 1 for the first page
     * @param completion - callback
     */
    public void getAlertsInAccount(int eventsPerPage, int pageNumber, final AlertEventResponseHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_EVENT_SERVICE),
                mRequestBuilder.alertsInAccount(eventsPerPage, pageNumber),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);

                // This getter takes no status, so it is called the same way on failed responses.
                AlertEventResponse aer = sscr.getAlertEventResponse();

                if (completion != null)
                    completion.processResponse(status, aer);

            }
        });

    }

    /**Update the state of one alert, and set the lock status.
     *
     * @param alertId - unique alert id
     * @param newState - string containing the state of the alert
     * @param locked - boolean representing whether the alert is locked or not. YES for locked, No for not locked.
     * @param completion - callback
     */
    public void updateAlertInAccount(String alertId, String newState, boolean locked, final AlertUpdateResponseHandler completion) {

    	StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_EVENT_SERVICE),
                mRequestBuilder.updateAlert(alertId, newState, locked),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);

                // This getter is also called without the status, whatever the outcome.
                AlertUpdateResponse aur = sscr.getAlertUpdateResponse();

                if (completion != null)
                    completion.processResponse(status, aur);

            }
        });

    }

    /** Update the state of all the alerts in an account.
     * @param newState - string containing the state of the alerts
     * @param completion - callback
     */
    public void updateAllAlertsInAccount(String newState, final GenericCompletionBlockHandler completion) {

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_EVENT_SERVICE),
                mRequestBuilder.updateAllAlerts(newState),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	processAndParseResponse(status, data);
                
                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }

    //----------------------------------- Firmware APIs ------------------------------------
    
    /**Gets the latest available firmware from the server.
     * @param currentVersion - the current firmware version, used to assess whether an update is available or not
     * @param completion - callback
     */
    public void getFirmwareAvailable(String currentVersion, final GenericCompletionBlockHandler completion) {

        Map<String, String> userInfoMap = new HashMap<String, String>();
        userInfoMap.put("curVer", currentVersion);

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_DEVICE_SERVICE),
                mRequestBuilder.getAvailableFirmware(userInfoMap),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.VERY_HIGH,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	StemServerCommandResponseParser sscr = processAndParseResponse(status, data);

                FirmwareAvailableResponse firmwareResponse = sscr.getFirmwareAvailable(status);

                if (completion != null)
                    completion.processResponse(status, firmwareResponse);

            }
        });

    }
    
    //-------------------------------------- UI Utility API's ---------------------------------------
    
    /** Update the position index of the cameras in the account and the ordering in the display.
     * @param cameraControllers - array of the camera controllers, used for ordering
     * @param completion - callback
     */
    public void updateCameraPositions(List<CameraController> cameraControllers, final GenericCompletionBlockHandler completion) {

        Map<String, String> cameraPositions = new HashMap<String, String>();

        for (CameraController cc : cameraControllers) {
            Camera camera = cc.getCamera();
            // The map is keyed by MAC address, so two controllers with the same MAC send only the
            // last one's position. An empty list sends an empty map.
            cameraPositions.put(camera.getMacAddress(), String.valueOf(camera.getPosition()));
        }

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_DEVICE_SERVICE),
                mRequestBuilder.updateCameraPositions(cameraPositions),
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.HIGH,
                StemServerCommandDefns.kStemServerTimeoutSeconds,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	processAndParseResponse(status, data);
                
                // Unlike the other methods, the completion receives the raw response bytes instead
                // of null.
                if (completion != null)
                    completion.processResponse(status, data);

            }
        });

    }

    /** Pushes an error log to the server.
     * @param cameraInfo - error log information
     * @param completion - callback
     */
    public void sendErrorLog(Map<String, String> cameraInfo, final GenericCompletionBlockHandler completion) {

        // This timeout is 3 instead of the 15 used elsewhere, in the same argument slot that
        // pushCameraToAccount fills with its timeout.
        int timeout = 3;

        StemServerCommManagerRequest request = new StemServerCommManagerRequest();

        request.startRequest(constructStemServerURLString(ServiceType.STEM_SERVER_ACCOUNT_SERVICE),
                mRequestBuilder.sendErrorLog(cameraInfo), 
                CommManagerRequestBase.MethodType.HTTP_POST, 
                null,
                null,
                StemServerCommandDefns.kStemServerMaxTries,
                CommManagerRequestPriority.MEDIUM,
                timeout,
                mCommManager,
                mCompletionQueue,
                new CommManagerResponseHandler() {

            @Override
            public void processResponse(StatusBase status, byte[] data) {

            	processAndParseResponse(status, data);

                if (completion != null)
                    completion.processResponse(status, null);

            }
        });

    }
    
    //-------------------------------------- Cleanup ----------------------------------------
    
    public void cleanup() {
        // Pending requests are stopped before the completion pool, and the singleton is cleared
        // last so the next getInstance builds a fresh instance with new queues.
        shutdownRequestQueueNow();
        mCompletionQueue.shutdownNow();
        deleteInstance();
    }

}
