/*
 * Fragment that only inflates its layout into the container without attaching it. It holds no
 * state and wires no listeners, so the page's picture and caption come entirely from the layout.
 */
package com.synevia.izon.ui.provisioning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synevia.izon.R;

/**
 * First page of the QR code wizard: a picture of the phone's screen held in front of the camera,
 * with its caption. The wizard's next action leads to the QR code itself.
 */
public class ProvQRCodeWizardIllustrationFragment extends Fragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qr_code_wizard_illustration, container, false);
        
        return rootView;
    }
}
