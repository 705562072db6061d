/*
 * Builds a non-cancelable title-and-message dialog with a single OK button that posts an optional
 * completion when pressed. showDialog keeps the created dialog so that dismissDialog can close it
 * later. The View variant defers showing to the view's message queue.
 */
package com.synevia.izon.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.synevia.izon.R;
import com.synevia.izon.utils.Logger;

/**
 * Custom alert dialog with a single option
 */
public class CustomSingleOptionAlertDialog extends AlertDialog.Builder {
    private final String TAG = getClass().getSimpleName() ;

    /**
     * Only the most recent dialog from showDialog is kept, so earlier ones can no longer be
     * dismissed through this object; it stays null until the first show.
     */
    private AlertDialog mAlertDialog;

    public CustomSingleOptionAlertDialog(Context context, int titleId, int messageId, final Runnable completion) {
        super(context);
        setupBuilder(context.getResources().getString(titleId),
                context.getResources().getString(messageId), completion);
    }

    public CustomSingleOptionAlertDialog(Context context, String title, String message, final Runnable completion) {
        super(context);
        setupBuilder(title, message, completion);
    }

    private void setupBuilder(String title, String message, final Runnable completion) {
        setTitle(title);
        setMessage(message);
        setCancelable(false);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With a null completion the OK button only closes the dialog; otherwise the
                // completion is posted to run after the click handling returns.
                if (completion != null) new Handler().post(completion);
            }
        });
    }

    /***
     * Show dialog
     */
    public void showDialog() {
        mAlertDialog = create();
        mAlertDialog.show();
    }

    /***
     * Show dialog on layout view
     */
    public void showDialog(View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
    }

    /***
     * Dismiss dialog
     */
    public void dismissDialog() {
        // Does nothing if the dialog was never shown, for example when called before a posted
        // showDialog(View) has run.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            Logger.d(TAG,"TEST: Dismissing CustomSingleOptionAlertDialog.");
            mAlertDialog.dismiss();
        }
    }
}
