/*
 * Specializes the option-list dialog to two choices, always listing No first and Yes second. The
 * completions array is ordered the same way, so each tap runs the matching Runnable.
 */
package com.synevia.izon.ui.utils;

import android.content.Context;

import com.synevia.izon.R;

/**
 * Custom alert dialog with Yes & No options
 */
public class CustomYesNoAlertDialog extends CustomAlertDialog {

    public CustomYesNoAlertDialog(Context context, int title, Runnable yesCompletion, Runnable noCompletion) {
        // Index 0 is No and index 1 is Yes, so noCompletion must come first in the Runnable array
        // to line up with its label.
        super(context, title,
                new String[]{context.getResources().getString(R.string.no), context.getResources().getString(R.string.yes)},
                new Runnable[]{noCompletion, yesCompletion});
    }

    public CustomYesNoAlertDialog(Context context, String title, Runnable yesCompletion, Runnable noCompletion) {
        super(context, title,
                new String[]{context.getResources().getString(R.string.no), context.getResources().getString(R.string.yes)},
                new Runnable[]{noCompletion, yesCompletion});
    }

    //Dialog can have custom texts for Yes & No options
    public CustomYesNoAlertDialog(Context context, String title, int yesMessageId, int noMessageId,
                                  Runnable positiveCompletion, Runnable negativeCompletion) {
        // The noMessageId label sits at index 0 with negativeCompletion, and the yesMessageId
        // label sits at index 1 with positiveCompletion.
        super(context, title,
                new String[]{context.getResources().getString(noMessageId), context.getResources().getString(yesMessageId)},
                new Runnable[]{negativeCompletion, positiveCompletion});
    }
}
