/*
 * Keeps one shared registry of per-camera controllers and drives them as a group for the camera
 * list screen. Controllers are stored twice: in a map keyed by MAC address for lookup and bulk
 * operations, and in a list that is sorted by position, then newest creation date, each time it is
 * fetched, with positions rewritten to match. Starting connections resets each controller,
 * requests a server thumbnail unless firmware is updating, applies the force-proxy preference, and
 * opens local then peer-to-peer links. Logout tears everything down and signs out, and UI
 * refreshes go to the context registered through setContext.
 */
package com.synevia.izon.controllers;

import android.content.Context;

import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.connectivity.yoics.YoicsP2PConnectivityModule;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Main controller for controlling application use cases.
 */
public class MainCameraController {

    private final String TAG = this.getClass().getSimpleName();

    private static MainCameraController sInstance = null;

    /**
     * Start, stop, pause, resume and removal iterate this map, and LinkedHashMap runs those loops
     * in the order the controllers were added.
     */
    private Map<String, CameraController> mCameraControllerMap = new LinkedHashMap<String, CameraController>();

    /**
     * Holds the same controllers as the map, kept separately so they can be sorted and handed out
     * by getCameraControllers.
     */
    private List<CameraController> mCameraControllers = new ArrayList<CameraController>();

    /**
     * The update methods cast this to CameraListViewActivity, so anything passed to setContext
     * must be that activity or null.
     */
    private Context mContext; // context corresponding to the camera list view activity.

    public static synchronized MainCameraController getInstance() {
        if (sInstance == null) {
            sInstance = new MainCameraController();
        }
        return sInstance;
    }

    /**
     * Only drops the shared reference. Existing controllers are not cleaned up here, and the next
     * getInstance returns a new, empty instance with no context.
     */
    public static synchronized void deleteInstance() {
        sInstance = null;
    }

    public void addCameraController(CameraController cameraController) {
        // The key is the camera's MAC address, which getCameraController later uses for lookup.
        mCameraControllerMap.put(cameraController.getCamera().getMacAddress(), cameraController);
        mCameraControllers.add(cameraController);
    }

    public void removeAllCameraControllers() {
        for (CameraController cc : mCameraControllerMap.values()) {
            cc.cleanup();
        }
        mCameraControllerMap.clear();
        mCameraControllers.clear();
    }

    public void pauseAllCameraControllers() {
        for (CameraController cc : mCameraControllerMap.values()) {
            cc.pauseUpdateTimers();
        }
    }

    public void resumeAllCameraControllers() {
        for (CameraController cc : mCameraControllerMap.values()) {
            cc.resumeUpdateTimers();
        }
    }

    public CameraController getCameraController(String macAddress) {
        return mCameraControllerMap.get(macAddress);
    }

    public List<CameraController> getCameraControllers() {

        // Sort camera controllers based on the criteria in the comparator
        Collections.sort(mCameraControllers, new CameraControllerComparator());

        // Update all camera positions based on the current order
        int order = 0;
        // Positions are rewritten as 0, 1, 2 in sorted order. For example, stored positions 4, 1
        // and 1 become 2, 0 and 1, with the newer of the two position-1 cameras taking 0. The
        // returned list is the internal one, not a copy.
        for (CameraController cc : mCameraControllers) {
            cc.getCamera().setPosition(order);
            order++;
        }

        return mCameraControllers;
    }

    public void startCameraConnections() {
        boolean isForce = false;
        for (CameraController cc : mCameraControllerMap.values()) {
            cc.resetConnectionStates();
            if (!cc.isUpdatingFirmware()) {
                // Start by requesting an initial thumbnail from the intellivision server
                // that will represent the current camera state
                cc.getRapidThumbnailFromServer();
            }

            // Check if the proxy connection should be forced
            if(mContext != null) {
                // The force-proxy flag comes from the current account's shared preferences; while
                // no context is registered, isForce stays false.
                isForce = GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).isForceProxyEnabled();
                cc.forceProxyConnection(isForce);
            } else {
                cc.forceProxyConnection(isForce);
            }

            // start by attempting a local connection
            cc.startLocalCameraConnection();
            // start a p2p connection
            cc.startP2PCameraConnection();
        }

    }

    public void stopCameraConnections() {
        for (CameraController cc : mCameraControllerMap.values()) {
            cc.stopP2PCameraConnection();
            cc.stopProxyCameraConnect();
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void cleanup() {
        // Connections are stopped before removal because removal empties the map that the stop
        // loop walks.
        stopCameraConnections();
        removeAllCameraControllers();
    }

    public void logout(GenericCompletionBlockHandler completion) {
        cleanup(); // close all open connections

        // The caller's completion goes to the server logout call, not to the teardown steps after
        // it.
        StemServerCommands.getInstance().logOut(completion);


        IntelliVisionServerCommands.getInstance().cleanup();

        // A new P2P module is built from the account's remote credentials only so that it can
        // deinitialize the connection.
        YoicsP2PConnectivityModule yp2pcm = new YoicsP2PConnectivityModule(null,
                Account.getInstance().getRemoteUsername(),
                Account.getInstance().getRemotePassword());
        yp2pcm.deinitializeConnection();

    }

    public synchronized void updateThumbnailView(CameraController cameraController) {
        // Calls are dropped while no context is set, and both update methods are synchronized on
        // this instance.
        if (mContext != null) {
            ((CameraListViewActivity) mContext).updateThumbnailView(cameraController);
        }
    }

    public synchronized void updateSettingsViews(CameraController cameraController) {
        if (mContext != null) {
            ((CameraListViewActivity) mContext).updateSettingsViews(cameraController);
        }
    }

    /**
     * Comparator for comparing and sorting camera controllers.
     */
    public class CameraControllerComparator implements Comparator<CameraController> {

        /**
         * Orders by position ascending: for positions 2 and 5 the result is -1, so position 2
         * comes first. Only equal positions fall through to the creation date comparison.
         */
        @Override
        public int compare(CameraController cameraController1, CameraController cameraController2) {

            // The result stays 0 if either creation date fails to parse, so such pairs count as
            // equal.
            int result = 0;

            // If the camera positions are the same then compare the creation dates
            if (cameraController1.getCamera().getPosition() == cameraController2.getCamera().getPosition()) {

                try {

                    // Creation dates are parsed as month/day/year with 12-hour time and English
                    // AM/PM, in GMT.
                    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
                    // Dates are read as GMT, so parsing does not depend on the device's time zone.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    Date d1 = sdf.parse(cameraController1.getCamera().getDateCreated());
                    Date d2 = sdf.parse(cameraController2.getCamera().getDateCreated());

                    // New camera (with date being furthest from 1970) should appear first
                    result = d2.compareTo(d1);
                } catch (ParseException ex) {
                    Logger.e(TAG, "Invalid format for the date parameter: " + cameraController1.getCamera().getDateCreated() +
                            " or " + cameraController2.getCamera().getDateCreated());
                }

            } else {
                // Sort by camera order (lower order values should appear first)
                result = cameraController1.getCamera().getPosition() < cameraController2.getCamera().getPosition() ? -1 : 1;
            }

            return result;
        }
    }
}
