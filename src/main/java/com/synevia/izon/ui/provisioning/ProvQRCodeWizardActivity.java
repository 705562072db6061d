/*
 * Hosts the first page of the QR code provisioning instructions and moves on when the action bar's
 * next-page item is tapped. onCreate reads the Wi-Fi password from the intent and adds the
 * illustration fragment only on first creation, since the fragment manager restores it after
 * recreation. goToNextPage passes the password on to ProvQRCodeActivity if Wi-Fi is connected and
 * otherwise shows an alert.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.SystemInfo;

/**
 * This activity shows instructions to follow for QR code based provisioning
 *
 */
public class ProvQRCodeWizardActivity extends Activity {
	private Activity mActivity;
	private Fragment mIllustrationFragment;
	private String mSSIDPassword;
	/**
	 * Starts at 0; only page 0 leads anywhere, and onBackPressed lowers it by one before the usual
	 * back handling.
	 */
	private int mCurrentPageNumber;
	public static final String EXTRA_SSID_PASSWORD = "ssidPassword";
	public static final String EXTRA_MUST_RESET = "mustReset";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mSSIDPassword = getIntent().getStringExtra(EXTRA_SSID_PASSWORD);
		
		if (savedInstanceState == null) {
			mIllustrationFragment = new ProvQRCodeWizardIllustrationFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.qrcode_wizard_fragment_container, mIllustrationFragment).commit();
		}
		setContentView(R.layout.activity_prov_qrcode_wizard);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qr_code_wizard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_next_page:
			goToNextPage();
			break;
		default:
			break;
		}
		// The next-page case also goes on to the default handling, whose result is returned.
		return super.onOptionsItemSelected(item);

	}
	
	private void goToNextPage() {
		if (mCurrentPageNumber == 0) {
			if (SystemInfo.isConnectedToWifi()) {
				Intent intent = new Intent(mActivity, ProvQRCodeActivity.class);
				intent.putExtra(Constants.EXTRA_SSID_PASSWORD, mSSIDPassword);
				startActivity(intent);
			} else {
				new CustomSingleOptionAlertDialog(this, R.string.not_connected_to_wifi,
						R.string.must_be_connected_to_wifi_to_add_camera, null)
							.showDialog(findViewById(R.id.qrcode_wizard_fragment_container));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		mCurrentPageNumber--;
		super.onBackPressed();
	}
}
