package com.synevia.izon.modules.videoplayer.von.errorhandler;

import com.visualon.OSMPPlayer.VOOSMPType;

/**
 * Handles behavior events raised by the AppBehaviorManager.
 */
public interface AppBehaviorManagerDelegate
{
    /**
     * Answers each behavior event and its message with an OSMP return code.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE handleBehaviorEvent(AppBehaviorManager.APP_BEHAVIOR_EVENT_ID behavior, String strMsg);
}
