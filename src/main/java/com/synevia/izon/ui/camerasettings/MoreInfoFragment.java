/*
 * Shows a fixed ten-row list of read-only details about one camera, found by the MAC address
 * passed through newInstance. onViewCreated copies the camera's values into fields once, binds
 * MoreInfoAdapter to the list, and asks the controller for a fresh Wi-Fi signal strength. The
 * adapter reads those fields by row position, so after the list is shown only mWifiStrength
 * changes: the poll callback writes it and then posts a list refresh. onPause sets mCancelPolling
 * so that a late poll result is dropped, and onViewCreated clears it again.
 */
package com.synevia.izon.ui.camerasettings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;

public class MoreInfoFragment extends Fragment {

    private CameraController mCameraController;
    private ListView mMoreInfoList;
    private MoreInfoAdapter mMoreInfoAdapter;

    private String mName;
    private String mMacAddress;
    private String mSSID;
    private String mPrimaryURL;
    private String mSerialNumber;
    private String mFirmware;
    private String mTimeZone;
    private boolean mRemoteAccessEnabled;
    private boolean mIVUploaderEnabled;
    /**
     * Starts at the camera's stored strength; while it equals Camera.WIFI_SIGNAL_STRENGTH_UNINIT,
     * row 9 shows a spinner instead of a number.
     */
    private int mWifiStrength;
    /**
     * Set true by onPause and false again in onViewCreated; a poll result that arrives while it is
     * true leaves mWifiStrength and the list untouched.
     */
    private boolean mCancelPolling;

    /**
     * Stores the MAC address in the arguments under CameraSettingsFragment.ARG_MAC_ADDRESS, which
     * onViewCreated reads back to look up the controller.
     */
    public static MoreInfoFragment newInstance(String macAddress) {

        MoreInfoFragment mif = new MoreInfoFragment();
        Bundle args = new Bundle();
        args.putString(CameraSettingsFragment.ARG_MAC_ADDRESS, macAddress);
        mif.setArguments(args);
        return mif;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(R.layout.fragment_camera_settings_more_info, container, false);
        // Kept in a field so onViewCreated can attach the adapter and the poll callback can reach
        // that adapter later.
        mMoreInfoList = (ListView) rootView.findViewById(R.id.camera_settings_more_info_list);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Cleared here because the same fragment can get a new view after onPause has set it to
        // true.
        mCancelPolling = false;
        // Get hold of the CameraController for this Camera, if available
        mCameraController = MainCameraController.getInstance()
                .getCameraController(getArguments().getString(CameraSettingsFragment.ARG_MAC_ADDRESS));

        // With no controller for this address, the list gets no adapter and stays empty, and no
        // poll is started.
        if (mCameraController != null) {

            Camera camera = mCameraController.getCamera();
            mName = camera.getName();
            mMacAddress = camera.getMacAddress();
            mSSID = camera.getSSID();
            mPrimaryURL = mCameraController.getPrimaryURL();
            mSerialNumber = camera.getSerialNumber();
            mFirmware = camera.getFirmwareVersion();
            mTimeZone = camera.getTimeZone();
            mRemoteAccessEnabled = camera.isRemoteAccessEnabled();
            mIVUploaderEnabled = camera.isIVUploaderEnabled();
            mWifiStrength = camera.getWiFiSignalStrength();

            mMoreInfoAdapter = new MoreInfoAdapter(getActivity());
            mMoreInfoList.setAdapter(mMoreInfoAdapter);

            getActivity().getActionBar().setTitle(mName);

            // Poll the Wi-Fi signal strength asynchronously and refresh the list when it arrives
            mCameraController.pollWifiSignalStrength(new GenericCompletionBlockHandler() {

                @Override
                public void processResponse(StatusBase status, Object response) {

                    // A non-zero status code or a cancelled poll keeps the last strength; on
                    // success the response must be an Integer, because it is cast and unboxed.
                    if (status.getCode() == 0 && !mCancelPolling) {
                        mWifiStrength = (Integer) response;
                        // View.post runs the refresh on the UI thread, which is where the adapter
                        // must be notified.
                        view.post(new Runnable() {
                            @Override
                            public void run() {

                                // Takes the adapter from the list rather than from
                                // mMoreInfoAdapter, and skips the refresh if the list has none.
                                BaseAdapter ba = (BaseAdapter) mMoreInfoList.getAdapter();
                                if (ba != null) {
                                    ba.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        mCancelPolling = true;
    }

    @Override
    public void onDestroy() {

        // Drops the reference so the destroyed fragment no longer holds the controller.
        mCameraController = null;
        super.onDestroy();
    }

    /**
     * Maps each of the ten row positions to one title resource and one of the fragment's captured
     * values; rows are inflated from camera_settings_more_info_row.
     */
    class MoreInfoAdapter extends BaseAdapter {

        private Activity mActivity;

        public MoreInfoAdapter(Activity activity) {

            mActivity = activity;
        }

        @Override
        public int getCount() {

            // Must match the switch cases in getView, positions 0 to 9; any extra row would get no
            // title or value from the switch.
            return 10;
        }

        @Override
        public Object getItem(int position) {

            // Items are just their positions, because getView takes row content from the
            // fragment's fields.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            TextView title;
            TextView value;
            ProgressBar progressBar;

            // A recycled row is reused as is; only a missing row is inflated, with no parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.camera_settings_more_info_row, null);
            }

            title = (TextView) v.findViewById(R.id.more_info_cell_title);
            value = (TextView) v.findViewById(R.id.more_info_cell_value);

            // Progress bar is hidden unless the Wi-Fi strength is still unknown
            progressBar = (ProgressBar) v.findViewById(R.id.progressMoreInfo);
            // Reset on every call because a recycled row may still show the spinner left from row
            // 9.
            progressBar.setVisibility(View.INVISIBLE);

            switch (position) {
                case 0:
                    title.setText(R.string.name);
                    value.setText(mName);
                    break;
                case 1:
                    title.setText(R.string.macAddress);
                    value.setText(mMacAddress);
                    break;
                case 2:
                    title.setText(R.string.ssid);
                    value.setText(mSSID);
                    break;
                case 3:
                    title.setText(R.string.primaryURL);
                    value.setText(mPrimaryURL);
                    break;
                case 4:
                    title.setText(R.string.serialNumber);
                    value.setText(mSerialNumber);
                    break;
                case 5:
                    title.setText(R.string.firmware);
                    value.setText(mFirmware);
                    break;
                case 6:
                    title.setText(R.string.time_zone);
                    value.setText(mTimeZone);
                    break;
                case 7:
                    title.setText(R.string.remoteAccess);
                    // Booleans are shown as the enabled or disabled string resources, not as raw
                    // true or false.
                    value.setText(mRemoteAccessEnabled ? R.string.enabled : R.string.disabled);
                    break;
                case 8:
                    title.setText(R.string.videoUploads);
                    value.setText(mIVUploaderEnabled ? R.string.enabled : R.string.disabled);
                    break;
                case 9:
                    title.setText(R.string.wifiSignalStrength);
                    // Example: if the camera had no stored strength when the screen opened, this
                    // row shows an empty value with a spinner until the poll callback stores a
                    // number and refreshes the list.
                    if (mWifiStrength == Camera.WIFI_SIGNAL_STRENGTH_UNINIT) {
                        progressBar.setVisibility(View.VISIBLE);
                        value.setText("");
                    } else {
                        value.setText(String.valueOf(mWifiStrength));
                    }
                    break;
            }

            return v;
        }
    }
}
