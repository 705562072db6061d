/*
 * Singleton that pages through the account's alerts for an AlertsFragment and loads each alert's
 * thumbnail. A read fetches one page from the stem server and records the page index, the page
 * total and the unread count. It then starts a thumbnail request for each alert that has a
 * thumbnail URL. Outstanding requests are counted so the fragment is told once, when all have
 * answered. Starting a new read while thumbnails are still loading cancels them and swaps in a
 * fresh AlertEventModule. setAlertsFragment must be called before any read or update, since
 * results go straight to the fragment.
 */
package com.synevia.izon.controllers;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.synevia.izon.R;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.AlertEvent;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.alertevent.AlertEventModule;
import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.synevia.izon.modules.stemserver.StemServerCommands;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponseHandler;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertUpdateResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertUpdateResponseHandler;
import com.synevia.izon.ui.AlertsFragment;
import com.synevia.izon.ui.utils.CustomSingleOptionAlertDialog;
import com.synevia.izon.utils.Logger;

import java.util.List;

public class AlertEventController {
	private final String TAG = this.getClass().getSimpleName();

	private static AlertEventController sInstance = null;
	
	/**
	 * Page size for every read method, and the divisor for the page total even when
	 * getAlertsInAccount is given another size.
	 */
	public static final int ALERTS_PER_PAGE_COUNT = 50;
	
	private AlertsFragment mAlertsFragment;
	private int mTotalPages;
	private int mUnreadAlertCount;
	private int mMaxAlertLocks;
	private int mCurrentAlertLocks;
	/**
	 * Zero-based index of the last page that came back with alerts; getCurrentPage adds one.
	 */
	private int mCurrentPage = 0;
	
	/**
	 * Set by checkCurrentReadStatus; it stops the request loop and makes late thumbnail callbacks
	 * drop their bitmaps.
	 */
	private boolean mCancelCurrentRead;
	/**
	 * Set only by readPreviousAlertsPage and cleared after the next thumbnail pass, which then
	 * walks the list from its last entry.
	 */
	private boolean mRefreshFromBottom;
	/**
	 * Thumbnail requests still waiting for an answer; changed only through the synchronized
	 * methods below.
	 */
	private int mThumbnailCounter = 0;
	
	private AlertEventModule mAlertEventModule;
	
	private ListView mListView;
	
	private StemServerCommands mStemServerCommands;
	
	private AlertEventController() { 
		mAlertEventModule = new AlertEventModule();
		mStemServerCommands = StemServerCommands.getInstance();
	}
	
	public static synchronized AlertEventController getInstance() {
        if (sInstance == null) {
            sInstance = new AlertEventController();
        }
        return sInstance;
    }
	
	public static synchronized void deleteInstance() {
		sInstance = null;
	}
	
	/**
	 * Releases the module and drops the singleton, so the next getInstance builds a new controller
	 * with default state.
	 */
	public void cleanup() {
		if(mAlertEventModule!=null){
			mAlertEventModule.cleanup();
		} 
		deleteInstance();
	} 
	
	private synchronized void resetThumbnailCounter(){
		mThumbnailCounter = 0;
	}
	
	private synchronized void incrementThumbnailCounter(){
		mThumbnailCounter++;
	}
	
	private synchronized void decrementThumbnailCounter(List<AlertEvent> aeList){
		mThumbnailCounter--;
		// Zero means the last outstanding request has answered, so the fragment is told the read
		// is complete.
		if(mThumbnailCounter == 0){
			mAlertsFragment.allAlertsReadFromServer();
		}
	}
	
	public void getAlertCount(final GenericCompletionBlockHandler completion){

		mStemServerCommands.getAlertCount(new GenericCompletionBlockHandler() {
			public void processResponse(StatusBase status, Object data) {
				if(completion != null){
					completion.processResponse(status, data);
				}
			}
		});
	}
	
	/**
	 * A request for zero alerts on page 0 passes the caller's handler straight through, so none of
	 * this controller's counts or pages change.
	 */
	public void getUnreadAlertCount(final AlertEventResponseHandler completion){		
		mStemServerCommands.getAlertsInAccount(0, 0, completion);
	}
	
	public void getAlertsInAccount(final int eventsPerPage, final int pageNumber, final AlertEventResponseHandler completion){
		
		mStemServerCommands.getAlertsInAccount(eventsPerPage, pageNumber, new AlertEventResponseHandler() { 
			public void processResponse(StatusBase status, AlertEventResponse response) {
				
				if(status.getCode() == StemServerCommandDefns.kSuccess){
					
					// An empty page keeps the old index, so reading past the last page leaves
					// mCurrentPage where it was.
					if(response.getAlertList() != null && response.getAlertList().size() > 0){
						mCurrentPage = pageNumber;
					}
					
					// Example: 120 alerts give ceil(120 / 50.0) = ceil(2.4) = 3 pages; 0 alerts
					// give 0 pages.
					mTotalPages = (int)Math.ceil(response.getTotalCount() / (double)ALERTS_PER_PAGE_COUNT);
					mUnreadAlertCount = response.getNewCount();
					
					Logger.d(TAG, response + ", currentPage: " + mCurrentPage);
					getThumbnailURLs(response.getAlertList());
				}
				
				// Called on success and on failure alike, and before the thumbnails have finished
				// loading.
				if(completion != null){
					completion.processResponse(status, response);
				}
			}
		});
	}
	
	private void getThumbnailURLs(final List<AlertEvent> aeList){
		
		// Nothing to load, so the fragment is updated and told at once that the read is complete.
		if(aeList == null || aeList.size() == 0){
			mAlertsFragment.updateAdapterInfo(aeList);
			mAlertsFragment.allAlertsReadFromServer();
			return;
		}
		
		mCancelCurrentRead = false;
		int nonNullCount = 0;
		resetThumbnailCounter();
		
		// Example with 3 alerts: top-down visits 0, 1, 2 and stops when i reaches 3; bottom-up
		// visits 2, 1, 0 and stops at -1.
		int i = (mRefreshFromBottom ? aeList.size()-1 : 0);
		int incr = (mRefreshFromBottom ? -1 : 1);
		boolean done = false;
		while(!done && !mCancelCurrentRead) {
			AlertEvent aetemp = null;
			// A failed lookup is logged and that entry is skipped.
			try {
				aetemp = aeList.get(i);
			} catch (Exception e) {
				Logger.d(TAG, "Incorrect index found when trying to grab event - index " + i);
			}
			final AlertEvent ae = aetemp;

			if(ae != null) {
				if(ae.getThumbnailURL() != null) {
					nonNullCount++;
					incrementThumbnailCounter();
					mAlertEventModule.getAlertEventThumbnail(ae.getThumbnailURL(), new GenericCompletionBlockHandler() {
						public void processResponse(StatusBase status, Object data) {
							// Here a code of 0 counts as success.
							if(status.getCode() == 0){
								if(!mCancelCurrentRead){
									ae.setThumbnail((Bitmap)data);
									mAlertsFragment.updateAdapterInfo(aeList);
								}
							} else {
								Logger.e(TAG, "Get alert event URL status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
							}
							
							// Runs on success, on failure and for cancelled reads, so each counted
							// request is counted down once.
							AlertEventController.this.decrementThumbnailCounter(aeList);
						}
					});
				}
			}
			
			i += incr;
			
			if(i == (mRefreshFromBottom ? -1 : aeList.size())){
				done = true;
			} else {
				done = false;
			}
		}
		
		// No alert had a URL, so no callback will fire; the fragment is updated and told here
		// instead that the read is complete.
		if(nonNullCount==0){
			mAlertsFragment.updateAdapterInfo(aeList);
			mAlertsFragment.allAlertsReadFromServer();
		}
		
		// Resetting here makes only the read right after readPreviousAlertsPage go bottom-up.
		mRefreshFromBottom = false;
	}	
	
	public void updateAlertInAccount(final AlertEvent alertEvent, final String alertStatus, final GenericCompletionBlockHandler completion){
		
		mStemServerCommands.updateAlertInAccount(alertEvent.getEventId(), alertStatus, alertEvent.isLocked(), new AlertUpdateResponseHandler() {
			public void processResponse(StatusBase status, AlertUpdateResponse response) {
				if(status.getCode() == StemServerCommandDefns.kSuccess){
					// The adapter is refreshed here only when there is no completion; otherwise
					// refreshing is left to the caller.
					AlertEventController.this.accountUpdatePostProcess(response, completion == null);
				} else {
					Logger.e(TAG, "Update alert status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
				}
				
				if(completion != null){
					completion.processResponse(status, response);
				}				
			}
		});
	}	
	
	/**
	 * Locking or unlocking keeps the alert's current status, and the local lock flag changes only
	 * after the server accepts. A lock or a failure ends in a dialog, while an unlock just
	 * refreshes the counts and the list.
	 */
	public void updateAlertInAccount(final AlertEvent alertEvent, final boolean lockStatus){
		
		mStemServerCommands.updateAlertInAccount(alertEvent.getEventId(), alertEvent.getStatus(), lockStatus, new AlertUpdateResponseHandler() {
			public void processResponse(StatusBase status, AlertUpdateResponse response) {
				if(status.getCode() == StemServerCommandDefns.kSuccess){
					alertEvent.setLocked(lockStatus);
					if(lockStatus){
						displayPostLockDialog(status, response);
					} else {
						accountUpdatePostProcess(response, true);
					}
				} else {
					Logger.e(TAG, "Update alert status: " + status.getCode() + ", domain: " + status.getDomain() + ", message: " + status.getMessage());
					displayPostLockDialog(status, response);
				}				
			}
		});
	}
	
	private void displayPostLockDialog(StatusBase status, AlertUpdateResponse response){
		
		int remainingLocks = 0;
		String message = "";
		if(status.getCode() == StemServerCommandDefns.kSuccess){
			accountUpdatePostProcess(response, true);
			
			// Example: max 10 and current 10 leave 0, which gives the maximum-reached message;
			// current 7 leaves 3 remaining.
			remainingLocks = response.getMaxLocks() - response.getCurrentLocks();
			if(remainingLocks == 0){
				message = String.format(mAlertsFragment.getActivity().getResources().getString(R.string.storedAlertButReachedMaximum), response.getMaxLocks());
			} else {
				message = String.format(mAlertsFragment.getActivity().getResources().getString(R.string.storedAlertWithRemaining), remainingLocks);
			}
			
			new CustomSingleOptionAlertDialog(mAlertsFragment.getActivity(), 
					mAlertsFragment.getActivity().getResources().getString(R.string.information),
					message,
					null).showDialog(mListView);
		} else {
			// The counts stay as they were, but the list is still refreshed.
			accountUpdatePostProcess(null, true);
			new CustomSingleOptionAlertDialog(mAlertsFragment.getActivity(), R.string.error, R.string.lockStatusErrorMessage, null).showDialog(mListView);
		}
	}	
	
	/**
	 * With a null response, only the optional refresh happens and the stored counts are kept.
	 */
	private void accountUpdatePostProcess(AlertUpdateResponse response, boolean refreshAdapter){
		if(response != null){
			mUnreadAlertCount = response.getNewCount();
			mMaxAlertLocks = response.getMaxLocks();
			mCurrentAlertLocks = response.getCurrentLocks();
		}
		if(refreshAdapter){
			mAlertsFragment.updateAdapterInfo(null);
		}
	}
	
	public void updateAllAlertsInAccount(String newStatus, GenericCompletionBlockHandler completion){
		mStemServerCommands.updateAllAlertsInAccount(newStatus, completion);
	}
	
	public int getCurrentPage(){
		return mCurrentPage + 1;
	}
	
	public int getTotalPages(){
		return mTotalPages;
	}
	
	public int getUnreadAlertCount(){
		return mUnreadAlertCount;
	}
	
	public int getMaxAlertLocks(){
		return mMaxAlertLocks;
	}
	
	public int getCurrentAlertLocks(){
		return mCurrentAlertLocks;
	}
	
	public void setListView(ListView listView){
		mListView = listView;
	}
	public void setAlertsFragment(AlertsFragment alertsFragment){
		mAlertsFragment = alertsFragment;
	}
	
	/**
	 * Acts only while thumbnail requests are outstanding; the counter itself is reset by the next
	 * getThumbnailURLs pass.
	 */
	private void checkCurrentReadStatus(){
		if(mThumbnailCounter != 0){
			mAlertEventModule.cleanup();
			mCancelCurrentRead = true;
			mAlertEventModule = new AlertEventModule();
		}
	}
	
	public void readFirstAlertsPage(AlertEventResponseHandler completion){
		checkCurrentReadStatus();
		getAlertsInAccount(ALERTS_PER_PAGE_COUNT, 0, completion);
	}
	
	public void readCurrentAlertsPage(AlertEventResponseHandler completion){
		checkCurrentReadStatus();
		getAlertsInAccount(ALERTS_PER_PAGE_COUNT, mCurrentPage, completion);
	}	
	
	public void readPreviousAlertsPage(AlertEventResponseHandler completion){
		// Bottom-up order is chosen only when there is an earlier page; on page 0 the same page is
		// read again, top-down.
		mRefreshFromBottom = mCurrentPage != 0;
		checkCurrentReadStatus();
		getAlertsInAccount(ALERTS_PER_PAGE_COUNT, Math.max(0, mCurrentPage-1), completion);
	}
	
	public void readNextAlertsPage(AlertEventResponseHandler completion){
		checkCurrentReadStatus();
		// If the next page is empty, mCurrentPage stays unchanged, as handled in
		// getAlertsInAccount.
		getAlertsInAccount(ALERTS_PER_PAGE_COUNT, mCurrentPage+1, completion);
	}
}
