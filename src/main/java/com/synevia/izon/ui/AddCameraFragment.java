/*
 * Shows the add-camera screen and, when its button is pressed, starts Wi-Fi provisioning by
 * opening ProvSSIDPasswordActivity, but only while the device is on Wi-Fi; otherwise a
 * single-button alert explains that Wi-Fi is required.
 */
package com.synevia.izon.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.synevia.izon.R;
import com.synevia.izon.ui.provisioning.ProvSSIDPasswordActivity;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.SystemInfo;

public class AddCameraFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View rootView = inflater.inflate(R.layout.fragment_add_camera, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		final Button btnAddCamera = (Button)view.findViewById(R.id.addCameraButton);
        btnAddCamera.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// The Wi-Fi check runs on every tap rather than once when the view is created, so
				// a connection made after the screen opened is picked up.
				if(SystemInfo.isConnectedToWifi())
		        {
		        	Intent intent = new Intent(getActivity(), ProvSSIDPasswordActivity.class);
					startActivity(intent);
		        }
		        else
		        {
		        	//prompt the user to connect to WiFi
		        	CustomSingleOptionAlertDialog alertDialog = new CustomSingleOptionAlertDialog(getActivity(), R.string.not_connected_to_wifi, R.string.must_be_connected_to_wifi_to_add_camera, null);
		        	alertDialog.showDialog(btnAddCamera);
		        }
				
			}
		});
	}
}
