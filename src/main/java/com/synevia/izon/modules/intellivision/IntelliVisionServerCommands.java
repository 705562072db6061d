/*
 * Singleton client for the IntelliVision server. Each public call builds a path with
 * IntelliVisionServerCommandRequestBuilder and hands it, with the base URL, to a new
 * IntelliVisionCommManagerRequest queued on the comm manager from CommandsBase. In the response
 * handler, a fresh parser reads the bytes, and the status and result go to the caller's
 * completion. The base URL and queues are fixed when the instance is created, so a changed server
 * type or address setting applies only after cleanup. cleanup shuts down this instance's queues
 * and clears the singleton, and the next getInstance builds a new one.
 */
package com.synevia.izon.modules.intellivision;

import com.synevia.izon.common.CommandsBase;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.GlobalVariables;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerResponseHandler;
import com.synevia.izon.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the IntelliVision server: customer support text, and the local IP a camera reported
 * after joining a network. Completions run on this class's completion pool, not the main thread.
 */
public class IntelliVisionServerCommands extends CommandsBase {

	/**
	 * This is the runtime class's simple name, used as the log tag.
	 */
	private final String TAG = this.getClass().getSimpleName();

	// The singleton instance of this class
	private static IntelliVisionServerCommands sInstance = null;

	// Instances needed by this class
	private ExecutorService mCompletionQueue;
	/**
	 * The base URL ends in a slash, and request paths are appended to it without a separator.
	 */
	private String mServerURL;

	// Request related instances
	private IntelliVisionServerCommandRequestBuilder mRequestBuilder;

	/**
	 * Gets the singleton instance of this class. The server type and the address setting are read
	 * only when the instance is created; cleanup lets the next call build a fresh one.
	 *
	 * @return the singleton instance.
	 */
	synchronized public static IntelliVisionServerCommands getInstance() {
		// Synchronized on the class, so two first callers still end up sharing one instance.
		if (sInstance == null) sInstance = new IntelliVisionServerCommands(GlobalVariables.getInstance().getIntelliVisionServerType());
		return sInstance;
	}

	/**
	 * Synchronized like getInstance, so clearing the singleton and creating it cannot interleave.
	 */
	synchronized private static void deleteInstance() {
		sInstance = null;
	}

	/**
	 * Constructor for this class. A null server type selects the production URL. The setting
	 * Constants.SETTING_INTELLIVISION_SERVER_URL, when present, replaces the chosen URL; the URL must
	 * end with "/".
	 */
	private IntelliVisionServerCommands(IntelliVisionDefns.ServerType serverType) {
		mRequestBuilder = new IntelliVisionServerCommandRequestBuilder();

		String serverURL = (serverType == IntelliVisionDefns.ServerType.DEVELOPMENT_SERVER)
				? IntelliVisionDefns.kIntelliVisionDevBaseURL : IntelliVisionDefns.kIntelliVisionProdBaseURL;
		mServerURL = GlobalVariables.getAddressSetting(Constants.SETTING_INTELLIVISION_SERVER_URL, serverURL);

		constructCommManager("IntelliVisionCommManager", IntelliVisionDefns.kIntelliVisionConcurrency);
		// The completion pool has the same size as the comm manager's concurrency, so up to two
		// completions run at once on its threads.
		mCompletionQueue = Executors.newFixedThreadPool(IntelliVisionDefns.kIntelliVisionConcurrency);
	}

	/* Parses a response only when the transport succeeded; otherwise logs the failure. */
	private IntelliVisionServerCommandResponseParser processAndParseResponse(StatusBase status, byte[] data) {
		IntelliVisionServerCommandResponseParser ivr = new IntelliVisionServerCommandResponseParser();

		// On a transport failure the parser is returned empty. The getters then see a non-zero
		// status and return null without changing it.
		if (status.getCode() == 0)
			ivr.parseResponse(status, data);
		else
			Logger.e(TAG, status.getMessage());

		return ivr;
	}

	/**
	 * Retrieves the customer support text (contact details and hours).
	 *
	 * @param completion - callback: status code 0 with the text as a String, or a failure code with null
	 */
	public void getCustomerSupportInfo(final GenericCompletionBlockHandler completion) {

		IntelliVisionCommManagerRequest request = new IntelliVisionCommManagerRequest();

		// The request is tried up to kIntelliVisionMaxTries times with a 15-second timeout at
		// MEDIUM priority, and its handler runs on mCompletionQueue.
		request.startRequest(mServerURL + mRequestBuilder.customerSupportInfo(),
				null,
				CommManagerRequestBase.MethodType.HTTP_GET,
				null,
				null,
				IntelliVisionDefns.kIntelliVisionMaxTries,
				CommManagerRequestPriority.MEDIUM,
				IntelliVisionDefns.kIntelliVisionTimeoutSeconds,
				mCommManager,
				mCompletionQueue,
				new CommManagerResponseHandler() {

			@Override
			public void processResponse(StatusBase status, byte[] data) {

				IntelliVisionServerCommandResponseParser ivr = processAndParseResponse(status, data);
				// Called even after a failure, when it returns null. On success with no support
				// element, it sets code 5000 itself.
				String supportText = ivr.getSupportText(status);

				// A null completion still sends the request, and the result is then dropped.
				if (completion != null)
					completion.processResponse(status, supportText);

			}
		});

	}

	/**
	 * Asks for the local IP the camera reported when it joined the network ssid.
	 *
	 * @param mac - MAC address of the camera
	 * @param serial - serial number of the camera
	 * @param ssid - network the camera was told to join
	 * @param lifetimeSeconds - only reports made within this many seconds count
	 * @param completion - callback: status code 0 with the IP as a String, or with
	 *        IntelliVisionDefns.kCameraIPNotFound ("notfound"); a failure code with null
	 */
	public void getCameraIP(String mac, String serial, String ssid, int lifetimeSeconds, final GenericCompletionBlockHandler completion) {

		IntelliVisionCommManagerRequest request = new IntelliVisionCommManagerRequest();

		// For example, mac AA:BB, serial 12, ssid Home and lifetime 60 give
		// cameraip?mac=AA%3ABB&serial=12&ssid=Home&lifetime=60 after the base URL.
		request.startRequest(mServerURL + mRequestBuilder.cameraIP(mac, serial, ssid, lifetimeSeconds),
				null,
				CommManagerRequestBase.MethodType.HTTP_GET,
				null,
				null,
				IntelliVisionDefns.kIntelliVisionMaxTries,
				CommManagerRequestPriority.VERY_HIGH,
				IntelliVisionDefns.kIntelliVisionTimeoutSeconds,
				mCommManager,
				mCompletionQueue,
				new CommManagerResponseHandler() {

			@Override
			public void processResponse(StatusBase status, byte[] data) {

				IntelliVisionServerCommandResponseParser ivr = processAndParseResponse(status, data);
				// Yields the IP, the notfound marker for an empty element, or null with code 5000
				// when the answer held no cameraip element. The caller must check the status
				// before using the value.
				String cameraIP = ivr.getCameraIP(status);

				if (completion != null)
					completion.processResponse(status, cameraIP);

			}
		});

	}

	public void cleanup() {
		// Pending requests are stopped before the completion pool, and the singleton is cleared
		// last so the next getInstance builds a fresh instance with new queues.
		shutdownRequestQueueNow();
		// shutdownNow interrupts running completions and drops queued ones, so a pending callback
		// may never reach its caller.
		mCompletionQueue.shutdownNow();
		deleteInstance();
	}

}
