/*
 * Builds a non-cancelable list dialog whose title is a scrollable TextView and whose rows are the
 * given option labels. The builder is also the click listener. The tapped row's index picks the
 * Runnable at the same index in the completions array, and that Runnable is posted to run after
 * the click returns. Each showDialog call creates and shows a new dialog from the same builder.
 */
package com.synevia.izon.ui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Custom alert dialog flexible to any number of options
 */
public class CustomAlertDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private TextView mTextView;
    /**
     * Parallel to the options array: entry i runs when option i is tapped, and a null entry means
     * the tap only closes the dialog.
     */
    private Runnable[] mCompletions;

    public CustomAlertDialog(Context context, int title, String[] options, Runnable[] completions) {
        super(context);
        mCompletions = completions;
        setupBuilder(context, context.getString(title), options);
    }

    public CustomAlertDialog(Context context, String title, String[] options, Runnable[] completions) {
        super(context);
        mCompletions = completions;
        setupBuilder(context, title, options);
    }

    //Setup builder items
    private void setupBuilder(Context context, String title, String[] options) {
        mTextView = new TextView(context);
        mTextView.setText(title);
        mTextView.setPadding(25,25,25,25);
        // getTextSize returns pixels, so the new size is also set in pixels to enlarge the default
        // by 20%; for example, 40 px becomes 48 px.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextView.getTextSize()* 1.2F);
        mTextView.setMaxLines(15);
        mTextView.setMovementMethod(new ScrollingMovementMethod());
        setCustomTitle(mTextView);
        setCancelable(false);
        setItems(options, this);
    }

    /**
     * Set custom title text size
     * @param size    text size
     */
    public void setTextSize(float size) {
        // Unlike the setup step, this uses the TextView's default scaled-pixel unit.
        mTextView.setTextSize(size);
    }

    /***
     * Show dialog
     */
    public void showDialog() {
        create().show();
    }

    /***
     * Show dialog on layout view
     */
    public void showDialog(View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                create().show();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichOption) {
        Runnable completion = mCompletions[whichOption];
        // A Handler made here binds to the current thread's looper, so the completion runs on that
        // thread after the click handling finishes rather than inside it.
        if (completion != null) new Handler().post(completion);
    }
}
