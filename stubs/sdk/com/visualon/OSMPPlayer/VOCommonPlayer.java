// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayer.VOCommonPlayer), which is
// not served: the player interface, with only the calls the app makes.
package com.visualon.OSMPPlayer;

import android.view.View;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_COLORTYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RENDER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RTSP_CONNECTION_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

public interface VOCommonPlayer {

    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

    VO_OSMP_RETURN_CODE destroy();

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam);

    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    VO_OSMP_RETURN_CODE suspend(boolean keepAudio);

    VO_OSMP_RETURN_CODE resume(View view);

    VO_OSMP_STATUS getPlayerStatus();

    /** Milliseconds from the start of the stream. */
    long getPosition();

    /** Milliseconds; 0 for a live stream. */
    long getDuration();

    VO_OSMP_RETURN_CODE setPosition(long msec);

    VO_OSMP_RETURN_CODE setView(View view);

    VO_OSMP_RETURN_CODE setViewSize(int width, int height);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio);

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String filePath);

    VO_OSMP_RETURN_CODE enableDeblock(boolean enable);

    VO_OSMP_RETURN_CODE setColorType(VO_OSMP_COLORTYPE type);

    VO_OSMP_RETURN_CODE setMaxBufferingTime(int msec);

    VO_OSMP_RETURN_CODE setInitialBufferingTime(int msec);

    VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable);

    VO_OSMP_RETURN_CODE setRTSPConnectionType(VO_OSMP_RTSP_CONNECTION_TYPE type);

    VO_OSMP_RETURN_CODE enableRTSPOverHTTP(boolean enable);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] data);

    VO_OSMP_RETURN_CODE setPreAgreedLicense(String key);

    VO_OSMP_RETURN_CODE setRenderType(VO_OSMP_RENDER_TYPE type);

    VO_OSMP_RETURN_CODE enableAudioEffect(boolean enable);

    VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable);

    VO_OSMP_RETURN_CODE setHTTPVerificationInfo(VOOSMPVerificationInfo info);
}
