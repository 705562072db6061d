/*
 * Builds a SoftAPProvisioning from the network details in its intent, starts it, and mirrors its
 * progress in a progress bar and a step text. Worker-thread callbacks, both step changes and the
 * final completion, are posted onto a main-thread Handler. The same Handler runs a once-a-second
 * refresh so the countdown moves between step changes. mProvisioningEnded is shared by
 * provisioningEnded and onDestroy, so cleanupAndDestroy runs only when the activity is torn down
 * before a completion arrives. Success forwards the camera's details to ProvStepsCommonActivity,
 * while failure shows a dialog that may route to the camera reset screen.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.provisioning.SoftAPProvisioning;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;

/**
 * Drives SoftAP provisioning: the phone joins the camera's own access point, hands it the home
 * network's details, goes back to the home network and waits until the camera is found there. The
 * common provisioning steps then finish the job.
 */
public class ProvSoftAPActivity extends Activity {
	private final String TAG = this.getClass().getSimpleName();

	// How often the time left to find the camera is redrawn
	private static final int REFRESH_PERIOD_MS = 1000;

	private Activity mActivity;
	private SoftAPProvisioning mSoftAPProvisioning;
	/**
	 * Set once the completion has arrived or teardown has begun, and it guards the call to
	 * cleanupAndDestroy.
	 */
	private boolean mProvisioningEnded;
	private String mSSID;
	/**
	 * Kept only to pass on to the next screen.
	 */
	private String mSSIDPassword;
	private ProgressBar mProgressBar;
	private TextView mStepText;
	private TextView mTimeLeftText;
	/**
	 * Main-thread handler, and every view update from a callback goes through it.
	 */
	private Handler mHandler;

	/**
	 * Reschedules itself, so it runs every second until removeCallbacks stops it in
	 * provisioningEnded or onDestroy.
	 */
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			mHandler.postDelayed(this, REFRESH_PERIOD_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// The handler must exist before SoftAPProvisioning is built and started, because both of
		// their callbacks post through it.
		mHandler = new Handler();

		setContentView(R.layout.activity_prov_soft_ap);
		mProgressBar = (ProgressBar) findViewById(R.id.prov_softap_progress);
		mStepText = (TextView) findViewById(R.id.prov_softap_step);
		mTimeLeftText = (TextView) findViewById(R.id.prov_softap_time_left);

		mSSID = getIntent().getStringExtra(Constants.EXTRA_SSID);
		String bssid = getIntent().getStringExtra(Constants.EXTRA_BSSID);
		mSSIDPassword = getIntent().getStringExtra(Constants.EXTRA_SSID_PASSWORD);

		// Step changes are reported from worker threads.
		mSoftAPProvisioning = new SoftAPProvisioning(this, mSSID, bssid, mSSIDPassword, new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateProgress();
					}
				});
			}
		});
		// The bar's max is the step count and updateProgress sets step + 1, so the last step fills
		// the bar.
		mProgressBar.setMax(mSoftAPProvisioning.getNumSteps());

		// The completion runs provisioningEnded on the main thread, so that method can start
		// activities and show dialogs.
		mSoftAPProvisioning.startProvisioning(new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(final StatusBase status, final Object value) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						provisioningEnded(status, value);
					}
				});
			}
		});
		// The first refresh comes after one second, and the runnable then keeps itself going.
		mHandler.postDelayed(mRefresh, REFRESH_PERIOD_MS);
	}

	@Override
	protected void onDestroy() {
		// Removed first so that no refresh runs once the activity is gone.
		mHandler.removeCallbacks(mRefresh);
		// After a completion, provisioningEnded has already set the flag, so cleanupAndDestroy is
		// not called here.
		if (!mProvisioningEnded) {
			mProvisioningEnded = true;
			mSoftAPProvisioning.cleanupAndDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Shows the running step; while the camera is being looked for on the home network (the last
	 * step before the common steps), also the time left.
	 */
	private void updateProgress() {
		int step = mSoftAPProvisioning.getCurrentStep();
		int numSteps = mSoftAPProvisioning.getNumSteps();

		// Steps outside 0..numSteps-1 are the recovery and reconnect stages: the display stays.
		if (step >= 0 && step < numSteps) {
			// Example: with 4 steps, step index 2 sets the bar to 3 of 4 and formats prov_step_of
			// with 3 and 4.
			mProgressBar.setProgress(step + 1);
			mStepText.setText(getString(R.string.prov_step_of, step + 1, numSteps));
			// The countdown shows only on the last step. INVISIBLE keeps the view's space, so the
			// layout does not shift when it appears.
			if (step == numSteps - 1) {
				mTimeLeftText.setText(getString(R.string.prov_softap_time_left, mSoftAPProvisioning.getTimeLeftForFindCamera()));
				mTimeLeftText.setVisibility(View.VISIBLE);
			} else {
				mTimeLeftText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A null status is success, with the camera's IP as value; otherwise value is the message to
	 * show.
	 */
	private void provisioningEnded(StatusBase status, Object value) {
		// Set first so that a later onDestroy skips cleanupAndDestroy.
		mProvisioningEnded = true;
		// Stops the countdown, since the screen is either left or covered by a dialog from here
		// on.
		mHandler.removeCallbacks(mRefresh);

		if (status == null) {
			Logger.d(TAG, "Camera joined " + mSSID + " at " + value);
			Intent intent = new Intent(mActivity, ProvStepsCommonActivity.class);
			// On success value is cast to String, so it must hold the camera's IP text.
			intent.putExtra(Constants.EXTRA_PROV_CAMERA_IP_ADDRESS, (String) value);
			intent.putExtra(Constants.EXTRA_PROV_CAMERA_MAC_ADDRESS, mSoftAPProvisioning.getMacAddress());
			intent.putExtra(Constants.EXTRA_PROV_CAMERA_SERIAL_NUM, mSoftAPProvisioning.getSerialNo());
			intent.putExtra(Constants.EXTRA_PROV_SSID, mSSID);
			intent.putExtra(Constants.EXTRA_PROV_PASS, mSSIDPassword);
			startActivity(intent);
			// Finishing removes this screen from the back stack, and the common steps screen takes
			// its place.
			finish();
		} else {
			Logger.e(TAG, "SoftAP provisioning failed: " + status + ", " + value);
			// A completion that arrives while the activity is finishing would put a dialog on a
			// dying window, so it is dropped.
			if (isFinishing()) {
				return;
			}
			new CustomSingleOptionAlertDialog(mActivity, getString(R.string.error), (String) value,
					new Runnable() {
						@Override
						public void run() {
							// mustReset decides whether the camera goes through the reset screen
							// before another try.
							if (mSoftAPProvisioning.mustReset()) {
								Intent intent = new Intent(mActivity, ProvCameraResetActivity.class);
								// Passes the method and the network details on to the reset
								// screen.
								intent.putExtra(Constants.EXTRA_PROV_METHOD, "softap");
								intent.putExtra(Constants.EXTRA_PROV_SSID, mSSID);
								intent.putExtra(Constants.EXTRA_PROV_PASS, mSSIDPassword);
								// This makes sure that the previous activities are discarded
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							// Without a reset the user goes back to the network entry to try again.
							finish();
						}
					}).showDialog();
		}
	}
}
