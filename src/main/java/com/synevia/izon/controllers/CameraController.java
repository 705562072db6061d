/*
 * Manages one camera: it picks one of three routes (local, P2P or proxy), sends setting and query
 * commands over the best route, and keeps the camera model in step through four timers. The
 * constructor starts the thumbnail, camera-state and server-status timers. An alarm timer runs
 * only while a shared alarm address names this camera, and pauseUpdateTimers and
 * resumeUpdateTimers stop and restart all of them. Set commands raise a counter, and the state
 * refresh skips or stops while it is non-zero so it cannot overwrite values still being set.
 * Command callbacks run on a private thread pool, and dialogs are posted to the main thread.
 */
package com.synevia.izon.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.Account;
import com.synevia.izon.models.Camera;
import com.synevia.izon.models.RapidThumbnailSettings;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.CameraCommands;
import com.synevia.izon.modules.camera.CameraCommandsImplFactory;
import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.izon.IzonCommandUtils;
import com.synevia.izon.modules.camera.izon.IzonCommandsDefns;
import com.synevia.izon.modules.camera.responsehandlers.CameraSyncStateResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiNetworksResponse;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.connectivity.yoics.YoicsP2PConnectivityModule;
import com.synevia.izon.modules.connectivity.yoics.YoicsProxyConnectivityModule;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.ThumbnailDecoder;
import com.synevia.izon.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraController {

    private Camera mCamera = null;
    private Context mActivity;
    /**
     * Set only after the camera at the cached IP has answered with this camera's MAC. While it is
     * null, getLocalURL returns null and the local route is never chosen.
     */
    private String mLocalValidatedIPAddress;
    /**
     * Set true by resetConnectionStates and cleared by any failed local check. It counts as one
     * usable route in isAccessible and picks which branch isConnectionLost tests.
     */
    private boolean mIsLocallyReachable;
    /**
     * True only when the phone's SSID equals the camera's stored SSID when the controller is
     * built. It is not recomputed later, so it does not follow network changes.
     */
    private boolean mIsLocal;
    private Handler mMainHandler;
    private boolean mUpdatingFirmware;
    /**
     * While true, the state timer fires after 1 s and then every 2 s. The first applied state
     * update clears it and moves the timer to a 30 s schedule, and cleanup sets it again.
     */
    private boolean mFirstStateUpdate;
    /**
     * True until a fresh thumbnail arrives from the camera or the server, so callers can tell the
     * stored image from a live one.
     */
    private boolean mThumbnailStale;
    /**
     * Number of set commands in flight, changed only in the synchronized increment and decrement
     * methods. Any non-zero value keeps the camera-state refresh from applying camera values to
     * the model.
     */
    private short mSetCommandCounter;
    private final String TAG = getClass().getSimpleName();

    private final int CHECK_FOR_ALARMS_INTERVAL_SECONDS = 3;
    private final int THUMBNAIL_UPDATE_INTERVAL_SECONDS = 5;
    /**
     * A fresh thumbnail is written to storage once per this many successful camera thumbnails,
     * counting from the first one.
     */
    private final int THUMBNAIL_STORAGE_FREQUENCY = 100;
    private final int CAMERA_STATE_UPDATE_SHORT_DELAY_SECONDS = 1;
    private final int CAMERA_STATE_UPDATE_SHORT_INTERVAL_SECONDS = 2;
    private final int CAMERA_STATE_UPDATE_LONG_INTERVAL_SECONDS = 30;
    private final int CAMERA_STATE_AUTH_SERVER_UPDATE_DELAY_SECONDS = 15;
    private final int CAMERA_STATE_AUTH_SERVER_UPDATE_INTERVAL_SECONDS = 30;
    /**
     * 25 minutes, which is 1,500,000 ms. keepAliveProxyConnection sends a proxy thumbnail request
     * once this much time has passed since the last recorded proxy activity.
     */
    private final int KEEP_ALIVE_PROXY_INTERVAL_MILLISECONDS = (25 * 60 * 1000);
    /**
     * Number of Wi-Fi scans whose connected-network strengths are summed and averaged by
     * pollWifiSignalStrength.
     */
    private final int WIFI_SIGNAL_STRENGTH_POLL_COUNT = 3;

    private CameraCommands mCameraCommands;
    private YoicsP2PConnectivityModule mYp2pcm;
    /**
     * Proxy connectivity module. The thumbnail task starts its connection when the module is
     * initialized and reachable but has no URL yet.
     */
    private YoicsProxyConnectivityModule ypcm = new YoicsProxyConnectivityModule();
    /**
     * Wall-clock time of the last proxy connect or keep-alive request. keepAliveProxyConnection
     * compares it with the current time.
     */
    private long mLastProxyUpdateTime;

    private Timer mCheckForAlarmsLoopTimer;
    private Timer mThumbnailUpdateLoopTimer;
    private Timer mCameraStateUpdateLoopTimer;
    private Timer mCameraAuthServerUpdateLoopTimer;

    /**
     * These four alarm fields are static, so every CameraController shares them. Only the camera
     * whose MAC is in mCheckForAlarmsMacAddress is polled, and any other controller's alarm task
     * stops itself on its next tick.
     */
    private static long mCheckForAlarmsTimeoutTime = 0;
    private static String mCheckForAlarmsMacAddress = new String();
    private static boolean mCheckForAlarmsReturned = true;
    private static int mCheckForAlarmsConsecutiveFails = 0;

    private int mThumbnailStorageCount;
    /**
     * Counts state-server ticks that ran while the camera was inaccessible. After two such ticks,
     * further server fetches are skipped until access returns or the timer restarts.
     */
    private int mCameraAuthServerUpdateWhileInaccessible = 0;
    /**
     * Last alarm name reported by the camera, or null after a no-alarms reply. It is read through
     * getActiveAlarm.
     */
    private String mActiveAlarm;

    private CameraControllerSetCommandCallback mSetCommandCallback;
    /**
     * Set by the thumbnail task before it sends a request and cleared in the thumbnail callback,
     * or right away when no route exists. While it is set, ticks do not start another regular
     * request.
     */
    private boolean mUpdatingThumbnail;
    /**
     * Set when a state refresh starts and cleared on every exit path of the refresh chain. While
     * it is set, the state timer does not begin another refresh.
     */
    private boolean mUpdatingCameraStates;
    /**
     * Shared by the local, P2P and proxy success handlers. Whichever route comes up first fetches
     * a thumbnail at once and the others do not, until resetConnectionStates clears it.
     */
    private boolean mInvokedThumbnailURLAtStart;

    /**
     * Per-route status. LOST is set only through updateLostConnectionStatus after thumbnail
     * failures, and it makes getPrimaryURL skip that route until resetConnectionStates sets UNINIT
     * again.
     */
    private ConnectionStatus mLocalStatus;
    private ConnectionStatus mProxyStatus;
    private ConnectionStatus mP2PStatus;

    /**
     * Result of the previous isAccessible call. It lets the settings views refresh exactly once
     * when access changes from true to false.
     */
    private boolean mPrevAccessibilityState;

    /* Flags for enabling each connection type. */
    private boolean mUseLocalConnection = true;
    /**
     * Route switches: forceProxyConnection flips this flag and mUseLocalConnection together, while
     * nothing in this class changes mUseProxyConnection.
     */
    private boolean mUseP2PConnection = true;
    private boolean mUseProxyConnection = true;
    /**
     * Written by getPrimaryURL as a side effect. getPrimaryConnectionType resets it first, so
     * UNINIT afterwards means no route was chosen.
     */
    private ConnectionType mPrimaryConnectionType = ConnectionType.CONNECTION_TYPE_UNINIT;
    private boolean mMustCheckForUpdate = false;
    /**
     * Consecutive thumbnail replies whose data could not be extracted. Any successful thumbnail
     * resets it to 0.
     */
    private int mConsecutiveThumbnailDataError;

    private final int CONSECUTIVE_THUMBNAIL_DATA_ERROR_MAX_LIMIT = 3;
    /**
     * One-shot timer created when the server reports the camera's firmware as updated. It moves
     * the status date 45 seconds later.
     */
    private Timer mReconnectTimer = null;

    /**
     * After cleanup calls shutdownNow, completion handlers still queued on this pool are not run.
     */
    private ExecutorService mCompletionQueue;
    /**
     * Alias for this, so inner tasks and callbacks can hand the controller to
     * MainCameraController.
     */
    private CameraController mCameraController;

    /**
     * The context must be an Activity, because it is cast for the P2P module, and its main looper
     * backs mMainHandler, which shows dialogs from timer threads.
     */
    public CameraController(Camera camera, Context activity) {
        mCamera = camera;
        mActivity = activity;
        mMainHandler = new Handler(activity.getMainLooper());
        mCameraController = this;

        /* The completion thread pool is used to process command completion
         * handlers, separately from the communication manager's thread. */
        mCompletionQueue = Executors.newFixedThreadPool(IzonCommandsDefns.kIzonIncomingQueueConcurrency);

        // Each controller gets its own outgoing command queue, named after the camera MAC, that
        // authenticates with the account's device password.
        mCameraCommands = CameraCommandsImplFactory
                .getCameraCommandsImpl(CameraCommandsImplFactory.CameraCommandsImplTypes.IZON_HARDWARE,
                                       "QueueFor_"+ mCamera.getMacAddress(),
                                       IzonCommandsDefns.kIzonOutgoingQueueConcurrency,
                                       IzonCommandsDefns.kiZonAdminName,
                                       Account.getInstance().getDevicePassword()
                                      );
        mYp2pcm = new YoicsP2PConnectivityModule((Activity)activity, Account.getInstance().getRemoteUsername(), Account.getInstance().getRemotePassword());

        /* Determine if the current SSID matches the camera's SSID. */
        if (activity != null)
            mIsLocal = ((SystemInfo.getCurrentSSID() != null) && (mCamera.getSSID() != null)) &&
                (SystemInfo.getCurrentSSID().equals(mCamera.getSSID()));

        mFirstStateUpdate = true;
        // Taken from the stored status string. While true, local and P2P connects are skipped and
        // isAccessible reports false.
        mUpdatingFirmware = camera.getStatus().equals("Updating");
        mThumbnailStorageCount = 0;

        // Loads the last stored thumbnail for this MAC, so the view has an image before any route
        // is up. mThumbnailStale marks it as old.
        ThumbnailDecoder decoder = new ThumbnailDecoder();
        Bitmap b = decoder.retrieveThumbnailFile(mCamera.getMacAddress());

        Logger.d(TAG,"Retrieved thumbnail for camera: " + mCamera.getMacAddress());
        mCamera.setThumbnailBitmap(b);
        mThumbnailStale = true;

        /* Start up all the timers for this controller. */
        resumeUpdateTimers();
    }

    public Camera getCamera() { return mCamera; }

    public void setSetCommandCallback(CameraControllerSetCommandCallback setCommandCallback) {
        mSetCommandCallback = setCommandCallback;
    }

    public String getCheckForAlarmsMacAddress() { return mCheckForAlarmsMacAddress; }

    /**
     * Stops this controller's alarm timer, then stores the shared address. An empty address leaves
     * polling off, while a non-empty one opens a new window of 600,000 ms of elapsedRealtime and
     * starts polling on this controller.
     */
    public void setCheckForAlarmsMacAddress(String checkForAlarmsAddress) {

        stopCheckForAlarmsTimer();

        mCheckForAlarmsMacAddress = checkForAlarmsAddress;

        // The address must not be null, since isEmpty is called on it.
        if (!checkForAlarmsAddress.isEmpty()) {
            // let's check for alarms for the next 10 minutes
            mCheckForAlarmsTimeoutTime = SystemClock.elapsedRealtime() + 1000 * 60 * 10;
            // Skips left over from an earlier session must not count toward the ten-skip limit.
            mCheckForAlarmsConsecutiveFails = 0;
            startCheckForAlarmsTimer();
        }
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so each start builds a new Timer. Call the
     * matching stop first, because the field keeps only the newest Timer. Runs start immediately
     * and repeat every 5,000 ms.
     */
    public void startThumbnailUpdateTimer() {
        mThumbnailUpdateLoopTimer = new Timer();
        mThumbnailUpdateLoopTimer.scheduleAtFixedRate(new ThumbnailUpdateTask(), 0, (THUMBNAIL_UPDATE_INTERVAL_SECONDS * 1000));
    }

    /**
     * Delay and interval are given in seconds and converted with long arithmetic. For example, (1,
     * 2) gives a 1,000 ms delay and a 2,000 ms period.
     */
    public void startCameraStateUpdateTimer(long delayInSeconds, long intervalInSeconds) {
        mCameraStateUpdateLoopTimer = new Timer();
        mCameraStateUpdateLoopTimer.scheduleAtFixedRate(new CameraStateUpdateTask(), delayInSeconds* 1000L, intervalInSeconds * 1000L);
    }

    /**
     * Resets the inaccessible-tick count, so a restarted timer allows up to two server fetches
     * even while the camera is unreachable. The first run comes after 15 s, then one every 30 s.
     */
    public void startCameraAuthServerUpdateTimer() {
        mCameraAuthServerUpdateLoopTimer = new Timer();
        mCameraAuthServerUpdateWhileInaccessible = 0;
        mCameraAuthServerUpdateLoopTimer.scheduleAtFixedRate(new CameraStateAuthServerUpdateTask(),
                CAMERA_STATE_AUTH_SERVER_UPDATE_DELAY_SECONDS * 1000L,
                CAMERA_STATE_AUTH_SERVER_UPDATE_INTERVAL_SECONDS * 1000L);
    }

    /**
     * The stop methods cancel but keep the field. A later start replaces it with a fresh Timer.
     */
    public void stopThumbnailUpdateTimer() {
        if (mThumbnailUpdateLoopTimer != null) mThumbnailUpdateLoopTimer.cancel();}

    public void stopCameraStateUpdateTimer() {
        if (mCameraStateUpdateLoopTimer != null) mCameraStateUpdateLoopTimer.cancel();}

    public void stopCameraAuthServerUpdateTimer() {
        if (mCameraAuthServerUpdateLoopTimer != null) mCameraAuthServerUpdateLoopTimer.cancel();}

    /**
     * Replaces the fast first-update schedule with a 30 s delay and a 30 s period, once the first
     * full state update has been applied.
     */
    private void changeCameraStateUpdateTimer() {
        stopCameraStateUpdateTimer();
        startCameraStateUpdateTimer(CAMERA_STATE_UPDATE_LONG_INTERVAL_SECONDS, CAMERA_STATE_UPDATE_LONG_INTERVAL_SECONDS);
    }

    /**
     * Resetting mCheckForAlarmsReturned lets the first tick send a request. Ticks run at once and
     * then every 3,000 ms.
     */
    public void startCheckForAlarmsTimer() {
        mCheckForAlarmsLoopTimer = new Timer();
        mCheckForAlarmsReturned = true;
        mCheckForAlarmsLoopTimer.scheduleAtFixedRate(
                new CheckForAlarmsTask(),
                0, (CHECK_FOR_ALARMS_INTERVAL_SECONDS * 1000));
    }

    /**
     * Nulling the field makes a second stop, as in cancelCheckForAlarms, do nothing.
     */
    public void stopCheckForAlarmsTimer() {
        if (mCheckForAlarmsLoopTimer != null) {
            mCheckForAlarmsLoopTimer.cancel();
            mCheckForAlarmsLoopTimer = null;
        }
    }

    /**
     * Timers stop first so no later tick starts commands. Then the command module is cleaned up
     * and the completion pool is shut down, so this controller should not be reused for commands.
     */
    public void cleanup() {
        pauseUpdateTimers();
        setFirstStateUpdate(true);              // in case this controller gets resumed, we'll make sure the first state update gets made quickly

        mCameraCommands.cleanup();
        mCompletionQueue.shutdownNow();
    }

    /**
     * Cancels all four timers but keeps connection state and the shared alarm address and
     * deadline, so resumeUpdateTimers can carry on from here.
     */
    public void pauseUpdateTimers() {

        stopCheckForAlarmsTimer();
        stopThumbnailUpdateTimer();
        stopCameraStateUpdateTimer();
        stopCameraAuthServerUpdateTimer();
    }

    /**
     * Restarts the thumbnail, state and server timers. For example, before the first state update
     * the state task fires after 1 s and then every 2 s; otherwise it fires after 30 s and then
     * every 30 s.
     */
    public void resumeUpdateTimers() {

        startThumbnailUpdateTimer();

        startCameraStateUpdateTimer(isFirstStateUpdate() ? CAMERA_STATE_UPDATE_SHORT_DELAY_SECONDS : CAMERA_STATE_UPDATE_LONG_INTERVAL_SECONDS,
                                    isFirstStateUpdate() ? CAMERA_STATE_UPDATE_SHORT_INTERVAL_SECONDS : CAMERA_STATE_UPDATE_LONG_INTERVAL_SECONDS);
        startCameraAuthServerUpdateTimer();

        String currentAlarmAddress = getCheckForAlarmsMacAddress();

        // Alarm polling resumes only for the camera named by the shared address and only inside
        // its window. Past the deadline the address is cleared, so no controller resumes it.
        if (!currentAlarmAddress.isEmpty() && currentAlarmAddress.equals(getCamera().getMacAddress())) {
            if (mCheckForAlarmsTimeoutTime > SystemClock.elapsedRealtime()) {
                Logger.d(TAG, "Resuming check for alarms");
                startCheckForAlarmsTimer();
            } else {
                Logger.d(TAG, "Check for alarms has run its alloted time - not resuming");
                cancelCheckForAlarms();
            }
        }
    }

    /**
     * The counter is positive after every increment, so onStarted fires on each one. For example,
     * two back-to-back commands go 0 to 1 and 1 to 2 and give two onStarted calls.
     */
    public synchronized void incrementSetCommandCounter() {

        if (++mSetCommandCounter > 0) {
            if (mSetCommandCallback != null)
                mSetCommandCallback.onStarted();
        }
    }

    /**
     * onCompleted fires only when the last pending command finishes. With a callback registered,
     * the camera's last-update date is then re-read into the model, so the next state refresh
     * likely finds it unchanged and skips reading back the values just written.
     */
    public synchronized void decrementSetCommandCounter() {
        if (--mSetCommandCounter <= 0) {
            if (mSetCommandCallback != null) {
                mSetCommandCallback.onCompleted();
                mCameraCommands.getLastUpdate(getPrimaryURL(), CommManagerRequestPriority.HIGH, mCompletionQueue, new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        if (status.getCode() == 0) {
                            mCamera.setLastUpdate((Date)value);
                        }
                    }
                });
            }
        }
    }

    /**
     * Read-and-clear: it returns true once per flag raised by the state update. On true it also
     * removes this camera from the account's list of cameras to update.
     */
    public boolean mustCheckForUpdate() {
        boolean temp = mMustCheckForUpdate;
        mMustCheckForUpdate = false;
        if (temp) Account.getInstance().removeCameraForUpdate(mCamera.getMacAddress());
        return temp;
    }

    /**
     * Non-zero means at least one set command was sent and has not completed. The state refresh
     * checks this before each step.
     */
    public boolean isSetCommandPending() {

        return mSetCommandCounter != 0;
    }


    /**
     * Puts every route back to UNINIT and clears the validated address, thumbnail path and
     * last-update date. The next state refresh therefore does a full read, and the next route to
     * come up fetches a thumbnail at once. mIsLocallyReachable starts true until
     * startLocalCameraConnection rules it out.
     */
    public void resetConnectionStates() {

        mLocalValidatedIPAddress = null;
        mIsLocallyReachable = true;
        mLocalStatus = ConnectionStatus.CONNECTION_STATUS_UNINIT;
        mProxyStatus = ConnectionStatus.CONNECTION_STATUS_UNINIT;
        mP2PStatus = ConnectionStatus.CONNECTION_STATUS_UNINIT;
        mCamera.setThumbnailURL(null);
        mCamera.setLastUpdate(null);
        mThumbnailStorageCount = 0;
        mConsecutiveThumbnailDataError = 0;
        mInvokedThumbnailURLAtStart = false;
        mPrevAccessibilityState = true;
    }

    /**
     * The checks run in order, so a firmware update takes precedence. The method either marks the
     * local route unreachable at once or asks the cached IP for its MAC. The outcome shows up
     * later in mLocalStatus and getLocalURL, not as a return value.
     */
    public void startLocalCameraConnection() {

        /* If the camera is not accessible locally, give up without validating
         * it. */
        if (mUpdatingFirmware) {
            Logger.d(TAG, "The camera " + mCamera.getMacAddress() + " is not accessible locally because the camera is updating its firmware");
            mIsLocallyReachable = false;
        }
        else if (!mUseLocalConnection) {

            Logger.d(TAG, "Local connection has been disabled.");
            mIsLocallyReachable = false;
        }
        else if (!mIsLocal) {
            Logger.d(TAG, "The camera " + mCamera.getMacAddress() +
                    " is not accessible locally because the current SSID is: " +
                    SystemInfo.getCurrentSSID() + " and the camera's is: " +
                    mCamera.getSSID());
            mIsLocallyReachable = false;
        }
        else if (mCamera.getLastIPAddress() == null) {
            Logger.d(TAG, "No cached IP address was retrieved for the camera: " +
                    mCamera.getMacAddress());
            mIsLocallyReachable = false;
        }
        else {
            /* Verify the MAC address of the camera by asking it at its cached
             * IP address. */
            final String cachedURL = mCameraCommands.getLocalCameraTransportProtocol() + mCamera.getLastIPAddress();

            // The URL is the command module's current local prefix plus the cached IP.
            // HTTPS-capable cameras first get an unauthenticated MAC query. A 404 falls back to
            // the authenticated query at the same URL, and a success switches the module's local
            // prefix to the secure protocol string, which getLocalURL then uses.
            if (mCamera.isHttpsEnabled()) {
                mCameraCommands.getUnauthenticatedMacAddress(cachedURL, CommManagerRequestPriority.VERY_HIGH, 
                        mCompletionQueue, new GenericCompletionBlockHandler() {
                    
                    @Override
                    public void processResponse(StatusBase status, Object value) {

                        if (status.getCode() == 404) {
                            mCameraCommands.getMacAddress(cachedURL, CommManagerRequestPriority.VERY_HIGH, 1, mCompletionQueue, new GenericCompletionBlockHandler() {
                        
                                @Override
                                public void processResponse(StatusBase status, Object value) {
                
                                    processIPAddressValidationResponse(status, value);
                                }
                            });
                        }
                        else {
                            // Failure codes other than 404 go straight to validation, which marks
                            // the local route unreachable.
                            if (status.getCode() == 0) {
                                mCameraCommands.setLocalCameraTransportProtocol(IzonCommandsDefns.kiZonWebserviceSecureProtocolString);
                            }

                            processIPAddressValidationResponse(status, value);
                        }
                    }
                });
            }
            else {
                mCameraCommands.getMacAddress(cachedURL, CommManagerRequestPriority.VERY_HIGH, 1, mCompletionQueue, new GenericCompletionBlockHandler() {
            
                    @Override
                    public void processResponse(StatusBase status, Object value) {
    
                        processIPAddressValidationResponse(status, value);
                    }
                });
            }
        }
    }

    /**
     * On code 0 the value is the MAC string the camera reported. Only a match with the model's MAC
     * validates the cached IP and marks the local route ACTIVE. A different MAC, such as another
     * device now at that IP, or any error code clears mIsLocallyReachable.
     */
    private void processIPAddressValidationResponse(StatusBase status, Object value) {

        if (status.getCode() == 0) {

            String macAddress = (String)value;

            if (value.equals(mCamera.getMacAddress())) {
                mLocalValidatedIPAddress = mCamera.getLastIPAddress();
                mLocalStatus = ConnectionStatus.CONNECTION_STATUS_ACTIVE;

                // The first route to succeed loads a thumbnail right away instead of waiting for
                // the next 5 s tick.
                if (!mInvokedThumbnailURLAtStart) {
                    mInvokedThumbnailURLAtStart = true;
                    updateThumbnailURL(getLocalURL(), ConnectionType.CONNECTION_TYPE_LOCAL);
                }
            }
            else {
                mIsLocallyReachable = false;
                Logger.d(TAG, "Found camera: " + macAddress +
                        " at the local address " +
                        mCamera.getLastIPAddress() + ", but it is not the one we are looking for.");

            }
        }
        else {

            mIsLocallyReachable = false;
            Logger.d(TAG, "The camera: " + mCamera.getMacAddress() +
                    " is not reachable at the last known address: " +
                    mCamera.getLastIPAddress());
        }
    }

    /**
     * Skipped during a firmware update or when P2P is disabled. Otherwise it connects with the
     * account's remote credentials and this camera's MAC.
     */
    public void startP2PCameraConnection() {

        if (mUpdatingFirmware) {

            Logger.d(TAG, "The camera " + mCamera.getMacAddress() + " is not accessible remotely because the camera is updating its firmware");
            return;
        }
        else if (!mUseP2PConnection) {

            Logger.d(TAG, "P2P connection has been disabled.");
            return;
        }

        Logger.d(TAG, "About to start P2P connection for camera: " + mCamera.getMacAddress());

        // Success marks P2P ACTIVE and may fetch the first thumbnail through the P2P URL. Failures
        // are only logged and leave mP2PStatus unchanged.
        mYp2pcm.startConnection(Account.getInstance().getRemoteUsername(), Account.getInstance().getRemotePassword(), mCamera.getMacAddress(), new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {
                if (status.getCode() == 0) {
                    mP2PStatus = ConnectionStatus.CONNECTION_STATUS_ACTIVE;

                    if (!mInvokedThumbnailURLAtStart) {
                        mInvokedThumbnailURLAtStart = true;
                        updateThumbnailURL(getP2PURL(), ConnectionType.CONNECTION_TYPE_P2P);
                    }

                    Logger.d(TAG, "Established P2P connection: " + value +
                            " for " + mCamera.getMacAddress());
                }
                else {
                    Logger.e(TAG, "P2P connect status: " + status +
                            ", isReachable: " + mYp2pcm.isReachable() +
                            " for " + mCamera.getMacAddress());
                }
            }
        });
    }

    public void stopP2PCameraConnection() {
        mYp2pcm.stopConnection();
    }

    /**
     * The local route is dropped by resetConnectionStates clearing its validated address, since it
     * has no connection of its own to stop.
     */
    public void stopAllConnections() {
        stopP2PCameraConnection();
        stopProxyCameraConnect();
        resetConnectionStates();
    }

    /**
     * Needs internet, at least one usable route (proxy enabled and reachable, local reachable, or
     * P2P enabled and reachable), no lost connection and no firmware update. As a side effect, a
     * change from true to false refreshes the settings views once; repeated false results do not
     * refresh again.
     */
    public boolean isAccessible() {
        boolean accessible = SystemInfo.hasInternetConnection() &&
                ((mUseProxyConnection && ypcm.isReachable()) ||
                 mIsLocallyReachable ||
                 (mUseP2PConnection && mYp2pcm.isReachable())) &&
                            !isConnectionLost() &&
                            !isUpdatingFirmware();

        if (mPrevAccessibilityState && !accessible) {
            MainCameraController.getInstance().updateSettingsViews(mCameraController);
        }

        mPrevAccessibilityState = accessible;

        return accessible;
    }

    /**
     * Clears the updating flag before reconnecting, because both connect methods give up while it
     * is set. The proxy is left to the thumbnail task, which connects it when its URL is null.
     */
    public void reconnectAfterFirmwareUpgrade() {

        mUpdatingFirmware = false;
        resetConnectionStates();
        startLocalCameraConnection();
        startP2PCameraConnection();
    }

    private String getProxyURL() {
        return ypcm.getURL();
    }

    private String getP2PURL() {
        return mYp2pcm.getURL();
    }

    /**
     * Null until an IP is validated. Otherwise it is the module's current local prefix, plain or
     * secure, followed by that IP.
     */
    private String getLocalURL() {
        return (mLocalValidatedIPAddress != null) ? (mCameraCommands.getLocalCameraTransportProtocol() + mLocalValidatedIPAddress) : null;
    }

    /**
     * getPrimaryURL is called only for its side effect of setting the type. The reset beforehand
     * makes UNINIT the answer when no route qualifies.
     */
    public ConnectionType getPrimaryConnectionType() {
        mPrimaryConnectionType = ConnectionType.CONNECTION_TYPE_UNINIT;
        getPrimaryURL();
        return mPrimaryConnectionType;
    }

    /**
     * Priority is local, then P2P, then proxy, and each route is skipped when it has no URL or is
     * LOST. For example, with a validated local IP and P2P up, local wins; after a thumbnail
     * failure marks local LOST, the P2P URL is returned. The result is null when the camera is
     * inaccessible or no route qualifies.
     */
    public String getPrimaryURL() {

        String url = null;

        if (isAccessible()) {
            if ((getLocalURL() != null) &&
                (mLocalStatus != ConnectionStatus.CONNECTION_STATUS_LOST) &&
                 mUseLocalConnection) {

                    mPrimaryConnectionType = ConnectionType.CONNECTION_TYPE_LOCAL;
                    url = getLocalURL();
            }
            else if ((getP2PURL() != null) &&
                     (mP2PStatus != ConnectionStatus.CONNECTION_STATUS_LOST) &&
                      mUseP2PConnection) {

                mPrimaryConnectionType = ConnectionType.CONNECTION_TYPE_P2P;
                url = getP2PURL();
            }
            else if ((getProxyURL() != null) &&
                     (mProxyStatus != ConnectionStatus.CONNECTION_STATUS_LOST)) {

                mPrimaryConnectionType = ConnectionType.CONNECTION_TYPE_PROXY;
                url = getProxyURL();
            }
        }

        return url;
    }

    /**
     * Switches off P2P and the local route, so that the proxy carries the camera's traffic.
     */
    public void forceProxyConnection(boolean forceProxy) {
        // Passing false turns both routes back on. Neither call opens or closes a connection; it
        // only changes what getPrimaryURL and the thumbnail task may use.
        mUseP2PConnection = !forceProxy;
        mUseLocalConnection = !forceProxy;
    }

    public ConnectionStatus getLocalStatus() { return mLocalStatus; }
    public ConnectionStatus getProxyStatus() { return mProxyStatus; }
    public ConnectionStatus getP2PStatus() { return mP2PStatus; }

    /**
     * Connects the proxy with the account's remote credentials. Failures are only logged, and the
     * thumbnail task tries again on a later tick while the URL is still null.
     */
    private void proxyConnect() {

        ypcm.startConnection(Account.getInstance().getRemoteUsername(), Account.getInstance().getRemotePassword(), mCamera.getMacAddress(), new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {
                if (status.getCode() == 0) {
                    mProxyStatus = ConnectionStatus.CONNECTION_STATUS_ACTIVE;

                    if (!mInvokedThumbnailURLAtStart) {
                        mInvokedThumbnailURLAtStart = true;
                        updateThumbnailURL(getProxyURL(), ConnectionType.CONNECTION_TYPE_PROXY);
                    }

                    // Counts as proxy activity for the 25-minute keep-alive check.
                    mLastProxyUpdateTime = System.currentTimeMillis();
                    Logger.d(TAG, "Established proxy connection: " + value +
                            " for " + mCamera.getMacAddress());
                }
                else {
                    Logger.e(TAG, "Proxy connect status: " + status.getCode() +
                            ", domain: " + status.getDomain() +
                            ", message: " + status.getMessage() +
                            ", isReachable: " + ypcm.isReachable());
                }
            }
        });
    }

    public void stopProxyCameraConnect() {
        ypcm.stopConnection();
    }

    /**
     * Called only after thumbnail failures. A LOST route is skipped by getPrimaryURL and can make
     * isConnectionLost true, until resetConnectionStates. The UNINIT type reaches the default
     * branch and only logs.
     */
    private void updateLostConnectionStatus(ConnectionType connectionType) {
        switch (connectionType) {
            case CONNECTION_TYPE_LOCAL:
                mLocalStatus = ConnectionStatus.CONNECTION_STATUS_LOST;
                break;
            case CONNECTION_TYPE_P2P:
                mP2PStatus = ConnectionStatus.CONNECTION_STATUS_LOST;
                break;
            case CONNECTION_TYPE_PROXY:
                mProxyStatus = ConnectionStatus.CONNECTION_STATUS_LOST;
                break;
            default:
                Logger.e(TAG, "Should not get here.");
                break;
        }
    }

    /**
     * When local is reachable, only a LOST local status counts as lost. Otherwise the camera
     * counts as lost when P2P is unusable (disabled, unreachable or LOST) and the proxy is
     * unusable (unreachable or LOST). For example, local unreachable, P2P disabled and proxy
     * reachable and ACTIVE is not lost.
     */
    private boolean isConnectionLost() {
        return
            (mIsLocallyReachable && (mLocalStatus == ConnectionStatus.CONNECTION_STATUS_LOST)) ||
            (!mIsLocallyReachable && (!mUseP2PConnection || !mYp2pcm.isReachable() || (mP2PStatus == ConnectionStatus.CONNECTION_STATUS_LOST)) &&
                                     (!ypcm.isReachable() || (mProxyStatus == ConnectionStatus.CONNECTION_STATUS_LOST)));
    }

    /**
     * Three steps, each started from the previous reply: remove the camera from the account on the
     * server, remove it from the proxy module, then factory-reset it over the primary route. A
     * proxy removal error is only logged, and the reset is still attempted.
     */
    public void removeCamera(final GenericCompletionBlockHandler completion) {

        /* Send a request to the server to remove the camera from the
         * account. */
        StemServerCommands.getInstance().deleteDeviceFromAccount(
                mCamera.getMacAddress(), new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == StemServerCommandDefns.kSuccess) {

                    /* De-register the camera from YOICS. */
                    ypcm.removeDevice(Account.getInstance().getRemoteUsername(),
                                      Account.getInstance().getRemotePassword(),
                                      mCamera.getMacAddress(),
                                      new GenericCompletionBlockHandler() {

                        @Override
                        public void processResponse(StatusBase status, Object value) {

                            if (status.getCode() != 0) {
                                Logger.e(TAG, "Error while removing camera from YOICS: " + status.getCode() + ": " + status.getMessage());                            }

                            // The reset needs a route. With none, completion gets NOT_RESET
                            // together with the status from the proxy removal step.
                            if (getPrimaryURL() == null) {
                                /* If no connection could be found, send a
                                 * callback indicating that the camera was not
                                 *  reset. */
                                if (completion != null) {
                                    completion.processResponse(status, RemoveCameraStatus.REMOVE_CAMERA_NOT_RESET);
                                }
                            }
                            else {

                                /* Erase the camera's settings. */
                                mCameraCommands.resetToFactoryState(getPrimaryURL(),
                                                                    CommManagerRequestPriority.HIGH,
                                                                    mCompletionQueue,
                                                                    new GenericCompletionBlockHandler() {

                                    @Override
                                    public void processResponse(StatusBase status, Object value) {

                                        RemoveCameraStatus rcStatus;

                                        if (status.getCode() == 0) {
                                            rcStatus = RemoveCameraStatus.REMOVE_CAMERA_SUCCESS;
                                        }
                                        else {
                                            rcStatus = RemoveCameraStatus.REMOVE_CAMERA_NOT_RESET;
                                            Logger.e(TAG, "Unable to set camera to factory reset. " + status.getCode() + ": " + status.getMessage());
                                        }

                                        if (completion != null) {
                                            completion.processResponse(status, rcStatus);

                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else {

                    if (completion != null) {
                        completion.processResponse(status, RemoveCameraStatus.REMOVE_CAMERA_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Not counted as a set command, so it does not pause state refreshes. The completion is passed
     * straight through and the model is not changed here.
     */
    public void setRecordingState(boolean startRecording, final GenericCompletionBlockHandler completion) {
        mCameraCommands.setRecordingState(getPrimaryURL(), startRecording, CommManagerRequestPriority.HIGH, mCompletionQueue, completion);
    }

    public boolean setNoiseDetectionParameters(final boolean enable, final int audioThreshold, final GenericCompletionBlockHandler completion) {

        // Raising the counter before the request is built means a state refresh starting now
        // already sees a pending command.
        incrementSetCommandCounter();

        CommManagerRequestBase request = mCameraCommands.setNoiseDetectionParameters(getPrimaryURL(),
                                                                    				 enable, audioThreshold,
                                                                    				 CommManagerRequestPriority.HIGH,
                                                                    				 mCompletionQueue,
                                                                    				 new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                // The model changes only after the camera accepts the value. The caller is told
                // next, and only then does the counter drop, so onCompleted comes after the
                // caller's completion.
                if (status.getCode() == 0) {
                    mCamera.setAudioTriggerEnabled(enable);
                    mCamera.setAudioThreshold(audioThreshold);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        });

        // Returns false when no request was created; commandPostProcess then lowers the counter
        // itself.
        return commandPostProcess(request);
    }
    
    public boolean setMotionDetectionParameters(final boolean enable, final int roiThreshold,
    		                                    final MotionRegion region, final GenericCompletionBlockHandler completion) {

        // The threshold is mapped to a slider position and then to a percentage. Both the raw
        // threshold and the percentage are sent, and only the threshold is stored in the model.
        final int roiPercent = IzonCommandUtils.convertSliderValueToRoiPercent(
                IzonCommandUtils.convertRoiThresholdToSliderValue(roiThreshold));

    	incrementSetCommandCounter();

    	// Pre-, post-, max and min event times and the recording resolution come from fixed
    	// definitions, not from the caller.
    	CommManagerRequestBase request = mCameraCommands.setMotionDetectionParameters(getPrimaryURL(), enable,
                IzonCommandsDefns.kIzonTriggerPreTimeInSeconds,
                IzonCommandsDefns.kIzonTriggerPostTimeInSeconds,
                IzonCommandsDefns.kIzonTriggerMaxEventTimeInSeconds,
                IzonCommandsDefns.kIzonTriggerMinEventTimeInSeconds,
                roiThreshold, roiPercent, IzonCommandsDefns.kIzonTriggerRecRes, region,
                CommManagerRequestPriority.HIGH, mCompletionQueue,
                new GenericCompletionBlockHandler() {

			@Override
			public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {

                    mCamera.setMotionTriggerEnabled(enable);
                    mCamera.setROIThreshold(roiThreshold);
                    mCamera.setMotionRegion(region);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
			}
        });

        return commandPostProcess(request);
    }

    public boolean setLEDParameters(final boolean enable, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        CommManagerRequestBase request = mCameraCommands.setLEDParameters(getPrimaryURL(),
                                                                          enable,
                                                                          CommManagerRequestPriority.HIGH,
                                                                          mCompletionQueue,
                                                                          new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setLEDEnabled(enable);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        });

        return commandPostProcess(request);
    }

    public boolean setFlipParameters(final boolean enable, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        // One flag sets both horizontal and vertical flip, sent and stored together.
        CommManagerRequestBase request = mCameraCommands.setFlipParameters(getPrimaryURL(),
                                                                           enable,
                                                                           enable,
                                                                		   CommManagerRequestPriority.HIGH,
                                                                		   mCompletionQueue,
                                                                		   new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setFlipHEnabled(enable);
                    mCamera.setFlipVEnabled(enable);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        });

        return commandPostProcess(request);
    }

    public boolean setIRModeParameters(final int mode, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        CommManagerRequestBase request = mCameraCommands.setIRModeParameters(getPrimaryURL(),
                                                                             mode,
                                                                             CommManagerRequestPriority.HIGH,
                                                                             mCompletionQueue,
                                                                             new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                // The mode is sent as given, and on success the model stores the same int.
                if (status.getCode() == 0)
                    mCamera.setIRLEDMode(mode);

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        });

        return commandPostProcess(request);

    }

    public boolean setCameraName(final String name, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        CommManagerRequestBase request = mCameraCommands.setCameraName(getPrimaryURL(),
                                                                       name,
                                                                       CommManagerRequestPriority.HIGH,
                                                                       mCompletionQueue,
                                                                       new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setName(name, true);
                }
                if (completion != null) {
                    completion.processResponse(status, value);
                }
                decrementSetCommandCounter();
            }
        });

        return commandPostProcess(request);
    }

    public boolean setCameraTimezone(final String timezone, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        CommManagerRequestBase request = mCameraCommands.setTimeZone(getPrimaryURL(), timezone,
                                                                      CommManagerRequestPriority.HIGH,
                                                                      mCompletionQueue, new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setTimeZone(timezone);
                }
                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        });

        return commandPostProcess(request);
    }

    /**
     * On success these become the camera's own settings, which performSecondaryStateUpdates
     * compares against the server's copy.
     */
    public boolean setRapidThumbnailSettings(final RapidThumbnailSettings rapidThumbnailSettings, final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        CommManagerRequestBase request =
                mCameraCommands.setRapidThumbnailSettings(getPrimaryURL(),
                                                          rapidThumbnailSettings,
                                                          CommManagerRequestPriority.HIGH,
                                                          mCompletionQueue,
                                                          new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setCameraRapidThumbnailSettings(rapidThumbnailSettings);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
           }
        });

        return commandPostProcess(request);
    }

    /**
     * A null request means nothing was sent, so the counter raised by the caller is lowered here
     * to keep it from staying pending. Returns whether a request exists.
     */
    private boolean commandPostProcess(CommManagerRequestBase request) {

        boolean success = true;

        if (request == null) {
            success = false;
            decrementSetCommandCounter();
        }

        return success;
    }

    /**
     * The counter is decremented by the completion handler, or by commandPostProcess when no
     * request was made.
     */
    public void setRemoteAccess(final boolean remoteAccessEnable , final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        // Counted like the other set commands, but returns nothing. A null request only lowers the
        // counter.
        commandPostProcess(mCameraCommands.setRemoteAccess(getPrimaryURL(),
                                        remoteAccessEnable,
                                        CommManagerRequestPriority.HIGH,
                                        mCompletionQueue,
                                        new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setRemoteAccessEnabled(remoteAccessEnable);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        }));
    }

    public void setUploadSettings(final boolean iVUploaderEnabled , final GenericCompletionBlockHandler completion) {

        incrementSetCommandCounter();

        // The second argument is always true and the account id is attached. Only the uploader
        // flag is stored in the model on success.
        commandPostProcess(mCameraCommands.setUploadSettings(getPrimaryURL(),
                                          iVUploaderEnabled, true,
                                          Account.getInstance().getAccountId(),
                                          CommManagerRequestPriority.HIGH,
                                          mCompletionQueue,
                                          new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    mCamera.setIVUploaderEnabled(iVUploaderEnabled);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }

                decrementSetCommandCounter();
            }
        }));
    }

    /**
     * Sent only while at most one set command is pending (counter 0 or 1); otherwise it returns
     * false without sending. It leaves the counter alone, uses VERY_HIGH priority, and returns
     * true once issued, whatever the camera later replies.
     */
    public boolean setAutoUpgradePath(final String path,
                                      final boolean completeUpgrade,
                                      final GenericCompletionBlockHandler completion) {

        boolean success = false;

        if (mSetCommandCounter <= 1) {

            mCameraCommands.setAutoUpgradePath(getPrimaryURL(),
                                               path, completeUpgrade,
                                               CommManagerRequestPriority.VERY_HIGH,
                                               mCompletionQueue,
                                               new GenericCompletionBlockHandler() {

                @Override
                public void processResponse(StatusBase status, Object value) {

                    if (completion != null) {
                        completion.processResponse(status, value);
                    }
                }
            });

            success = true;
        }

        return success;
    }

    /**
     * Asks the server, not the camera, for this MAC's latest thumbnail. A non-null bitmap replaces
     * the model's image, clears the stale flag and refreshes the view. Errors and null images are
     * ignored.
     */
    public void getRapidThumbnailFromServer() {

        StemServerCommands.getInstance().getThumbnailForCamera(mCamera.getMacAddress(), new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                    if (value != null) {
                        mCamera.setThumbnailBitmap((Bitmap)value);
                        mThumbnailStale = false;
                        MainCameraController.getInstance().updateThumbnailView(mCameraController);
                    }
                }
            }
        });

    }

    public boolean isUpdatingFirmware() { return mUpdatingFirmware; }

    public void setUpdatingFirmware(boolean updatingFirmware) { mUpdatingFirmware = updatingFirmware; }

    public boolean isFirstStateUpdate() { return mFirstStateUpdate; }
    private void setFirstStateUpdate(boolean firstStateUpdate) { mFirstStateUpdate = firstStateUpdate; }

    /**
     * Runs every 3 s on its timer thread while alarm polling is on. In order, it checks the shared
     * address, the deadline, accessibility and the local route before sending at most one alarm
     * query.
     */
    class CheckForAlarmsTask extends TimerTask {

        @Override
        public void run() {

            // The shared address may have been cleared or moved to another camera. This task then
            // stops its own timer without touching the shared fields.
            if (!mCameraController.getCheckForAlarmsMacAddress().equals(mCameraController.getCamera().getMacAddress())) {
                stopCheckForAlarmsTimer();
                return;
            }

            // The deadline is elapsedRealtime-based, so it still holds across wall-clock changes.
            if (SystemClock.elapsedRealtime() >= mCheckForAlarmsTimeoutTime) {
                Logger.d(TAG, "Check for alarms has run its alloted time on camera:" + mCamera.getMacAddress());
                cancelCheckForAlarms();
                return;
            }

            Logger.d(TAG, "Checking for alarms on " + mCamera.getMacAddress());

            // Losing access ends alarm polling and tells the user. The dialog is posted to the
            // main thread because this code runs on the timer thread.
            if (!isAccessible()) {
                Logger.d(TAG, "Not currently accessible: " + mCamera.getMacAddress());
                cancelCheckForAlarms();

                final String message = mActivity.getString(R.string.check_for_alarms_error_message_lost_local);

                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        new CustomSingleOptionAlertDialog(mActivity, 
                            mActivity.getString(R.string.check_for_alarms_error_title_lost_local),
                            message, null).showDialog();
                    }
                });
            }
            else if (CameraController.this.getLocalURL() != null) {

                // Alarms are polled only over the local route, one request at a time.
                // mCheckForAlarmsReturned is cleared when a request goes out and set again in its
                // callback.
                if (mCheckForAlarmsReturned) {

                    mCheckForAlarmsReturned = false;

                    mCameraCommands.getAlarmsState(CameraController.this.getLocalURL(), CommManagerRequestPriority.LOW, mCompletionQueue, new GenericCompletionBlockHandler() {
                        @Override
                        public void processResponse(StatusBase status, Object value) {
                            mCheckForAlarmsReturned = true;
                            // Any reply, even an error, clears the skip count. Errors only log,
                            // and the next tick asks again.
                            mCheckForAlarmsConsecutiveFails = 0;

                            // This code means no alarm is active, so the stored alarm is cleared.
                            if (status.getCode() == IzonCommandsDefns.kNoAlarmsAvailable) {
                                setActiveAlarm(null);
                            }
                            else if (status.getCode() != 0) {
                                Logger.e(TAG, "Get alarms state failed: status: " + status.getCode() +
                                      ", domain: " + status.getDomain() +
                                      ", message: " + status.getMessage() +
                                      ", value: " + value + ". Retrying.");
                            }
                            else {
                                Logger.d(TAG, "Get alarms state returned with value " + value);
                                String alarm = (String)value;
                                setActiveAlarm(alarm); // alarm name or null
                            }
                        }
                    });

                }
                else {

                    Logger.d(TAG, "Alarm timer running faster than connection - skipping");

                    // Each tick that finds the previous request unanswered is a skip. The tenth
                    // skip in a row, about 30 s at 3 s per tick, ends polling and shows a busy
                    // error.
                    if (++mCheckForAlarmsConsecutiveFails > 9) {

                        // after ten skipped tries, cancel
                        Logger.e(TAG, "Check for alarms can't communicate with camera");
                        cancelCheckForAlarms();

                        final String message = mActivity.getString(R.string.check_for_alarms_error_message_camera_busy);
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                new CustomSingleOptionAlertDialog(mActivity,
                                    mActivity.getString(R.string.error),
                                    message, null).showDialog();
                            }
                        });
                    }
                }
            }
            else {
                // Without a validated local address, alarm polling ends and the lost-local dialog
                // is shown.
                Logger.d(TAG, "Lost local connection: " + mCamera.getMacAddress());
                cancelCheckForAlarms();

                final String message = mActivity.getString(R.string.check_for_alarms_error_message_lost_local);

                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        new CustomSingleOptionAlertDialog(mActivity, 
                            mActivity.getString(R.string.check_for_alarms_error_title_lost_local),
                            message, null).showDialog();
                    }
                });
            }
        }
    }

    /**
     * Clearing the shared address stops this controller's timer and makes any other controller's
     * alarm task stop on its next tick. The second stop finds the field already null.
     */
    void cancelCheckForAlarms() {
        setCheckForAlarmsMacAddress(new String());
        stopCheckForAlarmsTimer();
    }

    private void setActiveAlarm(String alarm) {
        mActiveAlarm = alarm;
    }

    public String getActiveAlarm() { return mActiveAlarm; }

    /**
     * A missing thumbnail path, cleared by thumbnail failures or by resetConnectionStates, is set
     * back to the default before fetching. Either way the fetch goes to the given base URL.
     */
    private void updateThumbnailURL(final String url, final ConnectionType connectionType) {

        if (mCamera.getThumbnailURL() == null) {
            mCamera.setThumbnailURL(IzonCommandsDefns.kiZonThumbnailUrlString); // defaulting since it's not there
            updateThumbnail(url, connectionType);
        }
        else {
            updateThumbnail(url, connectionType);
        }
    }

    /**
     * The connection type says which route to mark LOST if this fetch fails. All outcomes clear
     * mUpdatingThumbnail at the end.
     */
    private void updateThumbnail(String url, final ConnectionType connectionType) {

        mCameraCommands.getThumbnail(url, mCamera.getThumbnailURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue, new GenericCompletionBlockHandler() {

            @Override
            public void processResponse(StatusBase status, Object value) {

                if (status.getCode() == 0) {
                    if (value != null) {
                        mCamera.setThumbnailBitmap((Bitmap)value);
                        mThumbnailStale = false;
                        // The count starts at 0, so the first good image is stored, then every
                        // hundredth after that. Resetting to 0 keeps the count from growing
                        // without bound.
                        if (((mThumbnailStorageCount % THUMBNAIL_STORAGE_FREQUENCY) == 0)) {
                            mThumbnailStorageCount = 0;
                            Utils.storeThumbnail(mCamera.getMacAddress(), (Bitmap)value);
                        }

                        mThumbnailStorageCount++;
                        MainCameraController.getInstance().updateThumbnailView(mCameraController);
                    }

                    // reset error count upon success
                    mConsecutiveThumbnailDataError = 0;
                }
                else if (status.getCode() == CommManagerStatus.UNABLE_TO_EXTRACT_DATA_FROM_HTTP_RESPONSE) { // retry on data error until the limit is reached
                    // Data errors are tolerated for a while. The first three in a row raise the
                    // count to 1, 2 and 3, and the fourth finds 3, marks the route LOST and resets
                    // the count. A success in between resets it as well.
                    if (mConsecutiveThumbnailDataError == CONSECUTIVE_THUMBNAIL_DATA_ERROR_MAX_LIMIT) {
                        Logger.e(TAG, "Get thumbnail: Consecutive data error limit reached for camera: " + mCamera.getMacAddress());

                        mCamera.setThumbnailURL(null);
                        updateLostConnectionStatus(connectionType);

                        // reset thumbnail data error count
                        mConsecutiveThumbnailDataError = 0;
                    }
                    else {
                        mConsecutiveThumbnailDataError++;
                    }
                }
                else {
                    // Any other error clears the thumbnail path and marks the route LOST at once,
                    // so getPrimaryURL moves on to the next route.
                    mCamera.setThumbnailURL(null);
                    updateLostConnectionStatus(connectionType);

                    Logger.e(TAG, "Get thumbnail: status: " + status.getCode() +
                                  ", domain: " + status.getDomain() +
                                  ", message: " + status.getMessage() +
                                  ", for camera: " + mCamera.getMacAddress());
                }

                // Cleared for every reply, so the next 5 s tick can start a new request.
                mUpdatingThumbnail = false;
            }
        });
    }

    /**
     * Runs every 5 s. When the camera is inaccessible it only refreshes the thumbnail view;
     * otherwise it starts at most one regular thumbnail request over the best available route.
     */
    class ThumbnailUpdateTask extends TimerTask {

        @Override
        public void run() {

            Logger.d(TAG, "Starting tn loop."+mCamera.getMacAddress());

            if (!isAccessible()) {
                Logger.d(TAG, "Not currently accessible: " + mCamera.getMacAddress());
                MainCameraController.getInstance().updateThumbnailView(mCameraController);
            }
            else {
                if (mUpdatingThumbnail) {
                    Logger.d(TAG, "Already updating thumbnail: " + mCamera.getMacAddress());
                }
                else {
                
                    mUpdatingThumbnail = true;

                    // The proxy is started lazily from here, next to the local and P2P routes,
                    // once its module is initialized and reachable but has no URL.
                    if (mUseProxyConnection &&
                        ypcm.isInitialized() &&
                        ypcm.isReachable() &&
                        getProxyURL() == null) {

                        proxyConnect();
                    }

                    // Route choice is a validated local address first, then P2P unless it is LOST,
                    // then the proxy. The first two also call keepAliveProxyConnection, so an idle
                    // proxy gets a request every 25 minutes.
                    if (getLocalURL() != null) {
                        updateThumbnailURL(getLocalURL(), ConnectionType.CONNECTION_TYPE_LOCAL);
                        keepAliveProxyConnection();             // keep the proxy connection alive
                    }
                    else if ((getP2PURL() != null) &&
                        (mP2PStatus != ConnectionStatus.CONNECTION_STATUS_LOST)) {

                        updateThumbnailURL(getP2PURL(), ConnectionType.CONNECTION_TYPE_P2P);
                        keepAliveProxyConnection();             // keep the proxy connection alive
                    }
                    else if (ypcm.getURL() != null) {
                        updateThumbnailURL(getProxyURL(), ConnectionType.CONNECTION_TYPE_PROXY);
                    }
                    else {
                        // No route was tried, so no callback will clear the flag; it is cleared
                        // here instead.
                        mUpdatingThumbnail = false;
                    }
                }
            }
        }
    }

    /**
     * For example, if the proxy connected at time T and the local route is in use, the first tick
     * after T plus 25 minutes sends one proxy thumbnail request and moves the timestamp to now.
     * Its reply is handled like any other, so a failure marks the proxy LOST.
     */
    private void keepAliveProxyConnection() {

        if (ypcm.getURL() != null) {

            long currTime = System.currentTimeMillis();
            
            if ((currTime - mLastProxyUpdateTime) > KEEP_ALIVE_PROXY_INTERVAL_MILLISECONDS) {

                updateThumbnailURL(getProxyURL(), ConnectionType.CONNECTION_TYPE_PROXY);
                mLastProxyUpdateTime = currTime;
            }
        }
    }

    /**
     * Uses VERY_HIGH priority over the primary route. On success the firmware string is stored in
     * the model before the caller's completion runs.
     */
    public void getFirmwareVersion(final GenericCompletionBlockHandler completion) {

        mCameraCommands.getFirmwareVersion(getPrimaryURL(),
                CommManagerRequestPriority.VERY_HIGH,
                mCompletionQueue,
                new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object value) {
                if (status.getCode() == 0) {
                    mCamera.setFirmwareVersion((String)value);
                }

                if (completion != null) {
                    completion.processResponse(status, value);
                }
            }
        });
    }

    /**
     * Starts the recursive poll with no scans done and a zero sum.
     */
    public void pollWifiSignalStrength(GenericCompletionBlockHandler completion) {
        pollWifiSignalStrength(0, 0, completion);
    }

    /**
     * Each scan starts from the previous scan's reply, so the three run one after another. The
     * running sum is then averaged.
     */
    private void pollWifiSignalStrength(int iter, int accStrength,
            final GenericCompletionBlockHandler completion) {

        if (iter < WIFI_SIGNAL_STRENGTH_POLL_COUNT) {

            mCameraCommands.getWifiNetworks(getPrimaryURL(),
                    CommManagerRequestPriority.MEDIUM,
                    mCompletionQueue,
                    new GenericCompletionBlockHandler() {
                // Copies of the recursion state for this scan, set in the instance initializer
                // below.
                int m_iter;
                int m_accStrength;
                GenericCompletionBlockHandler m_completion;

                @Override
                public void processResponse(StatusBase status, Object value) {

                    if (status.getCode() == 0) {
                        List<WifiNetworksResponse.WifiDeviceResponse> dList =
                                ((WifiNetworksResponse)value).getDevices();

                        // Only the first connected network counts. If none is connected,
                        // WIFI_SIGNAL_STRENGTH_UNINIT is the value added to the sum.
                        int sigStrength = Camera.WIFI_SIGNAL_STRENGTH_UNINIT;

                        /* Go get the signal strength of the device at which
                         * the camera is currently connected. */
                        for (int i = 0; (i < dList.size()) && (sigStrength == Camera.WIFI_SIGNAL_STRENGTH_UNINIT); i++) {

                            WifiNetworksResponse.WifiDeviceResponse wdr =
                                    dList.get(i);

                            if (wdr.isConnected()) {
                                sigStrength = wdr.getSignalStrength();
                            }
                        }

                        // Recurses with the next scan index and the sum so far, carrying the same
                        // completion.
                        pollWifiSignalStrength(++m_iter, m_accStrength + sigStrength, m_completion);

                    }
                    else {
                        Logger.e(TAG, "Get Wifi networks: " + status);

                        if (m_completion != null) {
                            // One failed scan ends the sequence and reports
                            // WIFI_SIGNAL_STRENGTH_UNINIT with the error status.
                            m_completion.processResponse(status, Camera.WIFI_SIGNAL_STRENGTH_UNINIT);
                        }
                    }
                }

                // Initializer
                {
                    m_iter = iter;
                    m_accStrength = accStrength;
                    m_completion = completion;
                }
            });
        }
        else {
            /* We have averaged all the signal strength values so send the
             * result. */
            if (completion != null) {
                // Integer average: for example, readings of 40, 50 and 61 sum to 151 and are
                // reported as 50.
                completion.processResponse(new StatusBase(), (accStrength / WIFI_SIGNAL_STRENGTH_POLL_COUNT));
            }
        }
    }

    /**
     * Polls the server's record of this camera, first after 15 s and then every 30 s. It copies
     * status fields into the model and reacts to firmware-update transitions.
     */
    class CameraStateAuthServerUpdateTask extends TimerTask {

        @Override
        public void run() {

            Logger.d(TAG, "Camera State Auth Server Task: " + getCamera().getMacAddress());

            // Ticks while accessible keep the count at 0. The first two inaccessible ticks raise
            // it to 1 and 2 and still fetch, and the third sees 2 and returns. During a firmware
            // update this gate is skipped and every tick fetches.
            if (!mUpdatingFirmware) {
    
                // trying to update every 30 seconds but not nearly as quickly as local cam updates
                // attempt to update every 30 seconds if inaccessible until we get two straight runs where there's no connectivity
                // so we allow for a minute of updated after connection loss and then stop doing a fruitless get
                if (isAccessible() || (mCameraAuthServerUpdateWhileInaccessible <= 1)) {
    
                    if (!isAccessible()) {
                        mCameraAuthServerUpdateWhileInaccessible++;
                    }
                    else {
                        mCameraAuthServerUpdateWhileInaccessible = 0;
                    }
                }
                else {
                    // not doing a get update here because more than one round of missed connectivity
                    return;
                }
            }

            StemServerCommands.getInstance().getCameraInAccount(getCamera().getMacAddress(), new GenericCompletionBlockHandler() {
    
                @Override
                public void processResponse(StatusBase status, Object value) {
    
                    // Status, camera status, status date and firmware timer are copied from the
                    // server's record. The old values are kept first so transitions can be
                    // detected.
                    if (status.getCode() == StemServerCommandDefns.kSuccess) {
    
                        Camera camera = (Camera)value;

                        String oldCameraStatus = getCamera().getCameraStatus();
                        String oldStatus = getCamera().getStatus();
    
                        getCamera().setCameraStatus(camera.getCameraStatus());
                        getCamera().setStatus(camera.getStatus());
                        getCamera().setDateStatus(camera.getDateStatus());
                        getCamera().setFirmwareTimer(camera.getFirmwareTimer());
                        // While updating, the status date is moved back by the firmware timer in
                        // seconds. For example, a timer of 120 puts it 120,000 ms before the
                        // current GMT time.
                        if (getCamera().getStatus().equals("Updating")) {
                            getCamera().setDateStatus(new Date(Utils.getDateGMT().getTime() - (getCamera().getFirmwareTimer() * 1000)));
                        }

                        Logger.d(TAG, "XXX: " +
                                ", mac: " + getCamera().getMacAddress() +
                                ", oldCameraStatus: " + oldCameraStatus +
                                ", cameraStatus: " + getCamera().getCameraStatus() +
                                ", (" + getCamera().getDateStatus() +
                                " - " + Utils.getDateGMT() + ")");
    
                        getCamera().setFirmwareVersion(camera.getFirmwareVersion());
    
                        // Entering the updating status, as a change from the previous one, sets
                        // the firmware flag and drops every connection.
                        // reconnectAfterFirmwareUpgrade clears the flag and connects again.
                        if ((getCamera().getStatus().equals("Updating")) && !getCamera().getStatus().equals(oldStatus)) {
                            mCameraController.setUpdatingFirmware(true);
                            mCameraController.stopAllConnections();
                        }
                        else if ((getCamera().getCameraStatus().equals("Firmware Updated")) && !getCamera().getCameraStatus().equals(oldCameraStatus)) {
                            // On a change to the firmware-updated camera status, a one-shot task
                            // runs 45 s later and sets the status date to 15 minutes (900,000 ms)
                            // before the current GMT time.
                            mReconnectTimer = new Timer();

                            mReconnectTimer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    Logger.d(TAG, "XXX: " +
                                            ", mac: " + getCamera().getMacAddress() +
                                            ", setting timer from : " + Utils.getDateGMT());
                                    getCamera().setDateStatus(new Date(Utils.getDateGMT().getTime() - (15 * 60 * 1000)));
                                }
                            },
                            1000 * 45);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the state timer, fast at first and then every 30 s, and keeps the camera model in
     * step with the device.
     */
    class CameraStateUpdateTask extends TimerTask {

        /**
         * Compared with String.compareTo, character by character. For example, "3.2.0" passes and
         * "3.0.9" does not.
         */
        private static final String MIN_FW_VERSION_FOR_UNIFIED_METHOD = "3.1.1";

        @Override
        public void run() {

            // A refresh starts only when the camera is accessible with a route, no refresh is
            // running and no set command is pending. The flag is set before the first request, so
            // overlapping ticks do nothing.
            if (isAccessible() && (getPrimaryURL() != null) &&
               (!mUpdatingCameraStates) &&
               !isSetCommandPending()) {

               mUpdatingCameraStates = true;

               checkLastUpdate();
            }
        }

        /**
         * First step of each refresh. It reads the camera's last-update date and reads all
         * settings only when that date differs from the stored one.
         */
        private void checkLastUpdate() {

            mCameraCommands.getLastUpdate(getPrimaryURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue, new GenericCompletionBlockHandler() {
 
                @Override
                public void processResponse(StatusBase status, Object value) {

                    if (status.getCode() == 0) {

                        // make sure we update the auth server before ticking off in lastupdate
                        if (mCamera.getStatus().equals("Updating")) {
                            // A successful reply while the model still says updating means the
                            // camera is answering again. The server is told the camera is
                            // registered with the model's firmware version, and the model follows
                            // once the server accepts.
                            final HashMap<String, String> cameraInfo = new HashMap<String, String>();
                            cameraInfo.put("scDeviceAddress", getCamera().getMacAddress());
                            cameraInfo.put("scStatus", "Registered");
                            cameraInfo.put("scFirmwareVersion", getCamera().getFirmwareVersion());

                            StemServerCommands.getInstance().updateCameraInAccount(cameraInfo, new GenericCompletionBlockHandler() {

                                @Override
                                public void processResponse(StatusBase status, Object value) {

                                    if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                        mCameraController.getCamera().setStatus("Registered");
                                    }
                                }
                            });
                        }

                        // An unchanged date ends the refresh here. A new date, or a first one
                        // after a reset, is stored and the full read runs.
                        if ((mCamera.getLastUpdate() != null) &&
                                mCamera.getLastUpdate().equals(value)) {
                            
                            mUpdatingCameraStates = false;
                        }
                        else {
                            
                            mCamera.setLastUpdate((Date)value);

                            // Firmware at or above the minimum and not V1 uses the single state
                            // query. Everything else, or a missing version, reads settings one by
                            // one.
                            if ((mCamera.getFirmwareVersion() != null && mCamera.getFirmwareVersion().compareTo(MIN_FW_VERSION_FOR_UNIFIED_METHOD) >= 0) && !mCamera.isFirmwareV1()) {
                                unifiedUpdateMethod();
                            }
                            else {
                                oldUpdateMethod();
                            }
                        }
                    }
                    else {
                        Logger.e(TAG, "Unable to get the last update time from camera. Bailing out.");
                        mUpdatingCameraStates = false;
                    }
                }
            });

        }

        /**
         * Applies a full state read to the model only if no set command started in the meantime.
         * The first such update also moves the state timer to the 30 s schedule.
         */
        private void processUnifiedStatusUpdate(StatusBase status, CameraSyncStateResponse cameraState) {

            if (status.getCode() == 0) {
                
                if (!isSetCommandPending()) {
                    if (isFirstStateUpdate()) {

                        setFirstStateUpdate(false);
                        changeCameraStateUpdateTimer();
                    }

                    mCamera.updateCameraStates(cameraState);
                    MainCameraController.getInstance().updateSettingsViews(mCameraController);
                    broadcastCameraStateUpdate();
                    // This may send counted set commands, which raise the counter, so the next
                    // refresh waits for them.
                    forciblyEnableRemoteAccessAndUploadFlags();
                    
                    // A minimum firmware version that is missing or not a decimal integer asks for
                    // no update, and the rest of this method still runs.
                    try {
                        if (Utils.compareFirmwareVersions(
                                mCamera.getFirmwareVersion(),
                                Utils.firmwareVersionFromInt(Integer.parseInt(mCamera.getFirmwareMinVer()))) < 0) {

                            Account.getInstance().scheduleUpdateForCameraWithMac(mCamera.getMacAddress());
                        }
                    } catch (NumberFormatException e) {
                        Logger.e(TAG, "Invalid minimum firmware version: " + mCamera.getFirmwareMinVer());
                    }
                    
                    // The flag is read and cleared by mustCheckForUpdate.
                    if (Account.getInstance().mustCameraUpdate(mCamera.getMacAddress())) {
                        mMustCheckForUpdate = true;
                    }

                    // Runs after the model holds the camera's settings, because it compares the
                    // camera's rapid thumbnail settings with the server's.
                    performSecondaryStateUpdates();
                }
                else {
                    Logger.d(TAG, "Set commands are pending. Not updating camera model.");
                }
            }

            // Cleared on every path, including errors and pending set commands, so the next tick
            // can refresh again.
            mUpdatingCameraStates = false;
        }

        /**
         * Sends a local broadcast inside this app. The intent carries the camera MAC under
         * "macAddress", so receivers can pick their camera.
         */
        private void broadcastCameraStateUpdate() {

            Intent intent = new Intent();
            intent.setAction(Constants.INTENT_CAMERA_STATE_UPDATE);
            intent.putExtra("macAddress", getCamera().getMacAddress());

            Logger.d(TAG, "Broadcasting state update for: " + getCamera().getMacAddress());

            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
        
        /**
         * Pushes the server's rapid thumbnail settings to the camera when they differ from the
         * camera's own. Cameras without rapid thumbnail support only log.
         */
        private void performSecondaryStateUpdates() {

            if (!mCamera.isRapidThumbnailSupported()) {
                Logger.d(TAG, "Rapid thumbnail is not supported in this version of the camera FW: " +
                                mCamera.getMacAddress() + ", " + mCamera.getFirmwareVersion());
            }
            else if (!mCamera.getServerRapidThumbnailSettings().isTheSameAs(mCamera.getCameraRapidThumbnailSettings())) {

                // need to set the rapid thumbnail settings in the camera
                Logger.d(TAG, "Need to set the rapid thumbnail setting in camera: " + mCamera.getMacAddress() + ". Current camera setting: " +
                        mCamera.getCameraRapidThumbnailSettings() + ", server setting: " + mCamera.getServerRapidThumbnailSettings());

                // Sent outside the set-command counter, so it does not pause refreshes. Failures
                // are only logged, and a later applied refresh compares again.
                mCameraCommands.setRapidThumbnailSettings(getPrimaryURL(),
                                                          mCamera.getServerRapidThumbnailSettings(),
                                                          CommManagerRequestPriority.MEDIUM,
                                                          mCompletionQueue,
                                                          new GenericCompletionBlockHandler() {
                    
                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        
                        if (status.getCode() != 0) {
                            Logger.e(TAG, "Error setting the rapid thumbnail settings in camera: " + mCamera.getMacAddress() + ", " + status);
                        }
                    }
                });
            }
        }

        /**
         * Reads every setting in one request over the primary route and passes the result to
         * processUnifiedStatusUpdate.
         */
        private void unifiedUpdateMethod() {

            mCameraCommands.getCameraStates(getPrimaryURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue, new GenericCompletionBlockHandler() {

                @Override
                public void processResponse(StatusBase status, Object value) {

                    // A 404 means the camera lacks the single state query, so the refresh falls
                    // back to step-by-step reads.
                    if (status.getCode() == 404) {
                        oldUpdateMethod();
                    }
                    else {
                        processUnifiedStatusUpdate(status, (CameraSyncStateResponse)value);
                    }
                }
            });
        }

        /**
         * Reads settings one query at a time: noise, motion, LED, flip, upload (skipped on V1
         * firmware), remote access, name, IR mode (only when isIzonView() is true) and firmware.
         * It then hands the result to processUnifiedStatusUpdate, and any failed step ends the
         * refresh.
         */
        private void oldUpdateMethod() {

            // One response object collects each step's values and is passed down the chain.
            final CameraSyncStateResponse cameraState = new CameraSyncStateResponse();

            mCameraCommands.getNoiseDetectionParameters(
                    getPrimaryURL(),
                    CommManagerRequestPriority.MEDIUM,
                    mCompletionQueue,
                    new GenericCompletionBlockHandler() {
                @Override
                public void processResponse(StatusBase status, Object value) {

                    if (status.getCode() == 0) {

                        cameraState.setAudioTriggerEnabled(((CameraSyncStateResponse)value).isAudioTriggerEnabled());
                        cameraState.setAudioThreshold(((CameraSyncStateResponse) value).getAudioThreshold());

                        updateMotionParameters(cameraState);
                    }
                    else {
                        mUpdatingCameraStates = false;
                    }
                }
            });
        }

        private void updateMotionParameters(final CameraSyncStateResponse cameraState) {

            // Each later step checks for pending set commands first and, if there are any, ends
            // the refresh so that older reads do not overwrite freshly set values.
            if (!isSetCommandPending()) {

                mCameraCommands.getMotionDetectionParameters(
                        getPrimaryURL(),
                        CommManagerRequestPriority.MEDIUM,
                        mCompletionQueue,
                        new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        if (status.getCode() == 0) {


                            cameraState.setMotionTriggerEnabled(((CameraSyncStateResponse) value).isMotionTriggerEnabled());
                            cameraState.setMotionRegion(((CameraSyncStateResponse) value).getMotionRegion());
                            cameraState.setROIThreshold(((CameraSyncStateResponse) value).getROIThreshold());

                            updateLEDParameters(cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }

                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateLEDParameters(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getLEDParameters(getPrimaryURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue,
                        new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        if (status.getCode() == 0) {

                            cameraState.setLEDEnabled(((CameraSyncStateResponse) value).isLEDEnabled());
                            updateFlipParameters(cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }

        }

        private void updateFlipParameters(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getFlipParameters(
                        getPrimaryURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue,
                        new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        if (status.getCode() == 0) {

                            cameraState.setFlipHEnabled(((CameraSyncStateResponse)value).isFlipHEnabled());
                            cameraState.setFlipVEnabled(((CameraSyncStateResponse)value).isFlipVEnabled());

                            // V1 firmware skips the upload step and goes straight to remote
                            // access.
                            if (mCameraController.getCamera().isFirmwareV1()) {
                                updateRemoteAccessParameters(cameraState);
                            }
                            else {
                                updateUploadParameters(cameraState);
                            }
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateUploadParameters(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getUploadSettings(getPrimaryURL(),
                                                        CommManagerRequestPriority.MEDIUM,
                                                        mCompletionQueue,
                                                        new GenericCompletionBlockHandler() {
                    
                    @Override
                    public void processResponse(StatusBase status, Object value) {

                        if (status.getCode() == 0) {

                            cameraState.setIVUploaderEnabled(((CameraSyncStateResponse)value).isIVUploaderEnabled());
                            updateRemoteAccessParameters(cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateRemoteAccessParameters(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {
                
                mCameraCommands.getRemoteAccessSettings(getPrimaryURL(),
                                                        CommManagerRequestPriority.MEDIUM,
                                                        mCompletionQueue,
                                                        new GenericCompletionBlockHandler() {
                    
                    @Override
                    public void processResponse(StatusBase status, Object value) {

                        if (status.getCode() == 0) {

                            cameraState.setRemoteAccessEnabled(((CameraSyncStateResponse)value).isRemoteAccessEnabled());
                            updateCameraName(cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateCameraName(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getCameraName(getPrimaryURL(), CommManagerRequestPriority.MEDIUM, mCompletionQueue, new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {
                        if (status.getCode() == 0) {
                            
                            cameraState.setIdentifier((String)value);

                            // Only cameras for which isIzonView() is true have an IR mode step
                            // before the firmware read.
                            if (mCamera.isIzonView()) {
                                updateIRModeParameters(cameraState);
                            }
                            else {
                                updateFirmwareVersion(cameraState);
                            }
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateIRModeParameters(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getIRModeParameters(getPrimaryURL(),
                                                    CommManagerRequestPriority.MEDIUM,
                                                    mCompletionQueue,
                                                    new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {

                        if (status.getCode() == 0) {

                            cameraState.setIRLEDMode(((CameraSyncStateResponse)value).getIRLEDMode());
                            updateFirmwareVersion(cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        private void updateFirmwareVersion(final CameraSyncStateResponse cameraState) {

            if (!isSetCommandPending()) {

                mCameraCommands.getFirmwareVersion(getPrimaryURL(),
                                                    CommManagerRequestPriority.MEDIUM,
                                                    mCompletionQueue,
                                                   new GenericCompletionBlockHandler() {

                    @Override
                    public void processResponse(StatusBase status, Object value) {

                        if (status.getCode() == 0) {

                            cameraState.setFirmware((String)value);
                            // The assembled object goes through the same handler as a single-query
                            // reply, together with the final step's status.
                            processUnifiedStatusUpdate(status, cameraState);
                        }
                        else {
                            mUpdatingCameraStates = false;
                        }
                    }
                });
            }
            else {
                mUpdatingCameraStates = false;
            }
        }

        /**
         * Whenever an applied state shows remote access or uploading off, it turns them back on
         * through the counted set commands with no completion. The model flag changes only once
         * the camera accepts.
         */
        private void forciblyEnableRemoteAccessAndUploadFlags() {
            if (!mCamera.isRemoteAccessEnabled()) {
                Logger.d(TAG, "Forcibly enabling remote access for camera: " + getCamera().getSerialNumber());
                setRemoteAccess(true, null);
            }
            if (!mCamera.isIVUploaderEnabled()) {
                Logger.d(TAG, "Forcibly enabling video upload for camera: " + getCamera().getSerialNumber());
                setUploadSettings(true, null);
            }
        }
    }


    /**
     * UNINIT after a reset, ACTIVE once a connect or validation succeeds, and LOST after a
     * thumbnail failure on that route.
     */
    public enum ConnectionStatus {
        CONNECTION_STATUS_UNINIT,
        CONNECTION_STATUS_ACTIVE,
        CONNECTION_STATUS_LOST
    }

    /**
     * Route kinds. UNINIT from getPrimaryConnectionType means no route is usable.
     */
    public static enum ConnectionType {
        CONNECTION_TYPE_UNINIT,
        CONNECTION_TYPE_LOCAL,
        CONNECTION_TYPE_P2P,
        CONNECTION_TYPE_PROXY
    }
    
    /**
     * Results given to removeCamera's completion: FAILED when the server refused the removal,
     * NOT_RESET when the camera was removed but not factory-reset, and SUCCESS when both steps
     * worked.
     */
    public static enum RemoveCameraStatus {
        REMOVE_CAMERA_SUCCESS,
        REMOVE_CAMERA_FAILED,
        REMOVE_CAMERA_NOT_RESET
    }

    /**
     * True from construction until a thumbnail arrives from the camera or the server; nothing in
     * this class sets it back to true.
     */
    public boolean isThumbnailStale() {
        return mThumbnailStale;
    }
}
