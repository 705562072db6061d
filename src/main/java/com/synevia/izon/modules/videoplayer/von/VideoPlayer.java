/*
 * Plays a camera stream in a full-screen Activity through a VOCommonPlayer SDK instance drawn on a
 * SurfaceView. onCreate rewrites the intent's URL for the connection type, builds the overlay
 * controller, copies configuration assets and sets up the behaviour manager. Playback begins only
 * when the surface is created: initPlayer makes a fresh SDK instance, and playVideo configures it
 * and opens the source asynchronously. The open-finished event then starts playback. SDK events go
 * to m_listenerEvent, which passes most of them to abManager; abManager can answer through
 * abManagerDelegate to warn, stop, or restart with software decoders. Teardown always runs
 * stopVideo before uninitPlayer.
 */
package com.synevia.izon.modules.videoplayer.von;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.synevia.izon.R;
import com.synevia.izon.common.Constants;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.controllers.CameraController;
import com.synevia.izon.controllers.CameraController.ConnectionType;
import com.synevia.izon.controllers.MainCameraController;
import com.synevia.izon.controllers.VideoControllerOverlay;
import com.synevia.izon.models.Account;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.videoplayer.von.errorhandler.AppBehaviorManager;
import com.synevia.izon.modules.videoplayer.von.errorhandler.AppBehaviorManager.APP_BEHAVIOR_EVENT_ID;
import com.synevia.izon.modules.videoplayer.von.errorhandler.AppBehaviorManagerDelegate;
import com.synevia.izon.modules.videoplayer.von.errorhandler.AppBehaviorManagerImpl;
import com.synevia.izon.ui.videoplayer.VideoPlayerUIControllerImpl;
import com.synevia.izon.utils.Logger;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_COLORTYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RENDER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RTSP_CONNECTION_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the overlay's listener, so volume, play/pause, seek, record and finish requests from the
 * controller view arrive in the overriding methods below.
 */
public class VideoPlayer extends Activity implements VideoControllerOverlay.Listener {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    public static final int NORMAL = 0;
    public static final int FORWARD = 1;

    /**
     * Message codes for the handler. Each one is acted on only while m_sdkPlayer is non-null, so
     * nothing runs after uninitPlayer has cleared the instance.
     */
    private static final int MSG_PLAYCOMPLETE = 1;
    private static final int MSG_UPDATE_VOLUME = 2;
    private static final int MSG_RECORD_FAILED = 3;
    private static final int MSG_GET_CURRENT_DURATION = 4;

    /**
     * Local connections get the VGA path on port 554. Proxy and P2P connections get the QVGA path,
     * as built in onCreate.
     */
    private static final String HIGH_RESOLUTION_PATH = "/test_VGA";
    private static final String LOW_RESOLUTION_PATH = "/test_QVGA";
    /**
     * Retry limits. With RTSP_ERROR, counts 0 to 3 each trigger a full reopen, so the fifth
     * consecutive error reaches abManager. With HTTP_DOWNLOAD_FAIL, counts 0 to 4 are only
     * forwarded, and the sixth failure stops playback. Both counters reset on every open-finished
     * event.
     */
    private static final int MAX_HTTP_ERROR_COUNT = 5;
    private static final int MAX_RTSP_ERROR_COUNT = 4;

    private static final int RTSP_LOCAL_PORT = 554;
    private static final String digestUser = "admin";
    /**
     * Applied in setupParameters only when mConnectionType is not UNINIT.
     */
    private static final VO_OSMP_RTSP_CONNECTION_TYPE RTP_MODE = VO_OSMP_RTSP_CONNECTION_TYPE.VO_OSMP_RTSP_CONNECTION_TCP;

    private SurfaceView m_svMain = null;
    private SurfaceHolder m_shMain = null;
    private VOCommonPlayer m_sdkPlayer = null;
    private VOOSMPOpenParam openParam = null;
    private AudioManager mAudioManager;
    private int mMaxVolume;
    /**
     * One-shot flag. When it is false, the next playVideo picks the software video decoder and
     * sets it back to true, so a later reopen returns to the hardware decoder.
     */
    private boolean isCodecSupport = true;
    private boolean m_bOnError = false;
    /**
     * Set by stopVideo and cleared after a successful open. While it is true, a play-complete
     * event does not queue the rewind message.
     */
    private boolean m_bStoped = false;
    /**
     * Set by onResume when a player exists, so that a surface re-created afterwards resumes the
     * existing instance instead of reopening the stream.
     */
    private boolean m_isResume = false;
    /**
     * playVideo always sets this to true. The open-finished handler acts only while it is true.
     */
    private boolean m_nAsyncOpen = true;
    /**
     * Left blank by finishPlayback, which keeps surfaceCreated from opening the stream again.
     */
    private String m_strVideoPath = "";
    /**
     * Stay at zero until a size-changed event arrives. onConfigurationChanged resizes the player
     * only once both are non-zero.
     */
    private int m_nVideoWidth = 0;
    private int m_nVideoHeight = 0;
    /**
     * m_nPos holds the last position read from the SDK. Zero means the position has not been read
     * yet, or that playback was rewound by pauseAndRestartPlayback.
     */
    private int m_nDuration = 0;
    private int m_nPos = 0;
    private VO_OSMP_PLAYER_ENGINE m_eEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
    private VO_OSMP_DECODER_TYPE m_videoDecoderType = null;
    private VO_OSMP_DECODER_TYPE m_audioDecoderType = null;
    /**
     * Updated by the aspect-ratio event and applied on the next rotation through
     * handleLandscapeRot or updateToDefaultVideoSize.
     */
    private VO_OSMP_ASPECT_RATIO m_nAspectRatio = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;
    private int mRtspErrorCount = 0;
    private int mHttpErrorCount = 0;
    private VO_OSMP_RENDER_TYPE m_nRenderType = null;
    private VideoControllerOverlay mController = null;
    /**
     * Stays UNINIT unless onCreate matched the intent's connection type. It controls the RTSP
     * settings, the HTTP verification info and which failure dialog text is shown.
     */
    private ConnectionType mConnectionType = ConnectionType.CONNECTION_TYPE_UNINIT;
    private String mCamera_MAC_Addr = null;
    private AppBehaviorManager abManager = null;
    /**
     * The callback actually registered on m_shMain in onCreate. It drives opening, resuming and
     * detaching the SDK as the surface comes and goes.
     */
    private SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
            Logger.d(TAG, "Surface Changed");
            if (m_sdkPlayer != null) {
                // Tells the SDK the surface resize is done, so it can continue rendering at the
                // new size.
                m_sdkPlayer.setSurfaceChangeFinished();
            }
        }

        public void surfaceCreated(SurfaceHolder surfaceholder) {
            Logger.d(TAG, "Surface Created");
            if (m_sdkPlayer != null) {
                // After onResume the existing instance is resumed on the new surface and the flag
                // is consumed. Otherwise, a non-blank path means a fresh instance is created and
                // opened.
                if (m_isResume) {
                    m_sdkPlayer.resume(m_svMain);
                    m_isResume = false;
                } else if(m_strVideoPath != null && m_strVideoPath.trim().length() > 0) {
                    initPlayer(m_strVideoPath);
                    playVideo(m_strVideoPath);
                }
            }
            else if (m_strVideoPath != null && m_strVideoPath.trim().length() > 0) {
                initPlayer(m_strVideoPath);
                playVideo(m_strVideoPath);
            }
        }

        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Logger.d(TAG, "Surface Destroyed");
            if (m_sdkPlayer != null) {
                // Detaches the view from the SDK while the surface is gone. surfaceCreated later
                // gives m_svMain back, through resume or through setupParameters.
                m_sdkPlayer.setView(null);
            }
        }
    };

    /**
     * SDK event handler. Almost every event is passed to abManager.processEvent as its raw id with
     * both parameters. A few also update local state or the controller, and some restart the
     * player directly. It always returns VO_OSMP_ERR_NONE.
     */
    private VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {
        public VO_OSMP_RETURN_CODE onVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
            Logger.d("@@@VOCommonPlayerListener", "Event Received from VON SDK " + nID);
            switch (nID) {
                case VO_OSMP_CB_LICENSE_FAIL:
                case VO_OSMP_CB_ERROR:
                case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
                case VO_OSMP_SRC_CB_CONNECTION_LOSS:
                case VO_OSMP_SRC_CB_CONNECTION_TIMEOUT:
                    // Error and connection-loss events are only forwarded. Any decision to stop or
                    // warn comes back through abManagerDelegate.
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_CB_DEBLOCK:
                case VO_OSMP_CB_SEEK_COMPLETE:
                case VO_OSMP_SRC_CB_CONNECTING:
                case VO_OSMP_SRC_CB_CONNECTION_FINISHED:
                case VO_OSMP_SRC_CB_DOWNLOAD_STATUS:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_CB_PLAY_COMPLETE:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    // A completion that follows stopVideo is ignored. Otherwise the handler
                    // rewinds to the start and pauses.
                    if (!m_bStoped) {
                        handler.sendEmptyMessage(MSG_PLAYCOMPLETE);
                    }
                    break;
                case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
                    // Stored for later use. Nothing is resized here.
                    m_nAspectRatio = VO_OSMP_ASPECT_RATIO.valueOf(nParam1);
                    break;
                case VO_OSMP_CB_VIDEO_RENDER_START:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    mController.onVideoStart();
                    break;
                case VO_OSMP_CB_AUDIO_RENDER_START:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    mController.onAudioStart();
                    break;
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    mController.onBufferingStart();
                    // Pauses the once-a-second position poll while buffering. The stop-buffer
                    // event restarts it.
                    handler.removeMessages(MSG_GET_CURRENT_DURATION);
                    break;
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    mController.onBufferingEnd();
                    // The position is read here only if it is still zero, for example when the
                    // earlier read at open time returned zero. After that, the poll keeps it
                    // current.
                    if (m_nPos == 0) {
                        m_nPos = (int)m_sdkPlayer.getPosition();
                        mController.setTimes(m_nPos, m_nDuration);
                    }
                    handler.sendEmptyMessage(MSG_GET_CURRENT_DURATION);
                    break;
                case VO_OSMP_CB_AUDIO_START_BUFFER:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_CB_CODEC_NOT_SUPPORT:
                    // If the software decoder is already in use there is no further fallback, and
                    // a fixed code is reported to abManager. Otherwise the stream is stopped and
                    // reopened with software video decoding. initPlayer destroys the old instance,
                    // so uninitPlayer is not needed here.
                    if (m_videoDecoderType == VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW)
                    {
                        abManager.processEvent(0x8A000001, nParam1, nParam2, null);
                    }
                    else {
                        stopVideo();
                        mController.showLoading();
                        isCodecSupport = false;
                        initPlayer(m_strVideoPath);
                        playVideo(m_strVideoPath);
                    }
                    break;
                case VO_OSMP_CB_HW_DECODER_STATUS:
                    // A zero result from processEvent means a full teardown and reopen with the
                    // same decoder choice.
                    if (abManager.processEvent(nID.getValue(), nParam1, nParam2, null) == 0)
                    {
                        stopVideo();
                        uninitPlayer();
                        initPlayer(m_strVideoPath);
                        playVideo(m_strVideoPath);
                    }
                    break;
                case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    // The video's own dimensions. They gate the resizing done in
                    // onConfigurationChanged.
                    m_nVideoWidth = nParam1;
                    m_nVideoHeight = nParam2;
                    Logger.d("@@@VOCommonPlayerListener", "VO_OSMP_CB_VIDEO_SIZE_CHANGED width: " + m_nVideoWidth + " height: " + m_nVideoHeight);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    break;

                case VO_OSMP_SRC_CB_RTSP_ERROR:
                    // Reopens in place up to the limit, showing the loading state while it does.
                    // Example: after four retries mRtspErrorCount is 4, so the fifth error goes to
                    // abManager instead, unless an open-finished event reset the count in between.
                    if (mRtspErrorCount < MAX_RTSP_ERROR_COUNT)
                    {
                        stopVideo();
                        mController.showLoading();
                        initPlayer(m_strVideoPath);
                        playVideo(m_strVideoPath);
                        Logger.d("@@@VOCommonPlayerListener","Receieved VO_OSMP_SRC_CB_RTSP_ERROR, retry connecting again");
                        mRtspErrorCount++;
                    }
                    else
                    {
                        abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    }
                    break;
                case VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL:
                    // The first five failures are only forwarded and counted. The SDK keeps its
                    // own retrying.
                    if (mHttpErrorCount < MAX_HTTP_ERROR_COUNT)
                    {
                        abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                        Logger.d("@@@VOCommonPlayerListener","Receieved VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL, retry connecting again");
                        mHttpErrorCount++;
                    }
                    else
                    {
                        Logger.d("@@@VOCommonPlayerListener","Receieved too many VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL, stopping playback");
                        // Too many HTTP failures: the player is destroyed, then a dialog whose OK
                        // or back key ends the activity. Its text depends on whether the
                        // connection was local, remote (P2P or proxy), or of unknown type.
                        stopVideo();
                        uninitPlayer();
                        if(mConnectionType == ConnectionType.CONNECTION_TYPE_LOCAL)
                        {
                            AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_local_text));
                        }
                        else if(mConnectionType == ConnectionType.CONNECTION_TYPE_P2P || mConnectionType == ConnectionType.CONNECTION_TYPE_PROXY)
                        {
                            AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_remote_text));
                        }
                        else
                        {
                            AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_alert_text));
                        }
                    }
                    break;
                case VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    // 99 percent or more is treated as fully buffered.
                    if (nParam1 >= 99)
                    {
                        mController.showPlaying();
                    }
                    else
                    {
                        mController.showLoading();
                    }
                    break;
                case VO_OSMP_CB_OUTPUT_CONTROL_CHANGE_RESOLUTION:
                    Logger.d("@@@VOCommonPlayerListener", "Received VO_OSMP_CB_OUTPUT_CONTROL_CHANGE_RESOLUTION = " + nParam1);
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_BA_HAPPENED:
                    Logger.d("@@@VOCommonPlayerListener", "Received VO_OSMP_SRC_CB_BA_HAPPENED new bitrate = " + nParam1);
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_OPEN_FINISHED:
                    // Reset Retry Count on successful open
                    mRtspErrorCount = 0;
                    mHttpErrorCount = 0;
                    // Because the open is asynchronous, this is where playback actually starts.
                    // Position and duration are read right after start, and m_bStoped is cleared
                    // so completion events are acted on again.
                    if (m_nAsyncOpen) {
                        if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                            abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                            m_sdkPlayer.start();
                            m_nPos = (int)m_sdkPlayer.getPosition();
                            m_nDuration = (int)m_sdkPlayer.getDuration();
                            mController.setTimes(m_nPos, m_nDuration);
                            m_bStoped = false;
                        }
                        else {
                            abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                        }
                    }
                    break;
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAM_WARNING:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                    if (nParam1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.getValue()) {
                        Logger.d("@@@VOCommonPlayerListener", "Received VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE res = " + nParam2);
                    }
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_SEEK_COMPLETE:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA:
                    // Shows a fixed English message and does not forward the event.
                    Toast.makeText(getApplicationContext(),
                            "Network is not available now", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
                case VO_OSMP_SRC_CB_CONNECTION_FAIL:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
                    break;
                default:
                    abManager.processEvent(nID.getValue(), nParam1, nParam2, null);
            }
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        // Synchronous events are acknowledged without any action.
        public VO_OSMP_RETURN_CODE onVOSyncEvent(VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    /**
     * Created on the thread that constructs the activity, so every message here runs there.
     * MSG_GET_CURRENT_DURATION re-posts itself every 1000 ms, which makes a polling loop. The loop
     * ends when buffering removes the queued message or when m_sdkPlayer becomes null.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (m_sdkPlayer != null) {
                if (msg.what == MSG_PLAYCOMPLETE) {
                    pauseAndRestartPlayback();
                } else if (msg.what == MSG_UPDATE_VOLUME) {
                    updateVolumeBar();
                } else if (msg.what == MSG_RECORD_FAILED) {
                    Toast.makeText(getApplicationContext(), R.string.str_manual_record_failed, Toast.LENGTH_SHORT).show();
                    // The record failure is shown as a toast, and the controller is told that
                    // recording stopped.
                    mController.StopRecording();
                } else if (msg.what == MSG_GET_CURRENT_DURATION) {

                    m_nPos = (int)m_sdkPlayer.getPosition();
                    mController.setTimes(m_nPos, m_nDuration);
                    handler.sendEmptyMessageDelayed(MSG_GET_CURRENT_DURATION, 1000);
                }
            }
        };
    };
    /**
     * Shows a modal message dialog. Both its OK button and the back key end playback through
     * finishPlayback.
     */
    private void AppBehaviorPopMsg(String title, String str) {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(title)
                .setMessage(str)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                                      @Override
                                      public boolean onKey(DialogInterface dialog,
                                                           int keyCode, KeyEvent event) {
                                          if (keyCode == KeyEvent.KEYCODE_BACK){
                                              finishPlayback();
                                          }
                                          return false;
                                      }
                                  }
                )
                .setPositiveButton(R.string.str_OK,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishPlayback();
                            }
                        })
                .create();
        // Touching outside does not cancel the dialog, so OK and back are the only ways out.
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }
    /**
     * Receives the decisions abManager makes about forwarded events. It is registered in onCreate
     * through abManager.init.
     */
    AppBehaviorManagerDelegate abManagerDelegate = new AppBehaviorManagerDelegate() {

        @Override
        public VO_OSMP_RETURN_CODE handleBehaviorEvent(APP_BEHAVIOR_EVENT_ID nID, String str) {
            switch (nID) {
                case APP_BEHAVIOR_CONTINUE_PLAY:
                    // Only a warning is shown and the player keeps running. Dismissing the dialog
                    // still ends the activity through AppBehaviorPopMsg's handlers.
                    AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.warning), str);
                    break;
                case APP_BEHAVIOR_STOP_PLAY:
                    // The player is destroyed before the dialog, so nothing keeps playing behind
                    // it. The text is chosen by connection type, as in the HTTP-failure path.
                    stopVideo();
                    uninitPlayer();
                    if(mConnectionType == ConnectionType.CONNECTION_TYPE_LOCAL)
                    {
                        AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_local_text));
                    }
                    else if(mConnectionType == ConnectionType.CONNECTION_TYPE_P2P || mConnectionType == ConnectionType.CONNECTION_TYPE_PROXY)
                    {
                        AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_remote_text));
                    }
                    else
                    {
                        AppBehaviorPopMsg(VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_title),VideoPlayer.this.getApplicationContext().getString(R.string.str_video_failure_dialog_alert_text));
                    }
                    break;
                case APP_BEHAVIOR_SWITCH_ENGINE:
                    // Tears down first. OK then restarts the same path with software decoders,
                    // while the back key just finishes the activity.
                    stopVideo();
                    uninitPlayer();
                    AlertDialog ad = new AlertDialog.Builder(VideoPlayer.this)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle(VideoPlayer.this.getApplicationContext().getString(R.string.warning))
                            .setMessage(str)
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {

                                                  @Override
                                                  public boolean onKey(DialogInterface dialog,
                                                                       int keyCode, KeyEvent event) {
                                                      if (keyCode == KeyEvent.KEYCODE_BACK){
                                                          VideoPlayer.this.finish();
                                                      }
                                                      return false;
                                                  }
                                              }
                            )
                            .setPositiveButton(R.string.str_OK,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW;
                                            m_audioDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW;
                                            // playVideo picks the decoder again: this makes it the software one.
                                            isCodecSupport = false;
                                            initPlayer(m_strVideoPath);
                                            playVideo(m_strVideoPath);
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    ad.setCanceledOnTouchOutside(false);
                    ad.show();
                    break;
                default:
                    break;
            }
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "Player onCreate");

        // Keeps the display on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videoplayer);

        // The intent must carry the URL, because it is dereferenced just below without a null
        // check.
        String stream_url = getIntent().getStringExtra(Constants.EXTRA_STREAMING_URL);
        String connectionType = getIntent().getStringExtra(Constants.EXTRA_CONNECTION_TYPE);
        Logger.d(TAG, "Streaming URL received " +stream_url+" & Connection Type "+connectionType);

        // Form correct URL with respect to connection type
        if (stream_url.startsWith("http") && !stream_url.endsWith("m3u8")) {
            if (ConnectionType.CONNECTION_TYPE_LOCAL.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "RTSP Local connection");
                String[] parts = stream_url.split("//");
                stream_url = "rtsp://" + parts[1] + ":" + RTSP_LOCAL_PORT + HIGH_RESOLUTION_PATH;
                mConnectionType = ConnectionType.CONNECTION_TYPE_LOCAL;
            } else if (ConnectionType.CONNECTION_TYPE_PROXY.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "RTSP Proxy connection");
                String proxy_url = stream_url.substring(7);
                stream_url = "rtsp://" + proxy_url + LOW_RESOLUTION_PATH;
                mConnectionType = ConnectionType.CONNECTION_TYPE_PROXY;
            } else if (ConnectionType.CONNECTION_TYPE_P2P.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "RTSP P2P connection");
                String[] parts = stream_url.split("//");
                stream_url = "rtsp://" + parts[1] + LOW_RESOLUTION_PATH;
                mConnectionType = ConnectionType.CONNECTION_TYPE_P2P;
            }
        }
        // HLS playlists keep their URL. Only the connection type is recorded, so that RTSP
        // settings, verification and dialog text follow it.
        if (stream_url.endsWith("m3u8") && !ConnectionType.CONNECTION_TYPE_UNINIT.toString().equalsIgnoreCase(connectionType)) {
            if (ConnectionType.CONNECTION_TYPE_LOCAL.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "HLS Local connection");
                mConnectionType = ConnectionType.CONNECTION_TYPE_LOCAL;
            } else if (ConnectionType.CONNECTION_TYPE_PROXY.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "HLS Proxy connection");
                mConnectionType = ConnectionType.CONNECTION_TYPE_PROXY;
            } else if (ConnectionType.CONNECTION_TYPE_P2P.toString().equalsIgnoreCase(connectionType)) {
                Logger.d(TAG, "HLS P2P connection");
                mConnectionType = ConnectionType.CONNECTION_TYPE_P2P;
            }
        }
        mCamera_MAC_Addr = getIntent().getStringExtra(Constants.EXTRA_CAMERA_MAC_ADDR);
        Logger.d(TAG, "Streaming URL formed "+stream_url+" & MAC "+ mCamera_MAC_Addr);

        Uri uri = Uri.parse(stream_url);
        if (uri != null) {
            m_strVideoPath = uri.toString();
            Logger.d(TAG, "Source URI: " + m_strVideoPath);
            // The overlay controller is created in streaming mode, attached to the root layout and
            // shown loading until playback starts.
            mController = new VideoPlayerUIControllerImpl(getApplicationContext(), false);
            ((ViewGroup) findViewById(R.id.root)).addView(mController.getView());
            mController.setListener(this);
            mController.setIsStreaming(true);
            mController.showLoading();
            mController.ConnectionType(mConnectionType);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The camera is looked up by the MAC passed in the intent. Its thumbnail becomes the
            // preview bitmap, scaled to the screen width, but only when that camera is known.
            CameraController cc = MainCameraController.getInstance().getCameraController(mCamera_MAC_Addr);
            if(cc != null)
                mController.setPreviewBitmap(cc.getCamera().getThumbnailBitmap(),dm.widthPixels);
            mAudioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Divisor for every volume fraction in this class. Example: volume 7 with a maximum of
            // 15 gives about 0.467.
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        getWindow().setFormat(PixelFormat.UNKNOWN);
        m_svMain = (SurfaceView) this.findViewById(R.id.svMain);
        m_shMain = m_svMain.getHolder();
        // Playback is started from this callback once the surface exists, not from onCreate.
        m_shMain.addCallback(m_cbSurfaceHolder);
        // Allow screenshots of the video surface on Android 4.2 or above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            m_svMain.setSecure(false);
            Logger.d(TAG, "setSecure(false) , add screenshots secure. sdk level is" + Build.VERSION.SDK_INT);
        }
        m_shMain.setFormat(PixelFormat.RGBA_8888);

        // Copies the assets to the user path before they are read. setupParameters reads cap.xml
        // from there, and abManager loads appcfg.xml from there just below.
        CommonFunction.copyfile(this, "voVidDec.dat", "voVidDec.dat");
        CommonFunction.copyfile(this, "cap.xml", "cap.xml");
        CommonFunction.copyfile(this, "appcfg.xml", "appcfg.xml");
        CommonFunction.copyfile(this, "device.xml", "device.xml");

        // The delegate is registered before the configuration is loaded, and before any SDK event
        // can reach processEvent.
        abManager = new AppBehaviorManagerImpl(this);
        abManager.init(abManagerDelegate);
        String filePath = CommonFunction.getUserPath(this) + "/" + "appcfg.xml";
        abManager.loadCfgFile(filePath);
    }

    /**
     * Requires a non-null m_sdkPlayer. It sizes the view to the whole display, then applies the
     * last aspect ratio the SDK reported.
     */
    private void updateToDefaultVideoSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_sdkPlayer.setViewSize(dm.widthPixels ,dm.heightPixels);
        m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
    }
    /**
     * Landscape only re-applies the aspect ratio, while portrait also resets the view size. After
     * that, the view is resized again if the video size is known, and the controller is refreshed
     * with a preview scaled to the new width in both cases.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "onConfigurationChanged height "+m_nVideoHeight+"Width "+m_nVideoWidth);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(TAG, "OnConfiguation changed, Orientation Landscape");
            handleLandscapeRot();
        } else {
            Logger.d(TAG, "OnConfiguation changed, Orientation Portrait");
            handlePortraitRot();
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        CameraController cc = MainCameraController.getInstance().getCameraController(mCamera_MAC_Addr);
        if (m_sdkPlayer != null && m_nVideoHeight != 0 && m_nVideoWidth != 0) {
            updateToDefaultVideoSize();
            if (mController != null) {
                mController.onConfigurationChanged();
                if(cc !=null)
                    mController.setPreviewBitmap(cc.getCamera().getThumbnailBitmap(),dm.widthPixels);
            }
        } else {
            if (mController != null) {
                mController.onConfigurationChanged();
                if(cc !=null)
                    mController.setPreviewBitmap(cc.getCamera().getThumbnailBitmap(),dm.widthPixels);
            }
        }
    }

    /**
     * Called by playVideo before each open, on the new instance from initPlayer. The view and
     * event listener must be set before open, or the asynchronous open-finished event would have
     * nowhere to go.
     */
    private void setupParameters()
    {
        m_sdkPlayer.setView(m_svMain);

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        m_sdkPlayer.setViewSize(dm.widthPixels ,dm.heightPixels);

        m_sdkPlayer.setOnEventListener(m_listenerEvent);
        String capFile = CommonFunction.getUserPath(this) + "/" + "cap.xml";
        // Reads the capability file from the user path that onCreate copied it to.
        m_sdkPlayer.setDeviceCapabilityByFile(capFile);

        m_sdkPlayer.enableDeblock(false);
        m_sdkPlayer.setColorType(VO_OSMP_COLORTYPE.VO_OSMP_COLOR_RGB565_PACKED);

        try {
            // 10000 is the maximum buffering time and 1000, set later, the initial one. Both use
            // the SDK's own units.
            m_sdkPlayer.setMaxBufferingTime(10000);
        } catch(NumberFormatException e) {
            Logger.d(TAG, "Input invalid value.");
            e.printStackTrace();
        }
        m_sdkPlayer.enableCPUAdaptation(true);

        // Only camera connections with a known type get interleaved TCP transport and no HTTP
        // tunnelling. Other URLs keep the SDK defaults.
        if (mConnectionType != ConnectionType.CONNECTION_TYPE_UNINIT) {
            m_sdkPlayer.setRTSPConnectionType(RTP_MODE);
            m_sdkPlayer.enableRTSPOverHTTP(false);
        }

        // The decoder data asset is read with a single read call into a 32 KiB buffer. That buffer
        // is then handed to setLicenseContent.
        byte[] buffer = new byte[1024 * 32];
        InputStream in;
        try {
            in = getAssets().open("voVidDec.dat");
            in.read(buffer);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_sdkPlayer.setLicenseContent(buffer);
        m_sdkPlayer.setPreAgreedLicense("VISUALON_LICENSE_KEY_PLACEHOLDER");
        // m_nRenderType was set to the native surface type by initPlayer just before this call.
        m_sdkPlayer.setRenderType(m_nRenderType);
        m_sdkPlayer.enableAudioEffect(false);
        m_sdkPlayer.setInitialBufferingTime(1000);
        m_sdkPlayer.enableVOAdaptivePlayback(true);
    }

    /**
     * Always creates a new SDK instance and replaces the field, destroying the previous one, which
     * callers stop and close first. The render type set here is applied later by
     * setupParameters. strPath is not used.
     */
    private void initPlayer(String strPath) {

        // Re-arms onError so it can show its dialog again for the new instance.
        m_bOnError = false;

        if (m_sdkPlayer != null) {
            m_sdkPlayer.destroy();
        }

        m_sdkPlayer = new VOCommonPlayerImpl();
        m_nRenderType = VO_OSMP_RENDER_TYPE.VO_OSMP_RENDER_TYPE_NATIVE_SURFACE;
        String apkPath = CommonFunction.getUserNativeLibPath(this) + "/";
        VOOSMPInitParam init = new VOOSMPInitParam();
        init.setContext(this);
        init.setLibraryPath(apkPath);
        m_sdkPlayer.init(m_eEngineType, init);
        // Refreshes the volume bar once the new instance exists. The handler acts on it only while
        // m_sdkPlayer is still non-null.
        handler.sendEmptyMessage(MSG_UPDATE_VOLUME);
    }

    /**
     * Configures the instance from initPlayer and opens strPath asynchronously. With no instance,
     * it finishes the activity instead.
     */
    private void playVideo(String strPath) {

        if (m_sdkPlayer == null) {
            finish();
        }
        else {
            setupParameters();
            String path = strPath.trim();
            m_bOnError = false;
            VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
            // The open returns at once. The result arrives as VO_OSMP_SRC_CB_OPEN_FINISHED, which
            // starts playback.
            m_nAsyncOpen = true;
            VO_OSMP_SRC_FLAG eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
            Logger.d(TAG, "PREFERENCE_KEY_ASYNC_OPEN is true.");

            openParam = new VOOSMPOpenParam();
            m_audioDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW;
            // Consumes the one-shot software request. Example: a codec-not-supported event sets
            // the flag to false, this open uses VO_OSMP_DEC_VIDEO_SW, and a later RTSP retry goes
            // back to hardware auto-select.
            if(!isCodecSupport)
            {
                m_videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW;
                isCodecSupport = true;
            }
            else
            {
                m_videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED;
            }

            if (m_eEngineType == VO_OSMP_PLAYER_ENGINE.VO_OSMP_OMXAL_PLAYER) {
                m_audioDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW;
                m_videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW;
            }

            // The video and audio decoder values are ORed into a single decoder mask.
            openParam.setDecoderType(m_videoDecoderType.getValue()|m_audioDecoderType.getValue());
            // For camera connections, HTTP verification is set as "user:password". The password
            // comes from the account singleton.
            if(mConnectionType != ConnectionType.CONNECTION_TYPE_UNINIT)
            {
                VOOSMPVerificationInfo info = new VOOSMPVerificationInfo();
                info.setDataFlag(1);
                String digestPassword = Account.getInstance().getDevicePassword().toString();
                info.setVerificationString(digestUser + ":" + digestPassword);
                m_sdkPlayer.setHTTPVerificationInfo(info);
            }
            m_sdkPlayer.open(path, eSourceFlag, format, openParam);
        }
    }

    /**
     * Same steps as the registered callback's surfaceChanged.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format,
                               int w, int h) {
        Logger.d(TAG, "Surface Changed");
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setSurfaceChangeFinished();
        }
    }

    /**
     * Unlike the registered callback, this resumes any existing instance without checking
     * m_isResume.
     */
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Logger.d(TAG, "Surface Created");
        if (m_sdkPlayer != null) {
            m_sdkPlayer.resume(m_svMain);
        }
        else if (m_strVideoPath != null && m_strVideoPath.trim().length() > 0) {
            initPlayer(m_strVideoPath);
            playVideo(m_strVideoPath);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Logger.d(TAG, "Surface Destroyed");
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setView(null);
        }
    }

    /**
     * Sets m_bStoped before stopping, so a completion event raised during the stop does not queue
     * a rewind. The instance is kept; initPlayer or uninitPlayer destroys it.
     */
    private void stopVideo() {
        m_bStoped = true;
        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            m_sdkPlayer.close();
            Logger.d(TAG, "MediaPlayer stopped.");
        }
    }

    /**
     * Destroys and nulls the SDK instance, which also turns the handler's messages into no-ops.
     * The controller is torn down too.
     */
    public void uninitPlayer()
    {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
            Logger.d(TAG, "MediaPlayer released.");
        }
        if(mController != null)
            mController.onDestroy();
    }

    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "Player onDestroy Completed!");
    }

    /**
     * Pauses and suspends the player, and clears m_isResume so a surface re-created while paused
     * does not trigger a resume.
     */
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "Player onPause");
        if (m_sdkPlayer != null) {
            m_isResume = false;
            m_sdkPlayer.pause();
            m_sdkPlayer.suspend(false);
        }
    }

    /**
     * Resumes the existing player and marks m_isResume for the surface callback. It then
     * re-applies the system UI flags for the current orientation, which are otherwise set only on
     * a configuration change.
     */
    protected void onResume() {
        Logger.d(TAG, "Player onResume");
        if(m_sdkPlayer != null)
        {
            m_isResume = true;
            m_sdkPlayer.resume(m_svMain);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeFlags();
        } else {
            setPortraitFlags();
        }

        super.onResume();
    }

    protected void onRestart() {
        Logger.d(TAG, "Player onRestart");
        super.onRestart();
        if (m_sdkPlayer == null) {
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        Logger.d(TAG, "Key click is "+keyCode);
        // Repeated key events are passed through unhandled, except for the volume keys, so holding
        // a volume key keeps changing the volume.
        if (event.getRepeatCount() > 0 &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            handled = false;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    onVolumeUp();
                    handled = true;
                    if(mController != null)
                        mController.show();
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    onVolumeDown();
                    handled = true;
                    if(mController != null)
                        mController.show();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    Logger.d(TAG, "Key click is Back key");
                    // Back ends playback completely instead of leaving the player paused.
                    finishPlayback();
                    handled = true;
                    break;
            }

            if (!handled) {
                handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    /**
     * Key-up refreshes the bar from the real stream volume, after the system volume may have
     * changed. Other keys report false without calling super.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            updateVolumeBar();
            handled = true;
        }

        return handled;
    }

    /**
     * Uses mController without a null check. The handler's call is guarded only by m_sdkPlayer
     * being non-null.
     */
    private void updateVolumeBar() {

        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mController.onVolumeChanged(((float)vol / mMaxVolume));
    }

    @Override
    public void onVolumeUp() {
        if (mController != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            mController.onVolumeChanged(getCurrentVolume());
        }
    }

    public void onVolumeDown() {
        if (mController != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            mController.onVolumeChanged(getCurrentVolume());
        }
    }

    /**
     * Moves the music stream one step at a time toward the fraction the controller asks for.
     * Example: a maximum of 15 and volume 0.5 give round(7.5) = 8, so from index 5 there are three
     * raise steps. Equal indexes cause no change.
     */
    @Override
    public void onVolumeChanged(float volume) {

        int currentIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int targetIndex = Math.round(volume * mMaxVolume);
        int delta = Math.abs(currentIndex - targetIndex);
        if (currentIndex > targetIndex) {
            for (int i = 0; i < delta; i++) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            }
        } else if (currentIndex < targetIndex){
            for (int i = 0; i < delta; i++) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            }
        }
    }

    /**
     * Queues the rewind message, then finishes. The teardown itself happens in onStop through
     * finishPlayback.
     */
    @Override
    public void onFinish() {
        handler.sendEmptyMessage(MSG_PLAYCOMPLETE);
        finish();
    }

    @Override
    public void SetRecordState(boolean bStartRecord) {
        Logger.d(TAG, "Inside SetRecordState to start record? "+bStartRecord);
        // The camera controller for this MAC must exist, because it is used without a null check.
        CameraController cameraController = MainCameraController.getInstance().getCameraController(mCamera_MAC_Addr);
        cameraController.setRecordingState(bStartRecord,new GenericCompletionBlockHandler() {
            @Override
            public void processResponse(StatusBase status, Object value) {
                Logger.d(TAG, "Status returned for SetRecording: "+status);
                // Success, recording-in-progress and recording-not-in-progress all count as
                // acceptable. Any other code shows the failure toast and flips the record button
                // back.
                if(status.getCode() != Constants.iZonManualRecordingResponseCodes.iZonManualRecordingResponseCode_Success.ordinal() &&
                        status.getCode() != Constants.iZonManualRecordingResponseCodes.iZonManualRecordingResponseCode_Recording_In_Progress.ordinal() &&
                        status.getCode() != Constants.iZonManualRecordingResponseCodes.iZonManualRecordingResponseCode_Recording_Not_In_Progress.ordinal()) {
                    // handle error on failure to record
                    handler.sendEmptyMessage(MSG_RECORD_FAILED);
                    // Posts to the main looper, so the button change runs on the UI thread
                    // whatever thread delivers the response.
                    Handler refresh = new Handler(Looper.getMainLooper());
                    refresh.post(new Runnable() {
                        public void run()
                        {
                            mController.toggleRecordButton();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPlayPause() {
        if (m_sdkPlayer != null) {
            if (m_sdkPlayer.getPlayerStatus() == VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED) {
                m_sdkPlayer.start();
                mController.showPlaying();
            }
            else if (m_sdkPlayer.getPlayerStatus() == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
                m_sdkPlayer.pause();
                mController.showPaused();
            }
        }
    }

    @Override
    public void onSeekEnd(int time) {
        if (m_sdkPlayer != null) {
            // After seeking, an immediate poll updates the displayed times without waiting for the
            // next tick.
            m_sdkPlayer.setPosition(time);
            handler.sendEmptyMessage(MSG_GET_CURRENT_DURATION);
        }
    }

    private float getCurrentVolume() {
        return (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mMaxVolume;
    }

    protected void onStart() {
        Logger.d(TAG, "Player onStart");
        super.onStart();
    }

    /**
     * Every stop ends playback and finishes the activity, so the player is never left running in
     * the background.
     */
    protected void onStop() {
        Logger.d(TAG, "Player onStop");
        finishPlayback();
        super.onStop();
    }

    /**
     * Tears down, then shows a single error dialog per instance, guarded by m_bOnError, which
     * initPlayer and playVideo reset. A specific message is picked for known codes, with a generic
     * one as fallback. Any key or OK then dismisses the dialog and finishes.
     */
    @SuppressWarnings("deprecation")
    public boolean onError(VOCommonPlayer mp, int what, int extra) {
        Logger.d(TAG, "Error message, what is "+what+" extra is "+extra);
        stopVideo();
        uninitPlayer();

        if (!m_bOnError) {
            m_bOnError = true;
            String errMsg = getString(R.string.VO_OSMP_CB_ERROR);
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR.getValue())
            {
                if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL.getValue())
                    errMsg = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL);
                if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED.getValue())
                    errMsg = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED);
                if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED.getValue())
                    errMsg = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED);
                if (extra == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR.getValue())
                    errMsg = getString(R.string.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR);
            }
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL.getValue() || what == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL.getValue())
                errMsg = getString(R.string.VO_OSMP_CB_LICENSE_FAIL);
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR.getValue())
                errMsg = getString(R.string.VO_OSMP_CB_ERROR);
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR.getValue())
                errMsg = getString(R.string.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR);
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_REJECTED.getValue())
                errMsg = getString(R.string.VO_OSMP_SRC_CB_CONNECTION_REJECTED);
            if (what == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL.getValue())
                errMsg = getString(R.string.VO_OSMP_SRC_CB_CONNECTION_FAIL);
            // The code is appended in hexadecimal, for example 255 is shown as "ff".
            String errStr = errMsg + "\nError code is " + Integer.toHexString(what);
            AlertDialog ad = new AlertDialog.Builder(VideoPlayer.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.str_ErrPlay_Title)
                    .setMessage(errStr)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                                          @Override
                                          public boolean onKey(DialogInterface dialog,
                                                               int keyCode, KeyEvent event) {
                                              dialog.dismiss();
                                              finish();
                                              return false;
                                          }
                                      }
                    )
                    .setPositiveButton(R.string.str_OK,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                    .create();
            ad.show();
        }
        return true;
    }

    /**
     * Landscape hides the status and navigation bars in immersive mode for full-screen video.
     */
    @SuppressLint("NewApi") private void setLandscapeFlags() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    /**
     * Portrait sets only the stable-layout flag, which brings the system bars back.
     */
    @SuppressLint("NewApi") private void setPortraitFlags() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    /**
     * Landscape keeps the current view size and only re-applies the aspect ratio.
     */
    private void handleLandscapeRot() {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
        }
        setLandscapeFlags();
    }

    private void handlePortraitRot() {
        if (m_sdkPlayer != null) {
            updateToDefaultVideoSize();
        }
        setPortraitFlags();
    }

    /**
     * On completion the player stays paused at position zero, with the times reset, until the user
     * presses play. The poll restarts so the display keeps tracking.
     */
    private void pauseAndRestartPlayback() {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.pause();
            mController.showPaused();
            m_nPos = 0;
            m_sdkPlayer.setPosition(m_nPos);
            mController.setTimes(m_nPos, m_nDuration);
            handler.sendEmptyMessage(MSG_GET_CURRENT_DURATION);
        }
    }

    /**
     * Full shutdown: the player is stopped and destroyed, then the activity is finished.
     */
    private void finishPlayback() {
        stopVideo();
        uninitPlayer();
        // Clearing the path first means the surface re-created by the visibility toggle below
        // finds a blank path and opens nothing.
        m_strVideoPath = "";
        // Hide and show the surface so the holder's destroy callback runs
        m_svMain.setVisibility(View.INVISIBLE);
        m_svMain.setVisibility(View.VISIBLE);
        finish();
    }

}
