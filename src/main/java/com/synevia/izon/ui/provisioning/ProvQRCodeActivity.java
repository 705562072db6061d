/*
 * Builds a QR code image from the current Wi-Fi SSID and the password passed in, shows it, then
 * waits for the camera to report back over a socket. onCreate starts QRCodeGenerationTask, which
 * creates mQrCodeProvisioning and the image off the UI thread; onPostExecute shows the image and
 * calls listenOnSocket, so no socket call is made before the task finishes. A success with an IP
 * address moves on to ProvStepsCommonActivity; other failures lead through popupQrTimeoutDialog's
 * chain of questions, which listens again, returns to SSID/password entry or sends the user to the
 * reset screen. onDestroy stops the task, the socket and the progress dialog.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.provisioning.QRCodeProvisioning;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

public class ProvQRCodeActivity extends Activity {
	private final String TAG = this.getClass().getSimpleName();
	
	private ProgressDialog mProgressDialog;
	private QRCodeGenerationTask mQrCodeGenerationTask;
	private QRCodeProvisioning mQrCodeProvisioning;
	private Activity mActivity;
	/**
	 * Set while a More info or Help dialog is open so a second tap opens no second dialog; cleared
	 * by the Runnable handed to that dialog.
	 */
	private boolean mActionInProgress;
	/**
	 * Step of the timeout dialog chain: 1, 2 and 3 have their own dialogs, and 0 or any other
	 * value gets the blink-pattern question.
	 */
	private int mTimeoutDialogStage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;

		setContentView(R.layout.activity_prov_qrcode);
		
		TextView qrcodeTxt = (TextView) findViewById(R.id.prov_qrcode_instructions);
		qrcodeTxt.setText(Html.fromHtml(getString(R.string.qrCodeInstructions)));
		
		mQrCodeGenerationTask = new QRCodeGenerationTask();
		// SSID of the network the device is on now and the password from the intent; they arrive
		// as params[0] and params[1].
		mQrCodeGenerationTask.execute(SystemInfo.getCurrentSSID(), this.getIntent().getStringExtra(Constants.EXTRA_SSID_PASSWORD));
		
		Button moreInfo = (Button) findViewById(R.id.prov_qrcode_more_info);
		moreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mActionInProgress) {
					mActionInProgress = true;
					new CustomSingleOptionAlertDialog(mActivity, R.string.more_info, R.string.prov_qr_more_info,
							new Runnable() {
								@Override
								public void run() {
									mActionInProgress = false;
								}
							}).showDialog(v);
					}
			}
		});
		
		Button help = (Button) findViewById(R.id.prov_qrcode_help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mActionInProgress) {
					mActionInProgress = true;
					UIUtil.showContactDialog(mActivity, v,
							new Runnable() {
								@Override
								public void run() {
									mActionInProgress = false;
								}
							});
				}
			}
		});
	}

	private void prepareForProvisioning(Bitmap qrcode) {
		ImageView qr = (ImageView) findViewById(R.id.prov_qrcode);
		qr.setImageBitmap(qrcode);
		
		// Now listen to socket
		listenOnSocket();
	}
	
	private void listenOnSocket() {
		// Uses mQrCodeProvisioning, which QRCodeGenerationTask sets, so this is reached only from
		// onPostExecute or from a timeout dialog.
		mQrCodeProvisioning.listenOnSocketForCamera(new GenericCompletionBlockHandler() {

			@Override
			public void processResponse(StatusBase status, Object rsp) {
				Logger.d(TAG, "Extracting IP address of camera: Status code: " + status.getCode() + 
						", message: " + status.getMessage() + ", ipAdress: " + rsp);
				
				// Success needs both a zero code and a non-null response, which is the camera's IP
				// address as a String.
				if (status.getCode() == 0 && rsp != null) {
					
					// Done with socket connection
					mQrCodeProvisioning.cancelSocketOperation();
					
					// Proceed to finish the provisioning process
					Intent stepsIntent = new Intent(mActivity, ProvStepsCommonActivity.class);
					stepsIntent.putExtra(Constants.EXTRA_PROV_CAMERA_IP_ADDRESS, (String)rsp);
					startActivity(stepsIntent);
					
				} else if (status.getCode() != 5004) {
					// Reached for any failure other than code 5004, including a zero code with a
					// null response; code 5004 produces no dialog.
					handleQRCodeError(status);
				}
			}
		});
	}
	
	/**
	 * Each advance action calls this again with the stage plus one, so from handleQRCodeError the
	 * order is 0 (blink pattern), 1 (has it been a few), 2 (are you certain), 3 (reset needed).
	 */
	private void popupQrTimeoutDialog(int addInfo) {
		mTimeoutDialogStage = addInfo;
		
		switch (mTimeoutDialogStage) {
		case 1:
			// Display dialog "Has it been a few..."
			new CustomYesNoAlertDialog(mActivity, R.string.qrHasItBeenAFew, 
					new Runnable() {
				@Override
				public void run() {
					// Advance to the next stage
					popupQrTimeoutDialog(mTimeoutDialogStage + 1);
				}
			}, 
			new Runnable() {
				@Override
				public void run() {
					// Listen on socket again
					listenOnSocket();
				}
			}).showDialog(findViewById(R.id.prov_qrcode_context));
			break;
		case 2:
			// Display dialog "Are you certain?" 
			new CustomYesNoAlertDialog(mActivity, R.string.qrAreYouCertain, 
					new Runnable() {
				@Override
				public void run() {
					// Advance to the next stage
					popupQrTimeoutDialog(mTimeoutDialogStage + 1);
				}
			}, 
			new Runnable() {
				@Override
				public void run() {
					// Go back to SSID/password entry for QR code provisioning
					Intent intent = new Intent(mActivity, ProvSSIDPasswordActivity.class);
					// Returns to credential entry with the QR method already chosen.
					intent.putExtra(Constants.EXTRA_PROV_METHOD, "qr");
					
					// This makes sure that the previous activities are discarded
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}).showDialog(findViewById(R.id.prov_qrcode_context));
			break;
		case 3:
			// Display dialog "Provisioning again will require a reset"
			new CustomSingleOptionAlertDialog(mActivity, R.string.qrProvisioningError, R.string.qrNeedsResetAfterError, 
					new Runnable() {
				@Override
				public void run() {
					// The last step has a single option, which leads to the camera reset screen.
					Intent intent = new Intent(mActivity, ProvCameraResetActivity.class);
					// This makes sure that the previous activities are discarded
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}).showDialog(findViewById(R.id.prov_qrcode_context));
			break;
		default:
			// Display dialog "Has the blink pattern changed?"
			new CustomYesNoAlertDialog(mActivity, R.string.qrHasBlinkPatternChanged, 
					new Runnable() {
				@Override
				public void run() {
					// Advance to the next stage
					popupQrTimeoutDialog(mTimeoutDialogStage + 1);
				}
			}, 
			new Runnable() {
				@Override
				public void run() {
					// Listen on socket again
					listenOnSocket();
				}
			}).showDialog(findViewById(R.id.prov_qrcode_context));
			break;
		}
	}
	
	private void handleQRCodeError(StatusBase status) {
		// The status is not inspected; every error starts the chain at stage 0, which falls to the
		// default blink-pattern dialog.
		popupQrTimeoutDialog(0);
	}
	
	@Override
	protected void onDestroy() {
		if (mQrCodeGenerationTask != null) {
			// cancel(true) also interrupts doInBackground, and a cancelled AsyncTask skips
			// onPostExecute, so no socket listening starts after destroy.
			mQrCodeGenerationTask.cancel(true);
		}
		
		if (mQrCodeProvisioning != null) {
			mQrCodeProvisioning.cancelSocketOperation();
		}
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Inner class, so it reaches the activity's fields; onPreExecute and onPostExecute run on the
	 * UI thread, doInBackground on a worker thread.
	 */
	class QRCodeGenerationTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Created here rather than in onCreate, so mQrCodeProvisioning stays null until the
			// background work runs; onDestroy checks for that.
			mQrCodeProvisioning = new QRCodeProvisioning(mActivity.getApplicationContext());
			return mQrCodeProvisioning.generateQRCodeImage(params[0], params[1]);
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {
			// The dialog was created in onPreExecute, so it is set by the time this runs.
			mProgressDialog.dismiss();
			prepareForProvisioning(result);
	    }
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mActivity, "", getResources().getString(R.string.generatingQRCode), true);
		}
	}
}
