/*
 * Shows the account's cameras as a scrolling list of rows, each with a thumbnail, status texts,
 * alarm icons and buttons for noise, motion or combined detection and for settings. The list's
 * adapter is refilled from MainCameraController's controllers by updateAdapterContents, and a
 * single row is redrawn in place by updateThumbnailView when its controller reports a command
 * starting or finishing. Detection buttons toggle triggers on one camera or on every accessible
 * camera that shares its SSID. The settings button swaps CameraSettingsFragment into the left
 * drawer, and a thumbnail's play icon starts the video player for a result. View updates are
 * posted to the list or to the activity's UI thread, so they run there whichever thread calls
 * these methods.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.CameraControllerSetCommandCallback;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.izon.IzonCommandUtils;
import com.synevia.izon.ui.camerasettings.CameraSettingsFragment;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

import java.util.ArrayList;

public class CamerasFragment extends Fragment
{
    /**
     * Per-instance log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Request code that onActivityResult matches to clear the playing flag once the video player
     * returns.
     */
    static final int VIDEO_REQUEST = 101;
    private ListView mCameraListView;
    /**
     * The same list the adapter was built on: ArrayAdapter keeps the list it is given, so clear
     * and addAll on the adapter change this list too. The detection dialog scans it for cameras on
     * a shared SSID.
     */
    private ArrayList<CameraController> mCameraControllers;
    /**
     * Set just before the video player is started and cleared when its result returns, so a second
     * tap on a play icon meanwhile starts no second player.
     */
    private boolean mVideoPlaying = false;
    /**
     * Kept in a field so the delayed drawer-opening runnable can hand the exact fragment it just
     * committed to the activity.
     */
    private CameraSettingsFragment mCameraSettingsFragment;

    public CamerasFragment()
    {
        Logger.d(TAG, "TEST: c'tor (CamerasFragment): " + this);
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);

        mCameraListView = (ListView)rootView.findViewById(R.id.cameras);
        // The adapter's constructor also assigns mCameraControllers, so the list exists before
        // anything reads it.
        mCameraListView.setAdapter(new CameraAdapter(getActivity()));
        // Cameras fetched before this view existed are shown too.
        updateAdapterContents(null);

        if (!SystemInfo.hasInternetConnection())
        {
            // The freshly inflated root is passed in because getView() still returns null until
            // onCreateView has returned.
            displayMessage(getString(R.string.noInternetConnection), rootView);
        }

        Logger.d(TAG, "TEST: onCreateView (CamerasFragment): " + this);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        Logger.d(TAG, "TEST: onDestory (CamerasFragment): " + this);
        // Clears the rows before the fragment itself is torn down.
        cleanup();
        super.onDestroy();
    }

    /**
     * Empties the adapter, and with it mCameraControllers, on the list's message queue rather than
     * at once. It does nothing if onCreateView never ran and the list was never created.
     */
    public void cleanup()
    {
        if (mCameraListView != null)
        {
            mCameraListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The unchecked cast holds because onCreateView only ever sets a CameraAdapter
                    // on this list.
                    ArrayAdapter<CameraController> aa = (ArrayAdapter<CameraController>)mCameraListView.getAdapter();
                    if (aa != null)
                    {
                        aa.clear();
                    }
                }});
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIDEO_REQUEST)
            mVideoPlaying = false;
    }

    /**
     * Replaces every row with the current contents of MainCameraController's list rather than
     * changing one entry. The clear, addAll and notify run together in a runnable posted to the
     * list, so the adapter is only changed on the UI thread.
     */
    public void updateAdapterContents(final CameraController cameraController)
    {
        if (mCameraListView != null)
        {
            mCameraListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ArrayAdapter<CameraController> aa = (ArrayAdapter<CameraController>)mCameraListView.getAdapter();
                    if (aa != null)
                    {
                        aa.clear();
                        aa.addAll(MainCameraController.getInstance().getCameraControllers());
                        aa.notifyDataSetChanged();
                    }
                }});
        }
    }

    /**
     * Redraws only the row bound to the given controller, and only while that row is on screen. A
     * controller that is scrolled off is left alone; it will be bound fresh by getView when it
     * scrolls back.
     */
    public void updateThumbnailView(final CameraController cameraController)
    {
        if (mCameraListView != null)
        {
            final ListView list = mCameraListView;
            // An empty list has no row to redraw, so nothing is posted.
            if (list.getCount() != 0)
            {
                mCameraListView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A fragment detached meanwhile, as when the activity is recreated, binds no rows.
                        if (getActivity() == null) return;
                        // Rows are matched by object identity between the first and last visible
                        // positions, and the loop stops at the first match.
                        int start = list.getFirstVisiblePosition();
                        boolean done = false;
                        for (int i = start, j = list.getLastVisiblePosition(); !done && i <= j; i++)
                        {
                            // Guards against the list having shrunk between posting and running,
                            // which would leave the visible range past the end.
                            if (i < list.getCount())
                            {
                                if (cameraController == list.getItemAtPosition(i))
                                {
                                    // Child views are numbered from the first visible row, so the
                                    // adapter position minus start gives the child index. For
                                    // example, position 7 with first visible position 5 is child
                                    // 2.
                                    View view = list.getChildAt(i - start);
                                    // Passing the existing child as convertView makes getView
                                    // rebind that same view in place. The returned view is not
                                    // needed because it is the one already on screen.
                                    list.getAdapter().getView(i, view, list);
                                    done = true;
                                }
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * A null view falls back to the fragment's own view. If neither is available, or the activity
     * is gone, the message is dropped.
     */
    public void displayMessage(final String msg, final View view)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    View theView = view;
                    if (theView == null)
                    {
                        theView = getView();
                    }

                    if (theView != null)
                    {
                        TextView textView = (TextView) theView.findViewById(R.id.text_list_view_message);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(msg);
                    }
                }
            });
        }
    }

    /**
     * INVISIBLE rather than GONE, so the message area keeps its space in the layout.
     */
    public void hideMessage()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView() != null)
                    {
                        TextView textView = (TextView) getView().findViewById(R.id.text_list_view_message);
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }


    /**
     * Rows are built entirely in getView, which is why the resource id passed to the superclass is
     * 0. Each bind re-registers callbacks and click listeners against the controller now shown in
     * the row, because ListView reuses row views for other positions.
     */
    class CameraAdapter extends ArrayAdapter<CameraController>
    {
        private Activity mActivity;

        public CameraAdapter(Activity activity)
        {
            // Hands a new list to ArrayAdapter and also stores it in the fragment's field, so both
            // refer to one backing list.
            super(activity, 0, mCameraControllers = new ArrayList<CameraController>());
            mActivity = activity;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when there is no recycled view to reuse; otherwise every
                // widget below is reset on the recycled one.
                view = inflater.inflate(R.layout.camera_row, null);
            }

            final CameraController cc = getItem(position);

            TextView title = (TextView)view.findViewById(R.id.camera_name);
            String location = cc.getCamera().getLocation();
            // The location is appended after a dash only when it is non-empty. For example, name
            // "Porch" with location "Front" shows "Porch - Front", and with location "" shows
            // "Porch".
            title.setText(cc.getCamera().getName() + ((location.equals("") ? "" : " - ") + location));

            final ProgressBar progressCamera = (ProgressBar)view.findViewById(R.id.progressCamera);
            // The spinner shows while the camera is not ready but is either reachable or busy
            // updating firmware. An unreachable camera that is not updating shows no spinner.
            progressCamera.setVisibility(!isCameraReady(cc) && (cc.isAccessible() || cc.isUpdatingFirmware()) ? View.VISIBLE : View.INVISIBLE);

            // Registered on every bind so the callbacks update this row's progress bar and then
            // redraw the row. The inner runnables are posted to mActivity because the controller
            // may report from another thread.
            cc.setSetCommandCallback(new CameraControllerSetCommandCallback()
            {
                @Override
                public void onStarted()
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressCamera.setVisibility(View.VISIBLE);
                            updateThumbnailView(cc);
                        }
                    });
                }

                @Override
                public void onCompleted()
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // After a command the spinner only hides if the camera is fully ready,
                            // using the same test that enables the buttons.
                            progressCamera.setVisibility(isCameraReady(cc) ? View.INVISIBLE : View.VISIBLE);
                            updateThumbnailView(cc);
                        }
                    });
                }
            });

            Button button = (Button)view.findViewById(R.id.btn_thumb_noise);
            // Each button's selected state mirrors the camera's current trigger. The combined
            // button counts as selected only when both audio and motion triggers are on, and
            // settings never shows as selected.
            buttonSetup(button, CameraFragmentListenerID.LISTENER_NOISE_DETECTION, cc.getCamera().isAudioTriggerEnabled(), cc);
            button = (Button)view.findViewById(R.id.btn_thumb_motion);
            buttonSetup(button, CameraFragmentListenerID.LISTENER_MOTION_DETECTION, cc.getCamera().isMotionTriggerEnabled(), cc);
            button = (Button)view.findViewById(R.id.btn_thumb_both);
            buttonSetup(button, CameraFragmentListenerID.LISTENER_BOTH, cc.getCamera().isAudioTriggerEnabled() && cc.getCamera().isMotionTriggerEnabled(), cc);
            button = (Button)view.findViewById(R.id.btn_thumb_settings);
            buttonSetup(button, CameraFragmentListenerID.LISTENER_SETTINGS, false, cc);

            ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
            // The position is stored on the view, though nothing in this class reads this tag
            // back; the play icon carries its own tag below.
            thumbnailView.setTag(position);

            TextView textView = (TextView) view.findViewById(R.id.thumbnailText);
            textView.setBackgroundColor(getResources().getColor(R.color.stem_gray_light));
            // Alpha 128 of 255 makes the gray background behind the overlay text about half
            // transparent.
            textView.getBackground().setAlpha(128);

            // A final copy is needed because the reconnect listener captures the text view.
            final TextView finalTextView = textView;
            Button reconnectButton = (Button) view.findViewById(R.id.btn_reconnect);
            // Hidden by default on every bind, and only made visible in the firmware-update branch
            // when debug is enabled.
            reconnectButton.setVisibility(View.INVISIBLE);
            reconnectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View view)
                {
                    reconnectAfterFirmwareUpdate(cc, finalTextView);
                }
            });

            TextView degradedText1 = (TextView) view.findViewById(R.id.degradedText1);
            // Both degraded-mode labels are reset here and are only shown again in the accessible
            // branch.
            degradedText1.setVisibility(View.INVISIBLE);
            TextView degradedText2 = (TextView) view.findViewById(R.id.degradedText2);
            degradedText2.setVisibility(View.INVISIBLE);

            TextView loadingText = (TextView) view.findViewById(R.id.loadingText);


            ImageView noiseAlarmIcon = (ImageView) view.findViewById(R.id.noise_alarm);
            ImageView motionAlarmIcon = (ImageView) view.findViewById(R.id.motion_alarm);
            ImageView manualAlarmIcon = (ImageView) view.findViewById(R.id.manual_alarm);
            // Alarm icons appear only when the MAC this controller checks alarms for matches its
            // camera. Otherwise all three are deactivated and hidden, so a recycled row shows none
            // of another camera's alarms.
            if (cc.getCheckForAlarmsMacAddress().equals(cc.getCamera().getMacAddress()))
            {
                noiseAlarmIcon.setVisibility(View.VISIBLE);
                motionAlarmIcon.setVisibility(View.VISIBLE);
                manualAlarmIcon.setVisibility(View.VISIBLE);

                String activeAlarm = cc.getActiveAlarm();
                // The alarm type string selects one icon: "motion", "audio" or "manual". An
                // unknown type is logged and lights all three, while a null or empty value lights
                // none.
                if(activeAlarm != null && !activeAlarm.isEmpty()) {
                    if(activeAlarm.equals("motion")) {
                        noiseAlarmIcon.setActivated(false);
                        motionAlarmIcon.setActivated(true);
                        manualAlarmIcon.setActivated(false);
                    } else if(activeAlarm.equals("audio")) {
                        noiseAlarmIcon.setActivated(true);
                        motionAlarmIcon.setActivated(false);
                        manualAlarmIcon.setActivated(false);
                    } else if(activeAlarm.equals("manual")) {
                        noiseAlarmIcon.setActivated(false);
                        motionAlarmIcon.setActivated(false);
                        manualAlarmIcon.setActivated(true);
                    } else {
                        Logger.e(TAG, "Received unknown alarm of type " + activeAlarm);
                        noiseAlarmIcon.setActivated(true);
                        motionAlarmIcon.setActivated(true);
                        manualAlarmIcon.setActivated(true);
                    }
                } else {
                    noiseAlarmIcon.setActivated(false);
                    motionAlarmIcon.setActivated(false);
                    manualAlarmIcon.setActivated(false);
                }

            }
            else
            {
                noiseAlarmIcon.setActivated(false);
                motionAlarmIcon.setActivated(false);
                manualAlarmIcon.setActivated(false);

                noiseAlarmIcon.setVisibility(View.INVISIBLE);
                motionAlarmIcon.setVisibility(View.INVISIBLE);
                manualAlarmIcon.setVisibility(View.INVISIBLE);
            }

            Point size = new Point();
            GradientDrawable border = (GradientDrawable) getResources().getDrawable(R.drawable.camera_cell_border);
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            Rect rect = new Rect();
            border.getPadding(rect);

            // The thumbnail fills the screen width less the cell border's left padding on both
            // sides, capped at 1280, at a 4:3 ratio. For example, a 1080-pixel-wide display with
            // 16 pixels of padding gives 1048 wide by 786 high.
            thumbnailView.getLayoutParams().width = Math.min(1280, size.x - rect.left * 2);
            thumbnailView.getLayoutParams().height = (int) (thumbnailView.getLayoutParams().width * (3.0 / 4.0));
            // The overlay text is given the same width so it lines up with the image.
            textView.getLayoutParams().width = thumbnailView.getLayoutParams().width;

            // Exactly one of three states is drawn: reachable, updating firmware, or unreachable.
            // Each branch sets the image, its alpha and the loading text, so a recycled row keeps
            // nothing from its previous camera.
            if (cc.isAccessible())
            {
                Bitmap bitmap = cc.getCamera().getThumbnailBitmap();
                if (bitmap != null)
                {
                    thumbnailView.setImageBitmap(bitmap);
                    int alpha = 255;
                    // A stale thumbnail is drawn at half opacity (128 of 255) as a visual cue; a
                    // fresh one is fully opaque.
                    if (cc.isThumbnailStale())
                        alpha = 128;
                    thumbnailView.setImageAlpha(alpha);
                    loadingText.setVisibility(View.INVISIBLE);
                } else {
                    // With no bitmap yet, a placeholder image is shown with the loading label over
                    // it.
                    thumbnailView.setImageResource(R.drawable.img_thumbnail);
                    thumbnailView.setImageAlpha(255);
                    loadingText.setVisibility(View.VISIBLE);
                }

                String accountId = Account.getInstance().getAccountId();
                // Debug mode is read from the current account's preferences. When it is on, the
                // overlay shows serial, URL and SSID on three tab-separated lines.
                if (GlobalVariables.getInstance().getAccountSharedPreferences(accountId).isDebugEnabled())
                {
                    String url = "Serial:\t\t" + cc.getCamera().getSerialNumber() + "\n";
                    url = url + "URL:\t\t" + cc.getPrimaryURL() + "\n";
                    url = url + "SSID:\t\t" + cc.getCamera().getSSID();
                    textView.setText(url);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }

                if (cc.getCamera().isDegradedMode())
                {
                    degradedText1.setVisibility(View.VISIBLE);
                    degradedText2.setVisibility(View.VISIBLE);
                }

                // Firmware V1 cameras are skipped. Once UIUtil.startFirmwareUpdate runs, its
                // runnable casts the host activity to CameraListViewActivity to close the left
                // drawer.
                if (cc.mustCheckForUpdate() && !cc.getCamera().isFirmwareV1())
                {
                    UIUtil.startFirmwareUpdate(getActivity(), mCameraListView, cc, true, new Runnable() {
                        @Override
                        public void run() {
                            ((CameraListViewActivity)getActivity()).closeDrawer(Gravity.START);
                        }
                    });
                }
            }
            else if (cc.isUpdatingFirmware())
            {
                textView.setVisibility(View.VISIBLE);
                String accountId = Account.getInstance().getAccountId();
                boolean isDebug = GlobalVariables.getInstance().getAccountSharedPreferences(accountId).isDebugEnabled();
                // The manual reconnect button is offered only in debug mode; otherwise
                // reconnection waits for the countdown in checkFirmwareUpdateStatus to reach zero.
                reconnectButton.setVisibility(isDebug ? View.VISIBLE : View.INVISIBLE);

                thumbnailView.setImageResource(R.drawable.img_thumbnail);
                thumbnailView.setImageAlpha(255);
                // Called on each bind, so the countdown text only changes when the row is redrawn,
                // and a finished countdown triggers the reconnect from here.
                checkFirmwareUpdateStatus(cc, finalTextView);
                loadingText.setVisibility(View.INVISIBLE);
            }
            else
            {
                thumbnailView.setImageResource(R.drawable.img_thumbnail);
                thumbnailView.setImageAlpha(255);
                TextView thumbnailTextView = (TextView)view.findViewById(R.id.thumbnailText);
                // Picks one of three messages: no internet connection; otherwise the upgrade text
                // if the camera's status is "Updating"; otherwise the plain inaccessible text.
                thumbnailTextView.setText(SystemInfo.hasInternetConnection() ? (cc.getCamera().getStatus().equals("Updating")) ? R.string.inaccessible_upgrade : R.string.inaccessible : R.string.noInternetConnection);
                thumbnailTextView.setVisibility(View.VISIBLE);

                Utils.showDialogForLinks(thumbnailTextView, getActivity());

                loadingText.setVisibility(View.INVISIBLE);
            }

            ProgressBar pbBar = (ProgressBar)view.findViewById(R.id.thumbnailProgressBar);
            // A reachable camera with no primary URL yet shows a spinner over its thumbnail. GONE
            // rather than INVISIBLE is used because the spinner is not meant to keep its space.
            pbBar.setVisibility(cc.isAccessible() && cc.getPrimaryURL() == null ? View.VISIBLE : View.GONE);

            ImageView playIconView = (ImageView)view.findViewById(R.id.playIconView);
            playIconView.setTag(position);

            // Playback is offered only for a reachable, non-degraded camera that has a URL and a
            // thumbnail and is not updating firmware.
            if (cc.isAccessible() && cc.getPrimaryURL() != null && !cc.getCamera().isDegradedMode() && cc.getCamera().getThumbnailBitmap() != null && !cc.isUpdatingFirmware())
            {
                playIconView.setVisibility(View.VISIBLE);
                playIconView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The controller is looked up again from the view's position tag when the
                        // icon is clicked rather than taken from the bind. Degraded mode and the
                        // URL are rechecked because they may have changed since the row was drawn.
                        CameraController cc = getItem((int)view.getTag());
                        if (!cc.getCamera().isDegradedMode())
                        {
                            Intent launch_video = new Intent(Constants.INTENT_LAUNCH_VIDEOPLAYER);
                            String stream_url = cc.getPrimaryURL();

                            if (stream_url != null && !stream_url.isEmpty()) {
                                CameraController.ConnectionType connectionType = getItem((int) view.getTag()).getPrimaryConnectionType();
                                // Use the HTTP streaming URL for P2P and proxy connections only when enabled in the settings
                                if (connectionType == CameraController.ConnectionType.CONNECTION_TYPE_P2P ||
                                        connectionType == CameraController.ConnectionType.CONNECTION_TYPE_PROXY) {
                                    String accountId = Account.getInstance().getAccountId();
                                    if (GlobalVariables.getInstance().getAccountSharedPreferences(accountId).isHttpStreamingEnabled()) {
                                        // For P2P or proxy connections with HTTP streaming enabled
                                        // in the account settings, an HLS playlist path is
                                        // appended to the base URL. Other connection types keep
                                        // the URL as it is.
                                        stream_url = stream_url.concat("/maxim/stream.m3u8");
                                    }
                                }

                                Logger.d(TAG, "Streaming URL is set to :" + stream_url);
                                launch_video.putExtra(Constants.EXTRA_STREAMING_URL, stream_url);
                                launch_video.putExtra(Constants.EXTRA_CONNECTION_TYPE, connectionType.toString());
                                launch_video.putExtra(Constants.EXTRA_CAMERA_MAC_ADDR, getItem((int) view.getTag()).getCamera().getMacAddress());
                                // The intent is still built on a repeated tap, but while a video
                                // is already playing no second activity is started.
                                if (!mVideoPlaying) {
                                    mVideoPlaying = true;
                                    startActivityForResult(launch_video, VIDEO_REQUEST);
                                    Logger.d(TAG, "Clicked thumbnail : " + getItem((int) view.getTag()).getCamera().getName());
                                }
                            } else {
                                Logger.e(TAG, "URL is null, cannot launch VideoPlayer");
                                Toast.makeText(view.getContext(),
                                        R.string.str_cannot_launch_video,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }});
            }
            else
            {
                playIconView.setVisibility(View.GONE);
                playIconView.setOnClickListener(null);
            }
            return view;
        }

        /**
         * Ready means four things together: the first state update is done, the camera is
         * reachable, no set command is pending and a thumbnail exists. It gates the buttons and
         * decides whether the row spinner is hidden.
         */
        private boolean isCameraReady(CameraController cc)
        {
            return !cc.isFirstStateUpdate() && cc.isAccessible() && !cc.isSetCommandPending() && cc.getCamera().getThumbnailBitmap() != null;
        }

        /**
         * Buttons stay unclickable and disabled until the camera is ready. During the first state
         * update they never show as selected, because the trigger flags may not be loaded yet. A
         * new listener is attached on every bind, so it always refers to the row's current
         * controller.
         */
        private void buttonSetup(Button button, CameraFragmentListenerID listenerID, boolean setSelected, CameraController cc)
        {
            boolean enable = isCameraReady(cc);
            button.setClickable(enable);
            button.setEnabled(enable);
            button.setSelected(setSelected && !cc.isFirstStateUpdate());
            button.setOnClickListener(new CameraFragmentListener(listenerID, cc));
        }
    }

    /**
     * Firmware updates are given 15 minutes from the camera's status time. The remaining time is
     * that status time minus the current GMT time, in seconds, plus 900, floored at 0. For
     * example, a status set 300 seconds ago gives -300 + 900 = 600 seconds, shown as 10 minutes
     * and 0 seconds. Once 15 minutes have passed the result is 0 and reconnection starts. Nothing
     * is done if the controller, camera or status date is null.
     */
    private void checkFirmwareUpdateStatus(CameraController cc, TextView textView)
    {
        if (cc != null && cc.getCamera() != null && cc.getCamera().getDateStatus() != null)
        {
            long differenceInTimes = (cc.getCamera().getDateStatus().getTime() - Utils.getDateGMT().getTime()) / 1000;
            long timeLeft = Math.max(0, differenceInTimes + (15 * 60));
            Logger.d(TAG, "XXX: , mac: " +  cc.getCamera().getMacAddress() + "seconds: " + timeLeft + "(" + cc.getCamera().getDateStatus() + " - " + Utils.getDateGMT() + ")");

            if (timeLeft == 0)
            {
                reconnectAfterFirmwareUpdate(cc, textView);
            } else {
                String computedTime = String.format(getString(R.string.mins_and_secs), timeLeft / 60, timeLeft % 60);
                // The localized template carries a @@@TIME@@@ placeholder that is swapped for the
                // formatted minutes and seconds.
                String timerString = getString(R.string.firmware_countdown_timer).replace("@@@TIME@@@", computedTime);
                textView.setText(timerString);
            }
        }
    }

    /**
     * The overlay is made visible before the reconnect is requested, and then shows the
     * reconnecting text.
     */
    private void reconnectAfterFirmwareUpdate(CameraController cc, TextView textView)
    {
        textView.setVisibility(View.VISIBLE);
        cc.reconnectAfterFirmwareUpgrade();
        textView.setText(R.string.reconnecting);
    }

    /**
     * Identifies which row button a listener serves. The three detection IDs share the dialog
     * path, while the settings ID opens the settings drawer.
     */
    enum CameraFragmentListenerID
    {
        LISTENER_MOTION_DETECTION,
        LISTENER_NOISE_DETECTION,
        LISTENER_BOTH,
        LISTENER_SETTINGS
    }

    /**
     * One listener is created per button on each bind. The controller it holds is the camera whose
     * button was pressed, and it is also the reference camera for the shared-SSID choice.
     */
    class CameraFragmentListener implements View.OnClickListener
    {
        private CameraFragmentListenerID mId;
        private CameraController mCameraController;

        public CameraFragmentListener(CameraFragmentListenerID id, CameraController cameraController)
        {
            mId = id;
            mCameraController = cameraController;
        }

        @Override
        public void onClick(View v)
        {
            switch(mId)
            {
                case LISTENER_NOISE_DETECTION:
                case LISTENER_MOTION_DETECTION:
                case LISTENER_BOTH:
                {
                    final Button button = (Button) v;
                    Logger.d(TAG, "Clicked "+ mId + " detection");
                    showDetectionDialog(button, mId);
                    break;
                }
                case LISTENER_SETTINGS:
                {
                    // The fragment is put into the left drawer's container and added to the back
                    // stack, so going back restores the previous drawer contents.
                    mCameraSettingsFragment = CameraSettingsFragment.newInstance(CameraSettingsFragment.InvocationLocation.INVOKED_FROM_CAMERA_FRAGMENT, mCameraController.getCamera().getMacAddress());
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.left_drawer, mCameraSettingsFragment, "CameraSettingsFragment");
                    ft.addToBackStack("CameraSettingsFragment");
                    ft.commit();
                    // Runs the commit at once, so the settings fragment is attached before the
                    // drawer is asked to open with it.
                    getFragmentManager().executePendingTransactions();
                    Handler handler = new Handler();
                    final long delay = 250;
                    // The drawer is opened 250 ms later, again casting the host activity to
                    // CameraListViewActivity.
                    handler.postDelayed(new Runnable()
                    {
                        public void run() {
                            ((CameraListViewActivity)getActivity()).openDrawer(Gravity.START, true, mCameraSettingsFragment);
                        }}, delay);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * A command is sent only when the requested state differs from the camera's current motion
         * trigger. The current ROI threshold, converted to the slider scale and back, and the
         * current motion region are sent with the new flag.
         */
        private void processMotionDetectionAction(CameraController cc, boolean enable)
        {
            if (enable != cc.getCamera().isMotionTriggerEnabled())
            {
                cc.setMotionDetectionParameters(enable, IzonCommandUtils.convertSliderValueToRoiThreshold(IzonCommandUtils.convertRoiThresholdToSliderValue(cc.getCamera().getROIThreshold())), cc.getCamera().getMotionRegion(), new GenericCompletionBlockHandler()
                {
                    @Override
                    public void processResponse(StatusBase status, Object value)
                    {
                        processResponseCommon(status, getString(R.string.couldNotSetMotion));
                    }
                });
            }
        }

        /**
         * Same as the motion case, but for the audio trigger, sending the current noise threshold
         * converted through the slider scale and back.
         */
        private void processNoiseDetectionAction(CameraController cc, boolean enable)
        {
            if (enable != cc.getCamera().isAudioTriggerEnabled())
            {
                cc.setNoiseDetectionParameters(enable, IzonCommandUtils.convertSliderValueToNoiseThreshold(IzonCommandUtils.convertNoiseThresholdToSliderValue(cc.getCamera().getAudioThreshold())), new GenericCompletionBlockHandler()
                {
                    @Override
                    public void processResponse(StatusBase status, Object value)
                    {
                        processResponseCommon(status, "Could not set noise detection parameters");
                    }
                });
            }
        }

        /**
         * Each trigger is changed separately and only if it differs from the target. For example,
         * with the target on, audio on and motion off, only a motion command is sent.
         */
        private void processNoiseAndMotionDetectionAction(CameraController cc, boolean enable)
        {
            if (enable != cc.getCamera().isAudioTriggerEnabled())
            {
                cc.setNoiseDetectionParameters(enable, IzonCommandUtils.convertSliderValueToNoiseThreshold(IzonCommandUtils.convertNoiseThresholdToSliderValue(cc.getCamera().getAudioThreshold())), new GenericCompletionBlockHandler()
                {
                    @Override
                    public void processResponse(StatusBase status, Object value)
                    {
                        processResponseCommon(status, "Could not set noise detection parameters");
                    }
                });
            }
            if (enable != cc.getCamera().isMotionTriggerEnabled())
            {
                cc.setMotionDetectionParameters(enable, IzonCommandUtils.convertSliderValueToRoiThreshold(IzonCommandUtils.convertRoiThresholdToSliderValue(cc.getCamera().getROIThreshold())), cc.getCamera().getMotionRegion(), new GenericCompletionBlockHandler()
                {
                    @Override
                    public void processResponse(StatusBase status, Object value)
                    {
                        processResponseCommon(status, "Could not set motion detection parameters");
                    }
                });
            }
        }

        /**
         * A status code of 0 counts as success and redraws the row of the camera whose button was
         * pressed; any other code is only logged.
         */
        private void processResponseCommon(StatusBase status, String msg)
        {
            if (status.getCode() == 0)
            {
                updateThumbnailView(mCameraController);
            }
            else
            {
                Logger.e(TAG, msg);
            }
        }

        /**
         * Counts the reachable cameras whose SSID matches the pressed camera's, the pressed camera
         * included if it is reachable. With two or more, a dialog asks whether to apply the change
         * to one camera or to all of them. Otherwise the change goes straight to this camera as
         * choice 0.
         */
        private void showDetectionDialog(final Button v, CameraFragmentListenerID id)
        {
            final CameraController originalCC = mCameraController;

            int numOnSSID = 0;
            for (CameraController cc : mCameraControllers)
            {
                if (cc.getCamera().getSSID().equals(originalCC.getCamera().getSSID()) && cc.isAccessible())
                {
                    numOnSSID++;
                }
            }

            if (numOnSSID > 1)
            {
                String detectionTitle = "";
                switch (id) {
                    case LISTENER_MOTION_DETECTION:
                        // The button's selected state, which mirrors the trigger, decides whether
                        // the title offers to disable or to enable detection.
                        if (v.isSelected()) {
                            detectionTitle = getString(R.string.disableMotionDetection);
                        } else {
                            detectionTitle = getString(R.string.enableMotionDetection);
                        }
                        break;
                    case LISTENER_NOISE_DETECTION:
                        if (v.isSelected()) {
                            detectionTitle = getString(R.string.disableNoiseDetection);
                        } else {
                            detectionTitle = getString(R.string.enableNoiseDetection);
                        }
                        break;
                    case LISTENER_BOTH:
                        if (v.isSelected()) {
                            detectionTitle = getString(R.string.disableAllDetection);
                        } else {
                            detectionTitle = getString(R.string.enableAllDetection);
                        }
                        break;
                }
                // The order of the options matters: item index 0 means this camera only and index
                // 1 means all cameras, matching the which values setDetection checks.
                final String[] options = new String[]{getString(R.string.one_camera), getString(R.string.all_cameras)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The localized title is a format string that takes the SSID.
                String title = String.format(detectionTitle, mCameraController.getCamera().getSSID());
                builder.setTitle(title);
                // The dialog cannot be dismissed by back or an outside tap; only an item or Cancel
                // closes it, and Cancel changes nothing.
                builder.setCancelable(false);
                builder.setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setDetection(originalCC, which);
                    }});

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                setDetection(originalCC, 0);
            }
        }

        /**
         * The target state is the opposite of the pressed camera's current state. For the combined
         * button, the target is on unless both triggers are already on. For example, audio on and
         * motion off gives a target of on.
         */
        private void setDetection(CameraController originalCC, int which)
        {
            // if current state on then off
            boolean enable = true;
            switch (mId) {
                case LISTENER_MOTION_DETECTION:
                    enable = !originalCC.getCamera().isMotionTriggerEnabled();
                    break;
                case LISTENER_NOISE_DETECTION:
                    enable = !originalCC.getCamera().isAudioTriggerEnabled();
                    break;
                case LISTENER_BOTH:
                    enable = !(originalCC.getCamera().isAudioTriggerEnabled() && originalCC.getCamera().isMotionTriggerEnabled());
                    break;
            }

            if (which == 0)
            {
                switch (mId) {
                    case LISTENER_MOTION_DETECTION:
                        processMotionDetectionAction(mCameraController, enable);
                        break;
                    case LISTENER_NOISE_DETECTION:
                        processNoiseDetectionAction(mCameraController, enable);
                        break;
                    case LISTENER_BOTH:
                        processNoiseAndMotionDetectionAction(mCameraController, enable);
                        break;
                }
            }
            else if (which == 1)
            {
                // Every matching camera gets the same target, taken from the pressed camera, so
                // the group ends up uniform. Cameras still in their first state update or not
                // reachable are skipped, and cameras already in the target state send nothing
                // because of the checks in the process methods.
                for (CameraController cc : mCameraControllers)
                {
                    if (cc.getCamera().getSSID().equals(originalCC.getCamera().getSSID()) && cc.isAccessible() && !cc.isFirstStateUpdate())
                    {
                        switch (mId) {
                            case LISTENER_MOTION_DETECTION:
                                processMotionDetectionAction(cc, enable);
                                break;
                            case LISTENER_NOISE_DETECTION:
                                processNoiseDetectionAction(cc, enable);
                                break;
                            case LISTENER_BOTH:
                                processNoiseAndMotionDetectionAction(cc, enable);
                                break;
                        }
                    }
                }
            }
        }
    }
}
