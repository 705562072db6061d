/*
 * Shows the account's cameras in the main content frame, with a left drawer for the account view
 * or a camera settings view and a right drawer for alerts, and keeps camera connections in step
 * with the activity lifecycle and with network changes. On creation it adds the cameras fragment,
 * registers push-notification and connectivity receivers, and calls refreshConnectionInActivity.
 * That call shows a progress dialog, clears MainCameraController and asks the server for the
 * account's cameras. The response then builds and starts one CameraController per camera, swaps in
 * the add-camera view, or reports an error. Shared flags stop refreshes from overlapping and hold
 * back refreshes requested while the activity is stopped until onStart. The unread alert count
 * flows from the server or from push notifications to an action-bar button that toggles the right
 * drawer.
 */
package com.synevia.izon.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.synevia.izon.R;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.AccountController;
import com.synevia.izon.controllers.AlertEventController;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.networkchange.NetworkChangeReceiver;
import com.synevia.izon.modules.pushnotifications.PushNotificationCallback;
import com.synevia.izon.modules.pushnotifications.PushNotificationModule;
import com.synevia.izon.modules.pushnotifications.PushNotificationReceiver;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponseHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.CamerasInAccountHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.CamerasInAccountResponse;
import com.synevia.izon.ui.camerasettings.CameraSettingsFragment;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CameraListViewActivity extends Activity{

    /**
     * Taken from the runtime class name and used as the tag for every Logger call in this
     * activity.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Length of the window after the connectivity receiver is registered in onCreate. A
     * CountDownTimer clears mIgnoreNetworkChangeCallback when it ends, and connectivity changes
     * that arrive during the window are dropped rather than deferred.
     */
    private final int NETWORK_CHANGE_CALLBACK_IGNORE_DURATION_MILLISECONDS = 5000;

    /**
     * Set in onCreate and cleared in onDestroy. The getCamerasInAccount callback checks it for
     * null and isDestroyed before doing any UI work, so it also acts as a liveness test for this
     * instance.
     */
    private Activity mActivity;
    private StemDrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout mDrawerSettings;
    private FrameLayout mMainContent;

    private ProgressDialog mProgressDialog;
    private PushNotificationReceiver mPushNotificationReceiver;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * True from receiver registration in onCreate until the countdown finishes.
     */
    private boolean mIgnoreNetworkChangeCallback;
    /**
     * Set when a push arrives while the alerts drawer is closed. The next opening of the right
     * drawer passes it to forceReadAlertsPage and then resets it.
     */
    private boolean mNewPushNotification;
    /**
     * True from onCreate until the first onStart, and again between each onStop and the next
     * onStart. While it is true, networkConnectivityChanged defers the refresh instead of running
     * it.
     */
    private boolean mActivityStopped;
    /**
     * Set by a connectivity change that arrives while the activity is stopped, so that onStart
     * runs the refresh. Cleared whenever a refresh actually begins.
     */
    private boolean mNeedsRefreshOnStartAfterNetworkChange;
    /**
     * Guards refreshConnectionInActivity against a second refresh while one is running. It is set
     * when the progress dialog is shown and reset by finishRefreshingConnection, or by
     * handleServerConnectionError when that method dismisses the dialog.
     */
    private boolean mRefreshingConnection;
    /**
     * Read from the starting intent. When true, refreshConnectionInActivity logs out and returns
     * to the main activity instead of fetching cameras.
     */
    private boolean mCancelLogin;
    /**
     * Set on the UI thread when the server reports no devices. While it is true,
     * refreshConnectionInActivity does nothing. Each getCamerasInAccount response resets it first.
     */
    private boolean mNoDevicesInAccount;
    /**
     * True while a server error dialog is on screen, so repeated errors do not stack dialogs. The
     * dialog's dismiss runnable clears it.
     */
    private boolean mActionInProgress;

    /**
     * Action view of the unread-count menu item. It stays null until onCreateOptionsMenu runs, so
     * every write to it checks for null.
     */
    private Button mBtnUnreadCount;
    /**
     * Last unread count received, or null if none has arrived yet. onCreateOptionsMenu copies it
     * onto the button when the menu is built.
     */
    private Integer mUnreadCount;
    public static final String EXTRA_CANCEL_LOGIN = "cancelLogin";

    /**
     * The account and alerts fragments are attached to their drawers on first opening, and the
     * add-camera fragment replaces the main content only when the account has no devices.
     */
    private AccountFragment mAccountFragment;
    private CamerasFragment mCamerasFragment;
    private AddCameraFragment mAddCameraFragment;
    /**
     * Not created here. openDrawer receives it, and handlePoppingViewsFromBackStack or
     * onBackPressed clears it. A non-null value means the left drawer is showing a settings view.
     */
    private CameraSettingsFragment mCameraSettingsFragment;
    private AlertsFragment mAlertsFragment;

    /**
     * X offset applied by the previous slide animation on pre-Honeycomb devices, so each new
     * zero-length TranslateAnimation starts where the last one ended.
     */
    private float lastTranslate = 0.0f;
    /**
     * Set by onStop so that onResume resumes the camera controllers paused there. A pause without
     * a stop therefore leaves the controllers running.
     */
    private boolean bResumeFromStop = false;
    /**
     * Lets the first onResume skip UIUtil.AccountStatusCheck; every later resume performs it.
     */
    private boolean bFirstResume = true;


    /**
     * Runs after onCreate and onStart. When savedInstanceState is non-null, onCreate skips
     * creating fragments, so this is where the fragment fields receive values after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.d(TAG, "TEST: onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // The account, add camera and alerts fragments are recreated when absent. The cameras
        // fragment can stay null, so every use of it checks for null. The AccountController is
        // not part of the saved state and is set again here.
        if (GlobalVariables.getInstance().allAppWidePreconditionsSatisfied()) {
            // The keys match the ones onSaveInstanceState writes. A fragment that was not added
            // when state was saved has no entry, so this lookup finds nothing for it.
            mAccountFragment = (AccountFragment) getFragmentManager().getFragment(savedInstanceState, "AccountFragment");
            Logger.d(TAG, "TEST mAccountFragment: " + mAccountFragment);
            if (mAccountFragment == null) {
                mAccountFragment = new AccountFragment();
            }
            mAccountFragment.setAccountController(new AccountController(getApplicationContext()));

            mCamerasFragment = (CamerasFragment) getFragmentManager().getFragment(savedInstanceState, "CamerasFragment");
            Logger.d(TAG, "TEST mCamerasFragment: " + mCamerasFragment);

            mAddCameraFragment = (AddCameraFragment) getFragmentManager().getFragment(savedInstanceState, "AddCameraFragment");
            Logger.d(TAG, "TEST mAddCameraFragment: " + mAddCameraFragment);
            if (mAddCameraFragment == null) {
                mAddCameraFragment = new AddCameraFragment();
            }


            mAlertsFragment = (AlertsFragment) getFragmentManager().getFragment(savedInstanceState, "AlertsFragment");
            Logger.d(TAG, "TEST mAlertsFragment: " + mAlertsFragment);
            if (mAlertsFragment == null) {
                mAlertsFragment = new AlertsFragment();
            }

        }
    }


    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry, and it
     * runs immediately instead of being queued. Clearing mCameraSettingsFragment keeps that field
     * in step with the popped views. Callers use this before saving state, when the left drawer
     * closes, and before either drawer is toggled from the action bar.
     */
    private void handlePoppingViewsFromBackStack() {
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mCameraSettingsFragment = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "TEST: onSaveInstanceState");

        // Record that a settings view was open before the back stack is popped below, because the
        // pop sets mCameraSettingsFragment to null. onResume reads this per-account flag to close the left
        // drawer that hosted the view.
        if (mCameraSettingsFragment != null) {
            Logger.d(TAG, "TEST: Saving mCameraSettingsFragment");
            GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).setCameraSettingsViewOpen(true);
        }

        // Pop views from the back stack before saving state.
        handlePoppingViewsFromBackStack();

        // putFragment needs a fragment that this FragmentManager holds, so only added fragments
        // are stored. onRestoreInstanceState rebuilds the missing ones, except the cameras
        // fragment.
        if (mAccountFragment != null && mAccountFragment.isAdded()) {
            Logger.d(TAG, "TEST: Saving mAccountFragment");
            getFragmentManager().putFragment(outState, "AccountFragment", mAccountFragment);
        }
        if (mCamerasFragment != null && mCamerasFragment.isAdded()) {
            Logger.d(TAG, "TEST: Saving mCamerasFragment");
            getFragmentManager().putFragment(outState, "CamerasFragment", mCamerasFragment);
        }
        if (mAddCameraFragment != null && mAddCameraFragment.isAdded()) {
            getFragmentManager().putFragment(outState, "AddCameraFragment", mAddCameraFragment);
        }
        if (mAlertsFragment != null && mAlertsFragment.isAdded()) {
            Logger.d(TAG, "TEST: Saving mAlertsFragment");
            getFragmentManager().putFragment(outState, "AlertsFragment", mAlertsFragment);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "TEST: onCreate instance: " + this);

        // When the app-wide preconditions fail, the only action is starting the main activity.
        // Every field stays unset, and onResume checks the same condition again.
        if (!GlobalVariables.getInstance().allAppWidePreconditionsSatisfied()) {
            startActivity(Utils.createMainActivityIntent(this, false));
        }
        else {
            mActivity = this;
            // Starts as stopped so a connectivity change before onStart is deferred. onStart then
            // clears the flag.
            mActivityStopped = true;
            mRefreshingConnection = false;
            mNoDevicesInAccount = false;

            // On a fresh start all four fragments are created here. With saved state, the
            // framework re-adds the fragments that were attached, and onRestoreInstanceState fills
            // in the fields.
            if (savedInstanceState == null) {
                mAccountFragment = new AccountFragment();
                mAccountFragment.setAccountController(new AccountController(getApplicationContext()));
                mAlertsFragment = new AlertsFragment();
                mCamerasFragment = new CamerasFragment();
                mAddCameraFragment = new AddCameraFragment();

                // Only the cameras fragment is committed now. The drawer fragments wait until a
                // drawer first opens.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, mCamerasFragment);
                transaction.commit();
            }

            // MainCameraController keeps this activity as its context until onDestroy sets it back
            // to null.
            MainCameraController.getInstance().setContext(this);

            // Set the action bar back button icon to that of toggling drawer open and close.
            getActionBar().setIcon(R.drawable.ic_drawer);

            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setTitle(R.string.my_cameras);
            // Must come before the findViewById calls that look up the drawers and content frame.
            setContentView(R.layout.activity_camera_list_view);

            // Creation of push notification logic.
            PushNotificationModule.onCreate(getApplicationContext(), mActivity);
            // Each push updates the unread button. If the alerts drawer is open, its list reloads
            // at once; otherwise the reload is deferred to the next opening through
            // mNewPushNotification.
            mPushNotificationReceiver = new PushNotificationReceiver(
                    new PushNotificationCallback() {
                        @Override
                        public void notificationReceived(int val) {
                            updateUnreadCountButton(val);
                            if (mAlertsFragment != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
                                mAlertsFragment.refreshList();
                            } else {
                                mNewPushNotification = true;
                            }
                        }
            });
            registerReceiver(mPushNotificationReceiver, PushNotificationReceiver.getIntentFilter());

            mDrawerSettings = (FrameLayout) findViewById(R.id.left_drawer);
            mMainContent = (FrameLayout) findViewById(R.id.content_frame);
            mDrawerLayout = (StemDrawerLayout) findViewById(R.id.drawer_layout);
            // Listener for both drawers: sliding shifts the main content, opening sets the title
            // and attaches fragments, and closing resets the title and hides the keyboard.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    R.drawable.ic_drawer,        /* nav drawer image to replace 'Up' caret */
                    R.string.drawer_open,        /* "open drawer" description for accessibility */
                    R.string.drawer_close        /* "close drawer" description for accessibility */
            ) {

                @Override
                @SuppressLint("NewApi")
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The offset is the left drawer's width times the slide fraction, negated for
                    // the right drawer. For example, a 300 px left drawer at slideOffset 0.5
                    // shifts the content 150 px right; the right drawer at 0.5 gives -150, still
                    // based on the left drawer's width.
                    float moveFactor = (mDrawerSettings.getWidth() * slideOffset) * (drawerView == mDrawerSettings ? 1 : -1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mMainContent.setTranslationX(moveFactor);
                    } else {
                        // use the deprecated code (Animation!) to support all versions <= 10.
                        TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                        // A zero duration with fill-after leaves the content at the new offset at
                        // once. Storing moveFactor lets the next slide event continue from there.
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        mMainContent.startAnimation(anim);
                        lastTranslate = moveFactor;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // The title and fragment shown depend on which drawer opened.
                    switch (drawerView.getId()) {
                        case R.id.left_drawer:
                            // A non-null mCameraSettingsFragment means the left drawer is showing a settings
                            // view instead of the account view. Its title comes from that view.
                            if (mCameraSettingsFragment == null) {
                                getActionBar().setTitle(R.string.account);

                                // Only attach the account fragment if it isn't already added.
                                if (mAccountFragment != null && !mAccountFragment.isAdded()) {
                                    getFragmentManager().beginTransaction().replace(R.id.left_drawer, mAccountFragment).commit();
                                }

                            } else {
                                // A settings view is currently open that has to be updated if something on
                                // the main cameras page is clicked while the settings view is open.
                                mCameraSettingsFragment.updateActionBarTitle();
                            }
                            break;

                        // The alerts fragment is attached on the first opening only; later
                        // openings reuse it.
                        case R.id.right_drawer:
                            getActionBar().setTitle(R.string.alerts);
                            if (mAlertsFragment != null && !mAlertsFragment.isAdded()) {
                                getFragmentManager().beginTransaction().replace(R.id.right_drawer, mAlertsFragment).commit();
                            }
                            // The commit above is queued, not run immediately, so the read happens
                            // only if the fragment already has an activity. Otherwise
                            // mNewPushNotification stays set for a later opening.
                            if (mAlertsFragment != null && mAlertsFragment.getActivity() != null) {
                                Logger.d(TAG, "Reading first alerts page from CLVA: " + mNewPushNotification);
                                mAlertsFragment.forceReadAlertsPage(mNewPushNotification);
                                mNewPushNotification = false;
                            }
                            break;

                    }
                    super.onDrawerOpened(drawerView);
                }

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View drawerView) {
                    // When toggleDrawer switches sides, the other drawer may still be open, so the
                    // title is reset only when both drawers are closed.
                    if (!mDrawerLayout.isDrawerOpen(Gravity.START) && !mDrawerLayout.isDrawerOpen(Gravity.END)) {
                        getActionBar().setTitle(R.string.my_cameras);
                    }

                    // Close soft keyboard explicitly when a drawer is closed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    // Closing the left drawer tells the account fragment and empties the back
                    // stack, so the next opening shows the account view again.
                    switch (drawerView.getId()) {
                        case R.id.left_drawer:
                            if (mAccountFragment != null) {
                                mAccountFragment.drawerClosed();
                            }
                            handlePoppingViewsFromBackStack();
                            break;
                    }
                    super.onDrawerClosed(drawerView);
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // Defaults to false when the intent carries no such extra.
            mCancelLogin = getIntent().getBooleanExtra(CameraListViewActivity.EXTRA_CANCEL_LOGIN, false);
            // First refresh for this instance. With mCancelLogin set, it performs the logout path
            // instead.
            refreshConnectionInActivity();

            // Network change callbacks are ignored for a short while after the receiver is registered.
            mIgnoreNetworkChangeCallback = true;
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            mNetworkChangeReceiver.setCameraListViewActivity(this);
            registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // The timer ticks once a second with nothing to do. Only onFinish matters, and it
            // reopens network-change handling after 5000 ms.
            new CountDownTimer(NETWORK_CHANGE_CALLBACK_IGNORE_DURATION_MILLISECONDS, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // No-op
                }

                @Override
                public void onFinish() {
                    mIgnoreNetworkChangeCallback = false;
                }
            }.start();
        }
    }

    @Override
    protected void onStart() {

        // Cleared before the deferred-refresh check so the refresh runs under started state.
        mActivityStopped = false;

        Logger.d(TAG, "TEST: onStart");

        // If there was a network connectivity change while the activity was in stopped state, refresh connections on reentering started state.
        if (mNeedsRefreshOnStartAfterNetworkChange) {
            Logger.d(TAG, "Calling refresh connection in activity in onStart()");
            refreshConnectionInActivity();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.d(TAG, "Activity stopped");

        Logger.d(TAG, "TEST: onStop");

        // Pauses every controller while the activity is not visible. The matching resume happens
        // in onResume, keyed on bResumeFromStop.
        MainCameraController.getInstance().pauseAllCameraControllers();
        bResumeFromStop = true;

        mActivityStopped = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "TEST: onResume: ");
        super.onResume();

        // Preconditions are checked on every resume, not only in onCreate. When they fail, the
        // main activity is started and nothing below runs.
        if (!GlobalVariables.getInstance().allAppWidePreconditionsSatisfied()) {
            startActivity(Utils.createMainActivityIntent(this, false));
        }
        else {
            GlobalVariables.getInstance().performAppWideInitialization();
            PushNotificationModule.onResume(mActivity);

            // The account status check runs on every resume except the first one after creation.
            if (!bFirstResume) {
                UIUtil.AccountStatusCheck(this, null);
            }

            // Asks the server for the current unread count on each resume.
            updateUnreadCount();

            // The title follows the left drawer. With the left drawer open it shows the account
            // title; otherwise my_cameras is set.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                if (mAccountFragment != null) {
                    getActionBar().setTitle(R.string.account);
                }
            }
            else {
                getActionBar().setTitle(R.string.my_cameras);
            }

            if (bResumeFromStop) {
                MainCameraController.getInstance().resumeAllCameraControllers();
                bResumeFromStop = false;
            }


            // This per-account flag was written by onSaveInstanceState when a settings view was
            // open. It is read once and cleared here, and the left drawer is closed because the
            // settings view was popped when state was saved.
            if (GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).isCameraSettingsViewOpen()) {
                Logger.d(TAG, "TEST: The mCameraSettingsFragment was open before backgrounding.");
                GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).setCameraSettingsViewOpen(false);
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    Logger.d(TAG, "TEST: Closing the LHD occupied by mCameraSettingsFragment before backgrounding.");
                    closeDrawer(Gravity.START);
                }
            }


            // From now on, resumes run the account status check.
            bFirstResume = false;
        }
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "TEST: onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "TEST: onDestroy instance: " + mActivity);

        // A dialog still showing when the activity is destroyed would outlive its window, so it is
        // dismissed here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Unregistering and detaching this activity stops the receiver from calling into a
        // destroyed instance. Nulling the field keeps the null guard correct.
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver.setCameraListViewActivity(null);
            mNetworkChangeReceiver = null;
        }

        if (mPushNotificationReceiver != null) {
            unregisterReceiver(mPushNotificationReceiver);
            mPushNotificationReceiver = null;
        }

        bResumeFromStop = false;

        mActivity = null;

        // Push handling, the controller's context and all camera controllers are released together
        // with the activity.
        PushNotificationModule.cleanup();

        MainCameraController.getInstance().setContext(null);

        MainCameraController.getInstance().cleanup();

        super.onDestroy();
    }

    /**
     * Called only from refreshConnectionInActivity after the progress dialog is shown. Each branch
     * ends by dismissing that dialog, either directly or through the success, no-devices or error
     * handlers.
     */
    private void fetchCameraListViewInfo() {
        // With no connection, no request is made. handleServerConnectionError shows the message
        // and dismisses the dialog.
        if (!SystemInfo.hasInternetConnection()) {
            handleServerConnectionError(getString(R.string.noInternetConnection));
        }
        else if (!GlobalVariables.getInstance().allAppWidePreconditionsSatisfied()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        else {
            // The current Wi-Fi SSID goes with the request. UI changes inside the handler are
            // posted with runOnUiThread.
            StemServerCommands.getInstance().getCamerasInAccount(SystemInfo.getCurrentSSID(),
                    new CamerasInAccountHandler() {

                        @Override
                        public void processResponse(StatusBase status, CamerasInAccountResponse response) {

                            // Reset on every response. Only the no-devices branch sets it again.
                            mNoDevicesInAccount = false;

                            // Do UI related operations only if the activity is valid.
                            if (mActivity != null && !mActivity.isDestroyed()) {
                                // Success: one CameraController per returned camera. An empty list
                                // adds none but still starts connections and ends the refresh.
                                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                    if (mCamerasFragment != null) {
                                        mCamerasFragment.displayMessage(getString(R.string.loading), null);
                                    }
                                    final MainCameraController mcc = MainCameraController.getInstance();
                                    List<Camera> cl = response.getCameraList();
                                    Logger.d(TAG, "Number of cameras in the account: " + cl.size());
                                    final List<CameraController> controllers = new ArrayList<CameraController>();
                                    for (Camera camera : cl) {
                                        Logger.d(TAG, "MAC address: " + camera.getMacAddress());
                                       controllers.add(new CameraController(camera, mActivity));
                                    }

                                    // The controllers of one fetch are added together on the UI thread,
                                    // where getCameraControllers sorts and renumbers them.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (CameraController cc : controllers) {
                                                mcc.addCameraController(cc);
                                            }
                                            mcc.startCameraConnections();
                                            finishRefreshingConnection();
                                        }
                                    });
                                }
                                else if (status.getCode() == StemServerCommandDefns.kNoDevicesFound) {

                                    // View must be replaced with add camera view, which means mMainContent FrameLayout must be replaced with mAddCameraFragment.
                                    finishRefreshingConnection();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                                                mDrawerLayout.closeDrawer(Gravity.START);
                                            }
                                            mNoDevicesInAccount = true;
                                            getFragmentManager().beginTransaction().replace(R.id.content_frame, mAddCameraFragment).commit();
                                        }
                                    });
                                }
                                else {
                                    // The server's status message is inserted into the
                                    // account_server_error format string.
                                    String message = String.format(getString(R.string.account_server_error), status.getMessage());
                                    handleServerConnectionError(message);
                                }
                            }
                            else {
                                Logger.d(TAG, "The activity has been destroyed. No need to process getCamerasInAccount response for instance: " + mActivity);

                            }
                        }
                    }
            );
        }
    }

    /**
     * Three effects: at most one error dialog at a time, the same message shown in the cameras
     * fragment, and the progress dialog closed.
     */
    private void handleServerConnectionError(String message) {
        if (!mActionInProgress) {
            mActionInProgress = true;

            CustomSingleOptionAlertDialog singleOptionAlertDialog = new CustomSingleOptionAlertDialog(mActivity, getString(R.string.information), message,
                    new Runnable() {
                        @Override
                        public void run() {
                            mActionInProgress = false;
                        }
                    }
            );
            // The dialog is shown over the drawer layout view.
            singleOptionAlertDialog.showDialog(findViewById(R.id.drawer_layout));
        }

        if (mCamerasFragment != null) {
            mCamerasFragment.displayMessage(message, null);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // The refresh flag is reset together with dismissing the dialog.
            mRefreshingConnection = false;
        }
    }

    /**
     * Ends a refresh by dismissing the dialog, clearing the flag, rebuilding both adapters from
     * the current controllers and hiding the loading message.
     */
    private void finishRefreshingConnection() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mRefreshingConnection = false;

        if (mCamerasFragment != null) {
            mCamerasFragment.updateAdapterContents(null);
        }
        if (mAccountFragment != null) {
            mAccountFragment.updateAdapterContents(null);
        }
        if (mCamerasFragment != null) {
            mCamerasFragment.hideMessage();
        }
    }

    /**
     * On success the count reaches the button through updateUnreadCountButton; a failed request is
     * only logged, and the button keeps its old value.
     */
    public void updateUnreadCount() {
        AlertEventController.getInstance().getUnreadAlertCount(new AlertEventResponseHandler() {
            @Override
            public void processResponse(StatusBase status, AlertEventResponse response) {
                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                    updateUnreadCountButton(response.getNewCount());
                }
                else {
                    Logger.e(TAG, "Alert count status: " + status);
                }
            }
        });
    }

    public void updateUnreadCountButton(final Integer count) {
        // The count can come from the push receiver or a server callback, so the button is updated
        // on the UI thread. A count that arrives before the menu exists is kept, and
        // onCreateOptionsMenu sets it on the button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is stored even when the button does not exist yet.
                mUnreadCount = count;
                if (mBtnUnreadCount != null) {
                    mBtnUnreadCount.setText(String.valueOf(count));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_list_view, menu);

        // The unread-count item's action view is a Button. Clicking it empties the back stack and
        // then toggles the alerts drawer.
        MenuItem mnuUnreadCount = menu.findItem(R.id.action_unreadCount);
        mBtnUnreadCount = (Button)mnuUnreadCount.getActionView();
        mBtnUnreadCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePoppingViewsFromBackStack();
                toggleDrawer(Gravity.END);
            }
        });

        mBtnUnreadCount.setBackgroundResource(R.drawable.ic_alert_count);
        mBtnUnreadCount.setTextColor(Color.BLACK);
        // Applies a count that arrived before the menu was built.
        if (mUnreadCount != null) {
            mBtnUnreadCount.setText(String.valueOf(mUnreadCount));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home icon empties the back stack, then toggles the left drawer, which reopens on the
        // account view.
        if (item.getItemId() == android.R.id.home) {
            handlePoppingViewsFromBackStack();
            toggleDrawer(Gravity.START);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The order is back stack first, then the left drawer, then the right drawer.
        // super.onBackPressed is never called, so Back does not finish this activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is queued, so the count read below still includes the entry being
            // popped. With one entry named "CameraSettingsFragment", the count is 1, index 0 is
            // that entry, the field is cleared and the left drawer closes.
            getFragmentManager().popBackStack();
            if (mCameraSettingsFragment != null) {
                FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
                String fragmentTag = backEntry.getName();
                Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
                if (fragment != null && fragmentTag.equals("CameraSettingsFragment")) {
                    mCameraSettingsFragment = null;
                    if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        closeDrawer(Gravity.START);
                    }
                }
            }
        }
        else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer(Gravity.START);
        }
        else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            closeDrawer(Gravity.END);
        }
    }

    public StemDrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Example: toggling START while END is open closes END and opens START; toggling START while
     * START is open only closes it.
     */
    private void toggleDrawer(int side) {
        int otherSide = side == Gravity.START ? Gravity.END : Gravity.START;
        if (mDrawerLayout.isDrawerOpen(side)) {
            // If this side of drawer is opened, close it
            closeDrawer(side);
        }
        else if (mDrawerLayout.isDrawerOpen(otherSide)) {
            // Other side of drawer is opened, close it and open this side.
            closeDrawer(otherSide);
            // Passing null as the settings fragment makes onDrawerOpened show the account view.
            openDrawer(side, false, null);
        }
        else {
            // No drawer is opened, open this drawer.
            openDrawer(side, false, null);
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can close a drawer. On the UI thread,
     * runOnUiThread runs the close at once.
     */
    public void closeDrawer(final int side) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawer(side);
            }
        });
    }
    /**
     * Records which settings view, if any, the drawer hosts before opening it. onDrawerOpened
     * reads this to choose between the account view and the settings title.
     */
    public void openDrawer(int side, boolean fromFragment, CameraSettingsFragment cameraSettingsFragment) {
        mCameraSettingsFragment = cameraSettingsFragment;
        mDrawerLayout.openDrawer(side);
    }

    /**
     * Rebuilds the cameras list when that fragment exists; otherwise it does nothing.
     */
    public void updateCamerasFragment() {
        if (mCamerasFragment != null) {
            mCamerasFragment.updateAdapterContents(null);
        }
    }

    /**
     * Either logs out, when login was cancelled, and then starts the main activity with true; or
     * starts a full refresh of the camera list.
     */
    public void refreshConnectionInActivity() {
        if (mCancelLogin) {
            logoutInActivity(new GenericCompletionBlockHandler() {
                @Override
                public void processResponse(StatusBase status, Object object) {
                    startActivity(Utils.createMainActivityIntent(mActivity, true));
                }
            });
        } else {
            // Skips the refresh while one is running or while the account has no devices. The flag
            // is set before any work so a re-entrant call returns here.
            if (!mRefreshingConnection && !mNoDevicesInAccount) {
                mRefreshingConnection = true;
                Logger.d(TAG, "In method refreshConnectionInActivity for instance: " + mActivity);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                String message = getResources().getString(R.string.refreshingConnections);
                // Any earlier dialog is dismissed first so only one progress dialog exists.
                // finishRefreshingConnection or handleServerConnectionError dismisses this one.
                mProgressDialog = ProgressDialog.show(this, "", message, true);

                // Relieve all the resources on refresh instead of waiting for the connections to be set up.
                MainCameraController.getInstance().cleanup();

                // Update the adapters so that the app looks same after and before refresh.
                if (mCamerasFragment != null) {
                    mCamerasFragment.updateAdapterContents(null);
                }
                if (mAccountFragment != null) {
                    mAccountFragment.updateAdapterContents(null);
                }

                // Any refresh deferred from a stopped state is covered by this one.
                mNeedsRefreshOnStartAfterNetworkChange = false;
                fetchCameraListViewInfo();
            }
        }
    }
    /**
     * The fragments are cleaned up right away, without waiting for the logout handler to report
     * back.
     */
    public void logoutInActivity(GenericCompletionBlockHandler handler) {
        MainCameraController.getInstance().logout(handler);
        if (mCamerasFragment != null) {
            mCamerasFragment.cleanup();
        }
        if (mAlertsFragment != null) {
            mAlertsFragment.cleanup();
        }
    }

    /**
     * Forwards to the cameras fragment only; the account view is left unchanged.
     */
    public void updateThumbnailView(CameraController cameraController) {
        if (mCamerasFragment != null) {
            mCamerasFragment.updateThumbnailView(cameraController);
        }
    }

    /**
     * Unlike updateThumbnailView, this also refreshes the account fragment's entry for the given
     * controller.
     */
    public void updateSettingsViews(CameraController cameraController) {
        if (mCamerasFragment != null) {
            mCamerasFragment.updateThumbnailView(cameraController);
        }

        if (mAccountFragment != null) {
            mAccountFragment.updateAdapterContents(cameraController);
        }
    }

    /**
     * While started, it refreshes at once unless inside the ignore window, where the change is
     * dropped. While stopped, it only marks the refresh for onStart.
     */
    public void networkConnectivityChanged() {
        Logger.d(TAG, "In networkConnectivityChanged()");

        if (!mActivityStopped) {
            mNeedsRefreshOnStartAfterNetworkChange = false;

            if (!mIgnoreNetworkChangeCallback) {
                Logger.d(TAG, "Calling refresh connection in activity");
                refreshConnectionInActivity();
            }
            else {
                Logger.d(TAG, "Ignoring network connection change callback.");
            }

        }
        else {
            mNeedsRefreshOnStartAfterNetworkChange = true;
        }
    }
}
