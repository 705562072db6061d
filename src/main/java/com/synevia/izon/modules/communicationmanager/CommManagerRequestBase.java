/*
 * Describes one HTTP call that configures itself in startRequest, runs on a CommManager worker
 * thread, and reports through a response handler. run builds a GET, PUT or POST, retries on I/O
 * errors up to the try limit, and fills the handler's status and data. It then posts the handler
 * to the completion executor unless the thread was interrupted. compareTo orders queued requests
 * by priority value and then by creation order.
 */
package com.synevia.izon.modules.communicationmanager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.synevia.izon.utils.Logger;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CommManagerRequestBase implements Runnable, Comparable<CommManagerRequestBase> {

    private final String TAG = getClass().getSimpleName();

    private String mUsername;
    private String mPassword;
    private int mTimeoutSeconds;
    private String mURL;
    private String mHttpBody;
    private MethodType mHttpMethod;
    private String mHttpContentType;
    private CommManagerRequestPriority mPriority;
    private int mMaxNumOfTries;
    private ExecutorService mCompletionQueue;
    private CommManagerResponseHandler mResponseHandler;
    private Scheme mHttpsCertificateScheme;
    /**
     * Unique, increasing sequence number taken from the shared counter; it breaks priority ties so
     * that equal-priority requests run first-in, first-out.
     */
    private final long mRequestCount;

    /**
     * The HTTP method type
     */
    public enum MethodType {
        HTTP_PUT, HTTP_GET, HTTP_POST
    };

    /**
     * @return communication request priority (see CommManagerRequestPriority for valid priorities).
     */
    public CommManagerRequestPriority getPriority() {
        return mPriority;
    }

    public long getRequestCount() {
        return mRequestCount;
    }

    private static final AtomicLong sRequestCounter = new AtomicLong(0);

    public CommManagerRequestBase() {
        mRequestCount = sRequestCounter.getAndIncrement();
    }

    public void setHttpsCertificateScheme(Scheme httpsCertificateScheme) {
        mHttpsCertificateScheme = httpsCertificateScheme;
    }

    public boolean startRequest(String url, String httpBody,
                                MethodType httpMethod, String username, String password, int maxNumberOfTries,
                                CommManagerRequestPriority priority, int timeoutSeconds, CommManager commManager,
                                ExecutorService completionQueue, CommManagerResponseHandler responseHandler) {
        // Same as the full overload with the content type fixed to "application/xml".
        return startRequest(url, httpBody, httpMethod, "application/xml", username, password, maxNumberOfTries, priority, timeoutSeconds, commManager, completionQueue, responseHandler);
    }

    public boolean startRequest(String url, String httpBody,
                                MethodType httpMethod, String httpContentType, String username, String password,
                                int maxNumberOfTries, CommManagerRequestPriority priority,
                                int timeoutSeconds, CommManager commManager,
                                ExecutorService completionQueue, CommManagerResponseHandler responseHandler) {
        boolean status;
        // Refuses the request when either executor is missing or shut down; it returns false, and
        // the handler is never run.
        if ((commManager == null) || (commManager.isShutdown()) || (completionQueue == null) || (completionQueue.isShutdown())) {
            status = false;
            Logger.d(TAG, "Ignoring the following request because commManager/completionQueue is null or has been shutdown: " + url);
        } else {
            mURL = url;
            mHttpBody = httpBody;
            mHttpMethod = httpMethod;
            mHttpContentType = httpContentType;
            mUsername = username;
            mPassword = password;
            mMaxNumOfTries = maxNumberOfTries;
            mPriority = priority;
            mTimeoutSeconds = timeoutSeconds;
            mCompletionQueue = completionQueue;
            mResponseHandler = responseHandler;
            // All fields are set before scheduling, so the worker thread sees them when run
            // starts.
            commManager.scheduleRequest(this);
            Logger.d(TAG, "Scheduling the following request: " + url);
            status = true;
        }

        return status;
    }

    private HttpUriRequest constructHttpMethod() {
        HttpUriRequest job = null;
        switch(mHttpMethod) {
            case HTTP_POST : {
                //falls through
            }
            // POST falls into this case and shares the body handling; the inner check picks the
            // concrete request class.
            case HTTP_PUT : {
                if(mHttpMethod == MethodType.HTTP_POST) {
                    job = new HttpPost(mURL);
                }else {
                    job = new HttpPut(mURL);
                }

                // A null body sends the request with no entity.
                if(mHttpBody != null) {
                    Logger.d(TAG, ">>>request = " + mHttpBody);
                    StringEntity entity = null;
                    try {
                        entity = new StringEntity(mHttpBody, "UTF-8");
                    }catch(UnsupportedCharsetException e) {
                        mResponseHandler.getStatus().setCode(CommManagerStatus.UNABLE_TO_SET_HTTP_BODY);
                        mResponseHandler.getStatus().setMessage(e.getLocalizedMessage());
                        mResponseHandler.getStatus().setDomain(TAG);
                    }
                    entity.setContentType(mHttpContentType);

                    if(mHttpMethod == MethodType.HTTP_POST) {
                        HttpPost jobPost = (HttpPost)job;
                        jobPost.setEntity(entity);
                    }else {
                        HttpPut jobPut = (HttpPut)job;
                        jobPut.setEntity(entity);
                    }
                }
                break;
            }
            case HTTP_GET: {
                job = new HttpGet(mURL);
                break;
            }
            // Any other method leaves job null, and run then reports UNABLE_TO_CREATE_HTTP_CLIENT.
            default: {

            }
        }
        return job;
    }

    private void processHttpResponse(HttpResponse response) {
        if(response != null) {
            // Only 200 counts as success, so a 201 or 204 is reported as an error whose code is
            // the raw HTTP status, for example 404.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                mResponseHandler.getStatus().setCode(response.getStatusLine().getStatusCode());
                mResponseHandler.getStatus().setMessage(response.getStatusLine().getReasonPhrase());
                mResponseHandler.getStatus().setDomain(TAG);
            } else {
                // Code 0 marks success, and the body bytes become the handler's data.
                mResponseHandler.getStatus().setCode(0);
                mResponseHandler.getStatus().setMessage(null);
                try {
                    mResponseHandler.setData(EntityUtils.toByteArray(response.getEntity()));
                    Logger.d(TAG, "<<<response = " + new String(mResponseHandler.getData()));
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to extract data from HTTP response for request: " + mURL + " error: " + e.getLocalizedMessage());
                    mResponseHandler.getStatus().setCode(CommManagerStatus.UNABLE_TO_EXTRACT_DATA_FROM_HTTP_RESPONSE);
                    mResponseHandler.getStatus().setMessage(e.getLocalizedMessage());
                    mResponseHandler.getStatus().setDomain(TAG);
                }
            }
        }else {
            // A null response means the retry loop ended without a reply, for example when every
            // try threw an IOException or the try limit was 0. The message kept here is the one
            // from the last failed try.
            Logger.e(TAG, "Exceeded maximum number of retries: " + mMaxNumOfTries + " with error: " + mResponseHandler.getStatus().getMessage() + " for request " + mURL);
            mResponseHandler.getStatus().setCode(CommManagerStatus.EXCEEDED_MAX_RETRIES);
            mResponseHandler.getStatus().setDomain(TAG);
        }
    }

    @Override
    public void run() {
        Logger.d(TAG, "Starting request for: " + mURL);
        HttpResponse response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The timeout is given in seconds and converted to milliseconds; 30 becomes 30000 ms for
        // both connecting and reading.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), mTimeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), mTimeoutSeconds * 1000);

        if (mHttpsCertificateScheme != null) {
            httpClient.getConnectionManager().getSchemeRegistry().register(mHttpsCertificateScheme);
        }

        HttpUriRequest job = constructHttpMethod();

        if(job != null) {
            job.addHeader("Accept", "application/xml");
            job.addHeader("charset", "utf-8");

            try {

                URL urlObj = new URL(mURL);
                // A port of -1 makes the credentials apply to any port on the URL's host.
                AuthScope authScope = new AuthScope(urlObj.getHost(), -1);
                // A null username or password is replaced by a fixed placeholder, so a credentials
                // object is always built.
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials((mUsername != null)?mUsername:"DUMMY",
                        (mPassword != null)?mPassword:"DUMMY");

                CredentialsProvider credProvider = new BasicCredentialsProvider();
                credProvider.setCredentials(authScope, credentials);

                HttpContext credContext = new BasicHttpContext();
                credContext.setAttribute(ClientContext.CREDS_PROVIDER,credProvider);

                int retryCount = 0;
                boolean quit = false;
                // The loop stops on the first response, after mMaxNumOfTries failed tries, on an
                // unrecoverable error, or on interrupt. For example, with 3 tries and two
                // IOExceptions followed by a reply, retryCount ends at 2 and the response is kept.
                while ((response == null) && (retryCount < mMaxNumOfTries) && (!quit) && (!Thread.currentThread().isInterrupted())) {

                    try {
                        response = httpClient.execute(job, credContext);
                    } catch(IllegalArgumentException iae) {
                        quit = true;
                        mResponseHandler.getStatus().setCode(CommManagerStatus.INVALID_HTTP_SERVER_HOSTNAME);
                        mResponseHandler.getStatus().setMessage(iae.getLocalizedMessage());
                        mResponseHandler.getStatus().setDomain(TAG);
                    } catch(IOException ioe) {
                        retryCount++;
                        Logger.d(TAG, "Attempt " + retryCount + " of " + mMaxNumOfTries + " failed for request " + mURL);
                        mResponseHandler.getStatus().setMessage(ioe.getLocalizedMessage());
                    }
                }

                // Skipped after quit so that the hostname error set above is not overwritten by
                // EXCEEDED_MAX_RETRIES.
                if((!quit) && (!Thread.currentThread().isInterrupted())) {
                    processHttpResponse(response);
                }

            } catch(MalformedURLException e) {
                mResponseHandler.getStatus().setCode(CommManagerStatus.MALFORMED_URL_IN_HTTP_REQUEST);
                mResponseHandler.getStatus().setMessage(e.getLocalizedMessage());
                mResponseHandler.getStatus().setDomain(TAG);
            }

        } else {
            mResponseHandler.getStatus().setCode(CommManagerStatus.UNABLE_TO_CREATE_HTTP_CLIENT);
            mResponseHandler.getStatus().setMessage("Unable to create an http client");
            mResponseHandler.getStatus().setDomain(TAG);
        }

        if (mHttpsCertificateScheme != null) {
            // The "https" entry is removed because the scheme was registered only for this
            // request.
            httpClient.getConnectionManager().getSchemeRegistry().unregister("https");
        }

        // Each run creates its own client, so its connections are released here.
        httpClient.getConnectionManager().shutdown();

        // An interrupt, for example from shutdownRequestQueueNow, suppresses the callback.
        if(!Thread.currentThread().isInterrupted()) {
            try {
                mCompletionQueue.execute(mResponseHandler);
            } catch (RejectedExecutionException rje) {
                Logger.d(TAG, "Not posting response since the completion queue has been shutdown: " + mURL);
            }
        }else {
            Logger.d(TAG, "Not posting response since the request has been interrupted: " + mURL);
        }
    }

    @Override
    public int compareTo(CommManagerRequestBase other) {
        int result;

        // A lower priority value sorts first in the priority queue, so VERY_HIGH (-2) is taken
        // before VERY_LOW (2).
        if(mPriority.getValue() == other.getPriority().getValue()) {
            result = 0;
        } else if(mPriority.getValue() > other.getPriority().getValue()) {
            result = 1;
        } else {
            result = -1;
        }

        // Distinct requests never compare equal. For two MEDIUM requests numbered 5 and 7, number
        // 5 gets -1 and runs first.
        if((result == 0) && (this != other)) {
            result = (getRequestCount() > other.getRequestCount())?1:-1;
        }

        return result;
    }
}
