package com.synevia.izon.modules.connectivity.yoics;

import com.synevia.izon.common.CommandsBase;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerResponseHandler;
import com.synevia.izon.modules.connectivity.ConnectivityModuleBase;
import com.synevia.izon.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One of the subclasses of {@link ConnectivityModuleBase}, this class in particular is used to
 * communicate with the YOICS API server to establish a proxied connection to an IP camera. This is
 * in turn used to initialize a connection to the IP camera for media streaming. The YoicsProxyConnectivityModule
 * performs all the communication interfacing with this YoicsProxyConnectivityModule's inner class.
 * <p/>
 * This arrangement keeps a single, shared source of truth regarding YOICS specifics (namely the
 * YOICS token variable and concurrency of execution from different threads).
 */
public class YoicsProxyConnectivityModule extends ConnectivityModuleBase{

    private final String TAG = getClass().getSimpleName();

    /**
     * The actual YoicsProxy store that handles some underlying interaction with the YOICS API
     * server using its own internal queue for execution.
     **/
    private static final TheActualYoicsProxyModule sTheActualModule = new TheActualYoicsProxyModule();

    /**
     * Initialize the connection to the YOICS API server.
     * @param username username
     * @param password password
     * @param completion Handler to process response.
     */
    @Override
    public void initializeConnection(String username, String password, GenericCompletionBlockHandler completion) {
        Logger.d(TAG, "Initializing connection for username: " + username);
        mUsername = username;
        mPassword = password;

        // The credentials are kept on this instance as well as being passed to the shared login.
        sTheActualModule.login(mUsername, mPassword, completion);
    }

    @Override
    public void reconnect() {
    }

    /**
     * Get state of a YOICS token.
     * @return true if a YOICS token is held.
     */
    @Override
    public boolean isInitialized() {
        return (sTheActualModule.getYoicsToken() != null);
    }

    /**
     * Make a connect request to the YOICS server.
     * @param username username
     * @param password password
     * @param macAddress - device MAC address.
     * @param completion - Handler to process response.
     */
    @Override
    public void startConnection(final String username, final String password, final String macAddress, final GenericCompletionBlockHandler completion) {
        // only one connect operation is allowed to run at a time.
        // Do this before shifting to the queue so we don't get multiple connection requests for the
        // same device before this flag is set.
        if (mConnecting) {
            return;
        }

        mConnecting = true;
        // assume to be true
        mReachable = true;

        // The inner connect answers with status kYoicsProxyLoggingIn (199) and a null response
        // while a login is pending; the caller must retry, so that case keeps the camera reachable.
        sTheActualModule.connect(username, password, macAddress, new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object response) {
                // On success the response is the proxy URL string. An invalid-token failure leaves
                // mReachable and mURL unchanged, because the inner connect has already started a
                // fresh login.
                if (status.getCode() == 0) {
                    mURL = (String) response;
                } else if (status.getCode() != YoicsServerDefns.kYoicsProxyInvalidTokenErrorId
                        && status.getCode() != YoicsServerDefns.kYoicsProxyLoggingIn) {
                    // Any other failure marks the device unreachable and drops the URL.
                    mReachable = false;
                    mURL = null;
                }

                if (completion != null) {
                    // The caller receives mURL, not the raw response, so an invalid-token failure
                    // hands back whatever URL was stored before, possibly null.
                    completion.processResponse(status, mURL);
                }
                // Cleared only after the completion returns, so a startConnection made from inside
                // that completion is silently ignored.
                mConnecting = false;
            }
        });
    }

    /**
     * Make a device registration request to the YOICS server.
     * @param username username
     * @param password password
     * @param macAddress - device MAC address.
     * @param completion - Handler to process response.
     */
    @Override
    public void registerDevice(String username, String password, final String macAddress, final GenericCompletionBlockHandler completion){
        // Any response from the server is dropped; the caller gets only the status.
        sTheActualModule.registerDevice(username, password, macAddress, new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object response) {
                if (completion != null) {
                    completion.processResponse(status, null);
                }
            }
        });
    }

    /**
     * Make a device de-registration request to the YOICS server.
     * @param username username
     * @param password password
     * @param macAddress Device MAC address.
     * @param completion - Handler to process response.
     */
    @Override
    public void removeDevice(String username, String password, final String macAddress, final GenericCompletionBlockHandler completion){
        sTheActualModule.removeDevice(username, password, macAddress, new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object response) {
                if (completion != null) {
                    completion.processResponse(status, null);
                }
            }
        });
    }

    @Override
    public void deinitializeConnection() {
        // do nothing
    }

    @Override
    public void stopConnection() {
        // Only the per-instance URL and reachability are reset; the shared token and login state
        // stay as they are.
        mURL = null;
        // assume to be true
        mReachable = true;
    }

    public String getYoicsToken() {
        return sTheActualModule.getYoicsToken();
    }


    /**
     * A huge static inner class that deals with a considerable amount of logic that the
     * the {@link YoicsProxyConnectivityModule} will use for the important functionality the class
     * brings.
     */
    static class TheActualYoicsProxyModule extends CommandsBase{

        final String TAG = getClass().getSimpleName();

        /**
         * Maximum login retries. See
         * {@link #registerDevice(String, String, String, GenericCompletionBlockHandler)} and
         * {@link #removeDevice(String, String, String, GenericCompletionBlockHandler)} for the
         * limited retrying logic.
         */
        private final int MAX_LOGIN_RETRIES = 3;

        /**
         * Variable tracking whether or not the module is currently logging in. It is used to
         * block connect operations during login.
         */
        boolean mLoggingIn = false;

        /**
         * This is the builder used to build HTTP requests to the YOICs API server to
         * execute the functions the YoicsProxyConnectivityModule requires.
         */
        private YoicsProxyCommandRequestBuilder mRequestBuilder = new YoicsProxyCommandRequestBuilder();

        /**
         * The current number of times the device has attempted to log in. See
         * {@link #registerDevice(String, String, String, GenericCompletionBlockHandler)} and
         * {@link #removeDevice(String, String, String, GenericCompletionBlockHandler)} for retrying
         * logic that uses this variable.
         */
        int mRetryLoginCount;

        /**
         * The token that is used to communicate with the server. Returned and passed with most
         * requests made through the YOICS Proxy module and its classes.
         */
        String mYoicsToken;

        private ExecutorService mCompletionQueue;

        /**
         * Default constructor for this module. It requires no arguments or anything of the sort.
         */
        public TheActualYoicsProxyModule(){
            // The comm manager and the completion pool are both sized by kYoicsProxyConcurrency
            // (5).
            constructCommManager("YOICSProxyModuleCommManager", YoicsServerDefns.kYoicsProxyConcurrency);
            mCompletionQueue = Executors.newFixedThreadPool(YoicsServerDefns.kYoicsProxyConcurrency);
        }

        /**
         * Function used to execute important logic on the HTTP response. If the response is valid,
         * the logic passes the response to be parsed. Else, it is reported as an error.
         * @param status Success or failure message of this HTTP request.
         * @param data Actual response from the server.
         * @return {@link YoicsProxyCommandResponseParser} which is an object parsing the response data
         * (both the server response and the include HTTP error messages).
         */
        final YoicsProxyCommandResponseParser processAndParseResponse(StatusBase status, byte[] data){
            // A parser is returned even on failure, so callers can always ask it for a token or
            // proxy. In that case it is left unparsed and is queried with the failing status.
            YoicsProxyCommandResponseParser ypcr = new YoicsProxyCommandResponseParser();

            if(status.getCode() == 0){
                ypcr.parseResponse(status, data);
            } else {
                // signal error
                Logger.e(TAG, status.getMessage());
            }

            return ypcr;
        }

        public void login(final String username, final String password, final GenericCompletionBlockHandler completion) {
            // Set before the request goes out, so connect calls made while the login is pending
            // are refused instead of being sent with a stale token.
            mLoggingIn = true;

            Logger.d(TAG, "Logging into: " + username);

            String urlString = GlobalVariables.getAddressSetting(Constants.SETTING_YOICS_URL, YoicsServerDefns.YOICS_URL) + "/login.ashx";

            new YoicsProxyCommManagerRequest().startRequest(urlString, mRequestBuilder.logIn(username, password),
                    CommManagerRequestBase.MethodType.HTTP_POST, "application/x-www-form-urlencoded",
                    null, null, YoicsServerDefns.kYoicsProxyMaxTries, CommManagerRequestPriority.MEDIUM,
                    YoicsServerDefns.kYoicsServerDefaultTimeoutSeconds, mCommManager, mCompletionQueue,
                    new CommManagerResponseHandler() {
                        @Override
                        public void processResponse(StatusBase status, byte[] data) {
                            final YoicsProxyCommandResponseParser ypcr = processAndParseResponse(status, data);
                            // The token is overwritten on every login response, failed ones
                            // included, with whatever the parser yields for that status.
                            mYoicsToken = ypcr.getToken(status);

                            // Cleared before the completion runs, so a completion may call connect
                            // straight away.
                            mLoggingIn = false;
                            if (completion != null) {
                                completion.processResponse(status, mYoicsToken);
                            }
                        }
                    });
        }

        public void connect(final String username, final String password, String iPCameraID, final GenericCompletionBlockHandler completion){
            // Requests are refused, not queued. The caller gets status kYoicsProxyLoggingIn (199)
            // and a null response and must retry.
            if (mLoggingIn) {
                Logger.d(TAG, "Currently logging in. Ignoring connect request for " + iPCameraID);

                if (completion != null) {
                    StatusBase status = new StatusBase(YoicsServerDefns.kYoicsProxyLoggingIn,
                            "Still logging in. Retry connect operation.", TAG);
                    completion.processResponse(status, null);
                }
                return;
            }

            String urlString = GlobalVariables.getAddressSetting(Constants.SETTING_YOICS_URL, YoicsServerDefns.YOICS_URL) + "/connect.ashx";

            // The camera ID is turned into the 23-character form; a length other than 12 or 23
            // yields null.
            new YoicsProxyCommManagerRequest().startRequest(urlString, mRequestBuilder.connect(mYoicsToken,
                    YoicsServerUtils.longMACAddressFromMACAddress(iPCameraID)),
                    CommManagerRequestBase.MethodType.HTTP_POST, "application/x-www-form-urlencoded", null, null,
                    YoicsServerDefns.kYoicsProxyMaxTries, CommManagerRequestPriority.MEDIUM,
                    YoicsServerDefns.kYoicsServerDefaultTimeoutSeconds, mCommManager, mCompletionQueue,
                    new CommManagerResponseHandler() {
                        @Override
                        public void processResponse(StatusBase status, byte[] data) {
                            // data can be null when the request itself failed.
                            if (data != null) {
                                Logger.d(TAG, "The response2: " + new String(data));
                            }
                            final YoicsProxyCommandResponseParser ypcr = processAndParseResponse(status, data);

                            // The re-login runs in the background with no completion. This request
                            // still reports its original invalid-token status to the caller.
                            if (status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId) {
                                // login again to get a valid token
                                TheActualYoicsProxyModule.this.login(username, password, null);
                            }

                            String response = ypcr.getProxy(status);

                            if (completion != null) {
                                completion.processResponse(status, response);
                            }

                        }
                    });
        }

        /**
         * Make a device registration request to the YOICS server.
         * @param username username
         * @param password password
         * @param iPCameraID - device MAC address.
         * @param completion - Handler to process response.
         */
        public void registerDevice(final String username, final String password, String iPCameraID, final GenericCompletionBlockHandler completion){
            // Kept final so the retry inside the login completion can resend for the same device.
            final String macAddress = iPCameraID;

            String urlString = GlobalVariables.getAddressSetting(Constants.SETTING_YOICS_URL, YoicsServerDefns.YOICS_URL) + "/device.ashx";

            new YoicsProxyCommManagerRequest().startRequest(urlString,
                    mRequestBuilder.registerDevice(mYoicsToken, YoicsServerUtils.longMACAddressFromMACAddress(iPCameraID), iPCameraID),
                    CommManagerRequestBase.MethodType.HTTP_POST, "application/x-www-form-urlencoded", null, null,
                    YoicsServerDefns.kYoicsProxyMaxTries, CommManagerRequestPriority.MEDIUM, YoicsServerDefns.kYoicsServerDefaultTimeoutSeconds,
                    mCommManager, mCompletionQueue,
                    new CommManagerResponseHandler() {
                        @Override
                        public void processResponse(StatusBase status, byte[] data) {
                            processAndParseResponse(status, data);

                            // At most MAX_LOGIN_RETRIES (3) re-logins, so up to 4 registration
                            // requests. The retry runs from the login completion whatever that
                            // login's status was. A single counter serves both registerDevice and
                            // removeDevice.
                            if (status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId && mRetryLoginCount < MAX_LOGIN_RETRIES) {
                                Logger.d(TAG, "Logging into YOICS again.");
                                TheActualYoicsProxyModule.this.login(username, password, new GenericCompletionBlockHandler() {
                                    @Override
                                    public void processResponse(StatusBase status, Object response) {
                                        TheActualYoicsProxyModule.this.registerDevice(username, password, macAddress, completion);
                                    }
                                }); // login again to get a valid token
                                mRetryLoginCount++;
                            } else if (status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId) {
                                Logger.d(TAG, "Repeated attempts to register failed. Ignoring connect request for " + macAddress);

                                if (completion != null) {
                                    StatusBase errorStatus = new StatusBase(YoicsServerDefns.kYoicsNewDeviceRegistrationError,
                                            "Repeated attempts to register failed due to invalid token.", TAG);
                                    completion.processResponse(errorStatus, null);
                                }
                                mRetryLoginCount = 0;
                            } else {
                                // Resetting here gives the next call the full retry budget.
                                mRetryLoginCount = 0;

                                if (completion != null) {
                                    completion.processResponse(status, null);
                                }
                            }
                        }
                    });
        }

        /**
         * Make a device de-registration request to the YOICS server.
         * @param username username
         * @param password password
         * @param iPCameraID Device MAC address.
         * @param completion - Handler to process response.
         */
        public void removeDevice(final String username, final String password, String iPCameraID, final GenericCompletionBlockHandler completion) {
            final String macAddress = iPCameraID;

            String urlString = GlobalVariables.getAddressSetting(Constants.SETTING_YOICS_URL, YoicsServerDefns.YOICS_URL) + "/device.ashx";

            new YoicsProxyCommManagerRequest().startRequest(urlString,
                    mRequestBuilder.removeDevice(mYoicsToken, YoicsServerUtils.longMACAddressFromMACAddress(iPCameraID), iPCameraID),
                    CommManagerRequestBase.MethodType.HTTP_POST, "application/x-www-form-urlencoded", null, null,
                    YoicsServerDefns.kYoicsProxyMaxTries, CommManagerRequestPriority.MEDIUM, YoicsServerDefns.kYoicsServerDefaultTimeoutSeconds,
                    mCommManager, mCompletionQueue,
                    new CommManagerResponseHandler() {
                        @Override
                        public void processResponse(StatusBase status, byte[] data) {
                            if (data != null) {
                                Logger.d(TAG, "The response2: " + new String(data));
                            }
                            processAndParseResponse(status, data);


                            // Same bounded re-login loop as registerDevice: up to 3 re-logins,
                            // sharing the same counter.
                            if (status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId && mRetryLoginCount < MAX_LOGIN_RETRIES) {
                                TheActualYoicsProxyModule.this.login(username, password, new GenericCompletionBlockHandler() {
                                    @Override
                                    public void processResponse(StatusBase status, Object response) {
                                        TheActualYoicsProxyModule.this.removeDevice(username, password, macAddress, completion);
                                    }
                                }); // login again to get a valid token
                                mRetryLoginCount++;
                            } else if (status.getCode() == YoicsServerDefns.kYoicsProxyInvalidTokenErrorId) {
                                // Three re-logins have been used. The caller gets
                                // kYoicsRemoveDeviceError (205), and the counter resets.
                                Logger.d(TAG, "Repeated attempts to remove camera failed. Ignoring connect request for " + macAddress);

                                if (completion != null) {
                                    StatusBase errorStatus = new StatusBase(YoicsServerDefns.kYoicsRemoveDeviceError,
                                            "Repeated attempts to remove camera failed due to invalid token.", TAG);
                                    completion.processResponse(errorStatus, null);
                                }
                                mRetryLoginCount = 0;
                            } else {
                                mRetryLoginCount = 0;

                                if (completion != null) {
                                    completion.processResponse(status, null);
                                }
                            }
                        }
                    });
        }

        /**
         * Getter for yoics token used in communicating with the YOICS API server.
         * @return YOICS authentication token.
         */
        public String getYoicsToken() {
            return mYoicsToken;
        }
    }
}
