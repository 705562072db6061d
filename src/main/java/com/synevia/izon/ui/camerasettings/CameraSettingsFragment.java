/*
 * Shows and edits the settings of one camera as a list inside the activity's left drawer, with the
 * camera's controller found by the address argument and held through a weak reference. The adapter
 * works out the row layout from the camera's motion and audio trigger flags, and attaches click or
 * slider listeners that send commands through the controller. Each command shows a progress dialog
 * and routes its completion, or a failed send, into processResponseCommon, which refreshes the
 * list through updateAdapterContents. State-update broadcasts also refresh the list, but only
 * while the drawer is open and the broadcast names this fragment's camera.
 */
package com.synevia.izon.ui.camerasettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.izon.IzonCommandUtils;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.RemoveCameraAction;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

import java.lang.ref.WeakReference;

/**
 * Every cast of getActivity() to CameraListViewActivity assumes that activity hosts this fragment.
 */
public class CameraSettingsFragment extends Fragment {
	public final static String FRAGMENT_TAG = "CameraSettingsFragment";

	/**
	 * The same key names the extra read from INTENT_CAMERA_STATE_UPDATE broadcasts, so the
	 * receiver can match a broadcast to this fragment's camera.
	 */
	public static final String ARG_MAC_ADDRESS = "macAddress";

	/**
	 * Key for the InvocationLocation argument; its value decides what happens after a camera is
	 * removed.
	 */
	private static String ARG_INVOCATION = "invocation";

	// Enum's
	public enum InvocationLocation {
		/**
		 * From the camera fragment, a finished removal closes the drawer; from the account
		 * fragment, it pops the back stack.
		 */
		INVOKED_FROM_CAMERA_FRAGMENT, INVOKED_FROM_ACCOUNT_FRAGMENT
	}

	// Broadcast receiver
	private CameraSettingsBroadcastReceiver mBroadcastReceiver;

	private final String TAG = getClass().getSimpleName();

	private ListView mCameraSettingsList;
	private AlertDialog mAlertDialog;

	/**
	 * Stays at -1 until getCount first runs, then holds the last computed row count; it is reset
	 * each time the view is created.
	 */
	private int mPrevCellCount = -1;

	private CameraSettingsAdapter mCameraSettingsAdapter;

	/**
	 * Set when the night mode row is bound, and used both to preselect the IR dialog choice and to
	 * skip sending an unchanged mode.
	 */
	private int mPrevIRLEDMode;

	private InvocationLocation mInvokedFrom;

	// Weak reference to the camera controller.
	private WeakReference<CameraController> mCameraControllerWeak;

	/**
	 * Set and cleared within each branch of processCheckForAlarms.
	 */
	private boolean mCheckForAlarmsShowing = false;

	/**
	 * Lets only one motion or noise detection command be in flight; cleared by the completion
	 * handler, or right away when the send fails.
	 */
	private boolean mDetectionFlagBeingSet;

	/**
	 * True from the remove click until a removal callback runs; while set, list refreshes are
	 * skipped and onStop dismisses the removal dialog.
	 */
	private boolean mBeingRemoved;

	/**
	 * Set by forceQuitFragment, and overwritten by every abortUserAction check with its stale-view
	 * result.
	 */
	private boolean mForcedQuit;

	public static CameraSettingsFragment newInstance(final InvocationLocation invokedFrom,
			final String macAddress) {
		// The host must create the fragment through this factory, because onViewCreated reads both
		// arguments without checking for them.
		CameraSettingsFragment csf = new CameraSettingsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_INVOCATION, invokedFrom);
		args.putString(ARG_MAC_ADDRESS, macAddress);
		csf.setArguments(args);
		return csf;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_camera_settings, container, false);

		mCameraSettingsList = (ListView) rootView.findViewById(R.id.camera_settings_list);

		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Logger.d(TAG, "TEST: onViewCreated (CameraSettingsFragement): " + this);
		super.onViewCreated(view, savedInstanceState);

		mInvokedFrom = (InvocationLocation) getArguments().getSerializable(ARG_INVOCATION);

		mPrevCellCount = -1;

		// The controller is looked up again on each view creation; the weak reference keeps the
		// fragment from holding it alive.
		mCameraControllerWeak = new WeakReference<CameraController>(
				    MainCameraController.getInstance().getCameraController(getArguments().getString(ARG_MAC_ADDRESS)));

		mCameraSettingsAdapter = new CameraSettingsAdapter(getActivity());
		mCameraSettingsList.setAdapter(mCameraSettingsAdapter);
		updateActionBarTitle();

		// Initialize the broadcast receiver for CAMERA_STATE_UPDATE messages.
		mBroadcastReceiver = new CameraSettingsBroadcastReceiver();
	}

	@Override
	public void onStart() {
		super.onStart();

		// When the precondition fails the drawer is closed, but the receiver is still registered,
		// so the unregister in onStop stays paired with it.
		if (!UIUtil.isLHDPreConditionSatisfied(mCameraControllerWeak.get())) {
			forceQuitFragment();
		}

		// Register broadcast receiver for update notifications
		if (mBroadcastReceiver != null) {
			Logger.d(TAG, "Registering broadcast receiver: " + mBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
			    new IntentFilter(Constants.INTENT_CAMERA_STATE_UPDATE));
		}
	}

	@Override
	public void onStop() {
		Logger.d(TAG, "TEST: onStop (CameraSettingsFragement): " + this);
		super.onStop();

		// Unregister receiver
		if (mBroadcastReceiver != null) {
			Logger.d(TAG, "Unregistering broadcast receiver: " + mBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		}

		// A settings dialog left open is dismissed here so it does not outlive the visible
		// fragment.
		if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
			Logger.d(TAG, "TEST: Dismissing CSV dialog.");
			mAlertDialog.dismiss();
		}

		// The removal dialog is dismissed only while a removal is in progress.
		if (mBeingRemoved) {
			RemoveCameraAction.dismissDialog();
		}
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "TEST: onDestory (CameraSettingsFragement): " + this);
		// The receiver is created only in onViewCreated, so once it is null any later onStart or
		// onStop skips registration.
		mBroadcastReceiver = null;
		mAlertDialog = null;
		super.onDestroy();
	}

	public boolean isForcedQuit() {
		return mForcedQuit;
	}

	/**
	 * Processes camera state update broadcasts
	 */
	class CameraSettingsBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The controller is looked up from the broadcast's own address extra, which may belong to
		 * another camera; updateAdapterContents discards broadcasts for other cameras.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Logger.d(TAG, "Received broadcast for camera: " + intent.getStringExtra(ARG_MAC_ADDRESS) +
			    ", visible: " + isVisible());
			updateAdapterContents(MainCameraController.getInstance().
							getCameraController(intent.getStringExtra(ARG_MAC_ADDRESS)));
		}
	}

	/**
	 * Updates the adapter with new data
	 */
	public void updateAdapterContents(final CameraController cameraController) {
		// Refreshes happen only when the host drawer exists and is open at the start edge;
		// otherwise the broadcast is only logged.
		if ((getActivity() != null)
				&& ((CameraListViewActivity) getActivity()).getDrawerLayout() != null
				&& ((CameraListViewActivity) getActivity()).getDrawerLayout()
				.isDrawerOpen(Gravity.START)) {

			// Both cameras and their addresses must be present, and the addresses equal; a missing
			// controller, camera or address on either side means the broadcast is ignored.
			if (cameraController != null && cameraController.getCamera() != null
					&& cameraController.getCamera().getMacAddress() != null
					&& mCameraControllerWeak.get() != null
					&& mCameraControllerWeak.get().getCamera() != null
					&& mCameraControllerWeak.get().getCamera().getMacAddress() != null
					&& cameraController.getCamera().getMacAddress().equals(
					    mCameraControllerWeak.get().getCamera().getMacAddress())) {

				// Refreshing is skipped while a removal is running, so the list is not rebuilt
				// from a camera that is being removed.
				if (!mBeingRemoved && mCameraSettingsList != null && getActivity() != null) {
					// Posted to the list view, so the notify and the title update run on its UI
					// thread after the current work finishes.
					mCameraSettingsList.post(new Runnable() {
						public void run() {
							final BaseAdapter ba = (BaseAdapter) mCameraSettingsList.getAdapter();
							if (ba != null) {
								ba.notifyDataSetChanged();
							}

							updateActionBarTitle();
						}
					});
				}
			} else {
				Logger.d(TAG, "Ignoring broadcast.");
			}
		} else {
			Logger.d(TAG, "Ignoring broadcast since the drawer is not open.");
		}
	}

	public void updateActionBarTitle() {
		// The title is set only when the drawer is open and the camera name is known; otherwise
		// the current title stays.
		if ((getActivity() != null)
				&& ((CameraListViewActivity) getActivity()).getDrawerLayout()
				.isDrawerOpen(Gravity.START)
				&& mCameraControllerWeak.get() != null
				&& mCameraControllerWeak.get().getCamera() != null
				&& mCameraControllerWeak.get().getCamera().getName() != null
				&& getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(mCameraControllerWeak.get().getCamera().getName());
		}
	}

	private boolean abortUserAction(View view) {
		// The stale-view result is stored in mForcedQuit, so a blocked action also shows as a
		// forced quit through isForcedQuit.
		mForcedQuit = UIUtil.isStaleLHDView(getActivity(), mCameraControllerWeak.get(), view);

		return mForcedQuit;
	}

	private void replaceFragment(final Fragment newFragment) {
		// The new screen replaces this one inside the left drawer and goes onto the back stack, so
		// Back returns to this list.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.left_drawer, newFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void forceQuitFragment() {
		// Marks the forced quit before closing the drawer, so isForcedQuit reports it even when no
		// activity is attached.
		mForcedQuit = true;

		Logger.d(TAG, "TEST: Force quitting " + CameraSettingsFragment.class.getSimpleName() + ".");

		if (getActivity() != null) {
			((CameraListViewActivity) getActivity()).closeDrawer(Gravity.START);
		}
	}

	/**
	 * The tapped view stays disabled until the dialog ends; Cancel or an unchanged choice enables
	 * it again, and a changed mode leaves that to processResponseCommon.
	 */
	private void presentIRModeSelectionOptions(final View view) {
		if (view != null) {
			view.setEnabled(false);
		}

		// Passing no item listener lets the radio choice change without acting; only Save reads
		// the checked position.
		mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.irModeOptions)
		    .setSingleChoiceItems(getResources().getStringArray(R.array.ir_modes), mPrevIRLEDMode, null)
		    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, final int which) {
				    dialog.dismiss();
				    // The checked position is used directly as the mode number. For example, with
				    // mPrevIRLEDMode 0, choosing item 2 sends mode 2, while choosing item 0 only
				    // enables the view again.
				    int newIRLEDMode = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				    if (newIRLEDMode != mPrevIRLEDMode) {
					    processIRModeAction(newIRLEDMode, view);
				    } else {
					    if (view != null) {
						    view.setEnabled(true);
					    }
				    }
			    }
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, final int which) {
				    dialog.dismiss();

				    if (view != null) {
					    view.setEnabled(true);
				    }
			    }
		    }).create();
		// With the dialog not cancelable, one of the two buttons always runs and enables the view
		// again.
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}

	/**
	 * One instance per row or button; mId selects the action in onClick.
	 */
	class CameraSettingsListener implements View.OnClickListener {
		private CameraSettingsListenerID mId;

		public CameraSettingsListener(final CameraSettingsListenerID id) {
			mId = id;
		}

		public void onClick(final View v) {
			// Return if the user action should be aborted for any reason.
			if (abortUserAction(v)) {
				return;
			}

			switch (mId) {
			case LISTENER_MOTION_DETECTION:
				// A second tap while a detection command is pending is dropped.
				if (!mDetectionFlagBeingSet) {
					mDetectionFlagBeingSet = true;
					// Toggles the trigger and keeps the current sensitivity; the threshold is
					// turned into a slider value here and back into a threshold inside
					// processMotionDetectionAction.
					processMotionDetectionAction(
							!mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled(),
							IzonCommandUtils.convertRoiThresholdToSliderValue(
									mCameraControllerWeak.get().getCamera().getROIThreshold()),
									mCameraControllerWeak.get().getCamera().getMotionRegion(),
									v);
				}
				break;
			case LISTENER_NOISE_DETECTION:
				if (!mDetectionFlagBeingSet) {
					mDetectionFlagBeingSet = true;
					processNoiseDetectionAction(!mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled(),
							IzonCommandUtils.convertNoiseThresholdToSliderValue(mCameraControllerWeak.get().getCamera()
									.getAudioThreshold()), v);
				}
				break;
			case LISTENER_MORE_INFORMATION:
				replaceFragment(MoreInfoFragment.newInstance(mCameraControllerWeak.get().getCamera().getMacAddress()));
				break;
			case LISTENER_REMOVE_CAMERA:
				// Set before the removal starts, so broadcasts that arrive during it do not
				// refresh the list.
				mBeingRemoved = true;

				RemoveCameraAction.processRemoveCameraAction(getActivity(), mCameraSettingsList, mCameraControllerWeak
						.get(),
						false, new GenericCompletionBlockHandler() {
							@Override
							public void processResponse(final StatusBase status, final Object value) {
								// The completion handler picks the exit path from where the
								// fragment was opened, then clears mBeingRemoved.
								switch (mInvokedFrom) {
								case INVOKED_FROM_CAMERA_FRAGMENT:
									forceQuitFragment();
									break;
								case INVOKED_FROM_ACCOUNT_FRAGMENT:
									if (getActivity() != null) {
										getActivity().getFragmentManager().popBackStackImmediate();
									}
									break;
								default:
									Logger.e(TAG, "Should not get here.");
									break;
								}

								mBeingRemoved = false;
							}
						}, new Runnable() {
							@Override
							public void run() {
								// The second callback only clears the removal flag and leaves the
								// fragment where it is.
								mBeingRemoved = false;
							}
						});
				break;
			case LISTENER_LED_MODE:
				processLEDModeAction(!mCameraControllerWeak.get().getCamera().isLEDEnabled(), v);
				break;
			case LISTENER_FLIP_MODE:
				processFlipModeAction(!mCameraControllerWeak.get().getCamera().isFlipVEnabled(), v);
				break;
			case LISTENER_IR_MODE:
				// The IR mode is not sent here; the dialog sends it only after Save with a
				// different choice.
				presentIRModeSelectionOptions(v);
				break;
			case LISTENER_CHECK_FOR_ALARMS:
				processCheckForAlarms(v);
				break;
			case LISTENER_FIRMWARE_VERSION:
				// The runnable closes the drawer once the firmware update flow calls it.
				UIUtil.startFirmwareUpdate(getActivity(), mCameraSettingsList, mCameraControllerWeak.get(),
						false, new Runnable() {
							@Override
							public void run() {
								forceQuitFragment();
							}
						});
				break;
			case LISTENER_NAME_AND_LOCATION:
				replaceFragment(NameAndLocationFragment.newInstance(mCameraControllerWeak.get().getCamera().getMacAddress()));
				break;
			case LISTENER_MOTION_REGION:
				replaceFragment(MotionRegionFragment.newInstance(mCameraControllerWeak.get().getCamera().getMacAddress()));
				break;
			case LISTENER_TIMEZONE:
				replaceFragment(TimezoneFragment.newInstance(mCameraControllerWeak.get().getCamera().getMacAddress()));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends a sensitivity change only when the drag ends; onProgressChanged does nothing, so
	 * intermediate values are never sent.
	 */
	class CameraSensitivityListener implements SeekBar.OnSeekBarChangeListener {
		private CameraSettingsListenerID mId;
		private int mProgressValue;

		public CameraSensitivityListener(final CameraSettingsListenerID id) {
			mId = id;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Ignore
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Remembers the starting value, so an aborted drag can put the slider back.
			mProgressValue = seekBar.getProgress();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			Logger.d(TAG, "In progressBar stop.");

			if (abortUserAction(mCameraSettingsList)) {
				// The listener is detached while the old value is restored, so the restore raises
				// no callbacks, and then a fresh listener with the same id is attached.
				seekBar.setOnSeekBarChangeListener(null);
				seekBar.setProgress(mProgressValue);
				seekBar.setOnSeekBarChangeListener(new CameraSensitivityListener(mId));
			} else {
				switch (mId) {
				case LISTENER_MOTION_SENSITIVITY: // Motion Sensitivity
					if (!mDetectionFlagBeingSet) {
						mDetectionFlagBeingSet = true;
						// A slider change always sends the trigger as enabled, together with the
						// new slider value and the camera's current motion region.
						processMotionDetectionAction(true, seekBar.getProgress(),
								mCameraControllerWeak.get().getCamera().getMotionRegion(), seekBar);
					}
					break;
				case LISTENER_NOISE_SENSITIVITY: // Noise Sensitivity
					if (!mDetectionFlagBeingSet) {
						mDetectionFlagBeingSet = true;
						processNoiseDetectionAction(true, seekBar.getProgress(), seekBar);
					}
					break;
				default:
					Logger.e(TAG, "Should NOT get here.");
				}
			}
		}
	}

	class CameraSettingsAdapter extends BaseAdapter {
		private Activity mActivity;

		public CameraSettingsAdapter(final Activity activity) {
			mActivity = activity;
		}

		/**
		 * Counts the extra rows the trigger flags add: motion only gives 3 (region row, slider,
		 * divider), audio only gives 2 (slider, divider), and both give 3 + 2 - 1 = 4, because
		 * they share one divider.
		 */
		private int getOffset() {
			return ((mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled()) ? 3 : 0) +
					((mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled()) ? 2 : 0) -
					(((mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled())
							&& (mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled())) ? 1 : 0);
		}

		/**
		 * For example, with both triggers on (offset 4), positions 1, 5 and 11 (4 + 7) are
		 * dividers; with neither on, the dividers are 1 and 7.
		 */
		private boolean isDivider(final int position) {
			boolean result = true;

			if ((1 == position) ||
					((mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled()) &&
							(mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled()) &&
							(5 == position)) ||
							((mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled()) &&
									!(mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled()) &&
									(4 == position)) ||
									(!(mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled()) &&
											(mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled()) && (3 == position)) ||
											(getOffset() + 7 == position)) {
				result = true;
			} else if (getOffset() + ((mCameraControllerWeak.get().getCamera().isIzonView()) ? 1 : 0) + 10 == position) {
				result = true;
			} else {
				result = false;
			}

			return result;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		public int getCount() {
			// Rows are 12 fixed rows plus one on an izon view plus the offset. For example, both
			// triggers on with no izon view gives 12 + 0 + 4 = 16 rows, and no camera gives 0.
			mPrevCellCount =
					((mCameraControllerWeak.get() == null) || (mCameraControllerWeak.get().getCamera() == null)) ? 0 :
						    10 + ((mCameraControllerWeak.get().getCamera().isIzonView()) ? 1 : 0) + 2 + getOffset();

			return mPrevCellCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (!UIUtil.isLHDPreConditionSatisfied(mCameraControllerWeak.get())) {
				return null;
			}

			// The divider test runs before the layout choice, so a divider position never gets a
			// row layout.
			final boolean divider = isDivider(position);

			final boolean noiseEnabled = mCameraControllerWeak.get().getCamera().isAudioTriggerEnabled();
			final boolean motionEnabled = mCameraControllerWeak.get().getCamera().isMotionTriggerEnabled();

			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Position 0 is the header with the two trigger toggle buttons; positions from offset
			// + 7 on use the row-with-button layout.
			if (position == 0) {
				view = inflater.inflate(R.layout.camera_settings_header, null);
			} else if (divider) {
				view = inflater.inflate(R.layout.camera_settings_divider, null);
			} else if (position < getOffset() + 7) {
				int newPosition = position;

				if (motionEnabled) {
					if (2 == newPosition) {
						view = inflater.inflate(R.layout.camera_settings_row, null);
					} else if (3 == newPosition) {
						view = inflater.inflate(R.layout.camera_settings_slider, null);
					}

					// With motion on, positions 2 and 3 (region row, motion slider) are handled
					// above; the shift puts the next entry, the noise slider, at local position 2.
					newPosition -= 2;
				}

				if (noiseEnabled) {
					if (2 == newPosition) {
						view = inflater.inflate(R.layout.camera_settings_slider, null);
					}

					--newPosition;
				}

				if (motionEnabled || noiseEnabled) {
					--newPosition;
				}

				// After the shifts, local positions 2 to 6 are the five plain rows: name,
				// firmware, time zone, more information and remove camera.
				if ((newPosition >= 2) && (newPosition < 7)) {
					view = inflater.inflate(R.layout.camera_settings_row, null);
				}
			} else {
				view = inflater.inflate(R.layout.camera_settings_row_button, null);
			}

			// No need to set anything for dividers
			if (!(divider)) {
				// Binding repeats the same position shifts as the layout choice above, so every
				// title and listener lands on the view that was inflated for it.
				if (position == 0) {

					Button motionBtn = (Button) view.findViewById(R.id.btn_motion);
					Button noiseBtn = (Button) view.findViewById(R.id.btn_noise);

					motionBtn.setSelected(motionEnabled);
					noiseBtn.setSelected(noiseEnabled);

					motionBtn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_MOTION_DETECTION));
					noiseBtn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_NOISE_DETECTION));
				} else if (position < getOffset() + 7) {
					int newPosition = position;

					TextView title;

					if (motionEnabled) {
						if (2 == newPosition) {
							title = (TextView) view.findViewById(R.id.settings_cell_title);
							title.setText(getString(R.string.motion_region));

							view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_MOTION_REGION));
						} else if (3 == newPosition) {
							title = (TextView) view.findViewById(R.id.slider_title);
							title.setText(getString(R.string.motion_sensitivity));

							final SeekBar seekBar = (SeekBar) view.findViewById(R.id.slider);

							// The slider shows the camera's stored threshold in slider units, the
							// same conversion the motion toggle uses before it sends.
							seekBar.setProgress(IzonCommandUtils.convertRoiThresholdToSliderValue(
									mCameraControllerWeak.get().getCamera().getROIThreshold()));

							seekBar.setOnSeekBarChangeListener(new CameraSensitivityListener(CameraSettingsListenerID.LISTENER_MOTION_SENSITIVITY));

							seekBar.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(final View v, final MotionEvent event) {
									// Stops the list and its parents from taking a horizontal drag
									// as a scroll; returning false still lets the slider handle
									// the touch.
									seekBar.getParent().requestDisallowInterceptTouchEvent(true);
									return false;
								}
							});
						}

						newPosition -= 2;
					}

					if (noiseEnabled) {
						if (2 == newPosition) {
							title = (TextView) view.findViewById(R.id.slider_title);
							title.setText(getString(R.string.noise_sensitivity));

							final SeekBar seekBar = (SeekBar) view.findViewById(R.id.slider);

							seekBar.setProgress(IzonCommandUtils.convertNoiseThresholdToSliderValue(
									mCameraControllerWeak.get().getCamera().getAudioThreshold()));

							seekBar.setOnSeekBarChangeListener(new CameraSensitivityListener(CameraSettingsListenerID.LISTENER_NOISE_SENSITIVITY));

							seekBar.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(final View v, final MotionEvent event) {
									seekBar.getParent().requestDisallowInterceptTouchEvent(true);
									return false;
								}
							});
						}

						--newPosition;
					}

					if (motionEnabled || noiseEnabled) {
						--newPosition;
					}

					// Uses the same local numbering as the layout step: 2 name, 3 firmware, 4 time
					// zone, 5 more information, 6 remove camera.
					title = (TextView) view.findViewById(R.id.settings_cell_title);

					if (2 == newPosition) {
						title.setText(R.string.name);
						view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_NAME_AND_LOCATION));
					} else if (3 == newPosition) {
						title.setText(R.string.firmware);
						view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_FIRMWARE_VERSION));
					} else if (4 == newPosition) {
						title.setText(R.string.time_zone);
						view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_TIMEZONE));
					} else if (5 == newPosition) {
						title.setText(R.string.more_information);
						view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_MORE_INFORMATION));
					} else if (6 == newPosition) {
						title.setText(R.string.remove_camera);
						view.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_REMOVE_CAMERA));

						((ImageView) view.findViewById(R.id.settings_cell_icon))
						.setImageResource(R.drawable.ic_delete);
					}
				} else {

					TextView title = (TextView) view.findViewById(R.id.settings_cell_title);
					Button btn = (Button) view.findViewById(R.id.btn_setting);

					// Button rows are numbered with the offset removed. With both triggers on and
					// no izon view, positions 12, 13 and 15 give 8 LED, 9 flip and 11 alarms,
					// while 14 is a divider.
					switch (position - getOffset()) {

					case 8:
						title.setText(R.string.led);
						btn.setText(mCameraControllerWeak.get().getCamera().isLEDEnabled() ? R.string.on : R.string.off);
						btn.setSelected(mCameraControllerWeak.get().getCamera().isLEDEnabled());
						btn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_LED_MODE));
						break;
					case 9:
						title.setText(R.string.image_flip);
						btn.setText(mCameraControllerWeak.get().getCamera().isFlipVEnabled() ? R.string.on : R.string.off);
						btn.setSelected(mCameraControllerWeak.get().getCamera().isFlipVEnabled());
						btn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_FLIP_MODE));
						break;
					case 10:
						title.setText(R.string.night_mode);
						// The mode number is used as an index into the ir_modes array, and the
						// button looks selected for any mode other than 0.
						mPrevIRLEDMode = mCameraControllerWeak.get().getCamera().getIRLEDMode();
						btn.setText(getResources().getStringArray(R.array.ir_modes)[mPrevIRLEDMode]);
						btn.setSelected(mPrevIRLEDMode != 0);

						btn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_IR_MODE));
						break;
					// Check for alarms is at 12 on an izon view, where night mode takes 10 and the
					// divider 11; otherwise it is at 11.
					case 11:
					case 12:
						title.setText(R.string.check_for_alarms);
						// The button shows On only when the controller's check-for-alarms address
						// equals this camera's address.
						if (mCameraControllerWeak.get().getCheckForAlarmsMacAddress()
								.equals(mCameraControllerWeak.get().getCamera().getMacAddress())) {
							btn.setText(R.string.on);
							btn.setSelected(true);
						} else {
							btn.setText(R.string.off);
							btn.setSelected(false);
						}
						btn.setOnClickListener(new CameraSettingsListener(CameraSettingsListenerID.LISTENER_CHECK_FOR_ALARMS));
						break;
					default:
						break;
					}
				}
			}

			return view;
		}
	}

	/**
	 * Disables the view, shows a progress dialog, and sends the command through the controller; a
	 * false return means nothing was sent and no completion handler will clear the state.
	 */
	private void processMotionDetectionAction(final boolean enable, final int sliderValue,
			MotionRegion motionRegion, final View view) {
		if (view != null) {
			view.setEnabled(false);
		}

		final String infoMsg = getResources().getString(R.string.settingMotionParams);
		final String errorMsg = getResources().getString(R.string.settingMotionParamsError);

		final ProgressDialog progressDialog =
				ProgressDialog.show(getActivity(), "", infoMsg, true);

		final boolean status = mCameraControllerWeak.get()
				.setMotionDetectionParameters(enable,
						IzonCommandUtils.convertSliderValueToRoiThreshold(sliderValue),
						motionRegion, new GenericCompletionBlockHandler() {
							@Override
							public void processResponse(final StatusBase status, final Object value) {
								processResponseCommon(status, errorMsg, progressDialog, view);
								mDetectionFlagBeingSet = false;
							}
				});

		// An unsent command still has to close the dialog, enable the view and clear the in-flight
		// flag, or later detection taps would be ignored.
		if (!status) {
			handleCommandNotSent(errorMsg, progressDialog, view);
			mDetectionFlagBeingSet = false;
		}
	}

	/**
	 * Same sequence as the motion command, with the noise threshold converted from the slider
	 * value and no region.
	 */
	private void processNoiseDetectionAction(final boolean enable, final int sliderValue, final View view) {
		if (view != null) {
			view.setEnabled(false);
		}

		final String infoMsg = getResources().getString(R.string.settingNoiseParams);
		final String errorMsg = getResources().getString(R.string.settingNoiseParamsError);

		final ProgressDialog progressDialog =
				ProgressDialog.show(getActivity(), "", infoMsg, true);

		final boolean status = mCameraControllerWeak.get().setNoiseDetectionParameters(enable,
				IzonCommandUtils.convertSliderValueToNoiseThreshold(sliderValue), new GenericCompletionBlockHandler() {
					@Override
					public void processResponse(final StatusBase status, final Object value) {
						processResponseCommon(status, errorMsg, progressDialog, view);
						mDetectionFlagBeingSet = false;
					}
				});

		// Clean up if the command could not be sent.
		if (!status) {
			handleCommandNotSent(errorMsg, progressDialog, view);
			mDetectionFlagBeingSet = false;
		}
	}

	/**
	 * Sends the LED setting; these toggles use no in-flight flag, and the view stays disabled
	 * until processResponseCommon enables it.
	 */
	private void processLEDModeAction(final boolean enable, final View view) {
		if (view != null) {
			view.setEnabled(false);
		}

		final String infoMsg =
				getResources().getString(R.string.settingLEDParams);
		final String errorMsg =
				getResources().getString(R.string.settingLEDParamsError);

		final ProgressDialog progressDialog =
				ProgressDialog.show(getActivity(), "", infoMsg, true);

		final boolean status = mCameraControllerWeak.get().setLEDParameters(enable, new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(final StatusBase status, final Object value) {
				processResponseCommon(status, errorMsg, progressDialog, view);
			}
		});
		if (!status) {
			handleCommandNotSent(errorMsg, progressDialog, view);
		}
	}

	/**
	 * Sends the vertical flip setting in the same way as the LED command.
	 */
	private void processFlipModeAction(final boolean enable, final View view) {
		if (view != null) {
			view.setEnabled(false);
		}

		final String infoMsg =
				getResources().getString(R.string.settingFlipParams);
		final String errorMsg =
				getResources().getString(R.string.settingFlipParamsError);

		final ProgressDialog progressDialog =
				ProgressDialog.show(getActivity(), "", infoMsg, true);

		final boolean status = mCameraControllerWeak.get()
				.setFlipParameters(enable, new GenericCompletionBlockHandler() {
					@Override
					public void processResponse(final StatusBase status, final Object value) {
						processResponseCommon(status, errorMsg, progressDialog, view);
					}
				});
		if (!status) {
			handleCommandNotSent(errorMsg, progressDialog, view);
		}
	}

	/**
	 * Three outcomes: if this camera already holds the alarm check it is turned off; on a local
	 * connection the user confirms turning it on; otherwise the user is told to join the camera's
	 * network.
	 */
	private void processCheckForAlarms(View view) {
		if (!mCheckForAlarmsShowing) {
			mCheckForAlarmsShowing = true;

			final String currentAlarmAddress = mCameraControllerWeak.get().getCheckForAlarmsMacAddress();
			final String myMacAddress = mCameraControllerWeak.get().getCamera().getMacAddress();
			// Setting an empty address turns the alarm check off; the refresh then shows Off on
			// the button.
			if (!currentAlarmAddress.isEmpty() && currentAlarmAddress.equals(myMacAddress)) {
				mCameraControllerWeak.get().setCheckForAlarmsMacAddress(new String());

				updateAdapterContents(mCameraControllerWeak.get());

				mCheckForAlarmsShowing = false;
			} else if (mCameraControllerWeak.get().getPrimaryConnectionType()
					== CameraController.ConnectionType.CONNECTION_TYPE_LOCAL) {
				// Only a local primary connection can turn on the check; Continue stores this
				// camera's address as the one to check.
				mAlertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.show_camera_alarms)
				.setMessage(R.string.check_for_alarms_confirm)
				.setPositiveButton(R.string.ccontinue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();

						mCameraControllerWeak.get().setCheckForAlarmsMacAddress(myMacAddress);

						updateAdapterContents(mCameraControllerWeak.get());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				}).create();
				mAlertDialog.setCanceledOnTouchOutside(false);
				mAlertDialog.show();

				mCheckForAlarmsShowing = false;
			} else {
					// The title fills the camera's SSID into the please_join string.
					mAlertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(String.format(getString(R.string.please_join), mCameraControllerWeak.get().getCamera().getSSID()))
					.setMessage(R.string.alarms_must_be_local_dialog)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					}).create();
					mAlertDialog.show();

					mCheckForAlarmsShowing = false;
			}
		}
	}

	/**
	 * The calling dialog has already disabled the view, so only the progress dialog and the send
	 * happen here.
	 */
	private void processIRModeAction(final int mode, final View view) {
		final String infoMsg = getResources().getString(R.string.settingIRModeParams);
		final String errorMsg = getResources().getString(R.string.settingIRModeParamsError);

		final ProgressDialog progressDialog =
				ProgressDialog.show(getActivity(), "", infoMsg, true);

		final boolean status = mCameraControllerWeak.get().setIRModeParameters(mode, new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(final StatusBase status, final Object value) {
				processResponseCommon(status, errorMsg, progressDialog, view);

			}
		});
		if (!status) {
			handleCommandNotSent(errorMsg, progressDialog, view);
		}
	}

	/**
	 * Common end of every command: closes the progress dialog, refreshes on success, reports
	 * failures, and always enables the view again.
	 */
	private void processResponseCommon(final StatusBase status, final String msg,
			final ProgressDialog progressDialog, final View view) {
		// Get rid of the progress dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Check the status and handle the error cases.
		if (status.getCode() == 0) {
			// A status code of 0 counts as success; the refresh then redraws the rows from the
			// camera's updated state.
			updateAdapterContents(mCameraControllerWeak.get());
		} else if (msg != null) {
			final String message = msg + "\n\n" + status;
			Logger.e(TAG, message);
			if (getActivity() != null) {
				// With no internet or no comm manager the drawer is closed, and the error dialog
				// is still shown over the list.
				if (!SystemInfo.hasInternetConnection() || (status.getCode() == CommManagerStatus.COMM_MANAGER_IS_NULL)) {
					forceQuitFragment();
				}

				CustomSingleOptionAlertDialog alertDialog = new CustomSingleOptionAlertDialog(getActivity(),
						getResources().getString(R.string.error), message, null);

				alertDialog.showDialog(mCameraSettingsList);
			}
		}

		if (view != null) {
			// Enabling is posted to the view, so it runs on its UI thread after the current
			// callback.
			view.post(new Runnable() {
				public void run() {
					view.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Turns a failed send into a COMM_MANAGER_IS_NULL status, so it takes the same failure path as
	 * a device error.
	 */
	private void handleCommandNotSent(final String errorMsg,
			final ProgressDialog progressDialog, final View view) {
		Logger.d(TAG, "TEST: Null comm manager status.");

		// Because of this code, processResponseCommon closes the drawer on a failed send, as long
		// as an activity is attached.
		final StatusBase status = new StatusBase(CommManagerStatus.COMM_MANAGER_IS_NULL, "", TAG);

		processResponseCommon(status, errorMsg, progressDialog, view);
	}

	/**
	 * Identifies each row, button or slider action; CameraSettingsListener and
	 * CameraSensitivityListener switch on it.
	 */
	enum CameraSettingsListenerID {
		LISTENER_MOTION_DETECTION, LISTENER_NOISE_DETECTION, LISTENER_MOTION_SENSITIVITY,
		LISTENER_NOISE_SENSITIVITY, LISTENER_MORE_INFORMATION, LISTENER_REMOVE_CAMERA,
		LISTENER_LED_MODE, LISTENER_FLIP_MODE, LISTENER_IR_MODE, LISTENER_CHECK_FOR_ALARMS,
		LISTENER_FIRMWARE_VERSION, LISTENER_NAME_AND_LOCATION, LISTENER_MOTION_REGION, LISTENER_TIMEZONE;
	}
}
