/*
 * Screen where the user submits the text of a validate field to finish account setup. On create it
 * fetches customer support hours for a label, and wires the button and the keyboard Done action to
 * performValidateAccount. The button is shown only while the field has text. Validation sends the
 * trimmed text and app version through ValidateAccountController; success opens
 * CameraListViewActivity, while failure clears the field and shows the server message in a toast.
 * Leaving by back or home blanks the stored password and starts MainActivity.
 */
package com.synevia.izon.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.ValidateAccountController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Logger;

public class ValidateAccountActivity extends Activity {
	private final String TAG = this.getClass().getSimpleName();
	
	private ValidateAccountController mValidateAccountController;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_account);
		mActivity = this;
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.back);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setHomeButtonEnabled(true);
		final TextView lblSupport = (TextView) findViewById(R.id.lblSupport);

		mValidateAccountController = new ValidateAccountController();
		// The value is cast to String; a null value makes the label end in "null". The label is
		// set through runOnUiThread rather than directly in the callback.
		mValidateAccountController.getCustomerSupportHours(new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase status, Object value) {
				final String supportHours = (String) value;
				ValidateAccountActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						lblSupport.setText(getString(R.string.account_validation_support) + supportHours);
					}
				});
			}
		});

		final EditText txtValidate = (EditText) findViewById(R.id.txtValidate);
		final Button btnValidateAccount = (Button)findViewById(R.id.btnValidateAccount);
		btnValidateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performValidateAccount();
			}
		});
		txtValidate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action takes the same path as tapping the button, while the
				// button can be tapped. Returning false leaves the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE && btnValidateAccount.isEnabled()
						&& btnValidateAccount.getVisibility() == View.VISIBLE) btnValidateAccount.performClick();
				return false;
			}
		});
		txtValidate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// INVISIBLE keeps the button's layout space. Because the Done action also checks
				// visibility, an empty field can't be submitted either way.
				btnValidateAccount.setVisibility((text.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Blanks the saved password synchronously with commit. super.onBackPressed is not called,
		// so this activity closes only through CLEAR_TOP, when MainActivity is below it in the
		// task.
		SharedPreferences preferences = mActivity.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Constants.MY_PREFERENCES_PASSWORD, "");
		editor.commit();
		
		// Clear out the back stack
		Intent i = new Intent(mActivity, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			
			// Home is handled by onBackPressed, but super's result is still returned.
			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void performValidateAccount() {
		final EditText txtValidate = (EditText) findViewById(R.id.txtValidate);
		final Button btnValidateAccount = (Button) findViewById(R.id.btnValidateAccount);
		// Disabled until the response arrives, which also blocks the Done path through its
		// isEnabled check.
		btnValidateAccount.setEnabled(false);
		mProgressDialog = ProgressDialog.show(this, getString(R.string.creating_account_title), getString(R.string.creating_account_msg), true);
		mValidateAccountController.performValidateAccount(
			txtValidate.getText().toString().trim(),
			AppInfo.getAppVersion(),
			new GenericCompletionBlockHandler() {
				@Override
				public void processResponse(StatusBase status, Object value) {
					ValidateAccountActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnValidateAccount.setEnabled(true);
							mProgressDialog.dismiss();
						}
					});

					Logger.d(TAG, "Validate Account status: " + status.getCode() + ", domain: " + status.getDomain());
					// On success the list screen is started without finishing this activity.
					if (status.getCode() == StemServerCommandDefns.kSuccess) {				
						// Validated Account
						Intent i = new Intent(mActivity, CameraListViewActivity.class);
						startActivity(i);
					} else {
						// The message is formatted with the server's status message before
						// posting.
						final String msg = String.format(getString(R.string.account_validation_error), status.getMessage());
						
						ValidateAccountActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								txtValidate.setText("");
								txtValidate.requestFocus();
								Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
								// 125 dp converted to pixels, so at density 2.0 the toast sits 250
								// px below the top.
								toast.setGravity(Gravity.TOP, 0, (int) (125 * getResources().getDisplayMetrics().density));
								toast.show();
							}
						});
					}
				}
			}
		);
	}
}
