/*
 * Lets the user choose which part of a camera's picture triggers motion detection and sends that
 * choice to the camera. onViewCreated finds the controller by the MAC address from newInstance and
 * gives MotionRegionView a scaled copy of the camera thumbnail together with the camera's current
 * region. It then wires the Default, Revert and Save buttons and touch handling to that view. Save
 * sends the view's region with the camera's existing ROI threshold through
 * setMotionDetectionParameters while a progress dialog is shown. Only on a zero status is the
 * region committed in the view and a success dialog shown; otherwise an error dialog shows the
 * status.
 */
package com.synevia.izon.ui.camerasettings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.izon.IzonCommandsDefns;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;

public class MotionRegionFragment extends Fragment {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    private CameraController mCameraController;
    private MotionRegionView mMotionRegionView;

    /**
     * Shown when a save starts and dismissed by the save callback whatever the status.
     */
    private ProgressDialog mProgressDialog;

    public static MotionRegionFragment newInstance(String macAddress) {

        MotionRegionFragment mrf = new MotionRegionFragment();
        Bundle args = new Bundle();
        args.putString(CameraSettingsFragment.ARG_MAC_ADDRESS, macAddress);
        mrf.setArguments(args);
        return mrf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(R.layout.fragment_motion_region_selection, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Get hold of the CameraController for this Camera, if available
        mCameraController = MainCameraController.getInstance()
                .getCameraController(getArguments().getString(CameraSettingsFragment.ARG_MAC_ADDRESS));

        // Without a controller, or further down without a thumbnail, no listeners are set, so the
        // buttons and the region view do nothing.
        if (mCameraController != null) {

            Logger.d(TAG, "X1 dim: " + getResources().getDimension(R.dimen
                    .drawer_layout_overlap));

            // Round the size down to a multiple of 40 pixels
            int dim = (int) (getResources().getDimension(R.dimen.drawer_layout_overlap) /
                    IzonCommandsDefns.kNumberOfMotionDetectionColumns) * IzonCommandsDefns.kNumberOfMotionDetectionColumns;
            mMotionRegionView = (MotionRegionView) view.findViewById(R.id.view_motion_region);

            Bitmap bmp = mCameraController.getCamera().getThumbnailBitmap();
            if (bmp != null) {
                // Besides the scaled bitmap, the view receives the thumbnail's real width and
                // height and the region stored on the Camera.
                mMotionRegionView
                        .setCameraParameters(Bitmap
                                        .createScaledBitmap(bmp, dim, dim * 3 / 4, true),
                                bmp.getWidth(),
                                bmp.getHeight(), mCameraController.getCamera().getMotionRegion());

                // Set click listener on "Default" and "Revert" buttons
                Button defButton = (Button) view.findViewById(R.id.btn_motion_region_default);
                defButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Changes only the region held by the view; nothing reaches the camera
                        // until Save is pressed.
                        mMotionRegionView.setDefaultMotionRegion();
                    }
                });

                Button revButton = (Button) view.findViewById(R.id.btn_motion_region_revert);
                revButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mMotionRegionView.revertMotionRegion();
                    }
                });

                Button saveButton = (Button) view.findViewById(R.id.btn_motion_region_save);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // When UIUtil.isStaleLHDView returns true for this activity, controller
                        // and button, the save is skipped and no dialog appears.
                        if (!UIUtil.isStaleLHDView(getActivity(), mCameraController, v)) {

                            // Save the motion region in the camera
                            Logger.d(TAG, "Motion region to save: " + mMotionRegionView
                                    .getMotionRegion());

                            // Indeterminate dialog with an empty title, kept in a field so the
                            // asynchronous callback can dismiss it.
                            mProgressDialog =
                                    ProgressDialog.show(getActivity(), "", getResources()
                                            .getString(R.string.settingMotionRegion), true);

                            // Resend the camera's current motion detection threshold
                            mCameraController.setMotionDetectionParameters(true, mCameraController
                                    .getCamera().getROIThreshold(), mMotionRegionView
                                    .getMotionRegion(), new GenericCompletionBlockHandler() {

                                @Override
                                public void processResponse(StatusBase status, Object response) {

                                    // Dismissed before the status check, so the dialog closes on
                                    // both success and failure.
                                    mProgressDialog.dismiss();

                                    if (status.getCode() == 0) {
                                        // Update the motion region in UI
                                        view.post(new Runnable() {
                                            // Posted to the UI thread; on failure this runnable is
                                            // never posted, so saveMotionRegion is not called.
                                            @Override
                                            public void run() {

                                                // Commit the motion region selected
                                                mMotionRegionView.saveMotionRegion();

                                                // Show success dialog
                                                if (getActivity() != null) {
                                                    // Reached only when getActivity is non-null, so a
                                                    // fragment that was detached before the response
                                                    // arrived shows no dialog.
                                                    CustomSingleOptionAlertDialog customAlertDialog =
                                                            new CustomSingleOptionAlertDialog(
                                                                    getActivity(), getResources()
                                                                    .getString(R.string.success),
                                                                    getResources().getString(R
                                                                            .string
                                                                            .settingMotionUpdated),
                                                                    null);
                                                    customAlertDialog.showDialog(view);
                                                }
                                            }
                                        });

                                    } else {
                                        // Show error dialog
                                        if (getActivity() != null) {
                                            // The message is the error resource text, a blank
                                            // line, and then the status object's string form.
                                            new CustomSingleOptionAlertDialog(
                                                    getActivity()
                                                    , getResources()
                                                    .getString(R.string.error)
                                                    , getResources()
                                                    .getString(R.string.settingMotionRegionError)
                                                    + "\n\n" + status
                                                    , null).showDialog(view);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

                // Set up only when a thumbnail exists, like the button listeners above; returning
                // true keeps the whole gesture in the region view.
                mMotionRegionView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Tell delegate view parent to ignore sliding gestures
                        mMotionRegionView.getParent().requestDisallowInterceptTouchEvent(true);

                        // We process the touch event
                        mMotionRegionView.processTouchAction(event);

                        // and consume it
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {

        // Drops the controller reference on destroy; a pending save callback does not read this
        // field.
        mCameraController = null;
        super.onDestroy();
    }
}
