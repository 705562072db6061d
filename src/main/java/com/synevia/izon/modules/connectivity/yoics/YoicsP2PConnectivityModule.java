package com.synevia.izon.modules.connectivity.yoics;

import android.app.Activity;

import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.connectivity.ConnectivityModuleBase;
import com.synevia.izon.utils.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.garnenix.data.LoginData;
import net.garnenix.service.APIManager;
import net.garnenix.service.ConnectionManager;
import net.garnenix.service.ConnectionNotificationInterface;

/**
 * Connects to a camera by its MAC address through the Yoics peer-to-peer service and reports the
 * resulting URL.
 */
public class YoicsP2PConnectivityModule extends ConnectivityModuleBase implements ConnectionNotificationInterface {

    private final String TAG = getClass().getSimpleName();
    /**
     * How long the worker thread waits for the Connected callback before reporting code 202.
     */
    private final long P2P_CONNECTION_TIMEOUT_SECONDS = 20;

    /**
     * These are static, so every instance shares one login. Calling initializeConnection on any
     * instance replaces it for all of them.
     */
    private static APIManager sApiManager;
    private static LoginData sLoginData;

    // Reference to the connection manager
    private ConnectionManager mConnectionManager;
    private Activity mActivity;
    private Semaphore mSemaphore;
    private StatusBase mStatus;
    private boolean mStoppedConnection;

    public YoicsP2PConnectivityModule(Activity activity, String username, String password) {
        mActivity = activity;
        mUsername = username;
        mPassword = password;
    }

    /**
     * Initialize the p2p connection module.
     * Creates the API Manager with the Yoics server details and performs a log in request with the yoics server,
     * using the user name and password given to the constructor.
     * If log in is successful, then a non null LoginData object is returned that contains the server generated password hash.
     * The password hash is needed later to authenticate the user with the server.
     *
     * @param completion Not used
     */
    public void initializeConnection(String username, String password, GenericCompletionBlockHandler completion) {

        // Create the API manager and log into the yoics server to check login info is ok
        sApiManager = new APIManager(GlobalVariables.getAddressSetting(Constants.SETTING_YOICS_API_SERVER, YoicsServerDefns.YOICS_API_SERVER), YoicsServerDefns.YOICS_API_KEY, YoicsServerDefns.YOICS_API_USE_SSL, 1, "21");
        sApiManager.API_TIMEOUT = 30000;
        // The constructor's credentials are used, not the parameters. A null result means the
        // login failed and isInitialized returns false.
        sLoginData = sApiManager.login(mUsername, mPassword);
        Logger.d(TAG, "P2P login status: " + (sLoginData != null ? "SUCCESSFUL" : "FAILED"));
    }

    @Override
    public boolean isInitialized() {
        return sLoginData != null;
    }

    /**
     * Start the p2p connection.
     * The connection is made with the user name given to the constructor and the password hash from the log in.
     *
     * @param username Not used
     * @param password Not used
     * @param macAddress The Izon camera MAC address
     * @param completion Callback to call once connection is done
     */
    public void startConnection(final String username, final String password, final String macAddress, final GenericCompletionBlockHandler completion) {

        // Create status
        mStatus = new StatusBase();
        mStatus.setDomain(TAG);

        // Check if log in was successful and activity instance is set
        if (mActivity == null || !isInitialized()) {
            // The activity is checked first, so code 206 wins over 203 when both checks fail.
            if (mActivity == null) {
                mStatus.setCode(YoicsServerDefns.kYoicsP2PNoHostActivity);
                mStatus.setMessage("Host activity for the P2P connection is null.");
            }
            else if (!isInitialized()) {
                mStatus.setCode(YoicsServerDefns.kYoicsP2PNotLoggedInError);
                mStatus.setMessage("P2P connection has not been initialized yet.");
            }
            if (completion != null) {
                completion.processResponse(mStatus, null);
            }
            mReachable = false;
        }
        else {
            // Only one attempt runs at a time. A second call while connecting is logged, and its
            // completion is never called.
            if (!mConnecting) {
                // Start P2P connection with the server
                mConnecting = true;
                mReachable = true;
                // Reset so that a stop from an earlier attempt does not suppress this attempt's
                // result.
                mStoppedConnection = false;

                // Create the connection manager and perform the make peer-to-peer connection call
                mConnectionManager = new ConnectionManager(mActivity, YoicsServerUtils.longMACAddressFromMACAddress(macAddress), mUsername, sLoginData.getPasswordHash(), this);
                // Starts with zero permits, so tryAcquire blocks until Connected releases one or
                // the timeout expires.
                mSemaphore = new Semaphore(0);
                // This attempt's own semaphore: a stop releases it, and a later attempt makes another.
                final Semaphore semaphore = mSemaphore;
                // The wait happens off the caller's thread. The completion is invoked on this
                // worker thread.
                Thread connectionThread = new Thread(new Runnable() {
                    public void run() {
                        mConnectionManager.DEBUG_ENABLED = false;
                        mConnectionManager.refreshConnection(false);

                        try {
                            // Released by the Connected callback
                            if (!semaphore.tryAcquire(P2P_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS))  {
                                Logger.d(TAG, "Semaphore timed out in P2P module for " + macAddress);
                                mStatus.setCode(YoicsServerDefns.kYoicsP2PError);
                                mStatus.setMessage("P2P connection process timed out");
                                mReachable = false;
                                // The failed attempt's daemon is stopped, so it reports nothing later.
                                mConnectionManager.closeConnection();
                            }
                        }
                        catch (InterruptedException e) {
                            mStatus.setCode(YoicsServerDefns.kYoicsP2PInterruptionError);
                            mStatus.setMessage(e.getLocalizedMessage());
                            mReachable = false;
                            mConnectionManager.closeConnection();
                        }

                        // Report the result unless the connection was stopped meanwhile
                        if (completion != null && !mStoppedConnection && semaphore == mSemaphore) {
                            completion.processResponse(mStatus, mURL);
                        }

                        // Cleared only after the result is delivered, so a new startConnection is
                        // refused until then; stopConnection clears it at once.
                        if (semaphore == mSemaphore) {
                            mConnecting = false;
                        }
                    }
                });
                connectionThread.start();
            }
            else {
                Logger.d(TAG, "Still in P2P connecting mode for " + macAddress);
            }
        }
    }

    public void registerDevice(String username, String password, String macAddress, GenericCompletionBlockHandler completion) {
    }

    public void removeDevice(String username, String password, String macAddress, GenericCompletionBlockHandler completion) {
    }

    public void stopConnection() {
        Logger.d(TAG, "Stopping P2P connection");
        // Set before closing so that a worker thread still waiting skips its completion; the
        // release ends its wait, and a new attempt may start at once.
        mStoppedConnection = true;
        mConnecting = false;
        if (mSemaphore != null) {
            mSemaphore.release();
        }
        if (mConnectionManager != null) {
            mConnectionManager.closeConnection();
        }
        mURL = null;
        mReachable = true;
    }

    public void reconnect() {
    }

    public void deinitializeConnection() {

        Logger.d(TAG, "Logging out");
        if (sApiManager != null) {
            sApiManager.logout();
        }
        sLoginData = null;
    }

    /**
     * Connected callback implementation of the ConnectionNotificationInterface
     *
     * @param deviceAddress The address of the camera that connected successfully
     * @param url The URL of the connected camera
     * @param lifetimeSeconds The connection lifetime
     */
    @Override
    public void Connected(String deviceAddress, String url, int lifetimeSeconds) {
        Logger.d(TAG, "Connected macAddress: " + deviceAddress + " to P2P: " + url);
        // Stored before the release, so the worker thread sees the URL once tryAcquire succeeds.
        this.mURL = url;
        mSemaphore.release();
    }

    /**
     * Disconnected callback implementation of the ConnectionNotificationInterface
     *
     * @param deviceAddress The address of the camera that disconnected
     * @param reason The termination reason
     */
    @Override
    public void Disconnected(String deviceAddress, ConnectionManager.DISCONNECT_REASONS reason) {
    }

}
