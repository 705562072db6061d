package com.synevia.izon.modules.communicationmanager;

import com.synevia.izon.common.StatusBase;

/**
 * Carries a request's outcome to the completion executor. The request fills the status and data,
 * and run then passes both to processResponse. The data stays null unless a 200 response body was
 * read.
 */
public abstract class CommManagerResponseHandler implements Runnable {
    private StatusBase mStatus;
    private byte[] mData;

    public CommManagerResponseHandler() {
        // Starts with a plain status, so the request can set fields even when setStatus is never
        // called.
        mStatus = new StatusBase();
    }

    public StatusBase getStatus() {
        return mStatus;
    }

    public void setStatus(CommManagerStatus status) {
        mStatus = status;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

   @Override
   public void run() {
       processResponse(mStatus, mData);
   }

   public abstract void processResponse(StatusBase status, byte[] data);
}
