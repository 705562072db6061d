/*
 * Shows a paged list of camera alerts in a side drawer and turns taps, long presses and vertical
 * drags on that list into server requests made through the alert event controller. The controller
 * hands fetched pages back through updateAdapterInfo, which refills the shared event list that the
 * inner adapter draws from and updates the action bar title with the page number. A drag past a
 * pixel threshold at either end of the list loads the next or previous page. A long press followed
 * by a row click arms a single delete button. Thumbnail and lock taps start video playback or
 * toggle the lock. Several boolean guards (playback, dialog shown, playback invoked) keep repeated
 * taps from opening stacked dialogs or several players; a guard is released when the player
 * returns, a dialog is answered or the alert dialog is dismissed.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.IzonApplication;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.AlertEventController;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.AlertEvent;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponseHandler;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own scroll, touch, item-click and click listener, so one set of fields holds the
 * gesture, page and dialog state for the list, its rows and the two bottom buttons.
 */
public class AlertsFragment extends Fragment
        implements AbsListView.OnScrollListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    // Android Context
    private Activity mActivity;

    // Widgets
    private ListView mAlertListView;

    /**
     * Assigned inside a posted UI-thread runnable, so it can still be null just after
     * showProgressDialog returns; several entry points skip their work while it is non-null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Minimum vertical finger travel in pixels between touch down and up for a drag to count as a
     * page pull: a travel of 150 qualifies, 80 does not.
     */
    private final double DRAG_TO_REFRESH_THRESHOLD = 100.0;
    /**
     * Set when the previous page is requested, so that once the new data is drawn the selection
     * jumps to the last row of that page.
     */
    private boolean mScrollToBottom;
    /**
     * Set when the next or first page is requested, so that once the new data is drawn the
     * selection jumps to row 0.
     */
    private boolean mScrollToTop;
    /**
     * True from launching the video player until the next onResume, which then only redraws rows
     * instead of reloading a page.
     */
    private boolean mInvokedPlayback;

    /**
     * Edge flags are computed on touch down and cleared by onScroll, so they stay true only when
     * the list sits at that edge and did not scroll during the gesture.
     */
    private boolean mAtTheBottom;
    private boolean mAtTheTop;
    /**
     * Y position of the last ACTION_DOWN, subtracted from the ACTION_UP position to get the drag
     * distance.
     */
    private float mTouchStartY;

    /**
     * Posted with a delay on touch down and removed on touch up; if it runs first it marks the
     * gesture as a long press for onItemClick.
     */
    private Runnable mLongPressRunnable;
    private boolean mLongPressFired;
    /**
     * Holds whichever confirmation or information dialog is current, so dismissAlertDialog can
     * close it on stop or refresh.
     */
    private AlertDialog mAlertDialog;

    private final String TAG = getClass().getSimpleName();
    /**
     * The same list object is handed to the adapter, so it is refilled in place with clear and
     * addAll and never replaced.
     */
    private List<AlertEvent> mAlertEventList = new ArrayList<>();
    private Handler mLongPressHandler = new Handler();

    /**
     * Row index whose delete button is visible, or -1 for none; any page read resets it because
     * row indices change meaning.
     */
    private int mDeletePosition = -1;
    /**
     * Stops a second read-all or delete-all confirmation from opening while one is already shown.
     */
    private boolean mReadDeleteShown = false;
    private AlertAdapter mAlertAdapter;
    private boolean mAlertPlaying = false;  // prevent double launch
    /**
     * Reference to this fragment, used as the listener from inner and anonymous classes where this
     * would name the inner object.
     */
    private AlertsFragment mAlertsFragment;

    /**
     * Request code matched in onActivityResult to release the playback guard after the video
     * player closes.
     */
    private final static int ALERTVIDEO_REQUEST = 102;
    /**
     * Set in onViewCreated and cleared by the first qualifying onResume, so the first visible
     * resume reads page one while later ones re-read the current page.
     */
    private boolean mJustCreated;

    private AlertEventController mAlertEventController;

    /**
     * Adapter over the fragment's shared alert list; item ids are just positions, and each row's
     * views carry their position as a tag for onClick.
     */
    class AlertAdapter extends BaseAdapter
    {
        List<AlertEvent> mAlertEvents;

        public AlertAdapter(List<AlertEvent> alertEvents)
        {
            this.mAlertEvents = alertEvents;
        }

        @Override
        public int getCount()
        {
            return this.mAlertEvents.size();
        }

        @Override
        public Object getItem(int i)
        {
            return this.mAlertEvents.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with attachToRoot false because ListView attaches the row itself.
                view = inflater.inflate(R.layout.alert_row, parent, false);
            }

            final AlertEvent alert = (AlertEvent) getItem(position);

            TextView cameraName = (TextView) view.findViewById(R.id.alert_camera_name);
            // Looks up the camera by the alert's device address; a null result means the camera is
            // no longer known to the app.
            CameraController cc = MainCameraController.getInstance()
                    .getCameraController(alert.getDeviceAddress());
            String cName;
            if (cc == null) {
                // Camera was removed, use MAC address to identify it.
                cName = alert.getDeviceAddress();
            } else {
                cName = cc.getCamera().getName();
            }
            // New alerts get the localized new suffix and the green colour; every other status is
            // set back to gray, which a recycled row needs so it does not keep a previous row's
            // green.
            if (alert.getStatus().equalsIgnoreCase(AlertEvent.EVENT_STATUS_NEW)) {
                cName += " - " + getString(R.string.new_text);
                cameraName.setTextColor(getResources().getColor(R.color.stem_green_light));
            } else {
                cameraName.setTextColor(getResources().getColor(R.color.stem_gray));
            }
            cameraName.setText(cName);

            // Server timestamps are parsed as a US-locale 12-hour clock with an AM/PM marker in
            // GMT, then formatted with the device's own date and time formats, so the shown time
            // is in the device's time zone.
            SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date;
            try {
                date = inputFormat.parse(alert.getDateCreated());
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(IzonApplication.getContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(IzonApplication.getContext());
                String outputText = dateFormat.format(date)
                        + ", " + timeFormat.format(date);

                TextView alertDateTime = (TextView) view.findViewById(R.id.alert_date);
                alertDateTime.setText(outputText);
            } catch (ParseException e) {
                Logger.e(TAG, "Invalid format for the date parameter: " + alert.getDateCreated());
            }

            ImageView thumbnailView = ((ImageView)view.findViewById(R.id.alert_thumbnail));
            // A thumbnail with a video URL gets a play icon layered over it. A thumbnail without
            // one is shown plain, and no thumbnail at all shows the no-video image.
            if (alert.getThumbnail() != null) {
                if (alert.getVideoURL() != null && !alert.getVideoURL().isEmpty()) {
                    BitmapDrawable thumb = new BitmapDrawable(getResources(), alert.getThumbnail());
                    Drawable play = getResources().getDrawable(R.drawable.ic_alert_playback);
                    Drawable[] layers = new Drawable[2];
                    layers[0] = thumb;

                    // ScaleDrawable shrinks each side by the given fraction times (10000 - level)
                    // / 10000: at level 4000 the width keeps 1 - 1.0 * 0.6 = 40% and the height 1
                    // - 0.75 * 0.6 = 55% of the icon's size.
                    ScaleDrawable sd = new ScaleDrawable(play, Gravity.NO_GRAVITY, 1.0f, 0.75f);
                    layers[1] = sd;
                    sd.setLevel(4000); // Adjusts the size of the scaled drawable

                    LayerDrawable ld = new LayerDrawable(layers);
                    thumbnailView.setImageDrawable(ld);

                } else {
                    thumbnailView.setImageBitmap(alert.getThumbnail());
                }
            } else {
                BitmapDrawable drawable = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_alert_no_video));
                thumbnailView.setImageBitmap(drawable.getBitmap());
            }

            BitmapDrawable bm;
            // Motion and noise get their own icons, the inactive type gets none, and any other
            // type falls through to the manual icon.
            String alertType = alert.getType();
            if (alertType.equals(AlertEvent.EVENT_TYPE_MOTION)) {
                bm = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_alert_motion);
            } else if (alertType.equals(AlertEvent.EVENT_TYPE_NOISE)) {
                bm = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_alert_noise);
            } else if (! alertType.equals(AlertEvent.EVENT_TYPE_INACTIVE)){
                bm = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_alert_manual);
            } else {
                bm = null;  // Status cell has no icon.
            }
            ((ImageView)view.findViewById(R.id.alert_type)).setImageBitmap(bm != null ? bm.getBitmap() : null);

            ((ImageView)view.findViewById(R.id.alert_lock)).setImageBitmap(((BitmapDrawable)
                    getResources().getDrawable(alert.isLocked() ? R.drawable.ic_alert_lock_on : R.drawable.ic_alert_lock_off)).getBitmap());

            // Set up tags and click handlers.
            view.findViewById(R.id.alert_thumbnail).setTag(position);
            // Tags are refreshed on every bind because recycled row views move between positions.
            view.findViewById(R.id.alert_thumbnail).setOnClickListener(mAlertsFragment);
            view.findViewById(R.id.alert_lock).setTag(position);
            view.findViewById(R.id.alert_lock).setOnClickListener(mAlertsFragment);
            // Only the armed row shows a clickable delete button; other rows have the listener
            // removed, not just hidden, so a recycled view cannot trigger a delete.
            if (position == mDeletePosition) {
                view.findViewById(R.id.alert_delete).setVisibility(View.VISIBLE);
                view.findViewById(R.id.alert_delete).setOnClickListener(mAlertsFragment);
            } else {
                view.findViewById(R.id.alert_delete).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.alert_delete).setOnClickListener(null);
            }

            // Return the completed view
            return view;
        }
    }

    /**
     * Stores the fragment reference and the controller singleton at construction, before any view
     * exists.
     */
    public AlertsFragment()
    {
        super();
        Logger.d(TAG, "TEST: c'tor (AlertsFragment): " + this);
        mAlertsFragment = this;
        mAlertEventController = AlertEventController.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        // Get the Alerts List View and set its listener(s)
        mAlertListView = (ListView) rootView.findViewById(R.id.alerts);
        // The activity is cached here and used later from posted runnables and server callbacks.
        mActivity = getActivity();
        resetStates();

        ((Button) rootView.findViewById(R.id.alerts_read_all)).setOnClickListener(mAlertsFragment);
        ((Button) rootView.findViewById(R.id.alerts_delete_all)).setOnClickListener(mAlertsFragment);

        // Gives the controller the list view and this fragment, which the controller can use to
        // push page data back through updateAdapterInfo.
        mAlertEventController.setListView(mAlertListView);
        mAlertEventController.setAlertsFragment(mAlertsFragment);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter and the long-press runnable are created here, after onCreateView has found
        // the list view they work on.
        mAlertAdapter = new AlertAdapter(mAlertEventList);
        mAlertListView.setAdapter(mAlertAdapter);
        mAlertListView.setOnTouchListener(mAlertsFragment);
        mAlertListView.setOnItemClickListener(mAlertsFragment);
        mAlertListView.setOnScrollListener(mAlertsFragment);

        // Post a Runnable after a long press
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "Long press fired.");
                mLongPressFired = true;
            }
        };

        mJustCreated = true;

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads data only while the alerts drawer (the END drawer) is open, no player has just
        // been launched and no progress dialog is pending. Otherwise it at most redraws after
        // playback. Both flags are cleared whenever the app-wide preconditions hold.
        if (GlobalVariables.getInstance().allAppWidePreconditionsSatisfied()) {
            if (getActivity() != null && ((CameraListViewActivity) getActivity()).getDrawerLayout() != null &&
                    ((CameraListViewActivity) getActivity()).getDrawerLayout().isDrawerOpen(Gravity.END) &&
                    !mInvokedPlayback && mProgressDialog == null) {
                if (!mJustCreated) {
                    Logger.d(TAG, "onResume() - refreshing list (AlertsFragment).");
                    getActivity().getActionBar().setTitle(R.string.alerts);
                    refreshList();
                } else {
                    Logger.d(TAG, "onResume() - reading first alerts page (AlertsFragment).");
                    // First resume after view creation: read page one, which also resets the
                    // delete position.
                    readFirstAlertsPage();
                }
            } else if (mInvokedPlayback) {
                // Update the UI upon returning from the video player subscreen.
                updateAdapterInfo(null);
            }
            mJustCreated = false;
            mInvokedPlayback = false;
        }
    }

    /**
     * Clears only the scroll-after-load requests; edge and gesture flags are left to the touch
     * handlers.
     */
    private void resetStates()
    {
        mScrollToBottom = false;
        mScrollToTop = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ALERTVIDEO_REQUEST)
        {
            // The request code is checked but the result code is not, so the guard is released
            // however the player finished.
            mAlertPlaying = false;  // Video played back; unlock.
        }
    }

    public void refreshList()
    {
        // Skipped while a progress dialog is pending, so a refresh cannot start over a request
        // still in flight.
        if (preconditionsSatisfied() && mActivity != null && mProgressDialog == null) {
            // Also clears the playback and read/delete-all guards that any open dialog was
            // holding.
            dismissAlertDialog();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readCurrentAlertsPage();
                }
            });
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.d(TAG, "TEST: onDestory (AlertsFragment): " + this);
        dismissAlertDialog();
    }

    @Override
    public void onDestroy()
    {
        Logger.d(TAG, "TEST: onDestory (AlertsFragment): " + this);

        // The progress dialog is closed through a posted runnable, and the field is nulled
        // directly right after so no later check sees it.
        dismissProgressDialog();
        mAlertEventController.cleanup();
        mProgressDialog = null;
        cleanup();
        super.onDestroy();
    }

    /**
     * Clears the shared list through a post on the list view, so the clear runs on the UI thread
     * after any update already queued there.
     */
    public void cleanup()
    {
        if (mAlertListView != null && mAlertEventList != null && mAlertEventList.size() > 0)
        {
            mAlertListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mAlertEventList.clear();
                }
            });
        }
    }

    /**
     * Returns false silently when the app-wide preconditions fail, and returns false after showing
     * a no-connection dialog when they pass but there is no internet.
     */
    private boolean preconditionsSatisfied()
    {
        boolean satisfied = false;
        if (GlobalVariables.getInstance().allAppWidePreconditionsSatisfied())
        {
            // Required for alert WS calls
            if (!SystemInfo.hasInternetConnection()) {
                new CustomSingleOptionAlertDialog(mActivity, R.string.information,
                        R.string.noInternetConnection, null).showDialog(mAlertListView);
            } else {
                satisfied = true;
            }
        }
        return satisfied;
    }

    /**
     * With readFirstPage true the list is also asked to jump to row 0 once page one arrives. The
     * flag is set after the request starts, which still works because the selection is applied in
     * a posted runnable later.
     */
    public void forceReadAlertsPage(boolean readFirstPage) {
        resetStates();
        if (readFirstPage) {
            readFirstAlertsPage();
            mScrollToTop = true;
        } else {
            readCurrentAlertsPage();
        }
    }

    /**
     * Each read resets the delete position and shows a progress dialog. The response handler here
     * only closes it and logs failures; the rows themselves are filled through updateAdapterInfo.
     */
    private void readFirstAlertsPage() {
        if (preconditionsSatisfied()) {
            mDeletePosition = -1;
            showProgressDialog(getResources().getString(R.string.readingAlerts));
            mAlertEventController.readFirstAlertsPage(new AlertEventResponseHandler()
            {
                @Override
                public void processResponse(StatusBase status, AlertEventResponse alertEventResponse)
                {
                    processAlertReadResponse(status, alertEventResponse);
                }
            });
        }
    }

    private void readCurrentAlertsPage() {
        if (preconditionsSatisfied()) {
            mDeletePosition = -1;
            showProgressDialog(getResources().getString(R.string.readingAlerts));
            mAlertEventController.readCurrentAlertsPage(new AlertEventResponseHandler() {
                @Override
                public void processResponse(StatusBase status, AlertEventResponse alertEventResponse) {
                    processAlertReadResponse(status, alertEventResponse);
                }
            });
        }
    }

    /**
     * Only asks for another page while the current page number is below the total, e.g. page 3 of
     * 3 sends nothing.
     */
    public void readNextAlertsPage() {
        if (mAlertEventController.getCurrentPage() < mAlertEventController.getTotalPages()) {
            mDeletePosition = -1;
            showProgressDialog(getResources().getString(R.string.readingAlerts));
            mAlertEventController.readNextAlertsPage(new AlertEventResponseHandler() {
                @Override
                public void processResponse(StatusBase status, AlertEventResponse alertEventResponse) {
                    processAlertReadResponse(status, alertEventResponse);
                }
            });
        }
    }

    /**
     * Has no page check of its own; onTouch calls it for every qualifying top pull, even on page
     * 1, but sets the scroll-to-bottom flag only when the current page is not 1.
     */
    public void readPreviousAlertsPage() {
        mDeletePosition = -1;
        showProgressDialog(getResources().getString(R.string.readingAlerts));
        mAlertEventController.readPreviousAlertsPage(new AlertEventResponseHandler() {
            @Override
            public void processResponse(StatusBase status, AlertEventResponse alertEventResponse) {
                processAlertReadResponse(status, alertEventResponse);
            }
        });
    }

    /**
     * Any status code other than kSuccess is logged with its domain and message; no dialog is
     * shown to the user.
     */
    private void processAlertReadResponse(StatusBase status, AlertEventResponse alertEventResponse)
    {
        dismissProgressDialog();
        if (status.getCode() != StemServerCommandDefns.kSuccess)
        {
            Logger.e(TAG, "Get alerts status: " + status.getCode() + ", domain: " + status.getDomain()
                    + ", message: " + status.getMessage());
        }
    }

    /**
     * Closes any current progress dialog first, then creates the new one on the UI thread, so at
     * most one is tracked in the field.
     */
    private void showProgressDialog(final String message)
    {
        dismissProgressDialog();
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = ProgressDialog.show(mActivity, "", message, true);
                }
            });
        }
    }

    private void dismissProgressDialog()
    {
        // The outer check can run on any thread; the posted runnable checks again because another
        // dismissal may have run before it.
        if (mProgressDialog != null && mProgressDialog.isShowing() && mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;
                }
            });
        }
    }

    /**
     * Besides closing the dialog, clears the read/delete-all and playback guards, since the dialog
     * that would have cleared them is gone.
     */
    private void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        mReadDeleteShown = false;
        mAlertPlaying = false;
    }

    public void allAlertsReadFromServer() {
    }

    /**
     * A null argument keeps the current rows and only redraws them, which is how local changes
     * such as the delete position or a read status reach the screen. A non-null list replaces the
     * rows in place.
     */
    public void updateAdapterInfo(final List<AlertEvent> data)
    {
        dismissProgressDialog();
        if (mAlertListView != null)
        {
            mAlertListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (data != null) {
                        mAlertEventList.clear();
                        mAlertEventList.addAll(data);
                    }

                    // The jump is posted once more so it runs after notifyDataSetChanged has laid
                    // out the new rows. The flag is read again inside the runnable because onTouch
                    // may clear it before then.
                    if (mScrollToBottom)
                    {
                        mAlertListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mScrollToBottom)
                                {
                                    mAlertListView.clearFocus();
                                    mAlertListView.requestFocusFromTouch();
                                    // Selects the last row of a full page, ALERTS_PER_PAGE_COUNT -
                                    // 1, after the previous page is loaded, so the user lands
                                    // where the upward pull left off.
                                    mAlertListView.setSelection(AlertEventController.ALERTS_PER_PAGE_COUNT - 1);
                                    mScrollToBottom = false;
                                }
                            }
                        });
                    }

                    if (mScrollToTop)
                    {
                        mAlertListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mScrollToTop)
                                {
                                    mAlertListView.clearFocus();
                                    mAlertListView.requestFocusFromTouch();
                                    mAlertListView.setSelection(0);
                                    mScrollToTop = false;
                                }
                            }
                        });
                    }
                    // The adapter is read back from the list view instead of the field, so nothing
                    // is notified if no adapter is set.
                    BaseAdapter ba = (BaseAdapter) mAlertListView.getAdapter();
                    if (ba != null) {
                        ba.notifyDataSetChanged();
                    }

                    // Update page indicator in the action bar
                    if (getActivity() != null && ((CameraListViewActivity) getActivity()).getDrawerLayout() != null &&
                            ((CameraListViewActivity) getActivity()).getDrawerLayout().isDrawerOpen(Gravity.END)) {
                        // With pages the title shows the current page and total through the
                        // alerts_pageof format string, for example page 2 of 5; with zero pages it
                        // falls back to the plain alerts title.
                        int totalPages = mAlertEventController.getTotalPages();
                        if (totalPages > 0) {
                            getActivity().getActionBar().setTitle(String.format(
                                    getString(R.string.alerts_pageof),
                                    mAlertEventController.getCurrentPage(), totalPages));
                        } else {
                            getActivity().getActionBar().setTitle(R.string.alerts);
                        }
                    }
                }
            });
        }
        ((CameraListViewActivity)mActivity).updateUnreadCountButton(
                mAlertEventController.getUnreadAlertCount());
    }

    @Override
    public void onClick(View v) {
        // Every button and row control needs a connection, so the click is dropped entirely when
        // UIUtil reports none.
        if (! UIUtil.checkForInternetConnection(getActivity())) {
            return;
        }
        switch (v.getId())
        {
            case R.id.alert_thumbnail:
                Logger.d(TAG, "Thumbnail clicked for cell: " + v.getTag());
                // Thumbnail and lock views carry their row position as the Integer tag set in
                // getView.
                playbackVideoClip((int)v.getTag());
                break;
            case R.id.alert_lock:
                Logger.d(TAG, "Lock clicked for cell: " + v.getTag());
                processLockAction((int)v.getTag());
                break;
            case R.id.alert_delete:
                processDeleteAction();
                break;
            case R.id.alerts_read_all:
                processReadAllAction();
                break;
            case R.id.alerts_delete_all:
                processDeleteAllAction();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List item clicked.
        if (mLongPressFired) {
            final AlertAdapter aa = (AlertAdapter) parent.getAdapter();
            if (aa != null) {
                // Toggles the armed row: with row 3 armed, a long press on row 3 gives -1 and a
                // long press on row 5 gives 5. A locked row always ends at -1.
                mDeletePosition =
                        (mDeletePosition != -1) && (mDeletePosition == position) ? -1 : position;

                // Don't delete locked cells.
                if (((AlertEvent) aa.getItem(position)).isLocked()) {
                    mDeletePosition = -1;
                }
                Logger.d(TAG, "delete cell: " + mDeletePosition);
                updateAdapterInfo(null);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The distance stays 0 for every action except ACTION_UP, so only a finger lift can pass
        // the threshold check below.
        float distance = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                mTouchStartY = event.getY();
                mLongPressFired = false;
                // The long-press marker fires if the finger stays down for the configured number
                // of seconds, converted here to milliseconds.
                mLongPressHandler.postDelayed(mLongPressRunnable, Constants.LONG_PRESS_DELAY_SECONDS * 1000L);

                mAtTheBottom = false;
                mAtTheTop = false;
                if (mAlertListView != null) {
                    if (mAlertListView.getChildAt(0) != null)
                    {
                        // At the top means the first adapter row is the first child and its top
                        // edge is not above the list, so it is fully visible.
                        mAtTheTop = ((mAlertListView.getFirstVisiblePosition() == 0) &&
                                (mAlertListView.getChildAt(0).getTop() >= 0));
                    }
                    if (mAlertListView.getAdapter() != null &&
                            mAlertListView.getChildAt(mAlertListView.getChildCount() - 1) != null)
                    {
                        // At the bottom means the last adapter row is visible and its bottom edge
                        // lies within the list's height.
                        mAtTheBottom =
                            ((mAlertListView.getLastVisiblePosition() ==
                            mAlertListView.getAdapter().getCount() - 1) &&
                            (mAlertListView.getChildAt(mAlertListView.getChildCount() - 1)
                                    .getBottom() <= mAlertListView.getHeight()));
                    }
                }

                // Disable right (alert) drawer open/close. Use left instead.
                if (mActivity != null) {
                    ((CameraListViewActivity) mActivity).getDrawerLayout()
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
                }
                // Locking the END drawer open during the touch keeps list gestures from closing
                // the alerts drawer; the lock is released on ACTION_UP.
                break;
            case MotionEvent.ACTION_UP :
                // Negative means the finger moved up. From down at 400 to up at 250 the distance
                // is -150, which passes the threshold and counts as a pull at the bottom.
                distance = event.getY() - mTouchStartY;
                mLongPressHandler.removeCallbacks(mLongPressRunnable);

                // Re-enable right (alert) drawer open/close.
                if (mActivity != null) {
                    ((CameraListViewActivity) mActivity).getDrawerLayout()
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                }
                break;
        }

        boolean isAboveThreshold = Math.abs(distance) > DRAG_TO_REFRESH_THRESHOLD;

        // isAboveThreshold is used to prevent a refresh when the list is being scrolled, but
        // the user hasn't lifted their finger off the screen
        if (isAboveThreshold && distance < 0 && mAtTheBottom) {
            Logger.d(TAG, "Refresh bottom");
            // A bottom pull loads the next page unless already on the last one, and marks the list
            // to start at row 0.
            if (mAlertEventController.getCurrentPage() != mAlertEventController.getTotalPages()) {
                mScrollToTop = true;
                readNextAlertsPage();
            }
        } else if (isAboveThreshold && distance > 0 && mAtTheTop) {
            Logger.d(TAG, "Refresh top");
            if (mAlertEventController.getCurrentPage() != 1) {
                mScrollToBottom = true;
            }
            // A top pull always requests the previous page, and marks the list to end on its last
            // row unless already on page 1.
            readPreviousAlertsPage();
        } else if (isAboveThreshold) {
            // A long drag that started away from both edges cancels any pending jump to an end.
            mScrollToTop = false;
            mScrollToBottom = false;
        }
        // Returning false lets the ListView still handle scrolling and item clicks for the same
        // events.
        return false;
    }

    private void playbackVideoClip(int position)
    {
        // The guard is set before any checks and is released when no dialog or player follows, or,
        // in the other cases, when the no-video dialog is answered, the player returns or the
        // alert dialog is dismissed.
        if (!mAlertPlaying)
        {
            mAlertPlaying = true;
            AlertAdapter aa = (AlertAdapter) mAlertListView.getAdapter();
            if (aa == null) {
                Logger.e(TAG, "AlertAdapter is null");
                mAlertPlaying = false;
            } else {
                final AlertEvent alertEvent = (AlertEvent) aa.getItem(position);
                if (alertEvent == null) {
                    Logger.e(TAG, "Alert Event is NULL");
                    mAlertPlaying = false;
                } else {
                    // A new alert is marked read locally first, so the redraw after the dialog or
                    // player shows it read, and the server update is sent without a completion
                    // handler.
                    if (alertEvent.getStatus().equalsIgnoreCase(AlertEvent.EVENT_STATUS_NEW)) {
                        // Set the status to read locally when the list cell is clicked.
                        alertEvent.setStatus(AlertEvent.EVENT_STATUS_READ);
                        // Update the status on the server
                        mAlertEventController.updateAlertInAccount(alertEvent, AlertEvent.EVENT_STATUS_READ, null);
                    }

                    // The inactive type is checked first, so such an alert shows the offline
                    // message even if it has a video URL.
                    if (alertEvent.getType().equals(AlertEvent.EVENT_TYPE_INACTIVE)) {
                        // Camera is offline; display information message
                        displayNoVideoMessage(R.string.information, R.string.noVideoOffline);
                    } else if (alertEvent.getVideoURL() == null || alertEvent.getVideoURL().isEmpty()) {
                        // A status outside these four leaves messageId at 0: no dialog is shown
                        // and the playback lock is released.
                        int messageId = 0;
                        // Without a video URL the event's own status picks the message: OK, LIMIT,
                        // ERROR and NOVIDEO each map to one string, compared without case.
                        String alertEventStatus = alertEvent.getEventStatus();

                        if (alertEventStatus.equalsIgnoreCase(AlertEvent.EVENT_STATUS_OK)) {
                            messageId = R.string.noVideoData;
                        } else if (alertEventStatus.equalsIgnoreCase(AlertEvent.EVENT_STATUS_LIMIT)) {
                            messageId = R.string.noVideoLimit;
                        } else if (alertEventStatus.equalsIgnoreCase(AlertEvent.EVENT_STATUS_ERROR)) {
                            messageId = R.string.noVideoCommError;
                        } else if (alertEventStatus.equalsIgnoreCase(AlertEvent.EVENT_STATUS_NOVIDEO)) {
                            messageId = R.string.noVideoNoVideo;
                        }
                        if (messageId != 0) {
                            displayNoVideoMessage(R.string.error, messageId);
                        } else {
                            mAlertPlaying = false;
                        }
                    } else {
                        // With a URL, an incomplete video needs the user's confirmation from a
                        // warning dialog, while any other status plays at once.
                        if (alertEvent.getEventStatus().equalsIgnoreCase(AlertEvent.EVENT_STATUS_INCOMPLETE)) {
                            // Video exists, but may not be complete.
                            displayIncompleteVideoMessage(alertEvent,
                                    R.string.warning, R.string.videoIncomplete);
                        } else {
                            playbackVideoClip(alertEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * A second launch is refused until onResume clears the flag. The intent carries the stream URL
     * and the UNINIT connection type in string form.
     */
    private void playbackVideoClip(final AlertEvent alertEvent)
    {
        if (!mInvokedPlayback) {
            mInvokedPlayback = true;
            Intent launch_video = new Intent(Constants.INTENT_LAUNCH_VIDEOPLAYER);
            launch_video.putExtra(Constants.EXTRA_STREAMING_URL, alertEvent.getVideoURL());
            launch_video.putExtra(Constants.EXTRA_CONNECTION_TYPE,
                    CameraController.ConnectionType.CONNECTION_TYPE_UNINIT.toString());
            startActivityForResult(launch_video, ALERTVIDEO_REQUEST);
        } else {
            Logger.d(TAG, "Already launched a video player.");
        }
    }

    /**
     * Confirming the warning starts playback of the same event; the playback guard stays set until
     * the player returns.
     */
    private void displayIncompleteVideoMessage(final AlertEvent alertEvent,
                                               int titleId, int messageId) {
        mAlertDialog = new CustomSingleOptionAlertDialog(mActivity, titleId, messageId,
            new Runnable() {
                @Override
                public void run() {
                    playbackVideoClip(alertEvent);
                }
            }).create();
            mAlertDialog.show();
    }

    /**
     * Answering the message redraws the rows, which shows any read status set just before, and
     * allows the next playback tap.
     */
    private void displayNoVideoMessage(int titleId, int messageId) {
        mAlertDialog = new CustomSingleOptionAlertDialog(mActivity, titleId, messageId,
            new Runnable() {
            @Override
            public void run() {
                updateAdapterInfo(null);
                mAlertPlaying = false;
            }
        }).create();
        mAlertDialog.show();
    }

    /**
     * Unlocking a locked alert asks for confirmation first, while locking happens at once. Each
     * path shows a progress dialog before calling the controller.
     */
    private void processLockAction(int position)
    {
        AlertAdapter aa = (AlertAdapter) mAlertListView.getAdapter();
        if (aa == null)
        {
            Logger.e(TAG, "AlertAdapter is null");
        }
        else
        {
            final AlertEvent alertEvent = (AlertEvent) aa.getItem(position);
            if (alertEvent.isLocked()) {
                mAlertDialog = new CustomYesNoAlertDialog(getActivity(),
                        R.string.unlockingMessage, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgressDialog(getResources().getString(R.string.updatingAlert));
                        mAlertEventController.updateAlertInAccount(alertEvent, false);
                    }
                }, null).create();
                mAlertDialog.show();
            }
            else
            {
                // A locked row cannot stay armed for deletion, so the delete button is hidden when
                // that row is locked.
                if (mDeletePosition == position) {
                    mDeletePosition = -1;
                }
                showProgressDialog(getResources().getString(R.string.updatingAlert));
                mAlertEventController.updateAlertInAccount(alertEvent, true);
            }
        }
    }

    private void processReadAllAction() {
        processAllAlertStatusAction(R.string.readAllMessage, AlertEvent.EVENT_STATUS_READ);
    }

    private void processDeleteAllAction() {
        processAllAlertStatusAction(R.string.deleteAllMessage, AlertEvent.EVENT_STATUS_DELETED);
    }

    /**
     * Shared by read-all and delete-all. Either answer to the dialog clears the shown flag, and
     * after the server replies the list is reloaded whatever the status code.
     */
    private void processAllAlertStatusAction(int dialogMessageId, final String newStatus) {
        if (! mReadDeleteShown) {
            mReadDeleteShown = true;
            mAlertDialog = new CustomYesNoAlertDialog(getActivity(),
                    dialogMessageId, new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(getResources().getString(R.string.updatingAlert));
                    mReadDeleteShown = false;
                    mAlertEventController.updateAllAlertsInAccount(newStatus, new GenericCompletionBlockHandler() {
                        @Override
                        public void processResponse(StatusBase status, Object obj) {
                            dismissProgressDialog();
                            if (status.getCode() != StemServerCommandDefns.kSuccess) {
                                Logger.e(TAG, "Alert status update status: " + status);
                            }
                            // After read-all the current page is re-read; any other new status
                            // reads page one instead.
                            if (newStatus == AlertEvent.EVENT_STATUS_READ) {
                                readCurrentAlertsPage();
                            } else {
                                readFirstAlertsPage();
                            }
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    mReadDeleteShown = false;
                }
            }).create();
            mAlertDialog.show();
        }
    }

    /**
     * Called from the delete button, which getView shows only on the armed row, so mDeletePosition
     * holds that row's index when the event is fetched here.
     */
    private void processDeleteAction() {
        AlertAdapter aa = (AlertAdapter) mAlertListView.getAdapter();
        if (aa == null)
        {
            Logger.e(TAG, "AlertAdapter is null");
        }
        else
        {
            final AlertEvent alertEvent = (AlertEvent) aa.getItem(mDeletePosition);
            mAlertDialog = new CustomYesNoAlertDialog(getActivity(),
                    R.string.deleteAlertMessage, new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.d(TAG, "Delete alert: " + alertEvent.getEventId());
                    showProgressDialog(getResources().getString(R.string.updatingAlert));
                    mAlertEventController.updateAlertInAccount(alertEvent, AlertEvent.EVENT_STATUS_DELETED,
                            new GenericCompletionBlockHandler()
                            {
                                @Override
                                public void processResponse(StatusBase status, Object obj)
                                {

                                    // On success the row is removed by mDeletePosition as it
                                    // stands when the response arrives, then the delete button is
                                    // cleared and the rows redrawn. On failure only the progress
                                    // dialog is closed and the status logged.
                                    if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                        mAlertEventList.remove(mDeletePosition);
                                        mDeletePosition = -1;
                                        updateAdapterInfo(null);
                                    } else {
                                        dismissProgressDialog();
                                        Logger.e(TAG, "Alert deletion status: " + status);
                                    }
                                }
                            }
                    );
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Cancelled, revert deletion button
                    mDeletePosition = -1;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAdapterInfo(null);
                        }
                    });
                }
            }).create();
            mAlertDialog.show();
        }
    }

    /**
     * Any scroll report clears both edge flags, so a drag that moved the list is not also taken as
     * a pull to load another page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        mAtTheTop = false;
        mAtTheBottom = false;
    }

    /**
     * Scroll state changes need no handling; the edge flags are reset in onScroll instead.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}
