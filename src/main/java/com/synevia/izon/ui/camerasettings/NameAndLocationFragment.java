package com.synevia.izon.ui.camerasettings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * Name and location settings for cameras
 */
public class NameAndLocationFragment extends Fragment {

    // Constants
    private final String TAG = this.getClass().getSimpleName();

    // Vars
    private ProgressDialog mProgressDialog;
    /**
     * The controller can disappear while the screen is open; a null get() at creation skips
     * filling in the form.
     */
    private WeakReference<CameraController> mCameraControllerWeak;

    public NameAndLocationFragment() {}


    /**
     * Creates an instance of this fragment as well as any parameters that need to
     * be passed to it.
     *
     * @param macAddress MAC address of the camera whose name and location are edited.
     * @return Reference to a new instance of this fragment.
     */
    public static NameAndLocationFragment newInstance(String macAddress) {
        // The MAC address goes in the arguments bundle, which Android keeps when it recreates the
        // fragment.
        NameAndLocationFragment nalf = new NameAndLocationFragment();
        Bundle args = new Bundle();
        args.putString(CameraSettingsFragment.ARG_MAC_ADDRESS, macAddress);
        nalf.setArguments(args);
        return nalf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate xml associated with fragment
        final View rootView = inflater.inflate(R.layout.fragment_camera_settings_name, container, false);

        // Set controller for camera
        mCameraControllerWeak = new WeakReference<CameraController>(MainCameraController.getInstance().getCameraController(getArguments().getString(CameraSettingsFragment.ARG_MAC_ADDRESS)));

        // Fill in controls with appropriate name and location
        if (mCameraControllerWeak.get() != null) {
            // Name edit text field
            final EditText nameEditText = (EditText)rootView.findViewById(R.id.settings_name_text);
            // The title and name field start from the camera's current name.
            final String origName = mCameraControllerWeak.get().getCamera().getName();
            nameEditText.setText(origName);

            // Location edit text field
            final EditText locEditText = (EditText)rootView.findViewById(R.id.settings_location_text);
            String location = mCameraControllerWeak.get().getCamera().getLocation();
            locEditText.setText(location);

            // Save button
            Button saveBtn = (Button)rootView.findViewById(R.id.settings_name_save_btn);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // Hide keyboard first
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before any spinner or dialog appears.
                    if(getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    // Held for the callbacks below, which may run after the weak reference is cleared.
                    final CameraController cameraController = mCameraControllerWeak.get();
                    // Check to see if workflow was interrupted by LHD connection change
                    if (!UIUtil.isStaleLHDView(getActivity(), cameraController, v)) {
                        // Get name from edit text field
                        String name = nameEditText.getText().toString();
                        // The camera gets the URL-encoded name, while the server gets this raw
                        // text.
                        final String unencodedName = name; // keep unencoded for later when submitting to stemserver for saving
                        // A blank or whitespace-only name skips encoding and leads to the
                        // settingCameraNameNull dialog.
                        if (name != null && !name.trim().equals("")) {
                            // URLEncoder writes spaces as "+"; a typed "+" is already "%2B", so
                            // the replace affects only spaces, e.g. "Front Door" becomes
                            // "Front%20Door".
                            try {
                                // Replace + characters with %20
                                name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
                            } catch (UnsupportedEncodingException e) { name = null; }
                        }
                        // An encoding failure leaves name null, which takes the same path as an
                        // empty name.
                        final String errorTag = getResources().getString(R.string.error);
                        final String errorMsg = getResources().getString(R.string.settingCameraNameError);
                        String errorMsgNull = getResources().getString(R.string.settingCameraNameNull);
                        // Make sure encoded name is not empty
                        if (name != null && !name.trim().equals("")) {
                            // Get ready to display waiting spinner
                            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.settingCameraName), true);

                            // Encoded name had better not be null
                            final String encodedName = name;

                            // Update camera name through the camera controller first
                            boolean commandStatus = cameraController.setCameraName(encodedName,
                                    new GenericCompletionBlockHandler() {
                                        // The server is updated only after the camera accepts the
                                        // new name, with status code 0.
                                        @Override
                                        public void processResponse(StatusBase status, Object value) {
                                            // Make sure that camera naming command returned properly
                                            if (status.getCode() == 0) {
                                                // Form new description from Location field
                                                String description = locEditText.getText().toString();

                                                // Make description not-null if it is currently null
                                                if (description == null || description.trim().equals("")) {
                                                    // A literal placeholder, so the location part of the
                                                    // description is never empty.
                                                    description = Camera.NULL_DESCRIPTION_SUBSTRING;
                                                }

                                                // Append current camera use to description; the description
                                                // consists of both the location and use concatenated together.
                                                description += Camera.DESCRIPTION_DELIMITER + cameraController.getCamera().getUse();

                                                // Update stemserver with new name and description
                                                final String finalDescription = description;
                                                // The description sent is location, ";" and the
                                                // camera use, e.g. "Kitchen;" followed by the use,
                                                // or "(null);" followed by the use when blank.
                                                boolean descriptionCommandStatus = StemServerCommands.getInstance().setCameraNameAndDescription(cameraController.getCamera(),
                                                        unencodedName,
                                                        description,
                                                        new GenericCompletionBlockHandler() {
                                                            @Override
                                                            public void processResponse(StatusBase status, Object value) {
                                                                // 20103 is the only status treated as success here;
                                                                // any other code shows the error dialog.
                                                                if (status.getCode() == StemServerCommandDefns.kSuccess) {
                                                                    // Dismiss waiting spinner
                                                                    mProgressDialog.dismiss();

                                                                    // Update camera description with new description
                                                                    cameraController.getCamera().setDescription(finalDescription);

                                                                    // Go BACK to previous fragment, done setting name
                                                                    if (getActivity() != null) {
                                                                        // Posting runs the pop on the view's UI thread; the
                                                                        // activity is checked again because the fragment may
                                                                        // detach before it runs.
                                                                        rootView.post(new Runnable() {
                                                                            public void run() {
                                                                                if (getActivity() != null) {
                                                                                    getActivity().getFragmentManager().popBackStackImmediate();
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                                else {
                                                                    handleErrorCondition(status, errorTag, errorMsg, rootView);
                                                                }
                                                            }
                                                        });

                                                // Handle potential direct error
                                                if (!descriptionCommandStatus) {
                                                    // A false return means the command was not issued,
                                                    // so no callback will come; report it directly.
                                                    handleErrorCondition(new StatusBase(CommManagerStatus.COMM_MANAGER_IS_NULL, "", TAG), errorTag, errorMsg, rootView);
                                                }
                                            }
                                            else {
                                                handleErrorCondition(status, errorTag, errorMsg, rootView);
                                            }
                                        }
                            });

                            // Handle potential direct error
                            if (!commandStatus) {
                                // Same direct-error handling for the camera name command.
                                handleErrorCondition(new StatusBase(CommManagerStatus.COMM_MANAGER_IS_NULL, "", TAG), errorTag, errorMsg, rootView);
                            }
                        }
                        else {
                            if (getActivity() != null) {
                                // Display error
                                CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(getActivity(), errorTag, errorMsgNull, null);
                                // No spinner was shown on this path, so handleErrorCondition,
                                // which dismisses it, is not used.
                                dialog.showDialog(rootView);
                            }
                        }
                    }
                }
            });

            // Set action bar title
            getActivity().getActionBar().setTitle(origName);
        }

        return rootView;
    }

    /**
     * Error handler for calls to set camera name and description.
     *
     * @param status Status base object returned to us originally.
     * @param errorTag Alert dialog error tag string.
     * @param errorMsg Alert dialog error message string.
     * @param view View used to show the alert dialog.
     */
    private void handleErrorCondition(StatusBase status, String errorTag, String errorMsg, View view) {
        // Dismiss waiting spinner
        mProgressDialog.dismiss();
        // Display error
        if (getActivity() != null) {
            // Appends the status text after a blank line so the cause is visible to the user.
            CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(getActivity(), errorTag, errorMsg + "\n\n" + status, null);
            dialog.showDialog(view);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Hide keyboard
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            // With no focused view there is no window token, so the keyboard hide is skipped.
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }
}
