package com.synevia.izon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

public class ThumbnailDecoder {
    private final String TAG = getClass().getSimpleName();
    private BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    private static final int THUMBNAIL_DECODE_TIMEOUT = 5;
    
    ThumbnailDecodeTaskRunner mTaskRunner = new ThumbnailDecodeTaskRunner();
    
    public ThumbnailDecoder() {
    }
    
    class ThumbnailDecodeTaskRunner extends AsyncTask<File, String, Bitmap>{
    	@Override
    	protected Bitmap doInBackground(File... params) {
		    Bitmap bitmap = null;
		    try {
                FileInputStream fIn = new FileInputStream(params[0]);
                // decodeStream gives null for data it cannot decode. Any exception also leaves the
                // result null.
                bitmap = BitmapFactory.decodeStream(fIn, null, mBitmapOptions);
                fIn.close();
    	    } catch (Exception e) {
    	    }
    	    return bitmap;
    	}
    }

    
    
    /** 
     * Returns the decoded thumbnail image stored for the device with the given MAC address.
     * 
     * @param sMac MAC address of the device whose thumbnail file is looked up
     * @return the thumbnail bitmap, or null if the file is missing or could not be decoded in time
     */
	public Bitmap retrieveThumbnailFile(String sMac) {
	    Bitmap bitmap = null;
		Logger.d(TAG, "Setting up thumbnail file for " + sMac);
		File thumbnailFile = Utils.setupThumbnailFile(sMac, false);
		if ( thumbnailFile != null && thumbnailFile.exists() ) {
		    // Decoding runs on the AsyncTask's background thread, but this caller blocks below for
		    // up to THUMBNAIL_DECODE_TIMEOUT (5) seconds.
		    // An AsyncTask runs once, so each call gets its own.
		    mTaskRunner = new ThumbnailDecodeTaskRunner();
		    mTaskRunner.execute(thumbnailFile);
		    try {
		        // A timeout, interruption or failed decode leaves bitmap null.
		        bitmap = mTaskRunner.get(THUMBNAIL_DECODE_TIMEOUT, TimeUnit.SECONDS);
		    } catch (Exception e) {
		    }
		}
		return bitmap;
	}
	
}
