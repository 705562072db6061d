/*
 * Drives the account side-drawer screen. One ListView shows fixed account rows, one row per camera
 * controller, then help and settings rows, plus two debug rows when the account's debug flag is
 * set. Every row's meaning comes from its position, the camera count N and that flag, so the
 * adapter and the click handler must agree on the same layout. Touches are timed here to tell long
 * presses from taps, and a shared mActionInProgress flag stops a second push, log out, contact or
 * guide action from starting while one runs. List refreshes are posted to the list's queue and are
 * paused while a camera settings screen is open.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.AccountController;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.ui.camerasettings.CameraSettingsFragment;
import com.synevia.izon.ui.provisioning.ProvSSIDPasswordActivity;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.RemoveCameraAction;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own touch listener so raw touches on the list can be timed for long presses before
 * the click handler runs.
 */
public class AccountFragment extends Fragment implements View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Actions a confirmation dialog can carry; its Yes button runs the matching perform method.
     */
    enum AccountFragmentAction {PUSH_NOTIFICATION_ACTION, LOGOUT_ACTION}

    // Controllers.
    private List<CameraController> mCameraControllers = new ArrayList<CameraController>();
    private AccountController mAccountController;

    /**
     * Non-null while a camera settings screen opened from this list is showing;
     * updateAdapterContents does nothing while it is set, and onResume clears it.
     */
    private CameraSettingsFragment mCameraSettingsFragment;

    // Handlers.
    private Handler mLongPressHandler = new Handler();

    // Fields.
    private int mDeletePosition = -1;
    private ListView mAccountList;
    private AccountAdapter mAccountAdapter;
    /**
     * Set when a push, log out, contact or guide action starts; cleared by that action's
     * completion, by the No button or by onResume, so repeated taps cannot start a second action
     * meanwhile.
     */
    private boolean mActionInProgress;
    /**
     * True only when the current press outlasted the long press delay; the click handler reads it
     * after the finger lifts.
     */
    private boolean mLongPressFired;
    private Runnable mLongPressRunnable;
    /**
     * Rows after the cameras: add camera, help header, about, contact, guide, advanced settings
     * and refresh connections.
     */
    private int mNumberOfTrailingCells = 7;
    /**
     * Rows before the cameras: profile, push notifications, log out and the cameras header.
     */
    private int mNumberOfLeadingCells = 4;
    /**
     * Extra rows shown when debug is on: the debug settings header and the force QR toggle.
     */
    private int mNumberOfDebugCells = 2;
    /**
     * Keeps a second about dialog from stacking on one already showing.
     */
    private boolean mAboutShown = false;
    private ProgressDialog mProgressDialog;
    private AdvancedSettingsFragment mAdvancedSettingsFragment;
    private Activity mActivity;

    public void setAccountController(AccountController accountController) {
        mAccountController = accountController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(TAG, "TEST: onCreateView (AccountFragment): " + this);

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        mAccountList = (ListView) rootView.findViewById(R.id.account);
        // Kept for the guide action, which runs later from a click.
        mActivity = getActivity();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter must be attached before updateAdapterContents, whose posted refresh notifies
        // the list's adapter.
        mAccountAdapter = new AccountAdapter(getActivity());
        mAccountList.setAdapter(mAccountAdapter);

        // Runs only if no ACTION_UP removes it within the delay set in onTouch, which marks the
        // press as long.
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "Long press fired.");
                mLongPressFired = true;
            }
        };
        mAccountList.setOnTouchListener(this);

        mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row layout for N cameras: 0 profile, 1 push, 2 log out, 3 cameras header, 4 to 3
                // + N cameras, then the trailing block starting at count - numOfTrailingCells, which is
                // always 4 + N. With debug off and N = 2, count is 13 and numOfTrailingCells is 7, so
                // Add camera is row 6 and Refresh connections is row 12 (base + 6).
                int numOfTrailingCells = mNumberOfTrailingCells +
                        (GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                                .getAccountId()).isDebugEnabled() ? mNumberOfDebugCells : 0);
                // Push notifications.
                if (1 == position && !mActionInProgress &&
                        UIUtil.checkForInternetConnection(getActivity())) {
                    mActionInProgress = true;
                    new AccountFragmentAlertDialog(getActivity(),
                            getString(mAccountController.getPushNotificationState() ?
                                    R.string.pushNotificationDisableConfirmation :
                                    R.string.pushNotificationEnableConfirmation), true,
                            AccountFragmentAction.PUSH_NOTIFICATION_ACTION).create().show();

                    // Log out.
                } else if (2 == position && !mActionInProgress) {
                    mActionInProgress = true;
                    new AccountFragmentAlertDialog(getActivity(),
                            getString(R.string.logoutConfirmation), true,
                            AccountFragmentAction.LOGOUT_ACTION).create().show();

                    // Camera.
                } else if (position > 3 &&
                        position < mAccountAdapter.getCount() - numOfTrailingCells) {
                    // Camera rows satisfy position - N <= 3, so getItem returns the controller at
                    // position - 4 here.
                    CameraController cc = (CameraController) mAccountAdapter.getItem(position);

                    // Settings open only for a camera that has had its first state update, is
                    // accessible and has no set command pending.
                    if (!cc.isFirstStateUpdate() && cc.isAccessible() &&
                            !cc.isSetCommandPending()) {
                        // Setting this field also pauses list refreshes until onResume clears it.
                        mCameraSettingsFragment =
                                CameraSettingsFragment.newInstance(CameraSettingsFragment.InvocationLocation.INVOKED_FROM_ACCOUNT_FRAGMENT,
                                        cc.getCamera().getMacAddress());
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // Replaces this list in the left drawer; the back stack entry lets Back
                        // return to it.
                        ft.replace(R.id.left_drawer, mCameraSettingsFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    } else if (!cc.isAccessible() && mLongPressFired) {
                        int cameraIndex = position - mNumberOfLeadingCells;
                        // Toggles the mark. With nothing marked, a long press on row 5 gives
                        // cameraIndex 1 and marks it. A second long press on the same row resets
                        // the mark to -1. A long press on another inaccessible camera moves the
                        // mark there.
                        mDeletePosition = (mDeletePosition != -1 && mDeletePosition == cameraIndex) ? -1 : cameraIndex;
                        Logger.d(TAG, "Long pressed: " + mDeletePosition);
                        // Redraw so getView shows or hides the delete icon.
                        updateAdapterContents(null);
                    } else if (!cc.isAccessible() &&
                            (mDeletePosition == position - mNumberOfLeadingCells)) {
                        Logger.d(TAG, "Delete: " + (position - mNumberOfLeadingCells));

                        // The completion runnable refreshes the list once the removal finishes.
                        RemoveCameraAction.processRemoveCameraAction(getActivity(), mAccountList, cc,
                                true, null, new Runnable() {
                                    @Override
                                    public void run() {
                                        updateAdapterContents(null);
                                    }
                                });

                        // Cleared at once so a further tap cannot start a second removal of the
                        // same camera.
                        mDeletePosition = -1;
                    }

                    // Add camera.
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells &&
                        UIUtil.checkForInternetConnection(getActivity())) {
                    // Adding a camera needs the phone on Wi-Fi; otherwise only an explanatory
                    // dialog is shown.
                    if (SystemInfo.isConnectedToWifi()) {
                        Intent intent = new Intent(getActivity(), ProvSSIDPasswordActivity.class);
                        startActivity(intent);
                    } else {
                        new CustomSingleOptionAlertDialog(getActivity(), R.string.not_connected_to_wifi,
                                R.string.must_be_connected_to_wifi_to_add_camera, null).showDialog(mAccountList);
                    }

                    // Debug settings.
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 1) {
                    // Only a long press on the help header toggles debug mode, and a short tap
                    // does nothing. Toggling changes getCount by two rows, so both this list and
                    // the cameras fragment in the host activity are refreshed.
                    if (mLongPressFired) {
                        GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                                .getAccountId()).toggleDebugEnabled();
                        updateAdapterContents(null);
                        ((CameraListViewActivity) getActivity()).updateCamerasFragment();
                    }

                    // About.
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 2) {
                    if (!mAboutShown) {
                        mAboutShown = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(R.string.about);

                        builder.setPositiveButton(R.string.more_information, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset here as well as in OK, because the about dialog closes
                                // when either of its buttons is pressed.
                                mAboutShown = false;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle(R.string.more_information);

                                builder.setPositiveButton(R.string.other_copyrights, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(UIUtil.checkForInternetConnection(getActivity())) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse("http://www.vendor.example/app-copyright-android-v3/"));
                                            startActivity(intent);
                                        }
                                    }
                                });

                                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                });

                                TextView msg = new TextView(getActivity());
                                msg.setText(R.string.copyright_information);
                                msg.setGravity(Gravity.CENTER_HORIZONTAL);

                                builder.setView(msg);

                                AlertDialog aboutDialog = builder.create();
                                aboutDialog.show();
                            }
                        });

                        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mAboutShown = false;
                            }
                        });

                        // Not cancelable, so the dialog closes only through its buttons, and both
                        // of them reset mAboutShown.
                        builder.setCancelable(false);

                        TextView msg = new TextView(getActivity());
                        msg.setText(getString(R.string.current_version) + AppInfo.getFullAppVersion());
                        msg.setGravity(Gravity.CENTER_HORIZONTAL);

                        builder.setView(msg);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    // Contact Us
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 3
                        && !mActionInProgress && UIUtil.checkForInternetConnection(getActivity())) {
                    mActionInProgress = true;
                    // mActionInProgress is cleared by the contact dialog's completion runnable.
                    performCustomerSupportAction();

                    // iZON Guide.
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 4 &&
                        UIUtil.checkForInternetConnection(getActivity())) {
                    if (!mActionInProgress) {
                        mActionInProgress = true;
                        // The completion runnable clears the flag so the guide can be opened
                        // again.
                        Utils.showHelpCenter(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                mActionInProgress = false;
                            }
                        });
                    }
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 5) {
                    // Advanced Settings
                    mAdvancedSettingsFragment = AdvancedSettingsFragment.newInstance();
                    // Shown in the left drawer with a back stack entry like camera settings, but
                    // mCameraSettingsFragment stays unset, so list refreshes keep running.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.left_drawer, mAdvancedSettingsFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 6) {
                    // Refresh connections.
                    ((CameraListViewActivity) getActivity()).refreshConnectionInActivity();
                } else if (position == mAccountAdapter.getCount() - numOfTrailingCells + 8) {
                    // Row base + 7 is the debug header and has no action. Row base + 8 is the
                    // force QR row, which exists only when debug is on.
                    performForceQRAction();
                }
            }
        });

        // First fill of the list; the refresh is posted, so it runs after this method returns.
        updateAdapterContents(null);
        // Shows the account title only while the drawer holding this fragment is open; the host
        // must be a CameraListViewActivity.
        if (getActivity() != null &&
                ((CameraListViewActivity) getActivity()).getDrawerLayout() != null &&
                ((CameraListViewActivity) getActivity()).getDrawerLayout().isDrawerOpen(Gravity.START)) {
            getActivity().getActionBar().setTitle(R.string.account);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Coming back from camera settings: clearing this lets refreshes run again, and the delete
        // mark and action guard are reset so no half-finished state survives.
        mCameraSettingsFragment = null;

        mDeletePosition = -1;
        mActionInProgress = false;

        updateAdapterContents(null);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "TEST: onDestroy (AccountFragment): " + this);

        // Queues the clearing of the camera rows before the fragment goes away.
        cleanup();

        super.onDestroy();
    }

    private void cleanup() {
        // Clearing is posted to the list's message queue, so it runs after any refresh already
        // queued there; the adapter is told, as the list reads its count from it.
        if (mAccountList != null && mCameraControllers != null && mCameraControllers.size() > 0) {
            mAccountList.post(new Runnable() {
                @Override
                public void run() {
                    mCameraControllers.clear();
                    mAccountAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void drawerClosed() {
    }

    /**
     * Posts the refresh to the list's queue so callbacks from any source can call it. The
     * controller list and the notify change in one pass, so the list never sees a count that
     * disagrees with its adapter. Nothing happens before the view exists or while camera settings
     * is showing.
     */
    public void updateAdapterContents(CameraController cameraController) {
        if (mCameraSettingsFragment == null && null != mAccountList) {
            mAccountList.post(new Runnable() {
                @Override
                public void run() {
                    mCameraControllers.clear();
                    // The list is refilled with the controllers MainCameraController holds now, so
                    // rows follow cameras added or removed elsewhere.
                    mCameraControllers.addAll(MainCameraController.getInstance().getCameraControllers());

                    // The adapter is read back from the list and skipped if none is set yet.
                    BaseAdapter ba = (BaseAdapter) mAccountList.getAdapter();
                    if (null != ba) {
                        ba.notifyDataSetChanged();
                    }
                }
            });
        }
    }


    private void performLogoutAction() {
        // An indeterminate progress dialog covers the screen until the logout callback dismisses
        // it.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loggingOut), true);
        ((CameraListViewActivity) getActivity()).logoutInActivity(new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object value) {
                mActionInProgress = false;
                mProgressDialog.dismiss();
                // Empties the camera rows before the main activity intent built by Utils is
                // started.
                cleanup();
                startActivity(Utils.createMainActivityIntent(getActivity(), true));
            }
        });
    }

    private void performPushNotificationToggleAction() {
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.updatingPushNotification), true);
        // Requests the opposite of the current state. On completion the push row is redrawn with
        // whatever state the controller then reports.
        mAccountController.setPushNotificationState(!mAccountController.getPushNotificationState(), new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object value) {
                mActionInProgress = false;
                mProgressDialog.dismiss();
                updateAdapterContents(null);
            }
        });
    }

    private void performCustomerSupportAction() {
        UIUtil.showContactDialog(getActivity(), mAccountList, new Runnable() {
            @Override
            public void run() {
                mActionInProgress = false;
            }
        });
    }

    private void performForceQRAction() {
        // Flips the stored preference; the refresh redraws the force QR row with its new label.
        GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                .getAccountId()).toggleForceQREnabled();
        updateAdapterContents(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false at the end, so the list still handles the touch and fires onItemClick.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLongPressFired = false;
                // The delay constant is in seconds and is multiplied by 1000 for the handler's
                // milliseconds.
                mLongPressHandler.postDelayed(mLongPressRunnable, Constants.LONG_PRESS_DELAY_SECONDS * 1000);
                break;
            case MotionEvent.ACTION_UP:
                // Removing the pending runnable on lift keeps mLongPressFired false for a short
                // tap.
                mLongPressHandler.removeCallbacks(mLongPressRunnable);
                break;
        }
        return false;
    }

    /**
     * Maps positions to rows using the layout described in the click handler, so a row's meaning
     * depends on N and on the debug flag.
     */
    class AccountAdapter extends BaseAdapter {
        private Activity mActivity;

        public AccountAdapter(Activity activity) {
            mActivity = activity;
        }

        /**
         * With N = 2 and debug on, the headers are row 3 (cameras), row 7 = 4 + 1 + 2 (help) and
         * row 13 = 4 + 7 + 2 (debug settings).
         */
        private boolean isHeader(int position) {
            return (position == 3 ||
                    position == (mNumberOfLeadingCells + 1 + mCameraControllers.size()) ||
                    (GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                            .getAccountId()).isDebugEnabled() &&
                            position == (mNumberOfLeadingCells + mNumberOfTrailingCells + mCameraControllers.size())));
        }

        /**
         * Two view types make the list recycle header and row views separately, so convertView
         * always matches the row kind being drawn.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return isHeader(position) ? 1 : 0;
        }

        @Override
        public int getCount() {
            // For N = 2 this gives 7 + 4 + 2 = 13 rows, or 15 with debug on.
            return mNumberOfTrailingCells + mNumberOfLeadingCells + mCameraControllers.size() +
                    (GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                            .getAccountId()).isDebugEnabled() ? mNumberOfDebugCells : 0);
        }

        @Override
        public Object getItem(int position) {
            // Camera rows have position - N of at most 3 and get their controller at position - 4.
            // Trailing rows have position - N of at least 4 and return the position itself, boxed.
            return (position - mCameraControllers.size()) <= 3 ?
                    mCameraControllers.get(position - mNumberOfLeadingCells) : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean header = isHeader(position);

            View vi = convertView;
            if (vi == null)
            {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                if (header)
                {
                    vi = inflater.inflate(R.layout.account_header, null);
                }
                else
                {
                    vi = inflater.inflate(R.layout.account_row, null);
                }
            }

            TextView title = ((TextView) vi.findViewById(R.id.account_cell_title)); // title
            ImageView icon = ((ImageView) vi.findViewById(R.id.account_cell_ic)); // icon
            // Clears any icon left on a recycled view; rows that set no icon stay blank.
            icon.setImageResource(0);

            if (header) {
                if (position == 3) {
                    title.setText(R.string.izon_cameras);
                } else if (position == (mNumberOfLeadingCells + 1 + mCameraControllers.size())) {
                    title.setText(R.string.help);

                    if (GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance()
                            .getAccountId()).isDebugEnabled()) {
                        icon.setImageResource(R.drawable.ic_debug_on);
                    }
                } else if (position == (mNumberOfLeadingCells + mNumberOfTrailingCells + mCameraControllers.size())) {
                    title.setText(R.string.debugSettings);
                }
            } else {
                TextView subTitle = ((TextView) vi.findViewById(R.id.account_cell_subtitle)); // subtitle
                // Cleared so a recycled row does not keep another row's subtitle.
                subTitle.setText("");

                // Removes the camera count so trailing rows get fixed numbers: 4 add camera, 6
                // about, 7 contact, 8 guide, 9 advanced, 10 refresh, 12 force QR; 5 and 11 are
                // headers handled above.
                int pos = (position - (mCameraControllers.size()));

                // Rows 0 to 2 are fixed; row 3 is a header, and camera rows reach the last branch
                // because their pos is at most 3.
                if (position < 3) {
                    switch (position) {
                        case 0:
                            title.setText(R.string.my_profile);
                            subTitle.setText(Account.getInstance().getUserEmail());
                            icon.setImageResource(R.drawable.ic_account_profile);
                            break;
                        case 1:
                            title.setText(mActivity.getString(R.string.push_notifications) +
                                    " - " + (mAccountController.getPushNotificationState() ?
                                    mActivity.getString(R.string.on) :
                                    mActivity.getString(R.string.off)));
                            icon.setImageResource(mAccountController.getPushNotificationState() ?
                                    R.drawable.ic_account_push_notifications_on :
                                    R.drawable.ic_account_push_notifications_off);
                            break;
                        case 2:
                            title.setText(R.string.log_out);
                            icon.setImageResource(R.drawable.ic_account_log_out);
                            break;
                    }
                } else if (pos > 3) {
                    switch (pos) {
                        case 4:
                            title.setText(R.string.add_camera);
                            icon.setImageResource(R.drawable.ic_account_add_camera);
                            break;
                        case 6:
                            title.setText(R.string.about);
                            break;
                        case 7:
                            title.setText(R.string.contact_us);
                            icon.setImageResource(R.drawable.ic_account_contact_us);
                            break;
                        case 8:
                            title.setText(R.string.izon_guide);
                            icon.setImageResource(R.drawable.ic_account_izon_guide);
                            break;
                        case 9:
                            title.setText(R.string.advanced_settings);
                            icon.setImageResource(R.drawable.ic_account_advanced_settings);
                            break;
                        case 10:
                            title.setText(R.string.refresh_connections);
                            icon.setImageResource(R.drawable.ic_account_refresh_connections);
                            break;
                        case 12:
                            title.setText(GlobalVariables.getInstance().getAccountSharedPreferences(
                                    Account.getInstance().getAccountId()).isForceQREnabled() ?
                                    R.string.forceQROn : R.string.forceQROff);
                            break;
                    }
                } else {
                    // Camera rows start after the four leading rows, so row 4 is camera 0.
                    int cameraIndex = position - mNumberOfLeadingCells;
                    CameraController cc = mCameraControllers.get(cameraIndex);
                    Camera camera = cc.getCamera();
                    title.setText(camera.getName());
                    subTitle.setText(camera.getSerialNumber() + " - " +
                            camera.getSSID());

                    // An accessible camera shows an arrow, or no icon while a command is pending,
                    // with its location or, failing that, its serial. Others keep serial - SSID
                    // and show the delete icon only when marked.
                    if (!cc.isFirstStateUpdate() && cc.isAccessible()) {
                        icon.setImageResource(cc.isSetCommandPending() ? 0 :
                                R.drawable.ic_account_camera_arrow);

                        String loc = camera.getLocation();
                        if (loc == null || loc.equals("")) {
                            loc = camera.getSerialNumber();
                        }

                        subTitle.setText(loc);
                    } else if (cameraIndex == mDeletePosition) {
                        icon.setImageResource(R.drawable.ic_delete);
                    }
                }

                // An empty subtitle is hidden and the title centered; the rule is removed again
                // when the view is reused for a row that has a subtitle.
                if (subTitle.getText().length() == 0) {
                    subTitle.setVisibility(View.INVISIBLE);
                    ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                } else {
                    subTitle.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) title.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
                }
            }

            return vi;
        }
    }

    /**
     * Builds a yes/no confirmation whose action decides which perform method Yes runs.
     */
    class AccountFragmentAlertDialog extends AlertDialog.Builder {
        private String mTitle;
        private AccountFragmentAction mAction;
        private boolean mUseTitleField;

        public AccountFragmentAlertDialog(Context context, String title, boolean useTitleField,
                                          AccountFragmentAction action) {
            super(context);

            mTitle = title;
            mAction = action;
            mUseTitleField = useTitleField;

            setupBuilder();
        }

        private void setupBuilder() {
            // With useTitleField false, the text is a centered body view sized from a dimension
            // resource; the click handler always passes true.
            if (mUseTitleField) {
                setTitle(mTitle);
            } else {
                TextView msg = new TextView(getActivity());
                msg.setText(mTitle);
                msg.setGravity(Gravity.CENTER_HORIZONTAL);
                msg.setTextSize(getResources().getDimensionPixelSize(R.dimen.confirmationDialogTextSize));
                setView(msg);
            }

            // Not cancelable, so the only exits are Yes or No, and each clears mActionInProgress
            // either directly or through the action's completion.
            setCancelable(false);

            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (mAction) {
                        case PUSH_NOTIFICATION_ACTION:
                            performPushNotificationToggleAction();
                            break;
                        case LOGOUT_ACTION:
                            performLogoutAction();
                            break;
                    }
                }
            });

            setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining releases the guard so the same row can be tapped again.
                    mActionInProgress = false;
                }
            });
        }
    }
}
