/*
 * Downloads an alert event thumbnail with an HTTP GET and hands the decoded Bitmap to a caller's
 * completion handler. The constructor builds a fixed pool of 25 threads and a comm manager with
 * the same concurrency, and each request passes both into startRequest. cleanup stops the request
 * queue first and then the pool.
 */
package com.synevia.izon.modules.alertevent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synevia.izon.common.CommandsBase;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlertEventModule extends CommandsBase
{
	public static final int kAlertEventMaxTries = 3;
	public static final int kAlertEventDefaultTimeoutSeconds = 60;
	public static final int kAlertEventQueueConcurrency = 25;

	private ExecutorService mCompletionQueue;

	public AlertEventModule()
	{
		mCompletionQueue = Executors.newFixedThreadPool(kAlertEventQueueConcurrency);
		constructCommManager("AlertEventsCommManager", kAlertEventQueueConcurrency);
	}

	public void getAlertEventThumbnail(final String thumbnailURL, final GenericCompletionBlockHandler completion)
	{
		// Once the module is shut down this call does nothing, so completion is never invoked.
		if (!isShutdown())
		{
			final AlertEventCommManagerRequest alertEventRequest =
					new AlertEventCommManagerRequest();

			CommManagerResponseHandler thumbnailHandler = new CommManagerResponseHandler()
			{
				@Override
				public void processResponse(StatusBase status, byte[] response)
				{
					Bitmap thumbBitmap = null;
					// Any nonzero status leaves the bitmap null, and the handler is still called
					// with it.
					if (status.getCode() == 0)
					{
						// decodeByteArray returns null when the bytes are not a decodable image,
						// so a zero status can still deliver a null bitmap.
						thumbBitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
					}

					if (completion != null)
					{
						completion.processResponse(status, thumbBitmap);
					}
				}
			};

			alertEventRequest.startRequest(thumbnailURL, null, CommManagerRequestBase.MethodType.HTTP_GET, null, null,
					kAlertEventMaxTries, CommManagerRequestPriority.MEDIUM, kAlertEventDefaultTimeoutSeconds,
					mCommManager, mCompletionQueue, thumbnailHandler);
		}
	}

	@Override
	public void cleanup()
	{
		shutdownRequestQueueNow();
		// shutdownNow interrupts running completion tasks and drops queued ones.
		mCompletionQueue.shutdownNow();
	}
}
