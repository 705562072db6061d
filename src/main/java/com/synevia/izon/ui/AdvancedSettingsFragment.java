/*
 * Presents a three-row settings list in the navigation drawer: a toggle for HTTP streaming, a
 * toggle for forcing the proxy, and an entry that opens the camera reorder screen. Tapping a
 * toggle row first asks for confirmation in a yes/no dialog, then flips the flag in the current
 * account's shared preferences and posts a list refresh so AccountAdapter rereads the flags and
 * redraws the labels. The shared mDialogShown flag keeps a second dialog from opening while one is
 * up, and both the confirm and the cancel callbacks clear it.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.models.Account;
import com.synevia.izon.ui.utils.CustomYesNoAlertDialog;

public class AdvancedSettingsFragment extends Fragment 
{
	private ListView mSettingsList;
	private AccountAdapter mAccountAdapter;
	/**
	 * The row count is mNumberOfTrailingCells plus mNumberOfLeadingCells, here 3 + 0 = 3, which
	 * matches positions 0 to 2 handled in the click listener and in getView.
	 */
	private int mNumberOfTrailingCells = 3;
	private int mNumberOfLeadingCells = 0;

	/**
	 * Set before a confirmation dialog opens and cleared in either of its callbacks; a tap on row
	 * 0 or 1 while it is true does nothing.
	 */
	private boolean mDialogShown = false;
	
	private ReorderCamerasFragment mReorderCamerasFragment;
	
	enum AdvancedSettingsFragmentAction{
		HTTP_STREAMING_ACTION,
		FORCE_PROXY_ACTION,
		REORDER_CAMERAS_ACTION
	}
	
	public static AdvancedSettingsFragment newInstance() {
		AdvancedSettingsFragment asf = new AdvancedSettingsFragment();
		return asf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_account, container, false);
		mSettingsList = (ListView) rootView.findViewById(R.id.account);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mAccountAdapter = new AccountAdapter(getActivity());
		mSettingsList.setAdapter(mAccountAdapter);

		mSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				// The position maps directly to the action: 0 toggles HTTP streaming, 1 toggles
				// force proxy, and 2 opens the reorder screen.
				if(position == 0) {
					if(!mDialogShown) {
						mDialogShown = true;
						// The prompt is chosen from the current setting, so it offers to disable
						// when the flag is enabled and to enable when it is disabled; the toggle
						// reads the preference again at confirm time.
						CustomYesNoAlertDialog cyna = new CustomYesNoAlertDialog(getActivity(), getString((GlobalVariables.getInstance().getAccountSharedPreferences(
								Account.getInstance().getAccountId()).isHttpStreamingEnabled()) ? R.string.httpStreamingDisableConfirmation : R.string.httpStreamingEnableConfirmation), new Runnable() {
									
									@Override
									public void run() {
										performHttpStreamingAction();
										mDialogShown = false;
									}
								},
								new Runnable() {
									
									@Override
									public void run() {
										mDialogShown = false;

									}
								});
						
						cyna.showDialog(mSettingsList);
					}
				}
				else if(position == 1) {
					if(!mDialogShown) {
						mDialogShown = true;
						CustomYesNoAlertDialog cyna = new CustomYesNoAlertDialog(getActivity(), getString((GlobalVariables.getInstance().getAccountSharedPreferences(
								Account.getInstance().getAccountId()).isForceProxyEnabled()) ? R.string.forceProxyDisableConfirmation : R.string.forceProxyEnableConfirmation), R.string.ccontinue, R.string.cancel, new Runnable() {
									
									@Override
									public void run() {
										performForceProxyAction();
										mDialogShown = false;
									}
								},
								new Runnable() {
									
									@Override
									public void run() {
										mDialogShown = false;

									}
								});
						
						cyna.showDialog(mSettingsList);
					}
				}
				else if (position == 2) {
					mReorderCamerasFragment = ReorderCamerasFragment.newInstance();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Replacing the drawer content and adding the transaction to the back stack
					// lets the back button return to this list.
					ft.replace(R.id.left_drawer, mReorderCamerasFragment);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});
		
		// The title changes only while the drawer is open, so a list built with the drawer closed
		// leaves the action bar title alone; the host must be a CameraListViewActivity or the cast
		// throws.
		if(getActivity() != null && ((CameraListViewActivity)getActivity()).getDrawerLayout() != null && ((CameraListViewActivity)getActivity()).getDrawerLayout().isDrawerOpen(Gravity.START)) {
			getActivity().getActionBar().setTitle(R.string.advanced_settings);
		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void updateAdapterContents() {
		if(mSettingsList != null) {
			// Posting to the list's message queue runs notifyDataSetChanged on the UI thread, so
			// callers need not be on that thread.
			mSettingsList.post(new Runnable() {
				
				@Override
				public void run() {
					BaseAdapter ba = (BaseAdapter)mSettingsList.getAdapter();
					if(ba != null) {
						ba.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	private void performForceProxyAction() {
		// Unlike the streaming toggle, this one also calls refreshConnectionInActivity on the host
		// activity before refreshing the row label.
		GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).toggleForceProxyEnabled();	
    	((CameraListViewActivity)getActivity()).refreshConnectionInActivity();
		updateAdapterContents();
	}
	
	private void performHttpStreamingAction() {
        
		GlobalVariables.getInstance().getAccountSharedPreferences(Account.getInstance().getAccountId()).toggleHttpStreamingEnabled();
    	updateAdapterContents();
	}
	
	class AccountAdapter extends BaseAdapter
	{
		private Activity mActivity;
		
		public AccountAdapter(Activity activity) 
		{
			mActivity = activity;
		}
		
		/**
		 * Returns false for every position, so every row gets view type 0 and is built from
		 * account_row.
		 */
		private boolean isHeader(int i)
		{
			boolean bHeader = false;
			return bHeader;
		}
		
		@Override 
		public int getViewTypeCount() 
		{ 
		    return 2; 
		} 
		
		@Override 
		public int getItemViewType(int position)
		{     
		    return isHeader(position) ? 1 : 0;
		} 

		public int getCount() {
			return mNumberOfTrailingCells + mNumberOfLeadingCells;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View pv = convertView;
			
			// A view is inflated only when none is recycled; a recycled row keeps its old text and
			// icon, which is why both are reset below.
			if (pv == null)
			{
				boolean bHeader = isHeader(position);
				int id = -1;
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bHeader)
				{
					id = R.layout.account_header;
					pv = inflater.inflate(id, null);  
				}
				else
				{
					id = R.layout.account_row;
					pv = inflater.inflate(id, null);
				}
			}
			
			TextView tv = (TextView) pv.findViewById(R.id.account_cell_title);

			ImageView iv = (ImageView) pv.findViewById(R.id.account_cell_ic);
			// Resource 0 clears any icon left on a recycled row.
			iv.setImageResource(0);
			
			if(!isHeader(position))
			{
	
				TextView stv = (TextView) pv.findViewById(R.id
						.account_cell_subtitle);
				// The subtitle is cleared first, so the visibility choice below depends only on
				// what this pass sets.
				stv.setText("");

				
				switch(position)
				{
					case 0:
						// Labels are read from the account preferences at draw time, so
						// updateAdapterContents alone is enough to show a toggled value.
						tv.setText((GlobalVariables.getInstance().getAccountSharedPreferences(
								Account.getInstance().getAccountId()).isHttpStreamingEnabled())? R.string.httpStreamingOn : R.string.httpStreamingOff);
						break;
					case 1:
						tv.setText((GlobalVariables.getInstance().getAccountSharedPreferences(
								Account.getInstance().getAccountId()).isForceProxyEnabled())? R.string.forceProxyOn : R.string.forceProxyOff);
						break;
					case 2:
						tv.setText(R.string.reorder_cameras);
						break;
					default:
						break;
				}
				
				if(stv.getText().length() == 0)
				{
					stv.setVisibility(View.INVISIBLE);
					//text is initially centered, when subtitle is gone, make sure it's still centered
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
					// -1 is RelativeLayout.TRUE; the rule is added on every bind because a
					// recycled row may have had it removed by the other branch.
					params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
				}
				else
				{
					stv.setVisibility(View.VISIBLE);
					//remove center vertical rule since it's not displayed by default
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
					params.removeRule(RelativeLayout.CENTER_VERTICAL);
				}
			}
			
			return pv;
		}
	}   
}
