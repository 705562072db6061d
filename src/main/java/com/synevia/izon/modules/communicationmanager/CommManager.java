/*
 * Runs request objects on a thread pool that keeps waiting work in a priority queue, so queued
 * requests are taken in the order set by their compareTo. The constructor builds the pool once.
 * scheduleRequest hands a request to the pool. shutdownRequestQueueNow stops the pool for good,
 * after which isShutdown reports true.
 */
package com.synevia.izon.modules.communicationmanager;

import com.synevia.izon.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommManager {
    private final String TAG = getClass().getSimpleName();

    private String                      mName;
    private int                         mConcurrency;
    private BlockingQueue<Runnable>     mRequestQueue;
    private ThreadPoolExecutor          mExecutor;

    public CommManager(String name, int concurrency) {
        mName           = name;
        mConcurrency    = concurrency;
        setupQueue();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getConcurrency() {
        return mConcurrency;
    }

    public void setConcurrency(int concurrency) {
        // Only updates the stored value; the executor keeps the core size it was built with.
        mConcurrency = concurrency;
    }

    private void setupQueue() {
        mRequestQueue   = new PriorityBlockingQueue<Runnable>();
        // Because the priority queue is unbounded, the pool never grows past mConcurrency threads,
        // since extra threads are added only when the queue is full. Idle threads, core ones
        // included, exit after 10 seconds, and work handed over after shutdown is dropped silently
        // by DiscardPolicy.
        mExecutor       = new ThreadPoolExecutor(mConcurrency, Integer.MAX_VALUE, 10, TimeUnit.SECONDS, mRequestQueue, new ThreadPoolExecutor.DiscardPolicy());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void scheduleRequest(CommManagerRequestBase request) {
        Logger.d(TAG, "Scheduling a request in " + mName + ", pending: " + mExecutor.getQueue().size());
        // execute places the request object itself in the queue, which is why requests must be
        // Comparable.
        mExecutor.execute(request);
    }

    public void shutdownRequestQueueNow() {
        Logger.d(TAG, "Shutting down Request queue for " + mName);
        // Interrupts running requests and removes queued ones, which then never run, so their
        // handlers are never posted.
        mExecutor.shutdownNow();
    }

    public boolean isShutdown() {
        return ((mExecutor == null) || (mExecutor.isShutdown()));
    }
}
