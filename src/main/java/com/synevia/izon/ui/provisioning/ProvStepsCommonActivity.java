/*
 * Reads the camera's IP, MAC, serial and network from its intent, hands them to
 * CommonProvisioningSteps and starts it. That object calls updateCurrentStep,
 * displayWarningMessage and displayFeedbackMessage from worker threads, and each of them hops to
 * the UI thread with runOnUiThread before touching views. The feedback dialog is the only way out.
 * An error leads to ProvCameraResetActivity with the method and network details, and success leads
 * to the camera list, both with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.modules.provisioning.CommonProvisioningSteps;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

/**
 * Runs the provisioning steps common to the QR code and SoftAP routes on a camera that has joined
 * the home network, showing their progress. CommonProvisioningSteps calls the public methods below
 * from its worker threads.
 */
public class ProvStepsCommonActivity extends Activity {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Number of updateCurrentStep calls CommonProvisioningSteps makes on a successful run.
	 */
	private static final int NUM_STEPS = 9;

	private Activity mActivity;
	private CommonProvisioningSteps mProvisioningSteps;
	/**
	 * Kept for the reset screen's intent on error.
	 */
	private String mSSID;
	private ProgressBar mProgressBar;
	private TextView mStepText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		setContentView(R.layout.activity_prov_steps_common);
		mProgressBar = (ProgressBar) findViewById(R.id.prov_steps_progress);
		mStepText = (TextView) findViewById(R.id.prov_steps_step);
		// The bar's max equals NUM_STEPS, so step index 8 fills it.
		mProgressBar.setMax(NUM_STEPS);

		String ipAddress = getIntent().getStringExtra(Constants.EXTRA_PROV_CAMERA_IP_ADDRESS);
		String macAddress = getIntent().getStringExtra(Constants.EXTRA_PROV_CAMERA_MAC_ADDRESS);
		String serialNum = getIntent().getStringExtra(Constants.EXTRA_PROV_CAMERA_SERIAL_NUM);
		mSSID = getIntent().getStringExtra(Constants.EXTRA_PROV_SSID);
		// The QR code route passes no SSID: its code was made from the network the phone is on.
		if (mSSID == null) {
			mSSID = SystemInfo.getCurrentSSID();
		}

		mProvisioningSteps = new CommonProvisioningSteps(this);
		// Only extras that are actually present are passed on, and an absent MAC or serial is not
		// set at all.
		if (macAddress != null) {
			mProvisioningSteps.setMacAddress(macAddress);
		}
		if (serialNum != null) {
			mProvisioningSteps.setSerialNum(serialNum);
		}
		// Called last, after the MAC and serial are set, so the steps have them from the start.
		mProvisioningSteps.startProvisioningSteps(ipAddress, mSSID);
	}

	@Override
	protected void onDestroy() {
		// Runs on every teardown, whether or not the steps finished.
		mProvisioningSteps.cleanup();
		super.onDestroy();
	}

	/**
	 * @param step 0-based index of the step that has started
	 */
	public void updateCurrentStep(final int step) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The bar clamps to its max on its own, and Math.min clamps the text the same way.
				// For example, step index 10 shows 9 of 9.
				mProgressBar.setProgress(step + 1);
				mStepText.setText(getString(R.string.prov_step_of, Math.min(step + 1, NUM_STEPS), NUM_STEPS));
			}
		});
	}

	/**
	 * Shows the end of provisioning. Success then goes to the camera list; an error goes to the
	 * camera reset screen, which offers the provisioning methods again.
	 */
	public void displayFeedbackMessage(final boolean isError, final String message) {
		Logger.d(TAG, "Provisioning ended, error: " + isError + ", message: " + message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Callbacks that land after the activity has started finishing are dropped, so no
				// dialog is put on a dying window.
				if (isFinishing()) {
					return;
				}
				new CustomSingleOptionAlertDialog(mActivity, getString(isError ? R.string.error : R.string.success), message,
						new Runnable() {
							@Override
							public void run() {
								Intent intent;
								if (isError) {
									intent = new Intent(mActivity, ProvCameraResetActivity.class);
									// isFromSoftAP picks which method the reset screen offers
									// again.
									intent.putExtra(Constants.EXTRA_PROV_METHOD, mProvisioningSteps.isFromSoftAP() ? "softap" : "qr");
									intent.putExtra(Constants.EXTRA_PROV_SSID, mSSID);
									// The password is read from this activity's own intent when
									// the button is clicked, not from a field.
									intent.putExtra(Constants.EXTRA_PROV_PASS, getIntent().getStringExtra(Constants.EXTRA_PROV_PASS));
								} else {
									intent = new Intent(mActivity, CameraListViewActivity.class);
								}
								// This makes sure that the previous activities are discarded
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						}).showDialog();
			}
		});
	}

	/**
	 * Shows a warning; provisioning goes on with completion once the user accepts it.
	 */
	public void displayWarningMessage(final String message, final Runnable completion) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// The completion becomes the dialog's single action, so the steps resume only when
				// the user accepts the warning.
				new CustomSingleOptionAlertDialog(mActivity, getString(R.string.warning), message, completion).showDialog();
			}
		});
	}
}
