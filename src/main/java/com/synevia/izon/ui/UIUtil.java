/*
 * Static helpers for the app's screens: an account status check that can stop the user with a
 * notice, a camera firmware update flow, a customer support dialog, an internet check, and checks
 * for a stale LHD view. The firmware flow chains asynchronous callbacks: it asks the camera for
 * its firmware, asks the server for the available version, prompts the user, enables the camera
 * LED, starts the upgrade with retries, and finally updates the camera's record on the server.
 * Each stage reports through one shared handler that changes the text of, or dismisses, the static
 * progress dialog. Server and camera callbacks can arrive off the UI thread, which is why several
 * paths post dialogs and toasts through runOnUiThread.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerStatus;
import com.synevia.izon.modules.intellivision.IntelliVisionServerCommands;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.modules.stemserver.responsehandlers.AccountStatusResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.FirmwareAvailableResponse;
import com.synevia.izon.ui.provisioning.ProvQRCodeWizardActivity;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;
import com.synevia.izon.utils.AppInfo;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.Utils;

import java.util.HashMap;

public class UIUtil {

	final static String TAG = UIUtil.class.getSimpleName();
	/**
	 * Progress dialog shared by all stages of the firmware flow. Each new ProgressDialog.show
	 * replaces it, and the progress handler checks it for null because a forced run does not
	 * create one until the upgrade itself starts.
	 */
	static ProgressDialog sProgressDialog = null;
	/**
	 * Set while a firmware check runs, so that a second call returns at once. It is cleared when
	 * the check fails, finds no update, or has shown its update prompt, so it does not cover the
	 * upgrade that starts after the prompt.
	 */
	static boolean sFirmwareInProgress = false;
	
	/**
	 * Asks the server for the account status for this app version, then either runs completion or
	 * shows a notice first. In the branches without a dialog, completion runs on whatever thread
	 * delivers the server response.
	 */
	public static void AccountStatusCheck(final Activity activity, final Runnable completion) {
		StemServerCommands.getInstance().accountStatus(AppInfo.getAppVersion(), new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase returnStatus, Object returnValue) {
				if (returnStatus.getCode() == StemServerCommandDefns.kSuccess) {
					final AccountStatusResponse accountStatus = (AccountStatusResponse) returnValue;
					// Any type other than "ok" gets a notice that cannot be cancelled, so the user
					// must press OK before anything else happens.
					if (!accountStatus.getType().equals("ok")) {
						final Builder builder = new Builder(activity);
						builder.setTitle(R.string.notice);
						builder.setMessage(accountStatus.getMessage());
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// "quit" sends the user to the home screen and completion never
								// runs. Any other non-ok type continues as normal after OK.
								if (accountStatus.getType().equals("quit")) {
									Intent startMain = new Intent(Intent.ACTION_MAIN);
									startMain.addCategory(Intent.CATEGORY_HOME);
									startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(startMain);
								}
								else if (completion != null) {
									completion.run();
								}
							}
						});
						
						// The builder is filled in on the callback thread, but the dialog is shown
						// on the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								builder.create().show();
							}
						});
					}
					else if (completion != null) {
						completion.run();
					}
				}
				else if (completion != null) {
					// A failed status request does not block the user; the flow continues as if
					// the status were ok.
					completion.run();									
				}
			}
		});
	}
	
	/**
	 * Checks the camera's firmware against the server's latest and offers or starts an update.
	 * With forced false the user sees each step and a result even when nothing is newer; with
	 * forced true nothing is shown unless an update exists, and the final prompt differs. success
	 * runs only after the camera has accepted the upgrade and the server record is updated.
	 */
	public static void startFirmwareUpdate(final Activity activity, final View parentView, final CameraController cc, final boolean forced, final Runnable success) {
		
		// A second call made while a check is still running is dropped without any callback.
		if (sFirmwareInProgress) {
			return;
		}
		
		sFirmwareInProgress = true;
		// Shared progress reporter. A non-null status means progress, and the message becomes the
		// dialog's text. A null status means the flow is over: a null message is success, and any
		// other message is an error that is shown in a toast and causes an update to be scheduled
		// for this camera's MAC address.
		final GenericCompletionBlockHandler progressCompletion = new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(final StatusBase returnStatus, final Object returnValue) {
				final String message = (String) returnValue;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (returnStatus == null) {
							// Final result: an error if a message is present, success otherwise
							if (sProgressDialog != null) {
								sProgressDialog.dismiss();
							}
							if (message != null) {
								Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								Account.getInstance().scheduleUpdateForCameraWithMac(cc.getCamera().getMacAddress());
							}
							else {
								// Refresh the camera thumbnail after the update
								MainCameraController.getInstance().updateThumbnailView(cc);
								if (success != null){
									success.run();
								}
							}
						}
						else {
							if (sProgressDialog != null) {
								sProgressDialog.setMessage(message);
							}
						}
					}
				});
			}
		};
		
		// Only a non-forced run shows progress while the versions are being fetched.
		if (!forced) {
			sProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.camera_firmware_update), activity.getResources().getString(R.string.retrieving_current_firmware), true);
		}
		cc.getFirmwareVersion(new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase returnStatus, Object returnValue) {
				// Code 0 from the camera means returnValue holds the current firmware version
				// string.
				if (returnStatus.getCode() == 0) {
					final StemServerCommands stemServer = StemServerCommands.getInstance();
					final String currentFirmware = (String) returnValue;
					if (!forced) {
						// Passing a fresh non-null status reuses the progress handler only to
						// change the dialog text.
						progressCompletion.processResponse(new StatusBase(), activity.getString(R.string.retrieving_available_firmware));
					}
					stemServer.getFirmwareAvailable(currentFirmware, new GenericCompletionBlockHandler() {
						@Override
						public void processResponse(StatusBase returnStatus, Object returnValue) {
							if (returnStatus.getCode() == StemServerCommandDefns.kSuccess) {
								final FirmwareAvailableResponse firmwareAvailable = (FirmwareAvailableResponse) returnValue;
								if (!forced) {
									// The fetch dialog is closed before either the result dialog
									// or the update prompt is shown.
									sProgressDialog.dismiss();
								}
								// A comparison result of zero or more, for example when both
								// versions are equal, takes the no-update branch. A forced run
								// ends here without telling the user anything.
								if (Utils.compareFirmwareVersions(currentFirmware, firmwareAvailable.getVersion()) >= 0) {
									if (!forced) {
										CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(activity, 
												activity.getString(R.string.no_updates_available), 
												activity.getString(R.string.current_firmware_version)
														+ ": " + currentFirmware + "\n" + 
												activity.getString(R.string.latest_version_available)
														+ ": " + firmwareAvailable.getVersion(), null);
										dialog.showDialog(parentView);									
									}
									sFirmwareInProgress = false;
								}
								else {
									// The upgrade steps are wrapped so that they can run either at
									// once or from a confirmation button in the prompt below.
									final Runnable firmwareProcess = new Runnable() {
										@Override
										public void run() {
											if (forced) {
												CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(activity,  
														activity.getString(R.string.camera_out_of_date), 
														activity.getString(R.string.camera_out_of_date_description), 
														null);
												dialog.showDialog(parentView);									
											}
											// Replaces sProgressDialog, so later progress messages
											// and the final dismiss act on this dialog.
											sProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.camera_firmware_update), activity.getResources().getString(R.string.enabling_camera_led), true);
											cc.setLEDParameters(true, new GenericCompletionBlockHandler() {
												@Override
												public void processResponse(StatusBase returnStatus, Object returnValue) {
													// The LED must be enabled, with code 0, before the
													// upgrade path is sent; otherwise the flow ends with
													// an LED error.
													if (returnStatus.getCode() == 0) {
														boolean cameraReadyForAutoUpdate = true;
														int loops = 0;
														progressCompletion.processResponse(new StatusBase(), activity.getString(R.string.starting_firmware_upgrade));
														// retry up to 10 times
														while (cameraReadyForAutoUpdate && (loops++ < 10)) {
															// The flag holds the negation of
															// setAutoUpgradePath's return value, so it stays
															// true while the camera refuses the request. The
															// loop makes up to 10 attempts: loops goes from 0
															// through 9, and the eleventh test of loops++ < 10
															// fails.
															cameraReadyForAutoUpdate = !cc.setAutoUpgradePath(firmwareAvailable.getUrl(), firmwareAvailable.isCompleteUpgrade(), new GenericCompletionBlockHandler() {
																@Override
																public void processResponse(StatusBase returnStatus, Object returnValue) {
																	// Codes 0, 19 and 20 and EXCEEDED_MAX_RETRIES all
																	// count as the upgrade having started. Any other
																	// code ends the flow with an upgrade-start error.
																	if ((returnStatus.getCode() == 0) ||
																		(returnStatus.getCode() == 19) ||
																		(returnStatus.getCode() == 20) ||
																		(returnStatus.getCode() == CommManagerStatus.EXCEEDED_MAX_RETRIES)) {
																		
																		progressCompletion.processResponse(new StatusBase(), activity.getString(R.string.updating_camera_status));
																		// These keys mark the camera on the server as
																		// updating to the new version.
																		HashMap<String, String> cameraInfo = new HashMap<String, String>();	
																		cameraInfo.put("scDeviceAddress", cc.getCamera().getMacAddress());
																		cameraInfo.put("scStatus", "Updating");
																		cameraInfo.put("scFirmwareVersion", firmwareAvailable.getVersion());
																		stemServer.updateCameraInAccount(cameraInfo, new GenericCompletionBlockHandler() {
																			@Override
																			public void processResponse(StatusBase returnStatus, Object returnValue) {
																				if (returnStatus.getCode() == StemServerCommandDefns.kSuccess) {
																					// The controller and the local camera model are
																					// changed to match the server record only after the
																					// server has accepted it. Connections are stopped
																					// while the camera reflashes.
																					cc.setUpdatingFirmware(true);
																					cc.stopAllConnections();
																					cc.getCamera().setStatus("Updating");
																					cc.getCamera().setFirmwareVersion(firmwareAvailable.getVersion());
																					Logger.d(TAG, "XXX: " + cc.getCamera().getMacAddress() + " setting date status to current : " + Utils.getDateGMT());
																					cc.getCamera().setDateStatus(Utils.getDateGMT());
																					// A null status and a null message tell the progress
																					// handler that the flow succeeded.
																					progressCompletion.processResponse(null, null);
																				}
																				else {
																					progressCompletion.processResponse(null, activity.getString(R.string.error_updating_camera_status));
																				}
																			}
																		});								
																	}
																	else {
																		progressCompletion.processResponse(null, activity.getString(R.string.error_starting_firmware_upgrade));
																	}
																}												
															});
															if (cameraReadyForAutoUpdate){
																// This blocks the calling thread for 5 seconds after
																// each refused attempt, including the tenth, so up
																// to 50 seconds in all.
																SystemClock.sleep(5000);
															}
														}
														// The camera refused all 10 attempts.
														if (cameraReadyForAutoUpdate) {
															progressCompletion.processResponse(null, activity.getString(R.string.error_camera_still_busy));
														}
													}
													else {
														progressCompletion.processResponse(null, activity.getString(R.string.error_enabling_camera_led));
													}
												}							
											});							
										}
									};
									
									// The prompt is chosen and shown on the UI thread.
									// firmwareProcess then runs from here or from a button, so its
									// blocking retry loop starts on the thread that delivers the
									// LED callback.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (forced) {
												// On 3.1.29 firmware with a space in the SSID, no
												// update is offered. The dialog only explains the
												// problem and gives a help link.
												if (cc.getCamera().isFirmwareV3_1_29() && cc.getCamera().getSSID().indexOf(' ') != -1) {
													Builder builder = new Builder(activity);
													builder.setTitle(R.string.update_available);
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion() + "\n\n" +
														activity.getString(R.string.v3129_error));
													builder.setNegativeButton(R.string.ok, null);
													builder.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															Utils.confirmLeavingApp(activity, "http://www.vendor.example/wifi-characters", null);
														}
													});
													builder.setCancelable(false);
													builder.create().show();																		
												}
												else if (firmwareAvailable.isCompleteUpgrade() && cc.getPrimaryConnectionType() != CameraController.ConnectionType.CONNECTION_TYPE_LOCAL) {
													Builder builder = new Builder(activity);
													builder.setTitle(R.string.update_available);
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion() + "\n\n" +
														activity.getString(R.string.complete_upgrade_warning));
													builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															firmwareProcess.run();
														}
													});
													builder.setNegativeButton(R.string.later, null);
													builder.setCancelable(false);
													builder.create().show();
												}
												else {
													firmwareProcess.run();
												}
											}
											else {
												Builder builder = new Builder(activity);
												builder.setTitle(R.string.update_available);
												// V1 cameras get the version details with only an OK
												// button; the app offers no update for them.
												if (cc.getCamera().isFirmwareV1()) {
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion() + "\n\n" +
														activity.getString(R.string.upgrade_requires_ios));
													builder.setPositiveButton(R.string.ok, null);
												}
												else if (cc.getCamera().isFirmwareV3_1_29() && cc.getCamera().getSSID().indexOf(' ') != -1) {
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion() + "\n\n" +
														activity.getString(R.string.v3129_error));
													builder.setNegativeButton(R.string.ok, null);
													builder.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															Utils.confirmLeavingApp(activity, "http://www.vendor.example/wifi-characters", null);
														}
													});
												}
												else if (firmwareAvailable.isCompleteUpgrade() && cc.getPrimaryConnectionType() != CameraController.ConnectionType.CONNECTION_TYPE_LOCAL) {
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion() + "\n\n" +
														activity.getString(R.string.complete_upgrade_warning));
													builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															firmwareProcess.run();
														}
													});
													builder.setNegativeButton(R.string.cancel, null);
												}
												else {
													builder.setMessage(activity.getString(R.string.current_firmware_version)
															+ ": " + currentFirmware + "\n" + 
														activity.getString(R.string.latest_version_available)
															+ ": " + firmwareAvailable.getVersion());
													builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															firmwareProcess.run();
														}
													});
													builder.setNegativeButton(R.string.cancel, null);
												}
												// Each non-forced prompt must be answered with one
												// of its buttons.
												builder.setCancelable(false);
												builder.create().show();																		
											}
											// Cleared as soon as the prompt is up, before the user
											// answers it and before any upgrade runs.
											sFirmwareInProgress = false;
										}
									});																											
								}
							}
							else {
								// No progress dialog exists in a forced run, so the error message
								// is only toasted.
								progressCompletion.processResponse(null, activity.getString(R.string.error_retrieving_available_firmware));
								sFirmwareInProgress = false;
							}						
						}
					});
				}
				else {
					progressCompletion.processResponse(null, activity.getString(R.string.error_retrieving_current_firmware));							
					sFirmwareInProgress = false;
				}
			}
		});
	}

    /**
     * Builds, but does not start, the intent for the QR code provisioning wizard, carrying both
     * values as extras.
     */
    public static Intent createProvQRCodeWizardIntent(Activity parentActivity, boolean mustReset, String ssidPassword){
        Intent i = new Intent(parentActivity, ProvQRCodeWizardActivity.class);
        i.putExtra(ProvQRCodeWizardActivity.EXTRA_MUST_RESET, mustReset);
        i.putExtra(ProvQRCodeWizardActivity.EXTRA_SSID_PASSWORD, ssidPassword);
        return i;
    }
	
	// Shows the customer support contact dialog
    public static void showContactDialog(final Activity activity, View parentView, final Runnable completion) {
		
		// Retrieve contact info from the IVServer and display accordingly
		IntelliVisionServerCommands.getInstance().getCustomerSupportInfo(new GenericCompletionBlockHandler() {
			@Override
			public void processResponse(StatusBase returnStatus, Object returnValue) {
				// On code 0, returnValue is the support text. It is placed between the HTML title,
				// converted to plain text by string concatenation, and the support message.
				if (returnStatus.getCode() == 0) {
					CustomYesNoAlertDialog dialog = new CustomYesNoAlertDialog(activity, 
						Html.fromHtml(activity.getString(R.string.customerSupportTitle)) + (String) returnValue + "\n\n" + activity.getString(R.string.customerSupportMessage), 
						new Runnable() {
							@Override
							public void run() {
								// Ensure completion is still run, but after the dialog has finished being shown
								runContactDialogCompletion(completion);
								Utils.showHelpCenter(activity, null);
							}				
						}, 
						new Runnable() {
							@Override
							public void run() {
								// Ensure completion is still run, but after the dialog has finished being shown
								runContactDialogCompletion(completion);
							}				
						});
					dialog.showDialog(parentView);
				}
				else {
					// Nothing more to do if there is an error, so log it and ensure completion is still run
					Logger.e(TAG, "Customer support status: " + returnStatus);
					// The error path posts to the UI thread because runContactDialogCompletion
					// creates a Handler, which needs a Looper on the calling thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							runContactDialogCompletion(completion);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Posting to a Handler created on the current thread defers completion until the current
	 * message, such as the dialog button click, has finished. A null completion is ignored.
	 */
	static void runContactDialogCompletion(Runnable completion) {
		if (completion != null) {
			new Handler().post(completion);
		}
	}
		
	/**
	 * Same as the two-argument form, with a toast shown when there is no connection.
	 */
	public static boolean checkForInternetConnection(final Activity activity) {
		return checkForInternetConnection(activity, true);
	}

	public static boolean checkForInternetConnection(final Activity activity, boolean displayToast) {
		boolean result = true;		
		// With a null activity, the result is always true and no connectivity check is made.
		if (activity != null) {
			result = SystemInfo.hasInternetConnection();
			if (displayToast && !result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();						
					}
				});
			}
		}
		
		return result;
	}
	
	/**
	 * True only when both the controller and its camera exist.
	 */
	public static boolean isLHDPreConditionSatisfied(final CameraController cameraController) {
		boolean result = true;
		if (cameraController == null || cameraController.getCamera() == null) { 
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns true and handles the view if there is no internet or no usable camera. The internet
	 * check runs first, without a toast.
	 */
	public static boolean isStaleLHDView(final Activity activity, final CameraController cameraController, final View parentView) {	
		boolean isStaleView = false;

		// Precondition failure checks
		if (!checkForInternetConnection(activity, false)) {
			// A null parent view means the drawer is closed without any dialog.
			handleStaleLHDView(activity, null);
			isStaleView = true;
		} 
		else if (!isLHDPreConditionSatisfied(cameraController)) {
			handleStaleLHDView(activity, parentView);			
			isStaleView = true;
		}
		
		return isStaleView;
	}
	
	/**
	 * Shows an information dialog only when parentView is given, then always closes the start
	 * drawer. The activity must be a CameraListViewActivity, or the cast throws
	 * ClassCastException.
	 */
	public static void handleStaleLHDView(final Activity activity, final View parentView) {
		if (activity != null) {
			if (parentView != null) {
				CustomSingleOptionAlertDialog dialog = new CustomSingleOptionAlertDialog(activity,
						// Base Title and Message
						activity.getResources().getString(R.string.information),
						activity.getResources().getString(R.string.incompleteCameraSettingsViewMsg),
						// Runnable
						null);
				dialog.showDialog(parentView);
			}

			// close LHD as this is a stale view and requires specific action from the user
			((CameraListViewActivity) activity).getDrawerLayout().closeDrawer(Gravity.START);
		}
	}
}
