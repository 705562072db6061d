/*
 * Collects an email and password, stores them in private preferences, and passes them to
 * LoginController, submitting automatically on open when both are already stored. The login
 * button's click handler is the single entry point: it locks the form through loggingIn, saves the
 * trimmed values, and calls performLogin. performLogin either reports a missing connection or
 * shows the progress row and waits for the controller's completion callback, which routes by
 * result. mLoggingIn, set by loggingIn and read by onBackPressed, keeps the back key inert while a
 * request is in flight.
 */
package com.synevia.izon.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.LoginController;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.ui.utils.EmailAutocompleteFilter;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends Activity {
	
	private final String TAG = this.getClass().getSimpleName(); 
	
	private Activity mActivity;
	/**
	 * Set only by the cancel button; it does not stop the request, and it is read only on success,
	 * where it is forwarded to the camera list as an extra.
	 */
	private boolean mCancelLogin; //used to cancel the login process 
	/**
	 * True from submit until a failure, a missing connection or a "Pending" result calls
	 * loggingIn(false).
	 */
	private boolean mLoggingIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility (true);
		setContentView(R.layout.activity_login);
		
		mActivity = this;
		
		SharedPreferences preferences = getSharedPreferences(Constants.MY_PREFERENCES,MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		final AutoCompleteTextView useremail= (AutoCompleteTextView) findViewById(R.id.useremail);
        // Defaults to "" so the isEmpty test before auto-login works without a null check; the
        // selection puts the cursor after the prefilled text.
        final String email = preferences.getString(Constants.MY_PREFERENCES_EMAIL, "");
		useremail.setText(email);
        useremail.setSelection(email.length());
        // The set is absent before the first successful login, in which case the adapter starts
        // with no suggestions.
        Set<String> emailSet = preferences.getStringSet(Constants.MY_PREFERENCES_PREVIOUS_EMAILS, null);
        if (emailSet == null)
            emailSet = new HashSet<String>();
        useremail.setAdapter(new EmailAutocompleteFilter(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));
		final EditText password = (EditText) findViewById(R.id.password);
		final String pass = preferences.getString(Constants.MY_PREFERENCES_PASSWORD, "");
		password.setText(pass);
        password.setSelection(pass.length());
		
		// Disable the entry controls, hide the keyboard, save the entered credentials
		// and call the login api.
		final Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					
					//Entry Controls
					loginButton.setEnabled(false);
					useremail.setEnabled(false);
					password.setEnabled(false);
 					loggingIn(true);
					
					// getCurrentFocus returns null when no view has focus, so the guard avoids
					// dereferencing it.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(mActivity.getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
					
					// persistent storage
					editor.putString(Constants.MY_PREFERENCES_EMAIL,useremail.getText().toString().trim());
					editor.putString(Constants.MY_PREFERENCES_PASSWORD, password.getText().toString().trim());
					// commit writes synchronously, so the values are stored before performLogin
					// starts.
					editor.commit();
           			
					//call login
					performLogin(useremail.getText().toString().trim(),password.getText().toString().trim());
			}
		});
		
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard reuses the button's full path; returning false leaves the
				// action unconsumed.
				if(actionId == EditorInfo.IME_ACTION_DONE){
	            	loginButton.performClick();
	            }
	            return false;
			}
		});	
		
		TextView resetButton = (TextView)findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UIUtil.checkForInternetConnection(mActivity)) {
					// Used unchanged when the server type is null or matches neither case.
					String passwordResetURL = "https://www.account-portal.example/password.htm";
					StemServerCommandDefns.ServerType serverType = GlobalVariables.getInstance().getStemServerType();
					if(serverType != null)
					{
					    switch(serverType)
					    {
						    case DEVELOPMENT_SERVER: {
							    	passwordResetURL = "http://dev.www.account-portal.example/password.htm";
						    }
						    	break;
						    case PRODUCTION_SERVER: {
						    	passwordResetURL = "https://www.account-portal.example/password.htm";
						    }
							    break;
						    default:
						    	break;
					    }
					}
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(passwordResetURL));
					startActivity(intent);
				}
			}
		});
		
		Button clearButton = (Button)findViewById(R.id.btnEmailClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				useremail.setText("");
			}
		});
		
		clearButton = (Button)findViewById(R.id.btnPasswordClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				password.setText("");
			}
		});
		
		// enableBackButton later toggles these same action bar settings while a login is running.
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.back);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setHomeButtonEnabled(true);
		
		//check old info, then just do it
	    if (!email.isEmpty() && !pass.isEmpty() ) {
	    	//perform login automatically
           	loginButton.performClick();
	    }
		else {
			useremail.requestFocus();
	        showKeyboard();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the keyboard only if one of the two fields already has focus.
		showKeyboard();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a request is outstanding, so the screen cannot be left mid-login.
		if (mLoggingIn)
			return;
		super.onBackPressed();
	}
	
	/**
	 * Looks the views up each time instead of using the onCreate locals; also hides the back
	 * control and title while inProgress is true.
	 */
	private void loggingIn(boolean inProgress) {
		((Button)findViewById(R.id.loginButton)).setEnabled(!inProgress);
		((AutoCompleteTextView)findViewById(R.id.useremail)).setEnabled(!inProgress);
		((EditText)findViewById(R.id.password)).setEnabled(!inProgress);
		mLoggingIn = inProgress;
		enableBackButton(!inProgress);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
	}
	
	private void showKeyboard() {
		EditText useremail = (EditText) findViewById(R.id.useremail);
		EditText password = (EditText) findViewById(R.id.password);
			
    	// Prefers the email field, then the password field; with neither focused nothing is
    	// scheduled.
    	EditText ctrl = (useremail.hasFocus()) ? useremail : (password.hasFocus()) ? password : null;
    	if (ctrl != null)
    		ctrl.postDelayed(new Runnable()
        	{
        	    public void run() 
        	    {
        	        InputMethodManager imm =
        	            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	    	imm.showSoftInput(ctrl, 0);
        	    }
        	}, 200);
	}
	
	private void enableBackButton(boolean enable) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(enable);
			actionBar.setDisplayHomeAsUpEnabled(enable);
			actionBar.setDisplayShowHomeEnabled(enable);
			// The title is cleared while disabled and restored to the back string afterwards.
			actionBar.setTitle(enable ? getString(R.string.back) : "");
		}
	}
	
	/**
	 * Re-enables the form and hides the progress row and cancel link, but leaves mLoggingIn
	 * untouched, so callers pair it with loggingIn(false).
	 */
	private void stopProgressBar(final LinearLayout loginProgress, final TextView logInCancelButton) {
		runOnUiThread(new Runnable() {
			public void run() {
				((Button)findViewById(R.id.loginButton)).setEnabled(true);
				((AutoCompleteTextView)findViewById(R.id.useremail)).setEnabled(true);
				((EditText)findViewById(R.id.password)).setEnabled(true);
				loginProgress.setVisibility(View.GONE);
				logInCancelButton.setVisibility(View.GONE);
			}
		});
	}
	
	private void performLogin(final String username, final String password) {
		
		// Without a connection the progress row is never shown; the form is unlocked and the
		// password field emptied, while the stored password is kept.
		if (!SystemInfo.hasInternetConnection()) {
			final Context activity = this;
			runOnUiThread(new Runnable() {
				public void run() {
		    		loggingIn(false);
		    		((EditText) 	findViewById(R.id.password)).setText("");
					Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
				}
			});
		}
		else {
			final LinearLayout loginProgress = (LinearLayout) findViewById(R.id.loginProgress);
			loginProgress.setVisibility(View.VISIBLE);
			final TextView logInCancelButton = (TextView) findViewById(R.id.loginCancelButton);
			logInCancelButton.setVisibility(View.VISIBLE);
			// Tapping cancel only records the request; the progress row stays until the callback
			// finishes.
			logInCancelButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Cancel the login process
					mCancelLogin = true;
					// we won't hide the login animation until the async task completes.
				}
			});
				
			LoginController loginController = new LoginController();
			final Context activity = this;
			loginController.performLogin(this, username, password, new GenericCompletionBlockHandler() {
				@Override
				public void processResponse(final StatusBase status, Object value) {
	
					Logger.d(TAG, "Login status: " + status.getCode() + ", domain: " + status.getDomain()
							+ ", accountId: " + Account.getInstance().getAccountId());
					// On success the login email is added to the remembered set used for
					// autocomplete.
					if (status.getCode() == StemServerCommandDefns.kSuccess){
						SharedPreferences preferences = mActivity.getSharedPreferences(Constants.MY_PREFERENCES,MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						Set<String> emailSet = preferences.getStringSet(Constants.MY_PREFERENCES_PREVIOUS_EMAILS, null);
						if (emailSet == null)
                            emailSet = new HashSet<String>();
						else
							// the set returned by SharedPreferences must not be modified
							emailSet = new HashSet<String>(emailSet);
						String email = preferences.getString(Constants.MY_PREFERENCES_EMAIL, "");
						email = email.toLowerCase();
						emailSet.add(email);
						editor.putStringSet(Constants.MY_PREFERENCES_PREVIOUS_EMAILS, emailSet);
						editor.commit();
						// value is treated as the account status string; statuses other than
						// "Activated" and "Pending" cause no action here.
						String accountStatus = (String)value;
						if (accountStatus.equals("Activated")) {
							// Navigation is handed to UIUtil.AccountStatusCheck as a runnable
							// rather than started directly.
							UIUtil.AccountStatusCheck(mActivity, new Runnable() {
								public void run() {
									Intent i = new Intent(activity,  CameraListViewActivity.class);
									// CLEAR_TOP closes any activities above an existing
									// CameraListViewActivity in the task instead of stacking
									// another.
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra(CameraListViewActivity.EXTRA_CANCEL_LOGIN, mCancelLogin);
									startActivity(i);
								}
							});
						}
						else if (accountStatus.equals("Pending")) {
							// The login ends here, so this screen is usable again when the user comes back.
							runOnUiThread(new Runnable() {
								public void run() {
									loggingIn(false);
								}
							});
							stopProgressBar(loginProgress, logInCancelButton);
							Intent i = new Intent(activity,  ValidateAccountActivity.class);
							startActivity(i);
						}
					}
					else {
	
						// The generic text fills the loginError template with the server's
						// message; an incorrect-login code replaces it with the invalid_userpass
						// text.
						String msg = String.format(getString(R.string.loginError), status.getMessage());
						final int code = status.getCode(); 
						if (code == StemServerCommandDefns.kErrorIncorrectLogin)
							msg = getString(R.string.invalid_userpass);
						final String message = msg;
						runOnUiThread(new Runnable() {
							public void run() {
		
					    		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					    		loggingIn(false);
					    		stopProgressBar(loginProgress, logInCancelButton);
								// Blanking the stored password means the next launch of this
								// screen or MainActivity will not auto-submit the rejected
								// credentials.
								if (code == StemServerCommandDefns.kErrorIncorrectLogin)
										{
									((EditText) 	findViewById(R.id.password)).setText("");  
	
									SharedPreferences preferences = mActivity.getSharedPreferences(Constants.MY_PREFERENCES,MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();

									editor.putString(Constants.MY_PREFERENCES_PASSWORD, "");
									editor.commit();
										}
										
							}
						});
					}
				}
			});
		}
	}
}
