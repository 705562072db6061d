/*
 * Owns one CommManager, built on demand; shutting down stops its request queue and drops it, and
 * with none present the object reports itself as shut down.
 */
package com.synevia.izon.common;

import com.synevia.izon.modules.communicationmanager.CommManager;

public class CommandsBase {
	
	protected CommManager mCommManager;
		
	public void constructCommManager(String managerName, int numThreads) {
	    mCommManager = new CommManager(managerName, numThreads);
	}
	
	public void shutdownRequestQueueNow() {
		if(mCommManager!=null){
			mCommManager.shutdownRequestQueueNow();
		}
		mCommManager=null;
	}
	
	public void cleanup() {
		shutdownRequestQueueNow();
	}
	
	public boolean isShutdown() {
		if(mCommManager!=null) {
			return mCommManager.isShutdown();
		} else {
			return true;
		}
	}	
}
