package com.synevia.izon.modules.connectivity;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the Network discovery listener interface
 */
public class BonjourDiscoveryListener implements NsdManager.DiscoveryListener {

    private final String TAG = getClass().getSimpleName();

    // Network and timer
    private NsdManager mNsdManager = null;
    private Timer mTimeoutTimer;
    private int mTimeout;

    // Network service discovery resolve listener
    private NsdManager.ResolveListener mResolveListener = null;

    // Discovery params
    private final String SERVICE_TYPE = "_http._tcp";
    private String mSearchFor = null;
    private boolean mDiscovering = false;

    // Callbacks
    private GenericCompletionBlockHandler mCompletion;
    private Runnable mTimeoutCallback;

    /**
     * Constructor :
     *
     * @param context The app context requesting access to the Android Network Service Manager
     */
    public BonjourDiscoveryListener(Context context) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // The timeout is in seconds. startDiscovery multiplies it by 1000 for the Timer, so 150
        // becomes 150000 ms, which is two and a half minutes.
        mTimeout = 150;

        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                Logger.d(TAG, "Service (" + serviceInfo.getServiceName() + ") Resolved: " + serviceInfo.getHost() + ":" + serviceInfo.getPort());
                // A resolution that arrives after stopDiscovery or a timeout is dropped, so the
                // caller gets no result after it has stopped listening.
                if(mDiscovering) {
                    mCompletion.processResponse(null, serviceInfo);
                }
            }

            @Override
            public void onResolveFailed(final NsdServiceInfo serviceInfo, int errorCode) {
                // Another resolve is still active: retry this one later
                if(errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // The same service is resolved again after 2000 ms with the same listener, so
                    // the retry's result comes back through these callbacks and can retry again.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mNsdManager.resolveService(serviceInfo, mResolveListener);
                        }
                    }, 2000);
                } else {
                    Logger.e(TAG, "Service (" + serviceInfo.getServiceName() + ") Resolve Failed. Error: " + errorCode);
                    // Other resolve failures pass the NsdManager error code as the status code.
                    // Unlike a success, this is reported even when discovery is no longer running.
                    StatusBase status = new StatusBase();
                    status.setCode(errorCode);
                    mCompletion.processResponse(status, serviceInfo);
                }
            }
        };
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Cancel the timeout and stop the discovery if it is running
     */
    public void cleanup() {
        if(mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
        }
        // mDiscovering is left as it is here; onDiscoveryStopped clears it when the stop
        // completes.
        if(mDiscovering) {
            mNsdManager.stopServiceDiscovery(this);
        }
    }

    /**
     * Start service discovery. Upon service found onServiceFound is called.
     * In our case, if the serviceinfo corresponds to a IZON camera, it is resolved and the callback's service
     * info parameter is populated. It contains all the connection info for the IZON camera to connect
     * manually. If no Izon camera is found before the timeout, the timeout callback is run.
     *
     * @param searchFor Suffix of the service name to match with, or null for any IZON camera
     * @param completion Callback upon resolution of a found service
     * @param timeoutCallback Timeout callback
     */
    public void startDiscovery(String searchFor, final GenericCompletionBlockHandler completion, final Runnable timeoutCallback) {
        Logger.d(TAG, "BonjourDiscoveryListener: startDiscovery");

        mCompletion = completion;
        mSearchFor = searchFor;
        // Set before the asynchronous start so that a stopDiscovery call made before
        // onDiscoveryStarted still unregisters this listener.
        mDiscovering = true;
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this);

        // Set timeout if needed
        if (timeoutCallback != null){
            mTimeoutCallback = timeoutCallback;
            mTimeoutTimer = new Timer();
            mTimeoutTimer.schedule(new TimeoutTask(), mTimeout * 1000);
        }
    }

    /**
     * Stop the discovery process
     */
    public void stopDiscovery() {
        Logger.d(TAG, "BonjourDiscoveryListener: stopDiscovery");
        if(mDiscovering) {
            mNsdManager.stopServiceDiscovery(this);
        }
        mDiscovering = false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // NsdManager.DiscoveryListener implementation methods
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Cleared so that later stop calls do not unregister a listener that never started. The
        // timer is cancelled so the timeout callback does not fire after this failure is reported.
        mDiscovering = false;
        Logger.e(TAG, "Start discovery failed. Error: " + errorCode);
        if(mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
        StatusBase status = new StatusBase();
        status.setCode(errorCode);
        // There is no service to report, so the completion receives null for it.
        mCompletion.processResponse(status, null);

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Logger.e(TAG, "Stop discovery failed. Error: " + errorCode);
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Logger.d(TAG, "Service discovery started");
        mDiscovering = true;
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Logger.d(TAG, "Service discovery stopped");
        mDiscovering = false;
        // A normal stop cancels the pending timeout so the timeout callback does not run
        // afterwards.
        if(mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        Logger.d(TAG, "IZON Service found: " + serviceInfo.getServiceType() + " name: " + serviceInfo.getServiceName());
        // Only services whose name starts with "stem-izon-" are resolved. A null mSearchFor
        // accepts any of them. Otherwise the name must end with it, e.g. "stem-izon-AB12" matches
        // "AB12".
        if(serviceInfo.getServiceName().startsWith("stem-izon-") &&
                (mSearchFor == null || serviceInfo.getServiceName().endsWith(mSearchFor))) {
            mNsdManager.resolveService(serviceInfo, mResolveListener);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Timeout task
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Timeout task class
     */
    class TimeoutTask extends TimerTask {
        /**
         * This runs on the Timer's own thread. Discovery stops before the callback runs, so late
         * resolutions are ignored.
         */
        @Override
        public void run() {
            Logger.d(TAG, "BonjourDiscoveryListener: finding camera timed out");
            stopDiscovery();
            mTimeoutCallback.run();
        }
    }
}
