/*
 * Opens a connection to a remote device in one of two ways: point-to-point through a local worker
 * process on a random local port, or through a server API that returns the connection details as
 * XML. refreshConnection starts the chosen path either on the calling thread or on a new
 * background thread. In point-to-point mode the worker reports status lines back to NewStatus,
 * which sets mConnected and mDone, while waitForP2P polls those flags and then probes the local
 * port. If that attempt fails and failover is on, the worker is stopped and connectProxy is tried
 * instead. Both paths report results to the listener, and mStartedAt marks the start of each
 * 20-second connect window.
 */
package net.garnenix.service;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.garnenix.data.ConnectionData;
import net.garnenix.data.ConnectionDataHandler;

public class ConnectionManager implements BcasterStatusInterface {

    /**
     * Replaced in connectP2P by a random port before the worker starts, and used to build the
     * local server URL.
     */
    private int mPort = 6001;
    private ConnectionNotificationInterface mListener;
    private boolean mPointToPoint = true;
    /**
     * Set true only by the first constructor, so only that form falls back to the proxy path.
     */
    private boolean mFailover = false;
    /**
     * Set when the point-to-point attempt fails and the proxy is tried; nothing in this class
     * resets it.
     */
    public boolean FAILOVER_ATTEMPTED = false;
    public int API_TIMEOUT = 30000;
    public APIResponse LAST_API_RESPONSE = null;
    public boolean ACTIVE = false;
    private boolean mConnected = false;
    private String mLastStatus = "";
    private boolean mStarted = false;
    /**
     * Passed to the worker and to the listener; the expiry check in NewStatus runs only when it is
     * above zero.
     */
    private int mLifetimeSecs = 0;
    /**
     * Ends the waitForP2P loop; set by closeConnection and by exit or timeout statuses.
     */
    private boolean mDone = false;
    private Calendar mStartedAt;
    private String mToken;
    private String mServerURL;
    private String mDeviceAddress;
    private BcasterStatusWorker mWorker = null;
    public boolean DEBUG_ENABLED = false;
    private Activity mContext;
    private Thread mBackgroundConnection = null;
    private String mUsername;
    private String mPassword;
    private ConnectionData mConnection;

    /**
     * Only a true argument has an effect: it resets the lifetime to 0, which turns off the expiry
     * check.
     */
    public void SetConnectionLevel(boolean upgraded) {
        if (upgraded)
            mLifetimeSecs = 0;
    }

    public ConnectionData getConnection() {
        return mConnection;
    }

    /**
     * Returns null until a point-to-point connect has created a worker.
     */
    public Process getProcess() {
        return mWorker != null ? mWorker.getProcess() : null;
    }

    /**
     * Tries point-to-point first with failover to the proxy, so it needs both credentials and a
     * token and server.
     */
    public ConnectionManager(Activity context, String token, String server, String device,
                             String username, String password,
                             ConnectionNotificationInterface callback) {
        mToken = token;
        mServerURL = server;
        mDeviceAddress = device;
        mContext = context;
        mUsername = username;
        mPassword = password;
        mPointToPoint = true;
        mFailover = true;
        mListener = callback;
    }

    /**
     * Point-to-point only: no token or server is set and failover stays false, so a failed attempt
     * returns false.
     */
    public ConnectionManager(Activity context, String device,
                             String username, String password,
                             ConnectionNotificationInterface callback) {
        mDeviceAddress = device;
        mContext = context;
        mUsername = username;
        mPassword = password;
        mPointToPoint = true;
        mListener = callback;
    }

    /**
     * Proxy only: no credentials are set.
     */
    public ConnectionManager(String token, String server, Activity context,
                             String device, ConnectionNotificationInterface callback) {
        mToken = token;
        mServerURL = server;
        mDeviceAddress = device;
        mContext = context;
        mPointToPoint = false;
        mListener = callback;
    }

    public void closeConnection() {
        if (mWorker != null) {
            mWorker.stopProcess();
            mWorker.stop();
        }
        ACTIVE = false;
        mConnected = false;
        mDone = true;
    }

    /**
     * ACTIVE is set first so that NewStatus applies its connect timeout. With wait false, the
     * method returns true at once and the outcome reaches the caller only through listener
     * callbacks.
     */
    public boolean refreshConnection(boolean wait) {
        ACTIVE = true;
        boolean ret = true;
        if (wait) {
            ret = (mPointToPoint) ? this.connectP2P() : this.connectProxy();
        } else {
            mBackgroundConnection = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mPointToPoint)
                        connectP2P();
                    else
                        connectProxy();
                }
            });
            mBackgroundConnection.start();
        }
        return ret;
    }

    private boolean connectP2P() {
        boolean ret = true;
        mStarted = true;
        mDone = false;
        // The port is drawn from the 6001 to 8000 range, so two managers are unlikely to clash on
        // the default port.
        mPort = PortChecker.AssignRandomPort(6001, 8000);
        // Passing this as the status callback routes the worker's status lines to NewStatus.
        mWorker = new BcasterStatusWorker(mDeviceAddress, mUsername, mPassword,
                true, mPort, mLifetimeSecs, this, mContext, true, true);
        mWorker.DEBUG_ENABLED = DEBUG_ENABLED;
        // Stamped just before start, because both waitForP2P and NewStatus measure the 20-second
        // window from this time.
        mStartedAt = Calendar.getInstance();
        mWorker.start();
        if (!waitForP2P()) {
            if (mFailover) {
                this.stopConnection();
                // The window is restarted so that NewStatus does not time out the proxy attempt at
                // once.
                mStartedAt = Calendar.getInstance();
                FAILOVER_ATTEMPTED = true;
                ret = connectProxy();
            } else
                ret = false;
        }
        return ret;
    }

    /**
     * Exceptions are swallowed so that a failing stop cannot block the failover.
     */
    private void stopConnection() {
        try {
            if (mWorker != null) {
                mWorker.stop();
                mWorker.stopProcess();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Up to six API calls, one second apart. For example, counter goes 1 to 6 over five sleeps,
     * and after the sixth call counter 6 is above 5, so retrying stops. Any exception ends the
     * loop at once, and both outcomes report TIMEOUT.
     */
    private boolean connectProxy() {
        boolean proxyReady = true;
        boolean retry = true;
        int counter = 1;
        while (retry) {
            try {
                // A fresh handler is made for each attempt, so it picks up the current debug flag
                // and timeout.
                YoicsAPIHandler api = new YoicsAPIHandler(mServerURL, true);
                api.DEBUG_ENABLED = DEBUG_ENABLED;
                api.API_TIMEOUT = API_TIMEOUT;
                LAST_API_RESPONSE =
                        api.GetConnection(mToken, mDeviceAddress);
                if (LAST_API_RESPONSE.status) {
                    // A successful call still counts as not ready if the body contains ":0/" or
                    // "<error>", in which case the call is retried.
                    if (!LAST_API_RESPONSE.response.contains(":0/") &&
                            !LAST_API_RESPONSE.response.contains("<error>")) {
                        ConnectionDataHandler myHandler =
                                new ConnectionDataHandler();
                        // ConnectionDataHandler turns the XML body into the ConnectionData that
                        // getConnection returns.
                        Xml.parse(LAST_API_RESPONSE.response, myHandler);
                        mConnection = myHandler.getData();
                        if (mListener != null)
                            mListener.Connected(mDeviceAddress,
                                    mConnection.getServer(), mLifetimeSecs);
                        return proxyReady;
                    }
                }
                if (counter > 5) {
                    retry = false;
                } else {
                    counter++;
                    Thread.sleep(1000);
                }
            } catch (Exception ex) {
                break;
            }
        }
        if (mListener != null)
            mListener.Disconnected(mDeviceAddress, DISCONNECT_REASONS.TIMEOUT);
        return false;
    }

    /**
     * Polls once a second. It returns false if mDone is set or if 20 seconds pass without
     * NewStatus setting mConnected. Once connected, it probes the local port until the probe
     * succeeds.
     */
    private boolean waitForP2P() {
        boolean ret = false;
        while (!mDone) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }

            Calendar cal = Calendar.getInstance();
            // For example, with a start at 10:00:00, at 10:00:21 the shifted time of 10:00:01 is
            // after the start, so the wait gives up.
            cal.add(Calendar.SECOND, -20);
            if (cal.after(mStartedAt)) {
                break;
            } else if (mConnected) {
                // The do-while runs while counter is at least 0, so the port is probed up to 21
                // times, with counter going 20 down to 0.
                int counter = 20;
                do {
                    try {
                        Thread.sleep(1000);
                        if (PortChecker.Check("127.0.0.1", mPort)) {
                            ret = true;
                            break;
                        }
                        counter--;
                    } catch (Exception ex) {
                    }
                } while (counter >= 0);
                // Leaves after probing whatever the result; ret alone tells whether the port
                // answered.
                break;
            }
        }
        return ret;
    }

    @Override
    public void NewStatus(String status) {
        if (DEBUG_ENABLED)
            Log.v("YoicsLaunch", status);
        // Lines from another device are ignored except for the timeout check below, and markers
        // are matched without regard to case.
        if (status.startsWith(mDeviceAddress)) {
            // Acts only on the first "!!connected" line. It builds mConnection for the local port,
            // with the request time in yyyy-MM-dd HH:mm:ss form.
            if (mStarted && !mConnected &&
                    status.toLowerCase().contains("!!connected")) {
                mConnected = true;
                mLastStatus = "Now connected";
                mConnection = new ConnectionData();
                mConnection.setDeviceAddress(mDeviceAddress);
                DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                mConnection.setRequestTime(dfm.format(calendar.getTime()));
                mConnection.setState("active");
                mConnection.setServer("http://127.0.0.1:" + mPort);
                if (DEBUG_ENABLED)
                    Log.v("YoicsLaunch",
                            "Connected to " + mDeviceAddress +
                                    " on " + "http://127.0.0.1:" + mPort);
                if (mListener != null)
                    mListener.Connected(mDeviceAddress,
                            "http://127.0.0.1:" + mPort, mLifetimeSecs);
            } else if (!mConnected && status.toLowerCase().contains("!!exit") && status.toLowerCase()
                    .contains("connection to peer closed or timed out")) {
                // The peer closed before any connection was made; mDone stops waitForP2P.
                if (mListener != null)
                    mListener.Disconnected(mDeviceAddress,
                            DISCONNECT_REASONS.TIMEOUT);
                mConnected = false;
                mDone = true;
            } else if (mConnected && status.toLowerCase().contains("!!exit")
                    && status.toLowerCase().contains("process liftime max")) {
                // An exit after connecting, caused by the lifetime limit, is reported as EXPIRED.
                mLastStatus = "The connection has expired after " + mLifetimeSecs + " seconds";
                if (mListener != null)
                    mListener.Disconnected(mDeviceAddress, DISCONNECT_REASONS.EXPIRED);
                mConnected = false;
                mDone = true;
            } else if (mStarted && !mConnected && !mDone) {
                mLastStatus = "May take several seconds to connect ...";
            } else if (!mConnected) {
                status.toLowerCase().contains("status");
            }
        } else
            mLastStatus = "Status received from wrong device, expecting " +
                    mDeviceAddress + "...";
        // Repeats the 20-second window on every status while active and unconnected: the worker is
        // stopped and TIMEOUT is reported.
        if (!mConnected && ACTIVE) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, -20);
            if (cal.after(mStartedAt)) {
                this.stopConnection();
                mConnected = false;
                mDone = true;
                mLastStatus = "The connection failed. The device may be temporarily unavailable.";
                if (mListener != null)
                    mListener.Disconnected(mDeviceAddress, DISCONNECT_REASONS.TIMEOUT);
            }
        } else if (mConnected && mLifetimeSecs > 0) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, -mLifetimeSecs);
                if (cal.after(mStartedAt)) {
                    mLastStatus = "The connection has timed out.";
                    this.stopConnection();
                    mConnected = false;
                    mDone = true;
                    if (mListener != null) {
                        mListener.Disconnected(mDeviceAddress, DISCONNECT_REASONS.EXPIRED);
                    }
                }
            } catch (Exception ex) {
                // Any failure in the expiry check is kept as the last status instead of being
                // thrown to the worker.
                mLastStatus = ex.getMessage();
            }
        }
    }

    /**
     * Passed to Disconnected; this class itself reports only TIMEOUT and EXPIRED.
     */
    public enum DISCONNECT_REASONS {
        USER, TIMEOUT, EXPIRED, INACTIVITY, UNKNOWN
    }

}
