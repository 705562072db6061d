/*
 * Lets the user pick a 2.4 GHz Wi-Fi network from a fresh scan and enter its password, then sends
 * them on to either the QR-code wizard or soft-AP provisioning. onCreate starts a scan when the
 * device is on Wi-Fi, and the one-shot scan receiver fills SSIDAdapter, counts matching setup
 * networks in mNumStem and shows the camera-state dialogs. Spinner selections go through
 * testSelection, which may switch the device's network through connectToSSID; that switch is
 * watched by a connectivity receiver with retries and by a timeout timer. setupContinueButton
 * binds one of two continue handlers based on mNumStem and the provisioning-method extra.
 * mGoingBack, mSpinnerShown and mChangingSSID coordinate selection changes made by the code with
 * those made by the user.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.models.Account;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.ui.UIUtil;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProvSSIDPasswordActivity extends Activity {

	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Holds this activity so anonymous listeners and runnables, where this is the inner object,
	 * can reach it.
	 */
	private Activity mActivity;
	/**
	 * Holds the one-shot scan-results receiver until its first broadcast, where it is set back to
	 * null. connectToSSID then reuses the slot for its connectivity receiver, and onDestroy
	 * unregisters whichever receiver is still held.
	 */
	private BroadcastReceiver mWifiReceiver;
	private WifiManager mWifiManager;
	private ProgressDialog mProgressDialog;
	private SSIDAdapter mSSIDAdapter;
	private TextView mSSIDName;
	/**
	 * Count of non-ad-hoc scan entries whose SSID equals the literal checked in the scan loop.
	 * Zero leads to the camera-ready dialogs, one can enable the soft-AP continue path, and more
	 * than one asks the user to unplug a camera. It is forced to zero when forced-QR mode is on.
	 */
	private int mNumStem;
	/**
	 * Target of an in-progress switch, stored in double quotes the way WifiConfiguration.SSID is
	 * compared. The connectivity receiver clears it once a connected broadcast has been handled.
	 */
	private String mConnectingToSSID     = null;
	private String mConnectingToBSSID    = null;
	/**
	 * Counts retries of the current switch. testSelection resets it to 0, and the connectivity
	 * receiver gives up once it has reached 3.
	 */
	private int    mConnectingToAttempt  = 0;
	private Timer  mSSIDTimer;
	/**
	 * Multiplied by 1000 when scheduled, so 60 becomes a 60000 ms timer.
	 */
	private static final int SSID_SEARCH_TIMEOUT = 60;	// seconds
	/**
	 * True while the "not yet connected" dialog from a continue handler is open. checkInternet
	 * does nothing while it is set.
	 */
	private boolean mChangingSSID;
	private BroadcastReceiver mWifiChangeReceiver;
	/**
	 * Set on touch-up just before the dropdown opens, so checkInternet does not overwrite the
	 * selection the user is making. It is cleared on each selection and after each checkInternet
	 * pass.
	 */
	private boolean mSpinnerShown;
	/**
	 * Set when the code resets the spinner after a warning. The testSelection call that this reset
	 * triggers then skips the 5 GHz warnings, and a later normal selection clears it again.
	 */
	private boolean mGoingBack = false;
	private Spinner mSpinner;
	/**
	 * Becomes true once scan results are processed. After that, window focus changes no longer run
	 * checkInternet, though onResume still does.
	 */
	private boolean mLoaded;
	/**
	 * The dialog tracked here is dismissed on every connectivity broadcast.
	 */
	private CustomSingleOptionAlertDialog mAlertDialog;
	/**
	 * Names of scanned networks at 4500 MHz or above. It is rebuilt on each scan and may hold the
	 * same name more than once.
	 */
	private List<String> mSSID5Ghz;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivity 		= this;
        mSpinnerShown 	= false;
        mNumStem 		= 0;
        mLoaded       	= false;
        mAlertDialog  	= null;
        mSSID5Ghz		= new ArrayList<String>();
        
        setContentView(R.layout.activity_prov_ssid_password);
        
        mSSIDName = (TextView)findViewById(R.id.prov_ssid_name);
        
        // Shows the current network before the scan finishes. The label is later kept in sync by
        // the connectivity receiver and by checkInternet.
        mSSIDName.setText(SystemInfo.getCurrentSSID());
        
        ((Button)findViewById(R.id.prov_continue_button)).setVisibility(View.INVISIBLE);
        
        // Without Wi-Fi no scan is started and mSSIDAdapter stays null. The not-connected dialog
        // comes from checkInternet when the activity resumes.
        if( SystemInfo.isConnectedToWifi() ) {
        	startWirelessScan();
        }
        
        mSpinner = (Spinner)findViewById(R.id.prov_ssid);
        
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Also fires for setSelection calls made by this class, which is why mGoingBack
				// exists.
				testSelection(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinnerShown = false;
			}
        	
        });
        
        mSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event consumes the touch. The dropdown opens only
				// through performClick on ACTION_UP, after mSpinnerShown is set.
				int action = event.getAction();
				if( action == MotionEvent.ACTION_UP ) {
					mSpinnerShown = true;
					v.performClick();
				}
				return true;
			}
        	
        });
        
        mWifiChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs before the adapter check, so a tracked dialog is closed by any connectivity
				// broadcast, even one that arrives before the scan has finished.
				if( mAlertDialog != null ) {
					mAlertDialog.dismissDialog();
					mAlertDialog = null;
				}
				if( mSSIDAdapter == null || intent.getExtras() ==  null )
					// If we don't have an SSID Adapter a connection change is not relevant
					return;
				ConnectivityManager connectivityManager = 
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
				if( nInfo != null && nInfo.isConnected() ) {
					String ssid = SystemInfo.getCurrentSSID();
					mSSIDName.setText(ssid);
					// getSSID gives 0 for a network missing from the scan list, so such a network
					// selects the placeholder row.
					int position = mSSIDAdapter.getSSID(ssid);
					mSpinner.setSelection(position);
				} else if( intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE) ) {
					mSpinner.setSelection(0);
					mSSIDName.setText("");
				}
			}
        	
        };
        
        registerReceiver(mWifiChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * Position 0 is the adapter's placeholder row, and positions from 1 up are scan results. The
     * continue button stays hidden until a real network is chosen.
     */
    private void testSelection( int position ) {
		CustomSingleOptionAlertDialog dialog;
		mSpinnerShown = false;
		// On the placeholder, when the selection was not reset by the code, the user is warned if
		// the current network was seen at 5 GHz. For example, a current network seen at 5180 MHz
		// is in mSSID5Ghz and triggers the 2.4 GHz dialog.
		if( position == 0 && !mGoingBack ) {
			boolean fiveGhz = false;
			String ssid = SystemInfo.getCurrentSSID();
			if( ssid != null && mSSID5Ghz.contains(ssid) ) {
				fiveGhz = true;
			}
			if( fiveGhz ) {
				mAlertDialog = new CustomSingleOptionAlertDialog(mActivity,
						R.string.prov_wireless_24ghz_needed,
						R.string.prov_wireless_24ghz_needed_description,
						null);
				mAlertDialog.showDialog(mSpinner);
			}
			((Button)findViewById(R.id.prov_continue_button)).setVisibility(View.INVISIBLE);
		} else if( position == 0 ) {
			((Button)findViewById(R.id.prov_continue_button)).setVisibility(View.INVISIBLE);
		} else {
			// Position is at least 1 here, so getItem returns a ScanResult rather than the
			// placeholder string.
			ScanResult result = (ScanResult)mSSIDAdapter.getItem(position);
			// A capabilities string of exactly "[ESS]" or "[WPS][ESS]" lists no encryption. The
			// user is warned and the QR-path continue handler is bound, whatever mNumStem is.
			if( result.capabilities.equals("[ESS]") ||
				result.capabilities.equals("[WPS][ESS]") ) {
				dialog = new CustomSingleOptionAlertDialog(mActivity,
						R.string.prov_unsecured_network,
						R.string.prov_unsecured_network_description,
						null);
				setupContinueButton(false);
				dialog.showDialog(mSpinner);
			} else {
				setupContinueButton();
			}
			if( result.frequency > 4500 &&
				mSSIDAdapter.has24Ghz(result.SSID) &&
				!mGoingBack ) {
				dialog = new CustomSingleOptionAlertDialog(mActivity,
						R.string.prov_5ghz_not_supported,
						R.string.prov_5ghz_not_supported_description,
						null);
				dialog.showDialog(mSpinner);
				mGoingBack = true;
			} else if( mNumStem == 0 &&
					   !Utils.isSSIDPasswordValidForQR(result.SSID) ) {
				warnInvalidChars(mActivity, true);
				mGoingBack = true;
				mSpinner.setSelection(mSSIDAdapter.getSSID(SystemInfo.getCurrentSSID()));
			} else {
				// Choosing a network other than the current one asks the device to switch to it.
				// This needs a saved configuration, and connectToSSID returns false without one.
				if( !result.SSID.equals(SystemInfo.getCurrentSSID()) ) {
					mConnectingToAttempt = 0;
					if( !connectToSSID(result.SSID, result.BSSID) ) {
						mAlertDialog = new CustomSingleOptionAlertDialog(mActivity,
								R.string.prov_wireless_settings_needed,
								R.string.prov_wireless_settings_needed_description,
								null);
						mAlertDialog.showDialog(mSpinner);
						mGoingBack = true;
						// Snaps the spinner back to the current network. mGoingBack is already
						// true, so the selection event this triggers skips the 5 GHz warnings.
						mSpinner.setSelection(mSSIDAdapter.getSSID(SystemInfo.getCurrentSSID()));
						return;
					}
					// The label shows the chosen name right away, before the switch completes. The
					// connectivity receiver later replaces it with the network that was actually
					// joined.
					mSSIDName.setText(((ScanResult)mSpinner.getSelectedItem()).SSID);
				}
				mGoingBack = false;
			}
		}    	
    }
    
    @Override
    protected void onDestroy() {
    	// Both receivers are unregistered only if still held. The timer is cancelled so its
    	// timeout dialog cannot fire after the activity is destroyed.
    	super.onDestroy();
    	if( mWifiReceiver != null )
    		unregisterReceiver(mWifiReceiver);
    	mWifiReceiver = null;
    	if( mWifiChangeReceiver != null ) 
    		unregisterReceiver(mWifiChangeReceiver);
    	mWifiChangeReceiver = null;
    	if( mSSIDTimer != null )
    		mSSIDTimer.cancel();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, for example after returning from the system Wi-Fi settings, so
    	// Wi-Fi state and the selection are checked again.
    	checkInternet(true);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Before scan results arrive, gaining focus also rechecks Wi-Fi. Once mLoaded is set, only
    	// onResume does.
    	if( !mLoaded )
    		checkInternet(hasFocus);
    }
    
    /**
     * The ssid flag picks the title and message for a bad network name or a bad password. Help
     * confirms through Utils.confirmLeavingApp before leaving for a help page, Cancel only closes,
     * and the dialog cannot be dismissed by the back key.
     */
    private void warnInvalidChars(Activity activity, boolean ssid) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(activity);
		helpBuilder.setTitle(ssid ? R.string.prov_symbol_in_wireless_name_title :
									R.string.prov_symbol_in_wireless_password_title);
		helpBuilder.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.confirmLeavingApp(mActivity, "http://www.vendor.example/wifi-characters", null );
			}
		});
		helpBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		helpBuilder.setCancelable(false);
		// The message is a plain TextView with 20-pixel padding and centered text, set as the
		// dialog's custom view.
		TextView msg = new TextView(activity);
		msg.setPadding(20, 20, 20, 20);
		msg.setText(activity.getString(ssid ? R.string.prov_symbol_in_wireless_name_desc : R.string.prov_symbol_in_wireless_password_desc));
		msg.setGravity(Gravity.CENTER_HORIZONTAL);
		helpBuilder.setView(msg);
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
    }
    
    /**
     * Does nothing while mChangingSSID is set or when focus was lost. Without Wi-Fi, a dialog
     * returns the user to the camera list through onBackPressed. Otherwise the spinner and label
     * follow the current network unless the dropdown was just opened, and the adapter must already
     * exist.
     */
    private void checkInternet( boolean hasFocus ) {
		if( !mChangingSSID && hasFocus ) {
			if( !SystemInfo.isConnectedToWifi() ) {
				CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.not_connected_to_wifi,
						R.string.must_be_connected_to_wifi_to_add_camera,
				        new Runnable() {
				
				            @Override
				            public void run() {
				            	onBackPressed();
				            }
				        });
				
				dialog.showDialog(mSpinner);
			} else if( !mSpinnerShown ) {	// Popup is responsible for changing selection
				if( mSSIDAdapter != null ) {
					mSpinner.setSelection(mSSIDAdapter.getSSID(SystemInfo.getCurrentSSID()));
					mSSIDName.setText(SystemInfo.getCurrentSSID());
				}
			}
			mSpinnerShown = false;
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Goes to the camera list instead of the previous screen. FLAG_ACTIVITY_CLEAR_TOP finishes
    	// the activities above it when it is already in the task.
    	Intent intent = new Intent(mActivity, CameraListViewActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    }
    
    /**
     * Picks the soft-AP path only when exactly one setup network was counted and the
     * provisioning-method extra, if present, equals "softap". For example, an extra of "qr" with
     * mNumStem 1 gives false, and no extra with mNumStem 1 gives true.
     */
    private void setupContinueButton() {
    	String   provMethod = getIntent().getStringExtra(Constants.EXTRA_PROV_METHOD);
    	if( provMethod != null ) {
    		setupContinueButton(provMethod.equals("softap") && (mNumStem == 1));
    	} else {
    		setupContinueButton(mNumStem == 1);
    	}
    }
    
    /**
     * stemFound false binds a handler that ends in the QR-code wizard. True binds one that starts
     * ProvSoftAPActivity with the password, SSID and BSSID. Each call replaces the previous
     * listener, and the button is made visible at the end either way.
     */
    private void setupContinueButton( boolean stemFound ) {
		final EditText password = (EditText)findViewById(R.id.prov_password);
		final EditText passwordVerify = (EditText)findViewById(R.id.prov_verify_password);

		// Clearing the transformation method shows both password fields as plain text.
		password.setTransformationMethod(null);
		passwordVerify.setTransformationMethod(null);
    	
    	if( !stemFound ) {
			((TextView)findViewById(R.id.prov_softap_warning)).setVisibility(View.INVISIBLE);
    		((Button)findViewById(R.id.prov_continue_button)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				String ssid = SystemInfo.getCurrentSSID();
    				// A null current SSID means the device is not on a network yet. mChangingSSID
    				// keeps checkInternet from acting until the dialog's runnable clears it.
    				if( ssid == null ) {
    					mChangingSSID = true;
    					CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.prov_ssid_not_yet_connected,
    							R.string.prov_ssid_not_yet_connected_description, new Runnable() {

							@Override
							public void run() {
								mChangingSSID = false;
							}
    					});
    					dialog.showDialog(mSpinner);
    				} else {
    					int pos = mSSIDAdapter.getSSID(ssid);
						if( pos > 0 && ((ScanResult)mSSIDAdapter.getItem(pos)).frequency > 4500 &&
								!mSSIDAdapter.has24Ghz(ssid) ) {
							CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity,
									R.string.prov_5ghz_not_supported,
									R.string.prov_5ghz_not_supported_description,
									null);
							dialog.showDialog(mSpinner);
						} else if( mSpinner.getSelectedItemPosition() != pos ) {
							CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity,
									R.string.prov_select_network,
									R.string.prov_select_network_description,
									null);
							dialog.showDialog(mSpinner);
						} else if( ! Utils.isSSIDPasswordValidForQR(ssid) ) {
							warnInvalidChars(mActivity, true);
						} else if( ! Utils.isSSIDPasswordValidForQR(password.getText().toString()) ) {
							warnInvalidChars(mActivity, false);
						} else {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(mActivity.getCurrentFocus() != null)
								imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
							// Both fields must match exactly, and a mismatch only shows a toast.
							// An empty matching password still needs confirmation before the
							// wizard opens.
							if( password.getText().toString().equals(passwordVerify.getText().toString()) ) {
			                    if( password.getText().length() == 0 ) {
			                        AlertDialog ad = new AlertDialog.Builder(mActivity)
			                            .setTitle(R.string.warning)
			                            .setMessage(R.string.prov_wifi_password_empty)
			                            .setPositiveButton(R.string.ccontinue,
			                                    new DialogInterface.OnClickListener() {
			                                public void onClick( DialogInterface dialog, int which ) {
			                                    dialog.dismiss();
			                                    startActivity(UIUtil.createProvQRCodeWizardIntent(mActivity, false, password.getText().toString()));
			                                }
			                            })
			                            .setNegativeButton(R.string.cancel,
			                                    new DialogInterface.OnClickListener() {
			                                public void onClick( DialogInterface dialog, int which ) {
			                                    dialog.dismiss();
			                                }
			                            })
			                            .create();
			                        ad.setCanceledOnTouchOutside(false);
			                        ad.show();
			                    } else {

			                    	// The Wi-Fi password is hashed with Account.makeMD5 and
			                    	// compared with the account's stored hash. On a match the user
			                    	// must confirm, and Cancel clears both fields and refocuses
			                    	// the first one.
			                    	String hashedWifiPassword = Account.makeMD5(password.getText().toString());
			                	    if (hashedWifiPassword.equals(Account.getInstance().getHashedPassword())) {
			                	        AlertDialog ad = new AlertDialog.Builder(mActivity)
			                	            .setMessage(R.string.prov_wifi_password_matches_stem_account)
			                	            .setPositiveButton(R.string.ccontinue,
			                	                    new DialogInterface.OnClickListener() {
			                	                public void onClick( DialogInterface dialog, int which ) {
			                	                    dialog.dismiss();
			                	                    startActivity(UIUtil.createProvQRCodeWizardIntent(mActivity, 
			                	                    		false, password.getText().toString()));
			                	                }
			                	            })
			                	            .setNegativeButton(R.string.cancel,
			                	                    new DialogInterface.OnClickListener() {
			                	                public void onClick( DialogInterface dialog, int which ) {
			                						password.setText("");
			                						passwordVerify.setText("");
			                						password.requestFocus();
			                	                    dialog.dismiss();
			                	                }
			                	            })
			                	            .create();
			                	        ad.setCanceledOnTouchOutside(false);
			                	        ad.show();
			                	    } else {
			                	        startActivity(UIUtil.createProvQRCodeWizardIntent(mActivity, 
			                	        		false, password.getText().toString()));
			                	    }
			                    }
							} else {
								Toast.makeText(mActivity, R.string.passwordMismatch, Toast.LENGTH_LONG).show();
							}
						}
    				}
    			}
    		});
    	} else {
			((TextView)findViewById(R.id.prov_softap_warning)).setVisibility(View.VISIBLE);
    		((Button)findViewById(R.id.prov_continue_button)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// A network missing from the scan list has no scan result to provision yet.
    				if( SystemInfo.getCurrentSSID() == null || mSSIDAdapter.getSSID(SystemInfo.getCurrentSSID()) == 0 ) {
    					mChangingSSID = true;
    					CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.prov_ssid_not_yet_connected,
    							R.string.prov_ssid_not_yet_connected_description, new Runnable() {

							@Override
							public void run() {
								mChangingSSID = false;
							}
    					});
    					dialog.showDialog(mSpinner);
    				} else {
    					String ssid = SystemInfo.getCurrentSSID();
    					// getSSID returned a nonzero row in the check above, so getItem yields a
    					// ScanResult and not the placeholder string.
    					final ScanResult ssidToProvision = (ScanResult)mSSIDAdapter.getItem(mSSIDAdapter.getSSID(ssid));

						if( ssidToProvision.frequency > 4500 &&
								!mSSIDAdapter.has24Ghz(ssid) ) {
							CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity,
									R.string.prov_5ghz_not_supported,
									R.string.prov_5ghz_not_supported_description,
									null);
							dialog.showDialog(mSpinner);
						} else {
							// This path skips the QR character checks used by the other handler.
							// Password matching, the empty-password confirmation and the
							// account-password comparison work the same way.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(mActivity.getCurrentFocus() != null)
								imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
							if( password.getText().toString().equals(passwordVerify.getText().toString()) ) {
			                    if( password.getText().length() == 0 ) {
			                        AlertDialog ad = new AlertDialog.Builder(mActivity)
			                            .setTitle(R.string.warning)
			                            .setMessage(R.string.prov_wifi_password_empty)
			                            .setPositiveButton(R.string.ccontinue,
			                                    new DialogInterface.OnClickListener() {
			                                public void onClick( DialogInterface dialog, int which ) {
			                                    dialog.dismiss();
			        							// ProvSoftAPActivity gets the password plus the SSID
			        							// and BSSID of the scan entry for the current
			        							// network.
			        							Intent intent = new Intent(mActivity, ProvSoftAPActivity.class);
			        							intent.putExtra(Constants.EXTRA_SSID_PASSWORD, password.getText().toString());
			        							intent.putExtra(Constants.EXTRA_SSID, ssidToProvision.SSID);
			        							intent.putExtra(Constants.EXTRA_BSSID, ssidToProvision.BSSID);
			        							startActivity(intent);
			                                }
			                            })
			                            .setNegativeButton(R.string.cancel,
			                                    new DialogInterface.OnClickListener() {
			                                public void onClick( DialogInterface dialog, int which ) {
			                                    dialog.dismiss();
			                                }
			                            })
			                            .create();
			                        ad.setCanceledOnTouchOutside(false);
			                        ad.show();
			                    } else {
			                    	String hashedWifiPassword = Account.makeMD5(password.getText().toString());
			                	    if (hashedWifiPassword.equals(Account.getInstance().getHashedPassword())) {
			                	        AlertDialog ad = new AlertDialog.Builder(mActivity)
			                	            .setMessage(R.string.prov_wifi_password_matches_stem_account)
			                	            .setPositiveButton(R.string.ccontinue,
			                	                    new DialogInterface.OnClickListener() {
			                	                public void onClick( DialogInterface dialog, int which ) {
			                	                    dialog.dismiss();
			        							Intent intent = new Intent(mActivity, ProvSoftAPActivity.class);
			        							intent.putExtra(Constants.EXTRA_SSID_PASSWORD, password.getText().toString());
			        							intent.putExtra(Constants.EXTRA_SSID, ssidToProvision.SSID);
			        							intent.putExtra(Constants.EXTRA_BSSID, ssidToProvision.BSSID);
			        							startActivity(intent);
			                	                }
			                	            })
			                	            .setNegativeButton(R.string.cancel,
			                	                    new DialogInterface.OnClickListener() {
			                	                public void onClick( DialogInterface dialog, int which ) {
			                						password.setText("");
			                						passwordVerify.setText("");
			                						password.requestFocus();
			                	                    dialog.dismiss();
			                	                }
			                	            })
			                	            .create();
			                	        ad.setCanceledOnTouchOutside(false);
			                	        ad.show();
			                	    } else {
			        					Intent intent = new Intent(mActivity, ProvSoftAPActivity.class);
			        					intent.putExtra(Constants.EXTRA_SSID_PASSWORD, password.getText().toString());
			        					intent.putExtra(Constants.EXTRA_SSID, ssidToProvision.SSID);
			        					intent.putExtra(Constants.EXTRA_BSSID, ssidToProvision.BSSID);
			        					startActivity(intent);			                	    	
			                	    }
			                    }
							} else {
								Toast.makeText(mActivity, R.string.passwordMismatch, Toast.LENGTH_LONG).show();
							}
						}
    				}
    			}
    		});
    	}
		
		((Button)findViewById(R.id.prov_continue_button)).setVisibility(View.VISIBLE);
    	
    }
    
    /**
     * Shows an indeterminate progress dialog and registers the scan receiver before calling
     * startScan, so the results broadcast cannot arrive before the receiver is in place.
     */
    private void startWirelessScan() {
    	
    	// show a progress dialog while we wait for the scanning
		mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.searching_for_izons), 
						getString(R.string.searching_for_izons_description), true);
		
		// get the wifi manager
		mWifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		
		// setup the receiver to handle the scan results
		mWifiReceiver = new BroadcastReceiver() {
			public void onReceive( Context c, Intent intent ) {
				// clean things up first
				unregisterReceiver(mWifiReceiver);
				mWifiReceiver = null;
				mNumStem = 0;
				
				// get the SSID list and set it in the list view
				final Spinner ssidList = (Spinner)(mActivity.findViewById(R.id.prov_ssid));
				List<ScanResult> ssidSaves = new ArrayList<ScanResult>();
				WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		    	List<ScanResult> ssids = wifiManager.getScanResults();
		    	// With no scan results the dialog is shown, but processing continues and installs
		    	// an adapter holding only the placeholder.
		    	if( ssids.size() == 0 ) {
		    		CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.prov_no_ssids_title,
		    				R.string.prov_no_ssids_desc,
		    			    new Runnable() {
		    			
		    			@Override
		    			public void run() {
		    				onBackPressed();
		    			}
		    		});
		    		dialog.showDialog(mSpinner);
		    	}
	    		mSSID5Ghz.clear();

		    	for( ScanResult ssid : ssids ) {
		    		Logger.d(TAG, "SSID (" + ssid.SSID + ") BSSID (" + ssid.BSSID + "): " + ssid.capabilities);
		    		// Only named networks are kept. Entries below 4500 MHz go to the spinner and
		    		// the rest are recorded as 5 GHz. For example, 2437 MHz is listed, while 5180
		    		// MHz only adds its name to mSSID5Ghz.
		    		if( ssid.SSID != null && ssid.SSID.length() > 0 ) {
		    			if( ssid.frequency < 4500 ) {
		    				ssidSaves.add(ssid);
		    			} else {
		    				mSSID5Ghz.add(ssid.SSID);
		    			}
		    		}
		    		// Counted whatever the band, with ad-hoc (IBSS) entries excluded.
		    		if( ssid.SSID.equals("STEM") && !ssid.capabilities.contains("IBSS") ) {
		    			mNumStem++;
		    		}
		    	}
		    	
				// The adapter sorts ssidSaves in place by SSID before it is attached.
				mSSIDAdapter = new SSIDAdapter(ssidSaves);
				ssidList.setAdapter(mSSIDAdapter);
				
				// getSSID returns 0 when the current network is not listed, which selects the
				// placeholder row.
				int pos = mSSIDAdapter.getSSID(SystemInfo.getCurrentSSID());
				if( pos != -1 )
					ssidList.setSelection(pos);
				
				// The forced-QR setting is read from the current account's preferences. Zeroing
				// the count sends the flow to the camera-ready dialogs.
				if( GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).isForceQREnabled() ) {
					// Pretend no nearby camera if it's QR mode
					mNumStem = 0;
				}
		    	
				// The progress dialog is closed and mLoaded is set before any follow-up dialog is
				// shown.
				mProgressDialog.dismiss();
				mLoaded = true;

				// More than one setup network: a dialog asks the user to unplug a camera and then
				// returns to the camera list.
				if( mNumStem > 1 ) {
		 	    	runOnUiThread(new Runnable() {

						@Override
						public void run() {
				    		CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity,
				    				R.string.please_unplug_camera,
				    				R.string.more_than_one_camera_detected,
				    				new Runnable() {

				    					@Override
				    					public void run() {
				    						Intent intent = new Intent(mActivity, CameraListViewActivity.class);
				    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    						startActivity(intent);
				    					}
				    				});
				    		
				    		dialog.showDialog(findViewById(R.id.prov_password));
						}
		 	    		
		 	    	});
				} else if( mNumStem == 0 ) {
		 	    	// cameraReadyDialog chains to pluggedInDialog, which leads either to ProvCameraResetActivity or
		 	    	// to a failure notice that returns to the camera list.
		 	    	CustomYesNoAlertDialog cameraReadyDialog = new CustomYesNoAlertDialog(mActivity, R.string.prov_is_camera_ready, null,
		 	    			new Runnable() {
		
							@Override
							public void run() {
		 	    				CustomYesNoAlertDialog pluggedInDialog = new CustomYesNoAlertDialog(mActivity, R.string.prov_is_camera_plugged_in,
		 	    						new Runnable() {
		
									@Override
									public void run() {
										Intent intent = new Intent(mActivity, ProvCameraResetActivity.class);
										startActivity(intent);
									}
								},
		 	    						new Runnable() {
	
	 	    							@Override
	 	    							public void run() {
	 	    								CustomSingleOptionAlertDialog failureDialog = new CustomSingleOptionAlertDialog(mActivity,
	 	    										R.string.prov_add_camera_failed,
	 	    										R.string.prov_camera_must_be_powered,
	 	    										new Runnable() {
	
	 	    											@Override
	 	    											public void run() {
				    									Intent intent = new Intent(mActivity, CameraListViewActivity.class);
				    									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    									startActivity(intent);
													}
	 	    								});
	 	    								
	 	    								failureDialog.showDialog(ssidList);
	 	    							}
	 	    						});
		 	    				
		 	    				pluggedInDialog.showDialog(ssidList);
							}
		
		 	    	});
		 	    	
		 	    	cameraReadyDialog.showDialog(ssidList);
				}
			}
		};
		
		// register the receiver
		registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		// start the scan
		mWifiManager.startScan();
    	
    }

    /**
     * Finds a saved configuration whose quoted SSID matches and whose BSSID is null, "any" or
     * equal to bssid. A null bssid matches any configuration. On a match it starts the 60-second
     * timer, disconnects, waits 300 ms, enables that network with others disabled and
     * reassociates, then returns true. It returns false when there is no list or no match.
     */
    private boolean connectToSSID( String ssid, String bssid ) {
		List<WifiConfiguration> list;
		// WifiConfiguration stores names in double quotes, so a network named Home is compared as
		// "Home" including the quotes.
		String quotedSsid = '"' + ssid + '"';

		// The connectivity receiver is registered only when the slot is empty. A retry calling
		// back in from that receiver therefore reuses the one already registered.
		if( mWifiReceiver == null ) {
	    	
	    	mWifiReceiver = new BroadcastReceiver() {
	    		public void onReceive( Context c, Intent intent ) {
	    		    String action = intent.getAction();
	    			if( action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    				Logger.d(TAG, "Broadcast receiver. Connectivity Action");
	    				NetworkInfo nwInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    				// The connected network's extra info is compared with the quoted target,
	    				// and the current SSID is wrapped in quotes the same way.
	    				if(nwInfo.getState()== NetworkInfo.State.CONNECTED && nwInfo.isConnected() ) {
	    					String ssid = nwInfo.getExtraInfo();
	    					String currentSSID = '"' + SystemInfo.getCurrentSSID() + '"';
	    					Logger.d(TAG, "Broadcast receiver. SSID: " + ssid + " - current = " + currentSSID);
	    					if( mConnectingToSSID != null && ssid != null ) {
	    						// A retry happens when a different network connected, or when the
	    						// broadcast names the target but the current SSID differs.
	    						// Attempts 0, 1 and 2 retry and raise the count, so after three
	    						// retries the next mismatch shows the could-not-connect dialog.
	    						if( (mConnectingToSSID.equals(ssid) && 
	    							  (currentSSID != null && !ssid.equals(currentSSID))) ||
	    							!mConnectingToSSID.equals(ssid) ) {
	    							// we didn't connect to the right one
	    							if( mConnectingToAttempt < 3 ) {
	    								Logger.e(TAG, "Failed to connect, trying again. Attempt " + mConnectingToAttempt);
	    								mConnectingToAttempt++;
	    								// The quotes are stripped before calling back in, because
	    								// connectToSSID adds them again. A nonzero attempt count
	    								// keeps a second progress dialog from opening.
	    								connectToSSID(mConnectingToSSID.substring(1, mConnectingToSSID.length()-1), mConnectingToBSSID);
	    								return;
	    							} else {
	    								runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mProgressDialog.dismiss();
	    								    	if( mSSIDTimer != null ) {
	    								    		mSSIDTimer.cancel();
	    								    		mSSIDTimer = null;
	    								    	}
	    	    								CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.could_not_connect,
	    	    										R.string.could_not_connect_description,
	    	    										new Runnable() {
	    	    											@Override
	    	    											public void run() {
	    	    												Intent intent = new Intent(mActivity, CameraListViewActivity.class);
	    	    												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    												startActivity(intent);
	    	    											}
	    	    								        });
	    	    								
	    	    								dialog.showDialog(mSSIDName);
											}
	    								});
	    							}
	    						}
	    						// The switch has ended: a later change of network is not one of its attempts.
	    						mConnectingToSSID = null;
	    					}
	    					// Any connected broadcast that did not start a retry closes the
	    					// progress dialog and stops the timeout.
	    					runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
	    					    	if( mSSIDTimer != null ) {
	    					    		mSSIDTimer.cancel();
	    					    		mSSIDTimer = null;
	    					    	}
								}
	    					});
	    				}
	    			} else if( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION )) {
	    				NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	    				Logger.d(TAG, "Broadcast receiver. State Change: " + nwInfo.getState() + " for SSID : " + nwInfo.getExtraInfo() +
	    						" (" + (nwInfo.isConnected() ? "Connected" : "Disconnected") + ")" );
	    			} else {
	    				Logger.d(TAG, "Broadcast receiver. Other Action: " + action );
	    			}
	    		}
	    	};

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);	
			
			registerReceiver(mWifiReceiver, filter);
		}

		// A null list, as getConfiguredNetworks can return, is treated like finding no matching
		// configuration.
		list = mWifiManager.getConfiguredNetworks();
		
		if( list == null )
			return false;
		
		for( WifiConfiguration conf : list ) 
			if( conf.SSID != null && conf.SSID.equals(quotedSsid) &&
				(conf.BSSID == null || bssid == null ||
				conf.BSSID.equals("any") || conf.BSSID.equals(bssid) ) ) {
	    		// Only the first attempt opens the progress dialog. Retries keep the one already
	    		// showing.
	    		if( mConnectingToAttempt == 0 ) {
		    		mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.connecting), 
							   getString(R.string.connecting_description), true);
	    		}
		    	mConnectingToSSID  	 = quotedSsid;
		    	mConnectingToBSSID 	 = bssid;
		    	// Each attempt replaces the timer, so the 60-second countdown restarts from the
		    	// latest attempt.
		    	if( mSSIDTimer != null ) {
		    		mSSIDTimer.cancel();
		    	}
		    	mSSIDTimer = new Timer();
		    	mSSIDTimer.schedule(new SSIDSearchTimeoutTask(), SSID_SEARCH_TIMEOUT*1000);
				try {
			        mWifiManager.disconnect();
			        // If the pause is interrupted, the same disconnect, enable and reassociate
			        // steps run without waiting.
			        Thread.sleep(300L);
		            mWifiManager.enableNetwork(conf.networkId, true);
		            mWifiManager.reassociate();
				} catch (InterruptedException e) {
			        mWifiManager.disconnect();
		            mWifiManager.enableNetwork(conf.networkId, true);
		            mWifiManager.reassociate();
				}
	            return true;
			}
		
		return false;
    }
    
    /**
     * Runs on the Timer's thread, so it switches to the UI thread to close the progress dialog and
     * show the could-not-connect dialog. That dialog leads back to the camera list.
     */
    private class SSIDSearchTimeoutTask extends TimerTask {
    
		@Override
		public void run() {
			Logger.d(TAG, "Connecting to SSID timed out. " + mConnectingToSSID + " - " + mConnectingToBSSID);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
						
			    	CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(mActivity, R.string.could_not_connect,
							R.string.could_not_connect_description,
							new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(mActivity, CameraListViewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
					        });
					
					dialog.showDialog(mSSIDName);
				}
			});
			
		}
    	
    }
    
	/**
	 * Row 0 is the "Please Select..." placeholder and rows 1 to n are the scan results, so list
	 * indexes are shifted by one. For example, results [A, B] give a count of 3 and getItem(2)
	 * returns B.
	 */
	private class SSIDAdapter extends BaseAdapter implements SpinnerAdapter {
		
		private List<ScanResult> mSSIDS;
		
		public SSIDAdapter(List<ScanResult> ssids) {
			mSSIDS = ssids;
			Collections.sort(mSSIDS, 
		            new Comparator<ScanResult>(){
		                @Override
		                public int compare( ScanResult lhs, ScanResult rhs ) {
		                	// Sorts with String.compareTo, which is case-sensitive, so "Zeta"
		                	// comes before "alpha".
		                	return lhs.SSID.compareTo(rhs.SSID);
		                }
		            });
		}
		
		@Override
		public int getCount() {
			return mSSIDS.size()+1;
		}
		
		@Override
		public Object getItem( int position ) {
			return position == 0 ? "Please Select..." : mSSIDS.get(position-1);
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}
		
		/**
		 * Returns the row of the first result with that SSID, or 0 for a null or missing name. The
		 * 0 is also the placeholder row, so callers treat 0 as not found.
		 */
		public int getSSID( String ssid ) {
			int rc = 0;
			
			if( ssid != null ) {
				for( int i=0; i<mSSIDS.size(); i++ ) {
					if( mSSIDS.get(i).SSID.equals(ssid) ) {
						rc = i+1;
						break;
					}
				}
			}
			return rc;
		}
		
		/**
		 * True when any listed entry with that name is below 4500 MHz.
		 */
		public boolean has24Ghz( String ssid ) {
			if( ssid == null ) {
				return false;
			}
			for( int i=0; i<mSSIDS.size(); i++ ) {
				if( mSSIDS.get(i).SSID.equals(ssid) &&
						mSSIDS.get(i).frequency < 4500 ) {
					return true;
				}
			}
			return false;
		}

	    @Override
	    public View getView( int position, View v, ViewGroup parent )  {
	        if (v == null) {
	        	v = mActivity.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
	        }

	        // bind the data
	        TextView item = (TextView)v.findViewById(android.R.id.text1);
	        // Row 0 shows the placeholder string, and all other rows show only the SSID.
	        item.setText( position == 0 ? getItem(position).toString() : ((ScanResult)getItem(position)).SSID );

	        return v;
	    }
	    
	}
}
