/*
 * Contract between the player and the behaviour map. init gives the delegate, loadCfgFile fills
 * the map, and processEvent is then called for each player event and reports whether a behaviour
 * was dispatched.
 */
package com.synevia.izon.modules.videoplayer.von.errorhandler;

/**
 * Turns player events into app behaviours, as mapped by the app's config file (appcfg.xml).
 */
public interface AppBehaviorManager
{
    /**
     * The behaviours handed to AppBehaviorManagerDelegate.handleBehaviorEvent.
     */
    public enum APP_BEHAVIOR_EVENT_ID
    {
        APP_BEHAVIOR_CONTINUE_PLAY,
        APP_BEHAVIOR_STOP_PLAY,
        APP_BEHAVIOR_SWITCH_ENGINE
    }

    /**
     * Sets the object that receives the behaviour and message for mapped events.
     */
    void init(AppBehaviorManagerDelegate delegate);

    /**
     * Reads the event to behaviour map from the file at filePath.
     */
    void loadCfgFile(String filePath);

    /**
     * Returns 0 when the event has no behaviour and is only logged, and non-zero when the
     * delegate's handleBehaviorEvent was called with the event's behaviour and message.
     */
    int processEvent(int id, int param1, int param2, Object obj);
}
