// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl),
// which is not served. It decodes nothing: it plays a stream only as a clock and reports, on the
// main looper, the events a real player would send.
//  - open: a TCP connect to the URL's host and first port (rtsp 554, https 443, otherwise 80) on a
//    background thread; reachable -> SRC_CB_OPEN_FINISHED (param1 0), not -> SRC_CB_CONNECTION_FAIL.
//  - first start after an open: CB_VIDEO_RENDER_START, CB_AUDIO_RENDER_START, CB_VIDEO_STOP_BUFFER.
//  - rtsp URLs and .m3u8 playlists are live (duration 0); any other URL is a clip lasting its
//    "duration" query parameter in seconds, or DEFAULT_CLIP_DURATION_MS without one; a playing
//    clip that reaches its end sends CB_PLAY_COMPLETE.
//  - the position advances with the uptime clock while playing.
package com.visualon.OSMPPlayerImpl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_COLORTYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RENDER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RTSP_CONNECTION_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long DEFAULT_CLIP_DURATION_MS = 30000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VOCommonPlayerListener mListener;
    // Bumped by every open and close, so results of an earlier open are dropped.
    private int mOpenId = 0;
    private boolean mOpened = false;
    private boolean mRenderStarted = false;
    private VO_OSMP_STATUS mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
    private long mDuration = 0;
    // Position when the clock last stopped or was set, and the uptime at which it restarted.
    private long mPosition = 0;
    private long mPlayStartedAt = 0;

    private final Runnable mCompletion = new Runnable() {
        public void run() {
            mPosition = mDuration;
            mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
            sendEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0);
        }
    };

    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE destroy() {
        close();
        mListener = null;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam) {
        close();
        final int openId = mOpenId;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (scheme.equals("rtsp") || path.endsWith(".m3u8")) {
            mDuration = 0;
        } else if (uri.getQueryParameter("duration") != null) {
            mDuration = Long.parseLong(uri.getQueryParameter("duration")) * 1000;
        } else {
            mDuration = DEFAULT_CLIP_DURATION_MS;
        }
        // Host and port as an RTSP client reads the authority: the host up to the first ':' and
        // the digits after it. A camera address that carries its own port ("host:port", to which
        // the app appends ":554") is dialled on that port.
        String authority = uri.getEncodedAuthority();
        String[] hostPort = authority.substring(authority.lastIndexOf('@') + 1).split(":", 2);
        final String host = hostPort[0];
        String digits = hostPort.length > 1 ? hostPort[1].split("\\D", 2)[0] : "";
        int port = digits.isEmpty() ? -1 : Integer.parseInt(digits);
        if (port == -1) {
            port = scheme.equals("rtsp") ? 554 : scheme.equals("https") ? 443 : 80;
        }
        final int connectPort = port;
        new Thread(new Runnable() {
            public void run() {
                boolean reachable = false;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, connectPort), CONNECT_TIMEOUT_MS);
                    reachable = true;
                } catch (IOException | RuntimeException e) {
                    reachable = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                final boolean opened = reachable;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (openId != mOpenId) {
                            return;
                        }
                        if (opened) {
                            mOpened = true;
                            sendEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue());
                        } else {
                            sendEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL, 0);
                        }
                    }
                });
            }
        }).start();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE close() {
        mOpenId++;
        mHandler.removeCallbacksAndMessages(null);
        mOpened = false;
        mRenderStarted = false;
        mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
        mPosition = 0;
        mDuration = 0;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE start() {
        if (!mOpened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (mStatus != VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING;
            startClock();
        }
        if (!mRenderStarted) {
            mRenderStarted = true;
            postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START);
            postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_RENDER_START);
            postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER);
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE pause() {
        if (!mOpened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        stopClock();
        mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE stop() {
        stopClock();
        mStatus = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
        mPosition = 0;
        mRenderStarted = false;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE suspend(boolean keepAudio) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE resume(View view) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_STATUS getPlayerStatus() {
        return mStatus;
    }

    public long getPosition() {
        if (mStatus != VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            return mPosition;
        }
        long position = mPosition + SystemClock.uptimeMillis() - mPlayStartedAt;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    public long getDuration() {
        return mDuration;
    }

    public VO_OSMP_RETURN_CODE setPosition(long msec) {
        if (!mOpened || mDuration == 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (mStatus == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            mHandler.removeCallbacks(mCompletion);
            startClock();
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Ignores the view and draws nothing, whereas the OSMP+ SDK renders the decoded video into the
     * view it is given.
     */
    public VO_OSMP_RETURN_CODE setView(View view) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setViewSize(int width, int height) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String filePath) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE enableDeblock(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setColorType(VO_OSMP_COLORTYPE type) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setMaxBufferingTime(int msec) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setInitialBufferingTime(int msec) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setRTSPConnectionType(VO_OSMP_RTSP_CONNECTION_TYPE type) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE enableRTSPOverHTTP(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] data) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setPreAgreedLicense(String key) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setRenderType(VO_OSMP_RENDER_TYPE type) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE enableAudioEffect(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE setHTTPVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Restarts the clock from mPosition and, for a clip, schedules its end.
    private void startClock() {
        mPlayStartedAt = SystemClock.uptimeMillis();
        if (mDuration > 0) {
            mHandler.postDelayed(mCompletion, mDuration - mPosition);
        }
    }

    private void stopClock() {
        mPosition = getPosition();
        mHandler.removeCallbacks(mCompletion);
    }

    private void postEvent(final VO_OSMP_CB_EVENT_ID id) {
        final int openId = mOpenId;
        mHandler.post(new Runnable() {
            public void run() {
                if (openId == mOpenId) {
                    sendEvent(id, 0);
                }
            }
        });
    }

    private void sendEvent(VO_OSMP_CB_EVENT_ID id, int param1) {
        if (mListener != null) {
            mListener.onVOEvent(id, param1, 0, null);
        }
    }
}
