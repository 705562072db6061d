package com.synevia.izon.ui.utils;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import com.synevia.izon.utils.Utils;

/**
 * Class to display clickable link text segment using ClickableSpans
 */
public class StemClickableSpan extends ClickableSpan {
    private String mURL;
    /**
     * The activity stays referenced for as long as the span exists.
     */
    private Activity mActivity;

    //Access parent activity and assign link URL text
    public StemClickableSpan(String url, Activity activity) {
        mURL = url;
        mActivity = activity;
    }

    /**
     * The click hands the URL and activity to Utils.confirmLeavingApp and does not open the link
     * here.
     */
    @Override
    public void onClick(View textView) {
        //Check if user wants to leave the app
        Utils.confirmLeavingApp(mActivity, mURL, null);
    }
}
