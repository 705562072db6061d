/*
 * Inflates one overlay view tree, keeps references to its parts, and turns player callbacks such
 * as showPlaying, setTimes, onVideoStart and buffering into visibility and text changes. User
 * input on its buttons and bars goes back through the Listener. Auto-hide is a single Runnable on
 * a main-looper Handler. show() always removes any pending hide and reposts it only while
 * mPlaying, so each show restarts the delay and a paused player keeps its bars. mSeeking blocks
 * setTimes during a drag, and mVideoStarted keeps a late preview bitmap from covering rendered
 * video. All methods touch views and so belong on the main thread.
 */
package com.synevia.izon.ui.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synevia.izon.R;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.VideoControllerOverlay;

import java.util.Locale;

/**
 * The player's overlay (layout video_overlay): the camera's preview until video renders, a
 * loading spinner, a top bar with Done, the recording indicator and the record button (live
 * camera streams only), and a bottom bar with play/pause, the time, the seek bar (sources with a
 * known duration) and the volume bar. The bars hide themselves HIDE_DELAY_MS after being shown
 * while playing; a tap on the overlay shows or hides them.
 */
public class VideoPlayerUIControllerImpl implements VideoControllerOverlay {

    private static final int HIDE_DELAY_MS = 3000;

    /**
     * Bound to the main looper, so hide callbacks run on the UI thread whichever thread built this
     * object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null, and every handler checks it before forwarding.
     */
    private Listener mListener;
    private View mRoot;
    private ImageView mPreview;
    private ProgressBar mLoading;
    private View mTopBar;
    private View mBottomBar;
    private TextView mRecIndicator;
    private Button mRecordButton;
    private ImageButton mPlayPauseButton;
    private TextView mTime;
    private SeekBar mSeekBar;
    private SeekBar mVolumeBar;
    /**
     * Decides whether show() schedules a hide. It is set by showPlaying and cleared by showPaused.
     */
    private boolean mPlaying = false;
    /**
     * Record button state, flipped only by toggleRecordButton.
     */
    private boolean mRecording = false;
    /**
     * Set by setIsStreaming and read only by setTimes, for the seek bar's visibility.
     */
    private boolean mIsStreaming = false;
    /**
     * True from the start to the end of a seek bar drag.
     */
    private boolean mSeeking = false;
    /**
     * Once true, setPreviewBitmap no longer makes the preview visible. Nothing here sets it back
     * to false.
     */
    private boolean mVideoStarted = false;

    /**
     * A single instance, so removeCallbacks cancels exactly the pending hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * @param startHidden whether the bars start hidden (shown by a tap or show()).
     */
    public VideoPlayerUIControllerImpl(Context context, boolean startHidden) {
        // Inflated without a parent, so the MATCH_PARENT params set next are the ones a container
        // will see.
        mRoot = LayoutInflater.from(context).inflate(R.layout.video_overlay, null);
        mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPreview = (ImageView) mRoot.findViewById(R.id.videoPreview);
        mLoading = (ProgressBar) mRoot.findViewById(R.id.videoLoading);
        mTopBar = mRoot.findViewById(R.id.videoTopBar);
        mBottomBar = mRoot.findViewById(R.id.videoBottomBar);
        mRecIndicator = (TextView) mRoot.findViewById(R.id.videoRecIndicator);
        mRecordButton = (Button) mRoot.findViewById(R.id.videoRecord);
        mPlayPauseButton = (ImageButton) mRoot.findViewById(R.id.videoPlayPause);
        mTime = (TextView) mRoot.findViewById(R.id.videoTime);
        mSeekBar = (SeekBar) mRoot.findViewById(R.id.videoSeekBar);
        mVolumeBar = (SeekBar) mRoot.findViewById(R.id.videoVolume);

        // A tap on the overlay toggles the bars, taking the bottom bar's visibility as the current
        // state.
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    hide();
                } else {
                    show();
                }
            }
        });
        mRoot.findViewById(R.id.videoDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onFinish();
            }
        });
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onPlayPause();
            }
        });
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button flips itself first and then tells the listener the new state, and
                // show() restarts the hide delay.
                boolean record = toggleRecordButton();
                if (mListener != null)
                    mListener.SetRecordState(record);
                show();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the time text here. setTimes writes the text itself when
                // it moves the thumb.
                if (fromUser)
                    mTime.setText(formatTimes(progress, seekBar.getMax()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps setTimes from moving the thumb and cancels hiding, so the bars stay up
                // during the drag.
                mSeeking = true;
                cancelHiding();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                // The seek is sent once, on release, with the final position in milliseconds,
                // since setTimes made the max the total time.
                if (mListener != null)
                    mListener.onSeekEnd(seekBar.getProgress());
                show();
            }
        });
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 on a max of 100 reports 0.5. Moves made by onVolumeChanged
                // arrive with fromUser false and are not echoed back.
                if (fromUser && mListener != null)
                    mListener.onVolumeChanged(progress / (float) seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelHiding();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar restarts the hide delay.
                show();
            }
        });

        // Done after all listeners are wired, and hide() also cancels any pending hide.
        if (startHidden) {
            hide();
        }
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        mTopBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        cancelHiding();
        // While paused or not yet playing, the bars stay until tapped away.
        if (mPlaying) {
            // Example: showPlaying at 0 ms and a tap-show at 2000 ms move the hide to 5000 ms,
            // because cancelHiding removed the first one.
            mHandler.postDelayed(mHideRunnable, HIDE_DELAY_MS);
        }
    }

    @Override
    public void hide() {
        cancelHiding();
        mTopBar.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
    }

    @Override
    public void cancelHiding() {
        mHandler.removeCallbacks(mHideRunnable);
    }

    @Override
    public void showLoading() {
        // Only onBufferingEnd, showPlaying and showPaused hide the spinner again.
        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Times are in milliseconds; a total of 0 is a stream without a known duration.
     */
    @Override
    public void setTimes(int currentTime, int totalTime) {
        // Updated even during a drag. A non-streaming source keeps the bar even with a total of 0,
        // while a stream shows it only with a known total.
        mSeekBar.setVisibility(totalTime > 0 || !mIsStreaming ? View.VISIBLE : View.INVISIBLE);
        // During a drag the thumb and time text belong to the user.
        if (mSeeking) {
            return;
        }
        // Max is set before progress so the progress is not clamped to the old max. Example: 65000
        // of 600000 puts the thumb at about 11%.
        mSeekBar.setMax(totalTime);
        mSeekBar.setProgress(currentTime);
        mTime.setText(formatTimes(currentTime, totalTime));
    }

    /**
     * Shows the bitmap centred, scaled to the given width with its aspect ratio, until video
     * renders.
     */
    @Override
    public void setPreviewBitmap(Bitmap bitmap, int width) {
        // A null or zero-width bitmap is ignored, because the height below divides by the width.
        if (bitmap == null || bitmap.getWidth() == 0) {
            return;
        }
        mPreview.setImageBitmap(bitmap);
        ViewGroup.LayoutParams params = mPreview.getLayoutParams();
        params.width = width;
        // Example: a 640x360 bitmap at width 1080 gives 1080*360/640 = 607, with integer division
        // dropping the .5.
        params.height = width * bitmap.getHeight() / bitmap.getWidth();
        mPreview.setLayoutParams(params);
        // After video has started, the bitmap and size still update but the preview stays hidden.
        if (!mVideoStarted) {
            mPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also ends the loading state.
     */
    @Override
    public void showPlaying() {
        // Must be set before show() so that show() schedules the hide.
        mPlaying = true;
        mLoading.setVisibility(View.GONE);
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        show();
    }

    @Override
    public void showPaused() {
        // Cleared before show() so no hide is scheduled and the bars stay up while paused.
        mPlaying = false;
        mLoading.setVisibility(View.GONE);
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
        show();
    }

    @Override
    public void onAudioStart() {
        // Audio start counts as playing but leaves the preview in place, since only onVideoStart
        // hides it.
        showPlaying();
    }

    @Override
    public void onVideoStart() {
        // Set before hiding the preview so that a later setPreviewBitmap cannot show it again.
        mVideoStarted = true;
        mPreview.setVisibility(View.GONE);
        showPlaying();
    }

    @Override
    public void onBufferingStart() {
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBufferingEnd() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Called when the player is released; the overlay stays usable for a reopened player.
     */
    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // auto-hide. The bars keep whatever visibility they had.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getView() {
        return mRoot;
    }

    /**
     * Moves the volume bar to the level (0 to 1) without reporting it back.
     */
    @Override
    public void onVolumeChanged(float aVolumeLevel) {
        // Math.round maps the level onto the bar, so 0.333 on a max of 100 gives 33.
        mVolumeBar.setProgress(Math.round(aVolumeLevel * mVolumeBar.getMax()));
    }

    @Override
    public void onConfigurationChanged() {
        // Showing the bars also restarts the hide delay if playing.
        show();
    }

    /**
     * A stream without a known duration has no seek bar; other sources always have one.
     */
    @Override
    public void setIsStreaming(boolean aIsStreaming) {
        // Takes effect at the next setTimes, the only place it is read.
        mIsStreaming = aIsStreaming;
    }

    /**
     * Only live camera streams (a local, P2P or proxy connection) can be recorded.
     */
    @Override
    public void ConnectionType(CameraController.ConnectionType aType) {
        // Every connection type except CONNECTION_TYPE_UNINIT shows the button.
        mRecordButton.setVisibility(aType == CameraController.ConnectionType.CONNECTION_TYPE_UNINIT ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the recording indicator. The record button keeps its state: the owner reverts it
     * with toggleRecordButton when a record request fails.
     */
    @Override
    public void StopRecording() {
        mRecIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Flips the record button between Record and Stop without telling the listener, and shows
     * the recording indicator while it reads Stop. Returns whether it now reads Stop.
     */
    @Override
    public boolean toggleRecordButton() {
        // The text and the indicator both follow mRecording, so they always match the returned
        // value.
        mRecording = !mRecording;
        mRecordButton.setText(mRecording ? R.string.str_video_stop_record : R.string.str_video_record);
        mRecIndicator.setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);
        return mRecording;
    }

    // For example 65000 ms of 600000 ms gives "1:05 / 10:00"; without a total only "1:05".
    private static String formatTimes(int currentTime, int totalTime) {
        String current = formatTime(currentTime);
        // A total of 0 or less gives only the current time, as for a stream of unknown length.
        return totalTime > 0 ? current + " / " + formatTime(totalTime) : current;
    }

    private static String formatTime(int ms) {
        // Integer division drops the milliseconds, and minutes do not roll over into hours, so
        // 3725000 ms gives "62:05". Locale.US keeps ASCII digits on any device.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
