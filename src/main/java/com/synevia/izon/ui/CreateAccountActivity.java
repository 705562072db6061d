/*
 * Collects a new user's name, email, password, postal code and marketing opt-in, checks the fields
 * locally and sends them to CreateAccountController. Each checked field is validated when it loses
 * focus, and all of them are validated again in order when the button is pressed; the first
 * failure gives the field an error background and shows a toast. A progress dialog stays up and
 * the button stays disabled until the controller's completion handler runs. On success the email
 * and password are saved to preferences and ValidateAccountActivity is opened; on failure the
 * server message is shown in a toast.
 */
package com.synevia.izon.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CreateAccountController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.utils.Logger;

public class CreateAccountActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName(); 
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Kept so the anonymous listeners and runnables can use the activity as a context and call
     * validateControl.
     */
    private Activity mActivity;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		
        
        mActivity = this;
        
        //
        // tweak the navigation bar to our liking
        //
        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.create_account);	
        // The transparent color takes the place of the app icon, leaving only the title.
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeButtonEnabled(true);
        
        // get all of the EditText controls
        final EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        final EditText txtSurname = (EditText) findViewById(R.id.txtLastName);
        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        final EditText txtEmail2 = (EditText) findViewById(R.id.txtEmail2);
        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        final EditText txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
        final EditText txtPostalCode = (EditText) findViewById(R.id.txtZipCode);
        final Switch optInSwitch = (Switch)findViewById(R.id.optInSwitch);

        
        final Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
			
			// Without a connection the press does nothing else: no validation is run and no
			// request is sent.
			@Override
			public void onClick(View v) {
				// if in error, validateControl() will display error Toast
				if(UIUtil.checkForInternetConnection(mActivity))
				{
					//hide soft keyboard
			        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        if(mActivity.getCurrentFocus() != null)
			            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),0);
			        
					// Each && stops at the first invalid field, so one press shows at most one
					// toast and later fields are not marked; the postal code and the opt-in are
					// passed on unchecked.
					boolean bValid = true;
					bValid = bValid && validateControl(txtFirstName);
					bValid = bValid && validateControl(txtSurname);
					bValid = bValid && validateControl(txtEmail);
					bValid = bValid && validateControl(txtEmail2);
					bValid = bValid && validateControl(txtPassword);
					bValid = bValid && validateControl(txtPassword2);
					
					
					if(bValid)
					{
						// disable button so the user doesn't push it repeatedly and cause extra API calls
						createAccountButton.setEnabled(false);
						
						performCreateAccount(	txtFirstName.getText().toString().trim(),
												txtSurname.getText().toString().trim(),
												txtEmail.getText().toString().trim(),
												txtPassword.getText().toString().trim(),
												txtPostalCode.getText().toString().trim(),
												optInSwitch.isChecked()
											);
					}
				}
			}
		});
        
       // set up a listener so that the create account button is pressed when the 
       // done button on the keyboard is pressed 
        txtPostalCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {		
						
						// Only the Done action triggers the button; returning false leaves the
						// event unconsumed so the default handling still runs.
						if(actionId == EditorInfo.IME_ACTION_DONE)
						{
							createAccountButton.performClick();
						}
						return false;
					}
				});
        
        // register for the lost focus event for all of the EditText controls.
        View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Validation runs when focus leaves a field rather than on each keystroke, so
				// errors appear as the user moves on.
				if(!hasFocus)
				{
					((CreateAccountActivity)(mActivity)).validateControl( (EditText)v );
				}
			}
		};
		
		txtFirstName.setOnFocusChangeListener(focusChange);
		txtSurname.setOnFocusChangeListener(focusChange);
		txtEmail.setOnFocusChangeListener(focusChange);
		txtEmail2.setOnFocusChangeListener(focusChange);
		txtPassword.setOnFocusChangeListener(focusChange);
		txtPassword2.setOnFocusChangeListener(focusChange);
		// we don't have to register for txtPostalCode focus since the button press is handled by setOnEditorActionListener
    
    
	}

    
    @Override
    protected void onResume() {

    	super.onResume();
    	
      
    }
    

    

    /**
     * Needs at least two characters and none of the listed symbols: 'Jo' passes, 'J' fails on
     * length, and 'Jo!' fails on the '!'. Apostrophes, hyphens and spaces are not in the list, so
     * O'Neil passes.
     */
    private boolean nameIsValid(String strName)
    {
    	boolean bValid = true;
    	
    	// not valid if the length is less than 2
    	if( strName.length() < 2 )
    	{
    		bValid = false;
    	}
    	
    	// not valid if it contains these "special" characters

    	char[] specialChars = "!@#$%^&*+();:={}[],<>?\\/\"".toCharArray();
    	
    	for( char ch : specialChars )
    	{
    		// One matching symbol is enough to reject the name, so the loop stops at the first
    		// hit.
    		if( strName.indexOf(ch) != -1 )
    		{
    			bValid = false;
    			break;
    		}
    	}
    	
    	
    	return bValid;
    }
    
    private boolean emailIsValid(String strEmail)
    {
    	boolean bValid = true;
    	
    	// not valid if an @ sign isn't present
    	if( strEmail.indexOf('@') == -1 )
    	{
    		bValid = false;
    	}
    	// not valid if a period isn't present
    	else if( strEmail.indexOf('.') == -1 )
    	{
    		bValid = false;
    	}

    	return bValid;
    }
    
    private boolean passwordIsValid(String strPassword)
    {
    	// The regex needs at least one A to Z capital anywhere, then the length must be 8 to 13
    	// inclusive: 'Password1' (9 characters) passes, 'password1' fails on the capital, 'Pass1'
    	// fails at 5, and 'Password12345x' fails at 14.
    	boolean bValid = true;
    	
    	// password must have at least one capital letter
    	if( !strPassword.matches(".*[A-Z].*") )
    	{
    		bValid = false;
    	}
    	else if( strPassword.length() < 8 )
    	{
        	bValid = false;
    	}
    	else if( strPassword.length() > 13 )
    	{
        	bValid = false;
    	}
        
    	return bValid;
    }
    
    
	// returns true if the contents of the EditText passes validation. Otherwise false
	@SuppressWarnings("deprecation")
	private boolean validateControl(EditText v)
	{
		String strToastMsg = null;
		
        // get all of the EditText controls
        EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        // The fields are looked up again here so the method can tell which control v is by
        // identity and compare it with its partner field.
        EditText txtSurname = (EditText) findViewById(R.id.txtLastName);
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtEmail2 = (EditText) findViewById(R.id.txtEmail2);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        EditText txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
		
        String str = v.getText().toString();
        
        
		// handle all of the possible error cases
		if( v.getText().toString().isEmpty() )
			{
				// The branches are tried in priority order and stop at the first match, so an
				// empty field reports missing information before any format or mismatch check.
				v.setBackgroundResource(R.drawable.txt_input_error);
				strToastMsg = getString(R.string.information_missing);
			}
			else if( ((v == txtFirstName) || (v == txtSurname)) && !nameIsValid(str) )
			{
				strToastMsg = getString(R.string.invalid_name);
                v.setBackgroundResource(R.drawable.txt_input_error);
			}
			else if( (v == txtEmail) && !emailIsValid(txtEmail.getText().toString()) )
			{
				strToastMsg = getString(R.string.invalid_email);
                v.setBackgroundResource(R.drawable.txt_input_error);
			}
			else if( 	((v == txtEmail) || (v == txtEmail2)) && 
						!txtEmail.getText().toString().isEmpty() && 
						!txtEmail2.getText().toString().isEmpty() && 
						!txtEmail.getText().toString().toLowerCase().equals( txtEmail2.getText().toString().toLowerCase() )
					)
			{
				strToastMsg = getString(R.string.email_mismatch);
				// The first box loses its error mark only if its own format is valid, so clearing
				// a mismatch cannot hide a bad first address.
				if(emailIsValid(txtEmail.getText().toString()) )
                {
					txtEmail.setBackgroundResource(R.drawable.txt_input);
                }
				txtEmail2.setBackgroundResource(R.drawable.txt_input_error);
			}
			else if ( (v == txtPassword) && !passwordIsValid(txtPassword.getText().toString()) )
			{
				strToastMsg = getString(R.string.password_not_valid);
				v.setBackgroundResource(R.drawable.txt_input_error);
			}
			else if( ((v == txtPassword) || (v == txtPassword2)) && !txtPassword.getText().toString().isEmpty() && !txtPassword2.getText().toString().isEmpty() && !txtPassword.getText().toString().equals( txtPassword2.getText().toString() ) )
			{
				// Passwords must match exactly, case included, unlike the email pair.
				strToastMsg = getString(R.string.password_mismatch);
				if(passwordIsValid(txtPassword.getText().toString()) )
                {
					txtPassword.setBackgroundResource(R.drawable.txt_input);
                }
				txtPassword2.setBackgroundResource(R.drawable.txt_input_error);
			}
			else // reset the back ground if there wasn't an error
			{
                // reset the other email or password box if changing the field from invalid to valid.
				if(v == txtEmail)
				{
					// When the first email or password passes, the second box's error mark is
					// cleared too, since an earlier mismatch may have set it.
					txtEmail2.setBackgroundResource(R.drawable.txt_input);
				}
				else if(v == txtPassword)
				{
					txtPassword2.setBackgroundResource(R.drawable.txt_input);
				}
                
				v.setBackgroundResource(R.drawable.txt_input);
			}
		
			
		boolean bValid = false;
		
		// handle the error Toast notification if the validation failed
		if( strToastMsg != null )
		{		
			final String toastFinal = strToastMsg;
			// The toast is posted through runOnUiThread rather than shown inline; the method still
			// returns false right away.
			runOnUiThread( 	new Runnable() {
								public void run() {
									Toast toast = Toast.makeText(mActivity, toastFinal, Toast.LENGTH_LONG);
									// An offset of 5 density-independent pixels from the top,
									// converted to pixels: at density 2.0 this is 10.
									toast.setGravity(Gravity.TOP, 0, (int) (5 * getResources().getDisplayMetrics().density));
									toast.show();
								}
							}
						);
			bValid = false;
		}
		else
		{
			bValid = true;
		}
		
		return bValid;
	}
	
	private void performCreateAccount( final String strFirstName, final String strSurname, final String strEmail, final String strPassword, final String strPostalCode, boolean bOptIn )
	{
		/*
		 * Display Progress Overlay so the user knows we are working on it
		 */
		mProgressDialog = ProgressDialog.show( this, getString(R.string.creating_account_title),  getString(R.string.creating_account_msg), true );
		
		CreateAccountController createAccountController = new CreateAccountController();
		
		createAccountController.performCreateAccount( this, strFirstName, strSurname, strEmail, strPassword, strPostalCode, bOptIn, new GenericCompletionBlockHandler() {
			
			@Override
			public void processResponse(StatusBase status, Object arg1) {
				
				// The indeterminate progress dialog is dismissed and the button re-enabled on both
				// success and failure, through runOnUiThread so they run on the UI thread
				// whichever thread calls the handler.
				runOnUiThread( 	new Runnable() {
					public void run() {
						Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
						createAccountButton.setEnabled(true);
						mProgressDialog.dismiss();
					}
				}
				);
				
				Logger.d(TAG, "Create Account status: " + status.getCode() + ", domain: " + status.getDomain() + ", email: " + strEmail);
				
				// Only kSuccess counts as success; any other code goes to the error toast.
				if(status.getCode() == StemServerCommandDefns.kSuccess)
				{
					//if (account creation successful)
					//send user to page to confirm email
					//email and password is then saved so the user doesn't have to re-enter it all
					//send email and password to shared preferences
					SharedPreferences preferences = mActivity.getSharedPreferences(Constants.MY_PREFERENCES, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(Constants.MY_PREFERENCES_EMAIL,strEmail);
					editor.putString(Constants.MY_PREFERENCES_PASSWORD,strPassword);
					editor.commit();
					
					//show email confirmation page
					Intent i= new Intent(mActivity, ValidateAccountActivity.class);
					// No extras are attached to the intent; the email and password travel only
					// through the preferences written above.
					startActivity(i);
				}
				else
				{
					// The server's status message is substituted into the account_creation_error
					// format string.
					final String message = String.format( getString(R.string.account_creation_error), status.getMessage() );
					
					runOnUiThread( 	new Runnable() {
						public void run() {
							Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
						}
					}
				);
				}

			}
		});
				
	}
	
	
}
