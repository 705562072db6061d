/*
 * Lets the user drag cameras into a new order and saves that order to the server. The list shows
 * DummyCamera copies taken from MainCameraController, each holding a camera's current and original
 * position; drop() renumbers those copies and re-sorts them. Save writes the edited positions onto
 * the live Camera objects, matched by MAC address, and sends them with updateCameraPositions. On
 * failure the original positions are put back and an error is shown; on success the host, cast to
 * CameraListViewActivity, is asked to refresh.
 */
package com.synevia.izon.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.models.Camera;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.mobeta.android.dslv.DragSortListView;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReorderCamerasFragment extends Fragment implements DragSortListView.DropListener {

	private DragSortListView mCamerasList;
	private CameraListAdapter mCameraListAdapter;
	private View mRootView;
	private ProgressDialog mProgressDialog;

	/**
	 * Working copies the adapter reads directly; updateAdapterContents (through post) and drop
	 * both change it on the UI thread.
	 */
	private List<DummyCamera> mDummyCameras = new ArrayList<DummyCamera>();

	public static ReorderCamerasFragment newInstance() {
		ReorderCamerasFragment rcf = new ReorderCamerasFragment();
		return rcf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reorder, container, false);
		mRootView = rootView;
		
		mCamerasList = (DragSortListView) rootView.findViewById(R.id.reorder_list);

		Button saveButton = (Button) rootView.findViewById(R.id.settings_order_save_btn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String errorTag = getResources().getString(R.string.error);
				final String errorMsg = getResources().getString(R.string.settingCameraPositionsError);

				// Indeterminate dialog; it is dismissed either in the success branch or in
				// handleErrorCondition.
				mProgressDialog = ProgressDialog.show(getActivity(), "",
						getResources().getString(R.string.settingCameraPositions), true);

				final List<CameraController> controllers = MainCameraController.getInstance().getCameraControllers();

				// Each live camera takes the edited position of the copy with the same MAC
				// address; a camera with no matching copy keeps its position.
				for (CameraController cc : controllers) {
					Camera camera = cc.getCamera();
					for (DummyCamera dummy : mDummyCameras) {
						if (camera.getMacAddress().equals(dummy.getMacAddress())) {
							camera.setPosition(dummy.getPosition());
							break;
						}
					}
				}

				StemServerCommands.getInstance().updateCameraPositions(controllers, new GenericCompletionBlockHandler() {
					@Override
					public void processResponse(StatusBase status, Object value) {
						// On failure each live camera is set back to the position its copy
						// recorded when the copies were built, so the rejected order does not stay
						// on the live cameras.
						if (status.getCode() != StemServerCommandDefns.kSuccess) {
							for (CameraController cc : controllers) {
								Camera camera = cc.getCamera();
								for (DummyCamera dummy : mDummyCameras) {
									if (camera.getMacAddress().equals(dummy.getMacAddress())) {
										camera.setPosition(dummy.getOriginalPosition());
										break;
									}
								}
							}

							handleErrorCondition(status, errorTag, errorMsg);
						} else {
							if (mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.dismiss();

							// getActivity() is null if the fragment was detached before the
							// response arrived; the refresh is posted with runOnUiThread rather
							// than run in the callback.
							if (getActivity() != null) {
								final CameraListViewActivity activity = (CameraListViewActivity) getActivity();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.refreshConnectionInActivity();
									}
								});
							}
						}
					}
				});
			}
		});

		return rootView;
	}

	/**
	 * Dismisses the dialog opened by Save, then shows the message followed by the status text,
	 * only while still attached.
	 */
	private void handleErrorCondition(final StatusBase status, final String errorTag, final String errorMsg) {
		mProgressDialog.dismiss();

		if (getActivity() != null)
			new CustomSingleOptionAlertDialog(getActivity(), errorTag, errorMsg + "\n\n" + status, null).showDialog(mRootView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView, so mCamerasList is already set here.
		mCameraListAdapter = new CameraListAdapter(getActivity());
		mCamerasList.setAdapter(mCameraListAdapter);
		mCamerasList.setDropListener(this);

		updateAdapterContents();

		// The title is changed only while the host's drawer is open.
		if (getActivity() != null && ((CameraListViewActivity) getActivity()).getDrawerLayout() != null && ((CameraListViewActivity) getActivity()).getDrawerLayout().isDrawerOpen(Gravity.START)) {
			getActivity().getActionBar().setTitle(R.string.reorder_cameras);
		}

		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Rebuilds the copies from the current controllers, dropping any unsaved reorder and resetting
	 * each original position to the current one. The work is posted to the list so it runs on the
	 * UI thread; before onCreateView sets mCamerasList the call does nothing.
	 */
	public void updateAdapterContents() {
		if (mCamerasList != null) {
			mCamerasList.post(new Runnable() {
				@Override
				public void run() {
					
					mDummyCameras.clear();
					
					List<CameraController> controllers = MainCameraController.getInstance().getCameraControllers();
					for (CameraController cc : controllers)
						mDummyCameras.add(new DummyCamera(cc.getCamera()));
					
					BaseAdapter ba = (BaseAdapter) mCamerasList.getAdapter();
				    if (ba != null)
				        ba.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * One row per copy, in mDummyCameras order, using the account_row layout with a move icon.
	 */
	class CameraListAdapter extends BaseAdapter {
		
		private Activity mActivity;

		public CameraListAdapter(Activity activity) {
			super();
			mActivity = activity;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		@Override
		public int getCount() {
			return mDummyCameras.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the index, not the camera.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.account_row, parent, false);
			}

			TextView title = (TextView) view.findViewById(R.id.account_cell_title);
			ImageView icon = (ImageView) view.findViewById(R.id.account_cell_ic);
			icon.setImageResource(0);
			TextView subTitle = (TextView) view.findViewById(R.id.account_cell_subtitle);
			
			DummyCamera camera = mDummyCameras.get(position);
			title.setText(camera.getName());
			icon.setImageResource(R.drawable.accountsetting_move_icon);
			
			String loc = camera.getLocation();
			// The subtitle falls back to the serial number when the location is null or empty.
			if (loc != null && !loc.equals("")) {
				subTitle.setText(loc);
			} else {
				subTitle.setText(camera.getSerialNo());
			}
			subTitle.setVisibility(View.VISIBLE);
		
			return view;
		}
	}
	
	/**
	 * Snapshot of a camera's display fields. It is matched back to the live camera by MAC address,
	 * and mOriginalPosition keeps the position at snapshot time for rollback.
	 */
	class DummyCamera {
		private String mName;
		private String mLocation;
		private String mMacAddress;
		private int mPosition;
		private int mOriginalPosition;
		private String mSerialNo;
		private String mDateCreated;
		
		public String getName() {
			return mName;
		}
		
		public String getLocation() {
			return mLocation;
		}
		
		public String getMacAddress() {
			return mMacAddress;
		}
		
		public int getPosition() {
			return mPosition;
		}
		
		public void setPosition(int pos) {
			mPosition = pos;
		}
		
		public int getOriginalPosition() {
			return mOriginalPosition;
		}
		
		public String getSerialNo() {
			return mSerialNo;
		}
		
		public void setSerialNo(String serialNo) {
			this.mSerialNo = serialNo;
		}
		
		public String getDateCreated() {
			return mDateCreated;
		}
		
		public void setDateCreated(String dateCreated) {
			this.mDateCreated = dateCreated;
		}
		
		public DummyCamera(Camera camera) {
			mPosition = camera.getPosition();
			mOriginalPosition = mPosition;
			mName = camera.getName();
			mLocation = camera.getLocation();
			mMacAddress = camera.getMacAddress();
			mSerialNo = camera.getSerialNumber();
			mDateCreated = camera.getDateCreated();
		}
		
	}

	/**
	 * Sorts by position ascending. On equal positions the creation dates are parsed as GMT and
	 * compared rhs against lhs, so the later date sorts first; if either date fails to parse, the
	 * pair compares equal.
	 */
	public class DummyCameraComparator implements Comparator<DummyCamera> {
		@Override
		public int compare(DummyCamera lhs, DummyCamera rhs) {
			if (lhs.getPosition() < rhs.getPosition()) { // Lesser position at higher spot
				return -1;
			} else if (lhs.getPosition() > rhs.getPosition()) { // Greater position at lower spot
				return 1;
			} else {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date lhsDate = sdf.parse(lhs.getDateCreated());
			    	Date rhsDate = sdf.parse(rhs.getDateCreated());

			    	// Later date (greater value) at lower spot (means swap order)
			    	return rhsDate.compareTo(lhsDate);
				} catch (ParseException e) {
					return 0;
				}
			}
		}
	}

	/**
	 * Treats from and to as position values, so positions are assumed to equal list indices.
	 * Example with positions 0,1,2,3 and drop(1,3): 0 stays 0, 1 becomes 3, 2 drops to 1, 3 drops
	 * to 2, and the sorted order is A,C,D,B. With drop(3,1): 3 becomes 1, 1 and 2 shift up to 2
	 * and 3, giving A,D,B,C.
	 */
	@Override
	public void drop(int from, int to) {
		for (DummyCamera camera : mDummyCameras) {
			int pos = camera.getPosition();
			if (pos == from) {
				camera.setPosition(to);
			} else {
				if (pos > from) pos--;
				if (pos >= to) pos++;
				camera.setPosition(pos);
			}
		}

		// Sorting brings each copy's list index back in line with its new position, which the next
		// drop relies on.
		Collections.sort(mDummyCameras, new DummyCameraComparator());

		BaseAdapter ba = (BaseAdapter) mCamerasList.getAdapter();
		if (ba != null)
			ba.notifyDataSetChanged();
	}

}
