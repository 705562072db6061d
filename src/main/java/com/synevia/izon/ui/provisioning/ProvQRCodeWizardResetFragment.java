/*
 * Shows one of two reset messages, reset necessary or not, chosen by a flag that newInstance
 * stores in the arguments and onViewCreated reads back.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synevia.izon.R;

public class ProvQRCodeWizardResetFragment extends Fragment {

	private boolean mMustReset;
	
	public static ProvQRCodeWizardResetFragment newInstance(boolean mustReset) {
		ProvQRCodeWizardResetFragment fragment = new ProvQRCodeWizardResetFragment();
		Bundle args = new Bundle();
		args.putBoolean(ProvQRCodeWizardActivity.EXTRA_MUST_RESET, mustReset);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qr_code_wizard_camera_reset, container, false);
        
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Defaults to false when the argument is absent, which shows the reset-not-necessary text.
    	mMustReset = getArguments().getBoolean(ProvQRCodeWizardActivity.EXTRA_MUST_RESET, false);
    	
	    TextView textView = (TextView) view.findViewById(R.id.text_qr_code_wizard_camera_reset);

    	textView.setText(mMustReset ? getResources().getString(R.string.resetNecessary) : getResources().getString(R.string.resetNotNecessary));
    }
}
