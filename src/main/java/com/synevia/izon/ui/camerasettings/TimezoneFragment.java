/*
 * Lets the user pick a timezone for one camera and saves it in two steps: first to the server,
 * then to the camera device itself. onViewCreated looks up the camera controller by the MAC
 * address given to newInstance, fills a spinner with display-form zone names and preselects the
 * camera's current zone. onItemSelected keeps the choice in mSelectedTimezone, and the save
 * button's onClick sends it back in camera form, starting the device update inside the server
 * callback. A progress dialog stays up until success pops the fragment off the back stack or
 * handleErrorCondition shows the error.
 */
package com.synevia.izon.ui.camerasettings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This fragment sends selected timezone to the camera (server side) and update to the ipcamera module (device side)
 *
 */
public class TimezoneFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Weak so the fragment does not keep the controller alive; each use must check get() for null.
	 */
	private WeakReference<CameraController> mCameraControllerWeak;
	/**
	 * Zone in display form with spaces, e.g. "America/New York"; set from the camera when the view
	 * is created and replaced on each spinner pick.
	 */
	private String mSelectedTimezone;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Stores the MAC address in the arguments, where onViewCreated reads it to find the camera
	 * controller.
	 */
	public static TimezoneFragment newInstance(String macAddress) {
		TimezoneFragment tzf = new TimezoneFragment();
		Bundle args = new Bundle();
		args.putString(CameraSettingsFragment.ARG_MAC_ADDRESS, macAddress);
		tzf.setArguments(args);
		return tzf;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_camera_settings_timezone, container, false);

        return rootView;
    }

    public void onViewCreated(final View view, Bundle savedInstanceState) {
    	super.onViewCreated(view,  savedInstanceState);
        // If no controller is found for this MAC address, the block below is skipped and the
        // screen gets no listeners.
        mCameraControllerWeak = new WeakReference<CameraController>(MainCameraController.getInstance().getCameraController(getArguments().getString(CameraSettingsFragment.ARG_MAC_ADDRESS)));

		if (mCameraControllerWeak.get() != null) {
        	// Prepare the spinner to show a list of timezones
        	Spinner spinner = (Spinner) view.findViewById(R.id.timezoneSpinner);
        	
        	// Change the camera reported timezone in the form ...region_zone... to ...region zone...
        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>(SystemInfo.sTimeZoneSubstitutionMap.keySet()));
        	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	
        	spinner.setAdapter(dataAdapter);
        	
        	// Current timezone is selected
    		mSelectedTimezone = mCameraControllerWeak.get().getCamera().getTimeZone().replace('_', ' ');
    		// Arrays.binarySearch gives a meaningful index only if the key array is in ascending
    		// order and contains the zone; otherwise it returns a negative value. The false
    		// argument selects without animation.
    		spinner.setSelection(Arrays.binarySearch(SystemInfo.sTimeZoneSubstitutionMap.keySet().toArray(), mSelectedTimezone), false);
    		
    		// mSelectedTimezone already holds the camera's current zone here, so saving without a
    		// new pick resends that zone.
    		spinner.setOnItemSelectedListener(this);
    		
    		((Button) view.findViewById(R.id.settings_timezone_save_btn)).setOnClickListener(this);
			
    		getActivity().getActionBar().setTitle(mCameraControllerWeak.get().getCamera().getName());
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		// Items are the map's keys, so the stored value is in display form with spaces.
		mSelectedTimezone = (String)parent.getItemAtPosition(pos);
		
		Logger.d(TAG, "Selected timezone: " + mSelectedTimezone);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}
	
	@Override
	public void onClick(final View view) {
		// Held for the server's callback, which may run after the weak reference is cleared.
		final CameraController cameraController = mCameraControllerWeak.get();
		// Goes on only when UIUtil.isStaleLHDView returns false for this activity, controller and
		// view.
		if (!UIUtil.isStaleLHDView(getActivity(), cameraController, view)){
			mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.settingTimezone), true);
			
			// Display form back to camera form, e.g. "America/New York" becomes
			// "America/New_York".
			final String timeZoneToSend = mSelectedTimezone.replace(' ', '_');
			// Read now while attached, so the callbacks, which may run after the fragment
			// detaches, need no resource lookup.
			final String errorTag = getResources().getString(R.string.error);
			final String errorMsg = getResources().getString(R.string.settingTimezoneError);
			boolean commandStatus = StemServerCommands.getInstance().setTimeZone(cameraController.getCamera(), timeZoneToSend, new GenericCompletionBlockHandler() {

				@Override
				public void processResponse(StatusBase status, Object rsp) {
		
					if (status.getCode() == StemServerCommandDefns.kSuccess) {
						// Runs only after the server reported kSuccess; pushes the same zone
						// string to the device, where a status code of 0 means success.
						boolean commandStatus = cameraController.setCameraTimezone(timeZoneToSend, new GenericCompletionBlockHandler() {
							@Override
							public void processResponse(StatusBase status, Object rsp) {
								if (status.getCode() == 0) {
									mProgressDialog.dismiss();
									if (getActivity() != null) { // Only pop the back stack while still attached
										// The back stack is popped in a Runnable posted to the
										// view, which checks again that the fragment is still
										// attached when it runs.
										view.post(new Runnable() {
											@Override
											public void run() {
												if (getActivity() != null) {
													getActivity().getFragmentManager().popBackStackImmediate();
												}
											}
										});
									}
								} else {
									handleErrorCondition(status, errorTag, errorMsg, view);
								}
							}
						});
						
						if (!commandStatus) {
							// A false return means the command was not sent, so a
							// COMM_MANAGER_IS_NULL status is built to report it through the same
							// error path.
							handleErrorCondition(new StatusBase(CommManagerStatus.COMM_MANAGER_IS_NULL, "", TAG), errorTag, errorMsg, view);
						}
					} else {
						handleErrorCondition(status, errorTag, errorMsg, view);
					}
				}
			});
			
			if (!commandStatus) {
				handleErrorCondition(new StatusBase(CommManagerStatus.COMM_MANAGER_IS_NULL, "", TAG), errorTag, errorMsg, view);
			}
		}
	}
	
	/**
	 * Shared failure path: always dismisses the progress dialog, then shows the message, a blank
	 * line and the status text, but only while the fragment is attached.
	 */
	private void handleErrorCondition(StatusBase status, String errorTag, String errorMsg, View view) {
		mProgressDialog.dismiss();
		if (getActivity() != null) {
			new CustomSingleOptionAlertDialog(getActivity(), errorTag, errorMsg + "\n\n" + status, null).showDialog(view);
		}
	}
}
