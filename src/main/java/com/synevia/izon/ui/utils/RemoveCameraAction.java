/*
 * Runs the camera-removal flow: a Yes/No confirmation, then on Yes a progress dialog while the
 * camera controller removes the camera asynchronously, then a status dialog chosen from the
 * result. Static fields hold the open confirmation dialog, so dismissDialog can close it from
 * elsewhere, and the latest status dialog. Full and partial removal both stop the controller's
 * connections, clean it up, refresh the camera list activity and delete the camera's thumbnail
 * before the success completion runs. Failure and No both lead to the cancel-or-fail completion.
 */
package com.synevia.izon.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ListView;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.ui.CameraListViewActivity;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.Utils;

/**
 * Camera removal functionality
 */
public class RemoveCameraAction {
    /**
     * Set only while the confirmation is open. Both buttons and dismissDialog clear it, so a later
     * dismissDialog call does nothing.
     */
    private static AlertDialog sDialog;
    /**
     * Replaced by each removal result that shows a status dialog; it is package-visible, unlike
     * sDialog.
     */
    static CustomSingleOptionAlertDialog sStatusDialog;

    /***
     * Camera removal action method
     * @param activity                  running activity
     * @param view                      camera list view (or any other view)
     * @param cameraController          activity's camera controller object
     * @param isCameraDeviceInaccessible true if the camera device is inaccessible
     * @param successCompletion         completion to trigger on successful camera removal
     * @param cancelOrFailCompletion    completion to trigger on removal cancel or failure
     */
    public static void processRemoveCameraAction(final Activity activity,
                                                 final ListView view,
                                                 final CameraController cameraController,
                                                 final boolean isCameraDeviceInaccessible,
                                                 final GenericCompletionBlockHandler successCompletion,
                                                 final Runnable cancelOrFailCompletion) {
                                                     
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // An inaccessible device gets a separate title plus a message that names the camera
        // through the string's format placeholder; otherwise only the question title is shown.
        if (!isCameraDeviceInaccessible) {
            builder.setTitle(R.string.removeCameraConfirmation);
        }
        else {
            //Remove camera for inaccessible device alert messages
            builder.setTitle(R.string.removeCameraConfirmationInaccessibleTitle);
            builder.setMessage(String.format(activity.getResources().getString(
                    R.string.removeCameraConfirmationInaccessibleMessage),
                    cameraController.getCamera().getName()));
        }
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Answered: the dialog, and with it the activity, is no longer held.
                        sDialog = null;
                        //Remove camera
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                                activity.getResources().getString(R.string.removingCamera), true);
                        // The controller reports back through this handler, with its status in the
                        // second argument cast to RemoveCameraStatus. The progress dialog is
                        // dismissed first whatever the outcome.
                        cameraController.removeCamera(new GenericCompletionBlockHandler() {
                            @Override
                            public void processResponse(StatusBase statusBase, Object rcStatusCode) {
                                CameraController.RemoveCameraStatus rcStatus = (CameraController.RemoveCameraStatus)rcStatusCode;
                                progressDialog.dismiss();
                                switch (rcStatus) {
                                    case REMOVE_CAMERA_SUCCESS:
                                    // NOT_RESET falls through to the success path: the camera is
                                    // treated as removed, and only the shown message differs.
                                    case REMOVE_CAMERA_NOT_RESET:
                                        cameraController.stopAllConnections();
                                        cameraController.cleanup();

										//Display message/warning
                                        int titleId, messageId;
                                        // For example, NOT_RESET with an inaccessible device shows
                                        // the inaccessible warning, and NOT_RESET on a reachable
                                        // device shows the accessible warning. SUCCESS shows the
                                        // success message either way.
                                        if (rcStatus == CameraController.RemoveCameraStatus.REMOVE_CAMERA_SUCCESS) {
                                            titleId = R.string.success;
                                            messageId = R.string.removeCameraSuccess;
                                        } else if (isCameraDeviceInaccessible) {
                                            titleId = R.string.removeCameraWarningInaccessibleTitle;
                                            messageId = R.string.removeCameraWarningInaccessibleMessage;
                                        } else {
                                            titleId = R.string.removeCameraWarningAccessibleTitle;
                                            messageId = R.string.removeCameraWarningAccessibleMessage;
                                        }
                                            
                                        if (activity != null) {
                                            // UI work is moved to the main thread. The activity
                                            // must be a CameraListViewActivity, since it is cast
                                            // in order to refresh its camera list. The thumbnail
                                            // is found by the camera's MAC address, and the
                                            // success completion receives null for both arguments.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run () {
                                                    ((CameraListViewActivity)activity).refreshConnectionInActivity();
                                                    Utils.removeThumbnailFile(cameraController.getCamera().getMacAddress());
                                                    if (successCompletion !=null) successCompletion.processResponse(null, null);

                                                }
                                            });

                                            // The status dialog gets no completion, so OK only
                                            // closes it. It is queued on the main thread after the
                                            // refresh task.
                                            sStatusDialog = new CustomSingleOptionAlertDialog(activity,
                                                    titleId, messageId,null);

                                            //Show status message
                                            new Handler(activity.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sStatusDialog.showDialog();
                                                }
                                            });
                                        }
                                        break;

                                    case REMOVE_CAMERA_FAILED:
                                        // Failure shows an error whose OK button runs
                                        // cancelOrFailCompletion, and the dialog is shown through
                                        // a post on the list view.
                                        sStatusDialog = new CustomSingleOptionAlertDialog(activity,
                                                R.string.error, R.string.removeCameraFailure1, cancelOrFailCompletion);
                                        sStatusDialog.showDialog(view);
                                        break;

                                    // Any other status only closes the progress dialog, and
                                    // neither completion runs.
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No clears the stored dialog and posts the cancel completion so that it runs
                // after this click returns.
                sDialog = null;
                if (cancelOrFailCompletion != null) new Handler().post(cancelOrFailCompletion);
            }
        });

        // Stored in the static field before showing so that dismissDialog can reach it while it is
        // open.
        sDialog = builder.create();
        sDialog.show();
    }

    //Dismiss camera removal dialog
    public static void dismissDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            Logger.d("RemoveCameraAction",
                    "TEST: Dismissing camera removal dialog.");
            sDialog.dismiss();
            sDialog = null;
        }
    }

}
