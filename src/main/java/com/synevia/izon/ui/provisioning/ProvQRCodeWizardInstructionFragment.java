/*
 * Shows the QR code pre-instructions, rendered from HTML, in a text view that scrolls its own
 * content.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synevia.izon.R;

public class ProvQRCodeWizardInstructionFragment extends Fragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qr_code_wizard_instruction, container, false);
        
        return rootView;
    }

    /**
     * Both calls look up the same view; the movement method lets the text scroll inside the view.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.text_qr_code_wizard_instruction)).setText(Html.fromHtml(getString(R.string.qrCodePreInstructions)));
        ((TextView) view.findViewById(R.id.text_qr_code_wizard_instruction)).setMovementMethod(new ScrollingMovementMethod());
    }
}
