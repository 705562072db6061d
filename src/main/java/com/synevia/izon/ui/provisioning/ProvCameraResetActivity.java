package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;
import com.synevia.izon.utils.Utils;

/**
 * Asks for a camera reset, then routes to SSID/password entry based on the provisioning method
 * carried in its intent.
 */
public class ProvCameraResetActivity extends Activity {
		
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		setContentView(R.layout.activity_camera_reset);		
		TextView textView = (TextView) findViewById(R.id.text_qr_code_wizard_camera_reset);
		Utils.showDialogForLinks(textView, mActivity);
		
		final Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String provMethod = getIntent().getStringExtra(Constants.EXTRA_PROV_METHOD);
				final String provSSID = getIntent().getStringExtra(Constants.EXTRA_PROV_SSID);
				// A missing SSID or password counts as valid for QR; only provMethod is required.
				// Without it, or with a value that cannot go in a QR code, the user goes to
				// SSID/password entry with no method set.
				final String provPass = getIntent().getStringExtra(Constants.EXTRA_PROV_PASS);
				
				// Make sure that information passed in can be put in a QR code
				if (provMethod != null && (provSSID != null ? Utils.isSSIDPasswordValidForQR(provSSID) : true) && (provPass != null ? Utils.isSSIDPasswordValidForQR(provPass) : true)) {
					// This makes sure that we only ask for additional information if QR code provisioning was picked
					if (provMethod != null && provMethod.equals("qr")) {
						Intent intent = new Intent(mActivity, ProvSSIDPasswordActivity.class);
						intent.putExtra(Constants.EXTRA_PROV_METHOD, provMethod);
						
						// This makes sure that the previous activities are discarded
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						// Any method other than qr makes the user choose: the first action
						// restarts with softap, the second with qr.
						new CustomYesNoAlertDialog(mActivity, R.string.prov_try_alternate, 
								new Runnable() {
							@Override
							public void run() {
								// Try SoftAP
								Intent intent = new Intent(mActivity, ProvSSIDPasswordActivity.class);
								intent.putExtra(Constants.EXTRA_PROV_METHOD, "softap");
								
								// This makes sure that the previous activities are discarded
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}, 
							new Runnable() {
							@Override
							public void run() {
								// Try QR code
								Intent intent = new Intent(mActivity, ProvSSIDPasswordActivity.class);
								intent.putExtra(Constants.EXTRA_PROV_METHOD, "qr");
								
								// This makes sure that the previous activities are discarded
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}).showDialog(btnContinue);
					}
				} else {
					// No provMethod extra is passed on this path.
					Intent intent = new Intent(mActivity, ProvSSIDPasswordActivity.class);
					
					// This makes sure that the previous activities are discarded
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {						
		// Back always returns to the camera list instead of the previous screen; CLEAR_TOP closes
		// the provisioning screens above it if it is already in the task.
		Intent intent = new Intent(mActivity, CameraListViewActivity.class);
			
		// This makes sure that the previous activities are discarded
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
