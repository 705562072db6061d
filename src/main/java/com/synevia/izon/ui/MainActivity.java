/*
 * Serves as the welcome screen: it runs app-wide initialization, shows the version, and opens
 * login or account creation from its buttons. When stored email and password are both non-empty it
 * clicks its own login button during onCreate, and LoginActivity, finding the same stored values,
 * submits them at once, so a returning user goes straight to login. Menu actions for help and
 * contact run only after an internet check.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Utils;

public class MainActivity extends Activity {
	
	private Activity mActivity;
	/**
	 * Guards performCustomerSupportAction so only one support request and dialog run at a time;
	 * the dialog's runnable clears it.
	 */
	private boolean mContactShowing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mActivity = this;
		
		// setup event handlers
		Button btnLogin = (Button)findViewById(R.id.loginButton);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent= new Intent(mActivity, LoginActivity.class);
                startActivity(intent);	
			}
		});
		
		TextView txtCreateAccount = (TextView)findViewById(R.id.createAccountButton);
		txtCreateAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CreateAccountActivity.class);
				startActivity(intent);
			}
		});
		
		// Called before the auto-login click below, so initialization completes before
		// LoginActivity is started.
		GlobalVariables.getInstance().performAppWideInitialization();
		
		TextView txtAppVersion =(TextView) findViewById(R.id.appVersion);
		// Joins version and build with a dot, e.g. version "2.1" and build "7" show "v: 2.1.7".
		txtAppVersion.setText("v: " + AppInfo.getAppVersion() +"." + AppInfo.getAppBuildNumber());
		SharedPreferences preferences = getSharedPreferences(Constants.MY_PREFERENCES,MODE_PRIVATE);
		String email = preferences.getString(Constants.MY_PREFERENCES_EMAIL, "");
		String pass = preferences.getString(Constants.MY_PREFERENCES_PASSWORD, "");
		//check old info, then just do it
	    if (!email.isEmpty() && !pass.isEmpty() ) {
	    	//perform login automatically
           	btnLogin.performClick();
	    }
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.welcome_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If the connection check fails neither action runs; the superclass result is returned in
		// every case.
		if (UIUtil.checkForInternetConnection(mActivity)) {
			switch (item.getItemId()) {
				case R.id.action_izonGuide:
					Utils.showHelpCenter(mActivity, null);
					break;
				case R.id.action_contactUs:
					// The login button is passed as the view the contact dialog is shown against.
					UIUtil.showContactDialog(mActivity, findViewById(R.id.loginButton), new Runnable() {
						@Override
						public void run() {
						}
					});
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void performCustomerSupportAction() {
		// A second call while a request or dialog is pending does nothing.
		if (!mContactShowing)
		{
			mContactShowing = true;
			IntelliVisionServerCommands.getInstance().getCustomerSupportInfo(new GenericCompletionBlockHandler() {
				@Override
				public void processResponse(final StatusBase status, Object value) {
					// Only status code 0 shows the dialog; its text is the customerSupportTitle
					// string after HTML conversion, followed by the returned support text.
					if (status.getCode() == 0){
						//pop dialog with support info
				    	final CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, 
				    																			"",
				    																			Html.fromHtml(getString(R.string.customerSupportTitle)) + (String)value,
																								new Runnable() {
																									@Override
																									public void run() {
																										mContactShowing = false;
																									}
																								});
				    	dialog.showDialog(findViewById(R.id.mainView));
					}
				}
			});
		}
	}
}
